// Stand-in for MPAndroidChart (com.github.mikephil.charting): the bar sets a chart shows.
// Own code written from IxbeNia's calls; only the members IxbeNia uses.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class BarData {

    private final List<BarDataSet> mDataSets = new ArrayList<>();

    public BarData() {
    }

    public void addDataSet(BarDataSet dataSet) {
        mDataSets.add(dataSet);
    }

    public List<BarDataSet> getDataSets() {
        return mDataSets;
    }
}
