package de.ixbenia.activities;

import android.app.ActionBar;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import de.ixbenia.R;
import de.ixbenia.fragments.timeline.ShowProfileFragment;
import de.ixbenia.model.user.User;

/**
 * Base of the app's screens: a framework action bar with the up arrow shown, and the profile
 * overlay that the friend adapters open on any screen. TimelineActivity and SearchActivity lay the
 * overlay over their own content; every other screen lays it over the whole content.
 */
public class BaseFragmentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screens without an up arrow switch it off again after this.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Back closes an open profile overlay before anything else.
     */
    @Override
    public void onBackPressed() {
        if (isProfileOverlayVisible()) {
            hideProfileOverlay();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shows the profile image of the given user over the screen; any tap on it closes it again.
     */
    public void showUserProfileOverlay(User user) {
        if (user == null || isProfileOverlayVisible()) {
            return;
        }
        ShowProfileFragment overlay = new ShowProfileFragment();
        overlay.setUserToShow(user);
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.fade_out, R.anim.fade_in)
                .add(android.R.id.content, overlay)
                .commit();
    }

    public void hideProfileOverlay() {
        Fragment overlay = findProfileOverlay();
        if (overlay != null) {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.fade_out, R.anim.fade_in)
                    .remove(overlay)
                    .commit();
        }
    }

    public boolean isProfileOverlayVisible() {
        return findProfileOverlay() != null;
    }

    private Fragment findProfileOverlay() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ShowProfileFragment && fragment.isAdded() && !fragment.isRemoving()) {
                return fragment;
            }
        }
        return null;
    }
}
