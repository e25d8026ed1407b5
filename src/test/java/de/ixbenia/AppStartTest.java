/*
 * Robolectric tests of the app at start. With no users in the database, the login screen shows its
 * main fragment. A user written through UserManager can be read back after the in-memory list is
 * emptied. The login buttons and Back move between the login fragments. Each test begins and ends
 * with no current user and an empty user list, and startLogin registers the location service
 * binder before it builds LoginActivity.
 */
package de.ixbenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.ixbenia.activities.LoginActivity;
import de.ixbenia.fragments.login.LoginActivityEmailFragment;
import de.ixbenia.fragments.login.LoginActivityMainFragment;
import de.ixbenia.fragments.login.LoginActivityRegisterFragment;
import de.ixbenia.fragments.login.LoginActivityResetPasswordFragment;
import de.ixbenia.model.manager.UserManager;
import de.ixbenia.model.user.Preferences;
import de.ixbenia.model.user.Profile;
import de.ixbenia.model.user.User;

/** The Application starts on an empty database, users persist, the login screens switch. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Both annotations run this around every test, so a failing test can't leave a logged-in user
     * behind for the next one.
     */
    @Before
    @After
    public void freshProcess() {
        // app classes keep their statics between Robolectric tests; a new process would not
        UserManager.setCurrentUser(null);
        UserManager.clear();
    }

    @Test
    public void applicationStartsOnEmptyDatabaseAndShowsLogin() {
        assertNotNull(IxbeNia.getInstance());
        // try-with-resources closes the cursor even when the count assertion fails.
        try (Cursor users = IxbeNia.getDatabase().query("SELECT * FROM user")) {
            assertEquals(0, users.getCount());
        }
        assertFalse(UserManager.hasLoginUser());
        assertNull(UserManager.getCurrentUser());
        LoginActivity activity = startLogin();
        assertTrue(shown(activity) instanceof LoginActivityMainFragment);
    }

    @Test
    public void savedUserIsLoadedBack() {
        User user = new User();
        user.setId(42);
        user.setEMail("anna@example.org");
        user.setPassword("hash");
        user.setProfile(new Profile());
        user.setPreferences(new Preferences());
        // The user found after clear and loadUsers must come from what add stored, not from the
        // list held in memory.
        UserManager.add(user);
        UserManager.clear();

        UserManager.loadUsers();

        User loaded = UserManager.findById(42);
        assertEquals("anna@example.org", loaded.getEMailAddress());
        assertEquals("hash", loaded.getPassword());
    }

    @Test
    public void loginButtonsMoveBetweenFragmentsAndBack() {
        LoginActivity activity = startLogin();
        activity.findViewById(R.id.loginactivity_login_with_email).performClick();
        assertTrue(shown(activity) instanceof LoginActivityEmailFragment);
        activity.findViewById(R.id.loginactivity_lost_password).performClick();
        assertTrue(shown(activity) instanceof LoginActivityResetPasswordFragment);
        // Back pops one fragment at a time: from reset password to the email fragment, then to the
        // main one.
        activity.onBackPressed();
        assertTrue(shown(activity) instanceof LoginActivityEmailFragment);
        activity.onBackPressed();
        assertTrue(shown(activity) instanceof LoginActivityMainFragment);

        activity.findViewById(R.id.loginactivity_register).performClick();
        assertTrue(shown(activity) instanceof LoginActivityRegisterFragment);
        activity.onBackPressed();
        assertTrue(shown(activity) instanceof LoginActivityMainFragment);
        // With only the main fragment left, Back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private static LoginActivity startLogin() {
        // The binder is registered before setup, so a bind request for LocationUpdatesService made
        // while the activity starts receives it.
        AppTestSupport.bindLocationService();
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static Fragment shown(LoginActivity activity) {
        // login_container holds whichever login fragment is current.
        return activity.getSupportFragmentManager().findFragmentById(R.id.login_container);
    }
}
