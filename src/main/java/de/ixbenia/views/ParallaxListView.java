/*
 * Stretches a header view inside a scrolling list when the user drags past the list's ends, then
 * animates it back when the finger lifts. The overScrollBy override asks an internal resize
 * listener first: negative deltas grow the view at half speed up to a cap, and positive ones
 * shrink it back toward its resting height. Each delta is also summed into currentOffset, which
 * the internal touch listener checks on ACTION_UP to fire the top or bottom callback. onScroll
 * fires a reset callback when the list returns to its first row. setParallaxImageView must run
 * first so the resting and maximum heights get measured.
 */
package de.ixbenia.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.ListView;

import de.ixbenia.utils.Callback;

import java.util.ArrayList;
import java.util.List;

public class ParallaxListView extends ListView implements AbsListView.OnScrollListener {
    private static final String TAG = "ParallaxListView";

    /**
     * Built the same way by each constructor; overScrollBy asks it first and skips the base
     * over-scroll whenever it returns true.
     */
    private OnOverScrollByListener scrollByListener;
    /**
     * Runs for every event that onTouchEvent passes on, before any listener added through
     * addOnTouchEventListener.
     */
    private OnTouchEventListener touchListener;
    private List<OnTouchEventListener> touchEventListener;
    private View mFooterView;

    /**
     * Upper limit for the stretched height. It stays -1 until the pre-draw pass in
     * setParallaxImageView measures the view, so the resize test fails and no stretching happens
     * before then.
     */
    private int mMaxViewHeight;
    /**
     * Resting height, taken from the view's first measured height; ResetAnimation returns the view
     * to this value.
     */
    private int mViewHeight;
    /**
     * Running total of deltaY for the current gesture, where negative totals mean pulling past the
     * top. It is cleared on ACTION_UP and ACTION_CANCEL.
     */
    private int currentOffset;

    /**
     * The summed offset must pass this many pixels in either direction before a top or bottom
     * callback fires.
     */
    private final int updateOffset = 100;

    private Callback mOnOverscrollTopCallback;
    private Callback mOnOverscrollBottomCallback;
    private Callback mOnResetMapCallback;

    private View mView;
    /**
     * When false, both onTouchEvent and the resize listener return true at once, so the list
     * neither scrolls nor stretches.
     */
    private boolean mEnableTouchEvents;

    public boolean getEnableTouchEvents() {
        return mEnableTouchEvents;
    }

    public void setEnableTouchEvents(boolean value) {
        mEnableTouchEvents = value;
    }

    public void setOnOverscrollTopCallback(Callback c) {
        mOnOverscrollTopCallback = c;
    }

    public void setOnOverscrollBottomCallback(Callback c) {
        mOnOverscrollBottomCallback = c;
    }

    public void setOnResetMapCallback(Callback c) {
        mOnResetMapCallback = c;
    }

    public ParallaxListView(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);

        mFooterView =  null;
        mView = null;
        mMaxViewHeight = -1;
        mViewHeight = -1;
        currentOffset = 0;
        mEnableTouchEvents = true;

        touchEventListener = new ArrayList<OnTouchEventListener>();

