/*
 * Starts the image-cropper library's pick and crop screens from either a fragment or an activity,
 * chosen by whether the ActivityCaller has a fragment, and deletes a leftover image file. The
 * picker and cropper share static state: CURRENT_URI must be set before showCropActivity, which
 * reads it as the crop source. showCropActivity also stores its code in CURRENT_RESULT_CODE.
 */
package de.ixbenia.utils;

import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import de.ixbenia.R;
import de.ixbenia.IxbeNia;

import java.io.File;

public class ImageUtils {

    /**
     * File name that deleteTempFile looks for in the storage directory it selects by API level.
     */
    public static String SOURCE_FILE_NAME = "ixbenia_image.png";
    public static int CROP_IMAGE_HEIGHT = 620;
    public static int CROP_IMAGE_WIDTH = 620;
    /**
     * ARGB value with alpha 0xff, so the crop border line is fully opaque.
     */
    public static int CROP_BORDER_COLOR = 0xffE6EA0F;

    /**
     * Source image for showCropActivity; if it is still null at that point, the crop request is
     * built with a null image.
     */
    public static Uri CURRENT_URI;
    public static int CURRENT_RESULT_CODE;

    public static void showImagePickerActivity(ActivityCaller activity, int resultCode){
        if(activity.getmFragment() != null){
            CropImage.startPickImageActivity(activity.getmFragment().getContext(), activity.getmFragment());
        }else {
            CropImage.startPickImageActivity(activity.getmActivity());
        }
    }

    public static void showCropActivity(ActivityCaller activity, int resultCode) {

        // Only kept in this static field; the crop request below is never given this code.
        CURRENT_RESULT_CODE = resultCode;
        final Uri imageUri = CURRENT_URI;
        // Output goes to a fresh temp path, and the 1:1 aspect ratio together with the requested
        // 620x620 size yields a square result.
        final Uri destUri = Uri.fromFile(new File(IxbeNia.generateTempImageFileName()));

        // With a fragment, starting through it sends the crop result to that fragment rather than
        // to the hosting activity.
        if (activity.getmFragment() != null) {
            CropImage.activity(imageUri)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setOutputUri(destUri)
                    .setAllowFlipping(false)
                    .setAllowCounterRotation(false)
                    .setAllowRotation(false)
                    .setAspectRatio(1, 1)
                    .setRequestedSize(CROP_IMAGE_WIDTH, CROP_IMAGE_HEIGHT)
                    .setBorderLineColor(CROP_BORDER_COLOR)
                    .setActivityTitle(activity.getString(R.string.app_name))
                    .start(activity.getmFragment().getContext(), activity.getmFragment());
        } else {
            CropImage.activity(imageUri)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setOutputUri(destUri)
                    .setAllowFlipping(false)
                    .setAllowCounterRotation(false)
                    .setAllowRotation(false)
                    .setAspectRatio(1, 1)
                    .setRequestedSize(CROP_IMAGE_WIDTH, CROP_IMAGE_HEIGHT)
                    .setBorderLineColor(CROP_BORDER_COLOR)
                    .setActivityTitle(activity.getString(R.string.app_name))
                    .start(activity.getmActivity());
        }
    }

    public static void deleteTempFile(){
        try {
            File sourceFileName = null;
            // Below Android 10 (Q) the file sits at the external storage root; from Q on, the
            // download cache directory is used instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                sourceFileName = new File(Environment.getExternalStorageDirectory(), ImageUtils.SOURCE_FILE_NAME);
            }else{
                sourceFileName = new File(Environment.getDownloadCacheDirectory(), ImageUtils.SOURCE_FILE_NAME);
            }

            if (sourceFileName != null) {
                if (sourceFileName.exists()) {
                    sourceFileName.delete();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
