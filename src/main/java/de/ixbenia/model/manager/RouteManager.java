/*
 * Keeps the app's routes in static in-memory lists and mirrors them to a local SQLite route table
 * and location table, where -1 or null in a Route field is stored as a NULL column. The main
 * `routes` list holds rows whose userId is not -1 and backs most lookups; rows with userId -1 are
 * read into a separate downloaded list. The network methods send requests with Basic credentials
 * built from the current user's e-mail address and password. Their results are written into the
 * database and reported to an optional Handler through Message.what codes 200, 400 or 500. `sync`
 * ties these together: it uploads or deletes pending finished routes, fetches the server's list,
 * merges it into the table and reloads `routes` when that fetch returns 200. All state is static
 * and shared, and no method here takes a lock.
 */
package de.ixbenia.model.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.OkHttpResponseListener;

import de.dravavio.databasehelper.Database;
import de.ixbenia.IxbeNia;
import de.ixbenia.model.Location;
import de.ixbenia.model.route.Route;
import de.ixbenia.model.user.User;
import de.ixbenia.utils.JSONMapper;
import de.ixbenia.utils.LocationManager.LocationSortComparator;
import de.ixbenia.utils.RouteSortComparator;
import de.ixbenia.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.apache.commons.lang3.time.DateUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteManager {
    private static final String TAG = "RouteManager";
    /**
     * Filled by loadRoutes from rows whose userId is not -1, newest `created` first. Routes added
     * through add or saveTrackedRoute are appended at the end. Every in-memory lookup below reads
     * this list.
     */
    private static List<Route> routes = new ArrayList<>();
    /**
     * Assigned from outside through setGPSiesRoutes and addGPSiesRoutes. clearGPSiesRoutes sets it
     * to null, which is why getGPSiesRouteByIndex checks it for null.
     */
    private static List<Route> gpsiesRoutes = new ArrayList<>();
    /**
     * Rebuilt by getDownloadedRoutes from rows with userId -1. That method returns this same list
     * object, so a caller's reference is emptied and refilled on each later call.
     */
    private static List<Route> downloadedRoutes = new ArrayList<>();
    private static Route selectedRoute = null;

    /**
     * JSON keys used both when reading server responses and when building the upload body, which
     * has the shape {"Route": {..., "Location": [...], "User": {"id": ...}}}.
     */
    private static final String OBJECT_KEY_USER = "User";
    private static final String ATTRIBUTE_KEY_USER_ID = "id";
    private static final String OBJECT_KEY_ROUTE = "Route";
    private static final String OBJECT_KEY_LOCATION = "Location";

    /**
     * Friends' routes collected page by page. loadedFriendRoutesPages holds the page numbers whose
     * routes were added, so loadFriendsRoutes skips a page it already has unless forced.
     * addFriendsRoutes writes these fields and clearFriendsRoutes resets them.
     */
    private static List<Route> friendsRoutes = new ArrayList<>();
    private static int lastLoadedFriendRoutesPage = 0;
    private static Set<Integer> loadedFriendRoutesPages = new HashSet<>();

    /**
     * Replaced as a whole by setStatisticRoutes. removeRoute also takes routes out of it.
     */
    private static List<Route> statisticRoutes = new ArrayList<>();

    /**
     * Returns the live list, not a copy.
     */
    public static List<Route> getStatisticRoutes() {
        return statisticRoutes;
    }

    /**
     * The caller's list is sorted in place with RouteSortComparator and then stored as the same
     * object, so the caller sees the new order too.
     */
    public static void setStatisticRoutes(List<Route> routes) {
        // we need to sort this, too
        Collections.sort(routes, new RouteSortComparator());
        RouteManager.statisticRoutes = routes;
    }

    /**
     * Counts rows in the database directly, not in the in-memory list, so the result is correct
     * before loadRoutes has run. Rows with userId -1 are left out. For example, three rows with
     * userId 5 and two with userId -1 give a count of 3, which returns true.
     */
    public static boolean hasRoutes() {
        Database database = IxbeNia.getDatabase();
        Cursor res = database.query("SELECT COUNT(*) FROM " + Route.TABLE + " WHERE NOT userId = -1");
        if (res != null) {
            try {
                // COUNT(*) returns one row even on an empty table, so in practice this branch
                // always runs. The count itself decides the result.
                if (res.getCount() > 0) {
                    res.moveToFirst();
                    return res.getInt(0) > 0;
                }
            } finally {
                res.close();
            }
        }
        return false;
    }

    /**
     * Builds a Route from the cursor's current row. The caller must have positioned the cursor,
     * and it keeps ownership of the cursor. Horse id, rating, distance and duration are read
     * without a NULL check. The nullable category columns are handled below.
     */
    private static Route inflateCursor(Cursor res) {
        Route route = new Route();
        route.setDBId(res.getInt(res.getColumnIndex(Route.KEY_ID)));
        route.setId(res.getInt(res.getColumnIndex(Route.KEY_ROUTE_ID)));
        route.setUUID(res.getString(res.getColumnIndex(Route.KEY_ROUTE_UUID)));
        route.setUserId(res.getInt(res.getColumnIndex(Route.KEY_USER_ID)));
        route.setHorseId(res.getInt(res.getColumnIndex(Route.KEY_ROUTE_HORSE_ID)));
        route.setTitle(res.getString(res.getColumnIndex(Route.KEY_ROUTE_TITLE)));
        route.setDescription(res.getString(res.getColumnIndex(Route.KEY_ROUTE_DESCRIPTION)));
        route.setDistance(res.getFloat(res.getColumnIndex(Route.KEY_ROUTE_DISTANCE)));
        route.setDuration(res.getInt(res.getColumnIndex(Route.KEY_ROUTE_DURATION)));
        // NULL in the ground condition, route condition and route type columns becomes -1, the
        // same marker that save and update turn back into NULL.
        if (res.isNull(res.getColumnIndex(Route.KEY_ROUTE_GROUND_CONDITION))) {
            route.setGroundCondition(-1);
        } else {
            route.setGroundCondition(res.getInt(res.getColumnIndex(Route.KEY_ROUTE_GROUND_CONDITION)));
        }
        if (res.isNull(res.getColumnIndex(Route.KEY_ROUTE_CONDITION))) {
            route.setRouteCondition(-1);
        } else {
            route.setRouteCondition(res.getInt(res.getColumnIndex(Route.KEY_ROUTE_CONDITION)));
        }
        if (res.isNull(res.getColumnIndex(Route.KEY_ROUTE_TYPE))) {
            route.setRouteType(-1);
        } else {
            route.setRouteType(res.getInt(res.getColumnIndex(Route.KEY_ROUTE_TYPE)));
        }
        route.setRating(res.getInt(res.getColumnIndex(Route.KEY_ROUTE_RATING)));
        // Flags are stored as 0 or 1, and only exactly 1 reads as true.
        route.setFinished(res.getInt(res.getColumnIndex(Route.KEY_ROUTE_IS_FINISHED)) == 1);
        route.setSynced(res.getInt(res.getColumnIndex(Route.KEY_ROUTE_IS_SYNCED)) == 1);
        route.setIsDeleted(res.getInt(res.getColumnIndex(Route.KEY_ROUTE_IS_DELETED)) == 1);
        route.setCreated(res.getString(res.getColumnIndex(Route.KEY_ROUTE_CREATED)));
        // A NULL here reads as false rather than -1.
        if (res.isNull(res.getColumnIndex(Route.KEY_ROUTE_PINKRIBBON))) {
            route.setPinkRibbonShare(false);
        } else {
            route.setPinkRibbonShare(res.getInt(res.getColumnIndex(Route.KEY_ROUTE_PINKRIBBON)) == 1);
        }
        // NULL in the pause and speed columns becomes 0, not -1, so these fields have no "unset"
        // marker after loading.
        if (res.isNull(res.getColumnIndex(Route.KEY_ROUTE_PAUSES))) {
            route.setPausesTotal(0);
        } else {
            route.setPausesTotal(res.getInt(res.getColumnIndex(Route.KEY_ROUTE_PAUSES)));
        }
        if (res.isNull(res.getColumnIndex(Route.KEY_ROUTE_PAUSES_DISTANCE))) {
            route.setPausesDistanceTotal(0);
        } else {
            route.setPausesDistanceTotal(res.getFloat(res.getColumnIndex(Route.KEY_ROUTE_PAUSES_DISTANCE)));
        }
        if (res.isNull(res.getColumnIndex(Route.KEY_ROUTE_PAUSES_DURATION))) {
            route.setPauseDurationTotal(0);
        } else {
            route.setPauseDurationTotal(res.getInt(res.getColumnIndex(Route.KEY_ROUTE_PAUSES_DURATION)));
        }
        if (res.isNull(res.getColumnIndex(Route.KEY_ROUTE_MAXSPEED))) {
            route.setMaxSpeed(0);
        } else {
            route.setMaxSpeed(res.getFloat(res.getColumnIndex(Route.KEY_ROUTE_MAXSPEED)));
        }
        if (res.isNull(res.getColumnIndex(Route.KEY_ROUTE_MINSPEED))) {
            route.setMinSpeed(0);
        } else {
            route.setMinSpeed(res.getFloat(res.getColumnIndex(Route.KEY_ROUTE_MINSPEED)));
        }
        return route;
    }

    /**
     * Inserts a new row, or delegates to update when the route already has a row. Fields holding
     * -1 (and null strings) are written as NULL. The pause, speed and flag fields are always
     * written as values. Returns the row id. SQLiteDatabase.insert returns -1 when the insert
     * fails, and that -1 is then stored on the route too.
     */
    public static long save(Route route) {
        SQLiteDatabase db = IxbeNia.getDatabase().getWriteabledatabase();
        ContentValues values = new ContentValues();
        // DBId 0 marks a route that has never been inserted. Any other value, including -1, is
        // treated as an existing row and updated.
        if (route.getDBId() != 0) {
            update(route);
            return route.getDBId();
        }

        values.put(Route.KEY_ROUTE_ID, route.getId());
        values.put(Route.KEY_ROUTE_UUID, route.getUUID());
        values.put(Route.KEY_USER_ID, route.getUserId());
        // -1 means "no horse" in memory and becomes a NULL column. Example: horseId -1 is stored
        // as NULL, and horseId 3 is stored as 3.
        if (route.getHorseId() == -1) {
            values.putNull(Route.KEY_ROUTE_HORSE_ID);
        } else {
            values.put(Route.KEY_ROUTE_HORSE_ID, route.getHorseId());
        }

        if (route.getTitle() == null) {
            values.putNull(Route.KEY_ROUTE_TITLE);
        } else {
            values.put(Route.KEY_ROUTE_TITLE, route.getTitle());
        }
        if (route.getDescription() == null) {
            values.putNull(Route.KEY_ROUTE_DESCRIPTION);
        } else {
            values.put(Route.KEY_ROUTE_DESCRIPTION, route.getDescription());
        }
        // Distance is compared with -1 as a number, so only exactly -1.0 becomes NULL. 0 is stored
        // as 0.
        if (route.getDistance() == -1) {
            values.putNull(Route.KEY_ROUTE_DISTANCE);
        } else {
            values.put(Route.KEY_ROUTE_DISTANCE, route.getDistance());
        }
        // Duration is compared with the long literal -1 and is stored as NULL in that case.
        if (route.getDuration() == -1l) {
            values.putNull(Route.KEY_ROUTE_DURATION);
        } else {
            values.put(Route.KEY_ROUTE_DURATION, route.getDuration());
        }
        if (route.getGroundCondition() == -1) {
            values.putNull(Route.KEY_ROUTE_GROUND_CONDITION);
        } else {
            values.put(Route.KEY_ROUTE_GROUND_CONDITION, route.getGroundCondition());
        }
        if (route.getRouteCondition() == -1) {
            values.putNull(Route.KEY_ROUTE_CONDITION);
        } else {
            values.put(Route.KEY_ROUTE_CONDITION, route.getRouteCondition());
        }
        if (route.getRouteType() == -1) {
            values.putNull(Route.KEY_ROUTE_TYPE);
        } else {
            values.put(Route.KEY_ROUTE_TYPE, route.getRouteType());
        }
        if (route.getRating() == -1) {
            values.putNull(Route.KEY_ROUTE_RATING);
        } else {
            values.put(Route.KEY_ROUTE_RATING, route.getRating());
        }
        // The booleans become 0 or 1, matching the `== 1` reads in inflateCursor.
        values.put(Route.KEY_ROUTE_IS_FINISHED, route.isFinished() ? 1 : 0);
        values.put(Route.KEY_ROUTE_IS_SYNCED, route.isSynced() ? 1 : 0);
        values.put(Route.KEY_ROUTE_IS_DELETED, route.isDeleted() ? 1 : 0);
        values.put(Route.KEY_ROUTE_CREATED, route.getCreated());
        values.put(Route.KEY_ROUTE_PINKRIBBON, route.isPinkRibbonShare() ? 1 : 0);
        values.put(Route.KEY_ROUTE_PAUSES, route.getPausesTotal());
        values.put(Route.KEY_ROUTE_PAUSES_DISTANCE, route.getPausesDistanceTotal());
        values.put(Route.KEY_ROUTE_PAUSES_DURATION, route.getPauseDurationTotal());
        values.put(Route.KEY_ROUTE_MAXSPEED, route.getMaxSpeed());
        values.put(Route.KEY_ROUTE_MINSPEED, route.getMinSpeed());
        long newId = db.insert(Route.TABLE, null, values);

        // Storing the new row id makes a later save of the same object go through update instead
        // of inserting a duplicate. The long id is cast to int, so a row id beyond
        // Integer.MAX_VALUE would not fit.
        route.setDBId((int) newId);

        return newId;
    }

    /**
     * Writes a row that is not tied to a registered user. userId is always -1 and horse id is
     * NULL. The finished, synced, pink-ribbon, pause and speed columns get fixed values whatever
     * the route holds. Only the database row gets userId -1; the Route object keeps its own
     * userId. Rows written here are the ones getDownloadedRoutes reads back. An already-saved
     * route is updated with its own values instead.
     */
    public static long saveLocalRoute(Route route) {
        SQLiteDatabase db = IxbeNia.getDatabase().getWriteabledatabase();
        ContentValues values = new ContentValues();
        if (route.getDBId() != 0) {
            update(route);
            return route.getDBId();
        }

        values.put(Route.KEY_ROUTE_UUID, route.getUUID());
        values.put(Route.KEY_USER_ID, -1); // -1 => not associated with a registered user. Local DB record.

        // Server id 0 is stored as -1, the value uploadRouteToServer and deleteRouteFromServer
        // treat as "no server id". Example: a new Route with id 0 gets routeId -1, and one with id
        // 17 keeps 17.
        if (route.getId() == 0) {
            values.put(Route.KEY_ROUTE_ID, -1);
        } else {
            values.put(Route.KEY_ROUTE_ID, route.getId());
        }
        values.putNull(Route.KEY_ROUTE_HORSE_ID);
        if (route.getTitle() == null) {
            values.putNull(Route.KEY_ROUTE_TITLE);
        } else {
            values.put(Route.KEY_ROUTE_TITLE, route.getTitle());
        }
        if (route.getDescription() == null) {
            values.putNull(Route.KEY_ROUTE_DESCRIPTION);
        } else {
            values.put(Route.KEY_ROUTE_DESCRIPTION, route.getDescription());
        }
        if (route.getDistance() == -1) {
            values.putNull(Route.KEY_ROUTE_DISTANCE);
        } else {
            values.put(Route.KEY_ROUTE_DISTANCE, route.getDistance());
        }
        if (route.getDuration() == -1l) {
            values.putNull(Route.KEY_ROUTE_DURATION);
        } else {
            values.put(Route.KEY_ROUTE_DURATION, route.getDuration());
        }
        if (route.getGroundCondition() == -1) {
            values.putNull(Route.KEY_ROUTE_GROUND_CONDITION);
        } else {
            values.put(Route.KEY_ROUTE_GROUND_CONDITION, route.getGroundCondition());
        }
        if (route.getRouteCondition() == -1) {
            values.putNull(Route.KEY_ROUTE_CONDITION);
        } else {
            values.put(Route.KEY_ROUTE_CONDITION, route.getRouteCondition());
        }
        if (route.getRouteType() == -1) {
            values.putNull(Route.KEY_ROUTE_TYPE);
        } else {
            values.put(Route.KEY_ROUTE_TYPE, route.getRouteType());
        }
        if (route.getRating() == -1) {
            values.putNull(Route.KEY_ROUTE_RATING);
        } else {
            values.put(Route.KEY_ROUTE_RATING, route.getRating());
        }
        // Local route which is not connected to the user via the server. So it's always finished
        // and mustn't be uploaded.
        values.put(Route.KEY_ROUTE_IS_FINISHED, 1);
        // Stored as unsynced. sync skips userId -1 routes and these rows never enter `routes`, so
        // this does not trigger an upload.
        values.put(Route.KEY_ROUTE_IS_SYNCED, 0);
        values.put(Route.KEY_ROUTE_IS_DELETED, route.isDeleted() ? 1 : 0);
        values.put(Route.KEY_ROUTE_CREATED, route.getCreated());
        values.put(Route.KEY_ROUTE_PINKRIBBON, 0);
        values.put(Route.KEY_ROUTE_PAUSES, 0);
        values.put(Route.KEY_ROUTE_PAUSES_DISTANCE, 0);
        values.put(Route.KEY_ROUTE_PAUSES_DURATION, 0);
        values.put(Route.KEY_ROUTE_MAXSPEED, 0);
        values.put(Route.KEY_ROUTE_MINSPEED, 0);
        long newId = db.insert(Route.TABLE, null, values);

        route.setDBId((int) newId);

        return newId;
    }

    /**
     * Overwrites every column of the row whose id equals the route's DBId, applying the same
     * -1-to-NULL rules as save. If no row has that id, nothing changes and no error is raised,
     * because the affected-row count is not checked.
     */
    public static void update(Route route) {
        SQLiteDatabase db = IxbeNia.getDatabase().getWriteabledatabase();
        ContentValues values = new ContentValues();
        values.put(Route.KEY_ROUTE_ID, route.getId());
        values.put(Route.KEY_ROUTE_UUID, route.getUUID());
        values.put(Route.KEY_USER_ID, route.getUserId());
        if (route.getHorseId() == -1) {
            values.putNull(Route.KEY_ROUTE_HORSE_ID);
        } else {
            values.put(Route.KEY_ROUTE_HORSE_ID, route.getHorseId());
        }
        if (route.getTitle() == null) {
            values.putNull(Route.KEY_ROUTE_TITLE);
        } else {
            values.put(Route.KEY_ROUTE_TITLE, route.getTitle());
        }
        if (route.getDescription() == null) {
            values.putNull(Route.KEY_ROUTE_DESCRIPTION);
        } else {
            values.put(Route.KEY_ROUTE_DESCRIPTION, route.getDescription());
        }
        if (route.getDistance() == -1) {
            values.putNull(Route.KEY_ROUTE_DISTANCE);
        } else {
            values.put(Route.KEY_ROUTE_DISTANCE, route.getDistance());
        }
        if (route.getDuration() == -1l) {
            values.putNull(Route.KEY_ROUTE_DURATION);
        } else {
            values.put(Route.KEY_ROUTE_DURATION, route.getDuration());
        }
        if (route.getGroundCondition() == -1) {
            values.putNull(Route.KEY_ROUTE_GROUND_CONDITION);
        } else {
            values.put(Route.KEY_ROUTE_GROUND_CONDITION, route.getGroundCondition());
        }
        if (route.getRouteCondition() == -1) {
            values.putNull(Route.KEY_ROUTE_CONDITION);
        } else {
            values.put(Route.KEY_ROUTE_CONDITION, route.getRouteCondition());
        }
        if (route.getRouteType() == -1) {
            values.putNull(Route.KEY_ROUTE_TYPE);
        } else {
            values.put(Route.KEY_ROUTE_TYPE, route.getRouteType());
        }
        if (route.getRating() == -1) {
            values.putNull(Route.KEY_ROUTE_RATING);
        } else {
            values.put(Route.KEY_ROUTE_RATING, route.getRating());
        }
        values.put(Route.KEY_ROUTE_IS_FINISHED, route.isFinished() ? 1 : 0);
        values.put(Route.KEY_ROUTE_IS_SYNCED, route.isSynced() ? 1 : 0);
        values.put(Route.KEY_ROUTE_IS_DELETED, route.isDeleted() ? 1 : 0);
        values.put(Route.KEY_ROUTE_CREATED, route.getCreated());
        values.put(Route.KEY_ROUTE_PINKRIBBON, route.isPinkRibbonShare() ? 1 : 0);
        values.put(Route.KEY_ROUTE_PAUSES, route.getPausesTotal());
        values.put(Route.KEY_ROUTE_PAUSES_DISTANCE, route.getPausesDistanceTotal());
        values.put(Route.KEY_ROUTE_PAUSES_DURATION, route.getPauseDurationTotal());
        values.put(Route.KEY_ROUTE_MINSPEED, route.getMinSpeed());
        values.put(Route.KEY_ROUTE_MAXSPEED, route.getMaxSpeed());
        db.update(Route.TABLE, values, "id=?", new String[]{String.valueOf(route.getDBId())});
    }

    /**
     * The list is cleared before querying, so if the query throws, `routes` is left empty. Rows
     * come newest `created` first, which means index 0 is the newest route. The list object is
     * reused, so references from getRoutes see the new contents.
     */
    public static void loadRoutes() {
        routes.clear();
        Cursor res = null;
        try {
            res = IxbeNia.getDatabase().query("SELECT * FROM route  WHERE NOT userId = -1 ORDER BY created DESC");
            // On an empty result getCount is 0, so the loop body never runs even though
            // moveToFirst returned false.
            res.moveToFirst();
            for (int i = 0; i < res.getCount(); i++) {
                Route route = inflateCursor(res);
                routes.add(route);
                res.moveToNext();
            }
        } finally {
            if (res != null) {
                res.close();
            }
        }
    }

    /**
     * Converts the route's first and last Location into Android locations. If either is missing,
     * the route's existing start and end points are left as they were and only an error is logged.
     */
    private static void assignStartAndEndPoint(Route route) {
        Location startLocation = route.getStartLocation();
        Location endLocation = route.getEndLocation();
        if (startLocation != null && endLocation != null) {
            route.setStartingPoint(Location.toAndroidLocation(startLocation));
            route.setEndPoint(Location.toAndroidLocation(endLocation));
        } else {
            Log.e(TAG, "Failed to assign start and endpoint of route: " + route.getDBId());
        }
    }

    /**
     * Calls update only and never inserts, so the route must already have a row (for example from
     * createRoute). contains uses Route's equals to avoid adding the same route twice.
     */
    public static void saveTrackedRoute(Route route) {
        RouteManager.update(route);
        if (!routes.contains(route)) {
            routes.add(route);
        }
    }

    /**
     * Removes the route from the in-memory lists only. The database is not touched, and the
     * friends and GPSies lists keep their entries. List.remove drops the first occurrence of the
     * route.
     */
    public static void removeRoute(Route route) {
        routes.remove(route);
        statisticRoutes.remove(route);
        // TODO: read only... but to avoid double records
        statisticRoutes.remove(route);
        downloadedRoutes.remove(route);
    }

    /**
     * Looks only at the last element and returns it when its finished flag equals the argument,
     * otherwise null. Example: for [A finished, B unfinished], getLastRoute(false) returns B and
     * getLastRoute(true) returns null, even though A is finished.
     */
    public static Route getLastRoute(boolean finished) {
        if (routes.size() > 0) {
            Route lastRoute = routes.get(routes.size() - 1);
            if (lastRoute.isFinished() == finished) {
                return lastRoute;
            }
        }
        return null;
    }

    /**
     * Scans from the end of the list toward the start and returns the first unfinished route
     * found. Right after loadRoutes that is the oldest unfinished route by `created`; routes
     * appended later come first.
     */
    public static Route getLastUnfinishedRoute() {
        if (routes.size() > 0) {
            for (int i = routes.size() - 1; i >= 0; i--) {
                Route route = routes.get(i);
                if (!route.isFinished()) {
                    return route;
                }
            }
        }
        return null;
    }

    /**
     * Filters the in-memory list, so loadRoutes must have run. Keeps routes that are finished, not
     * deleted and on the same calendar day as `date`, compared with Commons Lang
     * DateUtils.isSameDay, which throws IllegalArgumentException for a null date. The result is a
     * new list sorted with RouteSortComparator.
     */
    public static List<Route> getFinishedRoutesByDate(Date date) {
        List<Route> matches = new ArrayList<>();
        for (Route route : routes) {
            if (route.isFinished() && !route.isDeleted() && DateUtils.isSameDay(date, route.getCreatedAsDate())) {
                matches.add(route);
            }
        }
        Collections.sort(matches, new RouteSortComparator());
        return matches;
    }

    /**
     * Same filter as getFinishedRoutesByDate plus an exact horse id match. Passing -1 selects the
     * routes that have no horse in memory.
     */
    public static List<Route> getFinishedRoutesByDateAndHorseId(Date date, int horseId) {
        List<Route> matches = new ArrayList<>();
        for (Route route : routes) {
            if (route.isFinished()
                    && !route.isDeleted()
                    && DateUtils.isSameDay(date, route.getCreatedAsDate())
                    && route.getHorseId() == horseId
                    ) {
                matches.add(route);
            }
        }
        Collections.sort(matches, new RouteSortComparator());
        return matches;
    }

    /**
     * Returns a new sorted list of every finished, non-deleted route in memory.
     */
    public static List<Route> getFinishedRoutes() {
        List<Route> matches = new ArrayList<>();
        for (Route route : routes) {
            if (route.isFinished() && !route.isDeleted()) {
                matches.add(route);
            }
        }
        Collections.sort(matches, new RouteSortComparator());
        return matches;
    }

    /**
     * Queries the database rather than the in-memory list. Rows are selected only by month, year,
     * horse id and userId not -1; the finished and deleted flags are not part of the filter.
     * strftime('%m') yields a zero-padded month, so `month` must look like "03", not "3", and
     * `year` must have four digits. If `created` is not in a format SQLite's date functions parse,
     * strftime gives NULL and nothing matches.
     */
    public static List<Route> getFinishedRoutesByMonthAndYearAndHorse(String month, String year, int horseId) {
        List<Route> rides = new ArrayList<>();
        Cursor res = null;
        try {
            String sql = "SELECT * FROM route WHERE strftime('%m', created) = ? AND strftime('%Y', created) = ? AND horseId= " + horseId + " AND userId!=-1 ORDER BY created DESC";
            // Month and year are bound as arguments, while the horse id is concatenated into the
            // SQL text as an int.
            res = IxbeNia.getDatabase().getWriteabledatabase().rawQuery(sql, new String[]{String.valueOf(month), String.valueOf(year)});
            res.moveToFirst();
            for (int i = 0; i < res.getCount(); i++) {
                Route route = inflateCursor(res);
                rides.add(route);
                res.moveToNext();
            }
        } finally {
            if (res != null) {
                res.close();
            }
        }
        return rides;
    }

    /**
     * Same query as the horse variant without the horse filter. It returns rows newest first and
     * assigns no start or end points.
     */
    public static List<Route> getFinishedRoutesByMonthAndYear(String month, String year) {
        List<Route> rides = new ArrayList<>();
        Cursor res = null;
        try {
            String sql = "SELECT * FROM route WHERE strftime('%m', created) = ? AND strftime('%Y', created) = ? AND userId!=-1 ORDER BY created DESC";
            res = IxbeNia.getDatabase().getWriteabledatabase().rawQuery(sql, new String[]{String.valueOf(month), String.valueOf(year)});
            res.moveToFirst();
            for (int i = 0; i < res.getCount(); i++) {
                Route route = inflateCursor(res);
                rides.add(route);
                res.moveToNext();
            }
        } finally {
            if (res != null) {
                res.close();
            }
        }
        return rides;
    }

    /**
     * Selects a whole year for one horse. `year` must be a four-digit string to match
     * strftime('%Y').
     */
    public static List<Route> getFinishedRoutesByYearAndHorse(String year, int horseId) {
        List<Route> rides = new ArrayList<>();
        Cursor res = null;
        try {
            String sql = "SELECT * FROM route WHERE strftime('%Y', created) = ? AND horseId= " + horseId + " AND userId!=-1 ORDER BY created DESC";
            res = IxbeNia.getDatabase().getWriteabledatabase().rawQuery(sql, new String[]{String.valueOf(year)});
            res.moveToFirst();
            for (int i = 0; i < res.getCount(); i++) {
                Route route = inflateCursor(res);
                rides.add(route);
                res.moveToNext();
            }
        } finally {
            if (res != null) {
                res.close();
            }
        }
        return rides;
    }

    /**
     * Selects a whole year over all horses, for rows whose userId is not -1.
     */
    public static List<Route> getFinishedRoutesByYear(String year) {
        List<Route> rides = new ArrayList<>();
        Cursor res = null;
        try {
            String sql = "SELECT * FROM route WHERE strftime('%Y', created) = ? AND userId!=-1 ORDER BY created DESC";
            res = IxbeNia.getDatabase().getWriteabledatabase().rawQuery(sql, new String[]{String.valueOf(year)});
            res.moveToFirst();
            for (int i = 0; i < res.getCount(); i++) {
                Route route = inflateCursor(res);
                rides.add(route);
                res.moveToNext();
            }
        } finally {
            if (res != null) {
                res.close();
            }
        }
        return rides;
    }
    /**
     * Clears and refills the shared downloadedRoutes list from userId -1 rows, newest first, and
     * returns that same list. Locations are not loaded here, so assignStartAndEndPoint only sets
     * points when the freshly built route already reports start and end locations. Otherwise it
     * logs an error for that route.
     */
    public static List<Route> getDownloadedRoutes() {
        downloadedRoutes.clear();
        Cursor res = null;
        try {
            res = IxbeNia.getDatabase().query("SELECT * FROM route WHERE userId=-1 ORDER BY created DESC");
            res.moveToFirst();
            for (int i = 0; i < res.getCount(); i++) {
                Route route = inflateCursor(res);
                assignStartAndEndPoint(route);
                downloadedRoutes.add(route);
                res.moveToNext();
            }
        } finally {
            if (res != null) {
                res.close();
            }
        }
        return downloadedRoutes;
    }

    /**
     * Reads only the in-memory list. It returns true as soon as one finished, non-deleted route is
     * found.
     */
    public static boolean hasUserRoutesRecorded() {
        for (Route route : routes) {
            if (route.isFinished() && !route.isDeleted()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does no loading despite its name. It scans `routes` from index 0 upward and returns the
     * first unfinished route, which is the opposite direction from getLastUnfinishedRoute.
     */
    public static Route loadFirstUnfinishedRoute() {
        if (routes != null && routes.size() > 0) {
            for (Route route : routes) {
                if (!route.isFinished()) {
                    return route;
                }
            }
        }
        return null;
    }

    /**
     * Returns 0 and writes nothing when either coordinate is null or exactly 0. 0 is never a real
     * row id, so callers can tell nothing was written. Example: latitude 0.0 with longitude 13.4
     * is rejected. A location that already has a DBId is updated instead; otherwise it is inserted
     * and gets the new row id.
     */
    public static long saveLocation(Location location) {
        // The null checks come before the `== 0` comparisons in each pair, so || short-circuits
        // before the boxed value is unboxed.
        if (location.getLongitude() == null || location.getLongitude() == 0 || location.getLatitude() == null || location.getLatitude() == 0) {
            return 0;
        }
        if (location.getDBId() != 0) {
            updateLocation(location);
            return location.getDBId();
        }
        SQLiteDatabase db = IxbeNia.getDatabase().getWriteabledatabase();
        ContentValues values = new ContentValues();

        values.put(Location.KEY_LOCATION_ID, location.getId());
        values.put(Location.KEY_ROUTE_ID, location.getRouteId());
        values.put(Location.KEY_LOCATION_LATITUDE, location.getLatitude());
        values.put(Location.KEY_LOCATION_LONGITUDE, location.getLongitude());
        values.put(Location.KEY_LOCATION_ALTITUDE, location.getAltitude());
        // too badly SQLite keyword
        values.put(Location.KEY_LOCATION_ORDER, location.getOrder());
        values.put(Location.KEY_LOCATION_TIMESTAMP, location.getTimestamp());
        // The inserted row id, or -1 from SQLiteDatabase.insert on failure, becomes the location's
        // DBId through the int cast below.
        long newId = db.insert(Location.TABLE, null, values);

        location.setDBId((int) newId);

        return newId;
    }

    /**
     * Overwrites all columns of the row with the location's DBId. Unlike saveLocation it does not
     * check the coordinates, so a direct call can store zeros.
     */
    public static void updateLocation(Location location) {
        SQLiteDatabase db = IxbeNia.getDatabase().getWriteabledatabase();
        ContentValues values = new ContentValues();

        values.put(Location.KEY_LOCATION_ID, location.getId());
        values.put(Location.KEY_ROUTE_ID, location.getRouteId());
        values.put(Location.KEY_LOCATION_LATITUDE, location.getLatitude());
        values.put(Location.KEY_LOCATION_LONGITUDE, location.getLongitude());
        values.put(Location.KEY_LOCATION_ALTITUDE, location.getAltitude());
        // too badly SQLite keyword
        values.put(Location.KEY_LOCATION_ORDER, location.getOrder());
        values.put(Location.KEY_LOCATION_TIMESTAMP, location.getTimestamp());
        db.update(Location.TABLE, values, "id=?", new String[]{String.valueOf(location.getDBId())});
    }

    /**
     * Reads the cursor's current row without NULL checks. The caller positions and closes the
     * cursor.
     */
    private static Location inflateLocationCursor(Cursor locationCursor) {
        Location location = new Location();
        location.setDBId(locationCursor.getInt(locationCursor.getColumnIndex(Location.KEY_ID)));
        location.setId(locationCursor.getInt(locationCursor.getColumnIndex(Location.KEY_LOCATION_ID)));
        location.setRouteId(locationCursor.getInt(locationCursor.getColumnIndex(Location.KEY_ROUTE_ID)));
        location.setLatitude(locationCursor.getDouble(locationCursor.getColumnIndex(Location.KEY_LOCATION_LATITUDE)));
        location.setLongitude(locationCursor.getDouble(locationCursor.getColumnIndex(Location.KEY_LOCATION_LONGITUDE)));
        location.setAltitude(locationCursor.getDouble(locationCursor.getColumnIndex(Location.KEY_LOCATION_ALTITUDE)));
        location.setOrder(locationCursor.getInt(locationCursor.getColumnIndex(Location.KEY_LOCATION_ORDER)));
        location.setTimestamp(locationCursor.getLong(locationCursor.getColumnIndex(Location.KEY_LOCATION_TIMESTAMP)));
        return location;
    }

    /**
     * Deletes by the route's local DBId, not its server id, because stored locations carry the
     * local row id as routeId (see loadRouteLocations and the single-route JSON parser). A route
     * with DBId 0 matches rows whose routeId is 0.
     */
    public static void deleteRouteLocations(Route route) {
        IxbeNia.getDatabase().exec("DELETE FROM location WHERE routeId = " + route.getDBId());
    }

    /**
     * Replace-all: existing rows go first, so a re-save never leaves stale points. Each location
     * must already carry the route's database id as routeId. Every location is inserted as a new
     * row and receives a new database id.
     */
    public static void saveRouteLocations(Route route) {
        // DELETE FROM location WHERE routeId = $routeId
        deleteRouteLocations(route);
        for (Location location : route.getLocations()) {
            // Resetting the DBId makes saveLocation insert a new row instead of updating the row
            // that was just deleted. Points with null or zero coordinates are still rejected by
            // saveLocation, so they stay in the route's list but are not stored.
            location.setDBId(0);
            saveLocation(location);
        }
    }

    /**
     * Finds locations from one of three sources: locations already in memory, then the local table
     * ordered by `_order`, then the server. In the first two cases, and when loadLocalOnly finds
     * nothing, 200 is sent at once. So 200 does not mean locations exist, and callers must check
     * getLocationsCount. The server path replies later through loadRouteLocationsFromServer. The
     * handler may be null, and a null route returns without any message.
     */
    public static void loadRouteLocations(Route route, final Handler handler, boolean loadLocalOnly) {
        if (route == null) {
            return;
        }

        // Locations already present are not reloaded, so a stale in-memory list stays in place
        // until setLocations(null) clears it.
        if (route.getLocationsCount() > 0) {
            if (handler != null) {
                Message msg = new Message();
                msg.what = 200;
                handler.sendMessage(msg);
            }
            return;
        }
        int num = 0;
        Cursor res = null;
        // A route without a positive DBId has no local rows, so it skips the query and goes
        // straight to the server or local-only branch.
        if (route.getDBId() > 0) {
            // The cursor opened here is closed once its rows are read, or at once if it is empty.
            res = IxbeNia.getDatabase().query("SELECT * FROM location WHERE routeId = " + route.getDBId() + " ORDER BY _order ASC");
            num = res.getCount();
            if (num <= 0) {
                res.close();
            }
        }
        // With loadLocalOnly the method never goes to the network. uploadRouteToServer relies on
        // this to get a synchronous answer.
        if (loadLocalOnly && num <= 0) {
            if (handler != null) {
                Message msg = new Message();
                msg.what = 200;
                handler.sendMessage(msg);
            }
            return;
        }
        // Only the server branch is taken when the local table had no rows for this route. The
        // cursor is null or already closed at this point.
        if (num <= 0) {
            loadRouteLocationsFromServer(route, handler);
        } else {
            // The rows are already ordered by `_order`, so the list keeps the recorded point
            // order, and assignStartAndEndPoint takes its first and last entries.
            res.moveToFirst();
            List<Location> locations = new ArrayList<>();
            for (int i = 0; i < res.getCount(); i++) {
                Location location = inflateLocationCursor(res);
                locations.add(location);
                res.moveToNext();
            }
            res.close();

            // The loaded list replaces the route's locations, and start and end points are then
            // taken from its first and last entries.
            route.setLocations(locations);
            assignStartAndEndPoint(route);

            if (handler != null) {
                Message msg = new Message();
                msg.what = 200;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Deletes locations first, then the route row, both by DBId, and then drops the route from the
     * in-memory lists. No server request is made.
     */
    public static void deleteRoute(Route route) {
        deleteRouteLocations(route);
        IxbeNia.getDatabase().exec("DELETE FROM route WHERE id = " + route.getDBId());
        removeRoute(route);
    }

    /**
     * A route with userId -1 was never tied to a server account, so its rows are deleted at once.
     * Otherwise it is only flagged as deleted and unsynced, and sync then sends the server delete.
     * sync skips unfinished routes, so an unfinished route marked this way stays flagged until it
     * is finished.
     */
    public static void setRouteAsDeleted(Route route) {
        if (route != null) {
            // Routes links to userId => not yet connected with a user. Deleting it locally too
            if (route.getUserId() == -1) {
                deleteRoute(route);
            } else {
                route.setIsDeleted(true);
                route.setSynced(false);
                RouteManager.update(route);
                RouteManager.sync();
            }
        }
    }

    /**
     * Without a current user it returns a blank Route that has not been saved and has DBId 0.
     * Otherwise it fills title, user id, a new UUID and the current time, and inserts it so the
     * route gets a DBId. It starts with synced set to true, so sync will not upload it until that
     * flag is cleared. The route is not added to `routes`; saveTrackedRoute does that later.
     */
    public static Route createRoute() {
        Route route = new Route();
        User user = UserManager.getCurrentUser();
        if (user == null) {
            return route;
        }
        // Route name
        route.setTitle("Route");
        route.setUserId(user.getId());
        // UUID
        route.setUUID(Utils.generateUUID());
        // Date
        route.setCreated(new Date());
        route.setSynced(true);
        // all set, so save it
        RouteManager.save(route);
        return route;
    }

    /**
     * Offline it sends 500 synchronously. Without a current user it returns without any message,
     * so a waiting caller never hears back. The URL uses the server id, and the parsed locations
     * are stored under the route's local DBId.
     */
    public static void loadRouteLocationsFromServer(final Route route, final Handler handler) {
        if (!IxbeNia.isConnected()) {
            Message msg = new Message();
            msg.what = 500;
            if (handler != null) {
                handler.sendMessage(msg);
            }
            return;
        }
        if (UserManager.getCurrentUser() == null) {
            return;
        }
        OkHttpClient client = new OkHttpClient.Builder()
                .build();
        AndroidNetworking.get(IxbeNia.SERVER_URL + String.format("/routes/view/%d.json", route.getId()))
                .setUserAgent("IxbeNia/" + IxbeNia.getVersion() + " Android/" + Build.VERSION.SDK_INT + "/" + Build.VERSION.RELEASE)
                .setOkHttpClient(client)
                .addHeaders("Authorization", Credentials.basic(UserManager.getCurrentUser().getEMailAddress(), UserManager.getCurrentUser().getPassword()))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The returned route is ignored. Only the side effects matter: stored
                            // locations and the locations set on `route`.
                            inflateJSONResponse(response, route);
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage());
                        }
                        // 200 is sent even if parsing threw, so it means only that the server
                        // answered.
                        if (handler != null) {
                            Message msg = new Message();
                            msg.what = 200;
                            handler.sendMessage(msg);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        if (handler != null) {
                            Message msg = new Message();
                            msg.what = 400;
                            handler.sendMessage(msg);
                        }
                    }
                });
    }

    /**
     * Fetches the user's routes and merges them into the database by server id. It does not change
     * the in-memory list; sync's handler calls loadRoutes on 200 for that. 200 is sent after any
     * successful response, even one with no parsable routes, and 400 on error. Without a current
     * user it returns with no message.
     */
    public static void loadRoutesFromServer(final Handler handler) {
        if (UserManager.getCurrentUser() == null) {
            return;
        }
        OkHttpClient client = new OkHttpClient.Builder()
                .build();
        AndroidNetworking.get(IxbeNia.SERVER_URL + "/v2/routes.json")
                .setUserAgent("IxbeNia/" + IxbeNia.getVersion() + " Android/" + Build.VERSION.SDK_INT + "/" + Build.VERSION.RELEASE)
                .setOkHttpClient(client)
                .addHeaders("Authorization", Credentials.basic(UserManager.getCurrentUser().getEMailAddress(), UserManager.getCurrentUser().getPassword()))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray jsonArray) {
                        // Starting with an empty list means a parse exception leaves size 0, so
                        // the merge is skipped.
                        List<Route> remoteRoutes = new ArrayList<>();
                        try {
                            remoteRoutes = inflateJSONResponse(jsonArray);
                        } catch (Exception e) {
                            // unparsable response: nothing to merge
                        }
                        if (remoteRoutes.size() > 0) {
                            mergeLocalRoutesWithRemotes(remoteRoutes);
                        }
                        if (handler != null) {
                            Message msg = new Message();
                            msg.what = 200;
                            handler.sendMessage(msg);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        if (handler != null) {
                            Message msg = new Message();
                            msg.what = 400;
                            handler.sendMessage(msg);
                        }
                    }
                });
    }

    /**
     * Loads one page of friends' routes into memory only; nothing is written to the database.
     * msg.what is never set, so it stays 0. The caller reads the page from arg1 and the routes
     * from obj. With force on a page that was already loaded, the request is made but
     * addFriendsRoutes refuses the page again, so obj is null.
     */
    static public void loadFriendsRoutes(final Handler handler, final int pageNum, final boolean force) {
        if (loadedFriendRoutesPages.contains(pageNum) && !force) {
            return;
        }
        if (UserManager.getCurrentUser() == null) {
            Log.v("DEV", "u null");
            return;
        }

        // Example: page 2 gives "/routes/view_friend_routes/page:2/.json".
        String url = String.format("/routes/view_friend_routes/page:%d/.json", pageNum);
        Log.v("DEV", url);

        OkHttpClient client = new OkHttpClient.Builder()
                .build();
        AndroidNetworking.get(IxbeNia.SERVER_URL + url)
                .setUserAgent("IxbeNia/" + IxbeNia.getVersion() + " Android/" + Build.VERSION.SDK_INT + "/" + Build.VERSION.RELEASE)
                .setOkHttpClient(client)
                .addHeaders("Authorization", Credentials.basic(UserManager.getCurrentUser().getEMailAddress(), UserManager.getCurrentUser().getPassword()))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray jsonArray) {

                        List<Route> remoteRoutes = new ArrayList<>();
                        // added stays false when parsing throws or when addFriendsRoutes refuses
                        // the page, for example an empty page or one already present.
                        boolean added = false;
                        try {
                            remoteRoutes = inflateFriendsHorsesJSONResponse(jsonArray);
                            added = addFriendsRoutes(remoteRoutes, pageNum);
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage());
                        }

                        if (handler != null) {
                            Message msg = new Message();
                            msg.arg1 = pageNum;
                            // obj carries the routes only when they were newly added, so a null
                            // obj means "nothing new for this page".
                            msg.obj = added ? remoteRoutes : null;
                            handler.sendMessage(msg);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.v("DEV", anError.toString());
                        if (handler != null) {
                            Message msg = new Message();
                            msg.arg1 = pageNum;
                            msg.obj = null;
                            handler.sendMessage(msg);
                        }
                    }
                });
    }

    /**
     * Each array element must be an object holding a "Route" object. Synced and finished are set
     * to true before JSONMapper fills the remaining fields. The user id is taken from the nested
     * "User" only if UserManager knows that id; otherwise an error is logged and the route keeps
     * its default user id. A failing element is logged and skipped while the rest are still
     * parsed. No database access happens here.
     */
    private static List<Route> inflateFriendsHorsesJSONResponse(JSONArray jsonArray) {
        List<Route> remoteRoutes = new ArrayList<>();
        // got data, map all of it to lists
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonRoutesObject = (JSONObject) jsonArray.get(i);
                JSONObject jsonRouteObject = (JSONObject) jsonRoutesObject.get(OBJECT_KEY_ROUTE);
                Route route = new Route();
                route.setSynced(true);
                route.setFinished(true);
                JSONMapper.populateObjectFromJSONObject(route, jsonRouteObject);
                // route belongs to a user to, so get that id, too
                if (jsonRouteObject.has(OBJECT_KEY_USER)) {
                    JSONObject jsonRouteUserObject = jsonRouteObject.getJSONObject(OBJECT_KEY_USER);
                    if (UserManager.findById(jsonRouteUserObject.getInt(ATTRIBUTE_KEY_USER_ID)) != null) {
                        route.setUserId(jsonRouteUserObject.getInt(ATTRIBUTE_KEY_USER_ID));
                    } else {
                        Log.e(TAG, "Verwaiste Route... sollte User mit der id " + jsonRouteUserObject.getInt(ATTRIBUTE_KEY_USER_ID) + " gehören. Ist aber nicht in der Liste...");
                    }
                }
                remoteRoutes.add(route);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
        return remoteRoutes;
    }

    /**
     * For each remote route, looks up the local row by server id. If one exists, its row id
     * becomes the route's DBId and update overwrites every column with the remote values.
     * Otherwise save inserts a new row. Example: remote id 42 with a local row id 7 updates row 7.
     * With several matching rows only the first is updated, after a log line. The remote routes
     * are not added to `routes`.
     */
    private static void mergeLocalRoutesWithRemotes(List<Route> remoteRoutes) {
        for (Route route : remoteRoutes) {
            // The cursor is closed before the route is written.
            Cursor res = IxbeNia.getDatabase().query("SELECT id FROM route WHERE routeId = " + route.getId());
            res.moveToFirst();
            if (res.getCount() > 0) {// entry exists, update
                if (res.getCount() > 1) {
                    Log.d(TAG, "CRITICAL: Multiple routes for id: " + route.getId() + " found.");
                }
                route.setDBId(res.getInt(res.getColumnIndex(Route.KEY_ID)));
                res.close();
                RouteManager.update(route);
            } else {// entry does not exists, create
                res.close();
                RouteManager.save(route);
            }
        }
    }

    /**
     * Same element-by-element parsing as the friends parser, wrapped between beginTransaction and
     * endTransaction on the writable database. The loop itself writes nothing to the database.
     */
    private static List<Route> inflateJSONResponse(JSONArray jsonArray) {
        List<Route> remoteRoutes = new ArrayList<>();
        SQLiteDatabase db = IxbeNia.getDatabase().getWriteabledatabase();
        db.beginTransaction();
        // got data, map all of it to lists
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonRoutesObject = (JSONObject) jsonArray.get(i);
                JSONObject jsonRouteObject = (JSONObject) jsonRoutesObject.get(OBJECT_KEY_ROUTE);
                Route route = new Route();
                route.setSynced(true);
                route.setFinished(true);
                JSONMapper.populateObjectFromJSONObject(route, jsonRouteObject);
                // route belongs to a user to, so get that id, too
                if (jsonRouteObject.has(OBJECT_KEY_USER)) {
                    JSONObject jsonRouteUserObject = jsonRouteObject.getJSONObject(OBJECT_KEY_USER);
                    if (UserManager.findById(jsonRouteUserObject.getInt(ATTRIBUTE_KEY_USER_ID)) != null) {
                        route.setUserId(jsonRouteUserObject.getInt(ATTRIBUTE_KEY_USER_ID));
                    } else {
                        Log.e(TAG, "Verwaiste Route... sollte User mit der id " + jsonRouteUserObject.getInt(ATTRIBUTE_KEY_USER_ID) + " gehören. Ist aber nicht in der Liste...");
                    }
                }
                remoteRoutes.add(route);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
        // Always reached, because every exception from an element is caught inside the loop.
        db.setTransactionSuccessful();
        db.endTransaction();
        return remoteRoutes;
    }

    /**
     * Parses one route. When localRoute is given, each Location element is saved right away under
     * localRoute's DBId. The transaction lets those inserts commit together. Returns the newly
     * parsed Route, not localRoute, or null if the "Route" key is missing.
     */
    private static Route inflateJSONResponse(JSONObject param, Route localRoute) {
        SQLiteDatabase db = IxbeNia.getDatabase().getWriteabledatabase();
        db.beginTransaction();
        Route route = null;
        // got data, map all of it to lists
        try {
            JSONObject jsonRouteObject = (JSONObject) param.get(OBJECT_KEY_ROUTE);
             route = new Route();
            route.setSynced(true);
            route.setFinished(true);
            JSONMapper.populateObjectFromJSONObject(route, jsonRouteObject);
            // route belongs to a user to, so get that id, too
            if (jsonRouteObject.has(OBJECT_KEY_USER)) {
                JSONObject jsonRouteUserObject = jsonRouteObject.getJSONObject(OBJECT_KEY_USER);
                if (UserManager.findById(jsonRouteUserObject.getInt(ATTRIBUTE_KEY_USER_ID)) != null) {
                    route.setUserId(jsonRouteUserObject.getInt(ATTRIBUTE_KEY_USER_ID));
                } else {
                    Log.e(TAG, "Verwaiste Route... sollte User mit der id " + jsonRouteUserObject.getInt(ATTRIBUTE_KEY_USER_ID) + " gehören. Ist aber nicht in der Liste...");
                }
            }
            if (localRoute != null) {
                // org.json's get throws JSONException when "Location" is absent. That is caught
                // below, so localRoute keeps its locations unchanged.
                JSONArray jsonLocationsArray = (JSONArray) jsonRouteObject.get(OBJECT_KEY_LOCATION);
                if (jsonLocationsArray != null && jsonLocationsArray.length() > 0) {
                    List<Location> remoteLocations = new ArrayList<>();
                    for (int i = 0; i < jsonLocationsArray.length(); i++) {
                        JSONObject jsonLocationObject = (JSONObject) jsonLocationsArray.get(i);
                        Location location = new Location();
                        // The local route's DBId is set before the mapper fills the remaining
                        // fields, so these rows match what loadRouteLocations and
                        // deleteRouteLocations query.
                        location.setRouteId(localRoute.getDBId());
                        JSONMapper.populateObjectFromJSONObject(location, jsonLocationObject);
                        remoteLocations.add(location);
                        // Locations are stored in array order. The sort that follows only reorders
                        // the in-memory list and does not change stored rows.
                        RouteManager.saveLocation(location);
                    }
                    Collections.sort(remoteLocations, new LocationSortComparator());
                    localRoute.setLocations(remoteLocations);
                    assignStartAndEndPoint(localRoute);
                }
            }
        } catch (Exception e) {
            // After an exception the transaction is still marked successful, so locations saved
            // before the failure stay in the table while localRoute's list is not replaced.
            Log.e(TAG, e.toString());
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        return route;
    }


    /**
     * Returns the live shared list. Changing it changes what every lookup here sees.
     */
    public static List<Route> getRoutes() {
        return routes;
    }

    /**
     * Refuses a route whose server id is already in memory. Example: if any route in the list has
     * id -1, a second route with id -1 is neither saved nor added. Otherwise it saves first, so
     * the route has a DBId, and then appends it.
     */
    public static void add(Route route) {
        if (hasEntry(route.getId())) {
            return;
        }
        RouteManager.save(route);
        routes.add(route);
    }

    /**
     * Sends a finished route to the server with PUT. If it has no locations in memory, they are
     * loaded from the table only; if there are still none, nothing is sent. Fields holding -1 or
     * null are left out, and most numbers are sent as strings. On success the server's id is
     * stored and the route is marked synced and finished. On error it is marked unsynced so the
     * next sync retries. Locations loaded just for the upload are dropped again afterwards.
     */
    public static void uploadRouteToServer(final Route route) {
        if (UserManager.getCurrentUser() == null) {
            return;
        }
        boolean locationsLoadedOnDemand = false;
        if (route.getLocationsCount() <= 0) {
            // With a null handler and loadLocalOnly set, this call finishes synchronously, so the
            // count checked next is already final.
            loadRouteLocations(route, null, true);
            locationsLoadedOnDemand = true;
            // route has no locations, so nothing to upload...
            if (route.getLocationsCount() <= 0) {
                return;
            }
        }

        JSONObject body = new JSONObject();

        try {
            JSONObject jsonRouteObject = new JSONObject();
            if (route.getUUID() != null) {
                jsonRouteObject.put("uuid", route.getUUID());
            }
            if (route.getTitle() != null) {
                jsonRouteObject.put("title", route.getTitle());
            }
            if (route.getDescription() != null) {
                jsonRouteObject.put("description", route.getDescription());
            }
            if (route.getDuration() != -1) {
                jsonRouteObject.put("duration", String.valueOf(route.getDuration()));
            }
            if (route.getDistance() != -1) {
                jsonRouteObject.put("distance", String.valueOf(route.getDistance()));
            }
            if (route.getGroundCondition() != -1) {
                jsonRouteObject.put("ground_condition", String.valueOf(route.getGroundCondition()));
            }
            if (route.getRouteCondition() != -1) {
                jsonRouteObject.put("route_condition", String.valueOf(route.getRouteCondition()));
            }
            if (route.getRouteType() != -1) {
                jsonRouteObject.put("route_type", String.valueOf(route.getRouteType()));
            }
            if (route.getRating() != -1) {
                jsonRouteObject.put("rating", String.valueOf(route.getRating()));
            }
            if (route.getHorseId() != -1) {
                jsonRouteObject.put("horse_id", String.valueOf(route.getHorseId()));
            }
            // The creation time is sent only for a route with no server id yet, that is, one going
            // to /routes/add.
            if (route.getCreated() != null && route.getId() == -1) {
                jsonRouteObject.put("created", route.getCreated());
            }
            if (route.isPinkRibbonShare()) {
                jsonRouteObject.put("marked_pinkribbon", 1);
            }
            // The server id is included only for an existing server route, which also selects the
            // /routes/<id> URL below.
            if (route.getId() != -1) {
                jsonRouteObject.put("id", route.getId());
            }

            JSONArray jsonLocationsArray = new JSONArray();
            // The counter follows list order, not each location's stored order value. Example:
            // three locations are sent with orders "0", "1" and "2".
            int order = 0;
            for (Location location : route.getLocations()) {
                JSONObject jsonLocationObject = new JSONObject();
                jsonLocationObject.put("latitude", location.getLatitude());
                jsonLocationObject.put("longitude", location.getLongitude());
                jsonLocationObject.put("altitude", location.getAltitude());
                jsonLocationObject.put("timestamp", location.getTimestamp());
                // position in the list, sent as string
                jsonLocationObject.put("order", "" + order);
                ++order;
                jsonLocationsArray.put(jsonLocationObject);
            }
            jsonRouteObject.put(OBJECT_KEY_LOCATION, jsonLocationsArray);
            // The "User" object is always sent, but it is empty when the route's userId is -1.
            JSONObject jsonUserObject = new JSONObject();
            if (route.getUserId() != -1) {
                jsonUserObject.put(ATTRIBUTE_KEY_USER_ID, route.getUserId());
            }
            jsonRouteObject.put(OBJECT_KEY_USER, jsonUserObject);
            body.put(OBJECT_KEY_ROUTE, jsonRouteObject);
        } catch (JSONException e) {
            Log.v(TAG, e.getMessage());
        }

        // Example: id -1 gives "/routes/add.json", and id 42 gives "/routes/42.json".
        String url = (route.getId() != -1) ? "/routes/" + String.valueOf(route.getId()) : "/routes/add";
        url += ".json";
        OkHttpClient client = new OkHttpClient.Builder()
                .build();
        // The anonymous listener can only capture a final or effectively final local, so the flag
        // is copied first.
        final boolean finalLocationsLoadedOnDemand = locationsLoadedOnDemand;
        AndroidNetworking.put(IxbeNia.SERVER_URL + url)
                .setUserAgent("IxbeNia/" + IxbeNia.getVersion() + " Android/" + Build.VERSION.SDK_INT + "/" + Build.VERSION.RELEASE)
                .addJSONObjectBody(body)
                .setOkHttpClient(client)
                .addHeaders("Authorization", Credentials.basic(UserManager.getCurrentUser().getEMailAddress(), UserManager.getCurrentUser().getPassword()))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The response must hold "Route" with an integer "id". If it does not,
                            // the exception skips every step below, so the sync flag stays
                            // unchanged and on-demand locations are not cleared.
                            JSONObject jsonObject = response.getJSONObject(OBJECT_KEY_ROUTE);
                            route.setId(jsonObject.getInt("id"));
                            route.setSynced(true);
                            route.setFinished(true);
                            RouteManager.update(route);
                            if (finalLocationsLoadedOnDemand) {
                                // Setting locations to null returns the route to its unloaded
                                // state, so the next upload or loadRouteLocations reads the table
                                // again.
                                route.setLocations(null);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // no response on connection errors
                        Log.v("RouteManager", anError.getResponse() != null ? anError.getResponse().message() : anError.toString());
                        // Marking the route unsynced and saving that state makes the next sync try
                        // the upload again.
                        route.setSynced(false);
                        RouteManager.update(route);
                        if (finalLocationsLoadedOnDemand) {
                            route.setLocations(null);
                        }
                    }
                });
    }

    /**
     * Without a current user nothing happens. A route with server id -1 or 0 was never stored on
     * the server, so it is deleted locally only. Otherwise the local delete happens only after an
     * HTTP 200. Any other code, or an error, leaves the route flagged as deleted and unsynced for
     * the next sync.
     */
    public static void deleteRouteFromServer(final Route route) {
        if (UserManager.getCurrentUser() == null) {
            return;
        }
        if (route.getId() == -1 || route.getId() == 0) {
            deleteRoute(route);
            return;
        }
        OkHttpClient client = new OkHttpClient.Builder()
                .build();
        AndroidNetworking.delete(IxbeNia.SERVER_URL + "/routes/delete/" + route.getId() + ".json")
                .setUserAgent("IxbeNia/" + IxbeNia.getVersion() + " Android/" + Build.VERSION.SDK_INT + "/" + Build.VERSION.RELEASE)
                .setOkHttpClient(client)
                .addHeaders("Authorization", Credentials.basic(UserManager.getCurrentUser().getEMailAddress(), UserManager.getCurrentUser().getPassword()))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsOkHttpResponse(new OkHttpResponseListener() {
                    @Override
                    public void onResponse(Response response) {
                        if (response.code() == 200) {
                            try {
                                RouteManager.deleteRoute(route);
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage());
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {

                    }
                });
    }

    /**
     * With an empty list it returns before even fetching the server list. Finished, unsynced
     * routes with a real user are deleted on the server when flagged deleted and uploaded
     * otherwise. The list fetch is started without waiting for those requests. new
     * Handler(callback) binds to the calling thread's Looper, so sync must run on a thread that
     * has one or the constructor throws.
     */
    public static void sync() {
        if (routes == null || routes.size() == 0) {
            return;
        }
        // iterate over a copy, routes may be removed from the list meanwhile
        List<Route> localRoutes = new ArrayList<>(routes);
        for (Route route : localRoutes) {
            // Skipped routes: unfinished tracks, routes already synced, and local-only rows with
            // userId -1.
            if (!route.isFinished() || route.isSynced() || route.getUserId() == -1) {
                continue;
            }
            if (route.isDeleted()) {
                deleteRouteFromServer(route);
                continue;
            }
            uploadRouteToServer(route);
        }
        loadRoutesFromServer(new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // The list is reloaded from the database only after a successful fetch. A 400
                // leaves `routes` as it was.
                if (msg.what == 200) {
                    loadRoutes();
                }
                return true;
            }
        }));
    }

    /**
     * Matches the server id against the in-memory list only.
     */
    public static boolean hasEntry(int routeId) {
        for (Route route : routes) {
            if (route.getId() == routeId) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null uuid returns null at once. Every route in the list needs a non-null UUID, because
     * equals is called on each route's UUID.
     */
    public static Route findByUUID(String uuid) {
        if (uuid == null) {
            return null;
        }
        for (Route route : routes) {
            if (route.getUUID().equals(uuid)) {
                return route;
            }
        }
        return null;
    }

    /**
     * Returns the first route with that server id. Several unsynced routes can share -1, and then
     * the one nearest index 0 is returned.
     */
    public static Route findById(int id) {
        for (Route route : routes) {
            if (route.getId() == id) {
                return route;
            }
        }
        return null;
    }

    /**
     * Searches `routes` first, then downloadedRoutes. The second list is only filled after
     * getDownloadedRoutes has run.
     */
    public static Route findByDBId(int id) {
        for (Route route : routes) {
            if (route.getDBId() == id) {
                return route;
            }
        }
        for (Route route : downloadedRoutes) {
            if (route.getDBId() == id) {
                return route;
            }
        }
        return null;
    }

    /**
     * Returns null for an index out of range and for a list that clearGPSiesRoutes has set to
     * null.
     */
    public static Route getGPSiesRouteByIndex(int index) {
        if (gpsiesRoutes != null && index >= 0 && index < gpsiesRoutes.size()) {
            return gpsiesRoutes.get(index);
        }
        return null;
    }

    /**
     * Stores the caller's list object itself, so later changes by either side are shared.
     */
    public static void setGPSiesRoutes(List<Route> routes) {
        RouteManager.gpsiesRoutes = routes;
    }

    /**
     * Appends to the current list. After clearGPSiesRoutes the field is null until setGPSiesRoutes
     * assigns a list again.
     */
    public static void addGPSiesRoutes(List<Route> routes) {
        RouteManager.gpsiesRoutes.addAll(routes);
    }

    /**
     * Sets the field to null rather than clearing the list, so a list handed out earlier keeps its
     * contents.
     */
    public static void clearGPSiesRoutes() {
        RouteManager.gpsiesRoutes = null;
    }

    public static Route getSelectedRoute() {
        return RouteManager.selectedRoute;
    }

    /**
     * Keeps a reference to the route, so later changes to the object show through
     * getSelectedRoute.
     */
    public static void setSelectedRoute(Route route) {
        RouteManager.selectedRoute = route;
    }

    public static void clearSelectedRoute() {
        RouteManager.selectedRoute = null;
    }

    /**
     * Writes each in-memory route's title and description to the debug log.
     */
    public static void print() {
        for (Route route : routes) {
            Log.d(TAG, route.getTitle() + " - " + route.getDescription());
        }
    }

    /**
     * Empties only the in-memory `routes` list. The database and the other lists are untouched,
     * and loadRoutes refills the list.
     */
    public static void clear() {
        routes.clear();
    }

    /**
     * Matches the server id within the friends' routes loaded so far.
     */
    public static Route getFriendsRouteById(int id) {
        for (Route route : friendsRoutes) {
            if (route.getId() == id) {
                return route;
            }
        }
        return null;
    }

    /**
     * Adds a page only if it is new and not empty. Example: page 3 with ten routes is appended and
     * recorded, and the method returns true; a second call for page 3 returns false. An empty page
     * is not recorded, so a later request for it goes to the server again.
     */
    public static boolean addFriendsRoutes(List<Route> routes, Integer pageNum) {
        if (!loadedFriendRoutesPages.contains(pageNum) && routes.size() > 0) {
            friendsRoutes.addAll(routes);
            loadedFriendRoutesPages.add(pageNum);
            lastLoadedFriendRoutesPage = pageNum;
            return true;
        }
        return false;
    }

    /**
     * Resetting the page set lets loadFriendsRoutes fetch every page again without force.
     */
    public static void clearFriendsRoutes() {
        if (friendsRoutes != null) {
            friendsRoutes.clear();
        }
        lastLoadedFriendRoutesPage = 0;
        loadedFriendRoutesPages.clear();
    }

    /**
     * Reloads `routes` from the database first, which replaces any in-memory-only entries, and
     * then reports whether any route is unfinished. The loop does not stop early, but the result
     * is the same.
     */
    public static boolean hasUnfinishedTrack() {
        boolean open = false;
        RouteManager.loadRoutes();
        List<Route> routes = RouteManager.getRoutes();
        for (Route route : routes) {
            if (!route.isFinished()) { // is not finished, so a aborted try
                open = true;
            }
        }
        return open;
    }

    /**
     * Iterates over a copy because deleteRoute removes entries from `routes`, and iterating the
     * live list while removing would throw ConcurrentModificationException. Only local rows and
     * lists are removed; no server request is made.
     */
    public static void clearUnfinishedRoutes() {
        List<Route> opentracks = new ArrayList<>(RouteManager.getRoutes());
        for (Route route : opentracks) {
            if (!route.isFinished()) { // is not finished, so a aborted try, so delete it
                RouteManager.deleteRoute(route);
            }
        }
    }
}
