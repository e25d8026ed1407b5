/*
 * Shows search results in a paging list view inside a SwipeRefreshLayout whose refreshing
 * indicator serves only as the loading spinner. Parents replace the contents with setResults or
 * append with addResults, and both stop the spinner. The adapter and view fields are bound in
 * onActivityCreated, which ends by notifying the completion listener, so a parent that waits for
 * that callback can safely call the other methods. When the list scrolls to its end, paging
 * forwards to the route overview fragment given through the two-argument setResults, if there is
 * one.
 */
package de.ixbenia.fragments.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.paging.listview.PagingListView;

import de.ixbenia.R;
import de.ixbenia.adapters.SearchResultsAdapter;
import de.ixbenia.fragments.BaseFragment;
import de.ixbenia.fragments.routes.GPSiesRouteOverviewFragment;

import java.util.ArrayList;
import java.util.List;

public class SearchResultsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    public boolean initiallyShowLoading = true;
    /**
     * Passed to the adapter as its initial data when the adapter is built.
     */
    private List searchResults = new ArrayList();
    private SearchResultsAdapter adapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProgressBar mProgressbar;
    private LinearLayout progressLayout;
    private TextView mProgressLabel;
    private PagingListView listView;
    private boolean mIsLoading = false;
    private GPSiesRouteOverviewFragment pFragment;

    /**
     * The paging list view calls this listener when the user scrolls to the end of the list.
     */
    private final PagingListView.Pagingable pagingable = new PagingListView.Pagingable() {

        @Override
        public void onLoadMoreItems() {
            // 1: Sets global variable to true;
            mIsLoading = true;

            // Without a route overview fragment, as with the one-argument setResults used by the
            // name and contact searches, a paging request only toggles the list's loading state.
            if (pFragment != null)
                pFragment.paginate();

            // 2: Set loading state
            listView.setIsLoading(true);

            listView.setIsLoading(false);
            // hasMoreItems stays true, so every later scroll to the end asks for more again.
            listView.setHasMoreItems(true);
        }
    };

    /**
     * Stores the fragment that will receive paginate calls, then replaces the contents like the
     * one-argument form.
     */
    public void setResults(GPSiesRouteOverviewFragment f, List results) {
        pFragment = f;
        setResults(results);
    }

    /**
     * Appends to the current entries without clearing, for further pages.
     */
    public void addResults(List results) {
        hideLoadingProcess();

        adapter.addAll(results);
        adapter.notifyDataSetChanged();
    }

    /**
     * Clears, adds and notifies once, so the list redraws a single time with the new entries.
     */
    public void setResults(List results) {
        hideLoadingProcess();

        adapter.clear();
        adapter.addAll(results);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        adapter = new SearchResultsAdapter(getLifecycleActivity(), R.layout.search_result_entry, searchResults);
        listView = getView().findViewById(R.id.search_results);
        listView.setAdapter(adapter);

        mSwipeRefreshLayout = getView().findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.green_button_background, R.color.yellow_button_background,
                R.color.green_button_background, R.color.yellow_button_background);
        // Disabling the layout blocks the pull gesture, while setRefreshing still shows and hides
        // the indicator.
        mSwipeRefreshLayout.setEnabled(false);

        // Starting with more items allowed lets the first scroll to the end reach the paging
        // listener.
        listView.setHasMoreItems(true);
        listView.setPagingableListener(pagingable);

        progressLayout = (LinearLayout) getView().findViewById(R.id.progress_layout);
        mProgressLabel = (TextView) getView().findViewById(R.id.progress_label);
        mProgressbar = (ProgressBar) getView().findViewById(R.id.progressBar);

        // Called last, after every field is bound, so a listener that reacts by calling setResults
        // finds the adapter and layout ready.
        notifyOnCompleteListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.search_result_fragment, container, false);
    }

    @Override
    public void onResume() {

        super.onResume();
        // The adapter's clicked flag is reset on each resume so the flag set on an earlier visit
        // doesn't carry over.
        adapter.mListItemIsClicked = false;
    }

    /**
     * The label argument isn't used; only the swipe layout's indicator is turned on.
     */
    public void showLoadingProcess(String label) {

        mSwipeRefreshLayout.setRefreshing(true);
    }

    public void hideLoadingProcess() {

        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {

        // Pull-to-refresh is disabled for search results
    }
}
