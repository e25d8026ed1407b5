package de.ixbenia.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import de.ixbenia.R;
import de.ixbenia.map.OfflineMap;
import de.ixbenia.map.OfflineMapConstants;
import de.ixbenia.map.OfflineMapDownloader;
import de.ixbenia.map.OfflineMapManager;
import de.ixbenia.map.OfflineMapUtils;
import de.ixbenia.model.manager.PoiManager;
import de.ixbenia.model.manager.UserManager;
import de.ixbenia.model.poi.Poi;
import de.ixbenia.model.user.User;
import de.ixbenia.utils.LocationManager.ExtendedLocationTracker;
import de.ixbenia.utils.MapUtils;
import de.ixbenia.views.ExtendedAlertDialog;
import de.ixbenia.views.ExtendedMapView;

import java.util.Locale;

import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.overlay.MapEventsOverlay;

/**
 * Downloads an offline map of the tile source in the extra "MAP_TILE_SOURCE" (a
 * TileSourceType.toInteger value). Normally the area is what the map shows when the download
 * starts; with "MAP_IS_STABLE_MODE" it is the fixed area around the user's stable. The user then
 * picks up to which zoom level tiles are fetched.
 */
public class DownloadMapActivity extends BaseBillingActivity implements OfflineMapDownloader.EventListener {

    /**
     * Distance in meters from the stable to each side of its area.
     */
    private static final long STABLE_AREA_METERS = 10000L;
    /**
     * The lowest "up to" zoom level offered; below it a map is of no use for riding.
     */
    private static final int LOWEST_MAX_ZOOM = 10;

    private ExtendedMapView mMapView;
    private Button mDownloadMapButton;
    private ProgressDialog mProgressDialog;

