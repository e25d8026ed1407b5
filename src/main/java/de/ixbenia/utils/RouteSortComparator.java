/*
 * Sorts routes newest first by comparing the second route's creation date with the first's.
 */
package de.ixbenia.utils;

import de.ixbenia.model.route.Route;

import java.util.Comparator;

public class RouteSortComparator implements Comparator<Route> {

    public RouteSortComparator() {
    }

    @Override
    public int compare(Route item1, Route item2) {
        return item2.getCreatedAsDate().compareTo(item1.getCreatedAsDate());
    }
}
