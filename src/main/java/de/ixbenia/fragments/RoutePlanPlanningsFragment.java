/*
 * Lists the saved route plans in a ListView through RoutesPlanningsAdapter and reloads them from
 * RoutePlanManager each time the fragment resumes. The adapter is built in onActivityCreated over
 * searchResults, and onResume then replaces its contents with the freshly loaded plans.
 * Pull-to-refresh is wired up but disabled, and onRefresh does nothing.
 */
package de.ixbenia.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.ixbenia.R;
import de.ixbenia.adapters.RoutesPlanningsAdapter;
import de.ixbenia.model.manager.RoutePlanManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that shows all planned routes in a list view.
 *
 */

public class RoutePlanPlanningsFragment extends BaseFragment
        implements SwipeRefreshLayout.OnRefreshListener {

    private RoutesPlanningsAdapter adapter;
    private ListView listView;
    /**
     * The raw list handed to the adapter; setResults clears and refills it in place, so the
     * adapter and fragment keep sharing the same instance.
     */
    private List searchResults = new ArrayList<>();

    public void setResults(List result) {
        searchResults.clear();
        searchResults.addAll(result);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Setup Adapter for search view.
        adapter = new RoutesPlanningsAdapter(getLifecycleActivity(), R.layout.search_result_entry,
                searchResults);
        // Relies on onCreateView having inflated the layout, since getView is used here.
        listView = (ListView) getView().findViewById(R.id.search_results);

        listView.setAdapter(adapter);

        SwipeRefreshLayout swipeLayout =
                (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.green_button_background, R.color.yellow_button_background,
                R.color.green_button_background, R.color.yellow_button_background);
        // With the layout disabled, swiping never triggers onRefresh.
        swipeLayout.setEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.search_result_fragment, container, false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // reload the route plans and add them to the list
        adapter.clear();
        // Loading has to come before getRouteplans so the adapter receives the freshly loaded
        // plans.
        RoutePlanManager.loadRoutePlans();
        adapter.addAll(RoutePlanManager.getRouteplans());
    }

    @Override
    public void onRefresh() {
        // TODO do RefreshList with routesAdapter?
    }


}
