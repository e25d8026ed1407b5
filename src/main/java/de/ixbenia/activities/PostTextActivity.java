/*
 * Lets the user write a free-text post and publish it to the timeline with a visibility picked
 * through an embedded SocialShareFragment. onCreate wires the share button before it adds the
 * fragment, and the click handler checks the fragment for null before reading its checkboxes.
 */
package de.ixbenia.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import de.ixbenia.R;
import de.ixbenia.fragments.SocialShareFragment;
import de.ixbenia.model.manager.TimelineManager;
import de.ixbenia.utils.Utils;
import de.ixbenia.views.ExtendedAlertDialog;

public class PostTextActivity extends FragmentActivity {

    private static final String TAG = PostTextActivity.class.getSimpleName();

    private EditText mPostText;
    private SocialShareFragment mSocialShareFragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_post_text);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        mPostText = (EditText) findViewById(R.id.post_text);

        final PostTextActivity context = this;
        final Button shareButton = (Button) findViewById(R.id.share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text that is empty or only whitespace is rejected with an alert and the activity
                // stays open. For accepted text, the untrimmed text is what gets posted.
                if (mPostText.getText().toString().trim().length() > 0) {
                    // Same choice as in route posting: 3 for the FB checkbox, else 1 for public,
                    // else 0.
                    int visibility = 0;
                    if (mSocialShareFragment != null) {
                        if (mSocialShareFragment.getShareCheckBoxFB().isChecked())
                            visibility = 3;
                        else if (mSocialShareFragment.getShareCheckBoxPublic().isChecked())
                            visibility = 1;
                    }
                    TimelineManager.postText(mPostText.getText().toString(), visibility, Utils.now());
                    // The soft keyboard is hidden only on a successful post, just before the
                    // activity finishes.
                    final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mPostText.getWindowToken(), 0);
                    finish();
                } else
                    ExtendedAlertDialog.alert(context, getString(R.string.alert_dialog_title_information), getString(R.string.enter_text_please), null, null);
            }
        });

        mSocialShareFragment = new SocialShareFragment();
        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.social_share_fragment, mSocialShareFragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up finishes without the slide animation that onBackPressed adds.
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This comes after super.onBackPressed, which finishes the activity, so the slide-out
        // replaces the default exit transition.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
