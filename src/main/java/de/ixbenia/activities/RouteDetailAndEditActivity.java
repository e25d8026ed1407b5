package de.ixbenia.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BlurMaskFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.ixbenia.R;
import de.ixbenia.IxbeNia;
import de.ixbenia.adapters.RouteSaveListAdapter;
import de.ixbenia.model.Horse;
import de.ixbenia.model.Location;
import de.ixbenia.model.manager.HorseManager;
import de.ixbenia.model.manager.RouteManager;
import de.ixbenia.model.manager.UserManager;
import de.ixbenia.model.route.Route;
import de.ixbenia.utils.Callback;
import de.ixbenia.utils.MapUtils;
import de.ixbenia.utils.Utils;
import de.ixbenia.views.ExtendedAlertDialog;
import de.ixbenia.views.ExtendedMapView;
import de.ixbenia.views.ParallaxListView;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;

/**
 * An activity for viewing and editing the details of a recorded route, together with a
 * {@link MapView} of the route, which can be toggled to full screen.
 */
public class RouteDetailAndEditActivity extends BaseFragmentActivity {

    private static final String TAG = "RouteSaveActivity";

    private ParallaxListView mListView; ///< The list of fields the user is able to edit
    private RouteSaveListAdapter mListAdapter; ///< The custom list adapter for our fields list
    private List<RouteSaveListAdapter.Field> mFieldList = new ArrayList<>(); ///< The list of fields

    private MapView mMapView;
    private View mHeader;

    private List<Marker> kmMarker;

    private Route mRoute;

    private int mMapViewHeight = 0;

    /**
     * Creates the activity, loads the route passed in the intent and creates the {@link MapView}
     * header and the list of editable fields.
     *
     * @param savedInstanceState instance state, for possible saved progress
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Set the activity layout
        setContentView(R.layout.route_detail_activity);

        Intent caller = getIntent();
        if (caller.hasExtra("RouteId")) {
            mRoute = RouteManager.findByDBId(caller.getIntExtra("RouteId", -1));
        }else if(caller.hasExtra("FriendRouteId")) {
            mRoute = RouteManager.getFriendsRouteById(caller.getIntExtra("FriendRouteId", -1));
        }
        if (mRoute == null) {
            finish();
            return;
        }

        Handler h = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Message code 200 is the only signal acted on: the map is rebuilt once the
                // route's locations have finished loading, so the path and markers reflect the
                // loaded points.
                if(msg.what == 200) {
                    // The old header is removed before createMapView adds a fresh one; otherwise
                    // every reload would stack another map header on the list.
                    mListView.removeHeaderView(mHeader);
                    createMapView();
                }
                return true;
            }
        });

        // Loading runs before the map is first drawn, so the first createMapView may see only the
        // locations already present; the handler above redraws when loading completes.
        RouteManager.loadRouteLocations(mRoute, h, false);
        mListView = (ParallaxListView) findViewById(R.id.route_detail);

        mHeader = LayoutInflater.from(this).inflate(R.layout.listview_map_header, null);

        //Set the title and subtitle (Action bar) of the app, depending on the route name and start time
        setTitle(mRoute.getTitle());
        // mRoute is dereferenced here and in createMapView; onCreate has already finished the
        // activity if no route was found.
        getActionBar().setSubtitle(Utils.dateToFormatString(mRoute.getCreatedAsDate()));

        //Create the other views as well
        mListView = (ParallaxListView) findViewById(R.id.route_detail);
        mListView.setOnResetMapCallback(new Callback() {
            @Override
            public void onCall() {
                mListView.removeHeaderView(mHeader);
                createMapView();
            }
        });
        // Must run after mListView is assigned, since createMapView adds its header to the list
        // view and reads the route's bounding box.
        createMapView();

        // Created after createMapView so the map header is already attached when the adapter is
        // set.
        mListAdapter = new RouteSaveListAdapter(this, 0, mFieldList,
                mListView);
        mListAdapter.setRoute(mRoute);
        mListView.setAdapter(mListAdapter);

        mListAdapter.setCallback(new Callback() {
            @Override
            public void onCall() {
                // The adapter is cleared first because populateData only appends fields; without
                // clearing, each callback would duplicate every field.
                mListAdapter.clear();
                populateData();
                mListAdapter.notifyDataSetChanged();
            }
        });

        // If we have a route already saved, then load its fields
        if (mRoute != null) {
            populateData();
        }

        // The activity opens straight into the save action mode; closing that mode by any means
        // runs the save logic in onDestroyActionMode.
        startActionMode(mActionModeCallback);

        getActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.route_fullscreen:
                ViewGroup.LayoutParams lp = mMapView.getLayoutParams();

                int mapHeight = mListView.getHeight();

                // The collapsed map height is captured once, on the first toggle, and is used
                // afterwards to restore the header size.
                if (mMapViewHeight == 0) {
                    mMapViewHeight = mMapView.getHeight();
                }

                // A map as tall as the list counts as full screen, so this branch shrinks it back;
                // any other height expands it to fill the list.
                if (mMapView.getHeight() == mapHeight) {
                    lp.height = mMapViewHeight;
                    mMapView.setLayoutParams(lp);
                    mMapView.requestLayout();

                    // In the collapsed state the list takes touches and the map does not scroll;
                    // the other branch reverses both so the full-screen map can be panned.
                    mListView.setEnableTouchEvents(true);
                    ((ExtendedMapView) mMapView).setBoundingBoxEx(mRoute.getBoundingBox());
                    ((ExtendedMapView) mMapView).setScrollingEnabled(false);
                    mMapView.invalidate();
                } else {
                    lp.height = mapHeight;
                    mMapView.setLayoutParams(lp);
                    mMapView.requestLayout();

                    mListView.setEnableTouchEvents(false);
                    ((ExtendedMapView) mMapView).setBoundingBoxEx(mRoute.getBoundingBox());
                    ((ExtendedMapView) mMapView).setScrollingEnabled(true);
                    mMapView.invalidate();
                }

                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sets the passed {@link Route} instance, and populates its fields, if it exists.
     */
    public void setRoute(Route r) {
        mRoute = r;

        // If we have a route already saved, then load its fields
        if (mRoute != null) {
            // Fields are appended without clearing the adapter, so calling this twice on a
            // populated list shows each field twice.
            populateData();
        }
    }

