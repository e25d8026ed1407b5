/*
 * Robolectric tests that open the guidebook from the timeline's menu and follow it into a
 * category's article list, an article page and the FAQ, checking which fragment sits in the
 * content frame after each step. Each test gets a fresh backend server and a registered, logged-in
 * user in setUp, and the server is stopped in tearDown. openGuidebook clicks the menu entry titled
 * with the guidebook string and idles the main looper so the fragment change has happened before
 * any assertion; content and text read back the current content fragment and a view's text.
 */
package de.ixbenia.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.ixbenia.AppTestSupport;
import de.ixbenia.R;
import de.ixbenia.activities.TimelineActivity;
import de.ixbenia.fragments.guidebook.GuidebookFeedFragment;
import de.ixbenia.fragments.guidebook.GuidebookFragment;
import de.ixbenia.fragments.guidebook.GuidebookWebview;
import de.ixbenia.model.menu.MenuEntry;
import de.ixbenia.services.rss.RssService;
import server.BackendServer;

/**
 * The guidebook from the timeline's menu: its categories, a category's feed and an article. The
 * blog host the code names can't be reached here, so the category's feed is handed in from the
 * stand-in through the app's own RssService.
 */
@RunWith(RobolectricTestRunner.class)
public class GuidebookTest {

    private BackendServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = AppTestSupport.startServer();
        AppTestSupport.registerUser("anna@example.org", "secret");
        AppTestSupport.login("anna@example.org", "secret");
    }

    @After
    public void tearDown() {
        // Stopping here pairs with the start in setUp, so each test starts its own server.
        mServer.stop();
    }

    /** The guidebook as the timeline's menu opens it. */
    private static TimelineActivity openGuidebook() {
        TimelineActivity timeline = AppTestSupport.openTimeline();
        ListView menu = timeline.findViewById(R.id.main_menue);
        // Every menu entry's title is compared with the guidebook string and only a match is
        // clicked; if none matches, nothing is clicked and the timeline keeps its previous
        // content.
        for (int pos = 0; pos < menu.getAdapter().getCount(); pos++) {
            if (timeline.getString(R.string.timeline_menue_guidebook).equals(((MenuEntry) menu.getAdapter().getItem(pos)).getTitle())) {
                menu.performItemClick(menu.getAdapter().getView(pos, null, menu), pos, pos);
            }
        }
        // Idling the main looper runs the queued work from the click, so the guidebook fragment is
        // in place when the timeline is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return timeline;
    }

    @Test
    public void categoriesOpenTheirFeedAndAnArticle() throws Exception {
        TimelineActivity timeline = openGuidebook();
        RecyclerView categories = timeline.findViewById(R.id.guidebook_recycler_view);
        // Eight categories are expected, and position 1 must be the feeding category whose name is
        // checked next.
        assertEquals(8, categories.getAdapter().getItemCount());
        View feeding = categories.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(timeline.getString(R.string.guidebook_entry_feed_title), text(feeding, R.id.textViewName));

        feeding.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GuidebookFeedFragment feed = (GuidebookFeedFragment) content(timeline);
        // The feed fragment is made the listener of a new RssService pointed at the server's
        // feeding feed, so the list fills from that response.
        RssService service = new RssService();
        service.setListener(feed);
        service.execute(mServer.url() + "/feeds/fuetterung.rss");
        ListView articles = timeline.findViewById(R.id.guidebook_item_list);
        // The list is loaded off the main thread, so the test polls until all three items of the
        // served feed are in the adapter.
        AppTestSupport.waitFor(() -> articles.getAdapter().getCount() == 3);
        View row = articles.getAdapter().getView(0, null, articles);
        assertEquals("fuetterung: Meldung 1", text(row, R.id.guidebook_list_item_title));
        assertEquals(timeline.getString(R.string.guidebook_feed_author_roehm), text(row, R.id.feedAuthor));

        // Clicking the first article must swap the content to a GuidebookWebview whose WebView
        // last loaded that article's page on the server.
        articles.performItemClick(row, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content(timeline) instanceof GuidebookWebview);
        assertEquals(mServer.url() + "/pages/display/fuetterung-1",
                shadowOf((WebView) content(timeline).getView()).getLastLoadedUrl());
    }

    @Test
    public void backFromTheFaqShowsOnlyTheList() {
        TimelineActivity timeline = openGuidebook();
        ((RecyclerView) timeline.findViewById(R.id.guidebook_recycler_view)).findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content(timeline) instanceof GuidebookWebview);

        timeline.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content(timeline) instanceof GuidebookFragment);
        // Besides the list being back in the content frame, no GuidebookWebview may remain
        // anywhere in the fragment manager.
        assertTrue(timeline.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof GuidebookWebview));
    }

    /**
     * Returns whatever fragment currently occupies content_frame, or null if none does.
     */
    private static Fragment content(TimelineActivity timeline) {
        return timeline.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
