/*
 * Holds one recorded point of a route: coordinates, altitude, its position in the route and a
 * timestamp, along with column-name constants for a local table named location. Static helpers
 * copy a point into Android's Location or osmdroid's GeoPoint, and distance delegates to
 * LocationUtils. Coordinates are kept as primitive doubles but exposed as boxed Doubles. The E6
 * getters scale them to integer microdegrees for APIs that take ints.
 */
package de.ixbenia.model;

import de.ixbenia.annotations.JSONElement;
import de.ixbenia.utils.LocationManager.LocationUtils;

import org.osmdroid.util.GeoPoint;

public class Location {

    public static String TABLE = "location";

    public static String KEY_ID = "id";

    public static String KEY_LOCATION_ID = "locationId";
    public static String KEY_ROUTE_ID = "routeId";
    public static String KEY_LOCATION_LATITUDE = "latitude";
    public static String KEY_LOCATION_LONGITUDE = "longitude";
    public static String KEY_LOCATION_ALTITUDE = "altitude";
    public static String KEY_LOCATION_ORDER = "_order";
    public static String KEY_LOCATION_TIMESTAMP = "_timestamp";

    /**
     * Local row id with no JSONElement key; locationId holds the value from the JSON key id and
     * defaults to -1.
     */
    private int id;

    /**
     * Not mapped to JSON; only the six-argument constructor or setRouteId changes it from 0.
     */
    private int routeId = 0;

    @JSONElement(key = "id")
    private int locationId = -1;

    @JSONElement(key = "latitude")
    private double latitude = 0;

    @JSONElement(key = "longitude")
    private double longitude = 0;

    @JSONElement(key = "altitude")
    private double altitude = 0;

    @JSONElement(key = "order")
    private int order = 0;

    @JSONElement(key = "timestamp")
    private long timestamp = 0;

    public Location() {

    }

    /**
     * Leaves routeId and order at 0 and locationId at -1.
     */
    public Location(double latitude, double longitude, double altitude, long timestamp) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.timestamp = timestamp;
    }

    public Location(int routeId, double latitude, double longitude, double altitude, int order, long timestamp) {
        this.routeId = routeId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.order = order;
        this.timestamp = timestamp;
    }

    /**
     * Copies only latitude, longitude, altitude and time into a new Android Location, so ids,
     * routeId and order are dropped. Android reads the time as milliseconds since the epoch, so
     * timestamp needs to be in that unit.
     */
    public static android.location.Location toAndroidLocation(Location location) {
        android.location.Location newLocation = new android.location.Location("IxbeNia");
        newLocation.setLatitude(location.getLatitude());
        newLocation.setLongitude(location.getLongitude());
        newLocation.setAltitude(location.getAltitude());
        newLocation.setTime(location.getTimestamp());
        return newLocation;
    }

    public static GeoPoint toOSMLocation(Location location) {
        return new GeoPoint(location.getLatitude(), location.getLongitude());
    }

    /**
     * Builds the point from the microdegree integers rather than the doubles, and passes order as
     * the third GeoPoint argument.
     */
    public static GeoPoint toOSMLocation(Location location, int order) {
        return new GeoPoint(location.getLatitudeE6(), location.getLongitudeE6(), order);
    }

    public int getDBId() {
        return id;
    }

    public void setDBId(int id) {
        this.id = id;
    }

    public int getId() {
        return locationId;
    }

    public void setId(int locationId) {
        this.locationId = locationId;
    }

    public int getRouteId() {
        return routeId;
    }

    public void setRouteId(int routeId) {
        this.routeId = routeId;
    }

    public Double getLatitude() {
        return latitude;
    }

    /**
     * The Double is unboxed on assignment, so passing null throws NullPointerException.
     */
    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    /**
     * Multiplies by one million and truncates toward zero: 12.5 becomes 12500000 and -12.75
     * becomes -12750000. Any latitude or longitude fits in an int, since 180 degrees scales to
     * 180000000.
     */
    public int getLatitudeE6() {
        return (int) (latitude * 1E6);
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public int getLongitudeE6() {
        return (int) (longitude * 1E6);
    }

    public Double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    /**
     * Same scaling for altitude, but the cast clamps values beyond the int range, so any altitude
     * above 2147.483647 yields Integer.MAX_VALUE.
     */
    public int getAltitudeE6() {
        return (int) (altitude * 1E6);
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Passes only the two points' latitudes and longitudes to LocationUtils.calculateDistance, so
     * altitude does not enter the result; a null otherLocation throws NullPointerException.
     */
    public double distance(Location otherLocation) {
        return LocationUtils.calculateDistance(this.latitude, this.longitude, otherLocation.getLatitude(), otherLocation.getLongitude());
    }
}
