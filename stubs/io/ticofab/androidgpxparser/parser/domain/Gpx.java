// Stand-in for the Android GPX parser library (io.ticofab.androidgpxparser): a parsed GPX file.
// Own code written from IxbeNia's calls; only the members IxbeNia reads.
package io.ticofab.androidgpxparser.parser.domain;

import java.util.List;

/**
 * Unlike the library's Gpx, there is no getWayPoints().
 */
public class Gpx {
    private final Metadata mMetadata;
    private final List<Track> mTracks;
    private final List<Route> mRoutes;

    public Gpx(Metadata metadata, List<Track> tracks, List<Route> routes) {
        mMetadata = metadata;
        mTracks = tracks;
        mRoutes = routes;
    }

    /** null when the file has no metadata element. */
    public Metadata getMetadata() {
        return mMetadata;
    }

    public List<Track> getTracks() {
        return mTracks;
    }

    public List<Route> getRoutes() {
        return mRoutes;
    }
}
