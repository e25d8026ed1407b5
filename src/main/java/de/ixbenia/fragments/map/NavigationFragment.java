/*
 * Shows an osmdroid map with the user's position marker, the path of a route being recorded, a
 * stored route the user selected with its start, end and distance markers, and an optional planned
 * route with guidance from waypoint to waypoint. Location fixes arrive through onNewLocation,
 * compass readings through onSensorChanged and recording events through the RouteTracking
 * callbacks. Each of them updates shared fields such as mCurrentLocation, the polyline lists and
 * currentWaypointIndex, then redraws overlays. Listeners are registered in onResume and removed in
 * onPause. initMap must run before a selected or planned route is drawn, because those use the
 * overlays and kmMarker it creates. The tracking mode decides whether new fixes recenter the map
 * and whether the compass rotates it.
 */
package de.ixbenia.fragments.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.ixbenia.R;
import de.ixbenia.IxbeNia;
import de.ixbenia.activities.BuyPremiumActivity;
import de.ixbenia.activities.FragmentActivity;
import de.ixbenia.activities.RoutePlanActivity;
import de.ixbenia.activities.RoutesActivity;
import de.ixbenia.activities.TimelineActivity;
import de.ixbenia.fragments.BaseFragment;
import de.ixbenia.model.RoutePlan;
import de.ixbenia.model.Waypoint;
import de.ixbenia.model.manager.PoiManager;
import de.ixbenia.model.manager.RouteManager;
import de.ixbenia.model.manager.RoutePlanManager;
import de.ixbenia.model.poi.Poi;
import de.ixbenia.model.route.Route;
import de.ixbenia.model.route.RouteTracking;
import de.ixbenia.utils.Billing;
import de.ixbenia.utils.LocationManager.ExtendedLocationTracker;
import de.ixbenia.utils.MapUtils;
import de.ixbenia.utils.MapUtils.TileSourceType;
import de.ixbenia.views.AccuracyOverlay;
import de.ixbenia.views.ExtendedMapView;
import de.ixbenia.views.RoutePlanNavigationOverlay;
import de.ixbenia.views.SpeedOverlay;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.OverlayItem.HotspotPlace;
import org.osmdroid.views.overlay.Polyline;

/**
 * Map fragment showing the current position, tracked and selected routes
 * and the navigation along a planned route
 */
