/*
 * Shows an overlay for one timeline entry. Its background is built from a passed bitmap, blurred
 * on API 17 and above and darkened below, or the layout background is made partly transparent when
 * no bitmap is left. It also holds a grid of the entry's likes from LikeManager, a comment button
 * and five like buttons. setTimelineEntry, setBitmap and setAdditons must be called before
 * onActivityCreated, which reads the entry's id. Clicks on the background and on each like button
 * close the overlay through the host activity; each like button also sends LikeManager.like with
 * its value 1 to 5 and the handler passed to setAdditons.
 */
package de.ixbenia.fragments.timeline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import de.ixbenia.R;
import de.ixbenia.activities.FriendsTimelineActivity;
import de.ixbenia.activities.TimelineActivity;
import de.ixbenia.adapters.LikeOverlayAdapter;
import de.ixbenia.fragments.BaseFragment;
import de.ixbenia.model.manager.LikeManager;
import de.ixbenia.model.timeline.TimelineEntry;
import de.ixbenia.model.timeline.TimelineLikeObject;

import java.lang.ref.WeakReference;
import java.util.List;

public class LikesOverlayFragment extends BaseFragment {

    private final String TAG = "LikesOverlayFragment";
    /**
     * Held weakly; if the bitmap is gone by onActivityCreated, the layout's own background is used
     * instead.
     */
    private WeakReference<Bitmap> mBMP;
    private boolean mLight = false;
    private Handler mHandler;
    private TimelineEntry mEntry;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    public void setBitmap(Bitmap bmp){
        this.mBMP = new WeakReference<>(bmp);
    }

    /**
     * light hides the likes grid and the comment button; hand is passed unchanged to every
     * LikeManager.like call.
     */
    public void setAdditons(boolean light, Handler hand){
        this.mLight = light;
        this.mHandler = hand;
    }

    /**
     * Blurs bmp in place. The bitmap is copied into an input allocation, ScriptIntrinsicBlur
     * writes into a second allocation of the same type, and the result is copied back into bmp.
     * The intrinsic accepts radii from above 0 up to 25, so the 20 used by the caller fits. Below
     * API 17 nothing happens.
     */
    private void createBlurredImage(int radius, Bitmap bmp) {

        if (Build.VERSION.SDK_INT >= 17) {
            RenderScript rs = RenderScript.create(getLifecycleActivity());

            // create an Intrinsic Blur Script using the Renderscript
            ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

            // create the Allocations (in/out) with the Renderscript and the bitmap
            Allocation allIn = Allocation.createFromBitmap(rs, bmp, Allocation.MipmapControl.MIPMAP_FULL, Allocation.USAGE_SCRIPT);
            Allocation allOut = Allocation.createTyped(rs, allIn.getType());

            // set the radius of the blur and apply the Renderscript
            blurScript.setRadius(radius);
            blurScript.setInput(allIn);
            blurScript.forEach(allOut);

            // copy the result of the out Allocation back into the bitmap
            allOut.copyTo(bmp);

            // Destroying the allocations, the script and the context frees their native memory;
            // the blurred pixels now live only in bmp.
            allIn.destroy();
            allOut.destroy();
            blurScript.destroy();
            rs.destroy();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.show_likes_overlay_fragment, container, false);
    }

