/*
 * Shows the login screens and swaps them inside one container. A stored login user skips all
 * screens and goes straight to the timeline. Otherwise the main login fragment is added, and later
 * steps replace it through showFragment or showTermsFragment. Each fragment is given this activity
 * so it can call back into it. Back walks one step up the flow. termsText is the one piece of
 * state shared with the terms fragment, and it is saved across recreation so the terms getters
 * still answer after a restore.
 */
package de.ixbenia.activities;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import de.ixbenia.R;
import de.ixbenia.fragments.BaseFragment;
import de.ixbenia.fragments.login.LoginActivityEmailFragment;
import de.ixbenia.fragments.login.LoginActivityMainFragment;
import de.ixbenia.fragments.login.LoginActivityRegisterDetailFragment;
import de.ixbenia.fragments.login.LoginActivityRegisterFragment;
import de.ixbenia.fragments.login.LoginActivityResetPasswordFragment;
import de.ixbenia.fragments.login.LoginActivityTermsFragment;
import de.ixbenia.model.manager.UserManager;

public class LoginActivity extends BaseFragmentActivity {

    /**
     * Values passed to showTermsFragment; getTermsFile and getTermsTitle map each one to a file
     * name and a title string.
     */
    public static final int TERMS_OF_USE = 1;
    public static final int TERMS_OF_PRIVACY = 2;

    /**
     * Which terms text the terms fragment should show; 0 until showTermsFragment sets it, and
     * restored from KEY_TERMS_TEXT after recreation.
     */
    private int termsText;
    private final String TAG = "LoginActivity";
    private static final String KEY_TERMS_TEXT = "termsText";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // When a login user is stored, that user is logged in and the timeline starts, so no login
        // fragment is added.
        if (UserManager.hasLoginUser()) {
            UserManager.loginAsLoginUser();
            showTimeLineActivity();
        } else if (savedInstanceState != null
                && getSupportFragmentManager().findFragmentById(R.id.login_container) != null) {
            // The restored fragment already fills the container.
            termsText = savedInstanceState.getInt(KEY_TERMS_TEXT);
        } else {
            // On a fresh start the main login fragment is added, and executePendingTransactions
            // runs the commit at once so the container is filled before onCreate returns.
            FragmentTransaction transaction =
                    getSupportFragmentManager().beginTransaction();
            LoginActivityMainFragment loginFragment = new LoginActivityMainFragment();
            // Gives the fragment this activity, through which it calls showFragment,
            // showTermsFragment or the terms getters.
            loginFragment.setActitiy(this);
            transaction.add(R.id.login_container, loginFragment);
            transaction.commit();
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Asks for a 32-bit window surface without an alpha channel.
        getWindow().setFormat(PixelFormat.RGBX_8888);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_TERMS_TEXT, termsText);
    }

    @Override
    public void onBackPressed() {

        Fragment fragment = getSupportFragmentManager()
                .findFragmentById(R.id.login_container);
        // Back steps up the flow: from main the default back runs; from register detail or terms
        // it goes to register; from reset password it goes to email; from any other fragment it
        // goes to main.
        if (fragment instanceof LoginActivityMainFragment) {
            super.onBackPressed();
        } else if (fragment instanceof LoginActivityRegisterDetailFragment
                || fragment instanceof LoginActivityTermsFragment) {
            showFragment(R.layout.login_activity_register_fragment);
        } else if (fragment instanceof LoginActivityResetPasswordFragment){
            showFragment(R.layout.f_login_activity_email);
        } else {
            showFragment(R.layout.login_activity_main_fragment);
        }
    }

    /*
     * This method will be called
     * when a user is successful logged in.
     */
    public void showTimeLineActivity() {
        Intent intent = new Intent(this, TimelineActivity.class);
        // NEW_TASK with CLEAR_TASK starts the timeline in a fresh task and removes this activity,
        // so Back from the timeline does not come back to login.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
    }

    /*
     * Will show one fragment of the activity_login.
     * Used for "email input",
     * "show_main_login (email/password input fields)"
     * "show_forgot_password (email input)"
     * and for "show_register (show_name, password, checkboxes)"
     */
    public void showFragment(int fragmentId) {
        BaseFragment fragment = null;
        // The layout resource id chooses the fragment class, and each new instance is given this
        // activity before it replaces the current one with a fade.
        switch (fragmentId) {
            case R.layout.login_activity_main_fragment:
                fragment = new LoginActivityMainFragment();
                ((LoginActivityMainFragment) fragment).setActitiy(this);
                break;
            case R.layout.f_login_activity_email:
                fragment = new LoginActivityEmailFragment();
                ((LoginActivityEmailFragment) fragment).setActitiy(this);
                break;
            case R.layout.login_activity_register_detail_fragment:
                fragment = new LoginActivityRegisterDetailFragment();
                ((LoginActivityRegisterDetailFragment) fragment).setActitiy(this);
                break;
            case R.layout.login_activity_register_fragment:
                fragment = new LoginActivityRegisterFragment();
                ((LoginActivityRegisterFragment) fragment).setActitiy(this);
                break;
            case R.layout.login_activity_reset_password_fragment:
                fragment = new LoginActivityResetPasswordFragment();
                ((LoginActivityResetPasswordFragment) fragment).setActitiy(this);
                break;
            default:
                break;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fade_out, R.anim.fade_in);
        transaction.replace(R.id.login_container, fragment);
        transaction.commit();
        // Runs the replace at once, so a findFragmentById in onBackPressed sees the new fragment
        // right away.
        getSupportFragmentManager().executePendingTransactions();
    }

    /*
     * Will open a webview and shows a locale text file with the specified title name.
     * Shown in "show_register"
     */
    public void showTermsFragment(int text) {

        // Set before the fragment exists, so the terms fragment reads the chosen text through
        // getTermsFile and getTermsTitle.
        termsText = text;
        LoginActivityTermsFragment fragment = new LoginActivityTermsFragment();
        fragment.setActitiy(this);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fade_out, R.anim.fade_in);
        transaction.replace(R.id.login_container, fragment);
        transaction.commit();
    }

    /*
     * Return the terms file for the webview.
     */
    public String getTermsFile() {

        // Example: after showTermsFragment(TERMS_OF_PRIVACY) this returns "privacy"; while
        // termsText is still 0, no file name is returned.
        switch (termsText) {
            case TERMS_OF_USE:
                return "terms";
            case TERMS_OF_PRIVACY:
                return "privacy";
            default:
                return "";
        }
    }

    /**
     * Return the terms title for the webview.
     */
    public String getTermsTitle() {

        // The same mapping as getTermsFile, but to localized title strings.
        switch (termsText) {
            case TERMS_OF_USE:
                return getString(R.string.terms_of_use);
            case TERMS_OF_PRIVACY:
                return getString(R.string.data_privacy);
            default:
                return "";
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
            int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
