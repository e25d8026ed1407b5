package de.ixbenia.model.route;

import android.content.Context;
import android.util.Log;

import de.ixbenia.R;
import de.ixbenia.annotations.JSONElement;
import de.ixbenia.model.Horse;
import de.ixbenia.model.Location;
import de.ixbenia.model.manager.HorseManager;
import de.ixbenia.model.manager.RouteManager;
import de.ixbenia.model.manager.UserManager;
import de.ixbenia.model.user.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

/**
 * A ride: its points, the figures recorded or calculated for it (metres, seconds, km/h) and what
 * the rider entered. Recorded routes belong to a user; imported and downloaded ones carry userId
 * -1, routes of the route portal (GPSies) a download link.
 */
public class Route {

    private static final String TAG = "Route";

    /**
     * Points closer than this to the previous kept point are dropped by reduceShape, in metres.
     */
    private static final float MIN_POINT_DISTANCE = 3f;

    public static String TABLE = "route";

    public static String KEY_ID = "id";
    /**
     * The server id column; -1 while the route is not on the server.
     */
    public static String KEY_ROUTE_ID = "routeId";
    public static String KEY_ROUTE_UUID = "uuid";
    public static String KEY_USER_ID = "userId";
    public static String KEY_ROUTE_HORSE_ID = "horseId";
    public static String KEY_ROUTE_TITLE = "title";
    public static String KEY_ROUTE_DESCRIPTION = "description";
    public static String KEY_ROUTE_DISTANCE = "distance";
    public static String KEY_ROUTE_DURATION = "duration";
    public static String KEY_ROUTE_GROUND_CONDITION = "groundCondition";
    public static String KEY_ROUTE_CONDITION = "routeCondition";
    public static String KEY_ROUTE_TYPE = "routeType";
    public static String KEY_ROUTE_RATING = "rating";
    public static String KEY_ROUTE_IS_FINISHED = "isFinished";
    public static String KEY_ROUTE_IS_SYNCED = "isSynced";
    public static String KEY_ROUTE_IS_DELETED = "isDeleted";
    public static String KEY_ROUTE_CREATED = "created";
    public static String KEY_ROUTE_PINKRIBBON = "pinkRibbonShare";
    public static String KEY_ROUTE_PAUSES = "pausesTotal";
    public static String KEY_ROUTE_PAUSES_DISTANCE = "pausesDistanceTotal";
    public static String KEY_ROUTE_PAUSES_DURATION = "pauseDurationTotal";
    public static String KEY_ROUTE_MAXSPEED = "maxSpeed";
    public static String KEY_ROUTE_MINSPEED = "minSpeed";

    /**
     * Local row id, kept apart from routeId, the server id read from JSON "id".
     */
    private int id;

    @JSONElement(key = "id")
    private int routeId = -1;

    @JSONElement(key = "uuid")
    private String uuid;

    private int userId;

    /**
     * -1 is "unset" for horse, conditions, type and rating; RouteManager stores it as NULL.
     */
    @JSONElement(key = "horse_id")
    private int horseId = -1;

    @JSONElement(key = "title")
    private String title;

    @JSONElement(key = "description")
    private String description;

    /**
     * Metres.
     */
    @JSONElement(key = "distance")
    private float distance = 0;

    /**
     * Riding time in seconds, pauses not included.
     */
    @JSONElement(key = "duration")
    private long duration = 0;

    /**
     * Indexes into the string arrays route_ground_condition, route_condition and route_type, whose
     * first entry stands for "no value" (-1).
     */
    @JSONElement(key = "ground_condition")
    private int groundCondition = -1;

    @JSONElement(key = "route_condition")
    private int routeCondition = -1;

    @JSONElement(key = "route_type")
    private int routeType = -1;

    @JSONElement(key = "rating")
    private int rating = -1;

    /**
     * Text in the form "yyyy-MM-dd HH:mm:ss", local time.
     */
    @JSONElement(key = "created")
    private String created;

    @JSONElement(key = "marked_pinkribbon")
    private boolean pinkRibbonShare = false;

    private boolean finished = false;
    private boolean synced = false;
    private boolean isDeleted = false;

