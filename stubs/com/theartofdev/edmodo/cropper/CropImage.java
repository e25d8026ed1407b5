// Stand-in for the Android Image Cropper library's entry class (com.theartofdev.edmodo.cropper):
// the pick-image chooser, the builder that starts CropImageActivity, and the result it hands back.
// Own code written from IxbeNia's calls; only the members IxbeNia uses.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

public final class CropImage {

    /** Request code of the pick-image chooser (IxbeNia also matches it as 200). */
    public static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 200;
    /** Request code of the crop screen (IxbeNia also matches it as 203). */
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    static final String EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    static final String EXTRA_OUTPUT = "CROP_IMAGE_EXTRA_OUTPUT";
    static final String EXTRA_ASPECT_X = "CROP_IMAGE_EXTRA_ASPECT_X";
    static final String EXTRA_ASPECT_Y = "CROP_IMAGE_EXTRA_ASPECT_Y";
    static final String EXTRA_WIDTH = "CROP_IMAGE_EXTRA_WIDTH";
    static final String EXTRA_HEIGHT = "CROP_IMAGE_EXTRA_HEIGHT";
    static final String EXTRA_TITLE = "CROP_IMAGE_EXTRA_TITLE";
    static final String EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    private CropImage() {
    }

    private static Intent getPickImageChooserIntent(Context context) {
        // Only document pickers are offered. The library's chooser also lists camera apps.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        return Intent.createChooser(pick, null);
    }

    public static void startPickImageActivity(Activity activity) {
        activity.startActivityForResult(getPickImageChooserIntent(activity), PICK_IMAGE_CHOOSER_REQUEST_CODE);
    }

    public static void startPickImageActivity(Context context, Fragment fragment) {
        fragment.startActivityForResult(getPickImageChooserIntent(context), PICK_IMAGE_CHOOSER_REQUEST_CODE);
    }

    /** The Uri of the image the user picked, or null when the answer holds none. */
    public static Uri getPickImageResultUri(Context context, Intent data) {
        // Gives null without data. The library then returns its camera capture Uri instead.
        return data != null ? data.getData() : null;
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** The crop screen's result, or null when it handed back none (cancelled). */
    public static ActivityResult getActivityResult(Intent data) {
        Uri uri = data != null ? data.<Uri>getParcelableExtra(EXTRA_RESULT) : null;
        return uri != null ? new ActivityResult(uri) : null;
    }

    public static final class ActivityResult {
        private final Uri mUri;

        ActivityResult(Uri uri) {
            mUri = uri;
        }

        /** The file the cropped image was written to. */
        public Uri getUri() {
            return mUri;
        }
    }

    /** Collects the crop settings and starts CropImageActivity with them. */
    public static final class ActivityBuilder {
        private final Uri mSource;
        private Uri mOutputUri;
        private int mAspectX;
        private int mAspectY;
        private int mRequestedWidth;
        private int mRequestedHeight;
        private CharSequence mTitle;

        private ActivityBuilder(Uri source) {
            mSource = source;
        }

        /** Accepted; the stand-in crop screen shows no guide lines. */
        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        public ActivityBuilder setOutputUri(Uri outputUri) {
            mOutputUri = outputUri;
            return this;
        }

        /** Accepted; the stand-in crop screen never flips. */
        public ActivityBuilder setAllowFlipping(boolean allowFlipping) {
            return this;
        }

        /** Accepted; the stand-in crop screen never rotates. */
        public ActivityBuilder setAllowCounterRotation(boolean allowCounterRotation) {
            return this;
        }

        /** Accepted; the stand-in crop screen never rotates. */
        public ActivityBuilder setAllowRotation(boolean allowRotation) {
            return this;
        }

        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            mAspectX = aspectRatioX;
            mAspectY = aspectRatioY;
            return this;
        }

        public ActivityBuilder setRequestedSize(int width, int height) {
            mRequestedWidth = width;
            mRequestedHeight = height;
            return this;
        }

        /** Accepted; the stand-in crop screen draws no crop window. */
        public ActivityBuilder setBorderLineColor(int color) {
            return this;
        }

        public ActivityBuilder setActivityTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        private Intent getIntent(Context context) {
            Intent intent = new Intent(context, CropImageActivity.class);
            intent.putExtra(EXTRA_SOURCE, mSource);
            intent.putExtra(EXTRA_OUTPUT, mOutputUri);
            intent.putExtra(EXTRA_ASPECT_X, mAspectX);
            intent.putExtra(EXTRA_ASPECT_Y, mAspectY);
            intent.putExtra(EXTRA_WIDTH, mRequestedWidth);
            intent.putExtra(EXTRA_HEIGHT, mRequestedHeight);
            intent.putExtra(EXTRA_TITLE, mTitle);
            return intent;
        }

        public void start(Activity activity) {
            activity.startActivityForResult(getIntent(activity), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }

        public void start(Context context, Fragment fragment) {
            fragment.startActivityForResult(getIntent(context), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }
}