public class NavigationFragment extends BaseFragment
    implements View.OnClickListener, SensorEventListener, RouteTracking.TrackingListener,
        ExtendedLocationTracker.LocationListener {

    /**
     * Logging tag
     */
    private static final String TAG = "NavigationFragment";

    /**
     * Current mode indicates what should be done
     * when position changes
     */
    private static final int TRACKING_MODE_NONE = 0;
    /**
     * The three modes are cycled in this order by toggleTrackingMode: free map, then follow
     * position with north up, then follow position with the map rotated to the compass heading.
     */
    private static final int TRACKING_MODE_LOCATION = 1;
    private static final int TRACKING_MODE_HEADING = 2;
    /**
     * SharedPreferences file "RoutePreferences", read for "preferred_map" (the tile source id) and
     * for zoom levels saved per map under the key "map_" plus the map id.
     */
    private SharedPreferences preferences;

    /*
    Accuracy Overlay
     */
    private AccuracyOverlay accuracyOverlay;

    /*
    DistanceMarker
     */
    private List<Marker> kmMarker;

    /**
     * Planned ROute
     */
    private Polyline plannedRoute;
    /**
     * Waypoint markers of the planned route, kept so removePlannedRoute can take them off the map;
     * null whenever no planned route is drawn.
     */
    private List<Marker> plannedRouteMarker;

    /**
     * Location coordinates
     */
    private GeoPoint mCurrentLocation = null;

    /**
     * MapView to be used for this activity
     */
    private MapView mMapView;


    /*
    LAYOUT BUTTONS
     */
    private ImageButton mTrackingButton;
    /**
     * Label beside the tracking button, set together with the button image in
     * setTrackingButtonImage.
     */
    private TextView mTrackingTextView;
    /**
     * Info bar for the selected route; shown by setSelectedRouteOnMap and hidden by
     * removeSelectedRouteFromMap.
     */
    private LinearLayout mRouteInfoBar;

    /*
    MENÜ LAYOUT
     */
    private LinearLayout toggle_legend_layout;
    /**
     * Submenu that the routes button toggles between VISIBLE and INVISIBLE; it holds the entries
     * for "my routes" and the route planner.
     */
    private LinearLayout routesMenuLayout;

    /**
     * Location Overlay on map
     */
    private OverlayItem mOverlayItem = null;

    /**
     * Current Route being tracked
     */
    private Polyline mRecordedRoutePath;

    /**
     * Route items as overlay
     */
    private OverlayItem mRouteStartOverlayItem = null;
    /**
     * Start and end items whose GeoPoints are overwritten in place by setRouteItemsOnMap; they
     * start at 0,0 until a route is selected.
     */
    private OverlayItem mRouteEndOverlayItem = null;
    /**
     * Start item of the route being recorded; its point is moved in place by
     * setRouteTrackingItemsOnMap.
     */
    private OverlayItem mRouteTrackingStartOverlayItem = null;
    /**
     * Holds mRouteStartOverlayItem and mRouteEndOverlayItem; being non-null also marks
     * initRouteOverlays as already done.
     */
    private ItemizedIconOverlay<OverlayItem> mRouteMarkerOverlay = null;
    /**
     * One-item overlay for the recording start, added and removed as a whole.
     */
    private ItemizedIconOverlay<OverlayItem> mRouteTrackingMarkerOverlay = null;

    /**
     * Current Route being tracked
     */
    private List<GeoPoint> mRouteLocations = new ArrayList<>();

    /**
     * ItemizedOverlay for the position marker
     */
    private ItemizedIconOverlay<OverlayItem> mMarkerOverlay = null;
    /**
     * Backing list of mMarkerOverlay; its only entry is mOverlayItem, whose point is changed in
     * place instead of being replaced.
     */
    private List<OverlayItem> items = new ArrayList<OverlayItem>();

    /**
     * Polyline of the selected route, or null when none is shown; onNewLocation excludes it from
     * the overlays it clears.
     */
    private Polyline mSelectedRoutePath = null;

    /**
     * Starts in follow-position mode, so the first fix recenters the map until the user drags it
     * or selects a route.
     */
    private int mCurrentMode = TRACKING_MODE_LOCATION;
    /**
     * True between ACTION_DOWN and ACTION_UP on the map, so onScroll can tell a drag by the user
     * from scrolling done by the code.
     */
    private boolean mMapPressed = false;
    /**
     * Set while the fallback view of Germany is shown, so the next showLocation that has a
     * position zooms in to level 17 once.
     */
    private boolean mGermanyIsShown = false;
    /**
     * When true, the next showLocation removes and re-adds mMarkerOverlay so the position marker
     * is drawn after every overlay added since. Any code that adds overlays sets it.
     */
    private boolean mPositionOverlayZOrderIsDirty = true;

    /**
     * Selected route to show in map
     */
    private Route mSelectedRoute = null;
    /**
     * Obtained anew in each onResume by initCompass; onPause relies on that having happened.
     */
    private SensorManager sensorManager;
    /**
     * Rolling list of up to ten recent fixes, used only when no route is being recorded to draw a
     * fading trail.
     */
    private ArrayList<Location> lastTenPositions = new ArrayList<>();
    /**
     * Polylines of that trail; all are removed from the map before the trail is rebuilt on each
     * fix.
     */
    private ArrayList<Overlay> lastTenPositionsOverlays = new ArrayList<>();
    /**
     * Tile source id as stored in "preferred_map"; used to choose max zoom, the saved zoom level
     * and the legend.
     */
    private int currentMapId = 0;
    /**
     * Segments of the recorded path. A new Polyline is started whenever the track colour changes,
     * so one recording can span several entries.
     */
    private ArrayList<Polyline> polylines = new ArrayList<Polyline>();
    /**
     * Colour of the segment currently being extended; a different colour from
     * MapUtils.getCurrentTrackColor starts a new segment.
     */
    private int currentPolylineColor = Color.WHITE;

    /**
     * Newest fix from onNewLocation; the waypoint back and next buttons rerun navigation with it.
     */
    private Location lastLocation;
    /**
     * Most recently built direction arrow; setNavigationArrow replaces it on every update.
     */
    private RoutePlanNavigationOverlay navigationOverlay;
    /**
     * Last applied map orientation in degrees, passed to the arrow overlay so the arrow accounts
     * for the rotated map.
     */
    private float currentMapRotation = 0.0f;
    /**
     * Distance in metres to the next waypoint from the last navigation update; rotateMap reuses it
     * to redraw the arrow without a new fix.
     */
    private float currentDistance = 0.0f;
    /**
     * Fix used for the last navigation update. It is separate from lastLocation because navigation
     * can also be run from setRoutePlanNavigation with the tracker's location.
     */
    private Location currentLocation = null;
    private SpeedOverlay speedOverlay;
    /**
     * Index of the first waypoint not yet reached, as found by the last processRoutePlanNavigation
     * run; the back and next buttons and rotateMap index the waypoint list with it.
     */
    private int currentWaypointIndex = 0;

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Preferences must be loaded before initMap, because getMaxZoom and getLastZoomLevelByMap
        // read currentMapId and preferences.
        preferences = getLifecycleActivity().getSharedPreferences("RoutePreferences", Context.MODE_PRIVATE);
        currentMapId = preferences.getInt("preferred_map", 0);

        ((ImageView) getView().findViewById(R.id.routeNavigationWaypointBack)).setOnClickListener(view -> {
            // Marks the previous waypoint as not reached. The rerun of navigation then finds it as
            // the first unreached waypoint and points the arrow back at it.
            if(currentWaypointIndex-1 >= 0) {
                RoutePlanManager.getCurrentNavigationRoutePlan().getWaypoints().get(currentWaypointIndex-1).setReached(false);
                if (lastLocation != null) {
                    // The old arrow is removed first, so nothing stale stays on the map if the
                    // rerun draws no new arrow (for example when the distance is zero).
                    mMapView.getOverlayManager().remove(navigationOverlay);
                    mMapView.invalidate();
                    processRoutePlanNavigation(lastLocation);
                }
            }
        });

        ((ImageView) getView().findViewById(R.id.routeNavigationWaypointNext)).setOnClickListener(view -> {
            // Marks the current target as reached by hand, which moves navigation on to the
            // following waypoint or finishes the plan.
            if (currentWaypointIndex < RoutePlanManager.getCurrentNavigationRoutePlan().getWaypoints().size()) {
                RoutePlanManager.getCurrentNavigationRoutePlan().getWaypoints().get(currentWaypointIndex).setReached(true);
                if (lastLocation != null) {
                    mMapView.getOverlayManager().remove(navigationOverlay);
                    mMapView.invalidate();
                    processRoutePlanNavigation(lastLocation);
                }
            }
        });

        // initMap has to come first: it sets mMapView and creates kmMarker and the route overlays
        // that the selected and planned route code below uses.
        initMap();

        mTrackingButton = (ImageButton) getView().findViewById(R.id.toggle_map_tracking);
        mTrackingTextView = (TextView) getView().findViewById(R.id.toggle_map_tracking_textview);

        LinearLayout navigation_layout = (LinearLayout) getView().findViewById(R.id.navigation_layout);
        navigation_layout.setOnClickListener(this);

        LinearLayout toggle_source_layout = (LinearLayout) getView().findViewById(R.id.toggle_map_source_layout);
        toggle_source_layout.setOnClickListener(this);

        toggle_legend_layout = (LinearLayout) getView().findViewById(R.id.toggle_legend_layout);
        toggle_legend_layout.setOnClickListener(this);

        LinearLayout routes_layout = (LinearLayout) getView().findViewById(R.id.routes_layout);
        routes_layout.setOnClickListener(this);

        routesMenuLayout = (LinearLayout) getView().findViewById(R.id.routes_menu_layout);

        LinearLayout my_routes_layout = (LinearLayout) getView().findViewById(R.id.my_routes_layout);
        my_routes_layout.setOnClickListener(this);

        LinearLayout routes_planner_layout = (LinearLayout) getView().findViewById(R.id.routes_planner_layout);
        routes_planner_layout.setOnClickListener(this);

        setLegendButton(currentMapId);

        mRouteInfoBar = (LinearLayout) getView().findViewById(R.id.route_info);
        mRouteInfoBar.setVisibility(View.GONE);

        Button centerSelectedRouteBtn = (Button) getView().findViewById(R.id.route_info_center);
        centerSelectedRouteBtn.setOnClickListener(v -> centerSelectedRouteOnMap());

        Button removeSelectedRouteBtn = (Button) getView().findViewById(R.id.route_info_remove_selected);
        removeSelectedRouteBtn.setOnClickListener(v -> removeSelectedRouteFromMap());

        setHasOptionsMenu(true);

        // The route chosen elsewhere in the app is read from RouteManager; clearing it here also
        // resets the route info bar and its markers.
        Route initialRoute = RouteManager.getSelectedRoute();
        if (initialRoute != null) {
            setSelectedRouteOnMap(initialRoute);
        } else {
            removeSelectedRouteFromMap();
        }

        // Fits the map to the selected route's bounding box; does nothing when no route is
        // selected.
        centerSelectedRouteOnMap();
        setTrackingButtonImage();
        // Draws the planned route, if one is active, after the selected route so its overlays lie
        // above it.
        setRoutePlanNavigation();

        IxbeNia application = ((IxbeNia) this.getLifecycleActivity().getApplication());
        // A screen view is sent to Google Analytics only when the user has not opted out.
        if (!application.isOptOutAnalytics()) {
            Tracker tracker = application.getDefaultTracker();
            tracker.setScreenName("OrientationView");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * Shows or hides the planned route bar according to RoutePlanManager's current plan, redraws
     * the plan's polyline and markers, and immediately runs one navigation step with the tracker's
     * current fix so the arrow appears without waiting for the next location update. It is called
     * on creation, on resume and on each press of the tracking toggle.
     */
    private void setRoutePlanNavigation() {
        if (RoutePlanManager.getCurrentNavigationRoutePlan() != null) {
            getView().findViewById(R.id.planned_route_info).setVisibility(View.VISIBLE);
            ((TextView) getView().findViewById(R.id.planned_route_info_title)).setText(RoutePlanManager.getCurrentNavigationRoutePlan().getTitle());

            ((Button) getView().findViewById(R.id.planned_route_info_remove_selected)).setOnClickListener((view) -> {
                getView().findViewById(R.id.planned_route_info).setVisibility(View.GONE);
                List<Overlay> markedForRemoval = new ArrayList<Overlay>();
                // The arrow is found by exact class rather than through the navigationOverlay
                // field, so every arrow instance added earlier is removed.
                for (Overlay o : mMapView.getOverlayManager().overlays())
                    if (o.getClass().equals(RoutePlanNavigationOverlay.class)) markedForRemoval.add(o);
                mMapView.getOverlayManager().removeAll(markedForRemoval);
                getView().findViewById(R.id.routeNavigationWaypointButtons).setVisibility(View.GONE);
                removePlannedRoute();
                // Clearing the plan in RoutePlanManager ends navigation:
                // processRoutePlanNavigation hides the waypoint buttons from then on.
                RoutePlanManager.setCurrentNavigationRoutePlan(null);

                mMapView.invalidate();
            });

            drawPlannedRoute(RoutePlanManager.getCurrentNavigationRoutePlan());

            if (ExtendedLocationTracker.instance() != null) {
                Location curLoc = ExtendedLocationTracker.instance().getCurrentLocation();
                if(curLoc != null) {
                    // lastLocation is only seeded here, so the waypoint buttons work before the
                    // first onNewLocation; a newer fix already stored there is kept.
                    if(lastLocation == null)
                        lastLocation = curLoc;
                    processRoutePlanNavigation(curLoc);
                }
            }
        } else {
            getView().findViewById(R.id.planned_route_info).setVisibility(View.GONE);
        }
    }

    /**
     * Replaces any earlier planned route with a red polyline through the waypoints in list order
     * plus a marker per waypoint. For a round track the first point is appended again to close the
     * loop; for example waypoints A, B, C give the path A, B, C, A.
     */
    private void drawPlannedRoute(RoutePlan planned) {
        removePlannedRoute();
        plannedRoute = new Polyline();
        plannedRouteMarker = new ArrayList<Marker>();

        List<GeoPoint> pathPoints = new ArrayList<GeoPoint>();
        for (Waypoint wp : planned.getWaypoints()) {
            pathPoints.add(new GeoPoint(wp.getLatitude(), wp.getLongitude()));
        }
        if (planned.getRoundTrack()) {
            pathPoints.add(new GeoPoint(pathPoints.get(0).getLatitude(), pathPoints.get(0).getLongitude()));
        }

        plannedRoute.setPoints(pathPoints);


        plannedRoute.getOutlinePaint().setColor(Color.RED);
        mMapView.getOverlayManager().add(plannedRoute);


        for (Waypoint wp : planned.getWaypoints()) {
            Drawable icon = getResources().getDrawable(R.drawable.mappoint);
            Marker m = this.getMarker(wp.getTitle(), new GeoPoint(wp.getLatitude(), wp.getLongitude()), icon);

            mMapView.getOverlays().add(m);
            plannedRouteMarker.add(m);
        }

        // The speed legend is removed and re-added so it is drawn after, and therefore over, the
        // new route overlays.
        if (speedOverlay != null && mMapView.getOverlays().contains(speedOverlay)) {
            mMapView.getOverlays().remove(speedOverlay);
            mMapView.getOverlays().add(speedOverlay);
        }
    }

    /**
     * Anchoring at centre-bottom places the tip of the pin drawable on the point rather than the
     * icon's centre.
     */
    private Marker getMarker(String title, GeoPoint point, Drawable d) {
        Marker marker = new Marker(mMapView);
        marker.setPosition(point);

        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        marker.setIcon(d);

        marker.setTitle(title);
        return marker;
    }

    /**
     * Removes the planned polyline and every waypoint marker. The loop iterates the original list,
     * so clearing the field inside it does not stop the removal of the remaining markers.
     */
    private void removePlannedRoute() {
        if (plannedRoute != null) {
            mMapView.getOverlayManager().remove(plannedRoute);
            plannedRoute = null;
        }
        if (plannedRouteMarker != null) {
            for (Marker m : plannedRouteMarker) {
                mMapView.getOverlayManager().remove(m);
                plannedRouteMarker = null;
            }
        }
    }

    /**
     * One guidance step. It finds the first waypoint not marked reached and measures the
     * straight-line distance to it in metres. Within 25 m it marks that waypoint reached and
     * retargets to the following waypoint, or back to the first waypoint of a round track, or else
     * ends navigation. Then it redraws the arrow. Example: waypoints 0 and 1 already reached and
     * 18 m from waypoint 2 of 4: waypoint 2 is marked reached and the arrow points to waypoint 3.
     */
    private void processRoutePlanNavigation(Location curLoc) {
        if (RoutePlanManager.getCurrentNavigationRoutePlan() != null) {

            getView().findViewById(R.id.routeNavigationWaypointButtons).setVisibility(View.VISIBLE);

            Waypoint nextWaypoint = null;
            int currentIndex = 0;
            for (Waypoint wp : RoutePlanManager.getCurrentNavigationRoutePlan().getWaypoints()) {
                if (!wp.isReached()) {
                    nextWaypoint = wp;
                    // currentWaypointIndex is updated only when an unreached waypoint exists, so
                    // after all are reached it keeps its last value.
                    currentWaypointIndex = currentIndex;
                    break;
                }
                currentIndex++;
            }

            if (nextWaypoint != null) {

                // Location.distanceTo needs a Location, so the waypoint's coordinates are wrapped
                // in one with an empty provider name.
                Location wpLoc = new Location("");
                wpLoc.setLatitude(nextWaypoint.getLatitude());
                wpLoc.setLongitude(nextWaypoint.getLongitude());
                float distance = curLoc.distanceTo(wpLoc);
                currentDistance = distance;
                currentLocation = curLoc;

                // 25 metres is the arrival radius. Because this runs on every fix, a user standing
                // near a waypoint marks it reached on the first update inside the circle.
                if (distance <= 25) {
                    RoutePlanManager.getCurrentNavigationRoutePlan().getWaypoints().get(currentIndex).setReached(true);

                    nextWaypoint.setReached(true);
                    Toast.makeText(getContext(), getString(R.string.route_planning_reached_waypoint), Toast.LENGTH_SHORT).show();

                    // Retargets only when the following waypoint exists and is still unreached; a
                    // waypoint already reached by hand is not chosen here and is skipped on a
                    // later step.
                    if ((currentIndex + 1) < RoutePlanManager.getCurrentNavigationRoutePlan().getWaypoints().size()
                            && !RoutePlanManager.getCurrentNavigationRoutePlan().getWaypoints().get(currentIndex + 1).isReached()) {
                        nextWaypoint = RoutePlanManager.getCurrentNavigationRoutePlan().getWaypoints().get(currentIndex + 1);

                        wpLoc = new Location("");
                        wpLoc.setLatitude(nextWaypoint.getLatitude());
                        wpLoc.setLongitude(nextWaypoint.getLongitude());
                        distance = curLoc.distanceTo(wpLoc);
                        currentDistance = distance;


                    } else if (RoutePlanManager.getCurrentNavigationRoutePlan().getRoundTrack()) {
                        // Round track: after the last waypoint, waypoint 0 becomes the target
                        // again. The round-track flag is then switched off on the plan itself, so
                        // the loop back happens only once and the next arrival at waypoint 0 ends
                        // navigation.
                        nextWaypoint = RoutePlanManager.getCurrentNavigationRoutePlan().getWaypoints().get(0);
                        RoutePlanManager.getCurrentNavigationRoutePlan().getWaypoints().get(0).setReached(false);
                        nextWaypoint.setReached(false);
                        RoutePlanManager.getCurrentNavigationRoutePlan().setRoundTrack(false);
                        wpLoc = new Location("");
                        wpLoc.setLatitude(nextWaypoint.getLatitude());
                        wpLoc.setLongitude(nextWaypoint.getLongitude());
                        distance = curLoc.distanceTo(wpLoc);

                        currentDistance = distance;

                    } else {
                        // No waypoint remains: the arrow, the buttons, the planned route and the
                        // plan itself are cleared, the same as pressing the remove button.
                        List<Overlay> markedForRemoval = new ArrayList<Overlay>();
                        for (Overlay o : mMapView.getOverlayManager().overlays())
                            if (o.getClass().equals(RoutePlanNavigationOverlay.class)) markedForRemoval.add(o);
                        mMapView.getOverlayManager().removeAll(markedForRemoval);
                        getView().findViewById(R.id.routeNavigationWaypointButtons).setVisibility(View.GONE);
                        removePlannedRoute();
                        RoutePlanManager.setCurrentNavigationRoutePlan(null);
                        mMapView.invalidate();
                        return;
                    }
                }

                // The arrow is drawn to the new target using the stored fix and the distance
                // measured last.
                if (!nextWaypoint.isReached()) {
                    setNavigationArrow(currentLocation, nextWaypoint, distance);
                }
            } else {
                getView().findViewById(R.id.routeNavigationWaypointButtons).setVisibility(View.GONE);
            }
        } else {
            getView().findViewById(R.id.routeNavigationWaypointButtons).setVisibility(View.GONE);
        }
    }

    /**
     * Builds a fresh RoutePlanNavigationOverlay with the position, the target, the distance, the
     * map rotation and, when a recording is running, its current speed. Any earlier arrow is
     * removed before it is added. A zero distance, or a missing fix or waypoint, draws nothing and
     * leaves the previous arrow in place.
     */
    private void setNavigationArrow(Location curLoc, Waypoint wp, float distance) {
        if (curLoc != null && wp != null && distance != 0.0f) {
            navigationOverlay = new RoutePlanNavigationOverlay(this.getContext());
            navigationOverlay.setCurrentLocation(curLoc);
            navigationOverlay.setNextWaypoint(wp);
            navigationOverlay.setCurrentDistance(distance);
            navigationOverlay.setCurrentMapRotation(currentMapRotation);
            if (IxbeNia.getRouteTracking() != null && IxbeNia.getRouteTracking().getCurrentRoute() != null)
                navigationOverlay.setCurrentSpeed(IxbeNia.getRouteTracking().getCurrentRoute().getCurrentSpeed());

            List<Overlay> markedForRemoval = new ArrayList<Overlay>();
            for (Overlay o : mMapView.getOverlayManager().overlays())
                if (o.getClass().equals(RoutePlanNavigationOverlay.class)) markedForRemoval.add(o);
            mMapView.getOverlayManager().removeAll(markedForRemoval);

            mMapView.getOverlayManager().add(navigationOverlay);
            mMapView.invalidate();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Reuses the timeline's options menu, so the posting actions are reachable from the map
        // screen.
        inflater.inflate(R.menu.timeline_options, menu);
        // Log out and delete account are the timeline's own items.
        menu.removeItem(R.id.action_logout);
        menu.removeItem(R.id.action_delete_account);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // The cast requires this fragment to be hosted by TimelineActivity; posting text and
        // photos is delegated to it.
        TimelineActivity timelineActivity = (TimelineActivity) getLifecycleActivity();
        Intent intent = new Intent(timelineActivity, FragmentActivity.class);
        switch (item.getItemId()) {

            case R.id.item_post_text:
                timelineActivity.startPostTextActivity();
                break;
            case R.id.item_post_location:
                // The location picker is shown inside the generic FragmentActivity, which receives
                // the layout to inflate through the "layout_resource" extra.
                intent.putExtra("layout_resource", R.layout.choose_location_fragment);
                startActivity(intent);
                getLifecycleActivity().overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                break;
            case R.id.item_post_picture:
                timelineActivity.addPhoto();
                break;
            default:
                // Items this fragment does not know are passed to the base class, whose result is
                // returned.
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Only looks up the SensorManager; onResume registers the orientation listener right after
     * calling this.
     */
    private void initCompass() {
        sensorManager = (SensorManager) getLifecycleActivity().getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * initMap the map
     */
    private void initMap() {
        mMapView = (MapView) getView().findViewById(R.id.mapview);
        if (mMapView == null) {
            return;
        }

        // Setup order matters below: the stable marker and the path overlays are added first, then
        // the position marker is created and made dirty, so the first showLocation puts it on top
        // of them.
        mMapView.setClickable(false);

        mMapView.setMultiTouchControls(true);
        mMapView.setTilesScaledToDpi(true);
        ((ExtendedMapView) mMapView).showScaleBar();
        // The maximum zoom is limited per tile source before the saved zoom is applied.
        mMapView.setMaxZoomLevel(getMaxZoom(currentMapId));
        mMapView.getController().setZoom(getLastZoomLevelByMap(currentMapId));

        // remove the built in zoom controls
        mMapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);

        mMapView.addMapListener(new MapListener() {
            @Override
            public boolean onScroll(final ScrollEvent event) {
                // Only a scroll while the user holds the map switches to free mode, so the code's
                // own animateTo and bounding-box moves leave the tracking mode unchanged.
                if (mMapPressed && (mCurrentMode != TRACKING_MODE_NONE)) {
                    mCurrentMode = TRACKING_MODE_NONE;
                    setTrackingButtonImage();
                }
                return false;
            }

            @Override
            public boolean onZoom(final ZoomEvent event) {
                // Each zoom change is saved for the current map, so switching maps or reopening
                // the screen restores it.
                setZoomLevelByMap(event.getZoomLevel());
                return false;
            }
        });

        mMapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent event) {
                // Returning false lets the map still handle the touch itself; the listener only
                // tracks whether a finger is down.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mMapPressed = false;
                }

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mMapPressed = true;
                }

                return false;
            }
        });

        initStable();
        initPathTracking();

        initPositionMarker();
        initRouteOverlays();

        // Passing null centres on the known or tracked position without touching the accuracy
        // circle, or falls back to Germany when there is no position.
        showLocation(null);


        // The speed legend exists only for premium users.
        if (Billing.getInstance().hasPremium()) {
            initSpeedOverlay();
        }
    }

    /**
     * Adds the legend for the five speed colour bands if the "RouteSettings" preference allows it
     * and it is not on the map yet. Thresholds are stored as indexes into the list 5, 10, ..., 200
     * percent, or as absolute values when the band's type is 2 and a value other than -1.0 is
     * saved.
     */
    private void initSpeedOverlay() {
        SharedPreferences prefs = getLifecycleActivity().getSharedPreferences("RouteSettings", Context.MODE_PRIVATE);
        boolean showSpeedLegend = prefs.getBoolean("showSpeedLegend", true);
        if(showSpeedLegend) {
            if (mMapView != null && mMapView.getOverlays() != null && !mMapView.getOverlays().contains(speedOverlay)) {
                speedOverlay = new SpeedOverlay(getLifecycleActivity());
                speedOverlay.setOffset(20, 160);
                speedOverlay.setAlignBottom(true);
                speedOverlay.setAlignRight(false);

                List<Integer> percentValues = new ArrayList<Integer>();
                // Forty entries; index i gives 5*(i+1) percent, so the default indexes 9, 18, 20
                // and 14 give 50, 95, 105 and 75.
                for(int i = 5; i <= 200; i += 5) {
                    percentValues.add(i);
                }

                int value1 = percentValues.get(prefs.getInt("value1", 9));
                int value2 = percentValues.get(prefs.getInt("value2", 18));
                int value3 = percentValues.get(prefs.getInt("value3", 20));
                int value4 = percentValues.get(prefs.getInt("value4", 14));

                // Absolute thresholds are stored as strings; -1.0 means none was set, and then the
                // percentage text is used.
                double value1abs = Double.parseDouble(prefs.getString("value1abs", "-1.0"));
                double value2abs = Double.parseDouble(prefs.getString("value2abs", "-1.0"));
                double value3abs = Double.parseDouble(prefs.getString("value3abs", "-1.0"));
                double value4abs = Double.parseDouble(prefs.getString("value4abs", "-1.0"));

                int type1 = prefs.getInt("type1", 0);
                int type2 = prefs.getInt("type2", 0);
                int type3 = prefs.getInt("type3", 0);
                int type4 = prefs.getInt("type4", 1);

                String[] speedTypes = getResources().getStringArray(R.array.speed_type_array);

                // type1 to type4 index speed_type_array, so the saved types must lie within that
                // resource array.
                String type1String = speedTypes[type1];
                String type2String = speedTypes[type2];
                String type3String = speedTypes[type3];
                String type4String = speedTypes[type4];

                // Example: value1 of 50 and a type other than 2 give "until 50% " followed by the
                // type label; with type 2 and a saved absolute 12.5 the text shows 12.5 instead.
                speedOverlay.setSpeed1Notice(getString(R.string.until) + " " + ((value1abs != -1.0 && type1 == 2) ? value1abs : value1 + "%") + " " + type1String);
                speedOverlay.setSpeed2Notice(getString(R.string.until) + " " + ((value2abs != -1.0 && type2 == 2) ? value2abs : value2 + "%") + " " + type2String);
                speedOverlay.setSpeed3Notice(getString(R.string.until) + " " + ((value3abs != -1.0 && type3 == 2) ? value3abs : value3 + "%") + " " + type3String);
                speedOverlay.setSpeed4Notice(getString(R.string.until) + " " + ((value4abs != -1.0 && type4 == 2) ? value4abs : value4 + "%") + " " + type4String);
                // The fifth band has no threshold of its own; it is labelled as above the fourth
                // threshold.
                speedOverlay.setSpeed5Notice(getString(R.string.over) + " " + ((value4abs != -1.0 && type4 == 2) ? value4abs : value4 + "%") + " " + type4String);

                // Saved colours override the defaults from resources, band by band.
                int color1 = prefs.getInt("color1", getResources().getColor(R.color.route_dynamic_path_color_speed1));
                int color2 = prefs.getInt("color2", getResources().getColor(R.color.route_dynamic_path_color_speed2));
                int color3 = prefs.getInt("color3", getResources().getColor(R.color.route_dynamic_path_color_speed3));
                int color4 = prefs.getInt("color4", getResources().getColor(R.color.route_dynamic_path_color_speed4));
                int color5 = prefs.getInt("color5", getResources().getColor(R.color.route_dynamic_path_color_speed5));

                speedOverlay.setColor1(color1);
                speedOverlay.setColor2(color2);
                speedOverlay.setColor3(color3);
                speedOverlay.setColor4(color4);
                speedOverlay.setColor5(color5);

                mMapView.getOverlays().add(speedOverlay);
            }
        }
    }


    /**
     * Creates the position marker at 0,0 as a placeholder; showLocation later moves its GeoPoint
     * in place, so the overlay never has to be rebuilt.
     */
    private void initPositionMarker() {

        mOverlayItem = new OverlayItem("", "", new GeoPoint(0.0, 0.0));
        mOverlayItem.setMarker(getLifecycleActivity().getResources().getDrawable(R.drawable.map_marker));
        mOverlayItem.setMarkerHotspot(HotspotPlace.CENTER);
        items.add(mOverlayItem);
        mMarkerOverlay = new ItemizedIconOverlay<OverlayItem>(getLifecycleActivity(), items, null);
        mPositionOverlayZOrderIsDirty = true;
    }

    /**
     * Removes the recorded route path from the map
     */
    private void initPathTracking() {
        // Removing the overlays shifts the drawing order, so the position marker is queued to be
        // re-added on top.
        removePathTracking();
        mPositionOverlayZOrderIsDirty = true;
    }

    /**
     * The polylines are removed only if a recorded path exists, but the recording start marker is
     * removed in every case.
     */
    private void removePathTracking() {
        if (mRecordedRoutePath != null) {
            mMapView.getOverlays().removeAll(polylines);
            polylines.clear();
            mMapView.invalidate();
            mRecordedRoutePath = null;
            mPositionOverlayZOrderIsDirty = true;
        }

        removeRouteTrackingItemsFromMap();
    }

    /**
     * Redraws the path of an unfinished tracked route
     */
    private void resumePathTracking() {
        // Rebuilds the recorded path from the stored locations of an unfinished recording. Each
        // pair (i-1, i) is appended to the current segment, and a new segment starts whenever the
        // track colour of point i differs. Points 1 to 5 with colours red, red, green, green,
        // green give one red segment from points 0 to 2 and one green segment from points 2 to 5.
        initPathTracking();

        if (IxbeNia.getRouteTracking().isCurrentRouteUnfinished()) {
            Route currentRoute = IxbeNia.getRouteTracking().getCurrentRoute();

            // Skipped when the recording is also the selected route, which is already drawn as
            // mSelectedRoutePath.
            if (currentRoute != null && currentRoute != mSelectedRoute) {

                List<de.ixbenia.model.Location> locations = currentRoute.getLocations();

                for (int i = 1; i < locations.size(); i++) {

                    de.ixbenia.model.Location loc = locations.get(i);
                    de.ixbenia.model.Location locPrev = locations.get(i-1);
                    // The index i is passed so that each stored point gets its colour from
                    // MapUtils.
                    int color = MapUtils.getCurrentTrackColor(getLifecycleActivity(), currentRoute, i);
                    if (mRecordedRoutePath == null || currentPolylineColor != color) {
                        currentPolylineColor = color;
                        mRecordedRoutePath = new Polyline();
                        mRouteLocations = new ArrayList<>();
                        polylines.add(mRecordedRoutePath);
                    }

                    mRecordedRoutePath.setWidth(6.0f);

                    mRecordedRoutePath.getOutlinePaint().setColor(color);
                    mRecordedRoutePath.getOutlinePaint().setStrokeCap(Paint.Cap.ROUND);
                    mRecordedRoutePath.getOutlinePaint().setStrokeJoin(Paint.Join.ROUND);
                    mRecordedRoutePath.getOutlinePaint().setAntiAlias(true);
                    mRecordedRoutePath.getOutlinePaint().setDither(true);
                    mRecordedRoutePath.getOutlinePaint().setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));

                    mRouteLocations.add(new GeoPoint(locPrev.getLatitude(), locPrev.getLongitude()));
                    mRouteLocations.add(new GeoPoint(loc.getLatitude(), loc.getLongitude()));

                    mRecordedRoutePath.setPoints(mRouteLocations);
                    // Remove then add moves the segment to the end of the overlay list, drawing it
                    // over what was added before.
                    mMapView.getOverlays().remove(mRecordedRoutePath);
                    mMapView.getOverlays().add(mRecordedRoutePath);
                    mMapView.invalidate();
                }

                // The start marker goes at the first recorded location, which is kept even when
                // only one location exists and no segment was drawn.
                if (locations != null && locations.size() > 0) {
                    de.ixbenia.model.Location startLoc = locations.get(0);
                    setRouteTrackingItemsOnMap(startLoc.getLatitude(), startLoc.getLongitude());
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops compass, location and recording callbacks while the fragment is not visible; they
        // are registered again in onResume.
        sensorManager.unregisterListener(this);
        if (ExtendedLocationTracker.instance() != null)
            ExtendedLocationTracker.instance().removeLocationUpdateListener(this);

        IxbeNia.getRouteTracking().removeUpdateListener(this);
    }

    @Override
    public void onResume() {

        initCompass();

        // The orientation sensor reports azimuth in degrees in values[0], which onSensorChanged
        // turns into the map's rotation.
        Sensor rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        sensorManager.registerListener(this, rotationVectorSensor,
                SensorManager.SENSOR_DELAY_UI);

        super.onResume();

        if (ExtendedLocationTracker.instance() != null)
            ExtendedLocationTracker.instance().addLocationUpdateListener(this);

        IxbeNia.getRouteTracking().addUpdateListener(this);

        // get the last position before tracking the new position
        Route recordedRoute = IxbeNia.getRouteTracking().getCurrentRoute();
        if (recordedRoute != null && recordedRoute.getLocations().size() > 0) {
            de.ixbenia.model.Location currentLoc = recordedRoute.getLocations().get(recordedRoute.getLocations().size() - 1);
            if (currentLoc != null) {
                mCurrentLocation = new GeoPoint(currentLoc.getLatitude(), currentLoc.getLongitude());
            }
        }

        // Redraws the recorded path, because updates made while paused were not delivered to this
        // fragment.
        resumePathTracking();

        // The selection may have changed while another activity was in front, so it is re-read
        // from RouteManager.
        Route selectedRoute = RouteManager.getSelectedRoute();
        if (selectedRoute != null) {
            setSelectedRouteOnMap(selectedRoute);
        } else {
            removeSelectedRouteFromMap();
        }
        centerSelectedRouteOnMap();

        setRoutePlanNavigation();

        // Called last, so the position marker is re-added above every overlay restored above.
        showLocation(null);
    }

    /**
     * Centers the map to an optional location and uses last known location if parameter is null
     *
     * @param location Optional location to center the map
     */
    private void showLocation(final Location location) {

        // if current location is not already set, retrieve it from location tracking umbrella
        if (mCurrentLocation == null && ExtendedLocationTracker.instance() != null) {

            // fetch location from gps
            Location curLocation = ExtendedLocationTracker.instance().getCurrentLocation();
            if (curLocation == null) {
                showGermanyIfThereIsNoLocation();
                return;
            }
            mCurrentLocation = new GeoPoint(curLocation.getLatitude(), curLocation.getLongitude());
        }


        // After the Germany overview, the first real position zooms in to level 17 so the user is
        // not left at country scale.
        if (mGermanyIsShown) {
            mMapView.getController().setZoom(17.0);
            mGermanyIsShown = false;
        }

        // In free mode the marker moves but the map stays where the user left it.
        if (mCurrentMode != TRACKING_MODE_NONE) {
            if (mCurrentLocation != null)
                mMapView.getController().animateTo(mCurrentLocation);
        }

        // The marker's point is changed in place; the overlay reads it on the next draw triggered
        // by invalidate.
        if (mOverlayItem.getPoint() instanceof GeoPoint) {
            if (mOverlayItem.getPoint() != null) {
                if (mCurrentLocation != null) {
                    GeoPoint pt = (GeoPoint) mOverlayItem.getPoint();
                    pt.setLatitude(mCurrentLocation.getLatitude());
                    pt.setLongitude(mCurrentLocation.getLongitude());
                }
            }
        }

        // The accuracy circle is only updated for a real fix. The old circle is always removed,
        // and a new one is drawn only when the reported accuracy is worse than 25 metres, so an
        // accurate fix leaves no circle.
        if (location != null) {
            if (accuracyOverlay != null) {
                mMapView.getOverlays().remove(accuracyOverlay);
                mMapView.invalidate();
            }

            if (location.hasAccuracy() && location.getAccuracy() > 25) {

                accuracyOverlay = new AccuracyOverlay(new GeoPoint(location), location.getAccuracy());
                mMapView.getOverlays().add(accuracyOverlay);
            }

        }

        // re-add the position marker overlay so that it is drawn on top
        // of the other overlays (index = size())
        if (mPositionOverlayZOrderIsDirty) {
            mMapView.getOverlays().remove(mMarkerOverlay);
            mMapView.getOverlays().add(mMarkerOverlay);
            mPositionOverlayZOrderIsDirty = false;
        }

        mMapView.invalidate();
    }

    /**
     * Fits the map to a box spanning the two corner points below and sets mGermanyIsShown so
     * showLocation zooms in once a position exists.
     */
    private void showGermanyIfThereIsNoLocation() {
        // When there is no location available (no network and no gps)
        // Show the extend of germany
        if (mCurrentLocation != null) {
            return;
        }

        mGermanyIsShown = true;
        List<GeoPoint> germany = new ArrayList<>();
        germany.add(new GeoPoint(54.690442, 7.478464)); // north
        germany.add(new GeoPoint(47.708766, 14.778879)); // south

        ((ExtendedMapView) mMapView).setBoundingBoxEx(BoundingBox.fromGeoPoints(germany));
        mMapView.invalidate();
    }

    private void toggleTrackingMode() {
        // Redraws the planned route and reruns navigation with the current fix before switching
        // mode.
        setRoutePlanNavigation();
        // Cycles 0, 1, 2, 0: free, follow position, follow heading.
        mCurrentMode = (mCurrentMode + 1) % 3;
        setTrackingButtonImage();
    }

    /**
     * Sets the map orientation and redraws the navigation arrow with the last known position and
     * distance, so the arrow stays correct relative to the rotated map.
     */
    private void rotateMap(float degree) {
        mMapView.setMapOrientation(degree);

        currentMapRotation = degree;

        if (RoutePlanManager.getCurrentNavigationRoutePlan() != null) {

            Waypoint nextWaypoint = null;

            // Uses the index from the last navigation step; no distance is measured here.
            nextWaypoint = RoutePlanManager.getCurrentNavigationRoutePlan().getWaypoints().get(currentWaypointIndex);

            setNavigationArrow(currentLocation, nextWaypoint, currentDistance);
        }
    }

    /**
     * image setup choice
     */
    private void setTrackingButtonImage() {
        // Each case also applies the map state of the mode: both non-heading modes reset rotation
        // to north up, and both follow modes recenter on the position.
        switch (mCurrentMode) {
            case TRACKING_MODE_NONE:
                mTrackingButton.setBackgroundResource(R.drawable.tracking_none);
                mTrackingTextView.setText(getString(R.string.map_navigation_toggle_free));
                // Free mode resets the rotation to north up.
                rotateMap(0.0f);

                break;
            case TRACKING_MODE_LOCATION:
                mTrackingButton.setBackgroundResource(R.drawable.tracking_location);
                rotateMap(0.0f);
                showLocation(null);
                mTrackingTextView.setText(getString(R.string.map_navigation_toggle_position));

                break;
            case TRACKING_MODE_HEADING:
                mTrackingButton.setBackgroundResource(R.drawable.tracking_heading);
                showLocation(null);
                mTrackingTextView.setText(getString(R.string.map_navigation_toggle_heading));
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.navigation_fragment, container, false);
    }

    /**
     * Called by external resources to indicate that a new position is available
     *
     * @param prevLocation marks point A of new route
     * @param location     marks point B of new route
     */
    @Override
    public void onNewLocation(final Location prevLocation,
                              final Location location) {

        // Kept for the waypoint buttons, which rerun navigation without waiting for a new fix.
        lastLocation = location;

        // This controls, which markers and routes are shown
        mCurrentLocation = new GeoPoint(location);

        // Marks the position marker for re-adding so it stays above any overlay drawn in this
        // update.
        mPositionOverlayZOrderIsDirty = true;
        showLocation(location);

        Route recordedRoute = IxbeNia.getRouteTracking().getCurrentRoute();

        // With a recording running, the fix extends the recorded path; otherwise only a short
        // trail of recent fixes is drawn.
        if (recordedRoute != null) {

            if (prevLocation != null) {

                // Index -1 asks MapUtils for the colour of the newest point; a different colour
                // than the open segment starts a new polyline.
                int color = MapUtils.getCurrentTrackColor(getLifecycleActivity(), recordedRoute, -1);
                if (mRecordedRoutePath == null || currentPolylineColor != color) {
                    currentPolylineColor = color;
                    mRecordedRoutePath = new Polyline();
                    mRouteLocations = new ArrayList<>();
                    polylines.add(mRecordedRoutePath);
                }
                mRecordedRoutePath.setWidth(6.0f);

                mRecordedRoutePath.getOutlinePaint().setColor(color);
                mRecordedRoutePath.getOutlinePaint().setStrokeCap(Paint.Cap.ROUND);
                mRecordedRoutePath.getOutlinePaint().setStrokeJoin(Paint.Join.ROUND);
                mRecordedRoutePath.getOutlinePaint().setAntiAlias(true);
                mRecordedRoutePath.getOutlinePaint().setDither(true);
                mRecordedRoutePath.getOutlinePaint().setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));

                // Both ends of the move are appended, so each update adds two points to the
                // segment list.
                mRouteLocations.add(new GeoPoint(prevLocation.getLatitude(), prevLocation.getLongitude()));
                mRouteLocations.add(new GeoPoint(location.getLatitude(), location.getLongitude()));


                mRecordedRoutePath.setPoints(mRouteLocations);
                mMapView.getOverlays().remove(mRecordedRoutePath);
                mMapView.getOverlays().add(mRecordedRoutePath);

                if (kmMarker.size() > 0) {
                    for (Marker m : kmMarker) {
                        mMapView.getOverlays().remove(m);
                    }
                }

                // The distance markers are rebuilt from all recorded locations. The second
                // argument is the route distance cast to int and divided by 1000 with integer
                // division, for example 4500 gives 4.
                kmMarker = MapUtils.getDistanceMarker(mMapView, recordedRoute.getLocations(), (int) recordedRoute.getDistance()/1000, true, 32);
                for (Marker m : kmMarker) {
                    mMapView.getOverlays().add(m);
                }

                mMapView.invalidate();
            }
        } else {

            // With no recording running, overlays other than the selected route, icon overlays,
            // speed legend, distance markers and planned route are cleared from the map before
            // the short trail is redrawn.
            for (Overlay o : mMapView.getOverlays()) {
                // With no recording running, the map is reduced to the selected route, the icon
                // overlays, the speed legend, the distance markers and the planned route before
                // the trail is redrawn.
                if (o != mSelectedRoutePath && o != speedOverlay && !kmMarker.contains(o) && !(o instanceof ItemizedIconOverlay)) {
                    if ((plannedRouteMarker == null || !plannedRouteMarker.contains(o)) && o != plannedRoute) {
                        mMapView.getOverlays().remove(o);
                    }
                }
            }
            // The trail drawn for the previous fix is always removed, so only one trail is ever on
            // the map.
            mMapView.getOverlayManager().removeAll(lastTenPositionsOverlays);
            ((ExtendedMapView) mMapView).showScaleBar();

            // keep a short trail of the last ten positions
            if (lastTenPositions.size() == 10) {
                lastTenPositions.remove(0);
            }
            lastTenPositionsOverlays.clear();
            lastTenPositions.add(location);

            // One polyline per pair of neighbouring fixes, with width equal to the pair's index:
            // with ten fixes the widths run from 1 for the oldest segment to 9 for the newest,
            // giving a tapering tail.
            for (int i = 1; i < lastTenPositions.size(); i++) {

                Location loc = lastTenPositions.get(i);
                Location prevLoc = lastTenPositions.get(i - 1);
                Polyline p = new Polyline();

                List<GeoPoint> points = new ArrayList<>();
                points.add(new GeoPoint(loc.getLatitude(), loc.getLongitude()));
                points.add(new GeoPoint(prevLoc.getLatitude(), prevLoc.getLongitude()));

                p.setPoints(points);

                // A null route asks MapUtils for the colour used when nothing is being recorded.
                int color = MapUtils.getCurrentTrackColor(getLifecycleActivity(), null, -1);
                p.setWidth((float) i);

                p.getOutlinePaint().setColor(color);
                p.getOutlinePaint().setStrokeCap(Paint.Cap.ROUND);
                p.getOutlinePaint().setStrokeJoin(Paint.Join.ROUND);
                p.getOutlinePaint().setAntiAlias(true);
                p.getOutlinePaint().setDither(true);
                p.getOutlinePaint().setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));

                lastTenPositionsOverlays.add(p);
                mMapView.getOverlays().add(p);
                mMapView.invalidate();

            }

            mPositionOverlayZOrderIsDirty = true;

            // Called again so the position marker is re-added above the new trail segments.
            showLocation(location);

        }
        // Navigation runs on every fix, whether or not a recording is in progress.
        processRoutePlanNavigation(location);
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {

            case R.id.navigation_layout:
                toggleTrackingMode();
                break;

            case R.id.toggle_legend_layout:
                showMapLegend();
                break;

            case R.id.toggle_map_source_layout:
                showToggleMapSourceMenu();
                break;

            case R.id.routes_layout:
                // A second press hides the submenu; INVISIBLE keeps its layout space, unlike GONE.
                if (routesMenuLayout.getVisibility() == View.VISIBLE) {
                    routesMenuLayout.setVisibility(View.INVISIBLE);
                } else {
                    routesMenuLayout.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.my_routes_layout:
                startActivity(new Intent(getLifecycleActivity(), RoutesActivity.class));
                break;

            case R.id.routes_planner_layout:
                // The route planner is only opened for premium users; everyone else is sent to the
                // purchase screen.
                if (Billing.getInstance().hasPremium()) {
                    startActivity(new Intent(getLifecycleActivity(), RoutePlanActivity.class));
                } else {
                    startActivity(new Intent(getLifecycleActivity(), BuyPremiumActivity.class));
                }
                break;
        }
    }

    /**
     * Shows the legend image that matches the current tile source; sources without a case show the
     * dialog with the image from the layout.
     */
    private void showMapLegend() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        AlertDialog dialog = alert.create();
        LayoutInflater inflater = getLifecycleActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.legend_dialog, null);
        ImageView legendImage = (ImageView) dialogView.findViewById(R.id.legendImageView);
        TileSourceType tileSourceType = TileSourceType.fromInteger(currentMapId);

        switch(tileSourceType) {
            case HikeBikeMap:
                legendImage.setImageDrawable(getResources().getDrawable(R.drawable.legende_hb));
                break;
            case Wanderreitkarte:
                legendImage.setImageDrawable(getResources().getDrawable(R.drawable.legende_wr));
                break;
            case OpenTopoMap:
                legendImage.setImageDrawable(getResources().getDrawable(R.drawable.legende_otm));
                break;
        }
        dialog.setView(dialogView);
        dialog.show();
    }

    /**
     * Lists six map sources, checks the one saved in "preferred_map", and on selection applies the
     * chosen source, updates the legend button and restores that map's zoom limits and saved zoom.
     */
    private void showToggleMapSourceMenu() {
        final Context context = getLifecycleActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getLifecycleActivity());
        builder.setTitle(mActivity.getString(R.string.select_preferred_map));

        final ArrayList<String> itms = new ArrayList<>();
        itms.add(getString(R.string.maps_download_list_item_ixbenia_map_title));
        itms.add(getString(R.string.maps_download_list_item_ixbenia_outdoors_title));
        itms.add(getString(R.string.maps_download_list_item_wanderreitkarte_title));
        itms.add(getString(R.string.set_hikebike_source));
        itms.add(getString(R.string.maps_download_list_item_ixbenia_satellite_title));
        itms.add(getString(R.string.maps_download_list_item_opentopomap_title));

        builder.setSingleChoiceItems(itms.toArray(new String[0]),
                preferences.getInt("preferred_map", 0),
                new DialogInterface.OnClickListener() {

                    public void onClick (DialogInterface dialog,int item){

            setLegendButton(item);

            // The tile source is looked up from the displayed title, so the titles added above
            // must match what TileSourceType.fromString recognises.
            TileSourceType source = TileSourceType.fromString(itms.toArray(new String[0])[item]);
            MapUtils.setPreferredTileSource(context, mMapView, source);
            // currentMapId is re-read from preferences after the source has been set, instead of
            // using the list position.
            currentMapId = preferences.getInt("preferred_map", 0);

            dialog.dismiss();

            // The max zoom uses the list position while the saved zoom uses the id from the
            // resolved source; both refer to the same map only if list positions match the ids.
            mMapView.setMaxZoomLevel(getMaxZoom(item));
            mMapView.getController().setZoom(getLastZoomLevelByMap(TileSourceType.toInteger(source)));

        }
                }

                );

                builder.show();
                }