    private MapUtils.TileSourceType mTileSourceType;
    private Poi mStable;
    private BoundingBox mStableBoundingBox;
    private OfflineMapDownloader mMapDownloader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_offline_map_download);

        mTileSourceType = MapUtils.TileSourceType.fromInteger(getIntent().getIntExtra("MAP_TILE_SOURCE", 0));
        if (getIntent().getBooleanExtra("MAP_IS_STABLE_MODE", false)) {
            mStable = PoiManager.findStablePoiByUser(null);
            if (mStable == null) {
                Toast.makeText(this, R.string.download_map_no_stable, Toast.LENGTH_LONG).show();
            }
        }
        setTitle(mStable != null ? R.string.offline_map_type_stable : R.string.offline_map_type_region);
        getActionBar().setSubtitle(MapUtils.TileSourceType.toString(mTileSourceType));

        initMap();
        mDownloadMapButton = (Button) findViewById(R.id.downloadMapTiles);
        mDownloadMapButton.setOnClickListener(v -> startDownload());
        // The tile source is the one chosen in the maps list, so it is not switched here.
        findViewById(R.id.toggleTileSource).setVisibility(View.GONE);

        mMapDownloader = new OfflineMapDownloader();
        mMapDownloader.setListener(this);
    }

    private void initMap() {
        mMapView = (ExtendedMapView) findViewById(R.id.mapView);
        mMapView.setDrawingCacheEnabled(true);
        mMapView.setClickable(true);
        mMapView.setMultiTouchControls(true);
        mMapView.showScaleBar();
        mMapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        mMapView.setTileSource(mTileSourceType);

        if (mStable != null) {
            mStableBoundingBox = MapUtils.makeBoundingBox(mStable.getGeoPoint(), STABLE_AREA_METERS, STABLE_AREA_METERS);
            mMapView.setScrollableAreaLimitDouble(mStableBoundingBox);
            mMapView.setBoundingBoxEx(mStableBoundingBox);
            mMapView.getOverlays().add(0, OfflineMapUtils.createBoundingBoxPolygonOverlay(mMapView,
                    mStableBoundingBox, MapUtils.boundingBoxPolygonColorForTileSource(mTileSourceType)));
            return;
        }

        // Without a stable yet, a long press on the map marks it as the user's point of interest
        // (stored and uploaded); the screen then opens anew on the stable's area.
        if (getIntent().getBooleanExtra("MAP_IS_STABLE_MODE", false)) {
            mMapView.getOverlays().add(new MapEventsOverlay(new MapEventsReceiver() {
                @Override
                public boolean singleTapConfirmedHelper(GeoPoint p) {
                    return false;
                }

                @Override
                public boolean longPressHelper(GeoPoint p) {
                    if (PoiManager.createLocalPoi(Poi.TYPE_STABLE, getString(R.string.offline_map_type_stable), null, p, true) != null) {
                        recreate();
                    }
                    return true;
                }
            }));
        }

        // A region starts around the rider, or else over Germany.
        Location location = ExtendedLocationTracker.instance() != null
                ? ExtendedLocationTracker.instance().getCurrentLocation() : null;
        if (location != null) {
            mMapView.getController().setZoom(12.0);
            mMapView.getController().setCenter(new GeoPoint(location.getLatitude(), location.getLongitude()));
        } else {
            mMapView.setBoundingBoxEx(new BoundingBox(54.690442, 14.778879, 47.708766, 7.478464));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapDownloader.pauseDownload();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapDownloader.resumeDownload();
    }

    @Override
    protected void onDestroy() {
        if (mMapDownloader != null) {
            mMapDownloader.cancelDownload();
            mMapDownloader = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void enableDownloadButton(boolean enabled) {
        if (mDownloadMapButton != null) {
            mDownloadMapButton.setEnabled(enabled);
        }
    }

    /**
     * Checks the rights for the tile source and the connection, then asks for the zoom levels.
     */
    private void startDownload() {
        enableDownloadButton(false);

        boolean hasAccess = MapUtils.checkDownloadPrivilegesAndNotifyUser(this, mTileSourceType, new MapUtils.CheckDownloadPrivilegesListener() {
            @Override
            public void onSuccess(MapUtils.TileSourceType type) {
                enableDownloadButton(true);
            }

            @Override
            public void onError() {
                enableDownloadButton(true);
            }
        }, false);
        if (!hasAccess) {
            // The Wanderreitkarte check opens the shop without calling back.
            if (mTileSourceType == MapUtils.TileSourceType.Wanderreitkarte) {
                enableDownloadButton(true);
            }
            return;
        }

        if (!OfflineMapUtils.hasNetworkConnection(this)) {
            showMessage(R.string.alert_dialog_hint_title, R.string.alert_dialog_no_internet_connection);
            return;
        }

        OnlineTileSourceBase tileSource;
        if (mTileSourceType == MapUtils.TileSourceType.Wanderreitkarte) {
            User currentUser = UserManager.getCurrentUser();
            String wrtName = currentUser != null ? currentUser.getWanderreitkarteId() : null;
            if (wrtName == null) {
                enableDownloadButton(true);
                return;
            }
            tileSource = new MapUtils.WanderreitkarteOnlineAboSource(wrtName);
        } else {
            tileSource = MapUtils.getTileSource(mTileSourceType);
        }

        BoundingBox area = mStableBoundingBox != null ? mStableBoundingBox : mMapView.getBoundingBox();
        chooseMaxZoom(tileSource, new GeoPoint(area.getLatNorth(), area.getLonWest()),
                new GeoPoint(area.getLatSouth(), area.getLonEast()));
    }

    /**
     * Offers each "up to" zoom level with the number of tiles it takes.
     */
    private void chooseMaxZoom(final OnlineTileSourceBase tileSource, final GeoPoint northWest, final GeoPoint southEast) {
        final int highest = (int) Math.min(OfflineMapConstants.MAP_DOWNLOAD_MAX_ZOOM, tileSource.getMaximumZoomLevel());
        final int lowest = Math.min(LOWEST_MAX_ZOOM, highest);
        String[] items = new String[highest - lowest + 1];
        for (int zoom = lowest; zoom <= highest; zoom++) {
            long tiles = OfflineMapUtils.calculateTilesCount(OfflineMapConstants.MAP_DOWNLOAD_MIN_ZOOM, zoom, northWest, southEast);
            items[zoom - lowest] = getString(R.string.download_map_zoom_item, zoom, tiles);
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.download_map_zoom_title)
                .setItems(items, (dialog, which) -> download(tileSource, lowest + which, northWest, southEast))
                .setOnCancelListener(dialog -> enableDownloadButton(true))
                .show();
    }

    private void download(OnlineTileSourceBase tileSource, double maxZoom, GeoPoint northWest, GeoPoint southEast) {
        String title;
        OfflineMap.Type type;
        if (mStable != null) {
            title = mStable.getTitle() != null ? mStable.getTitle() : getString(R.string.offline_map_type_stable);
            type = OfflineMap.Type.Stable;
        } else {
            title = String.format(Locale.GERMANY, "%.3f, %.3f", (northWest.getLatitude() + southEast.getLatitude()) / 2,
                    (northWest.getLongitude() + southEast.getLongitude()) / 2);
            type = OfflineMap.Type.Region;
        }
        double minZoom = OfflineMapConstants.MAP_DOWNLOAD_MIN_ZOOM;

        // A partly downloaded map of the same area continues; a complete one is not fetched again.
        OfflineMap existing = OfflineMapManager.instance().findOfflineMap(title, tileSource.name(), type, minZoom, maxZoom, northWest, southEast);
        if (existing != null && existing.isComplete()) {
            showMessage(R.string.alert_dialog_hint_title, R.string.alert_dialog_map_tiles_already_downloaded);
            return;
        }

        Bitmap preview = null;
        if (existing == null) {
            try {
                mMapView.buildDrawingCache();
                preview = Bitmap.createBitmap(mMapView.getDrawingCache());
            } catch (Exception e) {
                // The map is downloaded without a preview image.
            } finally {
                mMapView.destroyDrawingCache();
            }
        }
        mMapDownloader.beginDownload(existing, tileSource, title, "", "", preview, type, minZoom, maxZoom, northWest, southEast);
    }

    private void showMessage(int titleRes, int textRes) {
        ExtendedAlertDialog.alert(this, getString(titleRes), getString(textRes),
                new ExtendedAlertDialog.Button(getString(R.string.alert_dialog_ok_button), (dialog, which) -> enableDownloadButton(true)),
                null);
    }

    private void destroyProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    // OfflineMapDownloader.EventListener

    @Override
    public void onOfflineMapDownloadBegan(long totalTilesDownloadable) {
        destroyProgressDialog();
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.alert_dialog_title_loading_map_tiles));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMax((int) totalTilesDownloadable);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.alert_dialog_cancel_button),
                (dialog, which) -> mMapDownloader.cancelDownload());
        mProgressDialog.show();
    }

    @Override
    public void onOfflineMapDownloadPaused() {
        if (mProgressDialog != null) {
            mProgressDialog.hide();
        }
    }

    @Override
    public void onOfflineMapDownloadResumed() {
        if (mProgressDialog != null) {
            mProgressDialog.show();
        }
    }

    @Override
    public void onOfflineMapDownloadCanceled() {
        enableDownloadButton(true);
        destroyProgressDialog();
    }

    @Override
    public void onOfflineMapDownloadUpdated(long tilesDownloaded) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.setProgress((int) tilesDownloaded);
        }
    }

    @Override
    public void onOfflineMapDownloadEnded() {
        enableDownloadButton(true);
        destroyProgressDialog();
        Toast.makeText(this, R.string.download_map_done, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onOfflineMapDownloadEndedWithError(OfflineMapDownloader.Error error) {
        enableDownloadButton(true);
        destroyProgressDialog();
        showMessage(R.string.alert_dialog_error_title, R.string.alert_dialog_failed_to_download_map_tiles);
    }
}
