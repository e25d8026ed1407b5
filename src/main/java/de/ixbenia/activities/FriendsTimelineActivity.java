package de.ixbenia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import de.ixbenia.R;
import de.ixbenia.fragments.timeline.FriendsTimelineActivityTimelineFragment;
import de.ixbenia.fragments.timeline.LikesOverlayFragment;
import de.ixbenia.fragments.timeline.ShowCommentsFragment;
import de.ixbenia.model.manager.TimelineManager;
import de.ixbenia.model.manager.UserManager;
import de.ixbenia.model.timeline.TimelineEntry;
import de.ixbenia.model.user.User;

/**
 * The timeline of one friend, whose user id comes in the extra "FriendId". Likes and comments of
 * its entries open over it as in the own timeline.
 */
public class FriendsTimelineActivity extends BaseFragmentActivity {

    private static final String TAG = "FriendsTimelineActivity";

    /**
     * Held here because the timeline fragment keeps the user only weakly.
     */
    private User mFriend;

    private LikesOverlayFragment mLikesOverlayFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra gives -1. Any id without a known user closes the screen below.
        int friendId = getIntent().getIntExtra("FriendId", -1);
        mFriend = UserManager.findById(friendId);
        if (mFriend == null) {
            Log.w(TAG, "No user with id " + friendId);
            finish();
            return;
        }
        if (mFriend.getProfile() != null) {
            setTitle(mFriend.getProfile().getFirstName() + " " + mFriend.getProfile().getLastName());
        }

        // The manager holds one friend timeline at a time; the previous friend's entries go.
        TimelineManager.clearFriends();
        FriendsTimelineActivityTimelineFragment fragment = new FriendsTimelineActivityTimelineFragment();
        // Given before the transaction is committed, while the fragment is not yet attached.
        fragment.setUserToShow(mFriend);
        // Replaced without a back stack entry, so back from the timeline itself closes the screen.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes through onBackPressed, so an open likes overlay closes first, as it does
                // with the back key.
                onBackPressed();
                return true;
            case R.id.action_settings:
                Intent intent = new Intent(this, FragmentActivity.class);
                // Same key as FragmentActivity.EXTRA_LAYOUT_RESOURCE; that screen inflates the
                // layout given here.
                intent.putExtra("layout_resource", R.layout.timeline_activity_settings_fragment);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Overlays close first, then the comments go back to the timeline, then the screen closes.
        if (mLikesOverlayFragment != null) {
            hideLikesOverlay();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Replaces the timeline with the entry's comments. The step goes on the back stack, so back
     * returns to the timeline.
     */
    public void showCommentsFragment(TimelineEntry entry) {
        ShowCommentsFragment fragment = new ShowCommentsFragment();
        fragment.setEntry(entry);
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.fade_out, R.anim.fade_in)
                .replace(android.R.id.content, fragment)
                .addToBackStack(null)
                .commit();
    }

    public void showLikesOverlay(TimelineEntry entry) {
        showLikesOverlay(entry, false, null);
    }

    /**
     * The light version is the one the comments open; the handler hears of its closing.
     */
    public void showLightLikesOverlay(TimelineEntry entry, Handler closingCallBackMsg) {
        showLikesOverlay(entry, true, closingCallBackMsg);
    }

    /**
     * mLikesOverlayFragment is the only record of the overlay. It is set before the commit, so a
     * second call made before the overlay appears already finds it.
     */
    private void showLikesOverlay(TimelineEntry entry, boolean showLightVersion, Handler closingCallBackMsg) {
        // One overlay at a time, also against fast repeated taps.
        if (mLikesOverlayFragment != null) {
            return;
        }
        mLikesOverlayFragment = new LikesOverlayFragment();
        mLikesOverlayFragment.setAdditons(showLightVersion, closingCallBackMsg);
        mLikesOverlayFragment.setTimelineEntry(entry);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fade_out, R.anim.fade_in);
        // Added, not replaced, so the timeline stays underneath. No back stack entry is made, so
        // onBackPressed has to remove the overlay by hand.
        transaction.add(android.R.id.content, mLikesOverlayFragment);
        transaction.commit();
    }

    public void hideLikesOverlay() {
        if (mLikesOverlayFragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.fade_out, R.anim.fade_in);
            transaction.remove(mLikesOverlayFragment);
            transaction.commit();
            // Cleared after the remove is committed; only then can the next show add a new
            // overlay.
            mLikesOverlayFragment = null;
        }
    }
}
