/*
 * Drives the timeline end to end through its screens as the logged-in user. A second, befriended
 * user acts only through HTTP form posts to the backend server. setUp starts the server, resets
 * the managers' static state, creates a location tracker and registers both users, each adding the
 * other as a relation. Tests act through clicks, typing, drags and shadow menu clicks, then check
 * both the list on screen and the entries the server returns. waitFor polls because syncing runs
 * in the background. mTimeline is the shared controller that startedFrom pauses and stops and that
 * tests restart when they come back.
 */
package de.ixbenia.timeline;

import static de.ixbenia.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import de.ixbenia.AppTestSupport;
import de.ixbenia.IxbeNia;
import de.ixbenia.R;
import de.ixbenia.activities.FragmentActivity;
import de.ixbenia.activities.FriendsTimelineActivity;
import de.ixbenia.activities.PostImageActivity;
import de.ixbenia.activities.PostRouteActivity;
import de.ixbenia.activities.PostTextActivity;
import de.ixbenia.activities.ShowImageActivity;
import de.ixbenia.activities.TimelineActivity;
import de.ixbenia.model.manager.CommentManager;
import de.ixbenia.model.manager.HorseManager;
import de.ixbenia.model.manager.ImageManager;
import de.ixbenia.model.manager.LikeManager;
import de.ixbenia.model.manager.RelationManager;
import de.ixbenia.model.manager.RouteManager;
import de.ixbenia.model.manager.TimelineManager;
import de.ixbenia.model.manager.UserManager;
import de.ixbenia.model.route.Route;
import de.ixbenia.model.timeline.TimelineEntry;
import de.ixbenia.model.timeline.TimelineLikeObject;
import de.ixbenia.utils.LocationManager.ExtendedLocationTracker;
import de.ixbenia.utils.Utils;
import server.BackendServer;

