/*
 * Shows a user's profile as an overlay: a blurred or darkened copy of a passed-in bitmap as
 * backdrop, the user's large profile image sized to its aspect ratio, their name, and a button
 * that opens their friends timeline. setBitmap and setUserToShow must be called before
 * onActivityCreated. Both values are held only through weak references, so the fragment does not
 * keep them alive. Tapping anywhere on the view, or choosing any menu item, calls close, which
 * asks the host activity to hide the overlay. onDestroyView calls freeResources to detach
 * drawables, remove the pre-draw listener and drop both references.
 */
package de.ixbenia.fragments.timeline;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.ixbenia.R;
import de.ixbenia.activities.BaseFragmentActivity;
import de.ixbenia.activities.FriendsTimelineActivity;
import de.ixbenia.activities.SearchActivity;
import de.ixbenia.activities.TimelineActivity;
import de.ixbenia.fragments.BaseFragment;
import de.ixbenia.model.manager.RelationManager;
import de.ixbenia.model.user.User;
import de.ixbenia.utils.FileUtils;

import java.lang.ref.WeakReference;

public class ShowProfileFragment extends BaseFragment {

    private WeakReference<Bitmap> mBMP;

    private WeakReference<User> mUser;

    /**
     * Kept so that freeResources can remove this same listener instance from the image's view tree
     * observer.
     */
    private ViewTreeObserver.OnPreDrawListener mImagePreDrawListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    public void setBitmap(Bitmap bmp) {
        this.mBMP = new WeakReference<>(bmp);
    }

