/*
 * Stores route plans and their waypoints in SQLite and keeps a shared list of loaded plans, plus
 * one plan chosen for navigation. save inserts a plan whose id is 0 and otherwise delegates to
 * update. Both then rewrite the plan's waypoints by deleting all its waypoint rows and inserting
 * each waypoint again. loadRoutePlans rebuilds the list from the routeplan table and attaches each
 * plan's waypoints in _order order. findById and hasEntry search only the list, so they see plans
 * after loadRoutePlans or add.
 */
package de.ixbenia.model.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.dravavio.databasehelper.Database;
import de.ixbenia.IxbeNia;
import de.ixbenia.model.RoutePlan;
import de.ixbenia.model.Waypoint;

import java.util.ArrayList;
import java.util.List;

public class RoutePlanManager {

    private static final String TAG = "RoutePlanManager";

    /**
     * Held only in memory beside the list; it is neither saved nor cleared by clear.
     */
    private static RoutePlan currentNavigationRoutePlan;

    private static List<RoutePlan> routeplans = new ArrayList<>();

    public static boolean hasRoutePlans() {

        Database database = IxbeNia.getDatabase();

        // COUNT(*) yields one row, so the result depends on the table alone, not on the in-memory
        // list.
        Cursor cursor = database.query("SELECT COUNT(*) FROM "+RoutePlan.TABLE);

        if(cursor != null) {
            try {
                if(cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    return cursor.getInt(0) > 0;
                }
            } finally
            {
                cursor.close();
            }
        }
        return false;
    }

    public static long save(RoutePlan r) {

        SQLiteDatabase db = IxbeNia.getDatabase().getWriteabledatabase();

        ContentValues values = new ContentValues();
        // A non-zero id means the row exists; the existing id is returned and no row is inserted.
        if(r.getId() != 0) {
            update(r);
            return r.getId();
        }

        if(r.getTitle() == null) {
            values.putNull(RoutePlan.KEY_TITLE);
        }
        else {
            values.put(RoutePlan.KEY_TITLE, r.getTitle());
        }

        values.put(RoutePlan.KEY_ROUNDTRACK, r.getRoundTrack());

        long id = db.insert(RoutePlan.TABLE, null, values);
        // The id must be set before saveWaypoints, because each waypoint takes its routeplan id
        // from r.getId().
        r.setId((int)id);

        saveWaypoints(r);
        return id;
    }

    public static void update(RoutePlan r) {

        SQLiteDatabase db = IxbeNia.getDatabase().getWriteabledatabase();

        ContentValues values = new ContentValues();
        if(r.getTitle() == null) {
            values.putNull(RoutePlan.KEY_TITLE);
        }
        else {
            values.put(RoutePlan.KEY_TITLE, r.getTitle());
        }

        values.put(RoutePlan.KEY_ROUNDTRACK, r.getRoundTrack());
        // update also rewrites all waypoints, so waypoint edits are stored whichever path save
        // takes.
        db.update(RoutePlan.TABLE, values, "id=?", new String[]{String.valueOf(r.getId())});
        saveWaypoints(r);
    }

    public static void removeRoutePlan(RoutePlan r) {
        // Touches only the list; removal relies on RoutePlan's equals.
        routeplans.remove(r);
    }

    public static void deleteRoutePlans(RoutePlan route) {
        // Only the plan row is deleted here; waypoint rows are removed by deleteWaypoints.
        String sql = "DELETE FROM " + RoutePlan.TABLE + " WHERE id = " + route.getId();
        IxbeNia.getDatabase().exec(sql);

        removeRoutePlan(route);
    }

    public static void deleteWaypoints(RoutePlan route) {
        String sql = "DELETE FROM " + Waypoint.TABLE + " WHERE " + Waypoint.KEY_ROUTEPLAN_ID + " = " + route.getId();
        IxbeNia.getDatabase().exec(sql);
    }



    public static void saveWaypoints(RoutePlan route) {

        // Waypoints are deleted and re-inserted rather than matched, so a waypoint dropped from
        // the plan object also leaves the table.
        deleteWaypoints(route);

        for(Waypoint waypoint : route.getWaypoints()) {
            waypoint.setRouteplanId(route.getId());
            saveWaypoint(waypoint);
        }
    }

