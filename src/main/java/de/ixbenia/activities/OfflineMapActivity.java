/*
 * Shows one stored offline map, found by the UUID in the starting intent. The map view is locked
 * to that map's bounding box, outlined in a colour chosen for its tile source. A delete button
 * asks for confirmation before removing the map. initOfflineMap must run first, because the later
 * init steps read mOfflineMap. Each of those steps skips its map-specific work while mOfflineMap
 * is null.
 */
package de.ixbenia.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import de.ixbenia.R;
import de.ixbenia.map.OfflineMap;
import de.ixbenia.map.OfflineMapManager;
import de.ixbenia.map.OfflineMapUtils;
import de.ixbenia.utils.MapUtils;
import de.ixbenia.views.ExtendedAlertDialog;
import de.ixbenia.views.ExtendedMapView;

import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.overlay.Polygon;

public class OfflineMapActivity extends BaseFragmentActivity {

    /**
     * Intent extra holding the offline map's UUID; OfflineMapsActivity sets it when a list item is
     * tapped.
     */
    public static final String OFFLINE_MAP_UUID = "OFFLINE_MAP_UUID";

    private ExtendedMapView mMapView;
    private OfflineMap mOfflineMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_map);

        // The order matters: mOfflineMap has to be loaded before the map, the overlay and the
        // controls use it.
        initOfflineMap();
        initMap();
        initBoundingBoxOverlay();
        initControls();
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            this.finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /*
     * Initialize the selected offline map.
     */
    private void initOfflineMap() {

        Intent intent = getIntent();
        String uuid = intent.getStringExtra(OFFLINE_MAP_UUID);
        // Without a UUID extra no lookup is done and mOfflineMap stays null.
        if (uuid != null) {
            mOfflineMap = OfflineMapManager.instance().findOfflineMap(uuid);
        }
    }

    /*
     * Initialize the map view.
     */
    private void initMap() {

        mMapView = (ExtendedMapView) findViewById(R.id.mapView);
        mMapView.setClickable(true);
        mMapView.setScrollingEnabled(true);
        mMapView.setMultiTouchControls(true);
        // The zoom buttons are hidden; zooming is by pinch through the multi-touch controls.
        mMapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        mMapView.showScaleBar();
        mMapView.getController().setZoom(15.0);

        if (mOfflineMap != null) {
            // Panning is limited to the map's own bounding box, so the user stays within the
            // stored area.
            mMapView.setScrollableAreaLimitDouble(mOfflineMap.getBoundingBox());
            mMapView.setBoundingBoxEx(mOfflineMap.getBoundingBox());
        }
    }

    /*
     * Initialize the bounding box overlay of the map view.
     */
    private void initBoundingBoxOverlay() {

        if (mOfflineMap == null) {
            return;
        }

        // The tile source is stored as a string and turned back into the enum here; that one value
        // picks both the outline colour and the displayed tiles.
        MapUtils.TileSourceType mapTileSource = MapUtils.TileSourceType.fromString(mOfflineMap.getTileSource());
        Polygon boundingBoxPolygon = OfflineMapUtils.createBoundingBoxPolygonOverlay(mMapView, mOfflineMap.getBoundingBox(), MapUtils.boundingBoxPolygonColorForTileSource(mapTileSource));
        // Index 0 puts the outline first in the overlay list, so it is drawn before any overlay
        // added later.
        mMapView.getOverlays().add(0, boundingBoxPolygon);
        mMapView.setTileSource(mapTileSource);
    }

    /*
     * Initialize the controls.
     */
    private void initControls() {

        // delete this offline map
        Button removeMapButton = (Button) findViewById(R.id.delete);
        removeMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no map loaded, the delete button does nothing.
                if (mOfflineMap == null) {
                    return;
                }

                ExtendedAlertDialog.alert(OfflineMapActivity.this,
                        getString(R.string.alert_dialog_delete_offline_map_title),
                        getString(R.string.alert_dialog_delete_offline_map_text),
                        new ExtendedAlertDialog.Button(
                                getString(R.string.alert_dialog_ok_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // After the delete this screen closes;
                                // OfflineMapsActivity.onResume then reloads its list, so the
                                // deleted map disappears there.
                                OfflineMapManager.instance().deleteOfflineMap(mOfflineMap);
                                OfflineMapActivity.this.finish();
                            }
                        }),
                        new ExtendedAlertDialog.Button(
                                getString(R.string.alert_dialog_cancel_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }));
            }
        });

        // information and title of this offline map
        if (mOfflineMap != null) {

            String title = null;
            // Types other than Stable, Route and Region give no label, and the title is then the
            // map title alone, e.g. "Route: <title>" versus "<title>".
            switch (mOfflineMap.getType()) {
                case Stable:     title = getString(R.string.offline_map_type_stable); break;
                case Route:      title = getString(R.string.offline_map_type_route); break;
                case Region:     title = getString(R.string.offline_map_type_region); break;
                default: break;
            }
            if (title != null) {
                setTitle(String.format("%s: %s", title, mOfflineMap.getTitle()));
            } else {
                setTitle(mOfflineMap.getTitle());
            }
            // The subtitle reads "area - size - created"; any exception while building or setting
            // it, such as getActionBar returning null, is dropped and the title is kept.
            try {
                getActionBar().setSubtitle(String.format("%s - %s - %s",
                        mOfflineMap.getSquareKmAsString(), mOfflineMap.getFileSizeAsString(), mOfflineMap.getCreatedAsGermanString()));
            } catch (Exception e) { /* ignore this */ }
        }
    }
}
