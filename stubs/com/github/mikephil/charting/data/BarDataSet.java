// Stand-in for MPAndroidChart (com.github.mikephil.charting): a set of bars with its look (the
// stand-in chart draws the bars in its colour; value texts are only kept).
// Own code written from IxbeNia's calls; only the members IxbeNia uses.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class BarDataSet {

    private final List<BarEntry> mEntries;
    private final String mLabel;
    private int mColor = Color.rgb(140, 234, 255);
    private float mValueTextSize = 10f;
    private boolean mDrawValues = true;

    public BarDataSet(List<BarEntry> entries, String label) {
        mEntries = entries;
        mLabel = label;
    }

    public List<BarEntry> getEntries() {
        return mEntries;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    /** Size in dp of the value written over each bar. */
    public void setValueTextSize(float size) {
        mValueTextSize = size;
    }

    public void setDrawValues(boolean drawValues) {
        mDrawValues = drawValues;
    }
}
