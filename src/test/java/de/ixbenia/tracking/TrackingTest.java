/*
 * Robolectric end-to-end tests that drive the app's timeline and planner screens and check what
 * they show, save and sync. Each test starts a local backend server and logs a user in through it,
 * then opens activities through tracked controllers. It feeds simulated GPS fixes and compass
 * events and asserts on view texts, dialogs, map overlays and saved data. Static tracking and
 * location state survives between tests in one JVM, so setUp and tearDown reset it through
 * newProcess, and the same reset simulates an app restart inside two tests.
 */
package de.ixbenia.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import de.ixbenia.AppTestSupport;
import de.ixbenia.IxbeNia;
import de.ixbenia.R;
import de.ixbenia.activities.BuyPremiumActivity;
import de.ixbenia.activities.DownloadMapActivity;
import de.ixbenia.activities.MapsActivity;
import de.ixbenia.activities.RoutePlanActivity;
import de.ixbenia.activities.RouteSaveActivity;
import de.ixbenia.activities.TimelineActivity;
import de.ixbenia.fragments.routes.RouteTrackingDashboard;
import de.ixbenia.model.RoutePlan;
import de.ixbenia.model.Waypoint;
import de.ixbenia.model.manager.PoiManager;
import de.ixbenia.model.manager.RouteManager;
import de.ixbenia.model.manager.RoutePlanManager;
import de.ixbenia.model.manager.UserManager;
import de.ixbenia.model.poi.Poi;
import de.ixbenia.model.route.Route;
import de.ixbenia.model.route.RouteTracking;
import de.ixbenia.utils.LocationManager.ExtendedLocationTracker;
import de.ixbenia.utils.MapUtils;
import de.ixbenia.utils.Utils;
import de.ixbenia.views.AccuracyOverlay;
import de.ixbenia.views.KmMarker;
import de.ixbenia.views.RoutePlanNavigationOverlay;
import de.ixbenia.views.SpeedOverlay;
import server.BackendServer;

