// Stand-in for MPAndroidChart (com.github.mikephil.charting): what the axes share (minimum,
// granularity, label formatter). Own code written from IxbeNia's calls; only what IxbeNia uses.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase extends ComponentBase {

    protected ValueFormatter mValueFormatter;
    protected float mGranularity = 1f;
    protected Float mAxisMinimum;

    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        return mValueFormatter;
    }

    /**
     * This is kept only. No label spacing reads it.
     */
    public void setGranularity(float granularity) {
        mGranularity = granularity;
    }

    public void setAxisMinimum(float min) {
        mAxisMinimum = min;
    }

    /** The set minimum, or null when the data decides. */
    public Float getAxisMinimum() {
        return mAxisMinimum;
    }
}
