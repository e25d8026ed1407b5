/*
 * Robolectric tests of premium gating: the shop's product list and its failure path with no store,
 * the premium check before friends' routes with expired and valid premium, and a map subscription
 * that stays locked while its registration cannot complete. Each test starts with an empty static
 * user list and a new backend server. login writes profile fields to the server before logging in,
 * so the app receives them in its login response. serverProfile reads the profile back as the
 * server returns it.
 */
package de.ixbenia.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import de.ixbenia.AppTestSupport;
import de.ixbenia.R;
import de.ixbenia.activities.BuyPremiumActivity;
import de.ixbenia.activities.DownloadMapActivity;
import de.ixbenia.activities.MapsActivity;
import de.ixbenia.activities.RoutesActivity;
import de.ixbenia.model.manager.UserManager;
import de.ixbenia.utils.Billing;
import de.ixbenia.utils.MapUtils;
import de.ixbenia.utils.Utils;
import server.BackendServer;

/** The shop, a premium gate and the map subscription; premium as the stand-in keeps it for a user. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    private BackendServer mServer;

    @Before
    public void setUp() {
        // User state is static, so it is cleared and each test's logins are the only accounts.
        UserManager.clear();
        UserManager.setCurrentUser(null);
        mServer = AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Registers a user, stores the given user fields on the stand-in as the app's update sends them, logs in. */
    private void login(String email, String... fields) throws Exception {
        AppTestSupport.registerUser(email, "geheim");
        okhttp3.FormBody.Builder form = new okhttp3.FormBody.Builder();
        // fields are key/value pairs; a trailing key without a value is dropped, and with no
        // fields an empty form is still posted.
        for (int i = 0; i + 1 < fields.length; i += 2) {
            form.add(fields[i], fields[i + 1]);
        }
        // Basic auth carries the e-mail and the SHA1 of the password, as the app sends them; the
        // response is closed unread.
        new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(mServer.url() + "/users/update.json")
                .header("Authorization", okhttp3.Credentials.basic(email, Utils.SHA1("geheim")))
                .post(form.build()).build()).execute().close();
        AppTestSupport.login(email, "geheim");
    }

    private JSONObject serverProfile(String email) throws Exception {
        try (okhttp3.Response r = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(mServer.url() + "/users/login.json")
                .header("Authorization", okhttp3.Credentials.basic(email, Utils.SHA1("geheim"))).build()).execute()) {
            // The profile object nested under User in the login response; getJSONObject throws if
            // either is missing.
            return new JSONObject(r.body().string()).getJSONObject("User").getJSONObject("Profile");
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickRow(ListView list, int position) {
        // Clicks with the adapter's own view for the row, then idles so the click's main-thread
        // work runs.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private static String message(AlertDialog dialog) {
        // Null when no dialog was shown, so waitFor can poll it until one appears.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private static String startedScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Class name of the next started screen, or null; the intent is taken off the queue.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void shopListsTheProductsAndWithoutAStoreEndsInTheFailurePath() throws Exception {
        login("anna@example.org");
        BuyPremiumActivity shop = Robolectric.buildActivity(BuyPremiumActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) shop.findViewById(android.R.id.content)).getChildAt(0);
        // The shop lists three products; row 0 is the premium product.
        assertEquals(3, list.getAdapter().getCount());
        View premium = list.getAdapter().getView(0, null, list);
        assertEquals(shop.getString(R.string.shop_premium_title), ((TextView) premium.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(shop.getString(R.string.shop_premium_text), ((TextView) premium.findViewById(android.R.id.text2)).getText().toString());
        String failed = shop.getString(R.string.shop_purchase_failed);

        clickRow(list, 0);
        // With no store, buying the first product ends in the shop_purchase_failed dialog.
        assertEquals(failed, message(ShadowAlertDialog.getLatestAlertDialog()));
        // Clears the dialog record so the next wait only sees the subscription's own dialog.
        ShadowAlertDialog.reset();
        // the map subscription first brings the user up to date on the server, then asks the store
        clickRow(list, 2);
        // The subscription first goes through the server, so the dialog is polled rather than
        // expected after one idle.
        AppTestSupport.waitFor(() -> failed.equals(message(ShadowAlertDialog.getLatestAlertDialog())));

        // A failed purchase leaves the shop open, premium off, the subscription answer null rather
        // than false, and premium_status on the server unchanged (a missing field counts as 0).
        assertFalse(shop.isFinishing());
        assertFalse(Billing.getInstance().hasPremium());
        assertNull(Billing.getInstance().hasWanderreitkarte());
        assertEquals("0", serverProfile("anna@example.org").optString("premium_status", "0"));
    }

    @Test
    public void friendsRoutesAreOfferedOnlyWithPremiumThatHasNotExpired() throws Exception {
        // Premium marked active but already expired.
        login("anna@example.org", "User[Profile][premium_status]", "1", "User[Profile][premium_expiration]", "2020-01-01 00:00:00");
        RoutesActivity routes = Robolectric.buildActivity(RoutesActivity.class).setup().get();
        routes.findViewById(R.id.friends_tracks_layout).performClick();
        idle();
        // The expired premium is refused: the panel offering premium shows, and its button opens
        // the shop.
        assertEquals(View.VISIBLE, routes.findViewById(R.id.buy_premium_panel).getVisibility());
        routes.findViewById(R.id.become_premium_member_button).performClick();
        assertEquals(BuyPremiumActivity.class.getName(), startedScreen(routes));
        // The app reads the expired premium as status 0.
        assertEquals(0, UserManager.getCurrentUser().getProfile().getPremiumStatus());

        // A second account with a far-future expiry becomes the current user; a newly built routes
        // screen must hide the panel.
        login("ben@example.org", "User[Profile][premium_status]", "1", "User[Profile][premium_expiration]", "2099-01-01 00:00:00");
        routes = Robolectric.buildActivity(RoutesActivity.class).setup().get();
        routes.findViewById(R.id.friends_tracks_layout).performClick();
        idle();
        assertEquals(View.GONE, routes.findViewById(R.id.buy_premium_panel).getVisibility());
    }

    @Test
    public void mapSubscriptionWhoseRegistrationCannotReachItsServerStaysLocked() throws Exception {
        PausedExecutorService tasks = new PausedExecutorService();
        // AsyncTasks go to a paused executor, so the test decides when the sync's tasks run.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // bought (its expiry date is on the server), but the ticket was never registered
        login("anna@example.org", "User[Profile][premium_status]", "1", "User[Profile][premium_expiration]", "2099-01-01 00:00:00",
                "User[wanderreitkarte_id_expiration]", "2099-01-01 00:00:00");
        // The subscription's expiry is on the server, but no id is stored for it.
        assertNull(UserManager.getCurrentUser().getWanderreitkarteId());

        // opening the timeline syncs; the server's answer restores the purchases, which registers the ticket
        AppTestSupport.openTimeline();
        // Waits until the sync has queued work, then runs every queued task.
        AppTestSupport.waitFor(tasks::hasQueuedTasks);
        tasks.runAll();
        idle();

        // After the sync the id is still null, and the map source is the plain one.
        assertNull(UserManager.getCurrentUser().getWanderreitkarteId());
        assertEquals(MapUtils.TILE_SOURCE_WANDERREITKARTE, MapUtils.getTileSource(MapUtils.TileSourceType.Wanderreitkarte));
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        // Row 2 of the maps screen opens a download screen for that map.
        clickRow(maps.findViewById(R.id.listView), 2);
        DownloadMapActivity download = Robolectric.buildActivity(DownloadMapActivity.class,
                shadowOf(maps).getNextStartedActivity()).setup().get();
        download.findViewById(R.id.downloadMapTiles).performClick();
        idle();
        // The download leads to the shop even though premium itself is active, as the last
        // assertion shows.
        assertEquals(BuyPremiumActivity.class.getName(), startedScreen(download));
        assertTrue(Billing.getInstance().hasPremium());
    }
}
