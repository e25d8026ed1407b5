// Stand-in for MPAndroidChart (com.github.mikephil.charting): a y axis (left or right).
// Own code; only the members IxbeNia uses.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
