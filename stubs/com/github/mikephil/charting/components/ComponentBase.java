// Stand-in for MPAndroidChart (com.github.mikephil.charting): what the chart's parts share.
// Own code written from IxbeNia's calls; only the members IxbeNia uses.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

    protected boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