        scrollByListener = new OnOverScrollByListener() {
            @Override
            public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
                                     int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
                // A true result also suppresses the base over-scroll, because the outer override
                // short-circuits on it.
                if (!mEnableTouchEvents) return true;

                // Acts only on touch-driven over-scroll while the view is no taller than the cap.
                // Fling over-scroll is left to the base class and is not added to currentOffset.
                if (mView.getHeight() <= mMaxViewHeight && isTouchEvent) {
                    currentOffset += deltaY;
                    // If moving down
                    if (deltaY >= 0){
                        // Positive deltas shrink the view but never below its resting height. For
                        // example, at height 350 with a resting height of 300, a delta of 80 would
                        // give 270, so the height is clamped to 300.
                        if (mView.getHeight() > mViewHeight)
                        {
                            mView.getLayoutParams().height = (mView.getHeight() - deltaY > mViewHeight) ?
                                    mView.getHeight() - deltaY : mViewHeight;
                            mView.requestLayout();
                        }
                        // Returns true even when no shrinking was needed, so positive touch
                        // over-scroll in range never reaches the base class.
                        return true;
                    } else {
                        final int current = mView.getHeight();
                        // Halving makes the view grow at half the finger's speed. Integer division
                        // truncates toward zero, so -41 becomes -20.
                        deltaY /= 2;
                        // Example: at height 300, a resting height of 300 and a cap of 600, a
                        // delta of -40 becomes -20, and 300 + 20 = 320 is accepted since it is
                        // under 600.
                        if (current - deltaY >= mViewHeight) {
                            mView.getLayoutParams().height = (mView.getHeight() - deltaY < mMaxViewHeight) ?
                                    mView.getHeight() - deltaY : mMaxViewHeight;
                            mView.requestLayout();
                        }
                    }
                }
                // Negative deltas end here, so the base class still runs its own over-scroll for
                // them.
                return false;
            }
        };

        touchListener = new OnTouchEventListener() {

            @Override
            public void onTouchEvent(final MotionEvent ev) {

                // Example: a gesture summing to -150 passes -100 and fires the top callback, +120
                // fires the bottom callback, and anything within ±100 fires neither.
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    if (currentOffset < 0 && currentOffset < -updateOffset) {
                        currentOffset = 0;
                        if (mOnOverscrollTopCallback != null) {
                            mOnOverscrollTopCallback.onCall();
                        }
                    } else if (currentOffset > 0 && currentOffset > updateOffset){
                        currentOffset = 0;
                        if (mOnOverscrollBottomCallback != null) {
                            mOnOverscrollBottomCallback.onCall();
                        }
                    }

                    // For integers this test means height >= mViewHeight. For example, a view
                    // stretched to 420 animates back to 300 over 300 ms.
                    if (mViewHeight - 1 < mView.getHeight()) {
                        ResetAnimation a = new ResetAnimation(mView, mViewHeight);
                        a.setDuration(300);
                        mView.startAnimation(a);
                    }
                    // Runs after both branches, so offsets inside the threshold are dropped too.
                    currentOffset = 0;
                }
                if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
                    // A cancelled gesture discards its accumulated distance without firing a
                    // callback; ACTION_UP also clears it, so the offset never carries into the
                    // next gesture.
                    currentOffset = 0;
                }
            }
        };

        // The list listens to its own scrolling so onScroll can notice a return to the first row.
        setOnScrollListener(this);
    }

    /**
     * Sets up the same state and listeners as the three-argument constructor.
     */
    public ParallaxListView(Context ctx) {
        super(ctx);

        mFooterView =  null;
        mView = null;
        mMaxViewHeight = -1;
        mViewHeight = -1;
        currentOffset = 0;
        mEnableTouchEvents = true;

        touchEventListener = new ArrayList<OnTouchEventListener>();

        scrollByListener = new OnOverScrollByListener() {
            @Override
            public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
                                        int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
                if (!mEnableTouchEvents) return true;
                
                if (mView.getHeight() <= mMaxViewHeight && isTouchEvent) {
                    currentOffset += deltaY;
                    // If moving down
                    if (deltaY >= 0){
                        if (mView.getHeight() > mViewHeight)
                        {
                            mView.getLayoutParams().height = (mView.getHeight() - deltaY > mViewHeight) ?
                                    mView.getHeight() - deltaY : mViewHeight;
                            mView.requestLayout();
                        }
                        return true;
                    } else {
                        final int current = mView.getHeight();
                        deltaY /= 2;
                        if (current - deltaY >= mViewHeight) {
                            mView.getLayoutParams().height = (mView.getHeight() - deltaY < mMaxViewHeight) ?
                                    mView.getHeight() - deltaY : mMaxViewHeight;
                            mView.requestLayout();
                        }
                    }
                }
                return false;
            }
        };

        touchListener = new OnTouchEventListener() {

            @Override
            public void onTouchEvent(final MotionEvent ev) {

                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    if (currentOffset < 0 && currentOffset < -updateOffset) {
                        currentOffset = 0;
                        if (mOnOverscrollTopCallback != null) {
                            mOnOverscrollTopCallback.onCall();
                        }
                    } else if (currentOffset > 0 && currentOffset > updateOffset){
                        currentOffset = 0;
                        if (mOnOverscrollBottomCallback != null) {
                            mOnOverscrollBottomCallback.onCall();
                        }
                    }

                    if (mViewHeight - 1 < mView.getHeight()) {
                        ResetAnimation a = new ResetAnimation(mView, mViewHeight);
                        a.setDuration(300);
                        mView.startAnimation(a);
                    }
                    currentOffset = 0;

                }
                if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
                    currentOffset = 0;
                }
            }
        };

        setOnScrollListener(this);
    }

    /**
     * Sets up the same state and listeners as the three-argument constructor.
     */
    public ParallaxListView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);

        mFooterView =  null;
        mView = null;
        mMaxViewHeight = -1;
        mViewHeight = -1;
        currentOffset = 0;
        mEnableTouchEvents = true;

        touchEventListener = new ArrayList<OnTouchEventListener>();

        scrollByListener = new OnOverScrollByListener() {
            @Override
            public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
                                        int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
                if (!mEnableTouchEvents) return true;

                if (mView.getHeight() <= mMaxViewHeight && isTouchEvent) {
                    currentOffset += deltaY;
                    // If moving down
                    if (deltaY >= 0){
                        if (mView.getHeight() > mViewHeight)
                        {
                            mView.getLayoutParams().height = (mView.getHeight() - deltaY > mViewHeight) ?
                                    mView.getHeight() - deltaY : mViewHeight;
                            mView.requestLayout();
                        }
                        return true;
                    } else {
                        final int current = mView.getHeight();
                        deltaY /= 2;
                        if (current - deltaY >= mViewHeight) {
                            mView.getLayoutParams().height = (mView.getHeight() - deltaY < mMaxViewHeight) ?
                                    mView.getHeight() - deltaY : mMaxViewHeight;
                            mView.requestLayout();
                        }
                    }
                }
                return false;
            }
        };

        touchListener = new OnTouchEventListener() {

            @Override
            public void onTouchEvent(final MotionEvent ev) {

                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    if (currentOffset < 0 && currentOffset < -updateOffset) {
                        currentOffset = 0;
                        if (mOnOverscrollTopCallback != null) {
                            mOnOverscrollTopCallback.onCall();
                        }
                    } else if (currentOffset > 0 && currentOffset > updateOffset){
                        currentOffset = 0;
                        if (mOnOverscrollBottomCallback != null) {
                            mOnOverscrollBottomCallback.onCall();
                        }
                    }

                    if (mViewHeight - 1 < mView.getHeight()) {
                        ResetAnimation a = new ResetAnimation(mView, mViewHeight);
                        a.setDuration(300);
                        mView.startAnimation(a);
                    }
                    currentOffset = 0;
                }
                if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
                    currentOffset = 0;
                }
            }
        };

        setOnScrollListener(this);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
                                   int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // The resize listener runs first. Only when it returns false does the base over-scroll
        // run, so a true result swallows the delta.
        return scrollByListener.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent)
                || super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);

    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
        // do nothing
    }

    /**
     * Last non-zero first-visible position, or 0 once the list is back at the top.
     */
    private int lastVisible = 0;
    @Override
    public void onScroll(AbsListView absListView, int firstVisible, int visibleItemCount, int totalItemCount) {
        // Example: first-visible positions 0, 3, 5, 0 fire the reset callback once, on the final
        // 0. Staying at 0 never fires it.
        if (firstVisible != 0) {
            lastVisible = firstVisible;
        } else if (lastVisible != 0) {
            if (mOnResetMapCallback != null) {
                mOnResetMapCallback.onCall();
            }
            lastVisible = 0;
        } else {
            lastVisible = 0;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // An IndexOutOfBoundsException thrown while drawing the children is caught and dropped
        // instead of propagating.
        try {
            super.dispatchDraw(canvas);
        } catch (IndexOutOfBoundsException ignore) {}
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        if (!mEnableTouchEvents) return true;

        // The internal listener handles thresholds and the reset animation before the added
        // listeners see the same event, and the base class handles it last.
        touchListener.onTouchEvent(ev);
        for (OnTouchEventListener l : touchEventListener) {
            l.onTouchEvent(ev);
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Listeners run in the order they were added. Adding the same listener twice makes it run
     * twice per event, and there is no removal.
     */
    public void addOnTouchEventListener(OnTouchEventListener l) {
        touchEventListener.add(l);
    }

    /**
     * Must be called before any touch over-scroll or ACTION_UP reaches the listeners, because both
     * read this view's height.
     */
    public void setParallaxImageView(final View v) {
        mView = v;
        v.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself so the heights are captured once, from the first
                // laid-out size.
                mView.getViewTreeObserver().removeOnPreDrawListener(this);
                mViewHeight = mView.getHeight();
                double ratio = ((double)mView.getWidth()) / ((double)mView.getWidth());
                // With ratio as computed above, the cap equals the view's width; for example, a
                // 1080-pixel-wide view gets a maximum height of 1080.
                mMaxViewHeight = (int) ((double)mView.getWidth() / ratio);
                // Returning false cancels this one draw pass.
                return false;
            }
        });
    }

    public interface OnTouchEventListener {
        public void onTouchEvent(final MotionEvent ev);
    }

    private interface OnOverScrollByListener {
        public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent);
    }

    /**
     * Animates a view's layout height from its current value to a target by rewriting its
     * LayoutParams on each frame.
     */
    public static class ResetAnimation extends Animation {
        View mView;
        int targetHeight;
        int originalHeight;
        int extraHeight;

        protected ResetAnimation(View v, int target) {
            mView = v;
            targetHeight = target;
            originalHeight = v.getHeight();
            // Negative when shrinking: from 420 to 300 this gives -120.
            extraHeight = targetHeight - originalHeight;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // This moves linearly in interpolated time. With the numbers above, t = 0 gives 420, t
            // = 0.5 gives 300 + 60 = 360, and t = 1 gives 300.
            int newVal = (int)(targetHeight - extraHeight * (1 - interpolatedTime));
            mView.getLayoutParams().height = newVal;

            mView.requestLayout();
        }
    }

}
