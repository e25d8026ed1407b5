/*
 * Robolectric tests of routes and statistics against the backend server. They cover own and
 * friends' route lists, the route detail and its saved edits, saving a just-tracked ride, GPX
 * import from another app and from the routes screen, deletion, the portal route lists and the
 * statistics screen. setUp clears the static managers, starts the server, binds the location
 * service and logs in one user. call sends requests to the server as a given user; ride stores
 * finished rides locally, and postRoute uploads rides to the server. Portal tests also start a
 * small local HttpServer in mPortal, which tearDown stops.
 */
package de.ixbenia.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import de.ixbenia.AppTestSupport;
import de.ixbenia.IxbeNia;
import de.ixbenia.R;
import de.ixbenia.activities.GPSiesRouteDetailActivity;
import de.ixbenia.activities.RouteDetailAndEditActivity;
import de.ixbenia.activities.RouteImportActivity;
import de.ixbenia.activities.RouteSaveActivity;
import de.ixbenia.activities.RoutesActivity;
import de.ixbenia.activities.StatisticRoutesActivity;
import de.ixbenia.activities.TimelineActivity;
import de.ixbenia.fragments.routes.GPSiesRouteOverviewFragment;
import de.ixbenia.fragments.routes.KnhsRoutesFragment;
import de.ixbenia.model.Location;
import de.ixbenia.model.manager.HorseManager;
import de.ixbenia.model.manager.RouteManager;
import de.ixbenia.model.manager.UserManager;
import de.ixbenia.model.route.Route;
import de.ixbenia.utils.Utils;
import server.BackendServer;

/** Routes and statistics against the stand-in: lists, detail, saving a ride, GPX import, deleting, portal. */
@RunWith(RobolectricTestRunner.class)
public class RoutesTest {

    /**
     * The account every test logs in with; call authenticates with the same password setUp
     * registers.
     */
    static final String ME = "rita@example.org";

    private BackendServer mServer;
    /**
     * Null unless a test started the portal, which tearDown checks.
     */
    private HttpServer mPortal;

    @Before
    public void setUp() throws Exception {
        // the managers' lists are static and outlive a test's application
        UserManager.clear();
        // Horses and portal routes are held statically too.
        HorseManager.clear();
        RouteManager.clearGPSiesRoutes();
        mServer = AppTestSupport.startServer();
        AppTestSupport.bindLocationService();
        AppTestSupport.registerUser(ME, "secret");
        AppTestSupport.login(ME, "secret");
    }

    @After
    public void tearDown() {
        mServer.stop();
        if (mPortal != null) {
            // stop(0) closes the portal without waiting for open exchanges.
            mPortal.stop(0);
        }
    }

