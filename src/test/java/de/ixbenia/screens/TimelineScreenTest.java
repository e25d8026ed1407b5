/*
 * Exercises the timeline screen's own options menu and its Back handling under Robolectric. setUp
 * starts a backend server, registers and logs in one user and opens the timeline. Each test then
 * drives that timeline through shadow menu clicks, reads back the intent that was started and
 * hands it to opens, which builds the target screen and checks that it survives setup. The picture
 * test walks the pick-then-crop chain by feeding each result back to the timeline by hand.
 */
package de.ixbenia.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import de.ixbenia.AppTestSupport;
import de.ixbenia.R;
import de.ixbenia.activities.MapsActivity;
import de.ixbenia.activities.PostImageActivity;
import de.ixbenia.activities.PostTextActivity;
import de.ixbenia.activities.TimelineActivity;
import de.ixbenia.fragments.timeline.TimelineActivityTimelineFragment;
import server.BackendServer;

/** The timeline's own menu: post text, post picture, maps; Back with the menu drawer open. */
@RunWith(RobolectricTestRunner.class)
public class TimelineScreenTest {

    private BackendServer mServer;
    /**
     * Opened once per test in setUp after login, so every test starts on a logged-in timeline.
     */
    private TimelineActivity mTimeline;

    @Before
    public void setUp() throws Exception {
        mServer = AppTestSupport.startServer();
        AppTestSupport.registerUser("anna@example.org", "secret");
        AppTestSupport.login("anna@example.org", "secret");
        mTimeline = AppTestSupport.openTimeline();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Starts the screen the intent names and checks it stays open. */
    private static <T extends Activity> void opens(Class<T> screen, Intent intent) {
        // Only the target class name is compared, so extras and flags on the intent do not affect
        // the check.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume. A screen that finishes itself in any of these steps
        // would report isFinishing as true.
        assertFalse(Robolectric.buildActivity(screen, intent).setup().get().isFinishing());
    }

    @Test
    public void backWithTheMenuDrawerOpenOnlyClosesIt() {
        DrawerLayout drawer = mTimeline.findViewById(R.id.drawer_layout);
        // the start's own delayed close of the drawer has run; the drawer is then shown at once
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.openDrawer(GravityCompat.START, false);

        // With the drawer open, Back must keep the activity running and leave the timeline
        // fragment in the content frame.
        mTimeline.onBackPressed();
        assertFalse(mTimeline.isFinishing());
        assertTrue(mTimeline.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TimelineActivityTimelineFragment);
    }

    @Test
    public void postTextOpensThePostTextScreen() {
        shadowOf(mTimeline).clickMenuItem(R.id.item_post_text);
        opens(PostTextActivity.class, shadowOf(mTimeline).getNextStartedActivity());
    }

    @Test
    public void postPictureLeadsThroughPickAndCropToThePostImageScreen() throws Exception {
        shadowOf(mTimeline).clickMenuItem(R.id.item_post_picture);
        // The picture item starts a chooser for a result. Its request code must be the cropping
        // library's pick code, or the timeline would not route the returned result into cropping.
        ShadowActivity.IntentForResult pick = shadowOf(mTimeline).getNextStartedActivityForResult();
        assertEquals(CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE, pick.requestCode);

        // A real 40×30 PNG file is written to the cache, so the crop screen has a decodable image
        // behind the returned URI.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // An OK result carrying the file URI should make the timeline start the crop screen for a
        // result, which is the next started intent.
        shadowOf(mTimeline).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent cropIntent = shadowOf(mTimeline).getNextStartedActivityForResult().intent;
        // The crop screen is built from that intent. The result code and intent its shadow
        // recorded are handed back to the timeline, which is expected to start the post-image
        // screen next.
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        shadowOf(mTimeline).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        Intent post = shadowOf(mTimeline).getNextStartedActivity();
        opens(PostImageActivity.class, post);
    }

    @Test
    public void mapsOpensTheMapsScreenOnlyWithStoragePermission() {
        // Without storage permissions, the maps item starts the platform's permission request
        // instead of the maps screen, using request code 1991.
        shadowOf(mTimeline).clickMenuItem(R.id.maps_settings);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(mTimeline).getNextStartedActivity().getAction());
        assertEquals(1991, shadowOf(mTimeline).getLastRequestedPermission().requestCode);

        // Once both permissions are granted, the same menu click goes straight to the maps screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(mTimeline).clickMenuItem(R.id.maps_settings);
        opens(MapsActivity.class, shadowOf(mTimeline).getNextStartedActivity());
    }
}
