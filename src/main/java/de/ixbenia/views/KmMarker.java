/*
 * Map marker whose icon is a filled circle with a short text drawn centered on it. The color, size
 * and visibility setters only store values. They take effect when setKMTextIcon next builds the
 * bitmap.
 */
package de.ixbenia.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class KmMarker extends Marker {

    private int backgroundColor, textColor, textSize;
    private boolean textVisible;

    public KmMarker(MapView mapView) {
        super(mapView);

        backgroundColor = Color.WHITE;
        textColor = Color.BLACK;
        textVisible = true;
        textSize = 32;

    }

    public void setKMTextIcon(final String pText) {
        int margin = 20;
        int distanceToPoly = 10;

        Paint backgroundPaint = new Paint();
        backgroundPaint.setColor(backgroundColor);

        Paint textPaint = new Paint();
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.LEFT);

        // Bitmap width is the width of "55" plus the 20 px margin, so the icon is sized for two
        // digits whatever pText holds. If "55" measures 36 px, the bitmap is 56 px wide.
        int mTextWidth = (int) (textPaint.measureText("55") + margin);
        // The baseline sits 20 px below the top plus the ascent. The height adds the descent and
        // another 20 px.
        float mAscent = (int) (-textPaint.ascent() + margin);
        int mTextHeight = (int) (mAscent + textPaint.descent() + margin);


        Bitmap bitmap = Bitmap.createBitmap(mTextWidth, mTextHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Circle radius is half the "55" width plus 10. With 36 px that gives 28 px, centered at x
        // = 28 and half the height.
        canvas.drawCircle(mTextWidth / 2, mTextHeight / 2, distanceToPoly + (textPaint.measureText("55")) / 2, backgroundPaint);
        // Text is centered horizontally by subtracting half its own measured width from the
        // bitmap's center.
        if (textVisible)
            canvas.drawText(pText, (mTextWidth / 2f) - (textPaint.measureText(pText) / 2), mAscent, textPaint);

        this.mIcon = new BitmapDrawable(mResources, bitmap);
        // Centered anchoring puts the middle of the circle on the marker's point.
        this.setAnchor(org.osmdroid.views.overlay.Marker.ANCHOR_CENTER, org.osmdroid.views.overlay.Marker.ANCHOR_CENTER);
    }

    public void setTextVisible(boolean value) {
        this.textVisible = value;
    }

    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setTextSize(int size) {
        this.textSize = size;
    }

}
