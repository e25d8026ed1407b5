/*
 * Starts a backend server for the test, registers and logs in a user, and opens the timeline. It
 * then clicks the menu entry at index 3 and checks that the search action starts a SearchActivity
 * that stays open.
 */
package de.ixbenia.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.ixbenia.AppTestSupport;
import de.ixbenia.R;
import de.ixbenia.activities.SearchActivity;
import de.ixbenia.activities.TimelineActivity;
import server.BackendServer;

/** The friends screen's search menu opens the rider search. */
@RunWith(RobolectricTestRunner.class)
public class FriendsScreenTest {

    /**
     * Created in setUp and stopped in tearDown, so each test runs against its own server.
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
    public void searchOpensTheSearchScreen() throws Exception {
        AppTestSupport.registerUser("anna@example.org", "secret");
        AppTestSupport.login("anna@example.org", "secret");
        TimelineActivity timeline = AppTestSupport.openTimeline();
        ListView menu = timeline.findViewById(R.id.main_menue);
        // Clicks the fourth entry, passing a freshly built row view (null convert view) with both
        // position and id set to 3.
        menu.performItemClick(menu.getAdapter().getView(3, null, menu), 3, 3);
        // Runs the tasks the click queued on the main looper, so the screen switch is done before
        // the search action is clicked.
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(timeline).clickMenuItem(R.id.action_search);
        Intent search = shadowOf(timeline).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // Building the activity from the started intent and running it through setup shows that it
        // does not finish itself right away.
        assertFalse(Robolectric.buildActivity(SearchActivity.class, search).setup().get().isFinishing());
    }
}
