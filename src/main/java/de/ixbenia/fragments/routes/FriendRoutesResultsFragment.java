package de.ixbenia.fragments.routes;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.paging.listview.PagingListView;

import de.ixbenia.R;
import de.ixbenia.adapters.FriendRoutesResultsAdapter;
import de.ixbenia.fragments.BaseFragment;
import de.ixbenia.model.manager.RouteManager;
import de.ixbenia.model.route.Route;

import java.util.List;

/**
 * Paged list of the routes of all friends; each page is fetched by RouteManager when the list
 * reaches its end, and a pull to refresh reloads from page one.
 */
public class FriendRoutesResultsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "FriendRoutesResults";

    private PagingListView mListView;
    private FriendRoutesResultsAdapter mListAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Last page appended to the adapter; the next request asks for this plus one.
     */
    private int mLastLoadedPage = 0;
    private boolean mIsLoading = false;

    /**
     * RouteManager answers with the page number in arg1 and the new routes in obj; obj is null on
     * an error, an empty page or a page it already holds, which all end the paging.
     */
    private final Handler loadHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Anything but a non-empty list counts as no routes, and arg1 is read only in that
            // case.
            boolean gotRoutes = msg.obj instanceof List && ((List) msg.obj).size() > 0;
            if (gotRoutes) {
                // The first page of a reload replaces the rows still shown from before.
                if (mLastLoadedPage == 0) {
                    mListAdapter.clear();
                }
                mListAdapter.addAll((List<Route>) msg.obj, true);
                // The page number comes from the answer, so the next request continues after the
                // page that actually arrived.
                mLastLoadedPage = msg.arg1;
            }

            // Every answer resets all loading states, success or not, so a failed page does not
            // leave a spinner running.
            mIsLoading = false;
            mListAdapter.setIsLoadingData(false);
            mSwipeRefreshLayout.setRefreshing(false);
            mListView.setIsLoading(false);
            // An empty answer stops further paging; the next answer with routes, e.g. after a pull
            // to refresh, turns it on again.
            mListView.setHasMoreItems(gotRoutes);
            return true;
        }
    });

    private final PagingListView.Pagingable pagingable = new PagingListView.Pagingable() {

        @Override
        public void onLoadMoreItems() {
            // Only one request at a time; mIsLoading is cleared only in loadHandler.
            if (mIsLoading) {
                return;
            }
            mIsLoading = true;

            mListView.setIsLoading(true);
            mListAdapter.setIsLoadingData(true);
            // The swipe spinner appears only on an empty list; with rows shown, only the list's
            // loading state is set.
            if (!mListAdapter.hasData()) {
                mSwipeRefreshLayout.setRefreshing(true);
            }
            RouteManager.loadFriendsRoutes(loadHandler, mLastLoadedPage + 1, false);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_result_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mListAdapter = new FriendRoutesResultsAdapter(mActivity);

        mListView = (PagingListView) getView().findViewById(R.id.search_results);
        mListView.setAdapter(mListAdapter);
        mListView.setPagingableListener(pagingable);
        mListView.setHasMoreItems(true);
        mListView.showLoadingView(true);
        // Starts loading page one without waiting for a scroll.
        mListView.setForceLoad(true);

        mSwipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.green_button_background, R.color.yellow_button_background,
                R.color.green_button_background, R.color.yellow_button_background);

        // RouteManager skips pages it already holds, so its cache is emptied for a fresh list.
        clearLoadedData(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clicks are allowed again when coming back from a route's detail screen.
        mListAdapter.setItemClicked(false);
    }

    /**
     * With clearAdapter false, the rows stay on screen; page 0 still makes the next answer with
     * routes replace them.
     */
    private void clearLoadedData(boolean clearAdapter) {
        mLastLoadedPage = 0;
        if (clearAdapter) {
            mListAdapter.clear();
        }
        RouteManager.clearFriendsRoutes();
    }

    @Override
    public void onRefresh() {
        // A refresh during a page load is dropped, and the spinner that the swipe started is
        // hidden again.
        if (mIsLoading) {
            mSwipeRefreshLayout.setRefreshing(false);
            return;
        }
        mIsLoading = true;
        // The old rows stay until page one arrives and replaces them.
        clearLoadedData(false);
        // Page one is asked for directly; mLastLoadedPage 0 makes its answer clear the old rows.
        RouteManager.loadFriendsRoutes(loadHandler, 1, false);
    }
}
