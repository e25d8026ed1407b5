// Stand-in for the Android GPX parser library (io.ticofab.androidgpxparser): a trk element.
// Own code written from IxbeNia's calls; only the members IxbeNia reads.
package io.ticofab.androidgpxparser.parser.domain;

import java.util.List;

public class Track {
    private final String mTrackName;
    private final List<TrackSegment> mTrackSegments;

    public Track(String trackName, List<TrackSegment> trackSegments) {
        mTrackName = trackName;
        mTrackSegments = trackSegments;
    }

    public String getTrackName() {
        return mTrackName;
    }

    public List<TrackSegment> getTrackSegments() {
        return mTrackSegments;
    }
}