/** Recording a ride, the dashboard, maps and points of interest, route planning and navigation. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class TrackingTest {

    /**
     * Starting fix of every ride; feed keeps the longitude fixed at LON, so all simulated movement
     * runs due north and distances follow from latitude alone (0.0005° ≈ 55.6 m).
     */
    private static final double LAT = 52.5;
    private static final double LON = 13.4;

    private BackendServer mServer;
    /**
     * Timestamp of the last simulated fix in milliseconds; feed advances it so consecutive fixes
     * are the given number of seconds apart.
     */
    private long mFixTime = 1_700_000_000_000L;
    /**
     * Controllers opened through track, destroyed in tearDown; a test that destroys one itself
     * removes it first so it is not torn down twice.
     */
    private final List<ActivityController<?>> mControllers = new ArrayList<>();

    @Before
    public void setUp() {
        // The server starts and the user store is cleared before newProcess, so the fresh location
        // tracker begins without a logged-in user.
        mServer = AppTestSupport.startServer();
        UserManager.clear();
        newProcess();
        Application app = RuntimeEnvironment.getApplication();
        // the device: location permission, GPS on, a compass, a media framework for R.raw sounds
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Enabling the GPS provider lets simulateLocation in feed reach the app's location
        // listeners.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // An orientation sensor must exist for the dashboard compass to register a listener that
        // sendSensorEventToListeners can reach.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        // Every sound gets a 500 ms duration and zero preparation delay, so players created for
        // R.raw sounds prepare at once and can reach STARTED or PLAYBACK_COMPLETED.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : mControllers) {
            // Pause, stop and destroy follow the real lifecycle order, so each activity can
            // unregister its listeners before the static state is reset.
            c.pause().stop().destroy();
        }
        // the process ends
        newProcess();
        UserManager.clear();
        RouteManager.clear();
        mServer.stop();
    }

    /**
     * A device starts the app in a new process; Robolectric keeps the app's static location and
     * tracking state between tests (and across the restart one test makes), so it is set back.
     */
    private static void newProcess() {
        try {
            // Each pair names a class and a static field; list fields are emptied in place and any
            // other field (or a null list) is set to null.
            for (Object[] f : new Object[][]{{ExtendedLocationTracker.class, "mListeners"}, {RouteTracking.class, "mListeners"},
                    {RouteTracking.class, "mSingleton"}, {IxbeNia.class, "routeTracking"}}) {
                Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
                field.setAccessible(true);
                if (field.get(null) instanceof List) {
                    ((List<?>) field.get(null)).clear();
                } else {
                    field.set(null, null);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Application app = RuntimeEnvironment.getApplication();
        // The old tracker is fetched before a new one is built, because its service updates and
        // broadcast receiver must be released first or they would keep delivering fixes to the
        // next test.
        ExtendedLocationTracker old = ExtendedLocationTracker.instance();
        if (old.mService != null) {
            old.mService.removeLocationUpdates();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(old.myReceiver);
        // A new tracker is built for the application, so the next activity binds to fresh state.
        new ExtendedLocationTracker(app);
        RoutePlanManager.setCurrentNavigationRoutePlan(null);
        RouteManager.clearSelectedRoute();
    }

    /** A call to the stand-in as the app, or another device of the user, makes it. */
    private String call(String path, String... form) throws Exception {
        // Requests authenticate with HTTP basic auth, sending the SHA-1 of the password the way
        // the app does.
        okhttp3.Request.Builder request = new okhttp3.Request.Builder().url(mServer.url() + path)
                .header("Authorization", okhttp3.Credentials.basic("rita@example.org", Utils.SHA1("geheim")));
        // Without form fields the request stays a GET; with them it becomes a form POST.
        if (form.length > 0) {
            okhttp3.FormBody.Builder body = new okhttp3.FormBody.Builder();
            // Fields come in name/value pairs, so form must have an even length; an odd count
            // would index past the end.
            for (int i = 0; i < form.length; i += 2) {
                body.add(form[i], form[i + 1]);
            }
            request.post(body.build());
        }
        // try-with-resources closes the response after its body is read as a string.
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(request.build()).execute()) {
            return response.body().string();
        }
    }

    /** Registers Rita, with premium until 2099 in her user data if asked, and logs her in. */
    private void login(boolean premium) throws Exception {
        String[] user = {"User[email]", "rita@example.org", "User[password]", Utils.SHA1("geheim"),
                "User[Profile][first_name]", "Rita", "User[Profile][last_name]", "Reiter",
                "User[Profile][premium_status]", "1", "User[Profile][premium_expiration]", "2099-12-31 00:00:00"};
        // The first 8 entries are email, password and names; 12 adds the two premium fields, so a
        // non-premium user is registered without any premium data.
        call("/users/.json", Arrays.copyOf(user, premium ? 12 : 8));
        AppTestSupport.login("rita@example.org", "geheim");
    }

    private TimelineActivity openTimeline() {
        // The location service binding must be in place before the timeline is set up, since the
        // screen connects to it while starting.
        AppTestSupport.bindLocationService();
        return track(Robolectric.buildActivity(TimelineActivity.class)).setup().get();
    }

    private <T extends Activity> ActivityController<T> track(ActivityController<T> controller) {
        mControllers.add(controller);
        return controller;
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // Fails fast if the app started a different activity than the test expects to drive next.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = track(Robolectric.buildActivity(type, intent)).setup().get();
        // Idling runs work the activity posted during setup, such as list loading and dialogs,
        // before the test inspects it.
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void feed(double lat, int seconds) {
        feed(lat, seconds, 8);
    }

    /** A GPS fix as the receiver reports it, seconds after the previous one. */
    private void feed(double lat, int seconds, float accuracy) {
        // Time and elapsed-realtime nanos come from the same clock value, so speed computed from
        // either gives the same result; e.g. 15 s between fixes adds 15000 ms.
        mFixTime += seconds * 1000L;
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(LON);
        fix.setAltitude(100);
        fix.setAccuracy(accuracy);
        fix.setTime(mFixTime);
        // Converts the same millisecond timestamp to nanoseconds.
        fix.setElapsedRealtimeNanos(mFixTime * 1_000_000L);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix);
        // Idling delivers the fix and any resulting UI updates before the caller asserts.
        idle();
    }

    /** What the media framework is handed for an R.raw sound. */
    private static DataSource sound(int raw) {
        // A raw resource appears to the media framework as an android.resource URI of the package
        // name and resource id, which is how played sounds are compared below.
        return DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + raw);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The open dialog with that message (the timeline may open others at its start). */
    private static AlertDialog shownDialog(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only showing AlertDialogs are matched, by message text; otherwise an AssertionError
            // names the missing message.
            if (d.isShowing() && d instanceof AlertDialog && message.equals(shadowOf((AlertDialog) d).getMessage().toString())) {
                return (AlertDialog) d;
            }
        }
        throw new AssertionError("no dialog: " + message);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void tap(MapView map, float x, float y, long holdMillis) {
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // holdMillis separates down and up, so 1000 ms gives a held press on the map and 0 a quick
        // tap; the final one-second idle lets delayed gesture callbacks and dialogs run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMillis, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The texts an overlay draws on the map. */
    private static String drawn(Overlay overlay, MapView map) {
        // The bitmap matches the map's size so the projection maps points onto the canvas as on
        // screen.
        Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
        overlay.draw(canvas, map.getProjection());
        // The legacy canvas shadow records drawn texts; it is only available because the class
        // runs in legacy graphics mode.
        ShadowLegacyCanvas shadow = Shadow.extract(canvas);
        StringBuilder text = new StringBuilder();
        // Texts are joined with newlines so callers can search for one label with contains.
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            text.append(shadow.getDrawnTextEvent(i).text).append('\n');
        }
        return text.toString();
    }

    private static <T> List<T> overlays(MapView map, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Overlay o : map.getOverlays()) {
            if (type.isInstance(o)) {
                found.add(type.cast(o));
            }
        }
        return found;
    }

    /** Whether the map shows an icon at the point of interest. */
    private static boolean shownOnMap(MapView map, Poi poi) {
        for (ItemizedIconOverlay<?> o : overlays(map, ItemizedIconOverlay.class)) {
            // Only single-item icon overlays count, and the item must sit exactly at the point of
            // interest.
            if (o.size() == 1 && poi.getGeoPoint().equals(o.getItem(0).getPoint())) {
                return true;
            }
        }
        return false;
    }

    /** The menu's second entry, "Navigation". */
    private static void openNavigation(TimelineActivity timeline) {
        shadowOf((ListView) timeline.findViewById(R.id.main_menue)).performItemClick(1);
        idle();
    }

    @Test
    public void recordARideWithPauseAndContinueItAtTheNextStart() throws Exception {
        login(false);
        TimelineActivity timeline = openTimeline();
        shadowOf(timeline).clickMenuItem(R.id.action_new_ride);
        // The ride menu item is clicked first so the start button acts on a new ride.
        timeline.findViewById(R.id.start_tracking_button).performClick();
        idle();
        // Four fixes 15 s apart, each 0.0005° further north, form three legs.
        for (int i = 0; i < 4; i++) {
            feed(LAT + i * 0.0005, 15);
        }
        // three legs of 55.6 m, each in 15 s
        assertEquals("167 m", text(timeline, R.id.distance_text));
        // 55.6 m in 15 s is about 3.71 m/s, or 13.35 in km/h.
        assertEquals("13.35", text(timeline, R.id.speed_text));

        // While paused a fix 0.0015° further on arrives, but the distance must not grow.
        timeline.findViewById(R.id.pause_tracking_button).performClick();
        idle();
        feed(LAT + 0.002, 15);
        assertEquals("167 m", text(timeline, R.id.distance_text));

        // The app is closed during the pause; the next start offers the unfinished ride.
        mControllers.remove(0).pause().stop().destroy();
        newProcess();
        timeline = openTimeline();
        // After the restart the timeline opens an offer to continue the unfinished ride,
        // identified by its message text.
        AlertDialog offer = shownDialog(timeline.getString(R.string.unfinished_track_dialog_text));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("167 m", text(timeline, R.id.distance_text));

        timeline.findViewById(R.id.resume_tracking_button).performClick();
        idle();
        // the first fix of the new process has no fix before it, so one leg of 55.6 m is added
        feed(LAT + 0.002, 15);
        feed(LAT + 0.0025, 15);
        // Four legs of about 55.6 m round to 223 m.
        assertEquals("223 m", text(timeline, R.id.distance_text));

        timeline.findViewById(R.id.end_tracking_button).performClick();
        // Item 0 of the end-ride choice finishes the ride and leads to the save screen.
        shadowOf(dialog()).clickOnItem(0);
        TimelineActivity host = timeline;
        // The save screen opens asynchronously, so the test polls until a started activity
        // appears.
        AppTestSupport.waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        assertEquals(RouteSaveActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        Route ride = IxbeNia.getRouteTracking().getCurrentRoute();
        assertTrue(ride.isFinished());
        // Six fixes: four before the pause and two after resuming; the one fed during the pause is
        // not counted.
        assertEquals(6, ride.getLocationsCount());
        assertFalse(RouteManager.hasUnfinishedTrack());
    }

    @Test
    public void savingARideWithoutStorageAsksAndOpensTheSaveScreenOnceGranted() throws Exception {
        // Storage permission is denied, so ending the ride must request it instead of opening the
        // save screen.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        login(false);
        TimelineActivity timeline = openTimeline();
        shadowOf(timeline).clickMenuItem(R.id.action_new_ride);
        timeline.findViewById(R.id.start_tracking_button).performClick();
        idle();
        for (int i = 0; i < 3; i++) {
            feed(LAT + i * 0.0005, 15);
        }
        timeline.findViewById(R.id.end_tracking_button).performClick();
        shadowOf(dialog()).clickOnItem(0);
        AppTestSupport.waitFor(() -> shadowOf(timeline).getLastRequestedPermission() != null);
        // The dashboard requests the permission with request code 1993, and the test answers under
        // the same code below.
        assertEquals(1993, shadowOf(timeline).getLastRequestedPermission().requestCode);
        // Consumes the intent the permission request started, so the next started activity read
        // below is the save screen.
        shadowOf(timeline).getNextStartedActivity(); // the host's permission prompt

        // Granting through the activity's result callback is what must resume the save flow.
        timeline.onRequestPermissionsResult(1993, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult save = shadowOf(timeline).getNextStartedActivityForResult();
        assertEquals(RouteSaveActivity.class.getName(), save.intent.getComponent().getClassName());
        // The save screen is started for a result with the dashboard's request code, so the
        // dashboard gets the outcome back.
        assertEquals(RouteTrackingDashboard.SAVE_ROUTE_DIALOG_REQUEST_CODE, save.requestCode);
    }

    @Test
    public void dashboardShowsPositionAndCompassAndTheMapSpeedLegendAndKilometres() throws Exception {
        login(true);
        TimelineActivity timeline = openTimeline();
        timeline.findViewById(R.id.start_tracking_button).performClick();
        idle();
        feed(LAT, 15);
        // 52.5° is 52°30' and 13.4° is 13°24'; the east hemisphere is shown as O.
        assertEquals("52°30'0\"N, 13°24'0\"O", text(timeline, R.id.bearing_location_text));
        // The position lies in UTM zone 33U, which covers 12°–18° east.
        assertEquals("33U 391391 5817855", text(timeline, R.id.bearing_utm_text));
        assertEquals("100 m ü. NN", text(timeline, R.id.bearing_height_text));

        SensorManager sensors = (SensorManager) timeline.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION)).setValues(new float[]{225f, 0f, 0f}).build());
        assertEquals("225° SW", text(timeline, R.id.bearing_text));

        openNavigation(timeline);
        MapView map = timeline.findViewById(R.id.mapview);
        // A premium user gets the speed legend overlay, whose drawn labels include the "bis 50%"
        // band.
        assertTrue(drawn(overlays(map, SpeedOverlay.class).get(0), map).contains("bis 50%"));
        feed(LAT + 0.0005, 15);
        // Fifteen fixes 30 s apart, each 0.0015° (about 167 m) further north.
        for (int i = 1; i <= 15; i++) {
            feed(LAT + 0.0005 + i * 0.0015, 30);
        }
        List<KmMarker> markers = overlays(map, KmMarker.class);
        // The test expects two kilometre markers on the map, the first at the fix 0.005° north of
        // the start.
        assertEquals(2, markers.size());
        assertEquals(LAT + 0.0005 + 3 * 0.0015, markers.get(0).getPosition().getLatitude(), 1e-9);
    }

    @Test
    public void addTheStableOnTheMapsScreenAndChooseTileSources() throws Exception {
        login(false);
        TimelineActivity timeline = openTimeline();
        shadowOf(timeline).clickMenuItem(R.id.maps_settings);
        MapsActivity maps = start(MapsActivity.class, shadowOf(timeline).getNextStartedActivity());
        ListView list = maps.findViewById(R.id.listView);
        // The second entry of the maps list opens the map download screen.
        shadowOf(list).performItemClick(1);
        DownloadMapActivity download = start(DownloadMapActivity.class, shadowOf(maps).getNextStartedActivity());
        // Without a stable yet the download screen shows a toast asking for one.
        assertEquals(download.getString(R.string.download_map_no_stable), ShadowToast.getTextOfLatestToast());

        MapView downloadMap = download.findViewById(R.id.mapView);
        // The point under the press is read from the projection before the press, so the stored
        // stable can be compared with it.
        GeoPoint pressed = (GeoPoint) downloadMap.getProjection().fromPixels(160, 200);
        // A one-second hold on the download map places the stable at the pressed point.
        tap(downloadMap, 160, 200, 1000);
        Poi stable = PoiManager.findStablePoiByUser(null);
        assertEquals(pressed.getLatitude(), stable.getLatitude(), 1e-9);
        // The stable is saved locally first and uploaded in the background, so the test waits for
        // the sync flag before asking the server.
        AppTestSupport.waitFor(() -> PoiManager.findStablePoiByUser(null).isSynced());
        assertTrue(call("/point_of_interests/.json").contains(stable.getUUID()));

        openNavigation(timeline);
        MapView map = timeline.findViewById(R.id.mapview);
        assertTrue(shownOnMap(map, stable));

        timeline.findViewById(R.id.toggle_map_source_layout).performClick();
        // Item 1 of the source dialog selects the outdoor tiles.
        shadowOf(dialog()).clickOnItem(1);
        assertEquals(MapUtils.TILE_SOURCE_NAME_IXBENIA_OUTDOORS, map.getTileProvider().getTileSource().name());
        // Without the map subscription the Wanderreitkarte comes from its free server only.
        timeline.findViewById(R.id.toggle_map_source_layout).performClick();
        // Item 2 selects the riding-map tiles; without a subscription the map caps zoom at 16.
        shadowOf(dialog()).clickOnItem(2);
        assertEquals(MapUtils.TILE_SOURCE_WANDERREITKARTE, map.getTileProvider().getTileSource());
        assertEquals(16, map.getMaxZoomLevel(), 0);
    }

    @Test
    public void aStableSavedOnAnotherDeviceIsLoadedAndShown() throws Exception {
        login(false);
        // The point of interest is posted straight to the server as another device would, with
        // type 0 for a stable.
        call("/point_of_interests/.json", "data[PointOfInterest][uuid]", "stall-vom-tablet",
                "data[PointOfInterest][type]", "0", "data[PointOfInterest][title]", "Stall",
                "data[PointOfInterest][latitude]", "52.51", "data[PointOfInterest][longitude]", "13.38",
                "data[PointOfInterest][altitude]", "40.0", "data[PointOfInterest][created]", "2024-05-01 10:00:00");

        TimelineActivity timeline = openTimeline();
        // The timeline loads points of interest from the server in the background, so the test
        // polls until the stable exists locally.
        AppTestSupport.waitFor(() -> PoiManager.findStablePoiByUser(null) != null);
        Poi stable = PoiManager.findStablePoiByUser(null);
        assertEquals("stall-vom-tablet", stable.getUUID());
        openNavigation(timeline);
        assertTrue(shownOnMap(timeline.findViewById(R.id.mapview), stable));
    }

    @Test
    public void planARouteOnTheMapReorderDeleteSaveAndFindItAgain() throws Exception {
        login(true);
        TimelineActivity timeline = openTimeline();
        openNavigation(timeline);
        timeline.findViewById(R.id.routes_layout).performClick();
        timeline.findViewById(R.id.routes_planner_layout).performClick();
        RoutePlanActivity planner = start(RoutePlanActivity.class, shadowOf(timeline).getNextStartedActivity());
        // Confirms the dialog the planner opens when it starts.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        MapView map = planner.findViewById(R.id.mapview);
        String[] names = {"Stall", "See", "Wald"};
        for (int i = 0; i < names.length; i++) {
            // Three quick taps at x = 60, 140 and 220 each open a naming dialog for a new
            // waypoint.
            tap(map, 60 + i * 80, 150, 0);
            AlertDialog ask = dialog();
            ((EditText) ask.findViewById(R.id.waypoint_name)).setText(names[i]);
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        assertEquals(3, planner.getCurrentRoutePlan().getWaypoints().size());

        shadowOf(planner).clickMenuItem(R.id.route_plan_waypoints);
        idle();
        RecyclerView rows = planner.findViewById(R.id.recyclerView);
        View first = rows.getChildAt(0);
        View handle = first.findViewById(R.id.handle);
        // The drag starts at the centre of the first row's handle; the handle's top is added to
        // the row's top to get coordinates inside the list.
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float y = first.getTop() + handle.getTop() + handle.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Four moves of 0.4 row heights each drag the first row down by 1.6 rows, which places it
        // after the second; intermediate moves let the touch helper follow.
        for (int step = 1; step <= 4; step++) {
            rows.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, MotionEvent.ACTION_MOVE, x, y + step * first.getHeight() * 0.4f, 0));
            idle();
        }
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + first.getHeight() * 1.6f, 0));
        idle();
        // The order becomes See, Stall, Wald.
        assertEquals("See", planner.getCurrentRoutePlan().getWaypoints().get(0).getTitle());

        // Long-clicking the third row (Wald) asks whether to delete it; confirming removes it.
        rows.getChildAt(2).performLongClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        shadowOf(planner).clickMenuItem(R.id.route_plan_save);
        // The save dialog reuses the waypoint name field for the plan title.
        AlertDialog ask = dialog();
        ((EditText) ask.findViewById(R.id.waypoint_name)).setText("Seerunde");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // after a restart the plan is listed with its waypoints in their new order
        newProcess();
        RoutePlanActivity again = track(Robolectric.buildActivity(RoutePlanActivity.class)).setup().get();
        idle();
        ListView plans = again.findViewById(R.id.search_results);
        shadowOf(plans).populateItems();
        // Footer rows are subtracted so only saved plans are counted.
        assertEquals(1, plans.getAdapter().getCount() - plans.getFooterViewsCount());
        RoutePlan saved = (RoutePlan) plans.getItemAtPosition(0);
        assertEquals("Seerunde", saved.getTitle());
        assertEquals(2, saved.getWaypoints().size());
        assertEquals("See", saved.getWaypoints().get(0).getTitle());
        assertEquals("Stall", saved.getWaypoints().get(1).getTitle());
    }

    @Test
    public void navigateASavedPlanWhileRiding() throws Exception {
        login(true);
        RoutePlan plan = new RoutePlan();
        plan.setTitle("Zum See");
        Waypoint lake = new Waypoint();
        lake.setTitle("See");
        // The lake lies 0.009° north of the start, about 1.00 km at bearing 0°.
        lake.setLatitude(LAT + 0.009);
        lake.setLongitude(LON);
        plan.getWaypoints().add(lake);
        RoutePlanManager.save(plan);

        TimelineActivity timeline = openTimeline();
        openNavigation(timeline);
        timeline.findViewById(R.id.routes_layout).performClick();
        timeline.findViewById(R.id.routes_planner_layout).performClick();
        // the planner covers the timeline until it finishes
        ActivityController<?> under = mControllers.get(0);
        under.pause().stop();
        RoutePlanActivity planner = start(RoutePlanActivity.class, shadowOf(timeline).getNextStartedActivity());
        ListView plans = planner.findViewById(R.id.search_results);
        shadowOf(plans).populateItems();
        plans.getChildAt(0).performClick();
        idle();
        shadowOf(planner).clickMenuItem(R.id.route_plan_navigate);
        // The planner is the last controller; destroying it and restarting the timeline mimics
        // returning after the navigate action.
        mControllers.remove(mControllers.size() - 1).pause().stop().destroy();
        under.restart().start().resume();
        idle();

        List<MediaPlayer> sounds = new ArrayList<>();
        // Every media player the app creates from here on is collected, so played sounds can be
        // counted.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(player));
        timeline.findViewById(R.id.start_tracking_button).performClick();
        idle();
        MapView map = timeline.findViewById(R.id.mapview);
        assertEquals("Zum See", text(timeline, R.id.planned_route_info_title));
        // The first fix has 40 m accuracy, which shows one accuracy overlay; the next fix at 8 m
        // removes it.
        feed(LAT, 15, 40);
        assertTrue(drawn(overlays(map, RoutePlanNavigationOverlay.class).get(0), map).contains("1.00 km, 0°"));
        assertEquals(1, overlays(map, AccuracyOverlay.class).size());
        feed(LAT + 0.0005, 15);
        assertTrue(overlays(map, AccuracyOverlay.class).isEmpty());
        feed(LAT + 0.0025, 30);
        // From 0.0025° north, 0.0065° remain, about 723 m.
        assertTrue(drawn(overlays(map, RoutePlanNavigationOverlay.class).get(0), map).contains("723 m, 0°"));
        feed(LAT + 0.0085, 60);
        // At 0.0089° north only about 11 m remain, close enough for the waypoint to count as
        // reached, which ends navigation.
        feed(LAT + 0.0089, 15);
        assertEquals(timeline.getString(R.string.route_planning_reached_waypoint), ShadowToast.getTextOfLatestToast());
        assertNull(RoutePlanManager.getCurrentNavigationRoutePlan());
        assertTrue(overlays(map, RoutePlanNavigationOverlay.class).isEmpty());
        // Two announcements are expected during this ride, in the order checked below.
        assertEquals(2, sounds.size());
        assertEquals(sound(R.raw.sieben), shadowOf(sounds.get(0)).getDataSource());
        assertEquals(sound(R.raw.hundert), shadowOf(sounds.get(1)).getDataSource());
        for (MediaPlayer played : sounds) {
            // A 500 ms sound may have finished by now, so either state counts as played.
            assertTrue(EnumSet.of(ShadowMediaPlayer.State.STARTED, ShadowMediaPlayer.State.PLAYBACK_COMPLETED)
                    .contains(shadowOf(played).getState()));
        }
    }

    @Test
    public void routePlanningAndTheSpeedLegendNeedPremium() throws Exception {
        login(false);
        TimelineActivity timeline = openTimeline();
        openNavigation(timeline);
        MapView map = timeline.findViewById(R.id.mapview);
        // A non-premium user gets no speed legend on the map.
        assertTrue(overlays(map, SpeedOverlay.class).isEmpty());
        timeline.findViewById(R.id.routes_layout).performClick();
        timeline.findViewById(R.id.routes_planner_layout).performClick();
        // Opening the planner without premium starts the premium purchase screen instead.
        assertEquals(BuyPremiumActivity.class.getName(), shadowOf(timeline).getNextStartedActivity().getComponent().getClassName());
    }
}
