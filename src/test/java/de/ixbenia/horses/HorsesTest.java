/*
 * Exercises the horse screens reached through the timeline's drawer menu: adding, editing and
 * deleting a horse in its profile list, browsing a friend's horses in the stable, and the food
 * calculator. Server state is seeded with direct form requests made as ANNA or BEN, authenticated
 * with basic auth and the SHA-1 password hash. openTimeline logs ANNA in and waits until her
 * horses have loaded before opening the drawer. The other helpers click menu entries, scroll
 * profile rows into view and deliver activity results. setUp clears the static managers, starts a
 * fresh server and registers ANNA for every test.
 */
package de.ixbenia.horses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import de.ixbenia.AppTestSupport;
import de.ixbenia.R;
import de.ixbenia.activities.BuyPremiumActivity;
import de.ixbenia.activities.FriendHorseActivity;
import de.ixbenia.activities.TimelineActivity;
import de.ixbenia.model.manager.HorseManager;
import de.ixbenia.model.manager.UserManager;
import de.ixbenia.model.menu.MenuEntry;
import de.ixbenia.utils.Utils;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import server.BackendServer;

/** Horses, the stable and the food calculator, reached through the timeline's menu. */
@RunWith(RobolectricTestRunner.class)
public class HorsesTest {

    private static final String ANNA = "anna@example.org";
    private static final String BEN = "ben@example.org";

    private BackendServer mServer;

    @Before
    public void setUp() {
        // the managers' lists are static and outlive a test's application
        HorseManager.clear();
        UserManager.clear();
        mServer = AppTestSupport.startServer();
        // ANNA exists in every test; BEN is only registered by benWithHorses.
        AppTestSupport.registerUser(ANNA, "geheim");
    }

    @After
    public void tearDown() {
        mServer.stop();
        // Only HorseManager is cleared here; UserManager is cleared at the next setUp.
        HorseManager.clear();
    }

    /** A call on the stand-in as a user's other device would send it. */
    private String call(String method, String path, String email, String... form) throws Exception {
        FormBody.Builder body = new FormBody.Builder();
        // Values are taken in name/value pairs. The i + 1 bound means a trailing value without a
        // partner is dropped.
        for (int i = 0; i + 1 < form.length; i += 2) {
            body.add(form[i], form[i + 1]);
        }
        Request request = new Request.Builder().url(mServer.url() + path)
                .header("Authorization", Credentials.basic(email, Utils.SHA1("geheim")))
                .method(method, "GET".equals(method) ? null : body.build()).build();
        return new OkHttpClient().newCall(request).execute().body().string();
    }

    private JSONArray ownHorses() throws Exception {
        // Each array element wraps the horse's fields under a "Horse" key.
        return new JSONArray(call("GET", "/horses/index/.json", ANNA));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs Anna in, opens the timeline and waits until her horses came from the server. */
    private TimelineActivity openTimeline() throws Exception {
        AppTestSupport.login(ANNA, "geheim");
        TimelineActivity activity = AppTestSupport.openTimeline();
        // Waiting for a non-empty horse list needs at least one horse on the server, so every test
        // creates one before calling this. The drawer is opened only afterwards so its entries
        // include the loaded horses.
        AppTestSupport.waitFor(() -> !HorseManager.getHorses().isEmpty());
        activity.openMenuDrawerMenu();
        idle();
        return activity;
    }

    private static ListView menu(Activity activity) {
        return activity.findViewById(R.id.main_menue);
    }

    /** Position of the menu entry with this title, -1 when there is none. */
    private static int menuPosition(Activity activity, String title) {
        ListView menu = menu(activity);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Every adapter item is cast to MenuEntry, so the drawer must hold only menu entries.
            if (title.equals(((MenuEntry) menu.getAdapter().getItem(i)).getTitle())) {
                return i;
            }
        }
        return -1;
    }

