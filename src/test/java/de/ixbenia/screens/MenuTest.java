/*
 * Runs the flow from email login to the timeline, then clicks every entry of the timeline menu.
 * The test registers a user, posts a horse for that user directly over HTTP, and grants storage
 * permissions. It logs in through the login form, confirms the dialog that follows, and waits for
 * the timeline intent. Once the horse is known locally, it opens the drawer and walks the menu
 * adapter, matching each entry title to the fragment or activity it should show. Titles are
 * removed from the map as they are seen, so any left at the end are missing from the menu.
 */
package de.ixbenia.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import de.ixbenia.AppTestSupport;
import de.ixbenia.R;
import de.ixbenia.activities.BuyPremiumActivity;
import de.ixbenia.activities.LoginActivity;
import de.ixbenia.activities.TimelineActivity;
import de.ixbenia.fragments.foodcalculator.FoodcalculatorFragment;
import de.ixbenia.fragments.guidebook.GuidebookFragment;
import de.ixbenia.fragments.horse.FriendsHorseListFragment;
import de.ixbenia.fragments.horse.HorseFragment;
import de.ixbenia.fragments.map.NavigationFragment;
import de.ixbenia.fragments.relations.RelationsFragment;
import de.ixbenia.fragments.rss.NewsFragment;
import de.ixbenia.fragments.statistic.StatisticFragment;
import de.ixbenia.fragments.timeline.TimelineActivityTimelineFragment;
import de.ixbenia.model.manager.HorseManager;
import de.ixbenia.model.menu.MenuEntry;
import de.ixbenia.utils.Utils;
import server.BackendServer;

/** Logging in on the login screen opens the timeline; each entry of its menu shows its screen. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private BackendServer mServer;

    @Before
    public void setUp() {
        mServer = AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void loginOpensTimelineAndEveryMenuEntryShowsItsScreen() throws Exception {
        AppTestSupport.registerUser("anna@example.org", "secret");
        // Stores the server's id for the horse in mHorseId, which the test later waits for in
        // HorseManager.
        addHorse("anna@example.org", "secret", "Blitz");
        // Granted on the application before any activity is built, so permission checks later in
        // this test pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        AppTestSupport.bindLocationService();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.loginactivity_login_with_email).performClick();
        ((TextView) login.findViewById(R.id.loginwithemailfragment_email)).setText("anna@example.org");
        ((TextView) login.findViewById(R.id.loginwithemailfragment_password)).setText("secret");
        login.findViewById(R.id.loginwithemailfragment_login_button).performClick();
        // The latest dialog shown after the login click is taken as the one to confirm; clicking
        // its submit button lets the login go on.
        AlertDialog upload = ShadowAlertDialog.getLatestAlertDialog();
        upload.findViewById(R.id.buttonSubmit).performClick();
        // The timeline start is not immediate, so the test waits until an intent is queued; peek
        // leaves it in place for getNextStartedActivity below.
        AppTestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent timeline = shadowOf(login).getNextStartedActivity();
        assertEquals(TimelineActivity.class.getName(), timeline.getComponent().getClassName());

        TimelineActivity activity = Robolectric.buildActivity(TimelineActivity.class, timeline).setup().get();
        // Waits until the horse from addHorse is known to HorseManager, so that the menu listed
        // next can include its entry.
        AppTestSupport.waitFor(() -> HorseManager.findById(mHorseId) != null);
        // the home button starts opening the menu drawer, which lists the menu anew (now with the horse)
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        shadowOf(Looper.getMainLooper()).idle();
        // Keys are the localized menu titles; the shop maps to an activity class, and the horse's
        // name maps to HorseFragment.
        Map<String, Class<?>> screens = new HashMap<>();
        screens.put(activity.getString(R.string.timeline_menue_moments), TimelineActivityTimelineFragment.class);
        screens.put(activity.getString(R.string.timeline_menue_navigation), NavigationFragment.class);
        screens.put(activity.getString(R.string.timeline_menue_stats), StatisticFragment.class);
        screens.put(activity.getString(R.string.timeline_menue_friends), RelationsFragment.class);
        screens.put(activity.getString(R.string.timeline_menue_stable), FriendsHorseListFragment.class);
        screens.put(activity.getString(R.string.timeline_menue_rss), NewsFragment.class);
        screens.put(activity.getString(R.string.timeline_menue_shop), BuyPremiumActivity.class);
        screens.put(activity.getString(R.string.timeline_menue_guidebook), GuidebookFragment.class);
        screens.put(activity.getString(R.string.timeline_menue_foodcalc), FoodcalculatorFragment.class);
        screens.put("Blitz", HorseFragment.class);
        ListView menu = activity.findViewById(R.id.main_menue);
        // Every entry is clicked, but an entry whose title is not in the map gets a null screen
        // and nothing is asserted for it.
        for (int pos = 0; pos < menu.getAdapter().getCount(); pos++) {
            // remove both looks up the expected class and marks the title as seen; a second entry
            // with the same title gets null and is not checked.
            Class<?> screen = screens.remove(((MenuEntry) menu.getAdapter().getItem(pos)).getTitle());
            menu.performItemClick(menu.getAdapter().getView(pos, null, menu), pos, pos);
            shadowOf(Looper.getMainLooper()).idle();
            // The shop starts an activity instead of swapping a fragment, so its intent is checked
            // and the activity built from it must stay open.
            if (screen == BuyPremiumActivity.class) {
                Intent shop = shadowOf(activity).getNextStartedActivity();
                assertEquals(BuyPremiumActivity.class.getName(), shop.getComponent().getClassName());
                assertFalse(Robolectric.buildActivity(BuyPremiumActivity.class, shop).setup().get().isFinishing());
            } else if (screen != null) {
                // Other screens are fragments in content_frame; the one found there after the
                // click must be of the expected class and have a view.
                Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
                assertTrue(screen + " at " + pos + ", got " + shown, screen.isInstance(shown));
                assertNotNull(shown.getView());
            }
        }
        // Any title still in the map never appeared in the menu; the message lists those titles.
        assertTrue("not in the menu: " + screens.keySet(), screens.isEmpty());
    }

    /**
     * Server id of the horse posted in addHorse, read by the waitFor condition in the test.
     */
    private int mHorseId;

    /** Posts a horse of the user to the stand-in as HorseManager.uploadHorseToServer sends it. */
    private void addHorse(String email, String password, String name) throws Exception {
        // Each call builds a multipart form with the name and a freshly generated uuid.
        okhttp3.RequestBody body = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
                .addFormDataPart("Horse[name]", name).addFormDataPart("Horse[uuid]", Utils.generateUUID()).build();
        // Runs the request synchronously with basic auth made of the email and Utils.SHA1 of the
        // password; try-with-resources closes the response.
        try (okhttp3.Response r = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(mServer.url() + "/horses/add.json").post(body)
                .header("Authorization", okhttp3.Credentials.basic(email, Utils.SHA1(password))).build()).execute()) {
            assertTrue(r.isSuccessful());
            // A reply such as {"Horse":{"id":7}} sets mHorseId to 7; a body without the Horse
            // object or its id throws and fails the test.
            mHorseId = new org.json.JSONObject(r.body().string()).getJSONObject("Horse").getInt("id");
        }
    }
}