    /** A call to the stand-in as a user of the app sends it. */
    private static String call(String method, String path, String email, okhttp3.RequestBody body) {
        // Uses IxbeNia.SERVER_URL, the address the app itself uses, with basic auth of the e-mail
        // and the SHA1 of the password; body is null for GET.
        try (okhttp3.Response r = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().method(method, body)
                .url(IxbeNia.SERVER_URL + path).header("Authorization", okhttp3.Credentials.basic(email, Utils.SHA1("secret")))
                .build()).execute()) {
            return r.body().string();
        } catch (Exception e) {
            // Any failure becomes an AssertionError, so callers and waitFor lambdas need no
            // checked exceptions.
            throw new AssertionError(e);
        }
    }

    private static okhttp3.RequestBody form(String key, Object value) {
        // The value becomes text by string concatenation, so an int id is sent in decimal form.
        return new okhttp3.FormBody.Builder().add(key, "" + value).build();
    }

    private static String serverRoutes() {
        // The user's routes on the server as JSON array text; tests compare it to "[]" when none
        // are left.
        return call("GET", "/v2/routes.json", ME, null);
    }

    /** A ride with three points, uploaded as the app sends it (e.g. from another phone). */
    private static void postRoute(String email, String title, String created) throws Exception {
        JSONArray points = new JSONArray();
        for (int i = 0; i < 3; i++) {
            // Points 0.001° of latitude apart (about 111 m) and one second apart; order is sent as
            // a string.
            points.put(new JSONObject().put("latitude", 51 + i * 0.001).put("longitude", 9.0).put("altitude", 80)
                    .put("timestamp", 1000L * i).put("order", "" + i));
        }
        // distance 222 and duration 120 are sent as strings, matching the two 111 m steps; a new
        // UUID per call keeps routes with equal titles apart.
        JSONObject route = new JSONObject().put("uuid", Utils.generateUUID()).put("title", title).put("distance", "222.0")
                .put("duration", "120").put("created", created).put("Location", points).put("User", new JSONObject());
        // PUT with a JSON body wrapping the route in a Route object.
        call("PUT", "/routes/add.json", email, okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"),
                new JSONObject().put("Route", route).toString()));
    }

    /** A finished ride stored as the tracker stores it: points 111 m apart, step seconds apart. */
    private static Route ride(String title, int points, int step, long created) {
        Route route = RouteManager.createRoute();
        route.setTitle(title);
        route.setCreated(new Date(created));
        for (int i = 0; i < points; i++) {
            // Each point is 0.001° further north and step seconds later, so n points give
            // (n−1)·111 m in (n−1)·step s; for example, 5 points with step 60 give 444 m in 240 s.
            route.addLocation(new Location(52.0 + i * 0.001, 9.0, 100, created + i * step * 1000L));
        }
        // Distance and duration are derived from the points; the route is then finished and saved,
        // so managers and screens find it by its DB id.
        route.postCalculateStats();
        route.setFinished(true);
        route.saveAndRegister();
        return route;
    }

    /** The list the chosen tab shows. */
    private static ListView list(RoutesActivity activity) {
        // Idles first so that a tab click has put its fragment in place; the fragment container
        // and its list share the id search_results.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.search_results).getView()
                .findViewById(R.id.search_results);
    }

    /** Row i as the list's adapter draws it (header and footer left aside). */
    private static View row(ListView list, int i) {
        ListAdapter a = list.getAdapter();
        // A HeaderViewListAdapter is unwrapped, so i counts data rows only; a plain adapter is
        // used as it is.
        a = a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
        return a.getView(i, null, list);
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.route_title)).getText().toString();
    }

    /** The view viewId in the route's fields list. */
    private static View field(ListView fields, int viewId) {
        // Walks rows from 0 with no upper bound, so viewId must exist in some row of the list.
        for (int i = 0; ; i++) {
            View v = row(fields, i);
            if (v != null && v.findViewById(viewId) != null) {
                return v.findViewById(viewId);
            }
        }
    }

    /** Leaves the save mode as the user does, with Back. */
    private static void leaveActionMode(Activity activity) {
        // Down and up are both dispatched, as a key press produces them; the screen reacts to Back
        // by saving, as the tests check.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Idling lets the save that Back started run on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ownRoutesFromTheNavigationAreListedNewestFirstAndOpenWithTheirPoints() throws Exception {
        // The second route is created a day later, so a newest-first list shows it first.
        postRoute(ME, "Feldweg", "2024-05-01 10:00:00");
        postRoute(ME, "Waldrunde", "2024-05-02 10:00:00");
        RoutesActivity activity = openRoutesFromTheNavigation();
        // Waits until the app has fetched both routes from the server.
        AppTestSupport.waitFor(() -> RouteManager.getFinishedRoutes().size() == 2);
        activity.findViewById(R.id.my_tracks_layout).performClick();
        ListView list = list(activity);
        // Titles are joined into one string, so one assertion shows the whole order.
        assertEquals("Waldrunde, Feldweg", title(row(list, 0)) + ", " + title(row(list, 1)));
        row(list, 0).performClick();
        AppTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The started intent names the route by its DB id under RouteId; 0 if it is missing.
        Route route = RouteManager.findByDBId(shadowOf(activity).getNextStartedActivity().getIntExtra("RouteId", 0));
        // The opened route carries the three posted points.
        assertEquals("Waldrunde 3", route.getTitle() + " " + route.getLocationsCount());
    }

    @Test
    public void routeDetailShowsTheRouteAndSavesEditedFields() throws Exception {
        Route route = ride("Waldrunde", 5, 60, System.currentTimeMillis());
        RouteDetailAndEditActivity detail = Robolectric.buildActivity(RouteDetailAndEditActivity.class,
                new Intent().putExtra("RouteId", route.getDBId())).setup().get();
        assertEquals("Waldrunde", detail.getTitle().toString());
        ListView fields = detail.findViewById(R.id.route_detail);
        org.osmdroid.views.MapView map = fields.findViewById(R.id.layout_header_map);
        // The route detail's header map has at least four overlays.
        assertTrue(map.getOverlays().size() >= 4);

        ((EditText) field(fields, R.id.route_save_title)).setText("Waldrunde am See");
        ((EditText) field(fields, R.id.route_description)).setText("Schattig");
        ((android.widget.RatingBar) field(fields, R.id.route_save_rating_bar)).setRating(4);
        leaveActionMode(detail);
        assertTrue(detail.isFinishing());
        // The edits reach the server after Back; the upload is polled.
        AppTestSupport.waitFor(() -> serverRoutes().contains("Waldrunde am See"));
        // The first entry of the server's list is this route, the only one stored there.
        JSONObject stored = new JSONArray(serverRoutes()).getJSONObject(0).getJSONObject("Route");
        assertEquals("Schattig 4", stored.getString("description") + " " + stored.getString("rating"));

        // a route that is gone closes the screen
        assertTrue(Robolectric.buildActivity(RouteDetailAndEditActivity.class,
                new Intent().putExtra("RouteId", route.getDBId() + 1)).setup().get().isFinishing());
    }

    /** The ride the tracker just stopped: four points 55 m apart. */
    private static RouteSaveActivity saveScreenAfterRide() {
        // Starts a new track and feeds four GPS fixes 0.0005° apart, each with the fix before it;
        // the first gets null.
        IxbeNia.getRouteTracking().newTrack();
        android.location.Location last = null;
        for (int i = 0; i < 4; i++) {
            android.location.Location l = new android.location.Location("gps");
            l.setLatitude(52.0 + i * 0.0005);
            l.setLongitude(9.0);
            IxbeNia.getRouteTracking().addLocation(last, l);
            last = l;
        }
        return Robolectric.buildActivity(RouteSaveActivity.class).setup().get();
    }

    @Test
    public void finishedRideIsSavedWithItsNameAndUploaded() throws Exception {
        RouteSaveActivity save = saveScreenAfterRide();
        ((EditText) field(save.findViewById(R.id.route_detail), R.id.route_save_title)).setText("Abendritt");
        leaveActionMode(save);
        // Back with a title saves the ride and sets result OK.
        assertEquals(Activity.RESULT_OK, shadowOf(save).getResultCode());
        AppTestSupport.waitFor(() -> serverRoutes().contains("Abendritt"));
        // The route id comes from the first entry of the server's list.
        int id = new JSONArray(serverRoutes()).getJSONObject(0).getJSONObject("Route").getInt("id");
        String stored = call("GET", "/routes/view/" + id + ".json", ME, null);
        // The server's copy must hold all four tracked points.
        assertEquals(4, new JSONObject(stored).getJSONObject("Route").getJSONArray("Location").length());
    }

    @Test
    public void rideWithoutNameIsNotSaved() throws Exception {
        RouteSaveActivity save = saveScreenAfterRide();
        ((EditText) field(save.findViewById(R.id.route_detail), R.id.route_save_title)).setText("");
        leaveActionMode(save);
        // An empty title makes Back show a dialog asking for a title instead of saving.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bitte gib einen Titel für deinen Ritt an.", shadowOf(alert).getTitle().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Dismissing the dialog keeps the screen open, the current route unfinished and the
        // server's list empty.
        assertFalse(save.isFinishing());
        assertFalse(IxbeNia.getRouteTracking().getCurrentRoute().isFinished());
        assertEquals("[]", serverRoutes());
    }

    private static Uri file(String name, String text) throws Exception {
        // Writes the text as UTF-8 into the app's cache directory, replacing any file of that
        // name, and returns its file URI.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return Uri.fromFile(f);
    }

    /** Two track points and a route point, after a byte order mark as some tools write it. */
    private static final String GPX = "\uFEFF<?xml version=\"1.0\" encoding=\"UTF-8\"?><gpx version=\"1.1\" "
            + "xmlns=\"http://www.topografix.com/GPX/1/1\"><metadata><name>Heideweg</name></metadata><trk><trkseg>"
            + "<trkpt lat=\"53.0\" lon=\"10.0\"><ele>40</ele></trkpt><trkpt lat=\"53.01\" lon=\"10.0\"><ele>42</ele></trkpt>"
            + "</trkseg></trk><rte><rtept lat=\"53.02\" lon=\"10.0\"/></rte></gpx>";

    /** GPX import is for premium users; premium as a purchase sets it. */
    private static void buyPremium() {
        // Sets the current user's premium expiry one year ahead, locally only; nothing is sent to
        // the server.
        UserManager.getCurrentUser().getProfile().setPremiumExpirationDate(Utils.addYearsToDate(new Date(), 1));
    }

    /** Opens a file as another app does: a VIEW intent that the system resolves to the importer. */
    private static RouteImportActivity openFromOtherApp(Uri uri) {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/gpx+xml");
        // Resolving the intent first shows that the manifest routes a VIEW of this MIME type to
        // the importer, before the importer is built from the same intent.
        assertEquals(RouteImportActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, 0).activityInfo.name);
        return Robolectric.buildActivity(RouteImportActivity.class, view).setup().get();
    }

    /** What the importer starts half a second after its work: the app. */
    private static Intent appStartedBy(RouteImportActivity importer) {
        AppTestSupport.waitFor(() -> {
            // Each poll advances the main looper by 100 ms, so the importer's delayed start falls
            // due after a few polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(importer).peekNextStartedActivity() != null;
        });
        return shadowOf(importer).getNextStartedActivity();
    }

    @Test
    public void gpxOpenedFromAnotherAppBecomesARouteWithItsPoints() throws Exception {
        buyPremium();
        RouteImportActivity importer = openFromOtherApp(file("heide.gpx", GPX));
        AppTestSupport.waitFor(() -> RouteManager.getDownloadedRoutes().size() == 1);
        Route route = RouteManager.getDownloadedRoutes().get(0);
        assertEquals("Heideweg", route.getTitle());
        // 2224 m ± 5: the points step 0.01° of latitude twice, about 1112 m each.
        assertEquals(2224, route.getDistance(), 5);
        // Points are loaded into the route before they are counted.
        RouteManager.loadRouteLocations(route, null, true);
        assertEquals(3, route.getLocationsCount());
        // the route point comes after the track's points
        assertEquals(53.02, route.getLocations().get(2).getLatitude(), 1e-9);
        // After importing, the importer starts the app's main entry.
        assertEquals(Intent.ACTION_MAIN, appStartedBy(importer).getAction());
    }

    @Test
    public void fileThatIsNotGpxEndsInTheErrorPathWithoutRoute() throws Exception {
        buyPremium();
        // A file named .gpx but holding HTML: the importer still starts the app, but no route is
        // stored.
        RouteImportActivity importer = openFromOtherApp(file("notiz.gpx", "<html><body>Kein GPX</body></html>"));
        assertEquals(Intent.ACTION_MAIN, appStartedBy(importer).getAction());
        assertEquals(0, RouteManager.getDownloadedRoutes().size());
    }

    @Test
    public void gpxImportedOnTheRoutesScreenShowsInTheDownloads() throws Exception {
        buyPremium();
        RoutesActivity activity = Robolectric.buildActivity(RoutesActivity.class).setup().get();
        activity.findViewById(R.id.import_tracks_layout).performClick();
        // The import row starts a file picker for a result; the test answers it with the GPX file.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(file("heide.gpx", GPX)));
        AppTestSupport.waitFor(() -> RouteManager.getDownloadedRoutes().size() == 1);
        // The local tab lists downloaded routes, where the import appears.
        activity.findViewById(R.id.local_tracks_layout).performClick();
        assertEquals("Heideweg", title(row(list(activity), 0)));
        Route route = RouteManager.getDownloadedRoutes().get(0);
        RouteManager.loadRouteLocations(route, null, true);
        assertEquals(53.02, route.getLocations().get(2).getLatitude(), 1e-9);
    }

    @Test
    public void deletedRouteIsRemovedHereAndOnTheServer() {
        Route route = ride("Waldrunde", 5, 60, System.currentTimeMillis());
        // The route is uploaded and awaited on the server first, so the deletion must remove it
        // there too.
        RouteManager.uploadRouteToServer(route);
        AppTestSupport.waitFor(() -> serverRoutes().contains("Waldrunde"));
        RoutesActivity activity = Robolectric.buildActivity(RoutesActivity.class).setup().get();
        activity.findViewById(R.id.my_tracks_layout).performClick();
        // A long click offers deletion; confirming it empties both the server's list and the
        // manager.
        row(list(activity), 0).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(() -> serverRoutes().equals("[]"));
        AppTestSupport.waitFor(() -> !RouteManager.hasRoutes());
    }

    @Test
    public void friendsRoutesArePagedAndOpenAfterLoadingFromTheServer() throws Exception {
        String fritz = "fritz@example.org";
        AppTestSupport.registerUser(fritz, "secret");
        int fritzId = new JSONObject(call("GET", "/users/login.json", fritz, null)).getJSONObject("User").getInt("id");
        // The two accounts add each other as relations, so the logged-in user sees the other's
        // routes as friends' routes.
        call("POST", "/relations/add.json", ME, form("Relation[object_id]", fritzId));
        call("POST", "/relations/add.json", fritz, form("Relation[object_id]", UserManager.getCurrentUser().getId()));
        // 21 routes, one more than a page of 20.
        for (int r = 0; r < 21; r++) {
            postRoute(fritz, "Fritz " + r, "2024-05-01 10:00:00");
        }
        RoutesActivity activity = Robolectric.buildActivity(RoutesActivity.class).setup().get();
        activity.findViewById(R.id.friends_tracks_layout).performClick();
        ListView list = list(activity);
        // 20 rows plus one footer; with equal creation times, the last one posted comes first.
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 20 + 1);
        assertEquals("Fritz 20", title(row(list, 0)));
        // Selecting row 19 reaches the end of the page, which loads the next one: 21 routes plus
        // the footer.
        list.setSelection(19);
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 21 + 1);

        // Row 20 is the last route, the first one posted.
        row(list, 20).performClick();
        AppTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The route is loaded with its 3 points before the intent is started, and FriendRouteId
        // names it.
        assertEquals(3, RouteManager.getFriendsRouteById(intent.getIntExtra("FriendRouteId", 0)).getLocationsCount());
        assertEquals("Fritz 0", Robolectric.buildActivity(RouteDetailAndEditActivity.class, intent).setup().get()
                .getTitle().toString());
    }

    /** The KNHS list as the app has it; only the portal's host, which can't be reached, is replaced. */
    public static class KnhsFromHere extends KnhsRoutesFragment {
        /**
         * Static, so the test can set sHere before the fragment runs and read sAsked afterwards.
         */
        private static String sAsked;
        private static String sHere;

        @Override
        public void queryGPSies(String url) {
            sAsked = url;
            // Keeps the fragment's query from the '?' onwards and sends it to the local portal's
            // /api.do.
            super.queryGPSies(sHere + "/api.do" + url.substring(url.indexOf('?')));
        }
    }

    /** The route portal here: answers in its formats, api.do's track list (XML) and a downloadLink's track (jsonTrk). */
    private String startPortal() throws Exception {
        // Port 0 lets the system pick a free port, read back for the base URL.
        HttpServer portal = mPortal = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        String here = "http://localhost:" + portal.getAddress().getPort();
        // Two tracks; the second has no start point, and the first's downloadLink points back at
        // this server.
        String tracks = "<gpsies><meta><resultSize>2</resultSize></meta><tracks><track>"
                + "<title>Heiderunde</title><trackLengthM>12345.6</trackLengthM><startPointLat>52.3</startPointLat>"
                + "<startPointLon>5.1</startPointLon><isCircle>true</isCircle><downloadLink>" + here
                + "/download.do?fileId=a1&amp;filetype=jsonTrk</downloadLink></track><track><title>Ohne Start</title></track></tracks></gpsies>";
        // Three points that return to the start, matching isCircle true.
        String track = "{\"data\":{\"trackData\":[[{\"lat\":52.3,\"lon\":5.1},{\"lat\":52.31,\"lon\":5.12},{\"lat\":52.3,\"lon\":5.1}]]}}";
        portal.createContext("/", ex -> {
            // /api.do gets the track list; every other path gets the track JSON.
            byte[] body = (ex.getRequestURI().getPath().equals("/api.do") ? tracks : track).getBytes("UTF-8");
            // The length sent is the byte length of the UTF-8 body.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        portal.start();
        return here;
    }

    @Test
    public void portalListAsksThePortalAndShowsItsAnswerWhoseTracksOpenOnTheMap() throws Exception {
        // sHere is set before the fragment is added, so the fragment's first query already goes to
        // the local portal.
        KnhsFromHere.sHere = startPortal();
        RoutesActivity activity = Robolectric.buildActivity(RoutesActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(R.id.search_results, new KnhsFromHere()).commitNow();
        AppTestSupport.waitFor(() -> RouteManager.getGPSiesRouteByIndex(0) != null);
        // The fragment's own URL must ask for the portal user's riding tracks; the key's value is
        // not checked.
        assertTrue(KnhsFromHere.sAsked, KnhsFromHere.sAsked.matches("http://www.gpsies.com/api.do[?]key=.*"
                + "&username=KNHS_Nederland&limit=10&trackTypes=riding&filetype=jsonTrk&expandResult=all"));
        ListView list = activity.findViewById(R.id.gpsies_results).findViewById(R.id.search_results);
        // One row besides the footer: the track without a start point is not listed.
        assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
        assertEquals("Heiderunde", title(row(list, 0)));
        Route route = RouteManager.getGPSiesRouteByIndex(0);
        // trackLengthM becomes the route's distance in meters.
        assertEquals(12345.6f, route.getDistance(), 0.01f);

        row(list, 0).performClick();
        // The click fetches the track, so the wait also requires its 3 points.
        AppTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null && route.getLocationsCount() == 3);
        GPSiesRouteDetailActivity detail = Robolectric.buildActivity(GPSiesRouteDetailActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("Heiderunde", detail.getTitle().toString());
        MapView map = (MapView) ((ViewGroup) detail.findViewById(android.R.id.content)).getChildAt(0);
        // The track is drawn as a Polyline.
        assertTrue(map.getOverlays().stream().anyMatch(o -> o instanceof Polyline));

        // chosen for riding, the navigation map flags the track's start
        shadowOf(detail).clickMenuItem(R.id.action_ride_route);
        MapView navigation = openNavigation().findViewById(R.id.mapview);
        // Some marker overlay's first item must sit at the route's start latitude, within 1e-5°.
        double start = route.getStartLocation().getLatitude();
        assertTrue(navigation.getOverlays().stream().anyMatch(o -> o instanceof ItemizedIconOverlay
                && ((ItemizedIconOverlay<?>) o).size() > 0 && Math.abs(((ItemizedIconOverlay<?>) o).getItem(0).getPoint().getLatitude() - start) < 1e-5));
    }

    /** The timeline showing the navigation screen, as the menu's second entry opens it. */
    private static TimelineActivity openNavigation() {
        // Storage permissions are granted before the timeline opens the navigation screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TimelineActivity timeline = AppTestSupport.openTimeline();
        ListView menu = timeline.findViewById(R.id.main_menue);
        // Menu position 1, clicked with the adapter's own view for it.
        menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return timeline;
    }

    /** The routes screen as the navigation screen's "my routes" row opens it. */
    private static RoutesActivity openRoutesFromTheNavigation() {
        TimelineActivity timeline = openNavigation();
        // The navigation fragment's view in the timeline's content frame.
        View navigation = timeline.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        navigation.findViewById(R.id.routes_layout).performClick();
        // The routes row first, then my routes, which starts the routes screen.
        navigation.findViewById(R.id.my_routes_layout).performClick();
        return Robolectric.buildActivity(RoutesActivity.class, shadowOf(timeline).getNextStartedActivity()).setup().get();
    }

    /** Hands the portal list shown in R.id.search_results the portal's answer; its track opens the portal route. */
    private static void portalListOpensItsTrack(RoutesActivity activity, String portal) {
        // Idles so the tab click has put its fragment in place before it is queried.
        shadowOf(Looper.getMainLooper()).idle();
        ((GPSiesRouteOverviewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.search_results))
                .queryGPSies(portal + "/api.do?limit=10");
        ListView list = activity.findViewById(R.id.gpsies_results).findViewById(R.id.search_results);
        // Waits for the adapter and one data row besides the footer.
        AppTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getFooterViewsCount() == 1);
        assertEquals("Heiderunde", title(row(list, 0)));
        row(list, 0).performClick();
        AppTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(GPSiesRouteDetailActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recommendedCollectionsAndThePortalUsersRoutesAreRowsOfTheRoutesScreen() throws Exception {
        String portal = startPortal();
        RoutesActivity activity = openRoutesFromTheNavigation();
        // Recommended opens the rows holding the portal lists.
        activity.findViewById(R.id.recommended_tracks_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.knhs_tracks_layout).performClick();
        portalListOpensItsTrack(activity, portal);

        // Back returns from the first portal list to those rows before the second is opened.
        activity.onBackPressed();
        activity.findViewById(R.id.gpsies_user_tracks_layout).performClick();
        portalListOpensItsTrack(activity, portal);
    }

    @Test
    public void gpxImportWithoutPremiumPromptsOnTheRoutesScreen() {
        RoutesActivity activity = Robolectric.buildActivity(RoutesActivity.class).setup().get();
        // Without premium the import row shows a prompt rather than a file picker.
        activity.findViewById(R.id.import_tracks_layout).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.offer_see_all_contact_data_become_premium), shadowOf(prompt).getMessage().toString());
        // The prompt's base context must be the routes screen itself.
        assertSame(activity, ((ContextWrapper) prompt.getContext()).getBaseContext());
    }

    /** The statistics screen as the menu's third entry opens it. */
    private static View openStatistics(TimelineActivity timeline) {
        ListView menu = timeline.findViewById(R.id.main_menue);
        // Menu position 2 opens statistics; the content fragment's view is returned.
        menu.performItemClick(menu.getAdapter().getView(2, null, menu), 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        return timeline.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    @Test
    public void totalAndMonthCountARideOfThisYearOnTheThirtieth() throws Exception {
        Calendar day = Calendar.getInstance();
        // Only February has fewer than 30 days; then the ride goes to day 30 of the month before,
        // and the month view must step back once.
        boolean february = day.getActualMaximum(Calendar.DAY_OF_MONTH) < 30;
        if (february) {
            day.add(Calendar.MONTH, -1);
        }
        day.set(Calendar.DAY_OF_MONTH, 30);
        day.set(Calendar.HOUR_OF_DAY, 12);
        // Two points: one ride of 111 m at noon on that day.
        ride("Dreißigster", 2, 60, day.getTimeInMillis());

        View v = openStatistics(AppTestSupport.openTimeline());
        v.findViewById(R.id.range_total_button).performClick();
        assertEquals("1", text(v, R.id.statistic_ride_count));
        v.findViewById(R.id.range_month_button).performClick();
        if (february) {
            v.findViewById(R.id.offsetButtonSub).performClick();
        }
        assertEquals("1", text(v, R.id.statistic_ride_count));
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void statisticsFollowRangeAndHorseAndEachRecordOpensItsRide() throws Exception {
        // The horse is created on the server, and its id is read from the answer.
        int horseId = new JSONObject(call("POST", "/horses/add.json", ME, form("Horse[name]", "Blitz")))
                .getJSONObject("Horse").getInt("id");
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 12);
        long noon = today.getTimeInMillis();
        Route shortest = ride("Kurz", 2, 60, noon); // 111 m in 60 s
        Route fastest = ride("Lang", 8, 30, noon + 60000); // 778 m in 210 s, with Blitz
        Route slowest = ride("Mittel", 4, 120, noon + 120000); // 333 m in 360 s
        // Only the 8-point ride gets the horse; update stores the change.
        fastest.setHorseId(horseId);
        RouteManager.update(fastest);

        TimelineActivity timeline = AppTestSupport.openTimeline();
        // Waits until the timeline's sync has brought the horse into the manager.
        AppTestSupport.waitFor(() -> HorseManager.findById(horseId) != null);
        View v = openStatistics(timeline);
        v.findViewById(R.id.range_year_button).performClick();
        assertEquals("3", text(v, R.id.statistic_ride_count));
        // 111 + 778 + 333 = 1222 m, shown as 1.22 km; a comma separator is normalized first.
        assertEquals("1.22 km", text(v, R.id.statistic_chart_summary_distance).replace(',', '.'));
        assertEquals(Utils.getFormattedDistance(shortest.getDistance(), true), text(v, R.id.statistic_shortest_ride));
        assertEquals(Utils.getFormattedDistance(fastest.getDistance(), true), text(v, R.id.statistic_longest_ride));
        // Speeds: 778/210 ≈ 3.70 m/s for the 8-point ride, 111/60 ≈ 1.85 and 333/360 ≈ 0.93, so
        // the 8-point ride is fastest and the 4-point ride slowest.
        assertEquals(Utils.getPace(fastest.getDistance() / fastest.getDuration()), text(v, R.id.statistic_fastest_pace));
        assertEquals(Utils.getPace(slowest.getDistance() / slowest.getDuration()), text(v, R.id.statistic_slowest_pace));
        int[] records = {R.id.ride_shortest_wrapper, R.id.ride_longest_wrapper, R.id.ride_fastest_wrapper, R.id.ride_slowest_wrapper};
        // Parallel to records: the longest and the fastest record both open the 8-point ride.
        Route[] opens = {shortest, fastest, fastest, slowest};
        for (int i = 0; i < records.length; i++) {
            v.findViewById(records[i]).performClick();
            // Each record click starts the ride detail with that ride's DB id.
            assertEquals(opens[i].getDBId(), shadowOf(timeline).getNextStartedActivity().getIntExtra("RouteId", 0));
        }

        shadowOf(timeline).clickMenuItem(R.id.action_select_horse);
        // Item 1 of the horse dialog picks the created horse; only its one ride is then counted.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("1", text(v, R.id.statistic_ride_count));
        v.findViewById(R.id.show_all_rides).performClick();
        StatisticRoutesActivity rides = Robolectric.buildActivity(StatisticRoutesActivity.class,
                shadowOf(timeline).getNextStartedActivity()).setup().get();
        // First row of the list inside the content view: the horse's only ride.
        View row = ((ViewGroup) ((ViewGroup) rides.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals("Lang", text(row, R.id.route_title));
        row.performClick();
        // Clicking the row opens that ride by its DB id.
        assertEquals(fastest.getDBId(), shadowOf(rides).getNextStartedActivity().getIntExtra("RouteId", 0));
    }
}
