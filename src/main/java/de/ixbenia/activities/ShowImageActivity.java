/*
 * Displays one image full screen on a black background, with no status bar or action bar. The
 * image view is built in code rather than inflated from a layout. The path from the intent extra
 * goes to the shared image loader, or a fallback drawable is shown if the extra is absent.
 */
package de.ixbenia.activities;

import android.app.ActionBar;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.ixbenia.IxbeNia;
import de.ixbenia.R;

/**
 * Shows one timeline image, given as image loader uri in the extra "kImagePath", over the whole
 * screen; a tap closes it.
 */
public class ShowImageActivity extends BaseFragmentActivity {

    public static final String EXTRA_IMAGE_PATH = "kImagePath";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window flag is added before setContentView so the status bar is hidden from the
        // first frame; getActionBar can return null, for example under a theme without one.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        ImageView imageView = new ImageView(this);
        imageView.setBackgroundColor(Color.BLACK);
        // FIT_CENTER keeps the image's aspect ratio, so the unused margins show the black
        // background.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        setContentView(imageView);

        String imagePath = getIntent().getStringExtra(EXTRA_IMAGE_PATH);
        // A missing or empty extra never reaches the loader; the row falls back to the unknown
        // drawable instead.
        if (imagePath != null && imagePath.length() > 0) {
            ImageLoader.getInstance().displayImage(imagePath, imageView, IxbeNia.getImageLoaderDisplayOptions());
        } else {
            imageView.setImageResource(R.drawable.unknown);
        }
    }

    private void close() {
        // overridePendingTransition is called right after finish so the two fade animations
        // replace the default closing transition.
        finish();
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
    }
}
