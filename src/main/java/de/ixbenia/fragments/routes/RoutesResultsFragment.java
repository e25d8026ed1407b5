/*
 * Lists the routes that RouteManager reports as finished, sorted by RouteSortComparator.
 * onActivityCreated binds a RoutesResultsAdapter over searchResults to the ListView and sets up a
 * swipe container that stays disabled. Each time the fragment resumes, onResume empties the
 * adapter and refills it with a freshly sorted copy.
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
import de.ixbenia.model.route.Route;
import de.ixbenia.utils.RouteSortComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RoutesResultsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private RoutesResultsAdapter adapter;
    private ListView listView;
    /**
     * This is the backing list for the adapter; setResults swaps its contents in place rather than
     * replacing the list object the adapter holds.
     */
    private List searchResults = new ArrayList();
    private ArrayList<Route> routes;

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
        // The container is disabled right after setup, so pulling the list does not trigger a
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
      adapter.clear();
      // A new list is built on each resume, so routes holds only the latest sorted snapshot.
      routes = new ArrayList<Route>();
      // copy the finished routes into a plain list so they can be sorted
      routes.addAll(RouteManager.getFinishedRoutes());
      // Sorting happens here rather than in the adapter, so the list shows routes in the
      // comparator's order, not in the order RouteManager returns them.
      Collections.sort(routes, new RouteSortComparator());
      adapter.addAll(routes);
      adapter.mListItemIsClicked = false;
    }
}