/**
 * Replaces the selected route's polyline with an empty one in the static route colour; the caller
 * sets the points and adds it to the map.
 */
private void initSelectedRoutePath() {
        if (mSelectedRoutePath != null) {
        mMapView.getOverlays().remove(mSelectedRoutePath);
        mMapView.invalidate();
        }

        mSelectedRoutePath = new Polyline();
        mSelectedRoutePath.setWidth(6.0f);
        mSelectedRoutePath.getOutlinePaint().setColor(getResources()
        .getColor(R.color.route_static_path_color));
        mSelectedRoutePath.getOutlinePaint().setStrokeWidth(6.0f);
        mPositionOverlayZOrderIsDirty = true;
        }

/**
 * Clears the selection both here and in RouteManager, so the route does not come back on the next
 * resume. It also hides the info bar and removes the start, end and distance markers.
 */
private void removeSelectedRouteFromMap() {
        mSelectedRoute = null;
        if (mSelectedRoutePath != null) {
        mMapView.getOverlays().remove(mSelectedRoutePath);
        mMapView.invalidate();

        mSelectedRoutePath = null;
        mPositionOverlayZOrderIsDirty = true;
        }
        mRouteInfoBar.setVisibility(View.GONE);

        removeRouteItemsFromMap();

        RouteManager.clearSelectedRoute();
        }

