/*
 * Robolectric tests for the account flows: registering with a cropped picture, logging in by email
 * and through a Facebook callback, password reset, a login kept across a simulated restart, logout
 * and account deletion from the timeline menu, profile updates seen by search, Pink Ribbon totals
 * and the terms page. Each test gets a fresh BackendServer on a free port and a bound location
 * service, and starts and ends with no known users. Views are driven by the click and type
 * helpers, and answers are read from the latest alert dialog. Some data is set up or checked with
 * direct HTTP calls to the server.
 */
package de.ixbenia.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginResult;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import de.ixbenia.AppTestSupport;
import de.ixbenia.IxbeNia;
import de.ixbenia.R;
import de.ixbenia.activities.LoginActivity;
import de.ixbenia.activities.TimelineActivity;
import de.ixbenia.fragments.login.LoginActivityEmailFragment;
import de.ixbenia.fragments.login.LoginActivityMainFragment;
import de.ixbenia.fragments.login.LoginActivityRegisterDetailFragment;
import de.ixbenia.fragments.login.LoginActivityRegisterFragment;
import de.ixbenia.fragments.login.LoginActivityTermsFragment;
import de.ixbenia.model.Image;
import de.ixbenia.model.manager.ImageManager;
import de.ixbenia.model.manager.ProfileManager;
import de.ixbenia.model.manager.UserManager;
import de.ixbenia.model.user.Profile;
import de.ixbenia.model.user.User;
import de.ixbenia.utils.Utils;
import server.BackendServer;

