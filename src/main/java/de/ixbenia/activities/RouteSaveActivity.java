/*
 * Shows the just-tracked route for review before it is saved: a map header drawn from the route's
 * locations sits above an editable list of route fields, and an action mode starts as soon as the
 * screen opens. The map, the list adapter and the save path all read the route from
 * IxbeNia.getRouteTracking().getCurrentRoute(). Closing the action mode saves the route. An empty
 * title reopens editing instead. Otherwise the route is marked finished and unsynced and stored,
 * the map is captured to a JPEG, and that file's path goes back to the caller as the
 * "RouteImagePath" extra with RESULT_OK.
 */
package de.ixbenia.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import de.ixbenia.R;
import de.ixbenia.IxbeNia;
import de.ixbenia.adapters.RouteSaveListAdapter;
import de.ixbenia.model.Horse;
import de.ixbenia.model.manager.HorseManager;
import de.ixbenia.model.manager.RouteManager;
import de.ixbenia.model.route.Route;
import de.ixbenia.utils.Callback;
import de.ixbenia.utils.MapUtils;
import de.ixbenia.utils.Utils;
import de.ixbenia.views.ExtendedAlertDialog;
import de.ixbenia.views.ExtendedMapView;
import de.ixbenia.views.ParallaxListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;

public class RouteSaveActivity extends BaseFragmentActivity {
	private static final String TAG = "RouteSaveActivity";

	private ParallaxListView mListView;

	private View mHeader;

	private MapView mMapView;

	/**
	 * Distance markers built by MapUtils.getDistanceMarker. They are rebuilt and added as overlays
	 * each time createMapView runs.
	 */
	private List<Marker> kmMarker;


	private List<RouteSaveListAdapter.Field> mFieldList = new ArrayList<RouteSaveListAdapter.Field>();
	private RouteSaveListAdapter mListAdapter;

	/**
	 * Normal header map height, recorded the first time the fullscreen item is used. Zero means it
	 * has not been recorded yet.
	 */
	private int mMapViewHeight = 0;

