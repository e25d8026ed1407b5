package de.ixbenia.activities;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import de.ixbenia.R;
import de.ixbenia.fragments.RoutePlanMapFragment;
import de.ixbenia.fragments.RoutePlanPlanningsFragment;
import de.ixbenia.fragments.RoutePlanWaypointsFragment;
import de.ixbenia.model.RoutePlan;
import de.ixbenia.model.manager.RoutePlanManager;

/**
 * Route planner: the list of saved plans, the current plan on the map, where taps add waypoints
 * while planning is on, and its waypoints as a sortable list. A plan is saved under a name and can
 * be handed to the navigation map, which answers RESULT_OK.
 */
public class RoutePlanActivity extends BaseFragmentActivity {

    /**
     * Stored in the "RoutePreferences" file; see showTutorial.
     */
    private static final String PREF_TUTORIAL_SHOWN = "route_plan_tutorial_shown";

    /**
     * Told when the current plan has been saved, so the map draws it anew; only the map that is
     * shown is told, as one on the back stack has no map view any more.
     */
    public interface RoutePlanSavedListener {
        void routePlanSaved();
    }

    /**
     * While true, a tap on the map adds a waypoint to the current plan.
     */
    public boolean PLAN_TOGGLE = false;

    private RoutePlan mCurrentRoutePlan;
    private RoutePlanSavedListener mRoutePlanSavedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.route_planning);

        // Without saved plans the planner opens straight on the map, ready for the first tap.
        // After a recreation the fragment manager has restored the shown fragment already.
        if (savedInstanceState != null) {
            return;
        }
        if (RoutePlanManager.hasRoutePlans()) {
            showFragment(R.layout.search_result_fragment);
        } else {
            togglePlanning(true);
            showFragment(R.layout.f_route_plan_map);
        }
    }

    public RoutePlan getCurrentRoutePlan() {
        return mCurrentRoutePlan;
    }

    public void setCurrentRoutePlan(RoutePlan routePlan) {
        mCurrentRoutePlan = routePlan;
        // The plan-only menu items (waypoints, round track, save, navigate) are shown or hidden in
        // onPrepareOptionsMenu.
        invalidateOptionsMenu();
    }

    public void setRoutePlanSavedListener(RoutePlanSavedListener listener) {
        mRoutePlanSavedListener = listener;
    }

    public void togglePlanning(boolean planning) {
        PLAN_TOGGLE = planning;
        // Refreshes the toggle item's title to match the new state.
        invalidateOptionsMenu();
    }

    /**
     * Shows the fragment whose layout is given: the plans list (search_result_fragment), the map
     * (f_route_plan_map) or the waypoints (f_route_plan_waypoints). Map and waypoints go on the
     * back stack, so back returns to the screen before.
     */
    public void showFragment(int layoutResId) {
        Fragment fragment;
        switch (layoutResId) {
            case R.layout.f_route_plan_map:
                fragment = new RoutePlanMapFragment();
                break;
            case R.layout.f_route_plan_waypoints:
                fragment = new RoutePlanWaypointsFragment();
                break;
            case R.layout.search_result_fragment:
                fragment = new RoutePlanPlanningsFragment();
                break;
            default:
                // Any other layout is ignored: nothing is shown and the menu is not refreshed.
                return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fade_out, R.anim.fade_in);
        transaction.replace(android.R.id.content, fragment);
        // Checked before the commit, so the fragment being replaced is still found. Any fragment
        // shown over another goes on the back stack. The first one has nothing under it, so back
        // from it closes the screen.
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) != null) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
        invalidateOptionsMenu();
    }

    /**
     * Explains how waypoints are set; with onlyOnce it is shown only the first time.
     */
    public void showTutorial(boolean onlyOnce) {
        final SharedPreferences preferences = getSharedPreferences("RoutePreferences", MODE_PRIVATE);
        // With onlyOnce false the tutorial always shows, and the flag is set either way.
        if (onlyOnce && preferences.getBoolean(PREF_TUTORIAL_SHOWN, false)) {
            return;
        }
        // Marked before the dialog shows, so it counts as seen even if the screen closes at once.
        preferences.edit().putBoolean(PREF_TUTORIAL_SHOWN, true).apply();
        new AlertDialog.Builder(this)
                .setTitle(R.string.route_planning)
                .setMessage(R.string.route_planning_tutorial)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.route_plan_options, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean hasPlan = mCurrentRoutePlan != null;
        // One item both starts and stops planning; its title tells what the next tap does.
        menu.findItem(R.id.route_plan_toggle).setTitle(PLAN_TOGGLE ? R.string.route_planning_stop : R.string.route_planning_start);
        menu.findItem(R.id.route_plan_waypoints).setVisible(hasPlan);
        // hasPlan is checked first, so getRoundTrack() is never called without a plan.
        menu.findItem(R.id.route_plan_round_track).setVisible(hasPlan)
                .setChecked(hasPlan && mCurrentRoutePlan.getRoundTrack());
        menu.findItem(R.id.route_plan_save).setVisible(hasPlan);
        menu.findItem(R.id.route_plan_navigate).setVisible(hasPlan);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.route_plan_new:
                // Clears the current plan, which hides the plan-only items, then opens the map
                // with planning on.
                setCurrentRoutePlan(null);
                togglePlanning(true);
                showFragment(R.layout.f_route_plan_map);
                return true;
            case R.id.route_plan_toggle:
                togglePlanning(!PLAN_TOGGLE);
                // Toggling from any other screen also switches to the map. On the map only the
                // state flips.
                if (!(getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof RoutePlanMapFragment)) {
                    showFragment(R.layout.f_route_plan_map);
                }
                return true;
            case R.id.route_plan_waypoints:
                showFragment(R.layout.f_route_plan_waypoints);
                return true;
            case R.id.route_plan_round_track:
                // Reached only with a plan, since the item is hidden otherwise.
                mCurrentRoutePlan.setRoundTrack(!mCurrentRoutePlan.getRoundTrack());
                invalidateOptionsMenu();
                return true;
            case R.id.route_plan_save:
                askTitleAndSave();
                return true;
            case R.id.route_plan_navigate:
                // The plan is handed over through RoutePlanManager; the result itself carries no
                // data.
                RoutePlanManager.setCurrentNavigationRoutePlan(mCurrentRoutePlan);
                setResult(RESULT_OK);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Asks for the plan's name, prefilled with the current one, and saves the plan with its
     * waypoints.
     */
    private void askTitleAndSave() {
        View dialogLayout = getLayoutInflater().inflate(R.layout.waypoint_name_dialog, null);
        final EditText titleInput = dialogLayout.findViewById(R.id.waypoint_name);
        titleInput.setText(mCurrentRoutePlan.getTitle());
        new AlertDialog.Builder(this)
                .setTitle(R.string.route_planning_name)
                .setView(dialogLayout)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String title = titleInput.getText().toString().trim();
                    // A blank name is stored as null, not as an empty title.
                    mCurrentRoutePlan.setTitle(title.length() > 0 ? title : null);
                    RoutePlanManager.save(mCurrentRoutePlan);
                    // Saving ends planning, so further taps on the map add no waypoints.
                    togglePlanning(false);
                    // Only a listener that is the fragment shown now is told; a registered
                    // fragment on the back stack is skipped.
                    if (mRoutePlanSavedListener != null && mRoutePlanSavedListener == getSupportFragmentManager().findFragmentById(android.R.id.content)) {
                        mRoutePlanSavedListener.routePlanSaved();
                    }
                    Toast.makeText(this, R.string.route_planning_saved, Toast.LENGTH_SHORT).show();
                })
                .show();
    }
}