    /**
     * If possible, centers the selected {@link Route} instance on the displayed {@link MapView}.
     */
    private void centerSelectedRouteOnMap() {
        if (mRoute != null && mRoute.getStartLocation() != null) {
            BoundingBox boundingBox = mRoute.getBoundingBox();
            ((ExtendedMapView) mMapView).setBoundingBoxEx(boundingBox);
            mMapView.invalidate();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    ////////////////////////////////////////////////////////////
    // ActionMode-Saving
    ////////////////////////////////////////////////////////////
    /**
     * The callback to use in case of a {@link ActionMode}.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        /**
         * Shows the "Save" button for the routes.
         */
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            MenuInflater inflater = actionMode.getMenuInflater();
            inflater.inflate(R.menu.edit_options, menu);
            inflater.inflate(R.menu.route_detail_options, menu);

            actionMode.setTitle(R.string.save);

            return true;
        }

        /**
         * Saves the route and finishes the activity. If the route name is empty, a prompt is shown
         * instead and the action mode is restarted so the user can correct the name.
         */
        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // If there is no name for the passed route, show the alert to correct the name, and cancel
            if (mRoute.getTitle() == null || mRoute.getTitle().length() == 0) {
                ExtendedAlertDialog.alert(RouteDetailAndEditActivity.this, getString(R.string.route_add_title), null,
                        new ExtendedAlertDialog.Button(
                                getString(R.string.alert_dialog_ok_button),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        // Edit mode is turned back on and the action mode
                                        // restarted, so the user remains in the editor until a
                                        // title is entered.
                                        mListAdapter.setEditMode(true);
                                        startActionMode(mActionModeCallback);
                                    }
                                }), null);

