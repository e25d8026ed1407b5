/*
 * Serves as the first login screen, offering Facebook login, email login and registration.
 * onActivityCreated connects the Facebook LoginButton to a CallbackManager, and onActivityResult
 * forwards every result to that manager so the SDK can call onSuccess, onCancel or onError. On
 * success, the access token goes to UserManager.sendFacebookLogin, and a Handler switches to the
 * timeline on status 200. The other two buttons make LoginActivity swap in the email or register
 * fragment.
 */
package de.ixbenia.fragments.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import de.ixbenia.R;
import de.ixbenia.activities.LoginActivity;
import de.ixbenia.fragments.BaseFragment;
import de.ixbenia.model.manager.UserManager;
import de.ixbenia.views.AnimatedDrawable;
import de.ixbenia.views.ExtendedAlertDialog;

import java.util.Arrays;

public class LoginActivityMainFragment extends BaseFragment implements View.OnClickListener {

    private final String TAG = "LoginActivityMainFrag";
    CallbackManager callbackManager;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        LoginButton facebookLoginButton = (LoginButton) getView().findViewById(R.id.loginactivity_login_with_facebook);

        facebookLoginButton.setReadPermissions("email");
        // Tying the button to this fragment makes the Facebook login result come back through this
        // fragment's onActivityResult.
        facebookLoginButton.setFragment(this);

        Button loginWithEmail = (Button) getView().findViewById(R.id.loginactivity_login_with_email);
        Button register = (Button) getView().findViewById(R.id.loginactivity_register);


        facebookLoginButton.setReadPermissions(Arrays.asList("public_profile", "email"));

        // The manager must exist before registerCallback and before any result reaches
        // onActivityResult, which uses it without a null check.
        callbackManager = CallbackManager.Factory.create();

        // Callback registration
        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.v("FBLOGIN", "login fb on success");
                final LoginActivity activity = (LoginActivity) mActivity;
                // Only status 200 acts. Any other status is logged and leaves the user on this
                // screen without an alert.
                Handler h = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        Log.v("FBLOGIN", "status: "+msg.what+", string: "+msg.toString());
                        if (msg.what == 200) {
                            activity.showTimeLineActivity();
                        }
                        return true;
                    }
                });
                // Only the token string is passed on; the rest of the LoginResult is not used.
                UserManager.sendFacebookLogin(loginResult.getAccessToken().getToken(), h );

            }

            @Override
            public void onCancel() {
                Log.v(TAG, "login fb on cancel");
            }

            @Override
            public void onError(FacebookException exception) {
                Log.v(TAG, "login fb on error");
                // An error first shows a fixed network error alert, then showError shows a second
                // alert containing the exception message.
                ExtendedAlertDialog.alert(mActivity, R.string.alert_dialog_error_title, R.string.network_error_1200, null, null);
                showError(exception.getMessage());
            }
        });

        loginWithEmail.setOnClickListener(this);
        register.setOnClickListener(this);

        // The login background drawable is wrapped in AnimatedDrawable and set on the scroll view
        // each time the activity is created.
        AnimatedDrawable animatedDrawable = new AnimatedDrawable(mActivity, R.drawable.login_background);
        ScrollView container = (ScrollView)getView().findViewById(R.id.login_background);
        container.setBackground(animatedDrawable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_activity_main_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        FrameLayout loginContainer = (FrameLayout)mActivity.findViewById(R.id.login_container);
        // The gradient is set again on every resume, on the activity's login container rather than
        // on this fragment's view.
        loginContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_gradient));
    }

    @Override
    public void onClick(View v) {
        // Only the email button is checked; every other click opens the register fragment. Since
        // the only other listener here is the register button, that is the only other path.
        if (v.getId() == R.id.loginactivity_login_with_email) {
            ((LoginActivity)mActivity).showFragment(R.layout.f_login_activity_email);
        } else {
            ((LoginActivity)mActivity).showFragment(R.layout.login_activity_register_fragment);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void showError(String error){
        ExtendedAlertDialog.alert(mActivity, "Error", error, null, null);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are forwarded to the CallbackManager first; without this step the Facebook
        // callbacks registered above would never run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
