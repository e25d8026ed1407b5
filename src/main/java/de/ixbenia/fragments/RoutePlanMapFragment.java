/*
 * Shows the host RoutePlanActivity's current route plan on an osmdroid map and lets the user add
 * waypoints by tapping while planning is toggled on. A tap opens a naming dialog; confirming it
 * adds a Waypoint to a copy of the plan's list, stores that list back in the plan and redraws.
 * drawPlannedRoute rebuilds a red polyline, closed for round tracks, and one marker per waypoint
 * from the plan. It runs again whenever the activity reports that the plan was saved. With no
 * plan, the fragment listens to the location tracker while resumed, pans to the tracker's current
 * position and then stops listening.
 */
package de.ixbenia.fragments;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.ixbenia.R;
import de.ixbenia.activities.RoutePlanActivity;
import de.ixbenia.model.RoutePlan;
import de.ixbenia.model.Waypoint;
import de.ixbenia.utils.LocationManager.ExtendedLocationTracker;
import de.ixbenia.utils.MapUtils;
import de.ixbenia.views.ExtendedMapView;

import java.util.ArrayList;

import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

/**
 * {@link Fragment} displays the route plan waypoints on map.
 */
public class RoutePlanMapFragment extends BaseFragment implements ExtendedLocationTracker.LocationListener, RoutePlanActivity.RoutePlanSavedListener {

    protected final static String TAG = "RoutePlanMapFragment";

    /**
     * The host cast to RoutePlanActivity; it supplies the current plan and the PLAN_TOGGLE flag
     * that enables tap-to-add.
     */
    private RoutePlanActivity activity;

    private MapView mMapView;
    /**
     * The plan shown; null until the activity provides one or the first confirmed tap creates one.
     */
    private RoutePlan rp;
    /**
     * The line currently on the map, kept so drawPlannedRoute can remove it before adding its
     * replacement.
     */
    private Polyline plannedRoute;

    /**
     * This fragment's list copy; each confirmed tap rebuilds it from the plan's list plus the new
     * waypoint.
     */
    private ArrayList<Waypoint> waypoints;
    /**
     * Markers on the map for the plan's waypoints; null until the first draw or confirmed tap, and
     * that null is what both paths test to set up their state.
     */
    private ArrayList<Marker> routeMarkerList;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = (RoutePlanActivity) getLifecycleActivity();
        activity.setRoutePlanSavedListener(this);
        if (null != activity) rp = activity.getCurrentRoutePlan(); // can be null!

        initMap(); // shows map, waypoints etc.

