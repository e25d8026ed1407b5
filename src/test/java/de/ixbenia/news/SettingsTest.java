/*
 * Robolectric tests of the timeline's settings screen. Each info button starts a detail screen
 * whose WebView must load an asset page with a heading. The analytics opt-out button asks for
 * confirmation, stores the choice, and is shown disabled on the next opening. Each test starts the
 * backend server, registers and logs in a user, removes the stored opt-out key and opens the
 * timeline. openSettings goes through the timeline's settings menu item, and assertPageShown
 * builds the info screen from whichever intent a click started.
 */
package de.ixbenia.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import de.ixbenia.AppTestSupport;
import de.ixbenia.IxbeNia;
import de.ixbenia.R;
import de.ixbenia.activities.FragmentActivity;
import de.ixbenia.activities.InfoDetailActivity;
import de.ixbenia.activities.TimelineActivity;
import server.BackendServer;

/** The settings from the timeline's menu: the info pages and the analytics opt-out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private BackendServer mServer;
    private TimelineActivity mTimeline;

    @Before
    public void setUp() throws Exception {
        mServer = AppTestSupport.startServer();
        AppTestSupport.registerUser("anna@example.org", "secret");
        AppTestSupport.login("anna@example.org", "secret");
        // The analytics test first asserts the flag is false, so the stored key is removed to fix
        // that starting state.
        IxbeNia.getPreferences().edit().remove("opt_out_analytics").commit();
        mTimeline = AppTestSupport.openTimeline();
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, also after a failed one, so the server started in
        // setUp is always stopped.
        mServer.stop();
    }

    @Test
    public void infoButtonsOpenTheirPages() throws Exception {
        FragmentActivity settings = openSettings();
        // buttons and titles are parallel arrays: index i pairs a button with the title its page
        // must show, so both must be edited together and keep the same length.
        int[] buttons = {R.id.common_questions, R.id.offline_usage, R.id.routes, R.id.about, R.id.terms_of_privacy, R.id.terms_of_usage};
        String[] titles = {"FAQ", "Offline Nutzung", "Routen", "Über", "Datenschutz", "Nutzungsbedingungen"};
        for (int i = 0; i < buttons.length; i++) {
            settings.findViewById(buttons[i]).performClick();
            // getNextStartedActivity takes the intent off the queue, so each click is checked
            // against the one intent it started.
            assertPageShown(shadowOf(settings).getNextStartedActivity(), titles[i]);
        }
        // The timeline's own menu also opens the privacy page, checked against the same title as
        // the settings button.
        shadowOf(mTimeline).clickMenuItem(R.id.action_datenschutz);
        assertPageShown(shadowOf(mTimeline).getNextStartedActivity(), "Datenschutz");
    }

    @Test
    public void optingOutOfAnalyticsIsReadBack() throws Exception {
        assertFalse(((IxbeNia) mTimeline.getApplication()).isOptOutAnalytics());
        Button optOut = openSettings().findViewById(R.id.opt_out_analytics);
        optOut.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the dialog click queued, so the flag is read only after
        // the choice was handled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((IxbeNia) mTimeline.getApplication()).isOptOutAnalytics());

        // A newly built settings screen must read the stored choice back: the button disabled and
        // showing the analytics_disabled text.
        Button again = openSettings().findViewById(R.id.opt_out_analytics);
        assertFalse(again.isEnabled());
        assertEquals(mTimeline.getString(R.string.analytics_disabled), again.getText().toString());
    }

    /**
     * Each call builds a new settings activity from the intent the menu click started, so it shows
     * the state stored at that moment.
     */
    private FragmentActivity openSettings() {
        shadowOf(mTimeline).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(mTimeline).getNextStartedActivity();
        return Robolectric.buildActivity(FragmentActivity.class, intent).setup().get();
    }

    /** The detail screen shows the asset the intent names under the intent's title. */
    private static void assertPageShown(Intent intent, String title) throws Exception {
        // The screen is built from the intent exactly as the click produced it, so its title and
        // page come from that intent's extras.
        InfoDetailActivity page = Robolectric.buildActivity(InfoDetailActivity.class, intent).setup().get();
        assertEquals(title, page.getTitle().toString());
        ViewGroup content = page.findViewById(android.R.id.content);
        String url = shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
        // The WebView loads from the app's assets; cutting off the android_asset URL prefix leaves
        // the relative path that AssetManager.open expects.
        try (InputStream in = page.getAssets().open(url.substring("file:///android_asset/".length()))) {
            // The URL is the failure message, so a page without an h1 heading is named in the
            // failure.
            assertTrue(url, new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>"));
        }
    }
}
