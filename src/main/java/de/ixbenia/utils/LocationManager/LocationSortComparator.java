/*
 * Orders model locations in ascending order of getOrder() by subtracting the two order values.
 */
package de.ixbenia.utils.LocationManager;

import de.ixbenia.model.Location;

import java.util.Comparator;

public class LocationSortComparator implements Comparator<Location> {
    @Override
    public int compare(Location lhs, Location rhs) {
        return lhs.getOrder() - rhs.getOrder();
    }
}
