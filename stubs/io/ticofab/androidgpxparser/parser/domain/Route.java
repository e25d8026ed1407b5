// Stand-in for the Android GPX parser library (io.ticofab.androidgpxparser): a rte element.
// Own code written from IxbeNia's calls; only the members IxbeNia reads.
package io.ticofab.androidgpxparser.parser.domain;

import java.util.List;

public class Route {
    private final String mRouteName;
    private final List<RoutePoint> mRoutePoints;

    public Route(String routeName, List<RoutePoint> routePoints) {
        mRouteName = routeName;
        mRoutePoints = routePoints;
    }

    public String getRouteName() {
        return mRouteName;
    }

    public List<RoutePoint> getRoutePoints() {
        return mRoutePoints;
    }
}
