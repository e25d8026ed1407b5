// Stand-in for the Android Image Cropper library's crop screen (com.theartofdev.edmodo.cropper):
// with no interactive crop window, it decodes the picked image, cuts its centre to the asked
// aspect ratio, scales it to fit the requested size, writes it to the output Uri (or a new file
// in the cache dir) and finishes with RESULT_OK and that file's Uri. Needs no layout.
// Own code written from IxbeNia's calls (ImageUtils.showCropActivity and the result handlers).
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    private static final String TAG = "CropImageActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        CharSequence title = intent.getCharSequenceExtra(CropImage.EXTRA_TITLE);
        if (title != null) {
            setTitle(title);
        }
        try {
            Uri result = crop(intent.<Uri>getParcelableExtra(CropImage.EXTRA_SOURCE),
                    intent.<Uri>getParcelableExtra(CropImage.EXTRA_OUTPUT),
                    intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 0),
                    intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0),
                    intent.getIntExtra(CropImage.EXTRA_WIDTH, 0),
                    intent.getIntExtra(CropImage.EXTRA_HEIGHT, 0));
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT, result));
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Image could not be cropped", e);
            // Failure gives RESULT_CANCELED with no data. The library reports errors with its own
            // result code and the exception.
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private Uri crop(Uri source, Uri output, int aspectX, int aspectY, int width, int height) throws IOException {
        if (source == null) {
            throw new IOException("no image given");
        }
        // EXIF orientation is not applied here. The library rotates the decoded image to match it.
        Bitmap image = decode(source, width, height);

        // centre cut to the asked aspect ratio
        int cutWidth = image.getWidth();
        int cutHeight = image.getHeight();
        if (aspectX > 0 && aspectY > 0) {
            if ((long) cutWidth * aspectY > (long) cutHeight * aspectX) {
                cutWidth = Math.max(1, cutHeight * aspectX / aspectY);
            } else {
                cutHeight = Math.max(1, cutWidth * aspectY / aspectX);
            }
        }
        Bitmap cut = Bitmap.createBitmap(image, (image.getWidth() - cutWidth) / 2,
                (image.getHeight() - cutHeight) / 2, cutWidth, cutHeight);

        // fit into the requested size, keeping the ratio
        if (width > 0 && height > 0) {
            float scale = Math.min((float) width / cutWidth, (float) height / cutHeight);
            cut = Bitmap.createScaledBitmap(cut, Math.max(1, Math.round(cutWidth * scale)),
                    Math.max(1, Math.round(cutHeight * scale)), true);
        }

        if (output == null) {
            output = Uri.fromFile(File.createTempFile("cropped", ".jpg", getCacheDir()));
        }
        String path = output.getPath();
        boolean png = path != null && path.toLowerCase().endsWith(".png");
        try (OutputStream out = openOutput(output)) {
            if (out == null || !cut.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("could not write " + output);
            }
        }
        return output;
    }

    /** Decodes the image, sampled down while it stays at least the requested size. */
    private Bitmap decode(Uri source, int width, int height) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = openInput(source)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        options.inSampleSize = 1;
        if (width > 0 && height > 0) {
            while (options.outWidth / (options.inSampleSize * 2) >= width
                    && options.outHeight / (options.inSampleSize * 2) >= height) {
                options.inSampleSize *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        Bitmap image;
        try (InputStream in = openInput(source)) {
            image = BitmapFactory.decodeStream(in, null, options);
        }
        if (image == null) {
            throw new IOException("not an image: " + source);
        }
        return image;
    }

    /** File Uris are opened directly, others through the content resolver. */
    private InputStream openInput(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        return getContentResolver().openInputStream(uri);
    }

    private OutputStream openOutput(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return new FileOutputStream(uri.getPath());
        }
        return getContentResolver().openOutputStream(uri);
    }
}
