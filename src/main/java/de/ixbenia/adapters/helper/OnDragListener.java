/*
 * Callbacks to start dragging a RecyclerView row and to receive the waypoint list when a drag
 * ends.
 */
package de.ixbenia.adapters.helper;

import androidx.recyclerview.widget.RecyclerView;

import de.ixbenia.model.Waypoint;

import java.util.List;

public interface OnDragListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);

    void onEndDrag(List<Waypoint> waypoints);

}
