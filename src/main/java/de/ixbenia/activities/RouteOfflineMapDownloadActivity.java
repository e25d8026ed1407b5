/*
 * Lets the user save the map tiles around one route for offline use. onCreate reads the route from
 * the intent extras and enlarges its bounding box. It then draws the path, the start and end
 * markers and an outline of the box, wires the two buttons, and creates one OfflineMapDownloader
 * that reports back to this activity. Pressing download runs privilege, network and
 * already-downloaded checks before it hands the box, zoom range 0 to 15 and a preview bitmap to
 * the downloader. The downloader's callbacks drive a progress dialog and re-enable the button,
 * while pause, resume and destroy forward to the same downloader.
 */
package de.ixbenia.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import de.ixbenia.R;
import de.ixbenia.map.OfflineMap;
import de.ixbenia.map.OfflineMapDownloader;
import de.ixbenia.map.OfflineMapManager;
import de.ixbenia.map.OfflineMapUtils;
import de.ixbenia.model.Location;
import de.ixbenia.model.manager.RouteManager;
import de.ixbenia.model.manager.UserManager;
import de.ixbenia.model.route.Route;
import de.ixbenia.model.user.User;
import de.ixbenia.utils.MapUtils;
import de.ixbenia.utils.Utils;
import de.ixbenia.views.ExtendedAlertDialog;
import de.ixbenia.views.ExtendedMapView;

import java.util.ArrayList;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;
import org.osmdroid.views.overlay.Polygon;

public class RouteOfflineMapDownloadActivity extends BaseBillingActivity implements OfflineMapDownloader.EventListener {
	/**
	 * Passed to MapUtils.resizeBoundingBox in initRoute to enlarge the route's own box, so the
	 * scroll limit, the outline and the download all cover an area wider than the path itself.
	 */
	private static final long ROUTE_BOUNDING_BOX_EXTEND = 2000L;

	private ExtendedMapView mMapView;
	private Button mDownloadMapButton;
	private ProgressDialog mProgressDialog;
	private SharedPreferences preferences;

