/*
 * Covers what follows a connectivity change. Content created offline is uploaded when the network
 * returns, push messages turn into notifications, a new push token reaches the server, and the
 * rating prompt waits for its thresholds. setUp clears the managers' static state, starts a
 * backend server and logs one account in. network fakes a mobile connectivity broadcast. get and
 * onServer read the server's JSON directly, with basic auth built from the e-mail and the SHA-1 of
 * the password, and AppTestSupport.waitFor polls until background syncs have finished.
 */
package de.ixbenia.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import de.ixbenia.AppTestSupport;
import de.ixbenia.IxbeNia;
import de.ixbenia.R;
import de.ixbenia.activities.NetworkChangeActivity;
import de.ixbenia.activities.TimelineActivity;
import de.ixbenia.model.Horse;
import de.ixbenia.model.Location;
import de.ixbenia.model.manager.HorseManager;
import de.ixbenia.model.manager.RouteManager;
import de.ixbenia.model.manager.TimelineManager;
import de.ixbenia.model.manager.UserManager;
import de.ixbenia.model.route.Route;
import de.ixbenia.services.MyFirebaseMessagingService;
import de.ixbenia.utils.Utils;
import hotchemi.android.rate.AppRate;
import server.BackendServer;

/** Network changes and the sync they start, push messages and the rating prompt. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * The only account the tests register; get authenticates as this account.
     */
    private static final String ANNA = "anna@example.org";

    private BackendServer mServer;

    @Before
    public void setUp() throws Exception {
        // The managers are static, so they are emptied before each test to keep one test's users,
        // horses, routes and entries out of the next.
        UserManager.clear();
        UserManager.setCurrentUser(null);
        HorseManager.clear();
        RouteManager.clear();
        TimelineManager.clear();
        mServer = AppTestSupport.startServer();
        AppTestSupport.registerUser(ANNA, "geheim");
        AppTestSupport.login(ANNA, "geheim");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Runs every main-looper task that is due now, so receivers and posted callbacks have finished
     * before any assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The mobile network comes or goes, as Android broadcasts it. */
    private static void network(boolean up) {
        // The shadow connectivity manager is first set to report a mobile network in the wanted
        // state. The CONNECTIVITY_ACTION broadcast then lets the app's receivers react, and idle
        // delivers it before the method returns.
        Context app = RuntimeEnvironment.getApplication();
        NetworkInfo.State state = up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, state));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /**
     * An authenticated GET against the test server that returns the body as text.
     * try-with-resources closes the response.
     */
    private String get(String path) throws Exception {
        try (okhttp3.Response r = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(mServer.url() + path)
                .header("Authorization", okhttp3.Credentials.basic(ANNA, Utils.SHA1("geheim"))).build()).execute()) {
            return r.body().string();
        }
    }

    /**
     * Wraps get for use inside waitFor lambdas, which cannot throw checked exceptions. A failed
     * request becomes an AssertionError rather than a false result.
     */
    private boolean onServer(String path, String text) {
        try {
            return get(path).contains(text);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void whatWasMadeOfflineIsSentWhenTheConnectionReturns() throws Exception {
        // Going offline first means the image post, text post, horse and route below are stored
        // locally without being sent.
        network(false);
        assertFalse(IxbeNia.isConnected());

        // A real JPEG is written to the app's image cache, so the image post has a file to upload
        // later.
        File picked = new File(IxbeNia.getImageCachePath(), "weide.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        TimelineManager.postImage(picked.getAbsolutePath(), "Auf der Weide", 0, Utils.now());
        TimelineManager.postText("Ohne Netz", 0, Utils.now());
        Horse horse = new Horse();
        horse.setName("Blitz");
        horse.setUUID(Utils.generateUUID());
        // The horse is marked unsynced explicitly, so the reconnect sync treats it as pending. The
        // route below is marked the same way.
        horse.setSynced(false);
        HorseManager.add(horse);
        Route route = RouteManager.createRoute();
        route.setTitle("Waldrunde");
        // Three points about 0.001° of latitude and one second apart give postCalculateStats a
        // short path to work on.
        for (int i = 0; i < 3; i++) {
            route.addLocation(new Location(52.0 + i * 0.001, 9.0, 100, System.currentTimeMillis() + i * 1000L));
        }
        route.postCalculateStats();
        route.setFinished(true);
        route.setSynced(false);
        route.saveAndRegister();
        idle();
        // Unsynced timeline entries must exist before reconnecting; otherwise the later check
        // would prove nothing.
        assertTrue(TimelineManager.hasUnsyncedEntries());

        network(true);
        assertTrue(IxbeNia.isConnected());
        // Reconnecting should start the sync. Polling continues until the horse, the route and the
        // timeline all report synced, and only then is the server read.
        AppTestSupport.waitFor(() -> horse.isSynced() && route.isSynced() && !TimelineManager.hasUnsyncedEntries());
        String timeline = get("/timeline_entries/index.json");
        assertTrue(timeline.contains("Auf der Weide") && timeline.contains("Ohne Netz"));
        assertTrue(onServer("/horses/index/.json", "Blitz"));
        assertTrue(onServer("/v2/routes.json", "Waldrunde"));

        // the app's other way to learn of a change: a screen without a face that only sets the state
        NetworkChangeActivity change = Robolectric.buildActivity(NetworkChangeActivity.class,
                new Intent().putExtra(NetworkChangeActivity.NETWORK_CHANGE, false)).setup().get();
        // The screen finishes during its own setup. The false extra clears the connected flag, and
        // the true extra below sets it again.
        assertTrue(change.isFinishing());
        assertFalse(IxbeNia.isConnected());
        Robolectric.buildActivity(NetworkChangeActivity.class,
                new Intent().putExtra(NetworkChangeActivity.NETWORK_CHANGE, true)).setup();
        assertTrue(IxbeNia.isConnected());
    }

    @Test
    public void pushMessageBecomesANotificationThatOpensTheTimelineAndTheNewTokenReachesTheServer() throws Exception {
        // setupService creates the service with an application context, which it needs in order to
        // post notifications.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        Bundle sent = new Bundle();
        // The gcm.n. keys make the RemoteMessage carry a notification part with this body, as a
        // notification message from Firebase would.
        sent.putString("gcm.n.e", "1");
        sent.putString("gcm.n.body", "Ben hat deinen Moment kommentiert.");
        service.onMessageReceived(new RemoteMessage(sent));

        Context app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted with id 0. The title, text, first action, the intent
        // behind that action and the channel are each checked.
        Notification shown = shadowOf(manager).getNotification(0);
        assertEquals("IxbeNia", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ben hat deinen Moment kommentiert.", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("IxbeNia öffnen", shown.actions[0].title.toString());
        // The action's PendingIntent is unwrapped through its shadow; it must target the timeline.
        Intent opens = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        assertEquals(TimelineActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("channel_01", shown.getChannelId());

        // After the new token arrives, the network is cycled off and on. The test expects the
        // resulting reconnect to send the token, and it polls the login JSON until the token
        // appears under User.Preference.gcm_registration_id.
        service.onNewToken("token-42");
        network(false);
        network(true);
        AppTestSupport.waitFor(() -> onServer("/users/login.json", "token-42"));
        assertEquals("token-42", new JSONObject(get("/users/login.json")).getJSONObject("User")
                .getJSONObject("Preference").getString("gcm_registration_id"));
    }

    @Test
    public void dataOnlyPushAlsoBecomesANotificationOnItsChannel() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        Bundle sent = new Bundle();
        // Only a plain body data key is sent, with no gcm.n. keys, so the message has data but no
        // notification part. The service must still post a notification on the same channel, and
        // that channel's name is checked too.
        sent.putString("body", "Carla möchte mit dir befreundet sein.");
        service.onMessageReceived(new RemoteMessage(sent));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(0);
        assertEquals("Carla möchte mit dir befreundet sein.", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("channel_01", shown.getChannelId());
        assertEquals("IxbeNia", manager.getNotificationChannel("channel_01").getName().toString());
    }

    /**
     * Searches every dialog Robolectric recorded as shown for one that is still showing, is an
     * AlertDialog and carries the rating library's own message. Any other dialog does not count.
     */
    private static boolean ratePromptShown() {
        String message = RuntimeEnvironment.getApplication().getString(hotchemi.android.rate.R.string.rate_dialog_message);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog
                    && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return true;
            }
        }
        return false;
    }

    /** Launches and the install date as the rating library keeps them. */
    private static void rateState(int launches, int installedDaysAgo) {
        // Writes straight into the rating library's preference file and keys. The install date is
        // now minus the given number of days, for example 8 days is 8 × 86,400,000 = 691,200,000
        // ms earlier. commit writes synchronously, so the next opening reads the new values.
        RuntimeEnvironment.getApplication().getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit()
                .putInt("android_rate_launch_times", launches)
                .putLong("android_rate_install_date", new Date().getTime() - installedDaysAgo * 24L * 3600 * 1000)
                .commit();
    }

    @Test
    public void ratePromptWaitsForTenLaunchesAndSevenDays() throws Exception {
        // the library keeps its instance, and with it an earlier test's application
        Field singleton = AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        // Clearing the private static field by reflection makes the next timeline opening build a
        // new instance against the current application.
        singleton.set(null, null);

        // 8 stored launches with 8 days since install shows no prompt, so the launch count is what
        // blocks it here.
        rateState(8, 8);
        AppTestSupport.openTimeline();
        assertFalse(ratePromptShown());

        // 9 launches but only 6 days blocks on age.
        rateState(9, 6);
        AppTestSupport.openTimeline();
        assertFalse(ratePromptShown());

        // 9 launches and 8 days is the first combination that shows the prompt. Together with the
        // first case, this puts the launch threshold between 8 and 9 stored launches.
        rateState(9, 8);
        AppTestSupport.openTimeline();
        assertTrue(ratePromptShown());
    }
}
