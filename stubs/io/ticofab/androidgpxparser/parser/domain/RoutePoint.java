// Stand-in for the Android GPX parser library (io.ticofab.androidgpxparser): a rtept element.
// Own code written from IxbeNia's calls; only the members IxbeNia reads.
package io.ticofab.androidgpxparser.parser.domain;

import org.joda.time.DateTime;

public class RoutePoint extends Point {

    public RoutePoint(double latitude, double longitude, double elevation, DateTime time) {
        super(latitude, longitude, elevation, time);
    }
}
