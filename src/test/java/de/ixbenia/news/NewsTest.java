/*
 * Robolectric tests for the news screen, whose tabs each show one RSS feed from the backend
 * server. setUp binds the server on its default port, retrying every 200 ms for up to 30 seconds
 * while the port is busy, then points IxbeNia.SERVER_URL at it and registers and logs in a user.
 * openNews clicks the news entry in the timeline's menu; showTab clicks a tab and polls until its
 * list reaches an expected size; network changes the mobile network state and broadcasts it as the
 * platform would. The tests cover item rows, a feed that can't load, offline behaviour and the
 * refresh menu item.
 */
package de.ixbenia.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.UncheckedIOException;
import java.text.MessageFormat;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import de.ixbenia.AppTestSupport;
import de.ixbenia.IxbeNia;
import de.ixbenia.R;
import de.ixbenia.activities.TimelineActivity;
import de.ixbenia.fragments.rss.NewsFragment;
import de.ixbenia.model.menu.MenuEntry;
import de.ixbenia.services.rss.domain.RssItem;
import server.BackendServer;

/** The news screen from the timeline's menu: each feed tab lists its items; a failed feed; the refresh menu. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    private BackendServer mServer;

    @Before
    public void setUp() throws Exception {
        // The feed URLs (rss_feed_url_*) name the stand-in at localhost:8642 (waits while another run holds it).
        long end = System.currentTimeMillis() + 30000;
        // BackendServer.start throws UncheckedIOException while the port is taken; each failure
        // waits 200 ms and retries, and once the deadline has passed the last failure is rethrown,
        // so a port freed after 1 s costs about five retries.
        while (mServer == null) {
            try {
                mServer = BackendServer.start(BackendServer.DEFAULT_PORT);
            } catch (UncheckedIOException taken) {
                if (System.currentTimeMillis() > end) {
                    throw taken;
                }
                Thread.sleep(200);
            }
        }
        // The static server URL is set only after start succeeds, because the URL comes from the
        // running server.
        IxbeNia.SERVER_URL = mServer.url();
        AppTestSupport.registerUser("anna@example.org", "secret");
        AppTestSupport.login("anna@example.org", "secret");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void eachFeedListsItsItemsWithTitleDateAndPicture() throws Exception {
        TimelineActivity timeline = openNews();
        String[] feeds = {"vfd", "pferd_aktuell", "dressurstudien", "hufgefluester"};
        // Tabs 1 to 4 map to feeds[0] to feeds[3], so tab 2 must show "pferd_aktuell"; tab 0 is
        // left out because its feed can't be loaded.
        for (int tab = 1; tab <= feeds.length; tab++) {
            ListView list = showTab(timeline, tab, 3);
            View row = list.getAdapter().getView(0, null, list);
            assertEquals(feeds[tab - 1] + ": Meldung 1", text(row, R.id.rss_list_item_title));
            // The date line is the days_ago pattern with 1 filled in through MessageFormat.
            assertEquals(MessageFormat.format(timeline.getString(R.string.days_ago), 1), text(row, R.id.rss_list_item_date));
            assertEquals("Meldung 1 aus dem Feed " + feeds[tab - 1] + ".", text(row, R.id.rss_list_item_description));
            ImageView picture = row.findViewById(R.id.rss_list_item_image);
            // The picture arrives after the row is built, so the test polls until the ImageView
            // holds a drawable.
            AppTestSupport.waitFor(() -> picture.getDrawable() != null);
        }
    }

    @Test
    public void aFeedThatFailsLeavesItsListEmptyAndRefreshLoadsIt() throws Exception {
        TimelineActivity timeline = openNews();
        // The first tab's feed names a host the code holds, which can't be reached here.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        AppTestSupport.waitFor(() -> !loading.isShowing());
        assertEquals(0, showTab(timeline, 0, 0).getAdapter().getCount());

        // With the mobile network down, tab 1 stays empty and a toast reports that news can't be
        // loaded.
        network(false);
        assertEquals(0, showTab(timeline, 1, 0).getAdapter().getCount());
        assertEquals(timeline.getString(R.string.no_connection_news_cant_be_loaded), ShadowToast.getTextOfLatestToast());

        network(true);
        shadowOf(timeline).clickMenuItem(R.id.rss_refresh);
        ProgressDialog reloading = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The refresh must open a new progress dialog, not the first one again, and it must be
        // showing at once.
        assertTrue(reloading != loading && reloading.isShowing());
        assertEquals("vfd: Meldung 1", ((RssItem) showTab(timeline, 1, 3).getAdapter().getItem(0)).getTitle());
        // By the time tab 1 holds its three items, the refresh dialog has been dismissed.
        assertFalse(reloading.isShowing());
    }

    private TimelineActivity openNews() {
        TimelineActivity timeline = AppTestSupport.openTimeline();
        ListView menu = timeline.findViewById(R.id.main_menue);
        for (int pos = 0; pos < menu.getAdapter().getCount(); pos++) {
            if (timeline.getString(R.string.timeline_menue_rss).equals(((MenuEntry) menu.getAdapter().getItem(pos)).getTitle())) {
                menu.performItemClick(menu.getAdapter().getView(pos, null, menu), pos, pos);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return timeline;
    }

    /** Clicks the tab and waits until its list holds the given number of items. */
    private static ListView showTab(TimelineActivity timeline, int index, int items) {
        // Requires a NewsFragment in content_frame; each tab's fragment lives in that fragment's
        // child manager under real_tabcontent.
        NewsFragment news = (NewsFragment) timeline.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        TabHost tabs = news.getView().findViewById(android.R.id.tabhost);
        tabs.getTabWidget().getChildTabViewAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment tab = news.getChildFragmentManager().findFragmentById(R.id.real_tabcontent);
        ListView list = tab.getView().findViewById(R.id.rss_item_list);
        // An expected count of 0 holds right away for a list that never loaded, so this does not
        // wait for a failed load.
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == items);
        return list;
    }

    /** Takes the mobile network away or gives it back, as Android announces it. */
    private static void network(boolean up) {
        Context app = RuntimeEnvironment.getApplication();
        // Both the simple and the detailed state follow up, so the network info reads as connected
        // or disconnected throughout.
        NetworkInfo.State state = up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, state));
        // Receivers learn of the change only through this broadcast; idling delivers it, and the
        // assertion checks that IxbeNia.isConnected now matches up.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(up, IxbeNia.isConnected());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
