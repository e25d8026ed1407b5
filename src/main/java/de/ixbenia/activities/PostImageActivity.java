/*
 * Lets the user caption an image file and post it to the timeline. The image path and an optional
 * text arrive as intent extras. A social share fragment supplies the checkboxes that set the share
 * mask. Pressing share posts the image with the text, the mask and the current time, hides the
 * keyboard and closes the screen.
 */
package de.ixbenia.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.ixbenia.R;
import de.ixbenia.fragments.SocialShareFragment;
import de.ixbenia.model.manager.TimelineManager;
import de.ixbenia.utils.Utils;
import de.ixbenia.views.ExtendedAlertDialog;

import java.io.File;

public class PostImageActivity extends FragmentActivity {

    /**
     * Intent extra keys: the path of the image file, and an optional text to prefill.
     */
    public static final String
            IMAGE_FILE_NAME = "ImageFileName",
            IMAGE_TEXT      = "ImageText";

    private static final String TAG = "PostImageActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_image);

        // setting default layout
        getActionBar().setDisplayHomeAsUpEnabled(true);

        Intent imageIntent = getIntent();
        final String imageFileName = imageIntent.getStringExtra(IMAGE_FILE_NAME);
        String imageText = imageIntent.getStringExtra(IMAGE_TEXT);

        // social media share component
        final SocialShareFragment socialShareFragment = new SocialShareFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.social_share_fragment, socialShareFragment);
        fragmentTransaction.commit();

        // post text
        final EditText postText = (EditText) findViewById(R.id.post_text);
        final ImageView previewImage = (ImageView) findViewById(R.id.preview_image);
        Button shareButton = (Button) findViewById(R.id.share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // shareMask is 3 when the Facebook box is checked, otherwise 1 when the public box
                // is checked, otherwise 0; with both boxes checked it is 3.
                int shareMask = 0;
                if (socialShareFragment != null) {
                    if (socialShareFragment.getShareCheckBoxFB().isChecked()) {
                        // share to Facebook
                        shareMask = 3;
                    } else
                    if (socialShareFragment.getShareCheckBoxPublic().isChecked()) {
                        // share to the public timeline
                        shareMask = 1;
                    }
                }
                // The post is stamped with Utils.now() at the moment share is pressed.
                TimelineManager.postImage(imageFileName, postText.getText().toString(),
                        shareMask, Utils.now());

                // The keyboard is hidden before finishing, so it does not stay open over the next
                // screen.
                InputMethodManager imm = (InputMethodManager)getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(postText.getWindowToken(), 0);

                PostImageActivity.this.finish();
            }
        });

        // preview image
        if (imageFileName != null && imageFileName.length() > 0) {
            // A preview is attempted only for a non-empty path; a missing file shows a sorry alert
            // with no buttons, and any exception leaves the preview empty.
            try {
                File file = new File(imageFileName);
                if (file.exists()) {
                    // The whole file is decoded at full size for the preview.
                    previewImage.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                } else {
                    ExtendedAlertDialog.alert(this,
                            getString(R.string.alert_dialog_sorry_title),
                            getString(R.string.photo_does_not_exist), null, null);
                }
            } catch (Exception e) { /* ignore this */ }
        }

        // image text
        if (imageText != null) {
            // Prefills the caption when an IMAGE_TEXT extra was given.
            postText.setText(imageText);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            this.finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // The slide-right transition replaces the default animation of the finish done by back.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