	/** Callback for showing a ActionMode in the Activity. */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Returning true lets the mode start with the edit_options menu and the save title.
			mode.getMenuInflater().inflate(R.menu.edit_options, menu);
			mode.setTitle(R.string.save);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// No menu item is handled here. Leaving the mode, for example with its done button,
			// triggers onDestroyActionMode, which does the actual save.
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {

			// Runs whenever the mode ends, so ending the mode acts as the save confirmation.
			String name = IxbeNia.getRouteTracking().getCurrentRoute().getTitle();

			// A null title and an empty title are both rejected.
			if (name == null || name.length() == 0) {

				ExtendedAlertDialog.alert(RouteSaveActivity.this, "Bitte gib einen Titel für deinen Ritt an.", null, new ExtendedAlertDialog.Button("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Edit mode and the action mode are restarted so the user can enter a
						// title and try saving again.
						mListAdapter.setEditMode(true);
						RouteSaveActivity.this.startActionMode(mActionModeCallback);
					}
				}), null);

			} else {

				// Clearing first matters because populateData appends. The list is rebuilt from
				// the route and then leaves edit mode.
				mListAdapter.clear();
				populateData();
				mListAdapter.setEditMode(false);

				// getCurrentFocus may return null, and any resulting exception is swallowed so the
				// save continues.
				try {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(RouteSaveActivity.this.getCurrentFocus().getWindowToken(), 0);
				} catch (Exception e) {
				}

				// The route is marked unsynced and finished before RouteManager.update, so the
				// stored record carries both flags.
				IxbeNia.getRouteTracking().getCurrentRoute().setSynced(false);
				IxbeNia.getRouteTracking().getCurrentRoute().setFinished(true);
				RouteManager.update(IxbeNia.getRouteTracking().getCurrentRoute());

				RouteManager.uploadRouteToServer(IxbeNia.getRouteTracking().getCurrentRoute());

				// The capture must happen while the map is still attached, before finish. On
				// FileNotFoundException it returns "", and that empty string becomes the extra.
				String filename = saveMapScreenshot();

				Intent returnIntent = new Intent();
				returnIntent.putExtra("RouteImagePath", filename);
				setResult(Activity.RESULT_OK, returnIntent);

				Toast.makeText(RouteSaveActivity.this, R.string.ride_saved, Toast.LENGTH_SHORT).show();

				RouteSaveActivity.this.finish();
				// Called after finish so the slide animation applies to closing this activity.
				RouteSaveActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
			}
		}
	};



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.route_detail_activity);

		// Without a current route, only the layout is set. No map, list or action mode is created.
		if (IxbeNia.getRouteTracking().getCurrentRoute() == null) {
			return;
		}

		// Locations are loaded before createMapView, which draws from getLocations.
		IxbeNia.getRouteTracking().getCurrentRoute().loadLocalLocations();
		mListView = (ParallaxListView) findViewById(R.id.route_detail);
		// Each reset removes the old header and inflates a fresh one through createMapView.
		mListView.setOnResetMapCallback(new Callback() {
			@Override
			public void onCall() {
				mListView.removeHeaderView(mHeader);
				createMapView();
			}
		});

		createMapView();

		mListAdapter = new RouteSaveListAdapter(this, 0, mFieldList, mListView);
		mListAdapter.setRoute(IxbeNia.getRouteTracking().getCurrentRoute());
		mListView.setAdapter(mListAdapter);

		// The adapter's callback rebuilds every field from the route and refreshes the list.
		mListAdapter.setCallback(new Callback() {
			@Override
			public void onCall() {
				mListAdapter.clear();
				populateData();
				mListAdapter.notifyDataSetChanged();
			}
		});

		if (IxbeNia.getRouteTracking().getCurrentRoute() != null) {
			populateData();
		}



		// The screen opens directly in save mode.
		startActionMode(mActionModeCallback);

		getActionBar().setDisplayHomeAsUpEnabled(false);
	}

	private void createMapView() {
		mHeader = LayoutInflater.from(this).inflate(R.layout.listview_map_header, null);
		mMapView = (MapView) mHeader.findViewById(R.id.layout_header_map);

		Location location = IxbeNia.getRouteTracking().getCurrentRoute().getStartingPoint();

		// The tile cache is cleared before the tile source is set on the newly inflated map.
		mMapView.getTileProvider().clearTileCache();
		mMapView.setTileSource(MapUtils.TILE_SOURCE_IXBENIA_MAP);
		mMapView.setClickable(false);
		mMapView.setMultiTouchControls(true);
		// Centers on the route's starting point at zoom 12. getStartingPoint must not be null
		// here.
		mMapView.getController().setCenter(new GeoPoint(location.getLatitude(), location.getLongitude()));
		mMapView.getController().setZoom(12.0);
		mMapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);

		List<de.ixbenia.model.Location> routeLoction = IxbeNia.getRouteTracking().getCurrentRoute().getLocations();


		// Draws one two-point polyline per consecutive pair of locations, colored by index i. For
		// example, 5 locations give 4 segments (0-1 through 3-4). Fewer than 2 locations draw no
		// track.
		for (int i = 1; i < routeLoction.size(); i++) {

			ArrayList<GeoPoint> pointList = new ArrayList<GeoPoint>();

			de.ixbenia.model.Location nextLoc = routeLoction.get(i);
			de.ixbenia.model.Location lastLoc = routeLoction.get(i - 1);

			Polyline polyline = new Polyline();
			polyline.setWidth(6f);
			polyline.setColor(MapUtils.getCurrentTrackColor(
							this,
							IxbeNia.getRouteTracking().getCurrentRoute(),
							i
					)
			);
			polyline.getPaint().setStrokeCap(Paint.Cap.ROUND);
			polyline.getPaint().setStrokeJoin(Paint.Join.ROUND);
			polyline.getPaint().setAntiAlias(true);
			polyline.getPaint().setDither(true);

			// A blur radius of 5 softens the edges of the 6-pixel line.
			polyline.getPaint().setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));

			pointList.add(new GeoPoint(lastLoc.getLatitude(), lastLoc.getLongitude()));
			pointList.add(new GeoPoint(nextLoc.getLatitude(), nextLoc.getLongitude()));

			polyline.setPoints(pointList);

			mMapView.getOverlays().add(polyline);
			mMapView.invalidate();

		}

		// The route's bounding box is scaled by 1.5 so the track has a margin around it.
		BoundingBox bb = IxbeNia.getRouteTracking().getCurrentRoute().getBoundingBox().increaseByScale(1.5f);
		((ExtendedMapView)mMapView).setBoundingBoxEx(bb);
		((ExtendedMapView)mMapView).setScrollingEnabled(true);

		// Start and end icons are added after the segments, so they sit later in the overlay list.
		initRouteOverlays(IxbeNia.getRouteTracking().getCurrentRoute());
		mListView.addHeaderView(mHeader);

		mListView.setParallaxImageView(mMapView);

		// Applied after TILE_SOURCE_IXBENIA_MAP, so the preferred source can replace it.
		MapUtils.setPreferredTileSource(this,mMapView);

		// The cast binds before the division, so the result is integer division. For example, a
		// distance of 12750.9 becomes 12750 and then 12.
		kmMarker = MapUtils.getDistanceMarker(mMapView, IxbeNia.getRouteTracking().getCurrentRoute().getLocations(), (int) IxbeNia.getRouteTracking().getCurrentRoute().getDistance() / 1000,true,16);

		for(Marker m:kmMarker)
		{
			mMapView.getOverlays().add(m);
		}

		mMapView.invalidate();
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case android.R.id.home:
				finish();
				return true;
			case R.id.route_fullscreen: {

				ViewGroup.LayoutParams params = mMapView.getLayoutParams();

				int listViewHeight = mListView.getHeight();

				// The first toggle records the normal header height so it can be restored later.
				if(mMapViewHeight == 0)
				{
					mMapViewHeight = mMapView.getHeight();
					mMapView.invalidate();
				}

				// A map already as tall as the list is shrunk back. Otherwise it grows to the list
				// height. While the map is enlarged, list touch handling is off and map scrolling
				// is on.
				if(mMapView.getHeight() == listViewHeight)
				{
					params.height = mMapViewHeight;
					mMapView.setLayoutParams(params);
					mMapView.requestLayout();
					mListView.setEnableTouchEvents(true);

					((ExtendedMapView)mMapView).setBoundingBoxEx(IxbeNia.getRouteTracking().getCurrentRoute().getBoundingBox());
					((ExtendedMapView)mMapView).setScrollingEnabled(false);

					mMapView.invalidate();
				}
				else
				{
					params.height = listViewHeight;
					mMapView.setLayoutParams(params);
					mMapView.requestLayout();
					mListView.setEnableTouchEvents(false);

					((ExtendedMapView)mMapView).setBoundingBoxEx(IxbeNia.getRouteTracking().getCurrentRoute().getBoundingBox());
					((ExtendedMapView)mMapView).setScrollingEnabled(true);

					mMapView.invalidate();
				}


				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		// Back navigation is ignored on this screen.
	}


	/**
	 * Appends nine fields in a fixed order. Callers clear the adapter first, or the fields would
	 * appear twice.
	 */
	public void populateData() {
		mListAdapter.add(new RouteSaveListAdapter.TitleField( IxbeNia.getRouteTracking().getCurrentRoute().getTitle(), getString(R.string.set_route_name), ""));

		// Pace is derived from route distance divided by route duration.
		mListAdapter.add(new RouteSaveListAdapter.DetailField(
				Utils.getFormattedTime( IxbeNia.getRouteTracking().getCurrentRoute().getDuration(), false, false),
				Utils.getPace(((IxbeNia.getRouteTracking().getCurrentRoute().getDistance() / IxbeNia.getRouteTracking().getCurrentRoute().getDuration()))),
				Utils.getFormattedDistance( IxbeNia.getRouteTracking().getCurrentRoute().getDistance(), false),
				Utils.getDistanceUnit( IxbeNia.getRouteTracking().getCurrentRoute().getDistance())
		));

		mListAdapter.add(new RouteSaveListAdapter.DescriptionField( IxbeNia.getRouteTracking().getCurrentRoute().getDescription(), getString(R.string.set_route_description), ""));


		// A horse id of -1 means no horse. The name stays empty when there is none or HorseManager
		// finds no match.
		int horseId = -1;
		String horseName = "";
		if ( IxbeNia.getRouteTracking().getCurrentRoute().getHorseId() != -1) {
			horseId =  IxbeNia.getRouteTracking().getCurrentRoute().getHorseId();
			Horse horse = HorseManager.findById(horseId);
			if (horse != null) {
				horseName = horse.getName();
			}
		}
		mListAdapter.add(new RouteSaveListAdapter.HorseField( getString(R.string.route_ride_with_label), horseId, getString(R.string.select_horse), horseName));

		mListAdapter.add(new RouteSaveListAdapter.RateField( getString(R.string.route_rating_label),  IxbeNia.getRouteTracking().getCurrentRoute().getRating()));

		mListAdapter.add(new RouteSaveListAdapter.TypeField(this,  getString(R.string.route_type_label), getString(R.string.route_select_item),  IxbeNia.getRouteTracking()
				.getCurrentRoute().getRouteTypeAsString(this)));

		mListAdapter.add(new RouteSaveListAdapter.ConditionField(this,  getString(R.string.route_condition_label), getString(R.string.route_select_item),  IxbeNia.getRouteTracking()
				.getCurrentRoute().getRouteConditionAsString(this)));

		mListAdapter.add(new RouteSaveListAdapter.GroundConditionField(this, getString(R.string.ground_condition_label), getString(R.string.route_select_item),  IxbeNia.getRouteTracking()
				.getCurrentRoute().getGroundConditionAsString(this)));

		// The Pink Ribbon field always starts with the value "false".
		mListAdapter.add(new RouteSaveListAdapter.PinkRibbonShareField(this, "Pink Ribbon", "false"));

		mListAdapter.notifyDataSetChanged();
	}

	private String saveMapScreenshot() {
		// create bitmap screen capture

		mMapView.setDrawingCacheEnabled(true);
		// A high-quality drawing cache of the map is built, and the finally block disables it
		// again.
		mMapView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		mMapView.buildDrawingCache(true);

		Bitmap bitmap = mMapView.getDrawingCache();
		// Doubles both sides without filtering. For example, 720x400 becomes 1440x800.
		bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 2, bitmap.getHeight() * 2, false);

		FileOutputStream fos = null;

		UUID uid = UUID.randomUUID();

		String fileName = uid.toString();

		// The fallback is a relative name made from a random UUID. It is used only when
		// generateTempImageFileName yields null or an empty string.
		File screenShot = new  File(fileName + ".jpg");

		String imgPath =	 IxbeNia.generateTempImageFileName();
		if (imgPath != null && !imgPath.equals("")) {
			screenShot = new  File(imgPath);

		}

		try {
			screenShot.createNewFile();

			fos = new FileOutputStream(screenShot);

			ByteArrayOutputStream bos= new ByteArrayOutputStream();
			// The image is compressed to JPEG at quality 100 in memory, then written to the file
			// in one call.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			byte[] by=bos.toByteArray();

			fos.write(by);

		} catch (FileNotFoundException e) {

			Log.e(TAG, e.toString());
			mMapView.setDrawingCacheEnabled(false);
			return "";
		} catch (Throwable throwable) {

			// Any other throwable propagates unchanged through rethrow. The finally block still
			// runs first.
			throw rethrow(throwable);
		} finally {
			// Runs on every path: it flushes and closes the stream if it was opened, and turns the
			// drawing cache off.
			try {
				if (fos != null) {
					fos.flush();
					fos.close();
				}
				mMapView.setDrawingCacheEnabled(false);
			} catch (IOException e) {
				Log.e(TAG, e.toString());
				mMapView.setDrawingCacheEnabled(false);
			}

		}


		// On success, returns the absolute path of the written file.
		return screenShot.getAbsolutePath();
	}

	private OverlayItem createItemOverlay(int resId, GeoPoint geoPoint) {
		// Title and snippet are left blank. The icon is centered on the point instead of anchored
		// at its bottom.
		OverlayItem overlayItem = new OverlayItem("", "", geoPoint);
		overlayItem.setMarker(getResources().getDrawable(resId));
		overlayItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
		return overlayItem;
	}

	private void initRouteOverlays(Route route) {

		de.ixbenia.model.Location start = route.getStartLocation();
		de.ixbenia.model.Location end = route.getEndLocation();

		// If either end is missing, no start or end icons are shown.
		if (start == null || end == null) {
			return;
		}
		List<OverlayItem> overlayItems = new ArrayList<OverlayItem>();

		// Positions come from the locations' E6 values rather than decimal degrees.
		overlayItems.add(createItemOverlay(R.drawable.route_start, new GeoPoint(start.getLatitudeE6(), start.getLongitudeE6())));
		overlayItems.add(createItemOverlay(R.drawable.route_end, new GeoPoint(end.getLatitudeE6(), end.getLongitudeE6())));

		// No gesture listener is passed, so the icons are display only.
		ItemizedIconOverlay itemsIconoverlay = new ItemizedIconOverlay(
				this, overlayItems, null);

		mMapView.getOverlays().add(itemsIconoverlay);
	}

	/** Rethrows any throwable unchanged without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased, so the throwable leaves as it is. The RuntimeException return
		// type only lets callers write "throw rethrow(t)".
		throw (T) thrown;
	}

}
