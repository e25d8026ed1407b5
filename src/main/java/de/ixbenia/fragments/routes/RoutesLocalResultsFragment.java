/*
 * Lists the routes that RouteManager reports as downloaded. onCreateView inflates the list layout,
 * and onActivityCreated binds a RoutesResultsAdapter over searchResults to the ListView and wires
 * the swipe container. onResume refills the adapter each time the fragment comes back.
 */
package de.ixbenia.fragments.routes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.ixbenia.R;
import de.ixbenia.adapters.RoutesResultsAdapter;
import de.ixbenia.fragments.BaseFragment;
import de.ixbenia.model.manager.RouteManager;

import java.util.ArrayList;
import java.util.List;

public class RoutesLocalResultsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private RoutesResultsAdapter adapter;
    private ListView listView;
    /**
     * This is the backing list handed to the adapter in onActivityCreated; setResults replaces its
     * contents in place, so the adapter keeps the same list object.
     */
    private List searchResults = new ArrayList();

    public void setResults(List results) {
        searchResults.clear();
        searchResults.addAll(results);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new RoutesResultsAdapter(getLifecycleActivity(), R.layout.search_result_entry, searchResults);

        listView = (ListView) getView().findViewById(R.id.search_results);
        listView.setAdapter(adapter);
        
        // Setup refresh listener; pull-to-refresh stays disabled
        SwipeRefreshLayout swipeContainer = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
        swipeContainer.setOnRefreshListener(this);
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(
                R.color.green_button_background, 
                R.color.yellow_button_background, 
                R.color.green_button_background, 
                R.color.yellow_button_background);
        // The container is disabled right after setup, so pulling the list does not start a
        // refresh.
        swipeContainer.setEnabled(false);
    }
    
    // This method is called when swipe refresh is pulled down
    @Override
    public void onRefresh() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_result_fragment, container, false);
        return view;
    }

    @Override
    public void onResume() {
      super.onResume();
      // Clearing first keeps routes from being listed twice when the fragment resumes more than
      // once. onActivityCreated runs before onResume, so the adapter already exists here.
      adapter.clear();
      adapter.addAll(RouteManager.getDownloadedRoutes());
      adapter.mListItemIsClicked = false;
    }
}
