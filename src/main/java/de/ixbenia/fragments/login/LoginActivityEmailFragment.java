/*
 * Runs the email login screen. onActivityCreated wires the login button and the lost-password link
 * to onClick. Before any action, onClick hides the keyboard. A login tap first checks two
 * preference flags and may show a permission dialog before calling login(). login() validates the
 * trimmed email and the password, hashes the password, and hands it to UserManager.sendLogin
 * together with a Handler. That Handler turns status 200 into a switch to the timeline and status
 * 400 into an error alert chosen by showError.
 */
package de.ixbenia.fragments.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.ixbenia.R;
import de.ixbenia.activities.LoginActivity;
import de.ixbenia.fragments.BaseFragment;
import de.ixbenia.model.manager.UserManager;
import de.ixbenia.utils.Utils;
import de.ixbenia.views.ExtendedAlertDialog;

import java.util.regex.Pattern;

public class LoginActivityEmailFragment extends BaseFragment implements View.OnClickListener {

    private final String TAG = "LoginEmailFragment";
    private final Pattern EMAIL_ADDRESS_PATTERN = Patterns.EMAIL_ADDRESS;
    private Button mLoginButton;
    private EditText mEmailAddress;
    private EditText mPassword;
    private TextView mLostPassword;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The title font is loaded from the "pacifico.ttf" asset every time the activity is
        // created, and it is applied only to this title view.
        TextView title = (TextView) getView().findViewById(R.id.loginwithemailfragment_title);

        Typeface tf = Typeface.createFromAsset(mActivity.getAssets(), "pacifico.ttf");

        title.setTypeface(tf);

        mLoginButton = (Button) getView().findViewById(R.id.loginwithemailfragment_login_button);
        mLoginButton.setOnClickListener(this);

        mEmailAddress = (EditText) getView().findViewById(R.id.loginwithemailfragment_email);
        mPassword = (EditText) getView().findViewById(R.id.loginwithemailfragment_password);

        mLostPassword = (TextView) getView().findViewById(R.id.loginactivity_lost_password);
        mLostPassword.setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_login_activity_email, container, false);
    }

    @Override
    public void onClick(View v) {
        LoginActivity activity = (LoginActivity) mActivity;

        InputMethodManager inputManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The email field's window token is used to close the soft keyboard. Any view in the same
        // window would do, so the keyboard also closes when the lost-password link is tapped.
        inputManager.hideSoftInputFromWindow(mEmailAddress.getWindowToken(), 0);

        switch (v.getId()) {
            case R.id.loginactivity_lost_password:
                // The reset-password screen is shown by asking LoginActivity to swap fragments by
                // layout id; this fragment does not navigate itself.
                activity.showFragment(R.layout.login_activity_reset_password_fragment);
                break;

            case R.id.loginwithemailfragment_login_button:

                // These preferences are private to the host activity. Both flags are read here,
                // but this fragment only ever writes the login flag.
                SharedPreferences preferences = getLifecycleActivity().getPreferences(Activity.MODE_PRIVATE);
                boolean showOnLogin = preferences.getBoolean("contactPermissionShownLogin", false);
                boolean showOnRegister = preferences.getBoolean("contactPermissionShownRegister", false);

                // The permission dialog appears only while neither flag is true. For example, if
                // the flag was already set during registration, tapping login goes straight to
                // login().
                if(!showOnLogin && !showOnRegister) {
                    AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                            .create();
                    View layout = this.getLayoutInflater().inflate(R.layout.upload_permission_dialog, null);
                    final Button buttonSubmit = (Button) layout.findViewById(R.id.buttonSubmit);
                    final Button buttonCancel = (Button) layout.findViewById(R.id.cancel_button);

                    // Cancel only dismisses the dialog. It neither logs in nor stores a flag, so
                    // the dialog appears again on the next login tap.
                    buttonCancel.setOnClickListener((view) -> {
                        alertDialog.dismiss();
                    });

                    buttonSubmit.setOnClickListener((view) -> {
                        // The flag is saved before login() runs, so later taps skip the dialog
                        // even if this login attempt fails validation. apply() writes in the
                        // background.
                        preferences.edit().putBoolean("contactPermissionShownLogin", true).apply();
                        login();
                        alertDialog.dismiss();
                    });

                    alertDialog.setView(layout);
                    alertDialog.show();
                }
                else {
                    login();
                }

                break;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void login() {
        // The email is trimmed, but the password is not, so leading or trailing spaces count
        // toward its length and its hash.
        String emailAddress = mEmailAddress.getText().toString().trim();
        String passwordHash;

        try {
            String password = mPassword.getText().toString();
            // The hash is computed before any validation. An exception from hashing, or from
            // anything else in this block, lands in the catch below and is only logged.
            passwordHash = Utils.SHA1(password);

            final LoginActivity activity = (LoginActivity) mActivity;
            // The Handler is created on the thread running onClick, so server replies are handled
            // there. Only what codes 200 and 400 do anything, and returning true marks every
            // message as handled.
            Handler h = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {

                    switch (msg.what) {
                        case 200:
                            if (activity != null) {
                                activity.showTimeLineActivity();
                            }
                            break;
                        case 400:
                            // The detailed error code travels in arg1; showError turns it into an
                            // alert.
                            showError(msg.arg1);
                            break;
                    }

                    return true;
                }
            });

            if (checkEmail(emailAddress)) {
                // An empty password and a short one get different messages. For example, "abc"
                // (length 3) shows password_is_invalid, while "abcd" passes on to sendLogin.
                if (password.length() == 0) {
                    ExtendedAlertDialog.alert(activity, activity.getString(R.string.alert_dialog_title_information), activity.getString(R.string.enter_a_password), null, null);
                } else if (password.length() < 4) {
                    ExtendedAlertDialog.alert(activity, activity.getString(R.string.alert_dialog_title_information), activity.getString(R.string.password_is_invalid), null, null);
                } else {
                    // Only the hash is sent, never the raw password.
                    UserManager.sendLogin(emailAddress, passwordHash, h);
                }
            } else {
                ExtendedAlertDialog.alert(activity, activity.getString(R.string.alert_dialog_title_information), activity.getString(R.string.enter_a_valid_email_address), null, null);
            }
        } catch (Exception E) {
            // A failure leaves the screen unchanged, with no alert for the user.
            Log.e(TAG, E.toString());
        }
    }

    private void showError(int code) {
        // Codes 1100 and 1101 share the same message. Any code other than 1100 to 1103 shows no
        // alert at all.
        switch (code) {
            case 1100:
            case 1101:
                ExtendedAlertDialog.alert(mActivity, R.string.alert_dialog_error_title, R.string.network_error_1101, null, null);
                break;
            case 1102:
                ExtendedAlertDialog.alert(mActivity, R.string.alert_dialog_error_title, R.string.network_error_1102, null, null);
                break;
            case 1103:
                ExtendedAlertDialog.alert(mActivity, R.string.alert_dialog_error_title, R.string.network_error_1103, null, null);
                break;
        }
    }

    private boolean checkEmail(String emailAddress) {
        // The whole string must match the platform's email pattern, so an empty or space-only
        // entry (empty after trimming) fails and triggers the valid-email alert.
        if (EMAIL_ADDRESS_PATTERN.matcher(emailAddress).matches()) {
            return true;
        }

        return false;
    }
}