    private static void clickMenu(Activity activity, String title) {
        ListView menu = menu(activity);
        int pos = menuPosition(activity, title);
        menu.performItemClick(menu.getAdapter().getView(pos, null, menu), pos, pos);
        idle();
    }

    /** The profile row at position (0 is the picture header), scrolled into view. */
    private static View profileRow(Activity activity, int position) {
        ListView profile = activity.findViewById(R.id.horse_profile);
        // setSelection scrolls the row toward the top, and the child index is the position minus
        // the first visible position. For example, position 7 with first visible position 5 is
        // child 2.
        profile.setSelection(position);
        idle();
        return profile.getChildAt(position - profile.getFirstVisiblePosition());
    }

    private static void type(Activity activity, int row, String text) {
        // The edit field is visible only in edit mode, so this assertion also fails when
        // action_edit did not take effect.
        EditText edit = profileRow(activity, row).findViewById(R.id.field_edit);
        assertEquals(View.VISIBLE, edit.getVisibility());
        edit.setText(text);
    }

    /** The done button of the edit bar. */
    private static void endEditMode(Activity activity) {
        // The action mode's done button comes from the platform's resources, so its id is looked
        // up by name at run time.
        int id = android.content.res.Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android");
        activity.getWindow().getDecorView().findViewById(id).performClick();
        idle();
    }

    private static void deliver(Activity activity, ShadowActivity.IntentForResult request, Intent data) {
        // Hands the answer to the activity as a RESULT_OK result for the captured request, then
        // idles so its handler runs.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        idle();
    }

    @Test
    public void addedHorseWithPictureIsSavedUploadedAndListedInTheMenu() throws Exception {
        TimelineActivity activity = openTimeline();
        ListView menu = menu(activity);
        // The add_horse_button lives in the last drawer row.
        int last = menu.getAdapter().getCount() - 1;
        menu.getAdapter().getView(last, null, menu).findViewById(R.id.add_horse_button).performClick();
        idle();
        // clickMenuItem answers true only if the activity handled the edit item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_edit));
        idle();

        // picture: header tap, "change photo", the picked image, the crop screen
        profileRow(activity, 0).findViewById(R.id.layout_header_image).performClick();
        idle();
        // The positive button starts the image picker. An 80×60 PNG written to the cache directory
        // is then delivered as the picked image, which leads to the crop screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        File picked = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        deliver(activity, shadowOf(activity).getNextStartedActivityForResult(), new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        // The crop activity is built from the captured intent, and its result intent is passed
        // back as the crop result.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        deliver(activity, crop, shadowOf(cropper).getResultIntent());
        assertNotNull(HorseManager.getHorses().get(HorseManager.getHorses().size() - 1).getImage());

        // Row 1 takes the name and row 7 the weight, as the saved name and weight fields confirm
        // below.
        type(activity, 1, "Blitz");
        type(activity, 7, "540");
        endEditMode(activity);

        // Waits until the new horse, the last in the list, is marked synced, and only then reads
        // the server's copy.
        AppTestSupport.waitFor(() -> HorseManager.getHorses().get(HorseManager.getHorses().size() - 1).isSynced());
        JSONObject saved = ownHorses().getJSONObject(0).getJSONObject("Horse");
        assertEquals("Blitz", saved.getString("name"));
        assertEquals(540, saved.getInt("weight"));
        assertTrue(saved.has("Image"));
        assertTrue(HorseManager.hasHorses());
        // A position above 0 means the new horse got its own drawer entry after the first one.
        assertTrue(menuPosition(activity, "Blitz") > 0);
    }

    @Test
    public void horseWithoutNameIsNotSaved() throws Exception {
        TimelineActivity activity = openTimeline();
        ListView menu = menu(activity);
        int last = menu.getAdapter().getCount() - 1;
        menu.getAdapter().getView(last, null, menu).findViewById(R.id.add_horse_button).performClick();
        idle();
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        idle();
        type(activity, 7, "540");
        endEditMode(activity);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Without a name, ending edit mode shows this dialog, and nothing is stored either locally
        // or on the server.
        assertEquals("Bitte gib einen Namen für dein Pferd an.", shadowOf(dialog).getTitle().toString());
        idle();
        assertEquals(0, ownHorses().length());
        assertFalse(HorseManager.hasHorses());
    }

