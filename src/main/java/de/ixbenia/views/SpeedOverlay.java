/*
 * Draws a fixed legend over an osmdroid map: five colored swatches, each followed by a line of
 * text, on a translucent white backdrop. Callers set the five notice strings and five swatch
 * colors through setters, along with text size in dp, corner alignment and pixel offsets. Both
 * draw overloads end in the projection-based one. That method works out an anchor point from the
 * canvas size and alignment, then paints the backdrop, swatches and text in turn with one shared
 * Paint whose color changes before each shape.
 */
package de.ixbenia.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class SpeedOverlay extends Overlay
{
    /**
     * Kept from the constructor so the text size can be converted from dp to pixels whenever it is
     * set.
     */
    private final DisplayMetrics dm;
    /**
     * Single Paint shared by the backdrop, swatches and text; draw sets its color before every
     * shape it paints.
     */
    private Paint paint;
    /**
     * Pixel offsets from the chosen horizontal and vertical canvas edges; they are not scaled by
     * density.
     */
    private int xOffset = 10;
    private int yOffset = 10;
    private boolean alignBottom = true;
    private boolean alignRight = false;
    /**
     * All five notices must be set before the first draw, since draw calls length() on each of
     * them.
     */
    private String speed1Notice;
    private String speed2Notice;
    private String speed3Notice;
    private String speed4Notice;
    private String speed5Notice;
    /**
     * Swatch colors as ARGB ints, painted in the same order as the notices.
     */
    private int color1;
    private int color2;
    private int color3;
    private int color4;
    private int color5;

    public SpeedOverlay(final Context pContext) {
        dm = pContext.getResources().getDisplayMetrics();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(12f * dm.density);
    }

    public void setTextSize(int pSizeDp) {
        paint.setTextSize(pSizeDp * dm.density);
    }

    public void setTextColor(int pColorInt) {
        paint.setColor(pColorInt);
    }

    public void setAlignBottom(boolean pAlignBottom) {
        alignBottom = pAlignBottom;
    }

    public void setAlignRight(boolean pAlignRight) {
        alignRight = pAlignRight;
    }

    public void setOffset(final int pXOffset, final int pYOffset) {
        xOffset = pXOffset;
        yOffset = pYOffset;
    }

    @Override
    public void draw(Canvas pCanvas, MapView pMapView, boolean pShadow) {
        // Delegates to the projection overload so both entry points draw the same way.
        draw(pCanvas, pMapView.getProjection());
    }

    @Override
    public void draw(final Canvas pCanvas, final Projection pProjection) {
        final int c_width = pCanvas.getWidth();
        final int c_height = pCanvas.getHeight();

        // Fixed baseline spacing in pixels between the five lines, independent of text size and
        // density.
        int l_lineIdent= 35;

        float l_xpos;
        float l_ypos;
        if (alignRight) {
            l_xpos = c_width - xOffset;
            paint.setTextAlign(Paint.Align.LEFT);
        } else {
            l_xpos = xOffset;
            paint.setTextAlign(Paint.Align.LEFT);
        }

        if (alignBottom) {
            // With bottom alignment the first line sits yOffset above the bottom edge and the four
            // lines below it run downward, so the caller's yOffset leaves room for them.
            l_ypos = c_height - yOffset;
        } else {
            // Top alignment puts the first baseline one text height below yOffset, e.g. 12dp at
            // density 2 gives 24 + 10 = 34 pixels.
            l_ypos = paint.getTextSize() + yOffset;
        }

        float l_y1 = l_ypos;
        float l_y2 = l_y1+l_lineIdent;
        float l_y3 = l_y2+l_lineIdent;
        float l_y4 = l_y3+l_lineIdent;
        float l_y5 = l_y4+l_lineIdent;

        // the maximum width to use for drawing text
        int l_maxWidth;
        // These are character counts, not measured pixel widths; the longest one sizes the
        // backdrop below.
        int l_maxWidth0=speed1Notice.length();
        int l_maxWidth1=speed2Notice.length();
        int l_maxWidth2=speed3Notice.length();
        int l_maxWidth3=speed4Notice.length();
        int l_maxWidth4=speed5Notice.length();

        l_maxWidth=Math.max(l_maxWidth1,l_maxWidth0);
        l_maxWidth=Math.max(l_maxWidth2,l_maxWidth);
        l_maxWidth=Math.max(l_maxWidth3,l_maxWidth);
        l_maxWidth=Math.max(l_maxWidth4,l_maxWidth);

        pProjection.save(pCanvas, false, false);
        paint.setARGB(192, 255, 255, 255);
        // on small screen draw at minimum to the half of the visible display
        int l_rectWidth = l_maxWidth*16;
        // Roughly 16 pixels per character, raised to at least half the canvas width: a
        // 12-character notice gives 192, which on a 1080-pixel canvas becomes 540.
        if ((l_rectWidth<c_width/2)) l_rectWidth=c_width/2;
        // Right alignment moves the content to the backdrop's left edge plus xOffset, e.g. 1080 -
        // 540 + 10 = 550.
        if (alignRight) l_xpos = c_width - l_rectWidth + xOffset;
        // The backdrop sits at the left or right canvas edge and ignores xOffset; it spans 40 pixels
        // above the first baseline to 40 below the last.
        float l_rectLeft = alignRight ? c_width - l_rectWidth : 0;
        pCanvas.drawRect(l_rectLeft, l_ypos - 40, l_rectLeft + l_rectWidth, l_y5+40, paint);
        paint.setStrokeWidth(3);

        // Each entry draws a 30 by 12 pixel swatch ending 4 pixels above its baseline, then black
        // text starting 50 pixels right of the anchor.
        paint.setColor(color1);
        pCanvas.drawRect(l_xpos + 10, l_ypos - 16, l_xpos + 40, l_ypos -4, paint);
        paint.setColor(Color.BLACK);
        pCanvas.drawText(speed1Notice, l_xpos + 50, l_y1, paint);

        paint.setColor(color2);
        pCanvas.drawRect(l_xpos + 10, l_y2 - 16, l_xpos + 40, l_y2 - 4, paint);
        paint.setColor(Color.BLACK);
        pCanvas.drawText(speed2Notice, l_xpos + 50, l_y2, paint);

        paint.setColor(color3);
        pCanvas.drawRect(l_xpos + 10, l_y3 - 16, l_xpos + 40, l_y3 - 4, paint);
        paint.setColor(Color.BLACK);
        pCanvas.drawText(speed3Notice, l_xpos + 50, l_y3, paint);

        paint.setColor(color4);
        pCanvas.drawRect(l_xpos + 10, l_y4 - 16, l_xpos + 40, l_y4 - 4, paint);
        paint.setColor(Color.BLACK);
        pCanvas.drawText(speed4Notice, l_xpos + 50, l_y4, paint);

        paint.setColor(color5);
        pCanvas.drawRect(l_xpos + 10, l_y5 - 16, l_xpos + 40, l_y5 -4, paint);
        paint.setColor(Color.BLACK);
        pCanvas.drawText(speed5Notice, l_xpos + 50, l_y5, paint);

        // Pairs with the save made before the backdrop, so the canvas state is put back once
        // drawing ends.
        pProjection.restore(pCanvas, false);
    }

    public void setSpeed1Notice(String speed1Notice) {
        this.speed1Notice = speed1Notice;
    }

    public void setSpeed2Notice(String speed2Notice) {
        this.speed2Notice = speed2Notice;
    }

    public void setSpeed3Notice(String speed3Notice) {
        this.speed3Notice = speed3Notice;
    }

    public void setSpeed4Notice(String speed4Notice) {
        this.speed4Notice = speed4Notice;
    }

    public void setSpeed5Notice(String speed5Notice) {
        this.speed5Notice = speed5Notice;
    }

    /**
     * The color setters only store the value; it takes effect on the next draw.
     */
    public void setColor1(int color1) { this.color1 = color1; }

    public void setColor2(int color2) {
        this.color2 = color2;
    }

    public void setColor3(int color3) {
        this.color3 = color3;
    }

    public void setColor4(int color4) {
        this.color4 = color4;
    }

    public void setColor5(int color5) {
        this.color5 = color5;
    }


}
