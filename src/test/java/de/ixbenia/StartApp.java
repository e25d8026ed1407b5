/*
 * Runs the app's login flow under Robolectric and prints each screen's visible texts to standard
 * output. It starts BackendServer, points IxbeNia.SERVER_URL at it, binds the location service and
 * shows LoginActivity. When an email system property is set, it can first register that user, then
 * fills in and submits the email login. Finally it prints either the login screen with its dialog
 * or the activity the login started.
 */
package de.ixbenia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import de.ixbenia.activities.LoginActivity;
import server.BackendServer;

/**
 * The start command (mvn -q test -Dtest=StartApp): the host's part. Starts the backend stand-in,
 * binds the location service, launches the manifest's launcher activity and prints what it shows.
 * With -Demail=... -Dpassword=... (and -Dregister=true for a user the stand-in doesn't know yet)
 * it logs in on the login screen as a user does and prints the timeline.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer server;
        try {
            // If the default port is taken the start throws, and a server on a free port is used
            // instead.
            server = BackendServer.start(BackendServer.DEFAULT_PORT);
        } catch (RuntimeException portTaken) {
            server = AppTestSupport.startServer();
        }
        // Needed for the default-port path; startServer has already set it in the fallback.
        IxbeNia.SERVER_URL = server.url();
        System.out.println("backend stand-in: " + server.url());
        AppTestSupport.bindLocationService();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        print(login);

        String email = System.getProperty("email");
        if (email != null) {
            String password = System.getProperty("password", "");
            // Boolean.getBoolean is true only when the system property register holds the string
            // true.
            if (Boolean.getBoolean("register")) {
                AppTestSupport.registerUser(email, password);
            }
            login.findViewById(R.id.loginactivity_login_with_email).performClick();
            ((EditText) login.findViewById(R.id.loginwithemailfragment_email)).setText(email);
            ((EditText) login.findViewById(R.id.loginwithemailfragment_password)).setText(password);
            login.findViewById(R.id.loginwithemailfragment_login_button).performClick();
            // Confirms the dialog that the login button opens before the request is sent.
            ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.buttonSubmit).performClick();
            // Success shows up as a started activity, failure as a showing alert dialog. waitFor
            // runs the main looper while the answer arrives.
            AppTestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null
                    || ShadowAlertDialog.getLatestAlertDialog().isShowing());
            // getNextStartedActivity also removes the intent. Null means the login stayed on its
            // own screen.
            Intent next = shadowOf(login).getNextStartedActivity();
            if (next == null) {
                print(login);
            } else {
                // The intent's component names the class, so whichever activity the login chose is
                // built from the intent itself.
                Activity timeline = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                // Three seconds of looper time let the new screen's asynchronous loads arrive
                // before its texts are printed.
                long until = System.currentTimeMillis() + 3000;
                AppTestSupport.waitFor(() -> System.currentTimeMillis() > until);
                print(timeline);
            }
        }
        server.stop();
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "");
        // A dialog has its own window, so one that is showing is printed separately after the
        // activity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog");
            print(dialog.getWindow().getDecorView(), "");
        }
    }

    /** The texts the screen shows: TextViews and Buttons with their text, EditTexts with their hint. */
    private static void print(View view, String indent) {
        // The return comes before the recursion, so the children of a hidden group are skipped
        // too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText is tested first because it is also a TextView; its hint is printed, not its
        // typed text.
        if (view instanceof EditText) {
            System.out.println(indent + "[" + ((EditText) view).getHint() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The indent is passed on unchanged, so the output is flat.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