    @Test
    public void horseIsEditedAndDeletedHereAndOnTheServer() throws Exception {
        // The horse is created on the server before login, so it is among the horses openTimeline
        // waits for.
        call("POST", "/horses/add.json", ANNA, "Horse[name]", "Blitz", "Horse[uuid]", "blitz-1", "Horse[weight]", "500");
        TimelineActivity activity = openTimeline();
        clickMenu(activity, "Blitz");

        shadowOf(activity).clickMenuItem(R.id.action_edit);
        idle();
        type(activity, 7, "620");
        endEditMode(activity);
        // There is a single horse, so index 0 is the one that was edited.
        AppTestSupport.waitFor(() -> HorseManager.getHorses().get(0).isSynced());
        assertEquals(620, ownHorses().getJSONObject(0).getJSONObject("Horse").getInt("weight"));
        assertEquals(1, ownHorses().length());

        shadowOf(activity).clickMenuItem(R.id.action_delete);
        idle();
        // The delete item only asks for confirmation; the positive button performs the deletion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AppTestSupport.waitFor(() -> !HorseManager.hasHorses());
        assertEquals(0, ownHorses().length());
        assertEquals(-1, menuPosition(activity, "Blitz"));
    }

    /** Ben, Anna's friend, keeps 21 horses, one more than a page. */
    private void benWithHorses() throws Exception {
        AppTestSupport.registerUser(BEN, "geheim");
        // A GET of the login path as BEN answers his user record, whose id the relation request
        // needs.
        int ben = new JSONObject(call("GET", "/users/login.json", BEN)).getJSONObject("User").getInt("id");
        for (int i = 1; i <= 21; i++) {
            call("POST", "/horses/add.json", BEN, "Horse[name]", "Pferd " + i, "Horse[uuid]", "ben-" + i, "Horse[gender_type]", "1");
        }
        String asked = call("POST", "/relations/add.json", ANNA, "Relation[object_id]", String.valueOf(ben));
        int relation = new JSONObject(asked).getJSONObject("Relation").getInt("id");
        call("POST", "/relations/edit/" + relation + ".json", BEN, "Relation[status_type]", "Accepted");
        // ANNA needs a horse of her own, otherwise openTimeline's wait for horses would never end.
        call("POST", "/horses/add.json", ANNA, "Horse[name]", "Blitz");
    }

