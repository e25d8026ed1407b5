/*
 * Finds a route through RouteManager by the index in the launching intent and draws it on a map
 * view created in code; if there is no route at that index, the screen closes. drawRoute either
 * centres on the route's starting point or adds a polyline with start and end markers and fits the
 * map to the route's bounding box. Riding the route stores it with RouteManager.setSelectedRoute
 * before finishing with RESULT_OK. The home button finishes without setting a result.
 */
package de.ixbenia.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import de.ixbenia.R;
import de.ixbenia.model.Location;
import de.ixbenia.model.manager.RouteManager;
import de.ixbenia.model.route.Route;
import de.ixbenia.utils.Utils;
import de.ixbenia.views.ExtendedMapView;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;

/**
 * Shows a GPSies route from the last route search, given by its index in the extra "RouteIndex",
 * on a map. Riding it selects it for the navigation map and answers RESULT_OK.
 */
public class GPSiesRouteDetailActivity extends BaseFragmentActivity {

    private static final String TAG = "GPSiesRouteDetail";

    private Route mRoute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 marks a missing extra and goes to the lookup, whose null answer closes the screen.
        int routeIndex = getIntent().getIntExtra("RouteIndex", -1);
        mRoute = RouteManager.getGPSiesRouteByIndex(routeIndex);
        if (mRoute == null) {
            Log.w(TAG, "No GPSies route at index " + routeIndex);
            finish();
            return;
        }
        setTitle(mRoute.getTitle());
        getActionBar().setSubtitle(getString(R.string.laenge) + " " + Utils.getFormattedDistance(mRoute.getDistance(), true));

        ExtendedMapView mapView = new ExtendedMapView(this, null);
        mapView.setMultiTouchControls(true);
        // Zooming is by pinch only, as the zoom buttons are never shown.
        mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        mapView.showScaleBar();
        setContentView(mapView);
        drawRoute(mapView);
    }

    /**
     * Draws the route as one static path with start and end marker, as routes of other users are
     * drawn. Locations still being downloaded leave only the starting point to show.
     */
    private void drawRoute(ExtendedMapView mapView) {
        List<Location> locations = mRoute.getLocations();
        // Fewer than two locations make no line, so the map falls back to zoom 13 on the starting
        // point, or keeps its default view when that is null too.
        if (locations == null || locations.size() < 2) {
            if (mRoute.getStartingPoint() != null) {
                mapView.getController().setZoom(13.0);
                mapView.getController().setCenter(new GeoPoint(mRoute.getStartingPoint().getLatitude(),
                        mRoute.getStartingPoint().getLongitude()));
            }
            return;
        }

        List<GeoPoint> points = new ArrayList<>();
        for (Location l : locations) {
            points.add(new GeoPoint(l.getLatitude(), l.getLongitude()));
        }
        Polyline path = new Polyline();
        path.setColor(getResources().getColor(R.color.route_static_path_color));
        path.setWidth(6.0f);
        path.setPoints(points);
        mapView.getOverlays().add(path);

        List<OverlayItem> markers = new ArrayList<>();
        // Markers sit on the first and last point of the path, each with its image centred on the
        // point.
        OverlayItem start = new OverlayItem("", "", points.get(0));
        start.setMarker(getResources().getDrawable(R.drawable.route_start));
        start.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
        markers.add(start);
        OverlayItem end = new OverlayItem("", "", points.get(points.size() - 1));
        end.setMarker(getResources().getDrawable(R.drawable.route_end));
        end.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
        markers.add(end);
        mapView.getOverlays().add(new ItemizedIconOverlay<OverlayItem>(this, markers, null));

        // The view is set from the route's stored bounding box, not computed from the points
        // above.
        mapView.setBoundingBoxEx(mRoute.getBoundingBox());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gpsies_route_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_ride_route:
                RouteManager.setSelectedRoute(mRoute);
                // The route is stored before the result is set and the screen finishes, so it is
                // already in RouteManager by the time the result is delivered.
                setResult(RESULT_OK);
                finish();
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
