/*
 * Shows friends' horses a page at a time, requested through HorseManager.loadFriendsHorses.
 * Requests start either from the paging list's onLoadMoreItems or from a swipe refresh. Each reply
 * arrives as a Message to loadHandler, which appends the page, advances mLastLoadedPage and clears
 * every loading flag. mIsLoading keeps at most one request in flight from those two entry points.
 * Swipe refresh and the scrollbar stay off, and the premium panel stays visible, until Billing
 * reports premium at creation or on a resume.
 */
package de.ixbenia.fragments.horse;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.paging.listview.PagingListView;

import de.ixbenia.R;
import de.ixbenia.IxbeNia;
import de.ixbenia.activities.BuyPremiumActivity;
import de.ixbenia.adapters.FriendsHorseResultsAdapter;
import de.ixbenia.fragments.BaseFragment;
import de.ixbenia.model.manager.HorseManager;
import de.ixbenia.utils.Billing;

import java.util.List;

/**
 * Shows a paged list of the horses of all your friends.
 */

public class FriendsHorseListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private PagingListView mListView;
    private FriendsHorseResultsAdapter mListAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LinearLayout mBecomePremiumMemberPanel;
    private Button mBecomePremiumMemberButton;


    /**
     * Holds the number of the last page received. Requests ask for mLastLoadedPage + 1, so after a
     * reset the first request is page 1. A value of 0 also tells loadHandler to clear the adapter
     * before adding.
     */
    private int mLastLoadedPage = 0; // no pages loaded yet
    /**
     * Set before a request and cleared only in loadHandler, so a scroll or refresh arriving
     * mid-load is dropped.
     */
    private boolean mIsLoading = false;

    /**
     * msg.arg2 carries the response status and msg.obj the page's list of horses. Only a
     * successful, non-empty page is added, but every message ends the loading state.
     */
    private final Handler loadHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.arg2 == HorseManager.RESPONSE_OK && msg.obj != null && msg.obj instanceof List && ((List) msg.obj).size() > 0) {
                // After a refresh, the old rows stay visible until the new first page replaces
                // them. For example, a refresh sets the page to 0 and requests page 1. The reply
                // clears and refills the adapter and sets the page to 1, so the next scroll asks
                // for page 2.
                if (mLastLoadedPage == 0) {
                    // clear on reload
                    mListAdapter.clear();
                }
                mListAdapter.addAll((List) msg.obj, true);
                mLastLoadedPage++;
            }

            mIsLoading = false;

            mListAdapter.setIsLoadingData(false);
            mSwipeRefreshLayout.setRefreshing(false);

            mListView.setIsLoading(false);
            // Paging stops after any non-200 status or an empty page, which marks the end of the data.
            mListView.setHasMoreItems(msg.arg2 == HorseManager.RESPONSE_OK && msg.obj instanceof List && ((List) msg.obj).size() > 0);

            return true;
        }
    });

    private final PagingListView.Pagingable pagingable = new PagingListView.Pagingable() {

        @Override
        public void onLoadMoreItems() {
            if (mIsLoading) {
                // the worker is still on his way
                return;
            }
            mIsLoading = true;

            mListView.setIsLoading(true);
            mListAdapter.setIsLoadingData(true);
            // The refresh spinner appears only while the list is still empty; later pages rely on
            // the paging list's loading state.
            if (!mListAdapter.hasData()) {
                mSwipeRefreshLayout.setRefreshing(true);
            }

            HorseManager.loadFriendsHorses(loadHandler, mLastLoadedPage + 1, false);
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        {
            //list
            mListAdapter = new FriendsHorseResultsAdapter(mActivity);

            mListView = (PagingListView) getView().findViewById(R.id.listView);
            mListView.setAdapter(mListAdapter);
            mListView.setPagingableListener(pagingable);
            mListView.setHasMoreItems(true);
            mListView.showLoadingView(true);
            mListView.setScrollbarEnabled(false);
            mListView.setForceLoad(true);
        }

        mSwipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.green_button_background, R.color.yellow_button_background, R.color.green_button_background, R.color.yellow_button_background);
        // Pull to refresh starts disabled and is enabled only for premium users.
        mSwipeRefreshLayout.setEnabled(false);


        //become premium member panel
        mBecomePremiumMemberPanel = (LinearLayout) getView().findViewById(R.id.become_premium_member_panel);
        mBecomePremiumMemberButton = (Button) getView().findViewById(R.id.become_premium_member_button);
        mBecomePremiumMemberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(mActivity, BuyPremiumActivity.class);
                startActivity(i);
            }
        });


        if (Billing.getInstance().hasPremium()) {
            mSwipeRefreshLayout.setEnabled(true);
            mListView.setScrollbarEnabled(true);
            mBecomePremiumMemberPanel.setVisibility(View.GONE);
        }

        //reset the paging state before the first load
        clearLoadedData(true);


        // A screen view is sent only when the user has not opted out of analytics.
        IxbeNia application = (IxbeNia) getLifecycleActivity().getApplication();
        if (!application.isOptOutAnalytics()) {
            Tracker t = application.getDefaultTracker();
            t.setScreenName("StableView");
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.standard_options, menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeated on resume so that premium bought in BuyPremiumActivity takes effect on return.
        if (Billing.getInstance().hasPremium()) {
            mSwipeRefreshLayout.setEnabled(true);
            mListView.setScrollbarEnabled(true);
            mBecomePremiumMemberPanel.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.friends_horse_list_fragment, container, false);
    }


    /**
     * Callers set mIsLoading first. After the reset, the request asks for page 1.
     */
    private void reloadData(boolean clearAdapter) {
        //clear old data
        clearLoadedData(clearAdapter);

        HorseManager.loadFriendsHorses(loadHandler, mLastLoadedPage + 1, false);
    }

    /**
     * Resets paging to before page 1 and calls HorseManager.clearFriendsHorses. With clearAdapter
     * false, the visible rows remain until loadHandler clears them on the next page-0 result.
     */
    private void clearLoadedData(boolean clearAdapter) {
        mLastLoadedPage = 0;

        if (clearAdapter) mListAdapter.clear();

        HorseManager.clearFriendsHorses();
    }

    @Override
    public void onRefresh() {
        if (mIsLoading) {
            // the worker is still on his way
            return;
        }
        // Passing false keeps the current rows on screen during the refresh instead of emptying
        // the list first.
        mIsLoading = true;

        reloadData(false);
    }
}