    private int pausesTotal = 0;
    /**
     * Metres between the places where pauses began and ended, and their seconds.
     */
    private float pausesDistanceTotal = 0;
    private int pauseDurationTotal = 0;

    /**
     * km/h between two recorded points.
     */
    private float maxSpeed = 0;
    private float minSpeed = 0;

    // Not stored: recorded altitudes in metres, the descent as a negative sum
    private double startAltitude;
    private double endAltitude;
    private double altitudeAscent = 0;
    private double altitudeDescent = 0;

    private List<Location> locations;

    private android.location.Location startingPoint;
    private android.location.Location endPoint;

    /**
     * Start of the pause in progress (ms), 0 when there is none, and where it began.
     */
    private long pauseStartTime = 0;
    private android.location.Location pauseStartLocation;

    /**
     * Metres from the user's position to the start, as last shown in a list.
     */
    private float awayFrom;

    // Route portal (GPSies) routes
    private String downloadLink;
    /**
     * 0 for a round course that ends where it starts, -1 when unknown.
     */
    private int courseType = -1;
    private List<String> trackRoad = new ArrayList<>();
    private List<String> trackCharacter = new ArrayList<>();
    private List<String> trackRoadbed = new ArrayList<>();

    public Route() {
    }

    public int getDBId() {
        return id;
    }

    public void setDBId(int id) {
        this.id = id;
    }

    public int getId() {
        return routeId;
    }

    public void setId(int routeId) {
        this.routeId = routeId;
    }

