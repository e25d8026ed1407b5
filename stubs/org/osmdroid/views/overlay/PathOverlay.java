// Stand-in for osmdroid's PathOverlay (org.osmdroid.views.overlay), which osmdroid 6 no longer
// has: a line through the added points, drawn by osmdroid's own Polyline.
// Own code written from IxbeNia's calls; only the members IxbeNia uses.
package org.osmdroid.views.overlay;

import android.content.Context;

import org.osmdroid.util.GeoPoint;

public class PathOverlay extends Polyline {

    public PathOverlay(int color, Context context) {
        super();
        setColor(color);
    }

    /** Appends a point given in micro-degrees (degrees times 1E6). */
    public void addPoint(int latitudeE6, int longitudeE6) {
        addPoint(new GeoPoint(latitudeE6 / 1E6, longitudeE6 / 1E6));
    }
}
