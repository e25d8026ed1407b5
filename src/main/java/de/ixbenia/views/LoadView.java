/*
 * Draws an endless loading strip of yellow bars that slide to the right. A worker thread sends an
 * empty message to handler about every 16 ms, and the handler invalidates the view on its looper
 * thread, so onDraw runs again and again. onDraw advances mGlobalLeft by the elapsed time at 200
 * pixels per second and wraps it so the pattern repeats. The first draw measures the view once,
 * and later draws restart the worker whenever its loop has ended.
 */
package de.ixbenia.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class LoadView extends View {

    private final String TAG = "LoadView";
    private Thread thread;
    /**
     * Number of bar slots across the view's width.
     */
    private int parts = 4;
    private Paint paint;
    private int gap = 10;
    private int mFPS = 60;
    private long mLastExecution;
    private int maxWidth = -1;
    private int maxHeight = -1;
    private int width = 0;
    /**
     * Bound to the looper of the thread that constructs the view, so invalidate runs there and not
     * on the worker thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message message) {
            invalidate();
            return true;
        }
    });
    private int distancePerSecond = 200;
    private int mGlobalLeft = 0;
    private boolean running = false;

    public LoadView(Context context) {
        super(context);
    }

    public LoadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void initThread() {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                running = true;
                mGlobalLeft = 0;
                // The loop ends once the view, or a parent, is hidden or the view is detached;
                // onDraw starts a new thread when drawing resumes.
                while (isShown()) {
                    handler.sendEmptyMessage(0);
                    try {
                        // Integer division: 1000 / 60 gives a 16 ms pause.
                        Thread.sleep(1000 / mFPS);
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
                running = false;
            }
        });
        thread.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A maxWidth of -1 marks the first draw. Size and paint are fixed then and are not updated
        // if the view is resized later.
        if (maxWidth == -1) {
            mLastExecution = System.currentTimeMillis();
            maxWidth = getWidth();
            maxHeight = getHeight();
            // For a 400 px wide view, each bar is 400 / 4 - 10 = 90 px wide, and bars repeat every
            // 100 px.
            width = maxWidth / parts;
            width -= gap;

            paint = new Paint();
            paint.setARGB(255, 231, 234, 15);

            if (getVisibility() == View.VISIBLE) {
                if (thread == null) {
                    initThread();
                }
            }
        } else {
            // running is false once the worker's loop has ended, so drawing again starts a new
            // worker.
            if (!running) {
                initThread();
            }
        }
        if (getVisibility() == View.VISIBLE) {

            long currentTime = System.currentTimeMillis();
            long timeDiff = currentTime - mLastExecution;
            float numberPixel = (distancePerSecond / 1000f);
            // Pixels to move: 16 ms elapsed at 0.2 px per ms gives 3.2, truncated to 3 px.
            int movePixel = (int) (timeDiff * numberPixel);
            mGlobalLeft += movePixel;

            // one extra bar starts left of the view so the strip stays filled while moving
            for (int x = -1; x < 4; x++) {
                float left = mGlobalLeft + ((gap + width) * x);
                // In the 400 px example, the bar at x = 3 passes the right edge once mGlobalLeft
                // exceeds 100, which is one full bar step, so resetting to 0 looks seamless. The
                // reset affects bars drawn after it in this pass and in later frames.
                if (left > maxWidth) {
                    mGlobalLeft = 0;
                }
                canvas.drawRect(left, 0, left + width, maxHeight, paint);
            }

            // Saved so the next draw moves only by the time since this one.
            mLastExecution = currentTime;
        }
    }
}
