// Stand-in for MPAndroidChart (com.github.mikephil.charting): the legend, which the stand-in chart
// never draws; it only keeps whether it is enabled. Own code.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
