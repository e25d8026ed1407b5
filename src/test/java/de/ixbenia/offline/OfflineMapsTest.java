/*
 * Robolectric tests of offline maps: downloading tiles for the visible area or for a route,
 * refusing the download without premium, listing and deleting stored maps, and showing stored
 * tiles with no network. setUp resets the static user state, starts the backend server and reports
 * a connected Wi-Fi network. Tests that download through one of the app's tile sources point that
 * source's base URLs at the server's /tiles/ path by reflection. They keep the old URLs in
 * mTileHosts so tearDown can write them back. Downloads finish off the main thread, so
 * waitForDownload alternates idling the main looper with short sleeps until its condition holds or
 * 60 seconds pass.
 */
package de.ixbenia.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import de.ixbenia.AppTestSupport;
import de.ixbenia.R;
import de.ixbenia.activities.BuyPremiumActivity;
import de.ixbenia.activities.DownloadMapActivity;
import de.ixbenia.activities.MapsActivity;
import de.ixbenia.activities.OfflineMapActivity;
import de.ixbenia.activities.OfflineMapsActivity;
import de.ixbenia.activities.RouteDetailAndEditActivity;
import de.ixbenia.activities.RouteOfflineMapDownloadActivity;
import de.ixbenia.map.OfflineMap;
import de.ixbenia.map.OfflineMapDownloader;
import de.ixbenia.map.OfflineMapManager;
import de.ixbenia.map.OfflineMapUtils;
import de.ixbenia.model.Location;
import de.ixbenia.model.manager.RouteManager;
import de.ixbenia.model.manager.UserManager;
import de.ixbenia.model.route.Route;
import de.ixbenia.utils.MapUtils;
import de.ixbenia.utils.Utils;
import de.ixbenia.views.ExtendedMapView;
import server.BackendServer;