    public void setTimelineEntry(TimelineEntry e){
        this.mEntry = e;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View v = this.getView();

        if(this.mBMP != null && this.mBMP.get() != null){

            BitmapDrawable dra = null;
            if (android.os.Build.VERSION.SDK_INT >= 17) {
                this.createBlurredImage(20, this.mBMP.get()); //Einen Blur von 20 sollte hier ausreichen...
                dra = new BitmapDrawable(this.getResources(), this.mBMP.get());
            }else{
                dra = this.getDarkenedDrawable(this.mBMP.get());
            }
            v.findViewById(R.id.background).setBackground(dra);
        }else{
            // Without a bitmap, the layout's background is set to alpha 225 out of 255 instead of
            // being replaced.
            v.findViewById(R.id.background).getBackground().setAlpha(225);
        }

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        // The grid shows what LikeManager returns for the entry's id with 12 passed as the second
        // argument. mEntry must be set by now, or this line throws.
        List<TimelineLikeObject> likes = LikeManager.findByEntryId(this.mEntry.getId(), 12);

        LikeOverlayAdapter adapter = new LikeOverlayAdapter(this.getLifecycleActivity(), R.layout.like_overlay_item, likes);

        GridView grid = (GridView)this.getView().findViewById(R.id.like_grid_values);
        grid.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        Button btnComment = (Button) this.getView().findViewById(R.id.btn_comment);
        btnComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the two known host activities are handled; the overlay is closed first,
                // then the comments for the same entry are opened. With any other host the click
                // does nothing.
                if(LikesOverlayFragment.this.mActivity instanceof TimelineActivity){
                    LikesOverlayFragment.this.close();
                    ((TimelineActivity)LikesOverlayFragment.this.mActivity).showCommentsFragment(LikesOverlayFragment.this.mEntry);
                }else if(LikesOverlayFragment.this.mActivity instanceof FriendsTimelineActivity){
                    LikesOverlayFragment.this.close();
                    ((FriendsTimelineActivity) LikesOverlayFragment.this.mActivity).showCommentsFragment(LikesOverlayFragment.this.mEntry);
                }
            }
        });

        ImageView btnLike1 = (ImageView) this.getView().findViewById(R.id.btn_like_1);
        btnLike1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Value 1 is the only one sent after the overlay is closed; buttons 2 to 5 send
                // the like first.
                LikesOverlayFragment.this.close();
                LikeManager.like(LikesOverlayFragment.this.mEntry, 1, LikesOverlayFragment.this.mHandler);
            }
        });

        ImageView btnLike2 = (ImageView) this.getView().findViewById(R.id.btn_like_2);
        btnLike2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LikeManager.like(LikesOverlayFragment.this.mEntry, 2, LikesOverlayFragment.this.mHandler);
                LikesOverlayFragment.this.close();
            }
        });

        ImageView btnLike3 = (ImageView) this.getView().findViewById(R.id.btn_like_3);
        btnLike3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LikeManager.like(LikesOverlayFragment.this.mEntry, 3, LikesOverlayFragment.this.mHandler);
                LikesOverlayFragment.this.close();
            }
        });

        ImageView btnLike4 = (ImageView) this.getView().findViewById(R.id.btn_like_4);
        btnLike4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LikeManager.like(LikesOverlayFragment.this.mEntry, 4, LikesOverlayFragment.this.mHandler);
                LikesOverlayFragment.this.close();
            }
        });

        ImageView btnLike5 = (ImageView) this.getView().findViewById(R.id.btn_like_5);
        btnLike5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LikeManager.like(LikesOverlayFragment.this.mEntry, 5, LikesOverlayFragment.this.mHandler);
                LikesOverlayFragment.this.close();
            }
        });

        // Light mode keeps only the background and the five like buttons visible.
        if(this.mLight){
            grid.setVisibility(View.GONE);
            btnComment.setVisibility(View.GONE);
        }

        setHasOptionsMenu(true);
    }

    /**
     * Draws bmp onto a new ARGB_8888 bitmap of the same size through a fixed PorterDuff DARKEN
     * color filter and wraps the copy in a drawable. The source bitmap is left unchanged.
     */
    private BitmapDrawable getDarkenedDrawable(Bitmap bmp){
        Canvas c=new Canvas();
        Bitmap darkenedBitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        c.setBitmap(darkenedBitmap);
        Paint p=new Paint();
        p.setFilterBitmap(false);

        p.setColorFilter(new PorterDuffColorFilter(0x88000000, PorterDuff.Mode.DARKEN));
        c.drawBitmap(bmp, 0f, 0f, p);
        p.setColorFilter(null);
        return new BitmapDrawable(this.getResources(), darkenedBitmap);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Asks the host activity to hide the overlay; any host other than TimelineActivity or
     * FriendsTimelineActivity leaves it open.
     */
    private void close(){
        if(this.mActivity instanceof TimelineActivity){
            ((TimelineActivity)this.mActivity).hideLikesOverlay();
        }else if(this.mActivity instanceof FriendsTimelineActivity){
            ((FriendsTimelineActivity)this.mActivity).hideLikesOverlay();
        }
    }
}