                return;
            }

            // Update the fields list
            mListAdapter.clear();
            populateData();
            mListAdapter.setEditMode(false);

            // Hide keyboard
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }

            // Persist all changes
            mRoute.setSynced(false);

            RouteManager.update(mRoute);
            RouteManager.uploadRouteToServer(mRoute);

            Intent i = new Intent();
            // The caller identifies the saved route by its UUID, not by its database id.
            i.putExtra("RouteUUID", mRoute.getUUID());

            setResult(RESULT_OK, i);

            Toast.makeText(RouteDetailAndEditActivity.this, R.string.ride_saved,
                    Toast.LENGTH_SHORT).show();

            // hide activity, returning to start screen
            finish();

            // Called after finish so the exit animation replaces the default transition.
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            if (menuItem.getItemId() == R.id.route_offline_map) {
                // The offline map of this route: the download screen reads the same route extra.
                startActivity(new Intent(RouteDetailAndEditActivity.this, RouteOfflineMapDownloadActivity.class).putExtras(getIntent()));
                return true;
            }
            return false;
        }

    };

    /**
     * Populates the displayed list from the passed route.
     */
    public void populateData() {


        mListAdapter.add(new RouteSaveListAdapter.TitleField(mRoute.getTitle(),
                getString(R.string.set_route_name), ""));


        mListAdapter.add(new RouteSaveListAdapter.DetailField(
                Utils.getFormattedTime(mRoute.getDuration(), false, false),
                Utils.getPace(mRoute.getDistance() / mRoute.getDuration()),
                Utils.getFormattedDistance(mRoute.getDistance(), false),
                Utils.getDistanceUnit(mRoute.getDistance())));

        mListAdapter.add(new RouteSaveListAdapter.DescriptionField(
                mRoute.getDescription(),
                getString(R.string.set_route_description), ""));

        int horseId = -1;
        String horseName = "";
        // A horse id of -1 means no horse has been chosen; the first known horse is then assigned
        // to the route itself, not only shown in the field.
        if (mRoute.getHorseId() == -1) {
            // No horse set yet, default to the first one
            List<Horse> horses = HorseManager.getHorses();
            if (horses != null && horses.size() > 0) {
                Horse horse = horses.get(0);
                horseId = horse.getId();
                horseName = horse.getName();

                mRoute.setHorseId(horseId);
            }
        } else {
            horseId = mRoute.getHorseId();
            // A horse id of 0 is treated as no horse and leaves the name empty, just like an id
            // that matches no horse.
            if (horseId != 0) {
                Horse horse = HorseManager.findById(horseId);
                if (horse != null) {
                    horseName = horse.getName();
                }
            }
        }

        mListAdapter.add(new RouteSaveListAdapter.HorseField(
                getString(R.string.route_ride_with_label), horseId,
                getString(R.string.select_horse),
                horseName));
        mListAdapter.add(new RouteSaveListAdapter.RateField(getString(R.string.route_rating_label),
                mRoute.getRating()));

        mListAdapter.add(new RouteSaveListAdapter.TypeField(this,
                getString(R.string.route_type_label),
                getString(R.string.route_select_item),
                mRoute.getRouteTypeAsString(this)));
        mListAdapter.add(new RouteSaveListAdapter.ConditionField(this,
                getString(R.string.route_condition_label),
                getString(R.string.route_select_item),
                mRoute.getRouteConditionAsString(this)));
        mListAdapter.add(new RouteSaveListAdapter.GroundConditionField(this,
                getString(R.string.ground_condition_label),
                getString(R.string.route_select_item),
                mRoute.getGroundConditionAsString(this)));
        mListAdapter.add(new RouteSaveListAdapter.PinkRibbonShareField(this,
                "Pink Ribbon",
                "true"));


        // Adds only; callers that repopulate must clear the adapter first.
        mListAdapter.notifyDataSetChanged();

    }

    ////////////////////////////////////////////////////////////
    // Map
    ////////////////////////////////////////////////////////////

    /**
     * Creates the {@link MapView} instance of this activity, sets the necessary properties, and adds
     * it to the layout.
     */
    private void createMapView() {

        // Each call inflates a new header and map view, so overlays from an earlier map are
        // discarded rather than drawn twice.
        mHeader = LayoutInflater.from(this).inflate(R.layout.listview_map_header, null);

        mMapView = (MapView) mHeader.findViewById(R.id.layout_header_map);
        mMapView.getZoomController()
                .setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        mMapView.setClickable(false);
        mMapView.setMultiTouchControls(false);
        mListView.addHeaderView(mHeader);

        mListView.setParallaxImageView(mMapView);

        // The owner's route is drawn as colored per-segment lines; other users' routes are drawn
        // as one single-color polyline.
        if (UserManager.getCurrentUser().getId() == mRoute.getUserId()) {
            drawExistingRoute();
        } else {
            // Routes of other users are drawn as a single static path
            final Resources res = getResources();
            Polyline path = new Polyline();

            path.setColor(res.getColor(R.color.route_static_path_color));
            path.getPaint().setStrokeWidth(6.0f);

            ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();

            // The overlay is added before its points are set; because the same Polyline object is
            // used, the points set below are still the ones drawn.
            mMapView.getOverlays().add(path);

            for (Location l : mRoute.getLocations()) {
                points.add(new GeoPoint(l.getLatitude(), l.getLongitude()));
            }

            path.setPoints(points);
        }

        initPositionMarker();

        ((ExtendedMapView) mMapView).setBoundingBoxEx(mRoute.getBoundingBox());

        ((ExtendedMapView) mMapView).setScrollingEnabled(true);
        ((ExtendedMapView) mMapView).showScaleBar();

        IxbeNia application = (IxbeNia) getApplication();
        if (!application.isOptOutAnalytics()) {
            // Get tracker.
            Tracker t = application.getDefaultTracker();

            // Set screen name.
            t.setScreenName("RouteView");

            // Send a screen view.
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }

        // Resets the bounding box again after the overlays are added; this runs only when the
        // route has a start location.
        centerSelectedRouteOnMap();

        ((ExtendedMapView) mMapView).setPreferredTileSource();
        ((ExtendedMapView) mMapView).setScrollingEnabled(false);
        ((ExtendedMapView) mMapView).showScaleBar();

        MapUtils.setPreferredTileSource(this, mMapView);


        // add all km markers
        kmMarker = MapUtils.getDistanceMarker(mMapView, mRoute.getLocations(),
                (int) mRoute.getDistance() / 1000,
                true, 16);
        for (Marker m : kmMarker) {
            mMapView.getOverlays().add(m);
        }

        mMapView.invalidate();
    }

    /**
     * Draws an already recorded route
     */
    private void drawExistingRoute() {
        List<Location> locations = mRoute.getLocations();
        if (locations != null) {
            // Draw one segment per pair of consecutive locations
            for (int i = 0; i < locations.size(); i++) {

                // The first location has no predecessor to draw a segment from
                if (i == 0) {
                    continue;
                }

                final List<GeoPoint> polylinePoints = new ArrayList<GeoPoint>();

                final Location location = locations.get(i);
                final Location previousLocation = locations.get(i - 1);

                // Set options for the polyline of this segment
                Polyline polyline = new Polyline();
                polyline.setWidth(6F);

                int trackColor = MapUtils.getCurrentTrackColor(this, mRoute, i);
                polyline.setColor(trackColor);


                polyline.getPaint().setStrokeCap(Paint.Cap.ROUND);
                polyline.getPaint().setStrokeJoin(Paint.Join.ROUND);
                polyline.getPaint().setAntiAlias(true);
                polyline.getPaint().setDither(true);
                // The blur radius of 5 softens segment edges so adjacent segments blend at their
                // joints.
                polyline.getPaint().setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));


                // Draw the polyline
                polylinePoints.add(new GeoPoint(previousLocation.getLatitude(), previousLocation.getLongitude()));
                polylinePoints.add(new GeoPoint(location.getLatitude(), location.getLongitude()));

                polyline.setPoints(polylinePoints);

                mMapView.getOverlays().add(polyline);
                // Invalidating inside the loop redraws the map once per segment, not once at the
                // end.
                mMapView.invalidate();
            }
        }
    }

    /**
     * Populates the map with the necessary markers.
     */
    private void initPositionMarker() {
        if (mRoute == null)
            return;

        // wont display marker if route has less then 2 points
        if (mRoute.getLocationsCount() < 2)
            return;


        List<OverlayItem> locationList = new ArrayList();

        GeoPoint endPoint = new GeoPoint(mRoute.getEndLocation().getLatitude(),
                mRoute.getEndLocation().getLongitude());

        OverlayItem endMarker = new OverlayItem("", "", endPoint);
        endMarker.setMarker(getResources().getDrawable(R.drawable.route_end));
        endMarker.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);

        GeoPoint startPoint = new GeoPoint(mRoute.getStartLocation().getLatitude(),
                mRoute.getStartLocation().getLongitude());

        OverlayItem startMarker = new OverlayItem("", "", startPoint);
        startMarker.setMarker(getResources().getDrawable(R.drawable.route_start));
        startMarker.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);

        // Start is added before end, so the end marker is drawn on top when the two coincide.
        locationList.add(startMarker);
        locationList.add(endMarker);

        ItemizedIconOverlay<OverlayItem> itemizedIconOverlay =
                new ItemizedIconOverlay<OverlayItem>(this, locationList, null);

        mMapView.getOverlays().add(itemizedIconOverlay);
    }

}
