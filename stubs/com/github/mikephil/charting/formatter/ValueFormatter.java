// Stand-in for MPAndroidChart (com.github.mikephil.charting): turns an axis value into its label.
// Own code written from IxbeNia's calls; only the members IxbeNia uses.
package com.github.mikephil.charting.formatter;

public abstract class ValueFormatter {

    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }
}
