// Stand-in for MPAndroidChart (com.github.mikephil.charting): which value a marker is shown for.
// Own code; only what a marker view reads.
package com.github.mikephil.charting.highlight;

public class Highlight {

    private final float mX;
    private final float mY;

    public Highlight(float x, float y) {
        mX = x;
        mY = y;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }
}
