package de.ixbenia.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * Map overlay that draws a translucent circle around a position whose radius is the location's
 * accuracy in metres.
 */
public class AccuracyOverlay extends Overlay {

    private final GeoPoint mPosition;
    private final float mAccuracy;

    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * This point is reused by toPixels on every draw, so drawing allocates nothing.
     */
    private final Point mScreenPoint = new Point();

    public AccuracyOverlay(GeoPoint position, float accuracy) {
        mPosition = position;
        mAccuracy = accuracy;

        mFillPaint.setStyle(Paint.Style.FILL);
        // The fill and the border share the same blue, with alpha 40 of 255 for the fill and 140
        // for the border.
        mFillPaint.setColor(Color.argb(40, 30, 120, 220));
        mBorderPaint.setStyle(Paint.Style.STROKE);
        // The stroke width is 2 screen pixels, not density-independent.
        mBorderPaint.setStrokeWidth(2);
        mBorderPaint.setColor(Color.argb(140, 30, 120, 220));
    }

    @Override
    public void draw(Canvas canvas, Projection projection) {
        projection.toPixels(mPosition, mScreenPoint);
        // Metres per pixel depend on the latitude in the Mercator projection.
        float radius = projection.metersToPixels(mAccuracy, mPosition.getLatitude(), projection.getZoomLevel());

        canvas.drawCircle(mScreenPoint.x, mScreenPoint.y, radius, mFillPaint);
        // The border is drawn after the fill, so it lies on top of it.
        canvas.drawCircle(mScreenPoint.x, mScreenPoint.y, radius, mBorderPaint);
    }
}
