/*
 * Turns a latitude and longitude in degrees into a UTM string. The longitude is normalised, then
 * the zone and latitude band are chosen, and easting and northing come from the ellipsoid series
 * around the zone's central meridian. instance() creates one shared object on first use; the
 * object holds no state, so calls don't affect each other.
 */
package de.ixbenia.utils.LocationManager;

import java.util.Locale;

/**
 * Converts WGS84 latitude/longitude to UTM coordinates (zone, latitude band, easting and
 * northing in metres) with the transverse Mercator series of the WGS84 ellipsoid.
 */
public class CoordinateConversion {

    private static final double EQUATORIAL_RADIUS = 6378137.0;
    private static final double FLATTENING = 1 / 298.257223563;
    private static final double SCALE_FACTOR = 0.9996;
    private static final double FALSE_EASTING = 500000.0;
    private static final double FALSE_NORTHING_SOUTH = 10000000.0;
    /**
     * Eight-degree bands starting at 80°S. Latitudes from 80°N to 84°N give index 20, so the last
     * letter is doubled and X covers them too.
     */
    private static final String LATITUDE_BANDS = "CDEFGHJKLMNPQRSTUVWXX";

    private static CoordinateConversion sInstance;

    /**
     * Synchronized so that two threads calling it for the first time still share one instance.
     */
    public static synchronized CoordinateConversion instance() {
        if (sInstance == null) {
            sInstance = new CoordinateConversion();
        }
        return sInstance;
    }

    /**
     * Returns e.g. "33U 389887 5819784"; empty outside the UTM latitudes 80°S to 84°N.
     */
    public String latLon2UTM(double latitude, double longitude) {
        // Outside this range the method returns an empty string, not an exception.
        if (latitude < -80 || latitude > 84) {
            return "";
        }
        // Normalise the longitude to -180..180.
        longitude = ((longitude + 180) % 360 + 360) % 360 - 180;

        // The longitude was normalised just before: for example, 190 becomes ((370 % 360) + 360) %
        // 360 − 180 = −170, which falls in zone 2.
        int zone = zoneNumber(latitude, longitude);
        // Example: latitude 52.5 gives (52.5 + 80) / 8 = 16.56, which is index 16, band U.
        char band = LATITUDE_BANDS.charAt((int) Math.floor((latitude + 80) / 8));

        // e2 is the first and ep2 the second eccentricity squared of the ellipsoid.
        double e2 = FLATTENING * (2 - FLATTENING);
        double e4 = e2 * e2;
        double e6 = e4 * e2;
        double ep2 = e2 / (1 - e2);

        double phi = Math.toRadians(latitude);
        // Central meridian of the zone: zone 33 gives 32·6 − 180 + 3 = 15°.
        double lambda0 = Math.toRadians((zone - 1) * 6 - 180 + 3);
        double sinPhi = Math.sin(phi);
        double cosPhi = Math.cos(phi);
        double tanPhi = Math.tan(phi);

        // n is the radius of curvature across the meridian at this latitude. a is the longitude
        // offset from the central meridian in radians, scaled by cos φ.
        double n = EQUATORIAL_RADIUS / Math.sqrt(1 - e2 * sinPhi * sinPhi);
        double t = tanPhi * tanPhi;
        double c = ep2 * cosPhi * cosPhi;
        double a = cosPhi * (Math.toRadians(longitude) - lambda0);

        // Length of the meridian arc from the equator to the latitude.
        double m = EQUATORIAL_RADIUS * ((1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi
                - (3 * e2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * phi)
                + (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * phi)
                - (35 * e6 / 3072) * Math.sin(6 * phi));

        // The false easting of 500 km keeps eastings west of the central meridian positive.
        double easting = SCALE_FACTOR * n * (a
                + (1 - t + c) * Math.pow(a, 3) / 6
                + (5 - 18 * t + t * t + 72 * c - 58 * ep2) * Math.pow(a, 5) / 120)
                + FALSE_EASTING;

        double northing = SCALE_FACTOR * (m + n * tanPhi * (a * a / 2
                + (5 - t + 9 * c + 4 * c * c) * Math.pow(a, 4) / 24
                + (61 - 58 * t + t * t + 600 * c - 330 * ep2) * Math.pow(a, 6) / 720));
        // South of the equator the arc m is negative, so 10 000 km is added to keep northings
        // positive.
        if (latitude < 0) {
            northing += FALSE_NORTHING_SOUTH;
        }

        // Values are rounded to whole metres. Locale.US keeps the digits ASCII whatever the device
        // locale is.
        return String.format(Locale.US, "%d%c %d %d", zone, band, Math.round(easting), Math.round(northing));
    }

    /**
     * Six-degree zones, widened for south-west Norway (32V) and Svalbard (31X to 37X).
     */
    private static int zoneNumber(double latitude, double longitude) {
        // Exceptions are checked before the plain six-degree formula, which would otherwise win.
        if (latitude >= 56 && latitude < 64 && longitude >= 3 && longitude < 12) {
            return 32;
        }
        if (latitude >= 72 && longitude >= 0 && longitude < 42) {
            if (longitude < 9) {
                return 31;
            } else if (longitude < 21) {
                return 33;
            } else if (longitude < 33) {
                return 35;
            }
            return 37;
        }
        // Example: longitude 13.4 gives floor(193.4 / 6) + 1 = 33.
        int zone = (int) Math.floor((longitude + 180) / 6) + 1;
        // 180°E itself belongs to zone 60.
        return Math.min(zone, 60);
    }
}
