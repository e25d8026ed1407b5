// Stand-in for MPAndroidChart (com.github.mikephil.charting): the base of a marker (IxbeNia's
// KMMarkerView): a layout inflated into a RelativeLayout, refreshed with the marked entry. The
// stand-in chart only keeps its marker. Own code; only what IxbeNia and its marker use.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

public class MarkerView extends RelativeLayout {

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this, true);
    }

    /** Fills the marker's views for the given entry; subclasses set their texts here. */
    public void refreshContent(Entry e, Highlight highlight) {
        measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    /** Where the marker is drawn relative to the marked point. */
    public MPPointF getOffset() {
        return new MPPointF(0, 0);
    }
}
