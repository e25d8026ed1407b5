/*
 * Drives the friends, search and invite screens under Robolectric against a backend server that is
 * started fresh for each test. Each test first seeds users and relations with direct OkHttp
 * requests. These use basic auth with the Utils.SHA1 hash of the shared password. The test then
 * logs one user in through AppTestSupport and clicks through the real activities and fragments.
 * List contents arrive from asynchronous server calls, so checks poll with AppTestSupport.waitFor,
 * and the row helpers scan only the children a list has currently laid out. setUp and tearDown
 * reset the static managers around the server's lifetime so that no user or relation leaks between
 * tests.
 */
package de.ixbenia.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;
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
import de.ixbenia.activities.FriendsTimelineActivity;
import de.ixbenia.activities.SearchActivity;
import de.ixbenia.activities.TimelineActivity;
import de.ixbenia.fragments.relations.FriendsListFragment;
import de.ixbenia.fragments.relations.RelationsSearchFragment;
import de.ixbenia.model.manager.RelationManager;
import de.ixbenia.model.manager.UserManager;
import de.ixbenia.model.menu.MenuEntry;
import de.ixbenia.utils.Utils;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import server.BackendServer;

/** The friends screens: lists, requests, removing, searching by name and contacts, inviting, profiles. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    /**
     * Every registered user shares this password; register and call both send its Utils.SHA1 hash,
     * so direct requests authenticate as the same accounts the app logs into.
     */
    private static final String PASSWORD = "geheim";
    private static final String ANNA = "anna@example.org";
    private static final String BOB = "bob@example.org";
    private static final String CARL = "carl@example.org";
    private static final String DORA = "dora@example.org";
    private static final String EMIL = "emil@example.org";

    /**
     * Created in setUp and stopped in tearDown; its url() is the base of every direct request in
     * register and call.
     */
    private BackendServer mServer;
    /**
     * One client is reused for all direct requests; each response is closed by try-with-resources
     * in register and call.
     */
    private final OkHttpClient mHttp = new OkHttpClient();

    @Before
    public void setUp() {
        // Reset before the server starts so a current user or cached relations left by an earlier
        // test cannot reach this test's login.
        freshProcess();
        mServer = AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
        // Reset again after stopping so the static state does not survive into the next test class
        // either.
        freshProcess();
    }

    /** The managers keep users and relations in static fields, which outlive a test's application. */
    private static void freshProcess() {
        UserManager.setCurrentUser(null);
        UserManager.clear();
        RelationManager.clear();
    }

    @Test
    public void friendsRequestsAndSuggestionsShowInTheirTabs() throws Exception {
        // The ids answered by register are what request and befriend send as Relation[object_id].
        int anna = register(ANNA, "Anna", "Reiter");
        int bob = register(BOB, "Bob", "Hufschmied");
        register(CARL, "Carl", "Sattler");
        int dora = register(DORA, "Dora", "Stute");
        // Twenty extra friends are created before BOB is befriended, so BOB lands in position 21,
        // just past the first page of the friends list.
        for (int i = 1; i <= 20; i++) {
            befriend(ANNA, register("r" + i + "@example.org", "Reiter", "Nr. " + i), "r" + i + "@example.org");
        }
        befriend(ANNA, bob, BOB);
        // DORA is BOB's friend but not ANNA's, which is why she appears on the suggestions tab
        // (index 2) further down.
        befriend(BOB, dora, DORA);
        // CARL's request stays open, so for ANNA it belongs on the requests tab (index 1) and not
        // among friends.
        request(CARL, anna);
        AppTestSupport.login(ANNA, PASSWORD);

        TimelineActivity timeline = openFriends();
        // The first row only appears once the asynchronous load has filled the list; the label is
        // checked after that.
        AppTestSupport.waitFor(() -> row(timeline, "Reiter Nr. 1") != null);
        assertEquals(timeline.getString(R.string.relations_tab_friends_label), label(timeline));
        ListView friends = timeline.findViewById(R.id.friends_item_list);
        // Bob is the 21st friend: the second page brings him when the list is scrolled to its end
        AppTestSupport.waitFor(() -> {
            // Each poll scrolls by one list height so the end is reached and the next page is
            // loaded. The scroll is repeated inside the lambda because the page may arrive only
            // after the first scroll.
            friends.scrollListBy(friends.getHeight());
            return row(timeline, "Bob Hufschmied") != null;
        });
        tab(timeline, 1);
        AppTestSupport.waitFor(() -> row(timeline, "Carl Sattler") != null);
        // BOB is an accepted friend, so his absence here shows that the requests tab lists only
        // pending requests.
        assertNull(row(timeline, "Bob Hufschmied"));
        tab(timeline, 2);
        AppTestSupport.waitFor(() -> row(timeline, "Dora Stute") != null);
        assertEquals(timeline.getString(R.string.relations_tab_suggestions_label), label(timeline));
    }

    @Test
    public void friendRequestFromSearchIsAcceptedOrDeclined() throws Exception {
        register(ANNA, "Anna", "Reiter");
        int bob = register(BOB, "Bob", "Hufschmied");
        register(CARL, "Carl", "Sattler");
        // BOB ends up with two pending requests, one from ANNA through the search and this one
        // from CARL, so he can both accept and decline below.
        request(CARL, bob);
        AppTestSupport.login(ANNA, PASSWORD);
        SearchActivity search = openSearch(openFriends());
        searchByName(search, "Bob");
        AppTestSupport.waitFor(() -> resultRow(search, "Bob Hufschmied") != null);
        // The add_friend button on the result row sends ANNA's request. The relation she holds
        // afterwards must still report isRequested, because BOB has not answered yet.
        resultRow(search, "Bob Hufschmied").findViewById(R.id.add_friend).performClick();
        AppTestSupport.waitFor(() -> !RelationManager.getAcceptedRelations().isEmpty());
        assertTrue(RelationManager.getAcceptedRelations().get(0).isRequested());

        // Logging out and back in as another user in the same process replaces the static manager
        // state that the next screens read.
        UserManager.logout(search, true);
        AppTestSupport.login(BOB, PASSWORD);
        TimelineActivity timeline = openFriends();
        tab(timeline, 1);
        AppTestSupport.waitFor(() -> row(timeline, "Anna Reiter") != null && row(timeline, "Carl Sattler") != null);
        // Accepting ANNA and deleting CARL must each take its row off the requests tab; the wait
        // below checks both.
        row(timeline, "Anna Reiter").findViewById(R.id.accept_friend).performClick();
        row(timeline, "Carl Sattler").findViewById(R.id.delete_friend).performClick();
        AppTestSupport.waitFor(() -> row(timeline, "Anna Reiter") == null && row(timeline, "Carl Sattler") == null);
        tab(timeline, 0);
        AppTestSupport.waitFor(() -> row(timeline, "Anna Reiter") != null);
        assertNull(row(timeline, "Carl Sattler"));
        // Queried from CARL's side, the relation index is an empty JSON array, so the decline
        // removed the relation on the server and not only on BOB's screen.
        assertEquals("[]", call(CARL, "/relations/index.json"));

        UserManager.logout(timeline, true);
        AppTestSupport.login(ANNA, PASSWORD);
        TimelineActivity annas = openFriends();
        AppTestSupport.waitFor(() -> row(annas, "Bob Hufschmied") != null);
        // Back as ANNA, the now accepted friend's name is drawn in the black_text colour. The
        // row's TextView colour is compared with the resource.
        assertEquals(annas.getColor(R.color.black_text),
                ((TextView) row(annas, "Bob Hufschmied").findViewById(R.id.friend_name)).getCurrentTextColor());
    }

    @Test
    public void friendIsRemovedAfterConfirming() throws Exception {
        register(ANNA, "Anna", "Reiter");
        int bob = register(BOB, "Bob", "Hufschmied");
        befriend(ANNA, bob, BOB);
        AppTestSupport.login(ANNA, PASSWORD);
        TimelineActivity timeline = openFriends();
        AppTestSupport.waitFor(() -> row(timeline, "Bob Hufschmied") != null);
        // A long click asks for confirmation in a dialog titled delete_friend; only its positive
        // button removes the friend.
        row(timeline, "Bob Hufschmied").performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(timeline.getString(R.string.delete_friend), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(() -> row(timeline, "Bob Hufschmied") == null);
        // BOB's own relation index must be empty too, proving the removal reached the server.
        assertEquals("[]", call(BOB, "/relations/index.json"));
    }

    @Test
    public void friendWhoLeftIsGoneAfterPullToRefresh() throws Exception {
        register(ANNA, "Anna", "Reiter");
        int bob = register(BOB, "Bob", "Hufschmied");
        int relation = befriend(ANNA, bob, BOB);
        AppTestSupport.login(ANNA, PASSWORD);
        TimelineActivity timeline = openFriends();
        AppTestSupport.waitFor(() -> row(timeline, "Bob Hufschmied") != null);

        // The friend declines through a direct request, so the app's list still shows him until it
        // reloads.
        call(BOB, "/relations/edit/" + relation + ".json", "Relation[status_type]", "Declined");
        // The FriendsListFragment is found among the child fragments of the top-level fragments,
        // and onRefresh is called as the pull gesture would call it. Optional.get throws if no
        // such fragment exists.
        timeline.getSupportFragmentManager().getFragments().stream()
                .flatMap(f -> f.getChildFragmentManager().getFragments().stream())
                .filter(FriendsListFragment.class::isInstance).map(FriendsListFragment.class::cast).findFirst().get().onRefresh();
        AppTestSupport.waitFor(() -> row(timeline, "Bob Hufschmied") == null);
    }

    @Test
    public void searchByNameFindsRidersAndShowsEmptyResultForNoMatch() throws Exception {
        register(ANNA, "Anna", "Reiter");
        register(BOB, "Bob", "Hufschmied");
        register(CARL, "Carl", "Sattler");
        AppTestSupport.login(ANNA, PASSWORD);
        SearchActivity search = openSearch(openFriends());
        // The lowercase query still finds the capitalised last name. The count is adapter items
        // minus footer views, so exactly one real row means ANNA and CARL were not matched.
        searchByName(search, "hufschmied");
        AppTestSupport.waitFor(() -> resultRow(search, "Bob Hufschmied") != null);
        assertEquals(1, resultList(search).getAdapter().getCount() - resultList(search).getFooterViewsCount());

        // A second search on the same screen replaces the results. Zero rows and a stopped refresh
        // spinner mean the empty answer was fully handled.
        searchByName(search, "Zorro");
        AppTestSupport.waitFor(() -> resultRow(search, "Bob Hufschmied") == null);
        assertEquals(0, resultList(search).getAdapter().getCount() - resultList(search).getFooterViewsCount());
        assertFalse(((SwipeRefreshLayout) resultList(search).getParent()).isRefreshing());
    }

    @Test
    public void contactsSearchFindsRidersByTheirEmailAddresses() throws Exception {
        register(ANNA, "Anna", "Reiter");
        register(BOB, "Bob", "Hufschmied");
        register(CARL, "Carl", "Sattler");
        // Only BOB's address belongs to a registered user, so switching to the contacts tab must
        // yield exactly one rider and ignore the other address.
        phoneContacts(BOB, "oma@example.net");
        AppTestSupport.login(ANNA, PASSWORD);
        SearchActivity search = openSearch(openFriends());
        tab(search, 1);
        AppTestSupport.waitFor(() -> resultRow(search, "Bob Hufschmied") != null);
        assertEquals(1, resultList(search).getAdapter().getCount() - resultList(search).getFooterViewsCount());
    }

    /** The invite screen from the friends screen's menu: its groups count in plurals, and it invites a contact. */
    @Test
    public void inviteScreenFromTheFriendsMenuCountsInPluralsAndInvitesAContactByEmail() throws Exception {
        int anna = register(ANNA, "Anna", "Reiter");
        int bob = register(BOB, "Bob", "Hufschmied");
        register(CARL, "Carl", "Sattler");
        int dora = register(DORA, "Dora", "Stute");
        int emil = register(EMIL, "Emil", "Traber");
        befriend(ANNA, bob, BOB);
        befriend(ANNA, emil, EMIL);
        befriend(BOB, dora, DORA);
        // The seeded relations give the expected headers: one request (CARL), two friends (BOB and
        // EMIL), and one suggestion (DORA, through BOB).
        request(CARL, anna);
        // The single address becomes contact id 1 in phoneContacts, which is the id the picker
        // result below points at.
        phoneContacts("oma@example.net");
        AppTestSupport.login(ANNA, PASSWORD);
        TimelineActivity host = openFriends();
        shadowOf(host).clickMenuItem(R.id.action_invite);
        // Idling lets the fragment transaction started by the menu click run before content_frame
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof RelationsSearchFragment);
        Resources res = host.getResources();
        // getQuantityString gets the count both as the plural quantity and as the format argument,
        // so each header must show its own number in the matching plural form.
        AppTestSupport.waitFor(() -> headers(host).equals(Arrays.asList(
                res.getQuantityString(R.plurals.friend_requests, 1, 1), res.getQuantityString(R.plurals.friends, 2, 2),
                res.getQuantityString(R.plurals.friend_suggestions, 1, 1))));

        // The invite button starts a contact picker for a result on
        // ContactsContract.Contacts.CONTENT_URI. Handing back the URI of contact 1 makes the app
        // read that contact's e-mail and invite it on the server.
        host.findViewById(R.id.invite_friend_btn).performClick();
        Intent pick = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
        shadowOf(host).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 1)));
        AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && host.getString(
                R.string.invitation_success_title).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertEquals(Arrays.asList("oma@example.net"), mServer.invitations());
    }

    @Test
    public void friendsProfileOverlayOpensTheirTimeline() throws Exception {
        register(ANNA, "Anna", "Reiter");
        int bob = register(BOB, "Bob", "Hufschmied");
        befriend(ANNA, bob, BOB);
        // BOB posts a text entry directly, so the friend's timeline has something to display.
        call(BOB, "/timeline_entries/add.json", "TimelineEntry[type]", "Text",
                "TimelineEntry[TimelineTextObject][text]", "Heute 20 km im Gelände");
        AppTestSupport.login(ANNA, PASSWORD);
        TimelineActivity timeline = openFriends();
        AppTestSupport.waitFor(() -> row(timeline, "Bob Hufschmied") != null);
        row(timeline, "Bob Hufschmied").performClick();
        // Idling lets the profile overlay appear; its name label is filled from the clicked row's
        // user.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bob Hufschmied", ((TextView) timeline.findViewById(R.id.user_name_label)).getText().toString());
        View open = timeline.findViewById(R.id.open_friends_timeline_button);
        // The button to open the friend's timeline becomes visible only after a further
        // asynchronous step, hence the wait.
        AppTestSupport.waitFor(() -> open.getVisibility() == View.VISIBLE);
        open.performClick();
        Intent intent = shadowOf(timeline).getNextStartedActivity();
        assertEquals(FriendsTimelineActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(bob, intent.getIntExtra("FriendId", 0));
        // Robolectric only records started activities, so the captured intent, with FriendId set
        // to BOB's id, is used to build FriendsTimelineActivity by hand.
        FriendsTimelineActivity friends = Robolectric.buildActivity(FriendsTimelineActivity.class, intent).setup().get();
        AppTestSupport.waitFor(() -> shows(friends.getWindow().getDecorView(), "Heute 20 km im Gelände"));
    }

    // ---- helpers ----

    /** Registers a user on the stand-in as the register screen sends it; answers the user's id. */
    private int register(String email, String first, String last) throws Exception {
        // The multipart form carries the same field names as the register screen, with the
        // password already hashed.
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("User[email]", email).addFormDataPart("User[password]", Utils.SHA1(PASSWORD))
                .addFormDataPart("User[Profile][first_name]", first).addFormDataPart("User[Profile][last_name]", last)
                .build();
        try (Response r = mHttp.newCall(new Request.Builder().url(mServer.url() + "/users/.json").post(body).build()).execute()) {
            // The answer is parsed as {"User":{"id":…}}; a body without those keys makes
            // JSONObject throw and fails the test.
            return new JSONObject(r.body().string()).getJSONObject("User").getInt("id");
        }
    }

    /** A call of another user's app: form values, answered JSON. */
    private String call(String email, String path, String... form) throws Exception {
        // Form values come in name/value pairs. With no values the request stays a GET; otherwise
        // it is posted as a URL-encoded form.
        Request.Builder request = new Request.Builder().url(mServer.url() + path)
                .header("Authorization", Credentials.basic(email, Utils.SHA1(PASSWORD)));
        if (form.length > 0) {
            FormBody.Builder body = new FormBody.Builder();
            for (int i = 0; i < form.length; i += 2) {
                body.add(form[i], form[i + 1]);
            }
            request.post(body.build());
        }
        try (Response r = mHttp.newCall(request.build()).execute()) {
            return r.body().string();
        }
    }

    /** The user asks another for friendship, as RelationManager.addRelation sends it; answers the relation id. */
    private int request(String email, int otherId) throws Exception {
        // Relation[type] Friend marks a friendship request. The new relation's id is read from
        // {"Relation":{"id":…}}.
        return new JSONObject(call(email, "/relations/add.json", "Relation[object_id]", String.valueOf(otherId),
                "Relation[type]", "Friend")).getJSONObject("Relation").getInt("id");
    }

    /** The other user accepts the request; answers the relation id. */
    private int befriend(String email, int otherId, String otherEmail) throws Exception {
        int relation = request(email, otherId);
        // The requested user sets status_type to Accepted on that relation, which makes the two
        // friends on the server.
        call(otherEmail, "/relations/edit/" + relation + ".json", "Relation[status_type]", "Accepted");
        return relation;
    }

    /** Fills the phone's contacts provider: one contact per address, as e-mail rows of its data table. */
    private static void phoneContacts(String... emails) {
        // READ_CONTACTS is granted so the app's contact queries are not refused. PhoneContacts is
        // registered under ContactsContract.AUTHORITY so the app's content resolver calls reach
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        for (int i = 0; i < emails.length; i++) {
            ContentValues row = new ContentValues();
            // Contact ids start at 1 and follow argument order; for example, a second address gets
            // contact id 2.
            row.put(Email.CONTACT_ID, i + 1);
            row.put(Email.MIMETYPE, Email.CONTENT_ITEM_TYPE);
            row.put(Email.ADDRESS, emails[i]);
            RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row);
        }
    }

    /** The contacts provider as far as the app reads it: the data table, and its e-mail rows at data/emails. */
    public static class PhoneContacts extends ContentProvider {
        /**
         * An in-memory database created in onCreate; it lives only as long as this provider
         * instance.
         */
        private SQLiteDatabase mDb;

        @Override
        public boolean onCreate() {
            mDb = SQLiteDatabase.create(null);
            // The column names match the ContactsContract keys used for inserts: Email.CONTACT_ID,
            // Email.MIMETYPE, and Email.ADDRESS, which is data1.
            mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Paths under /data/emails, such as Email.CONTENT_URI, see only e-mail rows because
            // the mimetype condition is ANDed to the caller's selection. Every other path queries
            // the whole table.
            if (uri.getPath().startsWith("/data/emails")) {
                selection = DatabaseUtils.concatenateWhere(selection, Email.MIMETYPE + "=?");
                args = DatabaseUtils.appendSelectionArgs(args, new String[] {Email.CONTENT_ITEM_TYPE});
            }
            return mDb.query("data", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The URI path is ignored and every insert goes to the data table. The answered URI
            // ends with the new row id, or with -1 when SQLite refused the row.
            return ContentUris.withAppendedId(uri, mDb.insert("data", null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return mDb.delete("data", selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return mDb.update("data", values, selection, args);
        }
    }

    /** The group headers the relations search screen shows. */
    private static List<String> headers(Activity activity) {
        // Only children that are currently laid out are read. Child rows without a group_header
        // view are skipped, so the result is the visible group headers in order.
        ExpandableListView list = activity.findViewById(R.id.friend_list);
        List<String> headers = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView header = list.getChildAt(i).findViewById(R.id.group_header);
            if (header != null) {
                headers.add(header.getText().toString());
            }
        }
        return headers;
    }

    /**
     * Searches the view tree depth first and stops at the first TextView whose text equals the
     * string exactly.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Opens the timeline as after a login, and there the friends entry of its menu. */
    private TimelineActivity openFriends() {
        // Scans the drawer menu adapter for the entry titled with the friends string. Items that
        // are not MenuEntry are skipped. If no entry matches, nothing is clicked.
        TimelineActivity activity = AppTestSupport.openTimeline();
        ListView menu = activity.findViewById(R.id.main_menue);
        for (int pos = 0; pos < menu.getAdapter().getCount(); pos++) {
            Object entry = menu.getAdapter().getItem(pos);
            if (entry instanceof MenuEntry
                    && activity.getString(R.string.timeline_menue_friends).equals(((MenuEntry) entry).getTitle())) {
                // getView builds a fresh row for the click, since the drawer's own row for that
                // position may not be laid out.
                menu.performItemClick(menu.getAdapter().getView(pos, null, menu), pos, pos);
            }
        }
        // Idling runs the fragment transaction the click starts before any test looks up friends
        // views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The search screen as the friends screen's search item starts it. */
    private static SearchActivity openSearch(TimelineActivity timeline) {
        // The search item starts SearchActivity by intent. The class name is checked before the
        // activity is built from that same intent.
        shadowOf(timeline).clickMenuItem(R.id.action_search);
        Intent intent = shadowOf(timeline).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return search;
    }

    private static void searchByName(SearchActivity search, String name) {
        EditText field = search.findViewById(R.id.search_field);
        field.setText(name);
        // Sending IME_ACTION_SEARCH starts the query the way the keyboard's search key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** The results list inside the shown search tab (its container carries the same id). */
    private static ListView resultList(Activity activity) {
        // The same id sits on the tab container and on the list inside it. findViewById on the
        // activity finds the container, so the list is looked up again inside its first child. The
        // result is null while no search tab is shown.
        View container = activity.findViewById(R.id.search_results);
        return container == null ? null : ((ViewGroup) container).getChildAt(0).findViewById(R.id.search_results);
    }

    private static View resultRow(Activity activity, String name) {
        ListView list = resultList(activity);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            // Search result rows show the person's name in a view with the horse_name id.
            TextView text = list.getChildAt(i).findViewById(R.id.horse_name);
            if (text != null && name.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static void tab(Activity activity, int index) {
        ((TabHost) activity.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(index).performClick();
        // Idling lets the tab change and any load it starts be posted before the caller checks
        // rows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CharSequence label(Activity activity) {
        return ((TextView) activity.findViewById(R.id.info_label)).getText();
    }

    /** The row of the shown friends list that carries the name, or null. */
    private static View row(Activity activity, String name) {
        // The list is null when the friends screen is not shown, and then every lookup answers
        // null.
        ListView list = activity.findViewById(R.id.friends_item_list);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.friend_name);
            if (text != null && name.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
