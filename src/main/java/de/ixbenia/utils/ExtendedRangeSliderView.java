package de.ixbenia.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import de.ixbenia.R;

/**
 * Slider with a fixed number of stops, evenly spread from the left to the right edge so they
 * line up with the option labels laid out below it. The thumb follows the finger and snaps to the
 * nearest stop when released; the listener then gets the index of that stop.
 * The number of stops is the length of the string array given as android:entries in the layout
 * (the same array that fills the labels), two when none is given.
 */
public class ExtendedRangeSliderView extends View {

    private static final String TAG = "ExtendedRangeSliderView";
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public interface OnSlideListener {
        /**
         * Called when the thumb has been released on the stop at index.
         */
        void onSlide(int index);
    }

    private int mRangeCount = 2;
    private int mCurrentIndex = 0;
    private float[] mStops = new float[0];
    /**
     * Thumb position while the finger is down; negative when it rests on a stop.
     */
    private float mDragX = -1;

    private final float mThumbRadius;
    private final float mStopRadius;
    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private OnSlideListener mListener;

    public ExtendedRangeSliderView(Context context) {
        this(context, null);
    }

    public ExtendedRangeSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        float density = getResources().getDisplayMetrics().density;
        mThumbRadius = 12 * density;
        mStopRadius = 5 * density;

        mTrackPaint.setColor(Color.LTGRAY);
        mTrackPaint.setStrokeWidth(3 * density);
        mThumbPaint.setColor(ContextCompat.getColor(context, R.color.green_button_background));

        if (attrs != null) {
            int entries = attrs.getAttributeResourceValue(ANDROID_NS, "entries", 0);
            if (entries != 0) {
                // At least two stops are kept, so recalculateSlider never divides by mRangeCount -
                // 1 = 0 and an array with one entry still gives a usable slider.
                mRangeCount = Math.max(2, getResources().getStringArray(entries).length);
            }
        }
    }

    public void setOnSlideListener(OnSlideListener listener) {
        mListener = listener;
    }

    /**
     * Puts the thumb on the stop at index without telling the listener.
     */
    public void setInitialIndex(int index) {
        // Clamped to 0..mRangeCount - 1, so -3 gives stop 0 and 99 with three stops gives stop 2.
        mCurrentIndex = Math.max(0, Math.min(index, mRangeCount - 1));
        mDragX = -1;
        invalidate();
    }

    /**
     * Places the stops again for the current width, e.g. after the slider became visible.
     */
    public void recalculateSlider() {
        // The stops are inset by the thumb radius, so the thumb on the first or last stop stays
        // inside the view.
        float start = getPaddingLeft() + mThumbRadius;
        float end = getWidth() - getPaddingRight() - mThumbRadius;
        mStops = new float[mRangeCount];
        for (int i = 0; i < mRangeCount; i++) {
            // With width 300 px, no padding, density 2 and three stops: radius 24, start 24, end
            // 276, stops 24, 150 and 276.
            mStops[i] = start + (end - start) * i / (mRangeCount - 1);
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The stops depend on the width, so they are placed again on every size change, including
        // the first layout.
        recalculateSlider();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // At least the thumb's diameter plus the vertical padding, so the thumb is never cut off
        // at top or bottom.
        int minHeight = (int) (2 * mThumbRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(Math.max(minHeight, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // mStops stays empty until the first recalculateSlider; after that it has mRangeCount
        // entries, which is never fewer than two.
        if (mStops.length < 2) {
            return;
        }
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

        canvas.drawLine(mStops[0], cy, mStops[mStops.length - 1], cy, mTrackPaint);
        for (float stop : mStops) {
            canvas.drawCircle(stop, cy, mStopRadius, mTrackPaint);
        }
        float thumbX = mDragX >= 0 ? mDragX : mStops[mCurrentIndex];
        canvas.drawCircle(thumbX, cy, mThumbRadius, mThumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || mStops.length < 2) {
            return false;
        }
        // The finger position is clamped to the track, so dragging past either end keeps the thumb
        // on the end stop.
        float x = Math.max(mStops[0], Math.min(event.getX(), mStops[mStops.length - 1]));

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a surrounding scroll view from taking over the horizontal drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                mDragX = x;
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                mDragX = x;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // The index is set before the listener is called, so a listener that reads the
                // slider sees the new stop.
                mCurrentIndex = nearestStop(x);
                mDragX = -1;
                invalidate();
                performClick();
                if (mListener != null) {
                    mListener.onSlide(mCurrentIndex);
                }
                return true;
            // A cancelled gesture returns the thumb to its previous stop and does not call the
            // listener.
            case MotionEvent.ACTION_CANCEL:
                mDragX = -1;
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private int nearestStop(float x) {
        int nearest = 0;
        for (int i = 1; i < mStops.length; i++) {
            // The comparison is strict, so a finger exactly between two stops snaps to the lower
            // index.
            if (Math.abs(mStops[i] - x) < Math.abs(mStops[nearest] - x)) {
                nearest = i;
            }
        }
        return nearest;
    }
}
