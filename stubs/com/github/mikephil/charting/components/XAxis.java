// Stand-in for MPAndroidChart (com.github.mikephil.charting): the x axis, whose labels the
// stand-in chart draws under the bars. Own code; only the members IxbeNia uses.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    /**
     * Only BOTTOM exists here. MPAndroidChart has more positions.
     */
    public enum XAxisPosition {
        BOTTOM
    }

    private XAxisPosition mPosition = XAxisPosition.BOTTOM;

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }
}
