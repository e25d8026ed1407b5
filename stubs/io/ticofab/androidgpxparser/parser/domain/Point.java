// Stand-in for the Android GPX parser library (io.ticofab.androidgpxparser): what track and route
// points share. Own code written from IxbeNia's calls; only the members IxbeNia reads.
package io.ticofab.androidgpxparser.parser.domain;

import org.joda.time.DateTime;

public abstract class Point {
    private final double mLatitude;
    private final double mLongitude;
    private final double mElevation;
    private final DateTime mTime;

    protected Point(double latitude, double longitude, double elevation, DateTime time) {
        mLatitude = latitude;
        mLongitude = longitude;
        mElevation = elevation;
        mTime = time;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    /** Metres; 0 when the point has no ele element. */
    public double getElevation() {
        // The library's getter returns a Double, which is null when ele is absent.
        return mElevation;
    }

    /** null when the point has no time element. */
    public DateTime getTime() {
        return mTime;
    }
}