/**
 * Draws the given route, fills the info bar with its title, fits the map to it, places start and
 * end markers and rebuilds its distance markers. The mode is switched to free so that new fixes do
 * not pull the map away from the route.
 */
private void setSelectedRouteOnMap(final Route route) {
        initSelectedRoutePath();

        mRouteInfoBar.setVisibility(View.VISIBLE);
        TextView routeInfoTitle = (TextView) getView().findViewById(R.id.route_info_title);
        routeInfoTitle.setText(route.getTitle());

        mSelectedRoute = route;

        mCurrentMode = TRACKING_MODE_NONE;
        setTrackingButtonImage();

        List<GeoPoint> pathPoints = new ArrayList<>();
        List<de.ixbenia.model.Location> locations = mSelectedRoute.getLocations();
        // A route without locations still gets an empty polyline and the info bar.
        if (locations != null) {
        for (de.ixbenia.model.Location location : locations) {
        pathPoints.add(
        new GeoPoint(location.getLatitude(), location.getLongitude()));
        }
        }
        mSelectedRoutePath.setPoints(pathPoints);

        mMapView.getOverlays().add(mSelectedRoutePath);

        centerSelectedRouteOnMap();

        setRouteItemsOnMap(route);
        // Markers from a previous route or recording are removed before the list is replaced,
        // otherwise they would stay on the map with no reference kept.
        if (kmMarker.size() > 0) {
            for (Marker m : kmMarker) {
                mMapView.getOverlays().remove(m);
            }
        }

        // Same integer division as for the recording, for example a distance of 12900 gives 12.
        kmMarker = MapUtils.getDistanceMarker(mMapView, route.getLocations(), (int) route.getDistance()/1000, true, 32);
        for (Marker m : kmMarker) {
            mMapView.getOverlays().add(m);
        }

        mMapView.invalidate();
    }


    /**
     * Builds an icon item centred on the point, used for start, end and stable markers.
     */
    private OverlayItem createItemOverlay(final int itemResourceId, final GeoPoint geopoint) {
        OverlayItem startItem = new OverlayItem("", "", geopoint);
        startItem.setMarker(getResources().getDrawable(itemResourceId));
        startItem.setMarkerHotspot(HotspotPlace.CENTER);
        return startItem;
    }

    /**
     * kmMarker is created even on repeated calls, while the marker overlays are built only once;
     * all their points start at 0,0 and are moved in place when used.
     */
    private void initRouteOverlays() {

        if (kmMarker == null) {
            kmMarker = new ArrayList<Marker>();
        }

        if (mRouteMarkerOverlay != null) {
            return;
        }

        mRouteTrackingStartOverlayItem = createItemOverlay(R.drawable.route_start, new GeoPoint(0.0, 0.0));
        List<OverlayItem> singleStartItems = new ArrayList<OverlayItem>();
        singleStartItems.add(mRouteTrackingStartOverlayItem);
        mRouteTrackingMarkerOverlay = new ItemizedIconOverlay<OverlayItem>(
                getLifecycleActivity(), singleStartItems, null);


        mRouteStartOverlayItem = createItemOverlay(R.drawable.route_start, new GeoPoint(0.0, 0.0));
        mRouteEndOverlayItem = createItemOverlay(R.drawable.route_end, new GeoPoint(0.0, 0.0));
        List<OverlayItem> startEndItems = new ArrayList<OverlayItem>();
        startEndItems.add(mRouteStartOverlayItem);
        startEndItems.add(mRouteEndOverlayItem);
        mRouteMarkerOverlay = new ItemizedIconOverlay<OverlayItem>(
                getLifecycleActivity(), startEndItems, null);
    }

    /**
     * Adds the stable marker of the user, if PoiManager finds one. Any exception in the lookup or
     * in building the overlay leaves the map without the stable marker and is not reported.
     */
    private void initStable() {
        try {
            Poi stablePoint = PoiManager.findStablePoiByUser(null);
            if (stablePoint == null) {
                return;
            }
            OverlayItem stableItem = createItemOverlay(R.drawable.stable_map_icon,
                    stablePoint.getGeoPoint());
            List<OverlayItem> stableItems = new ArrayList<OverlayItem>();
            stableItems.add(stableItem);

            ItemizedIconOverlay<OverlayItem> mStableOverlay = new ItemizedIconOverlay<OverlayItem>(
                    getLifecycleActivity(), stableItems, null);

            // A new overlay instance is built on each call, so this check compares against that
            // new instance.
            if (!mMapView.getOverlays().contains(mStableOverlay)) {
                mMapView.getOverlays().add(mStableOverlay);
            }
        } catch (Exception e) {

        }
    }

    /**
     * show start marker in map
     */
    private void setRouteTrackingItemsOnMap(final double latitude, final double longitude) {
        // Moves the existing start point instead of creating an item, so the overlay does not need
        // rebuilding.
        if (mRouteTrackingStartOverlayItem.getPoint() instanceof GeoPoint) {
            GeoPoint geo = (GeoPoint) mRouteTrackingStartOverlayItem.getPoint();
            geo.setLatitude(latitude);
            geo.setLongitude(longitude);
        }
        // Added only once, so repeated calls during a recording do not stack overlays.
        if (!mMapView.getOverlays().contains(mRouteTrackingMarkerOverlay)) {
            mMapView.getOverlays().add(mRouteTrackingMarkerOverlay);
        }
    }

    /**
     * Remove recorded route start marker from map
     */
    private void removeRouteTrackingItemsFromMap() {
        mMapView.getOverlays().remove(mRouteTrackingMarkerOverlay);
    }

    /**
     * Show selected route items on map
     */
    private void setRouteItemsOnMap(final Route route) {
        // The E6 values are millionths of a degree, for example 52520000 becomes 52.52.
        if (route.getStartLocation() != null && mRouteStartOverlayItem.getPoint() instanceof GeoPoint) {
            GeoPoint geo = (GeoPoint) mRouteStartOverlayItem.getPoint();
            // These points are set from the route's E6 accessors, converted to degrees.
            geo.setLatitude(route.getStartLocation().getLatitudeE6() / 1E6);
            geo.setLongitude(route.getStartLocation().getLongitudeE6() / 1E6);
        }

        if (route.getEndLocation() != null && mRouteEndOverlayItem.getPoint() instanceof GeoPoint) {
            GeoPoint geo = (GeoPoint) mRouteEndOverlayItem.getPoint();
            geo.setLatitude(route.getEndLocation().getLatitudeE6() / 1E6);
            geo.setLongitude(route.getEndLocation().getLongitudeE6() / 1E6);
        }

        // Only a newly added overlay changes the drawing order, so only then is the position
        // marker marked dirty.
        if (!mMapView.getOverlays().contains(mRouteMarkerOverlay)) {
            mMapView.getOverlays().add(mRouteMarkerOverlay);
            mPositionOverlayZOrderIsDirty = true;
        }
    }

    /**
     * Remove selected route items from map
     */
    private void removeRouteItemsFromMap() {
        if (mMapView.getOverlays().contains(mRouteMarkerOverlay)) {
            mMapView.getOverlays().remove(mRouteMarkerOverlay);
            mPositionOverlayZOrderIsDirty = true;
        }

        // The markers are removed from the map but kept in the list, which the next
        // setSelectedRouteOnMap or onNewLocation uses to remove them again.
        for (Marker m : kmMarker) {
            mMapView.getOverlays().remove(m);
        }
    }

    /**
     * Center selected route on map
     */
    private void centerSelectedRouteOnMap() {
        // A route without a start location is treated as having nothing to fit.
        if (mSelectedRoute != null && mSelectedRoute.getStartLocation() != null) {
            BoundingBox routeBB = mSelectedRoute.getBoundingBox();
            ((ExtendedMapView) mMapView).setBoundingBoxEx(routeBB);
            mMapView.invalidate();
        }
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor,
                                  final int accuracy) {
        // Not used
    }

    @Override
    public void onSensorChanged(final SensorEvent event) {
        if (mCurrentMode == TRACKING_MODE_HEADING) {
            // The azimuth is rounded up and negated so the direction the device points ends up at
            // the top; for example 90.3 degrees becomes -91.
            float rotate = -(float) Math.ceil(event.values[0]);
            rotateMap(rotate);
        }
    }

    @Override
    public void onNewTracking(final Route route) {
        // A new recording starts with a cleared path and no start marker.
        initPathTracking();
    }

    @Override
    public void onUnfinishedTracking(final Route route) {
    }

    @Override
    public void onUpdateTrackingPosition(final Location location) {
        // Position updates from the recording are only shown once a recorded path exists.
        if (mRecordedRoutePath != null) {
            mCurrentLocation = new GeoPoint(location.getLatitude(), location
                    .getLongitude());

            showLocation(location);
            // A segment with a single point means the recording has just begun, so the start
            // marker goes at this location.
            if (mRecordedRoutePath.getPoints().size() == 1) {
                setRouteTrackingItemsOnMap(location.getLatitude(), location.getLongitude());
            }
            mMapView.invalidate();
        }
    }

    @Override
    public void onTrackingAborted() {
        // An aborted recording and a saved one both clear the recorded path from the map.
        removePathTracking();
    }

    @Override
    public void onTrackingPaused(final Route route) {
    }

    @Override
    public void onTrackingResumed(final Route route) {
    }

    @Override
    public void onTrackingSaved(final Route route) {
        removePathTracking();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Wanderreitkarte allows zoom up to 16, every other source up to 20.
     */
    private double getMaxZoom(int _currentMapId) {
        TileSourceType tileSourceType = TileSourceType.fromInteger(_currentMapId);

        if (tileSourceType == TileSourceType.Wanderreitkarte) {
            return 16;
        } else if (tileSourceType == TileSourceType.OpenTopoMap) {
        }

        return 20;
    }

    /**
     * Only HikeBikeMap, Wanderreitkarte and OpenTopoMap have a legend image, so the legend button
     * is shown only for them.
     */
    private void setLegendButton(int id) {
        TileSourceType tileSourceType = TileSourceType.fromInteger(id);

        switch(tileSourceType) {
            case HikeBikeMap:
            case Wanderreitkarte:
            case OpenTopoMap:
                toggle_legend_layout.setVisibility(View.VISIBLE);
                break;
            default:
                toggle_legend_layout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Returns the zoom saved under "map_" plus the id, 15 if none was saved, capped at 16 for
     * Wanderreitkarte and 17 for OpenTopoMap. A saved 18 on OpenTopoMap gives 17. Without an
     * attached activity it returns 15.
     */
    private double getLastZoomLevelByMap(int _currentMapId) {
        if(getLifecycleActivity() != null) {

            double ret = preferences.getFloat("map_"+_currentMapId, 15);

            TileSourceType tileSourceType = TileSourceType.fromInteger(_currentMapId);

            if (tileSourceType == TileSourceType.Wanderreitkarte) {
                if (ret > 16) return 16;
            } else if (tileSourceType == TileSourceType.OpenTopoMap) {
                if (ret > 17) return 17;
            }

            return ret;
        }
        return 15;
    }

    /**
     * Saves the zoom for the map currently stored in "preferred_map". A zoom of exactly 15 is
     * never written, so a level saved earlier stays in place when the user zooms to 15.
     */
    private void setZoomLevelByMap(double zoomLevel) {
        if(getLifecycleActivity() != null && zoomLevel != 15) {
            int mapId = preferences.getInt("preferred_map", 0);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putFloat("map_"+mapId, (float)zoomLevel);
            editor.apply();
        }
    }
}