/** The account jobs from the login screen against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * Replaced in every setUp and stopped in tearDown.
     */
    private BackendServer mServer;
    /**
     * Set by startLogin; the helpers always act on the login activity built last.
     */
    private LoginActivity mActivity;

    @Before
    public void setUp() {
        // Users are cleared first, so leftovers from an earlier test in the same JVM can't skip
        // the login screen.
        forgetUsers();
        // Port 0 lets the server choose a free port, and startServer points the app at it.
        mServer = AppTestSupport.startServer();
        // Registered before any activity is built, so a bind request made by the app receives the
        // service's binder.
        AppTestSupport.bindLocationService();
    }

    @After
    public void tearDown() {
        // Runs after failing tests too, so no server or user is left for the next test.
        mServer.stop();
        forgetUsers();
    }

    /** App classes keep their statics between Robolectric tests; a new process would not. */
    private static void forgetUsers() {
        UserManager.setCurrentUser(null);
        UserManager.clear();
    }

    // ---- 1. register ----

    @Test
    public void registerWithCroppedPictureStoresUserAndAsksForActivation() throws Exception {
        startLogin();
        click(R.id.loginactivity_register);
        type(R.id.registerfragment_email, "neu@example.org");
        type(R.id.registerfragment_password, "geheim1");
        // The next button stays disabled until the terms checkbox is ticked.
        assertFalse(mActivity.findViewById(R.id.registerfragment_next_button).isEnabled());
        click(R.id.acceptTermsCheckBox);
        click(R.id.registerfragment_next_button);
        confirmContactDialog();
        // The fragment changes only after the server answers, so the test polls instead of
        // asserting at once.
        AppTestSupport.waitFor(() -> shown() instanceof LoginActivityRegisterDetailFragment);

        click(R.id.register_set_profile_image_btn);
        // Choosing a picture starts a chooser, and its result is fed back by hand.
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File picture = new File(mActivity.getCacheDir(), "pferd.png");
        // Writes a 40×20 PNG to the cache directory and returns its file URI as the chooser's
        // result.
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "png", picture);
        shadowOf(mActivity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The app then starts the crop activity. It is built and run, and its result code and
        // intent are handed back as an activity result.
        Intent cropIntent = shadowOf(mActivity).getNextStartedActivity();
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        shadowOf(mActivity).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        type(R.id.registerfragment_first_name, "Nora");
        type(R.id.registerfragment_last_name, "Neu");
        click(R.id.registerfragment_signup_button);
        // Signing up is asynchronous; a current user appears once the server has answered.
        AppTestSupport.waitFor(() -> UserManager.getCurrentUser() != null);
        User user = UserManager.getCurrentUser();
        assertEquals("neu@example.org", user.getEMailAddress());
        assertEquals("Nora", user.getProfile().getFirstName());
        // The cropped picture ends up as the profile image.
        assertNotNull(user.getProfile().getProfileImage());
        assertEquals(mActivity.getString(R.string.link_sent_activate_your_account), latestMessage());
        // the account is to be activated from the mail: OK logs out and goes back to the login screen
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the OK click posted before the started activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        // Logging out leaves no stored login.
        assertFalse(UserManager.hasLoginUser());
    }

    @Test
    public void registerRefusesTakenEmail() throws Exception {
        // Creates the user directly on the server, so the address is already taken.
        AppTestSupport.registerUser("anna@example.org", "reiten");
        startLogin();
        click(R.id.loginactivity_register);
        type(R.id.registerfragment_email, "anna@example.org");
        type(R.id.registerfragment_password, "anderes");
        click(R.id.acceptTermsCheckBox);
        click(R.id.registerfragment_next_button);
        confirmContactDialog();
        AppTestSupport.waitFor(() -> latestMessage() != null);
        // A taken address is refused with the invalid-data message, and the register fragment
        // stays.
        assertEquals(mActivity.getString(R.string.entered_user_data_invalid_try_again), latestMessage());
        assertTrue(shown() instanceof LoginActivityRegisterFragment);

        // with the server out of reach the button comes back for another try
        mServer.stop();
        click(R.id.registerfragment_next_button);
        confirmContactDialog();
        // With no server the request fails; the test waits for the button to be enabled again
        // instead of for a message.
        AppTestSupport.waitFor(() -> mActivity.findViewById(R.id.registerfragment_next_button).isEnabled());
        assertTrue(shown() instanceof LoginActivityRegisterFragment);
    }

    @Test
    public void registerGoesOnAfterCancelAndACorrectedMistake() throws Exception {
        startLogin();
        click(R.id.loginactivity_register);
        // The address has no @ sign.
        type(R.id.registerfragment_email, "neu.example.org");
        type(R.id.registerfragment_password, "geheim1");
        click(R.id.acceptTermsCheckBox);
        click(R.id.registerfragment_next_button);
        // Cancelling the contact dialog sends nothing and enables the next button again.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cancel_button).performClick();
        assertTrue(mActivity.findViewById(R.id.registerfragment_next_button).isEnabled());

        click(R.id.registerfragment_next_button);
        // The message is checked without waiting, so the bad address is caught before anything is
        // sent.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.buttonSubmit).performClick();
        assertEquals(mActivity.getString(R.string.check_your_email_address), latestMessage());
        assertTrue(mActivity.findViewById(R.id.registerfragment_next_button).isEnabled());

        // Only the address is corrected; the password and the ticked checkbox carry over.
        type(R.id.registerfragment_email, "neu@example.org");
        click(R.id.registerfragment_next_button);
        confirmContactDialog();
        AppTestSupport.waitFor(() -> shown() instanceof LoginActivityRegisterDetailFragment);
    }

    // ---- 2. log in ----

    @Test
    public void loginWithEmailOpensTimeline() throws Exception {
        AppTestSupport.registerUser("anna@example.org", "reiten");
        startLogin();
        click(R.id.loginactivity_login_with_email);
        type(R.id.loginwithemailfragment_email, "anna@example.org");
        type(R.id.loginwithemailfragment_password, "reiten");
        click(R.id.loginwithemailfragment_login_button);
        // Login asks the same contact question before it sends the request.
        confirmContactDialog();
        // Polls until the login has started an activity.
        Intent timeline = waitForStarted();
        assertEquals(TimelineActivity.class.getName(), timeline.getComponent().getClassName());
        assertEquals("anna@example.org", UserManager.getCurrentUser().getEMailAddress());
    }

    @Test
    public void loginRefusesWrongPasswordAndEmptyFields() throws Exception {
        AppTestSupport.registerUser("anna@example.org", "reiten");
        startLogin();
        click(R.id.loginactivity_login_with_email);
        type(R.id.loginwithemailfragment_email, "anna@example.org");
        type(R.id.loginwithemailfragment_password, "galopp");
        click(R.id.loginwithemailfragment_login_button);
        confirmContactDialog();
        // A wrong password is reported as the app's error 1101 once the server answers, and no
        // activity is started.
        AppTestSupport.waitFor(() -> latestMessage() != null);
        assertEquals(mActivity.getString(R.string.network_error_1101), latestMessage());
        assertTrue(shown() instanceof LoginActivityEmailFragment);
        assertNull(shadowOf(mActivity).getNextStartedActivity());

        // Empty fields are checked locally: each message is asserted right after the click, with
        // no contact dialog in between.
        type(R.id.loginwithemailfragment_password, "");
        click(R.id.loginwithemailfragment_login_button);
        assertEquals(mActivity.getString(R.string.enter_a_password), latestMessage());
        type(R.id.loginwithemailfragment_email, "");
        type(R.id.loginwithemailfragment_password, "reiten");
        click(R.id.loginwithemailfragment_login_button);
        assertEquals(mActivity.getString(R.string.enter_a_valid_email_address), latestMessage());
    }

    // ---- 3. Facebook ----

    @Test
    public void facebookLoginFindsOrCreatesUser() throws Exception {
        startLogin();
        // Calls the callback the main fragment registered directly, with a LoginResult built by
        // facebookResult, so no Facebook UI is involved.
        facebookCallback().onSuccess(facebookResult("fb-token-1"));
        Intent timeline = waitForStarted();
        assertEquals(TimelineActivity.class.getName(), timeline.getComponent().getClassName());
        User created = UserManager.getCurrentUser();
        // The new user keeps the Facebook token.
        assertEquals("fb-token-1", created.getFacebookAccessToken());

        UserManager.logout(mActivity, false);
        // The new login activity registers a new callback, so facebookCallback looks it up again.
        startLogin();
        facebookCallback().onSuccess(facebookResult("fb-token-1"));
        waitForStarted();
        // The same token leads to the same user id, so the existing user was found rather than a
        // second one created.
        assertEquals(created.getId(), UserManager.getCurrentUser().getId());
    }

    // ---- 4. reset password ----

    @Test
    public void resetPasswordForKnownEmailSendsLink() throws Exception {
        AppTestSupport.registerUser("anna@example.org", "reiten");
        startLogin();
        click(R.id.loginactivity_login_with_email);
        click(R.id.loginactivity_lost_password);
        type(R.id.resetpasswordfragment_email, "anna@example.org");
        // The reset answer is asynchronous; after it, the email fragment is shown again.
        click(R.id.loginwithemailfragment_reset_password_button);
        AppTestSupport.waitFor(() -> latestMessage() != null);
        assertEquals(mActivity.getString(R.string.link_sent_reset_your_password), latestMessage());
        assertTrue(shown() instanceof LoginActivityEmailFragment);
    }

    @Test
    public void resetPasswordRefusesUnknownEmail() {
        startLogin();
        click(R.id.loginactivity_login_with_email);
        click(R.id.loginactivity_lost_password);
        type(R.id.resetpasswordfragment_email, "niemand@example.org");
        click(R.id.loginwithemailfragment_reset_password_button);
        AppTestSupport.waitFor(() -> latestMessage() != null);
        // An unknown address gets the same error 1101 as a wrong password.
        assertEquals(mActivity.getString(R.string.network_error_1101), latestMessage());
    }

    // ---- 5. stay logged in, log out ----

    @Test
    public void storedLoginIsRestoredAtNextStartAndLogoutClearsIt() throws Exception {
        AppTestSupport.registerUser("anna@example.org", "reiten");
        // Goes through UserManager.sendLogin, which leaves a stored login behind.
        AppTestSupport.login("anna@example.org", "reiten");
        // the next start: the process' memory is gone; the Application loads the users again
        forgetUsers();
        // Only the stored data is left, as after a real restart.
        UserManager.loadUsers();

        startLogin();
        // With a stored login, LoginActivity moves on to the timeline by itself when it starts.
        assertEquals(TimelineActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("anna@example.org", UserManager.getCurrentUser().getEMailAddress());

        UserManager.logout(mActivity, false);
        // After logout no stored login remains, so the next start stays on the main fragment.
        assertFalse(UserManager.hasLoginUser());
        startLogin();
        assertTrue(shown() instanceof LoginActivityMainFragment);
    }

    @Test
    public void logoutFromTheTimelineMenuEndsTheSessionAndTheNextStartShowsLogin() throws Exception {
        AppTestSupport.registerUser("anna@example.org", "reiten");
        AppTestSupport.login("anna@example.org", "reiten");
        TimelineActivity timeline = AppTestSupport.openTimeline();
        // the stand-in answers a call without credentials for the device's session: no relation
        assertEquals(404, code("/relations/find_relation_by_user/1.json", null));

        // clickMenuItem calls the activity's menu handler for the logout item.
        shadowOf(timeline).clickMenuItem(R.id.action_logout);
        assertEquals(LoginActivity.class.getName(), shadowOf(timeline).getNextStartedActivity().getComponent().getClassName());
        // The server learns of the logout asynchronously. Once the session has ended, the same
        // call without credentials answers 401 instead of 404.
        AppTestSupport.waitFor(() -> code("/relations/find_relation_by_user/1.json", null) == 401);
        forgetUsers();
        UserManager.loadUsers();
        // Reloading users as at a restart shows that nothing logs in again by itself.
        startLogin();
        assertTrue(shown() instanceof LoginActivityMainFragment);
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    @Test
    public void deleteAccountFromTheTimelineMenuAsksFirstAndTheStandInForgetsTheUser() throws Exception {
        AppTestSupport.registerUser("anna@example.org", "reiten");
        AppTestSupport.login("anna@example.org", "reiten");
        TimelineActivity timeline = AppTestSupport.openTimeline();

        shadowOf(timeline).clickMenuItem(R.id.action_delete_account);
        // Deleting first shows a warning dialog; only its positive button goes on.
        assertEquals(timeline.getString(R.string.delete_account_warning_message), latestMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the app leaves only once the stand-in has confirmed the deletion
        AppTestSupport.waitFor(() -> shadowOf(timeline).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(timeline).getNextStartedActivity().getComponent().getClassName());
        // The stored login is gone once the login screen has been started.
        assertFalse(UserManager.hasLoginUser());
        // a login the stand-in doesn't know is refused as the app's error 1101
        AppTestSupport.waitFor(() -> code("/users/login.json", "anna@example.org") == 400);
    }

    // ---- 6. profile, search, pink ribbon ----

    @Test
    public void updatedProfileWithImageIsFoundByNameAndEmail() throws Exception {
        // Users are created with postUser so that extra preference fields can be sent.
        postUser("berta@example.org", "traben", "Berta", "Hufschmied");
        // Anna may be found by search, not nearby; her update keeps that
        postUser("anna@example.org", "reiten", "Anna", "Reiter", "User[Preference][could_be_found_by_search]", "1",
                "User[Preference][could_be_found_nearby]", "0");
        // Logged in as the user whose profile is changed.
        AppTestSupport.login("anna@example.org", "reiten");
        // a new header picture and name, kept the way the timeline header keeps its cropped picture
        Profile profile = UserManager.getCurrentUser().getProfile();
        Image image = new Image();
        image.setUuid(Utils.generateUUID());
        String file = Utils.generateUUID();
        // One cache file name serves both image sizes; the JPEG is written where IxbeNia keeps
        // cached images.
        image.setImageRetinaClientUUID(file);
        image.setImageSmallClientUUID(file);
        ImageIO.write(new BufferedImage(30, 10, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(IxbeNia.getImageCachePath(), file + ".jpg"));
        // The image is registered before the profile points to its uuid.
        ImageManager.add(image);
        profile.setTimelineImageUuid(image.getUuid());
        profile.setFirstName("Annika");
        ProfileManager.update(profile);
        // With a null handler, no callback reports the result, so the test waits on the image
        // instead.
        UserManager.updateUser(null);
        // Waits until getImageRetina returns non-null before the other user logs in.
        AppTestSupport.waitFor(() -> image.getImageRetina() != null);

        // Logs out so that the search is made by a different user.
        UserManager.logout(RuntimeEnvironment.getApplication(), false);
        AppTestSupport.login("berta@example.org", "traben");
        // A lower-case search for the new first name with the last name finds exactly one user,
        // and that user has the header image.
        List<User> byName = search(h -> UserManager.searchByName("annika reiter", h));
        assertEquals(1, byName.size());
        assertNotNull(byName.get(0).getProfile().getTimelineImage());
        // One of the addresses is unknown. Only the first result is checked, and it carries the
        // updated first name.
        List<User> byEmail = search(h -> UserManager.searchByEmails(Arrays.asList("anna@example.org", "x@example.org"), h));
        assertEquals("Annika", byEmail.get(0).getProfile().getFirstName());
    }

    @Test
    public void pinkRibbonDistancesAnswerFromStoredRoutes() throws Exception {
        postUser("berta@example.org", "traben", "Berta", "Hufschmied");
        // Route template: uuid, distance as a string, an optional marker field that ends in a
        // comma, and one location.
        String route = "{\"Route\":{\"uuid\":\"%s\",\"title\":\"Runde\",\"distance\":\"%s\",%s"
                + "\"Location\":[{\"latitude\":52.1,\"longitude\":13.1,\"order\":0}]}}";
        // Only r1 (12500 m) is marked; r2 (8000 m) is not, so it must not count.
        postRoute("berta@example.org", "traben", String.format(route, "r1", "12500", "\"marked_pinkribbon\":1,"));
        postRoute("berta@example.org", "traben", String.format(route, "r2", "8000", ""));
        AppTestSupport.registerUser("anna@example.org", "reiten");
        AppTestSupport.login("anna@example.org", "reiten");

        // The total is 12500, not 20500, and comes back as a string.
        assertEquals("12500", answer(UserManager::getPinkRibbonTotal));
        // The logged-in user posted no routes, so their own total is the string 0.
        assertEquals("0", answer(h -> UserManager.getPinkRibbonByUser(UserManager.getCurrentUser().getId(), h)));
    }

    // ---- 7. terms pages ----

    @Test
    public void termsOfUseAreServedAsPlainPage() throws Exception {
        startLogin();
        click(R.id.loginactivity_register);
        click(R.id.show_terms_of_use_button);
        // Lets the fragment change posted by the button run on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof LoginActivityTermsFragment);
        assertEquals(mActivity.getString(R.string.terms_of_use), ((TextView) mActivity.findViewById(R.id.title)).getText());
        // The URL the WebView loaded last. Only its path is requested from this test's server,
        // which must serve it as HTML.
        String url = shadowOf((WebView) mActivity.findViewById(R.id.content)).getLastLoadedUrl();
        try (Response page = new OkHttpClient().newCall(new Request.Builder().url(mServer.url() + Uri.parse(url).getPath()).build()).execute()) {
            assertEquals(200, page.code());
            assertTrue(page.header("Content-Type").startsWith("text/html"));
        }
    }

    // ---- helpers ----

    private void startLogin() {
        // setup() takes the activity through create, start and resume.
        mActivity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private Fragment shown() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.login_container);
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        // Idles the main looper, so work the click posted, such as fragment changes, has run
        // before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(int id, String text) {
        ((EditText) mActivity.findViewById(id)).setText(text);
    }

    /** The app asks about contacts before it sends a login or registration. */
    private void confirmContactDialog() {
        // Submits the contact question, then resets the dialog record. latestMessage then returns
        // null until the next dialog opens, so a poll for a message can't pick up this dialog.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.buttonSubmit).performClick();
        ShadowAlertDialog.reset();
    }

    private static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog has been shown since the last reset, or when the dialog has no
        // message.
        CharSequence message = dialog != null ? shadowOf(dialog).getMessage() : null;
        return message != null ? message.toString() : null;
    }

    private Intent waitForStarted() {
        Intent[] started = {null};
        // The array carries the intent out of the lambda. getNextStartedActivity removes it from
        // the queue, so it can be read only once.
        AppTestSupport.waitFor(() -> (started[0] = shadowOf(mActivity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The status the stand-in answers to a GET, with the user's credentials (password "reiten") or none. */
    private int code(String path, String email) {
        // When credentials are sent, the password is always that of the registered test user.
        Request.Builder get = new Request.Builder().url(mServer.url() + path);
        try {
            if (email != null) {
                // Basic credentials carry the SHA-1 of the password, as the app sends it.
                get.header("Authorization", Credentials.basic(email, Utils.SHA1("reiten")));
            }
            try (Response r = new OkHttpClient().newCall(get.build()).execute()) {
                return r.code();
            }
        } catch (Exception e) {
            // Checked exceptions become AssertionError, so the method can be used inside waitFor's
            // lambda.
            throw new AssertionError(e);
        }
    }

    /** The callback the main login fragment registered on its Facebook button. */
    @SuppressWarnings("unchecked")
    private FacebookCallback<LoginResult> facebookCallback() throws Exception {
        // Reads the fragment's Facebook callback manager by reflection. Its callbacks map is keyed
        // by request code, and the login entry holds the given callback in a field.
        Object manager = field(shown(), "callbackManager");
        Object registered = ((Map<Integer, ?>) field(manager, "callbacks"))
                .get(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode());
        return (FacebookCallback<LoginResult>) field(registered, "val$callback");
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only the fields of the object's exact class, not inherited ones.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static LoginResult facebookResult(String token) {
        List<String> permissions = Arrays.asList("public_profile", "email");
        // A token for a fixed Facebook user id with the SDK's application id; every requested
        // permission is granted and none declined.
        AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), "10001", permissions,
                null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        return new LoginResult(accessToken, new HashSet<>(permissions), Collections.emptySet());
    }

    /** What a manager call hands its handler as the message's object. */
    private static Object answer(Consumer<Handler> call) {
        // One-element arrays let the handler lambda set values that the method reads after
        // waiting.
        Object[] obj = {null};
        boolean[] done = {false};
        call.accept(new Handler(Looper.getMainLooper(), m -> {
            obj[0] = m.obj;
            // Returning true marks the message as handled and ends the wait.
            return done[0] = true;
        }));
        AppTestSupport.waitFor(() -> done[0]);
        return obj[0];
    }

    @SuppressWarnings("unchecked")
    private static List<User> search(Consumer<Handler> call) {
        // Unchecked cast: the search calls hand back a list of users as the message object.
        return (List<User>) answer(call);
    }

    /** A route as the app puts it, marked or not for Pink Ribbon, posted by another user. */
    private void postRoute(String email, String password, String json) throws Exception {
        // Routes go in by PUT with JSON and the owner's basic credentials; any answer but 200
        // fails the test.
        Request put = new Request.Builder().url(mServer.url() + "/routes/add.json")
                .header("Authorization", Credentials.basic(email, Utils.SHA1(password)))
                .put(RequestBody.create(MediaType.parse("application/json"), json)).build();
        try (Response r = new OkHttpClient().newCall(put).execute()) {
            assertEquals(200, r.code());
        }
    }

    /** Another user registers through the stand-in's API, with the password hash the app sends. */
    private void postUser(String email, String password, String firstName, String lastName, String... more) throws Exception {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("User[email]", email)
                .addFormDataPart("User[password]", Utils.SHA1(password))
                .addFormDataPart("User[Profile][first_name]", firstName)
                .addFormDataPart("User[Profile][last_name]", lastName);
        // Extra fields come as name and value pairs; an unpaired last name is ignored.
        for (int i = 0; i + 1 < more.length; i += 2) {
            body.addFormDataPart(more[i], more[i + 1]);
        }
        // Posted to the same path the app registers with; the test requires 200.
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(mServer.url() + "/users/.json").post(body.build()).build()).execute()) {
            assertEquals(200, r.code());
        }
    }
}