/** Offline maps: download an area or a route's, list and delete maps, show one without network. */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapsTest {

    /**
     * The account that login registers; its password is the literal used in login.
     */
    private static final String RITA = "rita@example.org";

    private BackendServer mServer;
    /** Tile hosts of the app's map sources, handed back after the test. */
    private final Map<OnlineTileSourceBase, String[]> mTileHosts = new HashMap<>();

    @Before
    public void setUp() {
        // The user list is static, so it and the current user are cleared before this test's
        // server and login.
        UserManager.clear();
        UserManager.setCurrentUser(null);
        mServer = AppTestSupport.startServer();
        // the device's Wi-Fi, named as Android names it (Robolectric's network has no type name)
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        // Registered under TYPE_WIFI, so code asking the connectivity service for the Wi-Fi
        // network finds it connected.
        connectivity().setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
    }

    @After
    public void tearDown() throws Exception {
        // Copies each saved host list back into the very array the source still holds, undoing
        // tilesFromStandIn for every source redirected in this test.
        for (Map.Entry<OnlineTileSourceBase, String[]> hosts : mTileHosts.entrySet()) {
            System.arraycopy(hosts.getValue(), 0, baseUrls(hosts.getKey()), 0, hosts.getValue().length);
        }
        mServer.stop();
        // the managers' lists are static: the ride and the user of this test don't stay for others
        RouteManager.clear();
        UserManager.clear();
        UserManager.setCurrentUser(null);
    }

    /**
     * The shadow of the application's connectivity manager: setUp adds Wi-Fi through it, and the
     * no-network test removes the active network.
     */
    private static org.robolectric.shadows.ShadowConnectivityManager connectivity() {
        return shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    private static String[] baseUrls(OnlineTileSourceBase source) throws ReflectiveOperationException {
        // mBaseUrls is a private osmdroid field; Field.get returns the array object itself, so
        // writing into the result changes the hosts the source fetches from.
        Field f = OnlineTileSourceBase.class.getDeclaredField("mBaseUrls");
        f.setAccessible(true);
        return (String[]) f.get(source);
    }

    /** The tile hosts can't be reached here: the app's map source fetches from the stand-in. */
    private void tilesFromStandIn(OnlineTileSourceBase source) throws ReflectiveOperationException {
        String[] urls = baseUrls(source);
        // The clone is taken before the fill because the fill overwrites the live array in place.
        // Call this at most once per source in a test, or the second call saves already redirected
        // URLs as the originals.
        mTileHosts.put(source, urls.clone());
        // Every entry gets the same server path, so whichever base URL the source picks, tiles
        // come from the test server.
        java.util.Arrays.fill(urls, mServer.url() + "/tiles/");
    }

    /** Rita registers, with premium as the server keeps it (posted as updateUser does), and logs in. */
    private void login(boolean premium) throws Exception {
        AppTestSupport.registerUser(RITA, "geheim");
        // With premium, the profile fields are posted to the update endpoint before login, so the
        // profile the app receives at login already carries them.
        if (premium) {
            // A far-future expiry keeps premium valid whenever the test runs.
            okhttp3.RequestBody form = new okhttp3.FormBody.Builder().add("User[Profile][premium_status]", "1")
                    .add("User[Profile][premium_expiration]", "2099-12-31 00:00:00").build();
            // Basic auth carries the e-mail and the SHA1 of the password, as the app sends them;
            // the response is closed unread.
            new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(mServer.url() + "/users/update.json")
                    .header("Authorization", okhttp3.Credentials.basic(RITA, Utils.SHA1("geheim")))
                    .post(form).build()).execute().close();
        }
        AppTestSupport.login(RITA, "geheim");
    }

    /** Like AppTestSupport.waitFor, with time for a download of a hundred tiles on a busy machine. */
    private static void waitForDownload(java.util.function.BooleanSupplier done) throws InterruptedException {
        // The condition is checked before the deadline, so one already true returns at once;
        // afterwards it is asserted once more, failing with a fixed message if time ran out.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Idling each round lets main-thread callbacks of the download run between polls.
            idle();
            Thread.sleep(10);
        }
        assertTrue("download not done in 60 s", done.getAsBoolean());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Row `row` of the maps screen, clicked; the screen it starts. */
    private static Intent mapsRow(int row) {
        // A fresh maps screen is built on each call; row is a list position, and callers pass 3
        // for the region download and 8 for the stored maps list.
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        ListView list = maps.findViewById(R.id.listView);
        // The click uses the adapter's own view for the row, as a tap on it would.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // The intent the click started, or null if it started none.
        return shadowOf(maps).getNextStartedActivity();
    }

    /** The region download screen (maps screen, row "IxbeNia Karte"), showing a small area. */
    private DownloadMapActivity openRegionDownload() {
        DownloadMapActivity activity = Robolectric.buildActivity(DownloadMapActivity.class, mapsRow(3)).setup().get();
        ExtendedMapView map = activity.findViewById(R.id.mapView);
        // Zoom 14 around 52/9 keeps the visible area, and so the download, small.
        map.getController().setZoom(14.0);
        map.getController().setCenter(new GeoPoint(52.0, 9.0));
        // Idling lets the map apply zoom and center before the screen reads the area to download.
        idle();
        return activity;
    }

    /** A map of 4 x 2 km around 52/9, zoom 0 to 8, fetched by the downloader from the stand-in. */
    private OfflineMap downloaded(String title) throws InterruptedException {
        // Calls the downloader directly with an XYTileSource (zoom 1 to 20, 384-pixel tiles) whose
        // only base URL is the test server, so no source needs redirecting; the download covers
        // zoom 0 to 8 of the box between the two corner points.
        new OfflineMapDownloader().beginDownload(null, new XYTileSource(MapUtils.TILE_SOURCE_NAME_IXBENIA_MAP, 1, 20, 384,
                ".png", new String[] {mServer.url() + "/tiles/"}), title, "", "", null, OfflineMap.Type.Region,
                0, 8, new GeoPoint(52.01, 8.97), new GeoPoint(51.99, 9.03));
        // Waits for any complete map, then takes the first one the manager holds; that is the
        // downloaded map only while the manager holds this one map.
        waitForDownload(() -> OfflineMapManager.instance().getOfflineMaps().stream().anyMatch(OfflineMap::isComplete));
        return OfflineMapManager.instance().getOfflineMaps().iterator().next();
    }

    @Test
    public void downloadsTheShownAreaUpToTheChosenZoom() throws Exception {
        login(true);
        tilesFromStandIn(MapUtils.TILE_SOURCE_IXBENIA_MAP);
        DownloadMapActivity activity = openRegionDownload();
        activity.findViewById(R.id.downloadMapTiles).performClick();
        AlertDialog zoom = ShadowAlertDialog.getLatestAlertDialog();
        // The click first asks for a zoom level; its title identifies the dialog.
        assertEquals(activity.getString(R.string.download_map_zoom_title), shadowOf(zoom).getTitle().toString());
        // Picks the dialog's first entry, which the assertion on zoomMax below requires to give
        // 10.
        shadowOf(zoom).clickOnItem(0);

        // Completion is detected by the download_map_done toast being the latest one.
        waitForDownload(() -> activity.getString(R.string.download_map_done).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, OfflineMapManager.instance().getOfflineMaps().size());
        OfflineMap offline = OfflineMapManager.instance().getOfflineMaps().iterator().next();
        assertTrue(offline.isComplete());
        assertEquals(OfflineMap.Type.Region, offline.getType());
        // The stored source name is the redirected source's, so the stored map can find its source
        // again.
        assertEquals(MapUtils.TILE_SOURCE_NAME_IXBENIA_MAP, offline.getTileSource());
        assertEquals(10, (int) offline.getZoomMax());
        // The download button is enabled again after the download.
        assertTrue(activity.findViewById(R.id.downloadMapTiles).isEnabled());
    }

    @Test
    public void withoutPremiumTheDownloadIsRefusedAndPremiumOffered() throws Exception {
        // No premium and no redirect: the click must be refused before any tile is fetched.
        login(false);
        DownloadMapActivity activity = openRegionDownload();
        activity.findViewById(R.id.downloadMapTiles).performClick();

        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.alert_dialog_buy_premium_to_access_ixbenia_offline_maps),
                shadowOf(refusal).getMessage().toString());
        // The refusal also disables the download button.
        assertFalse(activity.findViewById(R.id.downloadMapTiles).isEnabled());
        // The dialog's positive button leads to the shop.
        refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(BuyPremiumActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Nothing was stored.
        assertTrue(OfflineMapManager.instance().getOfflineMaps().isEmpty());
    }

    @Test
    public void mapsAreListedAndOneIsDeletedFromItsScreen() throws Exception {
        OfflineMap map = downloaded("Heide");
        // The stored map is one file under the manager's database root, named by the map's UUID
        // with a .map extension.
        File file = new File(OfflineMapManager.instance().getDatabaseRootPath(), map.getUuid() + ".map");
        assertTrue(file.isFile());
        // the next start of the app finds the map in its file
        OfflineMapManager.shutdown();
        // shutdown then init builds a new manager, which reads its maps back from disk; the wait
        // covers that loading.
        OfflineMapManager.init(RuntimeEnvironment.getApplication());
        AppTestSupport.waitFor(() -> !OfflineMapManager.instance().getOfflineMaps().isEmpty());
        // The controller is kept so the list screen can be paused and resumed after the deletion.
        ActivityController<OfflineMapsActivity> controller = Robolectric.buildActivity(OfflineMapsActivity.class, mapsRow(8)).setup();
        ListView list = controller.get().findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Region: Heide", text(row, R.id.title));
        // Expected subtitle: area in km² with two decimals (point or comma, as the locale gives),
        // size in Kb and a dd.mm.yyyy date; the subtitle is the failure message.
        assertTrue(text(row, R.id.subtitle), text(row, R.id.subtitle).matches("\\d+[.,]\\d\\d km² - \\d+ Kb - \\d\\d\\.\\d\\d\\.\\d{4}"));

        // Clicking the row opens the map's own screen, built from the started intent.
        list.performItemClick(row, 0, 0);
        OfflineMapActivity screen = Robolectric.buildActivity(OfflineMapActivity.class,
                shadowOf(controller.get()).getNextStartedActivity()).setup().get();
        assertEquals("Region: Heide", screen.getTitle().toString());
        screen.findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the deletion closes the map's screen and removes its file.
        assertTrue(screen.isFinishing());
        assertFalse(file.exists());
        // After a pause and resume of the list screen, the list must be empty.
        controller.pause().resume();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void aDownloadedMapShowsItsTilesWithoutNetwork() throws Exception {
        OfflineMap map = downloaded("Heide");
        // With the server stopped and no active network, tiles can only come from the stored map.
        mServer.stop();
        connectivity().setActiveNetworkInfo(null);
        OfflineMapActivity screen = Robolectric.buildActivity(OfflineMapActivity.class, new Intent()
                .putExtra(OfflineMapActivity.OFFLINE_MAP_UUID, map.getUuid())).setup().get();
        ExtendedMapView view = screen.findViewById(R.id.mapView);
        // The tile containing the map's center at zoom 8, the highest zoom downloaded; the map
        // view's tile provider must deliver it.
        android.graphics.Point xy = OfflineMapUtils.calculateTileCoordinates(map.getCenter(), 8);
        long tile = MapTileIndex.getTileIndex(8, xy.x, xy.y);
        AppTestSupport.waitFor(() -> view.getTileProvider().getMapTile(tile) != null);
    }

    @Test
    public void theRouteDetailOffersTheOfflineMapAroundTheRoute() throws Exception {
        login(true);
        // The route download uses the outdoors source, so that one is redirected.
        tilesFromStandIn(MapUtils.TILE_SOURCE_IXBENIA_OUTDOORS);
        Route route = RouteManager.createRoute();
        route.setTitle("Waldrunde");
        route.setCreated(new Date());
        // Three points 0.002° of latitude apart (about 222 m) and a minute apart.
        for (int i = 0; i < 3; i++) {
            route.addLocation(new Location(52.0 + i * 0.002, 9.0, 100, System.currentTimeMillis() + i * 60000L));
        }
        route.postCalculateStats();
        route.setFinished(true);
        // The route is saved and registered so the detail screen finds it by its DB id.
        route.saveAndRegister();
        RouteDetailAndEditActivity detail = Robolectric.buildActivity(RouteDetailAndEditActivity.class,
                new Intent().putExtra("RouteId", route.getDBId())).setup().get();
        idle();
        // The offline map button is found through the window's decor view.
        detail.getWindow().getDecorView().findViewById(R.id.route_offline_map).performClick();

        RouteOfflineMapDownloadActivity download = Robolectric.buildActivity(RouteOfflineMapDownloadActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        assertEquals("Waldrunde", download.getTitle().toString());
        download.findViewById(R.id.toggleTileSource).performClick();
        // Item 1 of the tile source dialog selects the outdoors source, which the last assertion
        // checks.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        download.findViewById(R.id.downloadMapTiles).performClick();
        waitForDownload(() -> {
            // The route's map is looked up by type Route and the route's UUID; it may be absent or
            // incomplete while the download runs.
            OfflineMap map = OfflineMapManager.instance().findOfflineMap(OfflineMap.Type.Route, route.getUUID());
            return map != null && map.isComplete();
        });
        OfflineMap map = OfflineMapManager.instance().findOfflineMap(OfflineMap.Type.Route, route.getUUID());
        assertEquals("Waldrunde", map.getTitle());
        assertEquals(MapUtils.TILE_SOURCE_NAME_IXBENIA_OUTDOORS, map.getTileSource());
    }
}
