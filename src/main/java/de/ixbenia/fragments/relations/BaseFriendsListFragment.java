/*
 * Runs a paged, pull-to-refresh list of Relation rows; subclasses supply the adapter, the page
 * request and the cache clearing. onActivityCreated wires the adapter to the PagingListView, calls
 * configureViews, then resets with clearData(true). Requests start either from pagingable, when
 * the list asks for more items, or from onRefresh via reloadData, and each passes loadHandler and
 * the next page number to loadData. loadHandler appends each non-empty page, advances
 * mLastLoadedPage and clears mIsLoading, the flag both entry points check before starting a
 * request.
 */
package de.ixbenia.fragments.relations;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.paging.listview.PagingListView;

import de.ixbenia.R;
import de.ixbenia.adapters.ListAdapterWithProgress;
import de.ixbenia.fragments.BaseFragment;
import de.ixbenia.model.manager.RelationManager;
import de.ixbenia.model.user.Relation;

import java.util.List;

public abstract class BaseFriendsListFragment extends BaseFragment implements FriendFragmentInterface, SwipeRefreshLayout.OnRefreshListener {


    protected ListAdapterWithProgress<Relation> mListAdapter;
    protected PagingListView mListView;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected TextView mInfoLabel;

    /**
     * Caps the has-more flag that loadHandler sets after each reply; when false, paging is never
     * switched back on.
     */
    protected boolean mIsPaginatingEnabled = true;

    /**
     * @param value Wether paginating should be enabled or not
     */
    public void setPaginatingEnabled(boolean value) {
        mIsPaginatingEnabled = value;
    }

    /**
     * Counts the non-empty pages appended since the last clearData; 0 means the next reply
     * replaces the rows, and each request asks for page mLastLoadedPage + 1.
     */
    protected int mLastLoadedPage = 0;
    protected boolean mIsLoading = false;


    protected final PagingListView.Pagingable pagingable = new PagingListView.Pagingable() {

        @Override
        public void onLoadMoreItems() {

            // Drops calls while a request is pending; only loadHandler clears the flag.
            if (mIsLoading)
                return;
            mIsLoading = true;

            mListView.setIsLoading(true);

            mListAdapter.setIsLoadingData(true);

            // With no rows yet, progress is also shown through the swipe indicator.
            if (!mListAdapter.hasData()) {
                mSwipeRefreshLayout.setRefreshing(true);
            }
            // After two pages have arrived, mLastLoadedPage is 2 and page 3 is requested.
            loadData(loadHandler, mLastLoadedPage + 1, false);
        }
    };
    protected final Handler loadHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            // arg2 carries the response status and obj the page of relations.
            if (msg.arg2 == RelationManager.RESPONSE_OK) {
                if (msg.obj != null && msg.obj instanceof List && ((List) msg.obj).size() > 0) {


                    // Old rows are removed only when the new first page arrives, so a refresh that
                    // kept the list still shows them until then.
                    if (mLastLoadedPage == 0) {
                        mListAdapter.clear();
                    }
                    mListAdapter.addAll((List<Relation>) msg.obj, true);
                    mLastLoadedPage++;

                } else if (mLastLoadedPage == 0 && msg.obj instanceof List) {
                    // An empty first page after a reset: no relations are left to show.
                    mListAdapter.clear();
                }
            }
            // These resets run for every reply, failed or not, so the next scroll or swipe can
            // start a request.
            mIsLoading = false;
            mListAdapter.setIsLoadingData(false);
            mSwipeRefreshLayout.setRefreshing(false);
            mListView.setIsLoading(false);
            // Any status other than 200, or an empty page, stops further paging until the next reload.
            mListView.setHasMoreItems(mIsPaginatingEnabled && msg.arg2 == RelationManager.RESPONSE_OK && msg.obj instanceof List && ((List) msg.obj).size() > 0);
            return true;
        }
    });


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        View v = getView();

        mInfoLabel = (TextView) v.findViewById(R.id.info_label);

        mListAdapter = createListAdapter(mActivity, getParentFragment());
        mListView = (PagingListView) v.findViewById(R.id.friends_item_list);
        mListView.setAdapter(mListAdapter);
        mListView.setPagingableListener(pagingable);

        // Runs before mSwipeRefreshLayout is looked up, so overrides may only use mInfoLabel and
        // mListView.
        configureViews();


        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);

        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.green_button_background, R.color.yellow_button_background, R.color.green_button_background, R.color.yellow_button_background);

        // Starts from page 0 with an empty adapter; no request is made here.
        clearData(true);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.friends_list_fragment, container, false);
    }

    @Override
    public void configureViews() {
        mListView.setHasMoreItems(mIsPaginatingEnabled);
        mListView.showLoadingView(true);
        mListView.setForceLoad(true);
    }



    /**
     * After clearData, mLastLoadedPage is 0, so this always fetches page 1; it does not set
     * mIsLoading itself, and onRefresh sets it before calling.
     */
    public void reloadData(boolean withListData) {
        clearData(withListData);
        loadData(loadHandler, mLastLoadedPage+1, false);
    }

    protected void clearData(boolean withListData){
        mLastLoadedPage = 0;
        if(withListData){
            mListAdapter.clear();
        }
    }

    @Override
    public void onRefresh() {
        if (mIsLoading) return;
        mIsLoading = true;
        reloadData(false);
    }


}
