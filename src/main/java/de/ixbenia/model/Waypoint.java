package de.ixbenia.model;

/**
 * A point of a RoutePlan with its name and position in the plan.
 */
public class Waypoint {

    public static String TABLE = "waypoint";

    public static String KEY_ROUTEPLAN_ID = "routePlanId";
    public static String KEY_LATITUDE = "latitude";
    public static String KEY_LONGITUDE = "longitude";
    public static String KEY_TITLE = "title";
    /**
     * "order" is an SQLite keyword, hence the underscore, as in Location.
     */
    public static String KEY_ORDER = "_order";

    /**
     * Row id of the owning RoutePlan, stored under KEY_ROUTEPLAN_ID.
     */
    private int routePlanId;

    private double latitude = 0;

    private double longitude = 0;

    private String title;

    /**
     * Position within the plan; stored under KEY_ORDER.
     */
    private int order = 0;

    /**
     * Set while navigating once the rider came within 25 metres; not stored.
     */
    private boolean reached = false;

    public Waypoint() {
    }

    public int getRouteplanlanId() {
        return routePlanId;
    }

    public void setRouteplanId(int routePlanId) {
        this.routePlanId = routePlanId;
    }

    /**
     * Boxed from a primitive field, so the result is never null; an unset coordinate reads 0.0.
     */
    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isReached() {
        return reached;
    }

    public void setReached(boolean reached) {
        this.reached = reached;
    }
}