    public void setUserToShow(User user) {
        this.mUser = new WeakReference<>(user);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.show_profile_fragment, container, false);
    }

    /**
     * Blurs the given bitmap in place with the RenderScript blur intrinsic. The bitmap is copied
     * into an input allocation, blurred into an output of the same type, and copied back over the
     * original. The caller invokes this only on JELLY_BEAN_MR1 or later, so every version guard
     * inside passes. ScriptIntrinsicBlur accepts radii above 0 up to 25, and the caller uses 20.
     */
    private void createBlurredImage(int radius, Bitmap mBitmap) {

        RenderScript rs = RenderScript.create(this.getLifecycleActivity());

        Allocation input = Allocation.createFromBitmap(rs, mBitmap, Allocation.MipmapControl.MIPMAP_FULL,
                Allocation.USAGE_SCRIPT);

        Allocation output = Allocation.createTyped(rs, input.getType());

        ScriptIntrinsicBlur script = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            script.setInput(input);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            script.setRadius(radius);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            script.forEach(output);
        }

        output.copyTo(mBitmap);

        // Releases the native allocations, the script and the context that were created for this
        // one blur.
        input.destroy();
        output.destroy();
        if (script != null) {
            script.destroy();
        }
        rs.destroy();
    }

    /**
     * Every menu item closes the overlay, whichever item was chosen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        close();
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Looked up in the activity's layout rather than the fragment's view. It stays invisible
        // until RelationManager answers through the handler below.
        final Button openFriendsTimelineButton = (Button) mActivity.findViewById(R.id.open_friends_timeline_button);
        openFriendsTimelineButton.setVisibility(View.INVISIBLE);
        openFriendsTimelineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openFriendsTimelineIntent = new Intent(mActivity, FriendsTimelineActivity.class);
                openFriendsTimelineIntent.putExtra("FriendId", mUser.get().getId());
                startActivity(openFriendsTimelineIntent);
                close();
            }
        });
        // The callback ignores the message content, so any message delivered to this handler makes
        // the button visible.
        RelationManager.findRelationForUser(mUser.get(), "Accepted", new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                openFriendsTimelineButton.setVisibility(View.VISIBLE);
                return true;
            }
        }));
        // If the bitmap was never set or has been collected, the backdrop stays unchanged. On
        // newer versions the blur overwrites the caller's bitmap pixels; on older ones a darkened
        // copy is drawn and the original is untouched.
        if (mBMP != null && mBMP.get() != null) {
            BitmapDrawable drawable;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                createBlurredImage(20, mBMP.get());
                drawable = new BitmapDrawable(getResources(), mBMP.get());
            } else {
                drawable = getDarkenedDrawable(mBMP.get());
            }
            // setBackground exists only from JELLY_BEAN on, so older versions fall back to
            // setBackgroundDrawable.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                this.getView().findViewById(R.id.background).setBackgroundDrawable(drawable);
            } else {
                this.getView().findViewById(R.id.background).setBackground(drawable);
            }
        }

        this.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        final ImageView horseImage = (ImageView) this.getView().findViewById(R.id.horse_image);

        // The profile image and its sizing listener are set up only when the user, profile,
        // profile image and retina image all exist.
        if (mUser != null && mUser.get() != null && mUser.get().getProfile() != null && mUser.get().getProfile().getProfileImage() != null
                && mUser.get().getProfile().getProfileImage().getImageRetina() != null) {

            final float aspectRation = mUser.get().getProfile().getProfileImage().getAspectRatio();

            // On every pre-draw, sets both the profile image and the background view behind it to
            // width times aspect ratio, so a width of 720 and a ratio of 1.5 give 1080. It always
            // returns true, so drawing goes ahead, and it stays registered until freeResources
            // removes it.
            mImagePreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    ImageView image = (ImageView) getView().findViewById(R.id.horse_image);
                    ImageView background = (ImageView) getView().findViewById(R.id.profile_image_background);

                    int finalHeight = (int) (image.getWidth() * aspectRation);
                    ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
                    layoutParams.height = finalHeight;

                    image.setLayoutParams(layoutParams);

                    ViewGroup.LayoutParams backgroundParams = background.getLayoutParams();
                    backgroundParams.height = finalHeight;
                    background.setLayoutParams(backgroundParams);

                    return true;
                }
            };

            horseImage.getViewTreeObserver().addOnPreDrawListener(mImagePreDrawListener);

            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(
                    FileUtils.generateRetinaImageFileName(mUser.get().getProfile().getProfileImage(), true),
                    horseImage);
        }

        final TextView userNameLabel = (TextView) this.getView().findViewById(R.id.user_name_label);
        if (mUser != null && mUser.get() != null && mUser.get().getProfile() != null) {
            userNameLabel.setText(mUser.get().getProfile().getFirstName() + " " + mUser.get().getProfile().getLastName());
        }

        this.setHasOptionsMenu(true);
    }

    /**
     * Draws the bitmap into a new ARGB_8888 bitmap of the same size through a DARKEN color filter,
     * leaving the source bitmap untouched. Shifting 136 left by 24 puts it in the alpha byte with
     * zero RGB, which gives black at alpha 136 of 255, so the filter dims each pixel.
     */
    private BitmapDrawable getDarkenedDrawable(Bitmap mBMP) {
        Bitmap canvasBitmap = null;
        Canvas c = new Canvas();
        canvasBitmap = Bitmap.createBitmap(mBMP.getWidth(), mBMP.getHeight(), Bitmap.Config.ARGB_8888);
        c.setBitmap(canvasBitmap);

        Paint p = new Paint();
        p.setFilterBitmap(false);
        int alpha = 136;
        ColorFilter filter = new PorterDuffColorFilter(alpha << 24, PorterDuff.Mode.DARKEN);
        p.setColorFilter(filter);
        c.drawBitmap(mBMP, 0, 0, p);
        p.setColorFilter(null);
        return new BitmapDrawable(getResources(), canvasBitmap);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        freeResources();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Asks the first matching host type to hide the profile overlay; in any other activity nothing
     * happens.
     */
    private void close() {
        if (getLifecycleActivity() instanceof TimelineActivity) {
            ((TimelineActivity) getLifecycleActivity()).hideProfileOverlay();
        } else if (getLifecycleActivity() instanceof SearchActivity) {
            ((SearchActivity) getLifecycleActivity()).hideProfileOverlay();
        } else if (getLifecycleActivity() instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) getLifecycleActivity()).hideProfileOverlay();
        }
    }

    /**
     * Needs the fragment's view, so it runs from onDestroyView. Clearing drawable callbacks and
     * the backdrop drops the view references those drawables hold. Removing the stored listener
     * stops the resizing, and both weak references are then set to null.
     */
    private void freeResources() {
        ImageView horseImage = (ImageView) this.getView().findViewById(R.id.horse_image);
        Drawable horseImageDrawable = horseImage.getBackground();

        if (horseImageDrawable != null) {
            horseImageDrawable.setCallback(null);
        }

        if (mImagePreDrawListener != null) {
            horseImage.getViewTreeObserver().removeOnPreDrawListener(mImagePreDrawListener);
            mImagePreDrawListener = null;
        }

        ImageView background = (ImageView) this.getView().findViewById(R.id.profile_image_background);
        Drawable backgroundDrawable = background.getBackground();
        if (backgroundDrawable != null) {
            backgroundDrawable.setCallback(null);
        }

        View view = this.getView().findViewById(R.id.background);
        Drawable drawable = view.getBackground();
        if (drawable != null) {
            drawable.setCallback(null);
            this.getView().findViewById(R.id.background).setBackground(null);
        }

        mBMP = null;
        mUser = null;
    }
}