    public static long saveWaypoint(Waypoint waypoint) {

        // A waypoint with a null or exactly zero coordinate is skipped and returns 0; for example,
        // latitude 0.0 with longitude 8.5 is never stored.
        if(waypoint.getLongitude() == null || waypoint.getLongitude() == 0 ||
            waypoint.getLatitude() == null || waypoint.getLatitude() == 0) {
            return 0;
        }

        SQLiteDatabase db = IxbeNia.getDatabase().getWriteabledatabase();
        ContentValues values = new ContentValues();
        values.put(Waypoint.KEY_ROUTEPLAN_ID, waypoint.getRouteplanlanId());
        values.put(Waypoint.KEY_LATITUDE, waypoint.getLatitude());
        values.put(Waypoint.KEY_LONGITUDE, waypoint.getLongitude());
        values.put(Waypoint.KEY_TITLE, waypoint.getTitle());
        values.put(Waypoint.KEY_ORDER, waypoint.getOrder());
        // insert returns the new row id, or -1 if the insert fails.
        return db.insert(Waypoint.TABLE,null,values);
    }

    public static List<RoutePlan> getRouteplans() {
        // This is the live list, so changes made by a caller show in every later lookup.
        return routeplans;
    }

    public static void loadRoutePlans() {
        // Clearing first stops repeated loads from duplicating plans.
        routeplans.clear();

        Cursor cursor = null;
        try{
            cursor = IxbeNia.getDatabase().query("SELECT * FROM routeplan");
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                RoutePlan routePlan = inflateCursor(cursor);
                // Each plan costs one more waypoint query.
                loadRoutePlanWaypoints(routePlan);
                routeplans.add(routePlan);
                cursor.moveToNext();
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static void loadRoutePlanWaypoints(RoutePlan route) {
        // Plans with an id of 0 or less keep their current waypoints, since they cannot have
        // stored rows.
        if(route.getId() > 0) {
            Cursor cursor = IxbeNia.getDatabase().query("SELECT * FROM waypoint WHERE routePlanId = " + route.getId() + " ORDER BY _order ASC");
            cursor.moveToFirst();
            List<Waypoint> listWaypoints = new ArrayList<>();
            for (int i = 0; i < cursor.getCount(); i++) {
                listWaypoints.add(inflateWaypointCursor(cursor));

                cursor.moveToNext();
            }
            cursor.close();
            route.setWaypoints(listWaypoints);
        }
    }

    private static RoutePlan inflateCursor(Cursor c) {
        RoutePlan routeplan = new RoutePlan();
        routeplan.setId(c.getInt(c.getColumnIndex("id")));
        routeplan.setTitle(c.getString(c.getColumnIndex(RoutePlan.KEY_TITLE)));
        // Only the stored value 1 counts as a round track.
        routeplan.setRoundTrack(c.getInt(c.getColumnIndex(RoutePlan.KEY_ROUNDTRACK)) == 1);
        return routeplan;
    }

    public static void add(RoutePlan o) {

        // An unsaved plan has id 0, so it is refused if any listed plan still has id 0; otherwise
        // save gives it its insert id, for example 7, before it is appended.
        if(!hasEntry(o.getId())) {
            save(o);
            routeplans.add(o);
        }
    }

    public static boolean hasEntry(int id)
    {
        // A linear scan of the list; no database query is made.
        for(RoutePlan outerId : routeplans)
        {
            if(outerId.getId() == id)
            {
                return true;
            }
        }
        return false;
    }

    public static RoutePlan findById(int id) {
        // Returns the first plan with that id, or null; unlike ProfileManager there is no database
        // fallback.
        for(RoutePlan route : routeplans) {
            if(route.getId() == id) {
                return route;
            }
        }
        return null;
    }

    public static void clear() {
        routeplans.clear();
    }

    private static Waypoint inflateWaypointCursor(Cursor c) {
        Waypoint waypoint = new Waypoint();
        // Only the routeplan id, title, coordinates and order are read; the waypoint's own row id
        // is not set.
        waypoint.setRouteplanId(c.getInt(c.getColumnIndex(Waypoint.KEY_ROUTEPLAN_ID)));
        waypoint.setTitle(c.getString(c.getColumnIndex(Waypoint.KEY_TITLE)));
        waypoint.setLatitude(c.getDouble(c.getColumnIndex(Waypoint.KEY_LATITUDE)));
        waypoint.setLongitude(c.getDouble(c.getColumnIndex(Waypoint.KEY_LONGITUDE)));
        waypoint.setOrder(c.getInt(c.getColumnIndex(Waypoint.KEY_ORDER)));
        return waypoint;
    }

    public static RoutePlan getCurrentNavigationRoutePlan() {
        return currentNavigationRoutePlan;
    }

    public static void setCurrentNavigationRoutePlan(RoutePlan routePlan) {
        currentNavigationRoutePlan = routePlan;
    }
}
