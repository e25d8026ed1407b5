// Stand-in for the Android GPX parser library (io.ticofab.androidgpxparser): a trkseg element.
// Own code written from IxbeNia's calls; only the members IxbeNia reads.
package io.ticofab.androidgpxparser.parser.domain;

import java.util.List;

public class TrackSegment {
    private final List<TrackPoint> mTrackPoints;

    public TrackSegment(List<TrackPoint> trackPoints) {
        mTrackPoints = trackPoints;
    }

    public List<TrackPoint> getTrackPoints() {
        return mTrackPoints;
    }
}
