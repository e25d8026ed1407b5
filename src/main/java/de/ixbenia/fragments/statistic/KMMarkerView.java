package de.ixbenia.fragments.statistic;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import de.ixbenia.R;

import java.text.DecimalFormat;

/**
 * Chart marker showing the kilometres of the touched bar, centred above it.
 */
public class KMMarkerView extends MarkerView {

    private final TextView mValueText;
    /**
     * Up to two decimals with no trailing zeros, in the default locale: 12.5 shows as "12.5" and
     * 12.0 as "12".
     */
    private final DecimalFormat mFormat = new DecimalFormat("#.##");

    public KMMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        mValueText = (TextView) findViewById(R.id.marker_text);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // The bar values are already kilometres, e.g. 12.345 is shown as "12.35 km".
        mValueText.setText(mFormat.format(e.getY()) + " km");
        // super is called after the text is set, so the marker is measured with the new text.
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Moves the marker left by half its width and up by its height; a 100×40 px marker starts
        // 50 px left of and 40 px above the point.
        return new MPPointF(-(getWidth() / 2f), -getHeight());
    }
}
