/*
 * Shows the current route plan's waypoints in a RecyclerView whose rows can be reordered by drag
 * and drop. An ItemTouchHelper, driven by SimpleItemTouchHelperCallback over the adapter, performs
 * the drags, and the adapter is given this fragment as its OnDragListener. onEndDrag renumbers
 * each waypoint's order from 0 and stores the list in the activity's current plan. Each resume
 * reloads the adapter from that plan.
 */
package de.ixbenia.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.ixbenia.R;
import de.ixbenia.activities.RoutePlanActivity;
import de.ixbenia.adapters.RoutesPlanningWaypointsAdapter;
import de.ixbenia.adapters.helper.OnDragListener;
import de.ixbenia.adapters.helper.SimpleItemTouchHelperCallback;
import de.ixbenia.model.RoutePlan;
import de.ixbenia.model.Waypoint;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link Fragment} displays the route plan waypoints as list view.
 */
public class RoutePlanWaypointsFragment extends BaseFragment implements OnDragListener {

    private RecyclerView recyclerView;
    private RoutesPlanningWaypointsAdapter adapter;
    private List searchResults = new ArrayList<Waypoint>();
    private RoutePlanActivity activity;

    private ItemTouchHelper mItemTouchHelper;

    public void setResults(List result) {
        searchResults.clear();
        searchResults.addAll(result);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Setup Adapter for search view.
        adapter = new RoutesPlanningWaypointsAdapter(getLifecycleActivity(), this);

        recyclerView = (RecyclerView) getView().findViewById(R.id.recyclerView);
        // Tells RecyclerView that content changes do not change its own size, so it can skip
        // relayout on item updates.
        recyclerView.setHasFixedSize(true);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getLifecycleActivity()));

        //setup drag and drop
        SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(adapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        // Attaching here makes the helper ready before any onStartDrag call reaches it.
        mItemTouchHelper.attachToRecyclerView(recyclerView);

        // onResume and onEndDrag both read the activity through this field, so it must be set
        // before they run.
        activity = (RoutePlanActivity) getLifecycleActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.f_route_plan_waypoints, container, false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a plan, the adapter keeps whatever items it already had.
        RoutePlan rp = activity.getCurrentRoutePlan();
        if (rp != null) {
            adapter.setmItems(rp.getWaypoints());
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Hands the row to the ItemTouchHelper attached in onActivityCreated, which must have run
        // first.
        mItemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void onEndDrag(List<Waypoint> waypoints) {
        // For example, after dragging the third waypoint to the top, the list [C, A, B] gets
        // orders 0, 1 and 2 in that order, so orders here start at 0.
        for (int i = 0; i < waypoints.size(); i++) {
            waypoints.get(i).setOrder(i);
        }
        // Requires the activity to have a current plan; the passed list replaces that plan's
        // waypoints.
        activity.getCurrentRoutePlan().setWaypoints(waypoints);
    }
}
