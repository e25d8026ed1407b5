/*
 * Draws a translucent navigation plate in the bottom-right corner of an osmdroid map. The plate
 * shows an arrow pointing from the current location toward the next waypoint, the waypoint's
 * title, the distance and bearing, and, when speed is non-zero, an estimated remaining time.
 * Setters store location, waypoint, distance, speed and map rotation, and each draw reads them.
 * Nothing is drawn until both a location and a waypoint are set.
 */
package de.ixbenia.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.util.DisplayMetrics;

import de.ixbenia.R;
import de.ixbenia.model.Waypoint;
import de.ixbenia.utils.MapUtils;
import de.ixbenia.utils.Utils;

import java.text.DecimalFormat;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class RoutePlanNavigationOverlay extends Overlay {

    private Location currentLocation;
    private Waypoint nextWaypoint;
    private float mDirectionArrowCenterX;
    private float mDirectionArrowCenterY;
    private final DisplayMetrics dm;
    private Bitmap mDirectionArrowBitmap;
    private Paint paint;
    private double currentDistance;
    private double currentSpeed = 0;
    private float currentMapRotation = 0;
    private DecimalFormat df2 = new DecimalFormat("#.##");

    public RoutePlanNavigationOverlay(Context ctx) {
        final Resources res = ctx.getResources();
        mDirectionArrowBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.round_navigation_black_48);
        dm = res.getDisplayMetrics();
        paint = new Paint();
        paint.setAntiAlias(true);
        // The size is scaled by screen density, so at density 2.0 the default 12 becomes 24
        // pixels.
        paint.setTextSize(12 * dm.density);
        // The arrow's pixel centre, used both as the rotation pivot offset and to centre the
        // bitmap on its drawing point.
        mDirectionArrowCenterX = mDirectionArrowBitmap.getWidth()/2.0f - 0.5f;
        mDirectionArrowCenterY = mDirectionArrowBitmap.getHeight()/2.0f - 0.5f;
    }

    public void setCurrentMapRotation(float degree) {
        currentMapRotation = degree;
    }

    public void setTextSize(int textSize) {
        paint.setTextSize(textSize * dm.density);
    }

    public void setTextColor(int color) {
        paint.setColor(color);
    }

    @Override
    public void draw(final Canvas canvas, final MapView mapView, boolean shadow) {
        final Projection pj = mapView.getProjection();
        draw(canvas, pj);
    }

    @Override
    public void draw(final Canvas canvas, final Projection pProjection) {
        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();

        // All drawing is bracketed by the projection's save and restore, which is done even when
        // nothing is drawn.
        pProjection.save(canvas, false, false);

        // The colour is reset on every draw because the text further down leaves the paint black;
        // an alpha of 192 makes the plate translucent white.
        paint.setARGB(192, 255, 255, 255);

        if (currentLocation != null && nextWaypoint != null) {
            float degree = MapUtils.angleFromLocations(currentLocation.getLatitude(), currentLocation.getLongitude(),
                    nextWaypoint.getLatitude(), nextWaypoint.getLongitude());

            // Example: a 10-character title gives 330 pixels, but on a 1080-pixel canvas the
            // minimum of half the width raises the plate to 540.
            int plateLength = nextWaypoint.getTitle().length() * 18 + 150;
            if (plateLength < canvasWidth / 2) plateLength = canvasWidth/2;
            canvas.drawRect(new Rect(canvasWidth-plateLength, canvasHeight-200, canvasWidth, canvasHeight), paint);

            paint.setStrokeWidth(3);
            canvas.save();
            // The arrow sits 75 pixels in from the plate's left edge and 115 above the bottom, and
            // both rotations pivot there.
            float x = canvasWidth - (plateLength - 75);
            float y = canvasHeight - 115;
            canvas.rotate(degree, x, y);
            // The map rotation is added on top of the bearing, and the printed angle below uses
            // the same sum.
            if (currentMapRotation != 0) canvas.rotate(currentMapRotation, x, y);
            canvas.drawBitmap(mDirectionArrowBitmap, x - mDirectionArrowCenterX, y - mDirectionArrowCenterY, paint);
            canvas.restore();

            paint.setColor(Color.BLACK);

            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            canvas.drawText(nextWaypoint.getTitle(), canvasWidth - (plateLength - 150), canvasHeight - 150, paint);
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));

            canvas.drawText(Utils.getFormattedDistance((float)currentDistance, true) + ", " +
                    df2.format(normalizeDegree(degree + currentMapRotation)) + "°",
                    canvasWidth - (plateLength - 150), canvasHeight - 110, paint);

            if (currentSpeed != 0) {
                // Example: a distance of 5000 and a speed of 50 give 5000 / 50000 × 3600 = 360,
                // which is passed on as the time value.
                float remainingTimeAbsolute = (float)(currentDistance/(currentSpeed * 1000) * 3600);
                canvas.drawText("Noch: " + Utils.getFormattedTime(remainingTimeAbsolute, true, true),
                        canvasWidth - (plateLength - 150), canvasHeight - 70, paint);
            }
        }

        pProjection.restore(canvas, false);
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }

    public void setCurrentLocation(Location currentLocation) {
        this.currentLocation = currentLocation;
    }

    public Waypoint getNextWaypoint() {
        return nextWaypoint;
    }

    public void setNextWaypoint(Waypoint nextWaypoint) {
        this.nextWaypoint = nextWaypoint;
    }

    public void setCurrentDistance(double distance) {
        currentDistance = distance;
    }

    public void setCurrentSpeed(double speed) {
        currentSpeed = speed;
    }

    private float normalizeDegree(float degree) {
        // Out-of-range values are wrapped into 0 to 360; -30 becomes 330, and 560 becomes 200.
        if (degree < 0 || degree >= 360) {
            return ((degree % 360) + 360) % 360;
        }
        return degree;
    }
}
