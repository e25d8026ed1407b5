/*
 * Extends the osmdroid map with a pending bounding box, a scroll lock, a replaceable scale bar,
 * tile source selection and an optional tap overlay. setBoundingBoxEx stores a box, and onLayout
 * retries centerToBoundingBox until the view has height; after that the box is cleared.
 * mDisableScrolling holds the requested lock and is copied into mScrollingEnabled, which scrollTo,
 * onTouchEvent and onTrackballEvent read. setTapListener puts an invisible overlay at position 0
 * of the overlay list, and that overlay reports each confirmed single tap to the listener.
 */
package de.ixbenia.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import de.ixbenia.IxbeNia;
import de.ixbenia.map.OfflineMapProviderExtendedBasic;
import de.ixbenia.utils.MapUtils;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.ScaleBarOverlay;

public class ExtendedMapView extends MapView {
    public static final int TAP_OVERLAY_INDEX = 0;
    protected ScaleBarOverlay scaleBarOverlay;
    protected Overlay mTapOverlay;
    protected OnTapListener mOnTapListener;
    /**
     * Box waiting to be shown. It stays non-null only until centerToBoundingBox has zoomed to it.
     * While it is non-null, scrollTo is let through even with the lock on.
     */
    protected BoundingBox mBoundingBoxEx = null;
    /**
     * Lock state read by the scroll and input overrides; kept equal to the inverse of
     * mDisableScrolling.
     */
    protected Boolean mScrollingEnabled = true;
    /**
     * Scroll lock as last requested; also reapplied to mScrollingEnabled on every layout pass.
     */
    protected Boolean mDisableScrolling = false;

    public ExtendedMapView(Context context, AttributeSet attrs) {
        // Map tiles come from OfflineMapProviderExtendedBasic rather than the default provider,
        // and the preferred tile source is then applied to it.
        super(context, new OfflineMapProviderExtendedBasic(context), null, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setPreferredTileSource();
    }

    public BoundingBox getBoundingBoxEx() {
        return mBoundingBoxEx;
    }

    public void setBoundingBoxEx(BoundingBox bb) {
        mBoundingBoxEx = bb;
        // Applies the box at once if the view already has height; otherwise onLayout applies it
        // later.
        centerToBoundingBox();
    }

    public void setScrollingEnabled(Boolean value) {
        this.mDisableScrolling = !value;
        this.mScrollingEnabled = !this.mDisableScrolling;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Retries a box that was set before the view was measured.
        centerToBoundingBox();
        // Copies the requested lock state again after layout.
        this.mScrollingEnabled = !this.mDisableScrolling;
    }

    public void centerToBoundingBox() {
        // A zero screen height means the view has not been laid out yet, so the box stays pending.
        if (mBoundingBoxEx != null && getScreenRect(null).height() > 0) {
            // Zooms to a new box rebuilt from the four edges of the stored one.
            BoundingBox tempBb = new BoundingBox(mBoundingBoxEx.getLatNorth(), mBoundingBoxEx.getLonEast(), mBoundingBoxEx.getLatSouth(), mBoundingBoxEx.getLonWest());
            zoomToBoundingBox(tempBb, false);
            zoomToBoundingBox(tempBb, false);
            invalidate();
            // Cleared so that later layout passes don't re-center the map and scrollTo no longer
            // bypasses the lock.
            mBoundingBoxEx = null;
        }
    }

    public void showScaleBar() {
        Paint circleBarPaint = new Paint();
        circleBarPaint.setColor(Color.BLACK);
        circleBarPaint.setShadowLayer(2, 1, 1, Color.WHITE);
        Paint textBarPaint = new Paint();
        textBarPaint.setColor(Color.BLACK);
        textBarPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textBarPaint.setAntiAlias(true);
        textBarPaint.setTextSize(IxbeNia.dpToPx(14));
        textBarPaint.setShadowLayer(2, 1, 1, Color.WHITE);
        // Drops the previous scale bar, if any, so repeated calls leave only one in the overlay
        // list.
        getOverlays().remove(scaleBarOverlay);
        scaleBarOverlay = new ScaleBarOverlay(this);
        scaleBarOverlay.enableScaleBar();
        scaleBarOverlay.setEnableAdjustLength(true);
        scaleBarOverlay.setTextPaint(textBarPaint);
        scaleBarOverlay.setLineWidth(IxbeNia.dpToPx(2));
        getOverlays().add(scaleBarOverlay);
    }

    public void setPreferredTileSource() {
        MapUtils.setPreferredTileSource(this.getContext(), this);
    }

    public void setPreferredTileSource(MapUtils.TileSourceType tileSource) {
        MapUtils.setPreferredTileSource(this.getContext(), this, tileSource);
    }

    public void setTileSource(MapUtils.TileSourceType tileSource) {
        final MapTileProviderBase tileProvider = this.getTileProvider();
        tileProvider.setTileSource(MapUtils.getTileSource(tileSource));
        this.invalidate();
    }

    private void prepareTagOverlay() {
        mTapOverlay = new Overlay() {
            public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
                final Projection pj = mapView.getProjection();
                // Converts the tap's screen pixel to a map coordinate through the current
                // projection.
                GeoPoint geoPoint = (GeoPoint) pj.fromPixels((int) e.getX(), (int) e.getY());
                if (mOnTapListener != null) {
                    mOnTapListener.onMapTapped(geoPoint);

                    // The same point is also delivered as a Location with an empty provider name
                    // and accuracy 1.
                    Location loc = new Location("");
                    loc.setLatitude(geoPoint.getLatitude());
                    loc.setLongitude(geoPoint.getLongitude());
                    loc.setAccuracy(1);
                    mOnTapListener.onMapTapped(loc);
                }
                //no need for further processing
                return true;
            }

            @Override
            public void draw(Canvas c, MapView mapView, boolean shadow) {
                // not needed
            }
        };
    }

    public void setTapListener(OnTapListener listener) {
        removeTapListener();
        if (listener != null) {
            prepareTagOverlay();
            // Inserted at index 0 so it is first in the overlay list; removeTapListener relies on
            // that position.
            getOverlays().add(0, mTapOverlay);
            mOnTapListener = listener;
        }
    }

    public void removeTapListener() {
        // Removes the overlay at index 0, which is where setTapListener inserted the tap overlay.
        if (mTapOverlay != null && getOverlays().size() > 0) {
            getOverlays().remove(0);
        }
        mTapOverlay = null;
        mOnTapListener = null;
    }

    public boolean hasTapOverlay() {
        return mTapOverlay != null;
    }

    @Override
    public void scrollTo(int x, int y) {
        // Blocked while the lock is on, unless a bounding box is still pending.
        if (mScrollingEnabled || mBoundingBoxEx != null) {
            super.scrollTo(x, y);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With the lock on, events are consumed without being passed on, so touch cannot pan or
        // zoom the map.
        if (mScrollingEnabled) {
            return super.onTouchEvent(event);
        }
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        if (mScrollingEnabled) {
            return super.onTrackballEvent(event);
        }
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // From finger down until it lifts, the parent is asked not to intercept, so an enclosing
        // scrolling container cannot take over map gestures.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    public interface OnTapListener {
        void onMapTapped(GeoPoint loc);

        void onMapTapped(Location loc);
    }
}