/** The timeline jobs as Anna (user 1) does them on the screens; her friend Ben (user 2) posts through the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {

    private static final String ANNA = "anna@example.org";
    private static final String BEN = "ben@example.org";
    private static final String PW = "secret";

    private BackendServer mServer;
    /**
     * Set by openTimeline. startedFrom pauses and stops it, and tests call restart to return to
     * it.
     */
    private ActivityController<TimelineActivity> mTimeline;

    @Before
    public void setUp() throws Exception {
        mServer = AppTestSupport.startServer();
        // The static managers are reset before registering, so the new accounts start with empty
        // lists.
        freshProcess();
        new ExtendedLocationTracker(RuntimeEnvironment.getApplication());

        AppTestSupport.registerUser(ANNA, PW);
        AppTestSupport.registerUser(BEN, PW);
        // Each user adds the other by id, so both see each other's entries. The first user
        // registered is id 1 and the second id 2, and the user_id and FriendId assertions below
        // rely on this.
        call("POST", "/relations/add.json", BEN, "Relation[object_id]", "1");
        call("POST", "/relations/add.json", ANNA, "Relation[object_id]", "2");
    }

    @After
    public void tearDown() {
        // A test that started route tracking would leave the tracker active for the next test, so
        // an active track is aborted before the server stops and the state is reset.
        if (IxbeNia.getRouteTracking().isTracking()) {
            IxbeNia.getRouteTracking().abordTrack();
        }
        mServer.stop();
        freshProcess();
    }

    /** What a new process starts with: the managers keep their users, lists and flags in static fields. */
    private static void freshProcess() {
        TimelineManager.clear();
        TimelineManager.clearFriends();
        TimelineManager.hasChanged();
        TimelineManager.setIsLoading(false);
        LikeManager.clear();
        CommentManager.clear();
        UserManager.clear();
        UserManager.setCurrentUser(null);
        ImageManager.clear();
        HorseManager.clear();
        HorseManager.clearFriendsHorses();
        RelationManager.clear();
        RouteManager.clear();
        RouteManager.clearFriendsRoutes();
    }

    @Test
    public void timelineLoadsNewestFirstRefreshesAndLoadsOlderAtTheEnd() throws Exception {
        // Eleven friend entries are posted, number i created i minutes ago, so 11 is the oldest,
        // at 660 s. The own entry at 30 s is the newest. That gives twelve entries in the order
        // own, 1, 2 … 11, and the first load is expected to show ten of them.
        for (int i = 11; i >= 1; i--) {
            postText(BEN, "Ben " + i, ago(60 * i));
        }
        postText(ANNA, "Anna", ago(30));
        TimelineActivity a = openTimeline(null);
        waitFor(() -> shown(a).size() == 10);
        assertEquals(List.of("Anna", "Ben 1", "Ben 2"), shown(a).subList(0, 3));

        // Dragging by -4000 makes 200 moves of 20 px towards the end. This scrolls past the tenth
        // row, so the remaining two older entries load and the oldest ends up at index 11.
        drag(a, -4000);
        waitFor(() -> shown(a).size() == 12);
        assertEquals("Ben 11", shown(a).get(11));

        // Sleeps longer than the one-second resolution of ago's dates, so the new entry's created
        // time falls after the earlier loads.
        Thread.sleep(1100);
        postText(BEN, "Ben neu", ago(0));
        // A positive drag starts near the top (y = 10) and pulls past it to refresh. The new entry
        // must then come first, making 13 entries.
        drag(a, 4000);
        waitFor(() -> shown(a).size() == 13);
        assertEquals("Ben neu", shown(a).get(0));
    }

    @Test
    public void postTextFromTheTimelineMenu() throws Exception {
        TimelineActivity a = openTimeline(null);
        PostTextActivity post = start(PostTextActivity.class, startedFrom(a, R.id.item_post_text));
        type(post, R.id.post_text, "Ausritt an der Weser");
        ((CheckBox) post.findViewById(R.id.social_share_fragment_share_check_box_public)).setChecked(true);
        click(post, R.id.share_button);
        assertTrue(post.isFinishing());

        // Returning to the stopped timeline must show the new entry first at once, while the
        // friend's server view is polled until it appears there.
        mTimeline.restart();
        assertEquals("Ausritt an der Weser", shown(a).get(0));
        waitFor(() -> texts(BEN).contains("Ausritt an der Weser"));
    }

    @Test
    public void postLocationChosenOnTheMapAtTheSecondOpening() throws Exception {
        // Fine location permission is granted first, so the chooser can receive location fixes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        TimelineActivity a = openTimeline(null);
        // the first opening binds the location service; the user leaves the chooser again
        ActivityController<FragmentActivity> first = Robolectric.buildActivity(FragmentActivity.class,
                startedFrom(a, R.id.item_post_location)).setup();
        idle();
        first.pause().stop().destroy();
        // The timeline is restarted before the second opening, just as after any other screen.
        mTimeline.restart();
        FragmentActivity chooser = start(FragmentActivity.class, startedFrom(a, R.id.item_post_location));
        // A GPS fix at 52.1, 9.35 with 5 m accuracy is fed through the shadow LocationManager. Two
        // idle rounds plus two seconds of looper time let it reach the map, whose centre is
        // checked to within 1e-4 degrees.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.1);
        here.setLongitude(9.35);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) chooser.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        idle();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        IGeoPoint centre = ((MapView) chooser.findViewById(R.id.mapview)).getMapCenter();
        assertEquals(52.1, centre.getLatitude(), 1e-4);
        assertEquals(9.35, centre.getLongitude(), 1e-4);
        click(chooser, R.id.continue_btn);
        PostImageActivity post = start(PostImageActivity.class, shadowOf(chooser).getNextStartedActivity());
        // The expected text is the i_am_here string followed by the coordinates at five decimals,
        // so 52.1 becomes "52.10000".
        String text = chooser.getString(R.string.i_am_here) + " 52.10000, 9.35000";
        assertEquals(text, ((EditText) post.findViewById(R.id.post_text)).getText().toString());
        click(post, R.id.share_button);

        waitFor(() -> entry(ANNA, text) != null);
        // The location post reaches the server as an entry whose TimelineImageObject contains an
        // Image.
        assertTrue(entry(ANNA, text).getJSONObject("TimelineImageObject").has("Image"));
    }

    @Test
    public void postPictureShowsInTimelineAndFullScreen() throws Exception {
        TimelineActivity a = openTimeline(null);
        // A real 300×200 PNG is written, so cropping and uploading have actual pixels to work
        // with.
        File picked = new File(a.getCacheDir(), "pferd.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(a).clickMenuItem(R.id.item_post_picture);
        // The same pick-then-crop chain as the menu test: the crop screen's recorded result is
        // handed back, and the next started intent opens the post-image screen.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        CropImageActivity cropper = start(CropImageActivity.class, crop.intent);
        shadowOf(a).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        Intent next = shadowOf(a).getNextStartedActivity();
        // The timeline is paused and stopped while the post screen is used and is restarted after
        // sharing, as when a user returns to it.
        mTimeline.pause().stop();
        PostImageActivity post = start(PostImageActivity.class, next);
        type(post, R.id.post_text, "Mein Pferd");
        click(post, R.id.share_button);
        mTimeline.restart();

        // Waits for both the server entry and the on-screen row. row only finds rows that are laid
        // out as list children.
        waitFor(() -> entry(ANNA, "Mein Pferd") != null && row(a, "Mein Pferd") != null);
        View image = row(a, "Mein Pferd").findViewById(R.id.timeline_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        // Tapping the image opens the full-screen viewer. The first child of its content view is
        // polled until it holds a drawable, since the image arrives asynchronously.
        image.performClick();
        ShowImageActivity full = start(ShowImageActivity.class, shadowOf(a).getNextStartedActivity());
        ImageView shown = (ImageView) ((ViewGroup) full.findViewById(android.R.id.content)).getChildAt(0);
        waitFor(() -> shown.getDrawable() != null);
    }

    @Test
    public void postRideWithTheSavedRoute() throws Exception {
        // There is no timeline here, so login and the location service binding happen directly
        // before a track is started.
        AppTestSupport.login(ANNA, PW);
        AppTestSupport.bindLocationService();
        Route ride = IxbeNia.getRouteTracking().newTrack();
        // A distance of 12500 is formatted by getFormattedDistance into the ride_finished text
        // that the post screen pre-fills.
        ride.setDistance(12500);
        ride.setFinished(true);
        RouteManager.update(ride);
        File map = new File(IxbeNia.generateTempImageFileName());
        try (FileOutputStream out = new FileOutputStream(map)) {
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        PostRouteActivity post = start(PostRouteActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                PostRouteActivity.class).putExtra("RouteImagePath", map.getAbsolutePath()));
        String text = String.format(post.getString(R.string.ride_finished), Utils.getFormattedDistance(12500, true));
        assertEquals(text, ((EditText) post.findViewById(R.id.post_text)).getText().toString());
        click(post, R.id.share_button);

        // After sharing, the tracker no longer has a current route.
        assertNull(IxbeNia.getRouteTracking().getCurrentRoute());
        waitFor(() -> entry(ANNA, text) != null);
    }

    @Test
    public void likeAnEntryAndSeeWhoLikedOwnEntry() throws Exception {
        postText(BEN, "Ben", ago(120));
        postText(ANNA, "Anna", ago(60));
        // The friend likes the user's own entry with value 2. The entry's id is looked up on the
        // server by its text.
        call("POST", "/likes/like.json", BEN, "TimelineLikeObject[timeline_entry_id]",
                String.valueOf(entry(ANNA, "Anna").getInt("id")), "TimelineLikeObject[value]", "2");
        // Waiting for the friend's row, the older of the two, means the list has been drawn.
        TimelineActivity a = openTimeline("Ben");

        // On the user's own entry, the like button shows who liked it: one like, from user 2. Back
        // closes that view.
        tap(a, "Anna", R.id.btn_like);
        GridView likers = a.findViewById(R.id.like_grid_values);
        assertEquals(1, likers.getAdapter().getCount());
        assertEquals(2, ((TimelineLikeObject) likers.getAdapter().getItem(0)).getUserId());
        a.onBackPressed();
        idle();

        // On the friend's entry, btn_like_3 sends a like with value 3, which the server then lists
        // under user 1.
        tap(a, "Ben", R.id.btn_like);
        click(a, R.id.btn_like_3);
        waitFor(() -> reactions(BEN, "Ben", "TimelineLikeObject").length() == 1);
        JSONObject like = reactions(BEN, "Ben", "TimelineLikeObject").getJSONObject(0);
        assertEquals(1, like.getInt("user_id"));
        assertEquals(3, like.getInt("value"));
    }

    @Test
    public void commentOnAnEntry() throws Exception {
        postText(BEN, "Ben", ago(60));
        TimelineActivity a = openTimeline("Ben");
        tap(a, "Ben", R.id.btn_comment);
        type(a, R.id.comment_text, "Schöner Ausritt!");
        click(a, R.id.btn_send);
        idle();

        // The comment list must hold two items once the single comment is added, before the server
        // copy is checked.
        assertEquals(2, ((ListView) a.findViewById(R.id.comment_list)).getCount());
        waitFor(() -> reactions(BEN, "Ben", "TimelineCommentObject").length() == 1);
        assertEquals("Schöner Ausritt!", reactions(BEN, "Ben", "TimelineCommentObject").getJSONObject(0).getString("text"));
    }

    @Test
    public void deleteOwnEntryAndReportAnothers() throws Exception {
        postText(BEN, "Ben", ago(120));
        postText(ANNA, "Anna", ago(60));
        TimelineActivity a = openTimeline("Ben");

        // The options menu for the user's own entry hides Report. Delete followed by the dialog's
        // positive button removes the entry from the friend's server view and from the screen.
        PopupMenu own = options(a, "Anna");
        assertFalse(own.getMenu().findItem(R.id.timeline_options_report).isVisible());
        choose(own, R.id.timeline_options_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !texts(BEN).contains("Anna"));
        assertFalse(shown(a).contains("Anna"));

        // For someone else's entry, Delete is hidden. After a confirmed report the toast appears,
        // and the reporter's server timeline no longer contains the entry while its author still
        // sees it.
        PopupMenu others = options(a, "Ben");
        assertFalse(others.getMenu().findItem(R.id.timeline_options_delete).isVisible());
        choose(others, R.id.timeline_options_report);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Moment wurde gemeldet und wird vom IxbeNia Team geprüft".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(texts(ANNA).contains("Ben"));
        assertTrue(texts(BEN).contains("Ben"));
    }

    @Test
    public void profileOverlayOpensTheFriendsTimeline() throws Exception {
        postText(BEN, "Ben", ago(120));
        postText(ANNA, "Anna", ago(60));
        TimelineActivity a = openTimeline("Ben");
        // Tapping the name opens a profile overlay. Its button is polled until visible, since the
        // profile loads in the background.
        tap(a, "Ben", R.id.user_name_label);
        View button = a.findViewById(R.id.open_friends_timeline_button);
        waitFor(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();

        Intent intent = shadowOf(a).getNextStartedActivity();
        // FriendId must be 2, the friend's user id. On the friend's timeline the entry is read at
        // adapter position 1, not 0.
        assertEquals(2, intent.getIntExtra("FriendId", 0));
        FriendsTimelineActivity friend = start(FriendsTimelineActivity.class, intent);
        waitFor(() -> TimelineManager.getFriendEntries().size() == 1);
        assertEquals("Ben", text((TimelineEntry) ((ListView) friend.findViewById(R.id.timeline_list)).getAdapter().getItem(1)));
    }

    @Test
    public void shareOwnEntryCarriesItsLink() throws Exception {
        postText(ANNA, "Anna", ago(60));
        TimelineActivity a = openTimeline("Anna");
        choose(options(a, "Anna"), R.id.timeline_options_share);

        // Share starts a chooser whose EXTRA_INTENT wraps the send intent. The shared text is
        // server_url, then the view_shared_moment path, then the entry's uuid as stored on the
        // server.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(a.getString(R.string.server_url) + "/timeline_entries/view_shared_moment/"
                + entry(ANNA, "Anna").getString("uuid"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void emptyTextAndEmptyCommentAreNotSent() throws Exception {
        postText(BEN, "Ben", ago(60));
        TimelineActivity a = openTimeline("Ben");
        PostTextActivity post = start(PostTextActivity.class, startedFrom(a, R.id.item_post_text));
        // Text made only of spaces must not be sent: the post screen stays open and shows
        // enter_text_please.
        type(post, R.id.post_text, "   ");
        click(post, R.id.share_button);
        assertFalse(post.isFinishing());
        assertEquals(post.getString(R.string.enter_text_please), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        mTimeline.restart();

        tap(a, "Ben", R.id.btn_comment);
        // A single space as a comment produces the same dialog. The comment list keeps its one
        // item, and the server ends up with no new entry and no comment.
        type(a, R.id.comment_text, " ");
        click(a, R.id.btn_send);
        assertEquals(a.getString(R.string.enter_text_please), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        idle();
        assertEquals(1, ((ListView) a.findViewById(R.id.comment_list)).getCount());
        assertEquals(List.of("Ben"), texts(ANNA));
        assertEquals(0, reactions(BEN, "Ben", "TimelineCommentObject").length());
    }

    @Test
    public void offlineLikesCommentsAndPostsGoOutAtTheNextSync() throws Exception {
        postText(BEN, "Ben", ago(60));
        TimelineActivity a = openTimeline("Ben");
        // The like with value 4 and the comment are both made while offline, and both must reach
        // the server once the network is back.
        network(false);
        tap(a, "Ben", R.id.btn_like);
        click(a, R.id.btn_like_4);
        tap(a, "Ben", R.id.btn_comment);
        type(a, R.id.comment_text, "Offline geschrieben");
        click(a, R.id.btn_send);
        idle();
        network(true);
        waitFor(() -> reactions(BEN, "Ben", "TimelineCommentObject").length() == 1);
        assertEquals(4, reactions(BEN, "Ben", "TimelineLikeObject").getJSONObject(0).getInt("value"));

        // An offline post must still be missing from the server after 300 ms and must appear after
        // reconnecting.
        network(false);
        a.onBackPressed();
        idle();
        PostTextActivity post = start(PostTextActivity.class, startedFrom(a, R.id.item_post_text));
        type(post, R.id.post_text, "Ohne Netz");
        click(post, R.id.share_button);
        Thread.sleep(300);
        assertFalse(texts(ANNA).contains("Ohne Netz"));
        network(true);
        waitFor(() -> texts(ANNA).contains("Ohne Netz"));
    }

    // ---- screens ----

    /** Logs Anna in and opens her timeline, waiting for the row of the given text if one is given. */
    private TimelineActivity openTimeline(String text) throws Exception {
        // Login and the location service binding happen on every call. mTimeline is replaced by a
        // controller that has run create, start and resume, and when a text is given, the call
        // waits until that row is laid out.
        AppTestSupport.login(ANNA, PW);
        AppTestSupport.bindLocationService();
        mTimeline = Robolectric.buildActivity(TimelineActivity.class).setup();
        waitFor(() -> text == null || row(mTimeline.get(), text) != null);
        return mTimeline.get();
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // Runs the screen through create, start and resume and returns the activity.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Picks a menu item of the timeline and leaves the timeline for the screen it starts. */
    private Intent startedFrom(TimelineActivity a, int item) {
        shadowOf(a).clickMenuItem(item);
        Intent next = shadowOf(a).getNextStartedActivity();
        // Pausing and stopping the timeline mirrors leaving it. Callers use restart to come back.
        mTimeline.pause().stop();
        return next;
    }

    private static void click(Activity screen, int view) {
        screen.findViewById(view).performClick();
    }

    /** Taps a view in the timeline row of the given text and lets the screen settle. */
    private static void tap(TimelineActivity a, String text, int view) throws InterruptedException {
        // The row must already be laid out. idle then runs what the tap posted.
        row(a, text).findViewById(view).performClick();
        idle();
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    private static List<String> shown(TimelineActivity a) {
        ListAdapter list = ((ListView) a.findViewById(R.id.timeline_list)).getAdapter();
        // Keeps only TimelineEntry items and skips the adapter's other items, so indexes here
        // count entries only.
        return IntStream.range(0, list.getCount()).mapToObj(list::getItem).filter(o -> o instanceof TimelineEntry)
                .map(o -> text((TimelineEntry) o)).collect(Collectors.toList());
    }

    private static String text(TimelineEntry e) {
        // Text entries carry their text in the text object; all other entries carry it in the
        // image object.
        return e.isText() ? e.getTextObject().getText() : e.getImageObject().getText();
    }

    private static View row(TimelineActivity a, String text) {
        ListView list = a.findViewById(R.id.timeline_list);
        // Only the list's current child views are searched, so an entry scrolled off screen gives
        // null. So does a screen without the list.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.timeline_text);
            if (t != null && text.contentEquals(t.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static PopupMenu options(TimelineActivity a, String text) {
        // The latest popup menu is the one this click opened.
        row(a, text).findViewById(R.id.btn_options).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void choose(PopupMenu menu, int item) {
        // The listener is called directly after checking that the item is visible, because a
        // hidden item cannot be tapped.
        assertTrue(menu.getMenu().findItem(item).isVisible());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    /** Drags a finger over the list: negative dy towards its end, positive past its top. */
    private static void drag(TimelineActivity a, int dy) {
        ListView list = a.findViewById(R.id.timeline_list);
        long t = SystemClock.uptimeMillis();
        // Upward drags start at y = 400 and downward drags at y = 10, moving 20 px per step. For
        // example, dy = -4000 gives 200 moves ending at y = -3600. Event times are spaced 100 ms
        // apart from down time t.
        int y = dy < 0 ? 400 : 10;
        int steps = Math.abs(dy) / 20;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        for (int k = 1; k <= steps; k++) {
            y += Integer.signum(dy) * 20;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * k, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * (steps + 1), MotionEvent.ACTION_UP, 100, y, 0));
    }

    private static void idle() throws InterruptedException {
        // Ten rounds of main-looper idling with 50 ms sleeps, about half a second, give background
        // threads time to post their results between rounds.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Takes the mobile network away or gives it back, as Android announces it. */
    private static void network(boolean up) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                        up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Asserts that the app's connected flag followed the broadcast, so a test cannot continue
        // on a stale state.
        assertEquals(up, IxbeNia.isConnected());
    }

    // ---- the stand-in, as the other user's app calls it ----

    private String call(String method, String path, String email, String... form) throws Exception {
        // form holds name-value pairs in turn. GET is sent with no body because OkHttp rejects a
        // body on GET. Basic auth uses the e-mail and the SHA-1 of the shared password.
        okhttp3.FormBody.Builder body = new okhttp3.FormBody.Builder();
        for (int i = 0; i < form.length; i += 2) {
            body.add(form[i], form[i + 1]);
        }
        okhttp3.Request request = new okhttp3.Request.Builder().url(mServer.url() + path)
                .method(method, "GET".equals(method) ? null : body.build())
                .header("Authorization", okhttp3.Credentials.basic(email, Utils.SHA1(PW))).build();
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }

    private void postText(String email, String text, String created) throws Exception {
        // Posts a text entry with shared_on set to 1 and the given created date, straight to the
        // server.
        call("POST", "/timeline_entries/add.json", email, "TimelineEntry[type]", "Text",
                "TimelineEntry[TimelineTextObject][text]", text, "TimelineEntry[shared_on]", "1",
                "TimelineEntry[created]", created);
    }

    /** As the app sends dates: GMT wall-clock time. */
    private static String ago(int seconds) {
        // For example, ago(60) is the GMT wall-clock time one minute before now, formatted to
        // whole seconds.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(System.currentTimeMillis() - seconds * 1000L));
    }

    /** The entries the user sees on the server, newest first. */
    private List<JSONObject> entries(String email) {
        try {
            // Entries before the year 2100, with a limit of 50, cover everything a test posts. %20
            // encodes the space in the date.
            JSONArray answer = new JSONArray(call("GET", "/timeline_entries/index/before:2100.01.01%2000:00:00/limit:50.json", email));
            List<JSONObject> entries = new ArrayList<>();
            for (int i = 0; i < answer.length(); i++) {
                // Each array element wraps the entry under a TimelineEntry key.
                entries.add(answer.getJSONObject(i).getJSONObject("TimelineEntry"));
            }
            return entries;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String text(JSONObject entry) {
        JSONObject object = entry.optJSONObject("TimelineTextObject");
        // Falls back to the image object when there is no text object. optString yields an empty
        // string when the text is missing.
        return (object != null ? object : entry.optJSONObject("TimelineImageObject")).optString("text");
    }

    private List<String> texts(String email) {
        return entries(email).stream().map(TimelineTest::text).collect(Collectors.toList());
    }

    private JSONObject entry(String email, String text) {
        // Returns the first entry with exactly this text, or null, so waitFor can poll for it to
        // appear or disappear.
        return entries(email).stream().filter(e -> text.equals(text(e))).findFirst().orElse(null);
    }

    /** The likes or comments ("TimelineLikeObject", "TimelineCommentObject") of an entry. */
    private JSONArray reactions(String email, String text, String kind) {
        // optJSONArray gives null when the entry has no array of this kind. The entry itself must
        // exist.
        return entry(email, text).optJSONArray(kind);
    }
}