	private Route mRoute;
	private boolean mIsFriendRoute;
	/**
	 * The enlarged box. It serves as the scroll limit, the initial view, the outline polygon and
	 * the two corners sent to the downloader.
	 */
	private BoundingBox mRouteBoundingBox;
	private Polygon mBoundingBoxOverlay;
	/**
	 * Set only in initRouteOverlay, for routes with at least two locations, and changed afterwards
	 * by the tile-source menu; otherwise it stays null and startDownload passes it on unchanged.
	 */
	private MapUtils.TileSourceType mSelectedTileSource;
	/**
	 * Created in onCreate and set to null in onDestroy, only after cancelDownload has been called
	 * on it.
	 */
	private OfflineMapDownloader mMapDownloader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route_offline_map_download);

		// Read only in showToggleTileSourceMenu, where the "preferred_map" index picks the checked
		// item.
		preferences = getSharedPreferences("RoutePreferences", Context.MODE_PRIVATE);

		// Order matters: title, subtitle and initRouteOverlay all read mRoute, and
		// initRouteOverlay also needs mMapView from initMap; the downloader must exist before
		// onResume calls resumeDownload.
		initRoute();
		setTitle(mRoute.getTitle());
		getActionBar().setSubtitle(Utils.dateToFormatString(mRoute.getCreatedAsDate()));
		initMap();
		initRouteOverlay();
		initControls();
		initDownloader();
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The downloader answers with onOfflineMapDownloadPaused, which hides the progress dialog
		// without discarding it.
		pauseDownload();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Its onOfflineMapDownloadResumed callback shows the hidden progress dialog again.
		resumeDownload();
	}

	@Override
	public void onDestroy() {
		// Cancelling before dropping the reference lets the downloader stop its work and report
		// through onOfflineMapDownloadCanceled.
		cancelDownload();
		mMapDownloader = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// This ID represents the Home or Up button.
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void initRoute() {
		Intent intent = getIntent();
		if (intent.hasExtra("RouteId")) {
			mRoute = RouteManager.findByDBId(intent.getIntExtra("RouteId", -1));
			mIsFriendRoute = false;
		} else if (intent.hasExtra("FriendRouteId")) {
			mRoute = RouteManager.getFriendsRouteById(intent.getIntExtra("FriendRouteId", -1));
			mIsFriendRoute = true;
		}
		// Both branches feed this step, which replaces the route's tight box with the enlarged one
		// used everywhere else.
		mRouteBoundingBox = MapUtils.resizeBoundingBox(mRoute.getBoundingBox(), ROUTE_BOUNDING_BOX_EXTEND);
	}

	private void initMap() {
		mMapView = (ExtendedMapView) findViewById(R.id.mapView);
		mMapView.setDrawingCacheEnabled(true);
		mMapView.setClickable(true);
		mMapView.setScrollingEnabled(true);
		mMapView.setMultiTouchControls(true);
		mMapView.showScaleBar();
		mMapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
	}

	private void initRouteOverlay() {
		if (mRoute == null) {
			return;
		}

		// A path needs two points; with fewer, no tile source, zoom, scroll limit or outline is
		// set either.
		if (mRoute.getLocationsCount() < 2) {
			return;
		}

		mSelectedTileSource = MapUtils.TileSourceType.IxbeNiaMap;

		Resources resources = getResources();
		PathOverlay pathOverlay = new PathOverlay(resources.getColor(R.color.route_static_path_color), this);
		pathOverlay.getPaint().setStrokeWidth(6.0f);

		for (Location location : mRoute.getLocations()) {
			// Coordinates are given as integer millionths of a degree, so 52.5° becomes 52500000.
			pathOverlay.addPoint(location.getLatitudeE6(), location.getLongitudeE6());
		}

		mMapView.getOverlays().add(pathOverlay);
		mMapView.setPreferredTileSource(mSelectedTileSource);

		ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
		GeoPoint startPoint = new GeoPoint(mRoute.getStartLocation().getLatitude(), mRoute.getStartLocation().getLongitude());
		// Create the Icon to show as a starting point
		OverlayItem startOverlayItem = new OverlayItem("", "", startPoint);
		startOverlayItem.setMarker(resources.getDrawable(R.drawable.route_start));
		// CENTER places the middle of the icon, not its bottom edge, on the coordinate.
		startOverlayItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
		items.add(startOverlayItem);
		GeoPoint endPoint = new GeoPoint(mRoute.getEndLocation().getLatitude(), mRoute.getEndLocation().getLongitude());
		// Create the Icon to show as a end point
		OverlayItem endOverlayItem = new OverlayItem("", "", endPoint);
		endOverlayItem.setMarker(resources.getDrawable(R.drawable.route_end));
		endOverlayItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
		items.add(endOverlayItem);
		// A null listener means taps on the markers trigger nothing.
		ItemizedIconOverlay startEndMarkerOverlay = new ItemizedIconOverlay<OverlayItem>(this, items, null);
		mMapView.getOverlays().add(startEndMarkerOverlay);

		// The same 15 is the upper zoom bound sent to the downloader in startDownload.
		mMapView.getController().setZoom(15.0);
		// Keeps panning inside the area that will be downloaded.
		mMapView.setScrollableAreaLimitDouble(mRouteBoundingBox);
		mMapView.setBoundingBoxEx(mRouteBoundingBox);
		initBoundingBoxOverlay();
	}

	private void initBoundingBoxOverlay() {
		// Removing the old polygon first keeps repeated tile-source changes from stacking
		// outlines.
		if (mBoundingBoxOverlay != null) {
			mMapView.getOverlays().remove(mBoundingBoxOverlay);
		}

		// The outline colour depends on the tile source, so it is recomputed on every switch.
		int boundingBoxColor = MapUtils.boundingBoxPolygonColorForTileSource(mSelectedTileSource);
		mBoundingBoxOverlay = OfflineMapUtils.createBoundingBoxPolygonOverlay(mMapView, mRouteBoundingBox, boundingBoxColor);
		// Returning false leaves a tap on the polygon unhandled, so it reaches the map and the
		// overlays beneath.
		mBoundingBoxOverlay.setOnClickListener(new Polygon.OnClickListener() {
			@Override
			public boolean onClick(Polygon polygon, MapView mapView, GeoPoint eventPos) {
				return false;
			}
		});

		// Index 0 draws the outline first, beneath the path and the markers.
		mMapView.getOverlays().add(0, mBoundingBoxOverlay);
	}

	private void initControls() {
		mDownloadMapButton = (Button) findViewById(R.id.downloadMapTiles);
		mDownloadMapButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startDownload();
			}
		});

		ImageButton toggleTileSourceButton = (ImageButton) findViewById(R.id.toggleTileSource);
		toggleTileSourceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showToggleTileSourceMenu();
			}
		});
	}

	/**
	 * The null check makes calls that arrive before initControls has found the button do nothing.
	 */
	private void enableDownloadButton(boolean enabled) {
		if (mDownloadMapButton == null) {
			return;
		}

		mDownloadMapButton.setEnabled(enabled);
	}

	private void initDownloader() {
		mMapDownloader = new OfflineMapDownloader();
		mMapDownloader.setListener(this);
	}

	private void startDownload() {
		// Disable download button
		enableDownloadButton(false);

		// Check the download privileges for the selected tile source
		boolean hadAccess = MapUtils.checkDownloadPrivilegesAndNotifyUser(this, mSelectedTileSource, new MapUtils.CheckDownloadPrivilegesListener() {
			@Override
			public void onSuccess(MapUtils.TileSourceType tileSource) {
				// Enable download button
				enableDownloadButton(true);
			}

			@Override
			public void onError() {
				// Enable download button
				enableDownloadButton(true);
			}
		}, false);
		if (!hadAccess)
			return;

		// Try to find an internet connection
		if (!checkInternetConnectionAndNotifyUser()) {
			// Enable download button
			enableDownloadButton(true);
			return;
		}

		// Get the TileSource the map will be downloaded from
		OnlineTileSourceBase tileSource;
		// This source needs the current user's Wanderreitkarte id; with no user or no id the
		// method returns silently after re-enabling the button.
		if (mSelectedTileSource == MapUtils.TileSourceType.Wanderreitkarte) {
			User currentUser = UserManager.getCurrentUser();
			String wrtName = currentUser != null ? currentUser.getWanderreitkarteId() : null;
			if (currentUser == null || wrtName == null) {
				// Enable download button
				enableDownloadButton(true);
				return;
			}
			tileSource = new MapUtils.WanderreitkarteOnlineAboSource(wrtName);
		} else {
			tileSource = MapUtils.getTileSource(mSelectedTileSource);
		}

		// Calculate bounding box
		GeoPoint topLeft = new GeoPoint(mRouteBoundingBox.getLatNorth(), mRouteBoundingBox.getLonWest());
		GeoPoint bottomRight = new GeoPoint(mRouteBoundingBox.getLatSouth(), mRouteBoundingBox.getLonEast());

		// Check if already downloaded
		OfflineMapManager offlineMapManager = OfflineMapManager.instance();
		// Matches on title, source name, type, zoom 0 to 15 and the corners; a complete match
		// stops here, while an incomplete one is passed to beginDownload so it can continue.
		OfflineMap existingOfflineMap = offlineMapManager.findOfflineMap(mRoute.getTitle(), tileSource.name(), OfflineMap.Type.Route, 0.0, 15.0, topLeft, bottomRight);
		if (existingOfflineMap != null && existingOfflineMap.isComplete()) {
			showAlreadyDownloadedErrorDialog();
			return;
		}

		// Create drawing cache
		Bitmap mapPreview = null;
		// Only a new map gets a preview; continuing an existing one passes null.
		if (existingOfflineMap == null) {
			try {
				// Fitting the view to the box first makes the snapshot show the whole download
				// area.
				mMapView.setBoundingBoxEx(mRouteBoundingBox);
				mMapView.buildDrawingCache();
				Bitmap drawingCache = mMapView.getDrawingCache();
				// The bitmap is copied because the drawing cache is destroyed in the finally block
				// below.
				mapPreview = Bitmap.createBitmap(drawingCache);
			} catch (Exception ex) {
				// Ignore errors
			} finally {
				mMapView.destroyDrawingCache();
			}
		}

		// The zoom range and corners must equal those given to findOfflineMap above, or a later
		// run would not recognise this map as already downloaded.
		mMapDownloader.beginDownload(existingOfflineMap, tileSource, mRoute.getTitle(), "", mRoute.getUUID(), mapPreview, OfflineMap.Type.Route, 0.0, 15.0, topLeft, bottomRight);
	}

	private void pauseDownload() {
		mMapDownloader.pauseDownload();
	}

	private void resumeDownload() {
		mMapDownloader.resumeDownload();
	}

	private void cancelDownload() {
		mMapDownloader.cancelDownload();
	}

	private boolean checkInternetConnectionAndNotifyUser() {
		// When there is no connection the error dialog's OK re-enables the button, and
		// startDownload also re-enables it at once.
		boolean hasInternetConnection = OfflineMapUtils.hasNetworkConnection(this);

		// Notify the user that there is no internet connection
		if (hasInternetConnection == false) {
			showInternetErrorDialog();
		}

		return hasInternetConnection;
	}

	private void showToggleTileSourceMenu() {
		final RouteOfflineMapDownloadActivity context = this;
		final ArrayList<String> itms = new ArrayList<String>();
		itms.add(getString(R.string.maps_download_list_item_ixbenia_map_title));
		itms.add(getString(R.string.maps_download_list_item_ixbenia_outdoors_title));
		itms.add(getString(R.string.maps_download_list_item_wanderreitkarte_title));
		itms.add(getString(R.string.set_hikebike_source));
		itms.add(getString(R.string.maps_download_list_item_ixbenia_satellite_title));
		itms.add(getString(R.string.maps_download_list_item_opentopomap_title));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.select_preferred_map));
		// The stored "preferred_map" index, default 0, marks the checked entry, so it assumes the
		// same order as the list above.
		builder.setSingleChoiceItems(itms.toArray(new String[0]), preferences.getInt("preferred_map", 0), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// The chosen label is turned back into a tile-source type by text, so these labels
				// must be ones TileSourceType.fromString recognises.
				MapUtils.TileSourceType tst = MapUtils.TileSourceType.fromString(itms.toArray(new String[0])[item]);
				mSelectedTileSource = tst;
				MapUtils.setPreferredTileSource(context, mMapView, tst);
				// Rebuilt so the outline colour matches the newly chosen source.
				initBoundingBoxOverlay();
				dialog.dismiss();
			}
		});
		builder.show();
	}

	private void createProgressbarDialog(long totalTilesDownloadable) {
		// Dismissing any earlier dialog first ensures only one progress dialog exists.
		destroyProgressbarDialog();

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.alert_dialog_title_loading_map_tiles));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Back and outside taps cannot close it, so the Cancel button is the way to stop the
		// download from the dialog.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setProgress(0);
		mProgressDialog.setMax((int) totalTilesDownloadable);
		mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.alert_dialog_cancel_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancelDownload();
			}
		});
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				cancelDownload();
			}
		});
		mProgressDialog.show();
	}

	private void hideProgressbarDialog() {
		if (mProgressDialog != null) {
			// hide keeps the instance and its progress, so showProgressbarDialog can bring it back
			// on resume.
			mProgressDialog.hide();
		}
	}

	private void showProgressbarDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.show();
		}
	}

	private void destroyProgressbarDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			// Clearing the field turns later hide, show and update calls into no-ops.
			mProgressDialog = null;
		}
	}

	private void updateProgressbarDialog(long tilesDownloaded) {
		// Progress is applied only while the dialog is visible, so updates arriving while it is
		// hidden are dropped.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.setProgress((int) tilesDownloaded);
		}
	}

	private void showInternetErrorDialog() {
		ExtendedAlertDialog.Button button = new ExtendedAlertDialog.Button(getString(R.string.alert_dialog_ok_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				enableDownloadButton(true);
			}
		});
		ExtendedAlertDialog.alert(this, getString(R.string.alert_dialog_hint_title), getString(R.string.alert_dialog_no_internet_connection), button, null);
	}

	private void showAlreadyDownloadedErrorDialog() {
		ExtendedAlertDialog.Button button = new ExtendedAlertDialog.Button(getString(R.string.alert_dialog_ok_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				enableDownloadButton(true);
			}
		});
		ExtendedAlertDialog.alert(this, getString(R.string.alert_dialog_hint_title), getString(R.string.alert_dialog_map_tiles_already_downloaded), button, null);
	}

	private void showDownloadErrorDialog() {
		ExtendedAlertDialog.Button button = new ExtendedAlertDialog.Button(getString(R.string.alert_dialog_ok_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				enableDownloadButton(true);
			}
		});
		ExtendedAlertDialog.alert(this, getString(R.string.alert_dialog_error_title), getString(R.string.alert_dialog_failed_to_download_map_tiles), button, null);
	}

	// OfflineMapDownloader.EventListener

	@Override
	public void onOfflineMapDownloadBegan(long totalTilesDownloadable) {
		// Each started download gets a fresh dialog whose maximum is this tile count.
		createProgressbarDialog(totalTilesDownloadable);
	}

	@Override
	public void onOfflineMapDownloadPaused() {
		hideProgressbarDialog();
	}

	@Override
	public void onOfflineMapDownloadResumed() {
		showProgressbarDialog();
	}

	@Override
	public void onOfflineMapDownloadCanceled() {
		// Cancel and normal end reset the UI the same way: button enabled, dialog gone.
		enableDownloadButton(true);
		destroyProgressbarDialog();
	}

	@Override
	public void onOfflineMapDownloadUpdated(long tilesDownloaded) {
		updateProgressbarDialog(tilesDownloaded);
	}

	@Override
	public void onOfflineMapDownloadEnded() {
		enableDownloadButton(true);
		destroyProgressbarDialog();
	}

	@Override
	public void onOfflineMapDownloadEndedWithError(OfflineMapDownloader.Error error) {
		enableDownloadButton(true);
		destroyProgressbarDialog();
		// Unlike cancel and end, an error also shows a dialog, whose OK enables the button again.
		showDownloadErrorDialog();
	}
}
