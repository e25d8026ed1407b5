/*
 * Checks that the routes entry, reached through the timeline's side menu, starts the routes list
 * screen and that this screen stays open once built. Each test gets its own backend server,
 * started before it and stopped after it, so a registered, logged-in user exists when the timeline
 * opens.
 */
package de.ixbenia.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.ixbenia.AppTestSupport;
import de.ixbenia.R;
import de.ixbenia.activities.RoutesActivity;
import de.ixbenia.activities.TimelineActivity;
import server.BackendServer;

/** The navigation screen's routes button opens the routes list. */
@RunWith(RobolectricTestRunner.class)
public class NavigationScreenTest {

    /**
     * A new server per test; tearDown stops it so that no state carries over to the next test.
     */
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
    public void myRoutesOpensTheRoutesScreen() throws Exception {
        AppTestSupport.registerUser("anna@example.org", "secret");
        AppTestSupport.login("anna@example.org", "secret");
        // The storage permissions are granted before the timeline opens, so every screen below
        // sees them as already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TimelineActivity timeline = AppTestSupport.openTimeline();
        ListView menu = timeline.findViewById(R.id.main_menue);
        // The item at position 1 is clicked with a row view the adapter builds for that position.
        // Idling the main looper then runs what the click posted, before the routes layouts are
        // looked up.
        menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        timeline.findViewById(R.id.routes_layout).performClick();
        timeline.findViewById(R.id.my_routes_layout).performClick();
        // The intent the click started is read back and used to build the routes screen. If
        // isFinishing is false, the screen did not close itself during create, start and resume.
        Intent routes = shadowOf(timeline).getNextStartedActivity();
        assertEquals(RoutesActivity.class.getName(), routes.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(RoutesActivity.class, routes).setup().get().isFinishing());
    }
}
