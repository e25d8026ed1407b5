/*
 * Draws a bitmap resource scaled to the canvas height and slides it left across the canvas,
 * wrapping back once the scaled image's right edge has passed the canvas's right edge. Each draw
 * advances the offset by the time elapsed since the previous draw and schedules the next redraw
 * through a Handler, so the scroll speed does not depend on frame timing.
 */
package de.ixbenia.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Zeichnet ein horizontal durchlaufendes, animiertes Bitmap
 */
public class AnimatedDrawable extends Drawable {

    private final String TAG = "AnimatedDrawable";

    private Bitmap mBitmap;

    private float mDistancePerSecond;
    private long mLastExecution = 0;
    /**
     * Time in milliseconds that one full sweep of the overflow width takes.
     */
    private float mDuration = 30000;

    /**
     * An mAnimateToX of -1 marks that the scale and speed have not yet been derived from a canvas.
     */
    private float mAnimateFromX = 0, mAnimateToX = -1;
    private float mLeft = 0, mTop = 0;

    private Context mContext;
    private Resources mResources;

    private int resourceId;

    private int mFPS = 60;
    private float percent;

    private Handler mHandler;

    public AnimatedDrawable(Context ctx, int resId) {
        mContext = ctx;
        mResources = ctx.getResources();
        resourceId = resId;
        mBitmap = BitmapFactory.decodeResource(mResources, resId);

        // Starting the clock here makes the first draw's step cover the time since construction.
        mLastExecution = System.currentTimeMillis();

        // invalidateSelf must run on the thread that owns this Handler, so redraws are requested
        // through messages instead of invalidating directly.
        final Handler h = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                invalidateSelf();
                return true;
            }
        });

        mHandler = h;

        // Requests a redraw about every 16 ms (1000/60) while visible. Each draw schedules the
        // next request, so the cycle ends when drawing stops and resumes with the next draw.
        h.sendEmptyMessage(0);
    }

    private Bitmap getResizedBitmap(int newHeight, int newWidth) {
        Bitmap dstBmp;

        BitmapFactory.Options options = new BitmapFactory.Options();

        dstBmp = BitmapFactory.decodeStream(mResources.openRawResource(resourceId),
                new Rect(0, 0, 200, 100), options);


        return dstBmp;
    }

    @Override
    public void draw(Canvas canvas) {
        long currentPosition = System.currentTimeMillis();

        long elapsedTime = currentPosition - mLastExecution;

        // Example: a 400x100 bitmap on a 300x200 canvas gives percent 2, a scaled width of 800,
        // mAnimateToX 500 and a speed of 500/30000 px per ms, so one sweep lasts 30 s.
        if (mAnimateToX < 0) {
            float canvasWidth = canvas.getWidth();

            final float canvasHeight = (float) canvas.getHeight();
            percent = canvasHeight / (float) mBitmap.getHeight();

            mAnimateToX = ((float) mBitmap.getWidth() * percent - canvasWidth);
            mDistancePerSecond = (mAnimateToX - mAnimateFromX) / mDuration;
        }

        float distance = mDistancePerSecond * (float) elapsedTime;

        mLeft += distance;
        // Subtracting instead of resetting to zero keeps the overshoot, so the motion stays even
        // across the wrap.
        if (mLeft > mAnimateToX) {
            mLeft = mLeft - mAnimateToX;
        }

        // Placing the left edge at -mLeft shifts the scaled image left by the current offset, and
        // its scaled height matches the canvas height.
        Rect destRect = new Rect((int) -mLeft, (int) mTop, (int) -mLeft + (int) ((float) mBitmap.getWidth() * percent), (int) mTop + (int) ((float) mBitmap.getHeight() * percent));
        canvas.drawBitmap(mBitmap, null, destRect, null);

        mLastExecution = currentPosition;

        // Clearing pending messages first stops redraw requests from piling up when draw runs more
        // often than once per frame interval.
        mHandler.removeMessages(0);
        if (isVisible()) {
            mHandler.sendEmptyMessageDelayed(0, 1000 / mFPS);
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

}
