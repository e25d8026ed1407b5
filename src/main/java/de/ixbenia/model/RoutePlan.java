package de.ixbenia.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A planned route: its waypoints in the order they are to be reached, and whether the ride returns
 * to the first one.
 */
public class RoutePlan {

    /**
     * Table and column names of the local database; waypoints are stored in their own table and
     * point back to the plan through Waypoint.KEY_ROUTEPLAN_ID.
     */
    public static String TABLE = "routeplan";

    public static String KEY_TITLE = "title";
    public static String KEY_ROUNDTRACK = "roundTrack";

    /**
     * Local row id; 0 until the plan is saved.
     */
    private int id;

    private String title;

    private boolean roundTrack = false;

    /**
     * Starts empty, so a new plan never returns null here; setWaypoints keeps the list it is
     * given, not a copy.
     */
    private List<Waypoint> waypoints = new ArrayList<>();

    public RoutePlan() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean getRoundTrack() {
        return roundTrack;
    }

    public void setRoundTrack(boolean roundTrack) {
        this.roundTrack = roundTrack;
    }

    public List<Waypoint> getWaypoints() {
        return waypoints;
    }

    public void setWaypoints(List<Waypoint> waypoints) {
        this.waypoints = waypoints;
    }
}
