// Stand-in for the PagingListView library (com.paging.listview): a ListView that asks its
// Pagingable for the next page when the last row shows, can be forced to load at once, shows a
// spinner row while loading, and can have its scrolling switched off.
// Own code written from IxbeNia's calls; only the members IxbeNia uses.
package com.paging.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

public class PagingListView extends ListView {

    /** Asked for the next page. */
    public interface Pagingable {
        void onLoadMoreItems();
    }

    private Pagingable mPagingable;
    private boolean mIsLoading;
    private boolean mHasMoreItems;
    private boolean mShowLoadingView;
    private boolean mScrollEnabled = true;
    /** The row count at which the next page was last asked for by scrolling. */
    private int mAskedAtCount = -1;
    private final ProgressBar mLoadingView;

    public PagingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // the footer row stays; only its spinner is shown or hidden, so it has no height when idle
        FrameLayout footer = new FrameLayout(context);
        mLoadingView = new ProgressBar(context);
        mLoadingView.setVisibility(GONE);
        footer.addView(mLoadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        addFooterView(footer, null, false);

        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int dataRows = totalItemCount - getFooterViewsCount();
                // the last data row is on screen; asked once per list length, so a page that
                // comes back empty is not asked for again on every layout pass
                if (dataRows > 0 && firstVisibleItem + visibleItemCount >= dataRows && mHasMoreItems
                        && !mIsLoading && totalItemCount != mAskedAtCount) {
                    mAskedAtCount = totalItemCount;
                    loadMore();
                }
            }
        });
    }

    public void setPagingableListener(Pagingable pagingable) {
        mPagingable = pagingable;
    }

    public void setIsLoading(boolean isLoading) {
        mIsLoading = isLoading;
        mLoadingView.setVisibility(mIsLoading && mShowLoadingView ? VISIBLE : GONE);
    }

    public void setHasMoreItems(boolean hasMoreItems) {
        mHasMoreItems = hasMoreItems;
    }

    /** Whether a spinner row shows under the list while a page loads. */
    public void showLoadingView(boolean show) {
        mShowLoadingView = show;
        mLoadingView.setVisibility(mIsLoading && mShowLoadingView ? VISIBLE : GONE);
    }

    /** Asks for a page once, soon, without waiting for a scroll (whether or not more are expected). */
    public void setForceLoad(boolean forceLoad) {
        if (forceLoad) {
            post(this::loadMore);
        }
    }

    /** Switches the scroll bar and scrolling by touch on or off; rows can still be tapped. */
    public void setScrollbarEnabled(boolean enabled) {
        mScrollEnabled = enabled;
        setVerticalScrollBarEnabled(enabled);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!mScrollEnabled && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void loadMore() {
        if (mPagingable != null && !mIsLoading) {
            mPagingable.onLoadMoreItems();
        }
    }
}
