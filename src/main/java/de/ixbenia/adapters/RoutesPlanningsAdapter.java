/*
 * Fills a list with saved route plans for a RoutePlanActivity, showing each plan's title. Tapping
 * a row makes that plan the activity's current one, ends planning mode and shows the plan map
 * fragment. A long press asks for confirmation, then deletes the plan through RoutePlanManager and
 * removes it from the adapter. Items that are not exactly RoutePlan get no view.
 */
package de.ixbenia.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.ixbenia.R;
import de.ixbenia.activities.RoutePlanActivity;
import de.ixbenia.model.RoutePlan;
import de.ixbenia.model.manager.RoutePlanManager;
import de.ixbenia.views.ExtendedAlertDialog;

import java.util.List;

public class RoutesPlanningsAdapter extends ArrayAdapter {
	private static final String TAG = "RoutesPlanningsAdapter";
	protected RoutePlanActivity mActivity;

	public RoutesPlanningsAdapter(Activity activity, int resource, List objects) {
		super(activity, resource, objects);
		// The activity must be a RoutePlanActivity, because its plan and fragment methods are
		// called from the row listeners.
		mActivity = (RoutePlanActivity) activity;
	}

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Object item = this.getItem(position);

        // Compares exact classes, so a RoutePlan subclass also falls through to the null return.
        if (RoutePlan.class.equals(item.getClass())) {
            // inflate entry layout
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.route_planning_list_entry, null);
            if (convertView != null) {
                final RoutePlan routePlan = (RoutePlan) item;

                // title
                TextView title = convertView.findViewById(R.id.route_title);
                title.setText(routePlan.getTitle());

                convertView.setOnClickListener((view) -> {
                    // Sets the current plan before switching fragments, so the map fragment can
                    // use the plan that was tapped.
                    mActivity.setCurrentRoutePlan(routePlan);
                    mActivity.togglePlanning(false);
                    mActivity.showFragment(R.layout.f_route_plan_map);
                });

                // long click
                convertView.setOnLongClickListener((view) -> {
                    ExtendedAlertDialog.alert(mActivity,
                            mActivity.getString(R.string.alert_dialog_tile_delete_route),
                            mActivity.getString(R.string.alert_dialog_delete_route_text),
                            new ExtendedAlertDialog.Button(
                                    mActivity.getString(R.string.alert_dialog_ok_button),
                                    (dialog, which) -> {
                                        // Deletes the plan from storage first, then removes it
                                        // from the adapter's list and redraws.
                                        RoutePlanManager.deleteRoutePlans(routePlan);
                                        RoutesPlanningsAdapter.this.remove(item);
                                        RoutesPlanningsAdapter.this.notifyDataSetChanged();
                                    }),
                            new ExtendedAlertDialog.Button(
                                    mActivity.getString(R.string.alert_dialog_cancel_button),
                                    (dialog, which) -> dialog.cancel()));
                    return true;
                });
                // Stores the row position in the view's tag.
                convertView.setTag(position);
            }
            return convertView;
        }

        return null;
    }
}
