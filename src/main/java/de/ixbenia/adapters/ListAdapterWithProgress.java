package de.ixbenia.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for the paged lists: holds the loaded rows and, while the next page is being loaded and
 * more pages are expected, one extra row at the end showing the given progress layout.
 * Subclasses draw the data rows in getViewEx.
 */
public abstract class ListAdapterWithProgress<T> extends BaseAdapter {

    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_PROGRESS = 1;

    protected Activity mActivity;
    protected Fragment mFragment;

    private final int mProgressLayout;
    private final List<T> mItems = new ArrayList<>();
    /**
     * True until a page reports there is no more; clear() sets it back.
     */
    private boolean mHasMore = true;
    private boolean mIsLoadingData = false;

    public ListAdapterWithProgress(Activity activity, int progressLayout) {
        this(activity, null, progressLayout);
    }

    public ListAdapterWithProgress(Activity activity, Fragment fragment, int progressLayout) {
        mActivity = activity;
        mFragment = fragment;
        mProgressLayout = progressLayout;
    }

    /**
     * Draws the data row at pos; the progress row never reaches this method.
     */
    public abstract View getViewEx(int pos, View convertView, ViewGroup parent);

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * Appends one loaded page; hasMore tells whether a further page may follow.
     */
    public void addAll(List<T> items, boolean hasMore) {
        // A null page changes only the hasMore flag.
        if (items != null) {
            mItems.addAll(items);
        }
        mHasMore = hasMore;
        notifyDataSetChanged();
    }

    public void remove(T item) {
        // Notifies only when the item was actually in the list.
        if (mItems.remove(item)) {
            notifyDataSetChanged();
        }
    }

    public void clear() {
        mItems.clear();
        mHasMore = true;
        notifyDataSetChanged();
    }

    public boolean hasData() {
        return !mItems.isEmpty();
    }

    public void setIsLoadingData(boolean isLoading) {
        // Redraws only when the state really changes.
        if (mIsLoadingData != isLoading) {
            mIsLoadingData = isLoading;
            notifyDataSetChanged();
        }
    }

    /**
     * The progress row is only added below rows that already exist; an empty list shows the
     * screen's own spinner instead.
     */
    private boolean showsProgressRow() {
        return mIsLoadingData && mHasMore && !mItems.isEmpty();
    }

    @Override
    public int getCount() {
        return mItems.size() + (showsProgressRow() ? 1 : 0);
    }

    @Override
    public T getItem(int position) {
        // Positions outside the data rows, such as the progress row, give null.
        if (position >= 0 && position < mItems.size()) {
            return mItems.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the ID, so IDs shift when rows are removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types, so a recycled progress view is never handed to getViewEx as convertView,
        // and a recycled data row never to the progress row.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position < mItems.size() ? VIEW_TYPE_ITEM : VIEW_TYPE_PROGRESS;
    }

    @Override
    public boolean isEnabled(int position) {
        // The progress row can't be clicked.
        return getItemViewType(position) == VIEW_TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == VIEW_TYPE_PROGRESS) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mActivity).inflate(mProgressLayout, parent, false);
            }
            return convertView;
        }

        View view = getViewEx(position, convertView, parent);
        // A list row may never be null; a row the subclass can't draw stays empty.
        return view != null ? view : new View(mActivity);
    }
}