        activity.showTutorial(true);
    }

    private void initMap() {
        // Looks up the map in the activity's layout through mActivity, which onAttach sets.
        mMapView = (MapView) mActivity.findViewById(R.id.mapview);
        mMapView.setClickable(true);
        mMapView.setMultiTouchControls(true);
        mMapView.setTilesScaledToDpi(true);

        mMapView.getController().setZoom(15.0);

        // The built-in zoom buttons are hidden; zooming relies on the multi-touch controls enabled
        // above.
        mMapView.getZoomController().setVisibility(
                CustomZoomButtonsController.Visibility.NEVER);

        // Taps add waypoints only while the activity's PLAN_TOGGLE is set; returning false leaves
        // both taps and long presses unconsumed.
        MapEventsReceiver mReceive = new MapEventsReceiver() {
            @Override
            public boolean singleTapConfirmedHelper(GeoPoint p) {
                if (activity.PLAN_TOGGLE) {
                    showDialog(p);
                }
                return false;
            }

            @Override
            public boolean longPressHelper(GeoPoint p) {
                return false;
            }
        };

        MapEventsOverlay OverlayEvents = new MapEventsOverlay(mReceive);

        // Added first, so the route line and markers added later sit above it in the overlay list.
        mMapView.getOverlays().add(OverlayEvents);

        if (null != rp) {
            drawPlannedRoute();
            centerMapOnRoute();
        }

        // zoom map depending on geopoints
        if (null != rp) {
            ArrayList<GeoPoint> geopoints = new ArrayList<>();
            for (Waypoint wp : rp.getWaypoints()) {
                GeoPoint gp = new GeoPoint(wp.getLatitude(), wp.getLongitude());
                geopoints.add(gp);
            }
            // The box spans the extreme latitudes and longitudes of all waypoints; for example,
            // points (48, 11) and (50, 9) give north 50, south 48, east 11 and west 9.
            BoundingBox bb = BoundingBox.fromGeoPoints(geopoints);
            ((ExtendedMapView) mMapView).setBoundingBoxEx(bb);
            mMapView.invalidate();
        } else {
            // set to default value / full germany
            ArrayList<GeoPoint> geopoints = new ArrayList<>();
            // These two corners give a box with north 54.690442, south 47.708766, west 7.478464
            // and east 14.778879.
            geopoints.add(new GeoPoint(54.690442, 7.478464));
            geopoints.add(new GeoPoint(47.708766, 14.778879));
            BoundingBox bb = BoundingBox.fromGeoPoints(geopoints);
            ((ExtendedMapView) mMapView).setBoundingBoxEx(bb);
            mMapView.invalidate();
        }
    }

    /**
     * Fits the map to the box around all of rp's waypoints; callers must ensure rp is non-null.
     */
    private void centerMapOnRoute() {
        ArrayList<GeoPoint> geopoints = new ArrayList<>();

        // zoom map depending on geopoints
        for (Waypoint wp : rp.getWaypoints()) {
            GeoPoint gp = new GeoPoint(wp.getLatitude(), wp.getLongitude());
            geopoints.add(gp);
        }
        BoundingBox bb = BoundingBox.fromGeoPoints(geopoints);
        ((ExtendedMapView) mMapView).setBoundingBoxEx(bb);
        mMapView.invalidate();
    }

    /**
     * When a tracker exists, its current location overrides the passed one. If the tracker has no
     * location, the method returns without panning or unregistering, so a later update tries
     * again.
     */
    private void showLocation(Location pLoc) {

        GeoPoint gp = null;
        if (null != pLoc) {
            gp = new GeoPoint(pLoc.getLatitude(), pLoc.getLongitude());
        }

        if (null != ExtendedLocationTracker.instance()) {
            Location loc = ExtendedLocationTracker.instance().getCurrentLocation();
            if (null == loc) {
                return;
            }
            gp = new GeoPoint(loc.getLatitude(), loc.getLongitude());
        }

        if (null != gp) {
            mMapView.getController().animateTo(gp);
        }
        if (null != ExtendedLocationTracker.instance()) {
            // One pan is enough; further updates are ignored until onResume registers again.
            ExtendedLocationTracker.instance().removeLocationUpdateListener(this);
        }

        mMapView.invalidate();
    }

    /**
     * The name is prefilled with the start label for a missing or empty plan, otherwise with WP
     * plus the waypoint count; for example, two existing waypoints give WP2.
     */
    private void showDialog(final GeoPoint geoPoint) {

        AlertDialog.Builder alert = new AlertDialog.Builder(
                getContext());

        alert.setTitle(getString(R.string.route_planning_waypoint_name));

        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.waypoint_name_dialog, null);

        final EditText waypointName = (EditText) dialogLayout.findViewById(R.id.waypoint_name);
        if (activity.getCurrentRoutePlan() != null
                && null != activity.getCurrentRoutePlan().getWaypoints()) {
            int count = activity.getCurrentRoutePlan().getWaypoints().size();
            if (count == 0) {
                waypointName.setText(getString(R.string.start));
            } else {
                waypointName.setText("WP" + count);
            }
        } else {
            waypointName.setText(getString(R.string.start));
        }

        alert.setView(dialogLayout);

        alert.setNegativeButton(android.R.string.cancel,
                (dialog, whichButton) -> dialog.dismiss());

        alert.setPositiveButton(android.R.string.ok,
                (dialog, whichButton) -> {

                    dialog.dismiss();

                    final String waypointNameInput = waypointName.getText().toString();
                    // When no route has been drawn yet, because there was no plan at start, the
                    // first confirmed tap creates an empty RoutePlan and hands it to the activity.
                    if (routeMarkerList == null) {
                        routeMarkerList = new ArrayList<>();

                        rp = new RoutePlan();
                        activity.setCurrentRoutePlan(rp);
                        waypoints = new ArrayList<>();
                    }

                    // Added now; drawPlannedRoute below removes it and rebuilds it together with
                    // all the other markers.
                    Marker m = getMarker(waypointNameInput, geoPoint, getResources().getDrawable(R.drawable.mappoint));
                    mMapView.getOverlays().add(m);
                    routeMarkerList.add(m);

                    Waypoint wp = new Waypoint();
                    wp.setLatitude(geoPoint.getLatitude());
                    wp.setLongitude(geoPoint.getLongitude());
                    wp.setTitle(waypointNameInput);
                    // The order is the marker count after adding, so the first waypoint gets 1;
                    // RoutePlanWaypointsFragment renumbers from 0 after a drag.
                    wp.setOrder(routeMarkerList.size());

                    // The new waypoint goes into a fresh copy of the plan's list rather than the
                    // list the plan returned.
                    waypoints = new ArrayList<>(rp.getWaypoints());
                    waypoints.add(wp);

                    // Stores the fragment's copy of the plan's list, with the new waypoint, in the
                    // plan.
                    rp.setWaypoints(waypoints);
                    activity.setCurrentRoutePlan(rp);

                    drawPlannedRoute();
                    mMapView.invalidate();
                });

        alert.show();
    }

    /**
     * Replaces the old line and the markers already added with new ones.
     */
    private void drawPlannedRoute() {
        // Removing the previous line keeps repeated redraws from stacking polylines.
        if (plannedRoute != null) {
            mMapView.getOverlayManager().remove(plannedRoute);
        }
        plannedRoute = new Polyline();

        // Copies the plan's waypoints only on the first call; the line and markers are drawn
        // from the plan's own list.
        if (routeMarkerList == null) {
            routeMarkerList = new ArrayList<>();
            waypoints = new ArrayList<>();
            if (null != rp) {
                waypoints.addAll(rp.getWaypoints());
            }
        }

        ArrayList<GeoPoint> gp = new ArrayList<>();
        for (Waypoint wp : rp.getWaypoints()) {
            gp.add(new GeoPoint(wp.getLatitude(), wp.getLongitude()));
        }

        // close the loop back to the first waypoint for round tracks
        if (rp.getRoundTrack() && gp.size() > 0) {
            // For waypoints A, B, C the line gets the points A, B, C, A.
            gp.add(new GeoPoint(gp.get(0).getLatitude(), gp.get(0).getLongitude()));
        }

        plannedRoute.setPoints(gp);
        plannedRoute.getOutlinePaint().setColor(Color.RED);
        mMapView.getOverlayManager().add(plannedRoute);

        // Old markers come off the map before the list is refilled, so redraws do not duplicate
        // markers.
        for (Marker old : routeMarkerList) {
            mMapView.getOverlays().remove(old);
        }
        routeMarkerList.clear();

        for (Waypoint wp : rp.getWaypoints()) {
            Drawable drawable = getResources().getDrawable(R.drawable.mappoint);

            Marker m = getMarker(wp.getTitle(), new GeoPoint(wp.getLatitude(), wp.getLongitude()), drawable);
            mMapView.getOverlays().add(m);
            routeMarkerList.add(m);
        }
    }

    private Marker getMarker(String waypointTitle, GeoPoint gp, Drawable picture) {
        Marker marker = new Marker(mMapView);
        marker.setPosition(gp);
        // Anchored at the horizontal center and bottom edge, so the icon's tip sits on the
        // position.
        marker.setAnchor(0.5f, 1.0f);
        marker.setIcon(picture);
        marker.setTitle(waypointTitle);
        return marker;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listens for locations only when there is no plan; with a plan, the map stays fitted to
        // the route.
        if (null != ExtendedLocationTracker.instance() && rp == null) {
            ExtendedLocationTracker.instance().addLocationUpdateListener(this);
        }
        if (activity != null) {
            activity.setRoutePlanSavedListener(this);   // set as listener on new Fragment created instance
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops location callbacks while paused, even if showLocation has already removed the
        // listener.
        if (null != ExtendedLocationTracker.instance()) {
            ExtendedLocationTracker.instance().removeLocationUpdateListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.f_route_plan_map, container, false);

        return view;
    }

    @Override
    public void onNewLocation(Location oldLocation, Location newLocation) {
        showLocation(newLocation);
    }

    /**
     * Redraws from the plan only once initMap has set up the map view; before that the call does
     * nothing.
     */
    @Override
    public void routePlanSaved() {
        if (mMapView != null) {
            drawPlannedRoute();
            mMapView.invalidate();
        }
    }

    /**
     * Sets the map view bounds around the current GPS position.
     */
    public void centerMapOnPosition() {
        // Does nothing without a tracker or a current location; otherwise it frames the box that
        // MapUtils.makeBoundingBox builds around the position with the given sizes.
        if (null != ExtendedLocationTracker.instance()) {
            Location location = ExtendedLocationTracker.instance().getCurrentLocation();
            if (null != location) {
                GeoPoint midPointRoughClient = new GeoPoint(location.getLatitude(), location.getLongitude());
                BoundingBox bbRoughClientServer
                        = MapUtils.makeBoundingBox(midPointRoughClient, 10000, 15000);

                BoundingBox bb = bbRoughClientServer;
                ((ExtendedMapView) mMapView).setBoundingBoxEx(bb);
            }
        }
    }


}
