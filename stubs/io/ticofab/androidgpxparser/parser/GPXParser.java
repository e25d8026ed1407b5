// Stand-in for the Android GPX parser library (io.ticofab.androidgpxparser): reads a GPX 1.1 file
// (metadata name/time, tracks with segments and points, routes with points: lat, lon, ele, time,
// names) with the platform's XmlPullParser. Waypoints and extensions are skipped.
// Own code written from IxbeNia's calls (the app's GPXParserFixed); only what IxbeNia reads.
package io.ticofab.androidgpxparser.parser;

import android.util.Xml;

import io.ticofab.androidgpxparser.parser.domain.Gpx;
import io.ticofab.androidgpxparser.parser.domain.Metadata;
import io.ticofab.androidgpxparser.parser.domain.Point;
import io.ticofab.androidgpxparser.parser.domain.Route;
import io.ticofab.androidgpxparser.parser.domain.RoutePoint;
import io.ticofab.androidgpxparser.parser.domain.Track;
import io.ticofab.androidgpxparser.parser.domain.TrackPoint;
import io.ticofab.androidgpxparser.parser.domain.TrackSegment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the gpx root's metadata, trk and rte children into a Gpx, using nested readers that each
 * loop with nextChild until their own end tag and skip any other child element whole. In this
 * stub, wpt elements are skipped and left out of the Gpx, whereas the library reads them into the
 * Gpx's list of way points.
 */
public class GPXParser {

    private static final String TAG_GPX = "gpx";
    private static final String TAG_METADATA = "metadata";
    private static final String TAG_TRACK = "trk";
    private static final String TAG_SEGMENT = "trkseg";
    private static final String TAG_TRACK_POINT = "trkpt";
    private static final String TAG_ROUTE = "rte";
    private static final String TAG_ROUTE_POINT = "rtept";
    private static final String TAG_NAME = "name";
    private static final String TAG_TIME = "time";
    private static final String TAG_ELEVATION = "ele";
    private static final String ATTR_LAT = "lat";
    private static final String ATTR_LON = "lon";

    /** Parses the whole stream and closes it. */
    public Gpx parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            parser.nextTag();
            return readGpx(parser);
        } finally {
            in.close();
        }
    }

    private Gpx readGpx(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, TAG_GPX);
        Metadata metadata = null;
        List<Track> tracks = new ArrayList<>();
        List<Route> routes = new ArrayList<>();
        while (nextChild(parser)) {
            switch (parser.getName()) {
                case TAG_METADATA:
                    metadata = readMetadata(parser);
                    break;
                case TAG_TRACK:
                    tracks.add(readTrack(parser));
                    break;
                case TAG_ROUTE:
                    routes.add(readRoute(parser));
                    break;
                default:
                    skip(parser);
            }
        }
        return new Gpx(metadata, tracks, routes);
    }

    private Metadata readMetadata(XmlPullParser parser) throws XmlPullParserException, IOException {
        String name = null;
        DateTime time = null;
        while (nextChild(parser)) {
            if (TAG_NAME.equals(parser.getName())) {
                name = readText(parser);
            } else if (TAG_TIME.equals(parser.getName())) {
                time = parseTime(readText(parser));
            } else {
                skip(parser);
            }
        }
        return new Metadata(name, time);
    }

    private Track readTrack(XmlPullParser parser) throws XmlPullParserException, IOException {
        String name = null;
        List<TrackSegment> segments = new ArrayList<>();
        while (nextChild(parser)) {
            if (TAG_NAME.equals(parser.getName())) {
                name = readText(parser);
            } else if (TAG_SEGMENT.equals(parser.getName())) {
                List<TrackPoint> points = new ArrayList<>();
                while (nextChild(parser)) {
                    if (TAG_TRACK_POINT.equals(parser.getName())) {
                        points.add((TrackPoint) readPoint(parser, true));
                    } else {
                        skip(parser);
                    }
                }
                segments.add(new TrackSegment(points));
            } else {
                skip(parser);
            }
        }
        return new Track(name, segments);
    }

    private Route readRoute(XmlPullParser parser) throws XmlPullParserException, IOException {
        String name = null;
        List<RoutePoint> points = new ArrayList<>();
        while (nextChild(parser)) {
            if (TAG_NAME.equals(parser.getName())) {
                name = readText(parser);
            } else if (TAG_ROUTE_POINT.equals(parser.getName())) {
                points.add((RoutePoint) readPoint(parser, false));
            } else {
                skip(parser);
            }
        }
        return new Route(name, points);
    }

    private Point readPoint(XmlPullParser parser, boolean trackPoint) throws XmlPullParserException, IOException {
        double lat = parseDouble(parser, parser.getAttributeValue(null, ATTR_LAT));
        double lon = parseDouble(parser, parser.getAttributeValue(null, ATTR_LON));
        double ele = 0;
        DateTime time = null;
        while (nextChild(parser)) {
            if (TAG_ELEVATION.equals(parser.getName())) {
                ele = parseDouble(parser, readText(parser));
            } else if (TAG_TIME.equals(parser.getName())) {
                time = parseTime(readText(parser));
            } else {
                skip(parser);
            }
        }
        return trackPoint ? new TrackPoint(lat, lon, ele, time) : new RoutePoint(lat, lon, ele, time);
    }

    /** Moves to the next child start tag of the current element; false at its end tag. */
    private static boolean nextChild(XmlPullParser parser) throws XmlPullParserException, IOException {
        int event = parser.next();
        while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document", parser, null);
            }
            event = parser.next();
        }
        return event == XmlPullParser.START_TAG;
    }

    private static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        return parser.nextText().trim();
    }

    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = 1;
        while (depth != 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document", parser, null);
            }
        }
    }

    private static double parseDouble(XmlPullParser parser, String value) throws XmlPullParserException {
        if (value == null) {
            throw new XmlPullParserException("missing coordinate", parser, null);
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            throw new XmlPullParserException("not a number: " + value, parser, e);
        }
    }

    /** ISO 8601 time as written in GPX; null when it can't be read. */
    private static DateTime parseTime(String value) {
        try {
            return ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
