// Stand-in for MPAndroidChart's bar chart (com.github.mikephil.charting): a renderer, so this is a
// plain View that keeps the data and settings it is given and draws plain bars (one slot per x
// index, scaled to the largest value) with the x axis labels under them. No zoom, touch, legend,
// description or marker drawing. Own code written from IxbeNia's calls; only what IxbeNia uses.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Draws every data set's entries as bars in slots 0 up to the largest x, each bar's height scaled
 * from the right axis minimum (or zero) to the largest y, with one x axis formatter label per
 * slot; unlike MPAndroidChart there is no constructor taking only a Context, and the stored left
 * axis, granularity, legend, description, marker, pinch-zoom and scale settings never change what
 * is drawn.
 */
public class BarChart extends View {

    private static final float BAR_WIDTH = 0.85f;

    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    private final Description mDescription = new Description();
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData mData;
    private MarkerView mMarker;
    private boolean mPinchZoom = true;
    private boolean mScaleEnabled = true;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLabelPaint.setColor(Color.DKGRAY);
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        mLabelPaint.setTextSize(10f * getResources().getDisplayMetrics().density);
    }

    public void setData(BarData data) {
        mData = data;
        invalidate();
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public Description getDescription() {
        return mDescription;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    /** Kept only; the stand-in chart has no highlighting to show it for. */
    public void setMarker(MarkerView marker) {
        mMarker = marker;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) {
            return;
        }
        float maxX = 0;
        float maxY = 0;
        for (BarDataSet set : mData.getDataSets()) {
            for (BarEntry entry : set.getEntries()) {
                maxX = Math.max(maxX, entry.getX());
                maxY = Math.max(maxY, entry.getY());
            }
        }
        Float axisMinimum = mAxisRight.getAxisMinimum();
        float minY = axisMinimum != null ? Math.min(axisMinimum, maxY) : 0;
        float range = maxY > minY ? maxY - minY : 1;

        int slots = (int) maxX + 1;
        float labelHeight = mXAxis.isEnabled() ? mLabelPaint.getTextSize() * 1.5f : 0;
        float left = getPaddingLeft();
        float slotWidth = (getWidth() - left - getPaddingRight()) / (float) slots;
        float bottom = getHeight() - getPaddingBottom() - labelHeight;
        float chartHeight = bottom - getPaddingTop();

        for (BarDataSet set : mData.getDataSets()) {
            mBarPaint.setColor(set.getColor());
            for (BarEntry entry : set.getEntries()) {
                float barLeft = left + (entry.getX() + (1 - BAR_WIDTH) / 2) * slotWidth;
                float top = bottom - (Math.max(entry.getY(), minY) - minY) / range * chartHeight;
                canvas.drawRect(barLeft, top, barLeft + BAR_WIDTH * slotWidth, bottom, mBarPaint);
            }
        }

        ValueFormatter formatter = mXAxis.getValueFormatter();
        if (mXAxis.isEnabled() && formatter != null) {
            float baseline = bottom + mLabelPaint.getTextSize() * 1.2f;
            for (int i = 0; i < slots; i++) {
                canvas.drawText(formatter.getFormattedValue(i), left + (i + 0.5f) * slotWidth, baseline, mLabelPaint);
            }
        }
    }
}