    @Test
    public void stableListsFriendsHorsesPageByPageAndOpensOne() throws Exception {
        benWithHorses();
        // premium as the server keeps it for Anna
        call("POST", "/users/update.json", ANNA, "User[Profile][premium_status]", "1",
                "User[Profile][premium_expiration]", "2099-01-01 00:00:00");
        TimelineActivity activity = openTimeline();
        clickMenu(activity, activity.getString(R.string.timeline_menue_stable));

        ListView list = activity.findViewById(R.id.listView);
        // Selecting row 19, the last of the first page, scrolls to the end. That loads the second
        // page, after which the count without footers is 21.
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() >= 20);
        assertEquals(View.GONE, activity.findViewById(R.id.become_premium_member_panel).getVisibility());
        list.setSelection(19);
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 21);

        list.setSelection(0);
        idle();
        View row = list.getChildAt(0);
        // The top row is the horse added last, so the stable lists the newest horse first.
        assertEquals("Pferd 21", ((TextView) row.findViewById(R.id.horse_name)).getText().toString());
        row.performClick();
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(FriendHorseActivity.class.getName(), shown.getComponent().getClassName());
        FriendHorseActivity friendHorse = Robolectric.buildActivity(FriendHorseActivity.class, shown).setup().get();
        assertEquals("Pferd 21", friendHorse.getTitle().toString());
        // The activity takes the horse's name as its title and does not finish on the given
        // intent.
        assertFalse(friendHorse.isFinishing());
    }

    @Test
    public void stableWithoutPremiumSendsToThePremiumOffer() throws Exception {
        benWithHorses();
        TimelineActivity activity = openTimeline();
        clickMenu(activity, activity.getString(R.string.timeline_menue_stable));

        // Without premium the offer panel is shown and pull-to-refresh is disabled. The panel's
        // button starts BuyPremiumActivity.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.become_premium_member_panel).getVisibility());
        assertFalse(activity.findViewById(R.id.swipe_container).isEnabled());
        activity.findViewById(R.id.become_premium_member_button).performClick();
        assertEquals(BuyPremiumActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Releases the finger on a slider at the given share of its width. */
    private static void slide(Activity activity, int slider, float share) {
        View view = activity.findViewById(slider);
        // The touch point is the given share of the slider's width. For example, 0.5 on a 200 px
        // slider gives x = 100. DOWN and UP at the same point act as a tap released there.
        float x = view.getWidth() * share;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
        idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void foodCalculatorFollowsWeightAndSliders() throws Exception {
        call("POST", "/horses/add.json", ANNA, "Horse[name]", "Blitz", "Horse[weight]", "600");
        TimelineActivity activity = openTimeline();
        clickMenu(activity, activity.getString(R.string.timeline_menue_foodcalc));
        // The welcome text names the user's horse.
        assertEquals("Welches Futter passt zu Blitz?", text(activity, R.id.foodcalc_welcome_textview));

        // roughage, hay replacement, chewing problems: 1.35 kg per 100 kg a day, 15 kg sacks
        activity.findViewById(R.id.insert_weight_button).performClick();
        idle();
        assertEquals("8.1 kg", text(activity, R.id.tagesbedarf));      // 1.35 * 6
        assertEquals("243.0 kg", text(activity, R.id.monatsbedarf));   // 8.1 * 30
        // 16.2 sacks are shown as 17, so the sack count is rounded up.
        assertEquals("17 Säcke", text(activity, R.id.sackbedarf));     // 243 / 15 = 16.2

        // supplement, mash, without grain: 0.15 kg per 100 kg on 0.435 * 30 days, 20 kg sacks
        activity.onBackPressed();
        idle();
        slide(activity, R.id.futter_seekbar, 1f);
        slide(activity, R.id.ergaenzungsfutter_seekbar, 1f);
        activity.findViewById(R.id.insert_weight_button).performClick();
        idle();
        assertEquals("Pegus Classic Mash", text(activity, R.id.foodcalcresulttitle));
        ((EditText) activity.findViewById(R.id.foodcalc_horse_weight_input)).setText("500");
        // 0.75 is shown as 0.8, with one decimal place.
        assertEquals("0.8 kg", text(activity, R.id.tagesbedarf));      // 0.15 * 5 = 0.75
        assertEquals("9.8 kg", text(activity, R.id.monatsbedarf));     // 0.75 * 13.05 = 9.79
        // The singular "Sack" is used when the count is 1.
        assertEquals("1 Sack", text(activity, R.id.sackbedarf));       // 9.79 / 20

        // concentrate, mare without performance feed, classic use: Classic Pellet at 0.5 kg per 100 kg
        activity.onBackPressed();
        idle();
        slide(activity, R.id.futter_seekbar, 0.5f);
        slide(activity, R.id.pferdeart_seekbar, 0.5f);
        activity.findViewById(R.id.insert_weight_button).performClick();
        idle();
        activity.findViewById(R.id.foodselection_fist).performClick();
        idle();
        assertEquals("Pegus Classic Pellet", text(activity, R.id.foodcalcresulttitle));
        // 0.5 kg per 100 kg for a 600 kg horse gives 3.0 kg a day.
        assertEquals("3.0 kg", text(activity, R.id.tagesbedarf));
    }
}
