/*
 * Callbacks for moving a list item between positions or dismissing one.
 */
package de.ixbenia.adapters.helper;

public interface ItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
