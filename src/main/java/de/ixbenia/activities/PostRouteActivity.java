/*
 * Shows the image of a finished ride, whose file path arrives as the intent extra RouteImagePath,
 * above an editable text prefilled with a summary of the tracked route, and posts both to the
 * timeline. onCreate loads the image, builds the summary from the route held by IxbeNia's route
 * tracking, and wires the share button. The button reads the checkboxes of the embedded
 * SocialShareFragment to pick a visibility code. Sharing and the Up action both clear the current
 * route before the activity finishes, so the summary can only be built while that route is still
 * tracked.
 */
package de.ixbenia.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import de.ixbenia.R;
import de.ixbenia.IxbeNia;
import de.ixbenia.fragments.SocialShareFragment;
import de.ixbenia.model.Horse;
import de.ixbenia.model.manager.TimelineManager;
import de.ixbenia.model.route.Route;
import de.ixbenia.utils.Utils;
import de.ixbenia.views.ExtendedAlertDialog;

import java.io.File;

public class PostRouteActivity extends BaseFragmentActivity {

    // Public Class Methods
    public static void setText(String text){}

    private EditText mPostText;
    private ImageView mImageView;
    private Button mShareButton;
    private SocialShareFragment mSocialShareFragment;

    /**
     * Static, so the path read in onCreate is shared by every instance until the next onCreate
     * overwrites it; the share click reads it from here.
     */
    private static String tempImage;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_image);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        mPostText = (EditText) findViewById(R.id.post_text);
        mImageView = (ImageView) findViewById(R.id.preview_image);

        mSocialShareFragment = new SocialShareFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.social_share_fragment, mSocialShareFragment).commit();

        // The extra must be present, because new File throws a NullPointerException for a null
        // path.
        tempImage = getIntent().getStringExtra("RouteImagePath");

        File imgFile = new File(tempImage);

        // A missing file only raises an alert; the activity stays open and the share button still
        // posts the same path.
        if (imgFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            mImageView.setImageBitmap(bitmap);
        } else {
            ExtendedAlertDialog.alert(this, getString(R.string.alert_dialog_sorry_title), getString(R.string.map_does_not_exist), null, null);
        }

        final Route currentRoute = IxbeNia.getRouteTracking().getCurrentRoute();

        mPostText = (EditText)findViewById(R.id.post_text);
        // Without a current route the text field stays empty for the user to fill in.
        if (currentRoute != null ) {
            final Horse riddenHorse = currentRoute.getHorse();
            String displayString = "";
            // Without a horse only the distance is shown, and the pause and speed sentences are
            // skipped. With a horse, each speed is distance/1000 divided by the time in hours, and
            // the pace is minutes divided by distance/1000. For example, distance 12000 with
            // duration 3600 and no pauses gives 12.00, 12.00 and 5.00. A zero duration or distance
            // turns these values into Infinity or NaN in the text.
            if( riddenHorse == null ) {
                displayString += String.format(getString(R.string.ride_finished),
                                               Utils.getFormattedDistance( currentRoute.getDistance(), true ));
            } else {
                // With pauses, the first sentence gets the total time including pauses and the
                // riding time, and the second gets the pause count and total pause length. Without
                // pauses, only the riding time is shown and a fixed second sentence follows.
                if( currentRoute.getPausesTotal() > 0 ) {
                    displayString = String.format(getString(R.string.ride_finished_with_horse_1a),
                                                  Utils.getFormattedDistance(currentRoute.getDistance(), true),
                                                  riddenHorse.getName(),
                                                  Utils.getFormattedTime(currentRoute.getDuration() + currentRoute.getPauseDurationTotal(), true, true),
                                                  Utils.getFormattedTime(currentRoute.getDuration(), true, true))
                                  + " " + String.format(getString(R.string.ride_finished_with_horse_2a),
                                                        currentRoute.getPausesTotal() + "",
                                                        Utils.getFormattedTime(currentRoute.getPauseDurationTotal(), true, true));
                } else {
                    displayString = String.format(getString(R.string.ride_finished_with_horse_1b),
                                                  Utils.getFormattedDistance(currentRoute.getDistance(), true),
                                                  riddenHorse.getName(),
                                                  Utils.getFormattedTime(currentRoute.getDuration(), true, true))
                                    + " " + getString(R.string.ride_finished_with_horse_2b);
                }
                // total speed incl. pauses, riding speed, pace in min/km, max speed
                displayString += " " + String.format(getString(R.string.ride_finished_with_horse_3), String.format("%.2f", (double) currentRoute.getDistance()/1000/((double) (currentRoute.getDuration() + currentRoute.getPauseDurationTotal())/60/60)),
                                                     String.format("%.2f", (double) currentRoute.getDistance()/1000/((double) currentRoute.getDuration()/60/60)),
                                                     String.format("%.2f", ((double) currentRoute.getDuration()/60)/((double) currentRoute.getDistance()/1000)),
                                                     String.format("%.2f", currentRoute.getMaxSpeed()));
            }
            // The pink ribbon note is appended whether or not a horse was ridden.
            if( currentRoute.isPinkRibbonShare() ) {
                displayString += " " + getString(R.string.ride_finished_pink_ribbon_a) + "🎀" + getString(R.string.ride_finished_pink_ribbon_b);
            }
            mPostText.setText(displayString);
        }

        mShareButton = (Button) findViewById(R.id.share_button);

        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mPostText.getWindowToken(), 0);

                // The code is 3 when the FB checkbox is ticked, else 1 when the public checkbox is
                // ticked, else 0; the FB box wins if both are ticked.
                int visibility = 0;

                if (mSocialShareFragment != null) {
                    if (mSocialShareFragment.getShareCheckBoxFB().isChecked())
                        visibility = 3;
                    else if (mSocialShareFragment.getShareCheckBoxPublic().isChecked())
                        visibility = 1;
                }
                // The text is read from the field at click time, so the user's edits to the
                // prefilled summary are what gets posted. The current route is cleared only after
                // the post call.
                TimelineManager.postImage(tempImage, mPostText.getText().toString(), visibility, Utils.now());
                IxbeNia.getRouteTracking().clearCurrentRoute();
                finish();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Leaving via Up discards the current route too, and only this path applies the
                // slide-out animation.
                IxbeNia.getRouteTracking().clearCurrentRoute();
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