    public String getUUID() {
        return uuid;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public User getUser() {
        return UserManager.findById(userId);
    }

    public int getHorseId() {
        return horseId;
    }

    public void setHorseId(int horseId) {
        this.horseId = horseId;
    }

    /**
     * The horse ridden, or null when none is set or it is not among the loaded horses.
     */
    public Horse getHorse() {
        if (horseId == -1) {
            return null;
        }
        return HorseManager.findById(horseId);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getGroundCondition() {
        return groundCondition;
    }

    public void setGroundCondition(int groundCondition) {
        this.groundCondition = groundCondition;
    }

    public String getGroundConditionAsString(Context context) {
        return getArrayEntry(context, R.array.route_ground_condition, groundCondition);
    }

    public int getRouteCondition() {
        return routeCondition;
    }

    public void setRouteCondition(int routeCondition) {
        this.routeCondition = routeCondition;
    }

    public String getRouteConditionAsString(Context context) {
        return getArrayEntry(context, R.array.route_condition, routeCondition);
    }

    public int getRouteType() {
        return routeType;
    }

    public void setRouteType(int routeType) {
        this.routeType = routeType;
    }

    public String getRouteTypeAsString(Context context) {
        return getArrayEntry(context, R.array.route_type, routeType);
    }

    /**
     * The array's first entry is the "no value" choice of the selection dialogs, so value v is at
     * v + 1; unset (-1) and unknown values give an empty string.
     */
    private static String getArrayEntry(Context context, int arrayId, int value) {
        String[] entries = context.getResources().getStringArray(arrayId);
        // E.g. a 4-entry array holds values 0 to 2; value 3 would need index 4 and gives "".
        if (value < 0 || value + 1 >= entries.length) {
            return "";
        }
        return entries[value + 1];
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setCreated(Date created) {
        // Same pattern as getCreatedAsDate, in the default time zone, so the text is local time.
        this.created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(created);
    }

    /**
     * The created text as date; the current time when it is missing or cannot be parsed.
     */
    public Date getCreatedAsDate() {
        if (created != null) {
            try {
                // Written with the same pattern by setCreated(Date), so such a value reads back to
                // the second.
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(created);
            } catch (ParseException e) {
                Log.e(TAG, e.toString());
            }
        }
        // A missing or unreadable date cannot be told apart from the present moment.
        return new Date();
    }

    public boolean isPinkRibbonShare() {
        return pinkRibbonShare;
    }

    public void setPinkRibbonShare(boolean pinkRibbonShare) {
        this.pinkRibbonShare = pinkRibbonShare;
    }

    public int getPausesTotal() {
        return pausesTotal;
    }

    public void setPausesTotal(int pausesTotal) {
        this.pausesTotal = pausesTotal;
    }

    public float getPausesDistanceTotal() {
        return pausesDistanceTotal;
    }

    public void setPausesDistanceTotal(float pausesDistanceTotal) {
        this.pausesDistanceTotal = pausesDistanceTotal;
    }

    public int getPauseDurationTotal() {
        return pauseDurationTotal;
    }

    public void setPauseDurationTotal(int pauseDurationTotal) {
        this.pauseDurationTotal = pauseDurationTotal;
    }

    public float getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(float maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public float getMinSpeed() {
        return minSpeed;
    }

    public void setMinSpeed(float minSpeed) {
        this.minSpeed = minSpeed;
    }

    public void setStartAltitude(double startAltitude) {
        this.startAltitude = startAltitude;
    }

    public void setEndAltitude(double endAltitude) {
        this.endAltitude = endAltitude;
    }

    public double getAltitudeAscent() {
        return altitudeAscent;
    }

    public void setAltitudeAscent(double altitudeAscent) {
        this.altitudeAscent = altitudeAscent;
    }

    public double getAltitudeDescent() {
        return altitudeDescent;
    }

    public void setAltitudeDescent(double altitudeDescent) {
        this.altitudeDescent = altitudeDescent;
    }

    /**
     * The points in order; an empty list while none are loaded.
     */
    public List<Location> getLocations() {
        if (locations == null) {
            // Created on first use; the returned list is the route's own, so appending to it
            // changes the route.
            locations = new ArrayList<>();
        }
        return locations;
    }

    /**
     * null drops the loaded points, e.g. to free memory after an upload.
     */
    public void setLocations(List<Location> locations) {
        this.locations = locations;
    }

    public int getLocationsCount() {
        return locations == null ? 0 : locations.size();
    }

    /**
     * Appends a point. With the previous point's time, the speed between both updates the maximum
     * and minimum speed; the distance is kept by the caller (RouteTracking) or postCalculateStats.
     */
    public void addLocation(Location location) {
        List<Location> points = getLocations();
        // The first point has no predecessor, so it adds no speed.
        if (points.size() > 0) {
            updateSpeeds(speedBetween(points.get(points.size() - 1), location));
        }
        points.add(location);
    }

    private void updateSpeeds(float speed) {
        // Zero speeds, from no time span or no movement, are ignored, so minSpeed is the slowest
        // moving speed, not 0.
        if (speed <= 0) {
            return;
        }
        if (speed > maxSpeed) {
            maxSpeed = speed;
        }
        // minSpeed 0 means no speed yet, so the first positive speed always sets it.
        if (minSpeed == 0 || speed < minSpeed) {
            minSpeed = speed;
        }
    }

    public Location getStartLocation() {
        return getLocationsCount() > 0 ? locations.get(0) : null;
    }

    public Location getEndLocation() {
        return getLocationsCount() > 0 ? locations.get(locations.size() - 1) : null;
    }

    /**
     * Where the route starts: as set by RouteManager, else the first point; null without points.
     */
    public android.location.Location getStartingPoint() {
        // Without a set start point, the first point is converted anew on each call and not
        // stored.
        if (startingPoint == null && getStartLocation() != null) {
            return Location.toAndroidLocation(getStartLocation());
        }
        return startingPoint;
    }

    public void setStartingPoint(android.location.Location startingPoint) {
        this.startingPoint = startingPoint;
    }

    public void setEndPoint(android.location.Location endPoint) {
        this.endPoint = endPoint;
    }

    /**
     * The area of all points, or null without points.
     */
    public BoundingBox getBoundingBox() {
        if (getLocationsCount() == 0) {
            return null;
        }
        List<GeoPoint> points = new ArrayList<>();
        for (Location location : locations) {
            points.add(Location.toOSMLocation(location));
        }
        return BoundingBox.fromGeoPoints(points);
    }

    /**
     * Speed in km/h from one point to the next by their times; 0 without a time span.
     */
    private static float speedBetween(Location from, Location to) {
        long millis = to.getTimestamp() - from.getTimestamp();
        // A timestamp of 0 or less means the point has no time; equal or reversed times give 0
        // instead of an infinite or negative speed.
        if (from.getTimestamp() <= 0 || millis <= 0) {
            return 0;
        }
        float[] metres = new float[1];
        android.location.Location.distanceBetween(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude(), metres);
        // m/s to km/h: 50 m in 10 000 ms is 5 m/s, which times 3.6 is 18 km/h.
        return metres[0] / (millis / 1000f) * 3.6f;
    }

    /**
     * km/h between the last two points.
     */
    public double getCurrentSpeed() {
        // With fewer than two points the index is 0 or -1, and the speed is 0.
        return getCurrentSpeedAtIndex(getLocationsCount() - 1);
    }

    /**
     * km/h from the point before index to the point at index; 0 for the first point.
     */
    public double getCurrentSpeedAtIndex(int index) {
        if (index <= 0 || index >= getLocationsCount()) {
            return 0;
        }
        return speedBetween(locations.get(index - 1), locations.get(index));
    }

    /**
     * Minutes per kilometre at the current speed; 0 while standing.
     */
    public double getCurrentTempo() {
        double speed = getCurrentSpeed();
        // E.g. 12 km/h gives 60 / 12 = 5 minutes per km.
        return speed > 0 ? 60 / speed : 0;
    }

    /**
     * Starts a pause at the given place (may be null). It is counted when it ends.
     */
    public void startPause(android.location.Location location) {
        // Calling this again before stopPause restarts the pause, and the earlier start is lost.
        pauseStartTime = System.currentTimeMillis();
        pauseStartLocation = location;
    }

    /**
     * Ends the pause in progress and adds it to the totals.
     *
     * @return metres between where the pause began and the given place, 0 if either is unknown
     */
    public float stopPause(android.location.Location location) {
        // Without a pause in progress nothing is counted, so a second stopPause returns 0.
        if (pauseStartTime == 0) {
            return 0;
        }
        float pauseDistance = 0;
        if (pauseStartLocation != null && location != null) {
            pauseDistance = pauseStartLocation.distanceTo(location);
        }
        // The duration is read before pauseStartTime is reset, because getCurrentPauseDuration
        // returns 0 afterwards.
        pauseDurationTotal += getCurrentPauseDuration();
        pausesTotal++;
        pausesDistanceTotal += pauseDistance;
        pauseStartTime = 0;
        pauseStartLocation = null;
        return pauseDistance;
    }

    /**
     * Seconds of the pause in progress, 0 when there is none.
     */
    public int getCurrentPauseDuration() {
        if (pauseStartTime == 0) {
            return 0;
        }
        // Whole seconds, truncated: 1999 ms count as 1.
        return (int) ((System.currentTimeMillis() - pauseStartTime) / 1000);
    }

    /**
     * Calculates distance, duration, altitudes, speeds and start and end point from the points,
     * for routes that were not recorded (imports).
     */
    public void postCalculateStats() {
        // Without points, every figure keeps its previous value.
        if (getLocationsCount() == 0) {
            return;
        }
        float totalDistance = 0;
        double ascent = 0;
        double descent = 0;
        // Speeds are reset, so a second call does not mix in earlier values.
        maxSpeed = 0;
        minSpeed = 0;
        float[] metres = new float[1];
        for (int i = 1; i < locations.size(); i++) {
            Location from = locations.get(i - 1);
            Location to = locations.get(i);
            android.location.Location.distanceBetween(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude(), metres);
            totalDistance += metres[0];
            // The descent is summed as a negative value: 100 m to 95 m adds -5; equal altitudes
            // add 0.
            double altitudeDelta = to.getAltitude() - from.getAltitude();
            if (altitudeDelta > 0) {
                ascent += altitudeDelta;
            } else {
                descent += altitudeDelta;
            }
            updateSpeeds(speedBetween(from, to));
        }
        distance = totalDistance;
        altitudeAscent = ascent;
        altitudeDescent = descent;

        Location start = getStartLocation();
        Location end = getEndLocation();
        // Without valid timestamps, or when the last is not later than the first, the duration
        // keeps its previous value.
        if (start.getTimestamp() > 0 && end.getTimestamp() > start.getTimestamp()) {
            duration = (end.getTimestamp() - start.getTimestamp()) / 1000;
        }
        // With a single point, start and end are the same and the distance is 0.
        startAltitude = start.getAltitude();
        endAltitude = end.getAltitude();
        startingPoint = Location.toAndroidLocation(start);
        endPoint = Location.toAndroidLocation(end);
    }

    /**
     * Thins out the recorded points: a point closer than 3 m to the previous kept one is dropped;
     * the first and last point stay. When points were dropped, the rest are numbered anew and
     * marked unsaved, so RouteManager.saveRouteLocations writes them all again.
     *
     * @return true if points were dropped
     */
    public boolean reduceShape() {
        // With fewer than three points, nothing lies between the first and last to drop.
        if (getLocationsCount() < 3) {
            return false;
        }
        List<Location> kept = new ArrayList<>();
        kept.add(locations.get(0));
        for (int i = 1; i < locations.size() - 1; i++) {
            // Measured from the last kept point, not the previous raw one, so 1 m steps still keep
            // a point about every 3 m.
            Location last = kept.get(kept.size() - 1);
            float[] metres = new float[1];
            android.location.Location.distanceBetween(last.getLatitude(), last.getLongitude(),
                    locations.get(i).getLatitude(), locations.get(i).getLongitude(), metres);
            if (metres[0] >= MIN_POINT_DISTANCE) {
                kept.add(locations.get(i));
            }
        }
        // The last point stays even when it is closer than 3 m to the point before it.
        kept.add(locations.get(locations.size() - 1));
        // Nothing dropped: the points, their ids and their order stay as they were.
        if (kept.size() == locations.size()) {
            return false;
        }
        for (int i = 0; i < kept.size(); i++) {
            Location location = kept.get(i);
            // DB id 0 marks the point as unsaved for saveToDB.
            location.setDBId(0);
            location.setRouteId(id);
            location.setOrder(i);
        }
        locations = kept;
        return true;
    }

    /**
     * Stores the route (insert or update) and the points not stored yet, numbered by their
     * position.
     */
    public void saveToDB() {
        // The route is saved first; the points then take the route's local id as it stands after
        // saving.
        RouteManager.save(this);
        List<Location> points = new ArrayList<>(getLocations());
        for (int i = 0; i < points.size(); i++) {
            Location location = points.get(i);
            // Only points with DB id 0 are written; stored points keep their id and order.
            if (location.getDBId() == 0) {
                location.setRouteId(id);
                location.setOrder(i);
                RouteManager.saveLocation(location);
            }
        }
    }

    /**
     * Stores the route with its points and adds it to RouteManager's routes.
     */
    public void saveAndRegister() {
        saveToDB();
        RouteManager.saveTrackedRoute(this);
    }

    /**
     * Removes the route and its points from the database and RouteManager's lists.
     */
    public void deleteFromDB() {
        RouteManager.deleteRoute(this);
    }

    /**
     * Loads the stored points if none are loaded.
     */
    public void loadLocalLocations() {
        RouteManager.loadRouteLocations(this, null, true);
    }

    public void setAwayFrom(float awayFrom) {
        this.awayFrom = awayFrom;
    }

    public String getDownloadLink() {
        return downloadLink;
    }

    public void setDownloadLink(String downloadLink) {
        this.downloadLink = downloadLink;
    }

    /**
     * Routes of the route portal come with a download link and its track descriptions.
     */
    public boolean isGPSRoute() {
        // Any non-null link, even an empty one, makes this a portal route.
        return downloadLink != null;
    }

    public int getCourseType() {
        return courseType;
    }

    public void setCourseType(int courseType) {
        this.courseType = courseType;
    }

    public List<String> getTrackRoad() {
        return trackRoad;
    }

    public void setTrackRoad(List<String> trackRoad) {
        this.trackRoad = trackRoad;
    }

    public List<String> getTrackCharacter() {
        return trackCharacter;
    }

    public void setTrackCharacter(List<String> trackCharacter) {
        this.trackCharacter = trackCharacter;
    }

    public List<String> getTrackRoadbed() {
        return trackRoadbed;
    }

    public void setTrackRoadbed(List<String> trackRoadbed) {
        this.trackRoadbed = trackRoadbed;
    }
}
