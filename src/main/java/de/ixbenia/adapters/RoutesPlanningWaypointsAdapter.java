/*
 * Shows a reorderable list of waypoints in a RecyclerView, each row with its title and its
 * coordinates rounded to two decimals. Tapping a row opens a rename dialog, a long press asks
 * before deleting it, and touching the drag handle asks the OnDragListener to start a drag, whose
 * moves come back through onItemMove. After each rename, delete or move, the whole list is passed
 * to onEndDrag so the owner sees the new state. The list starts empty, and setmItems replaces it
 * with the caller's own list object, so both sides then share it.
 */
package de.ixbenia.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.ixbenia.R;
import de.ixbenia.adapters.helper.ItemTouchHelperAdapter;
import de.ixbenia.adapters.helper.ItemTouchHelperViewHolder;
import de.ixbenia.adapters.helper.OnDragListener;
import de.ixbenia.model.Waypoint;
import de.ixbenia.views.ExtendedAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RoutesPlanningWaypointsAdapter extends RecyclerView.Adapter<RoutesPlanningWaypointsAdapter.ItemViewHolder> implements ItemTouchHelperAdapter {
    private static final String TAG = "RoutesPlanningWaypointsAdapter";
    /**
     * Backing list for the rows. Its order is the waypoint order reported to the drag listener.
     */
    private List<Waypoint> mItems = new ArrayList<>();

    protected Activity mActivity;
    private final OnDragListener mDragStartListener;

    public RoutesPlanningWaypointsAdapter(Context context, OnDragListener dragListener) {
        mDragStartListener = dragListener;
        // The context must be an Activity, or this cast throws ClassCastException. The Activity is
        // also used to show dialogs.
        mActivity = (Activity) context;
    }

    @Override

    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false applies the parent's layout params, while the
        // RecyclerView attaches the view itself.
        View view = LayoutInflater.from(mActivity).inflate(R.layout.route_waypoint_list_entry, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        // Reads the item through the holder's current adapter position rather than the bound
        // position. The listeners below do the same when they fire, so they act on the row the
        // holder shows at that moment.
        holder.textView.setText(mItems.get(holder.getAdapterPosition()).getTitle());
        // Example: latitude 52.5167 is shown as "Lat: 52.52". String.format uses the default
        // locale, so the decimal separator may be a comma.
        holder.gpsTextView.setText(String.format("Lat: %.2f, Lng: %.2f", mItems.get(holder.getAdapterPosition()).getLatitude(), mItems.get(holder.getAdapterPosition()).getLongitude()));

        holder.getView().setOnClickListener((view) -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle("Wegpunktname");

            // Set up the input
            View layout = mActivity.getLayoutInflater().inflate(R.layout.waypoint_name_dialog, null);
            final EditText text = (EditText) layout.findViewById(R.id.waypoint_name);
            text.setText(mItems.get(holder.getAdapterPosition()).getTitle());
            // Set up the buttons
            builder.setView(layout);

            // The title is only changed when OK is pressed. Leaving the dialog any other way keeps
            // the old title.
            builder.setPositiveButton(android.R.string.ok, (di, i) -> {
                di.dismiss();
                String newText = text.getText().toString();
                mItems.get(holder.getAdapterPosition()).setTitle(newText);
                // Redraws every row, then reports the renamed list to the listener.
                notifyDataSetChanged();
                mDragStartListener.onEndDrag(mItems);
            });
            builder.show();
        });

        holder.getView().setOnLongClickListener((view) -> {
            ExtendedAlertDialog.alert(mActivity, "Wegpunkt löschen", "Bist du dir sicher?", new ExtendedAlertDialog.Button(mActivity.getString(R.string.alert_dialog_ok_button), (di, i) -> {
                // Removes the waypoint the holder shows when the dialog is confirmed, then redraws
                // and reports the shortened list.
                mItems.remove(holder.getAdapterPosition());
                notifyDataSetChanged();
                mDragStartListener.onEndDrag(mItems);
            }), new ExtendedAlertDialog.Button(mActivity.getString(R.string.alert_dialog_cancel_button), (di, i) -> di.cancel()));
            return true;
        });

        // Start a drag whenever the handle view is touched
        holder.handleView.setOnTouchListener((view, event) -> {
            // Only the first touch on the handle starts a drag. Returning false leaves the event
            // to other handlers.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mDragStartListener.onStartDrag(holder);
            }
            return false;
        });
    }

    @Override
    public void onItemDismiss(int position) {
        // Unlike the other changes, a dismissal is not reported through onEndDrag.
        mItems.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Swaps only the two entries. For [A,B,C], a move from 0 to 2 gives [C,B,A], which matches
        // a shift only for neighbouring positions.
        Collections.swap(mItems, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        // Reports the list after every single move step, not just once when the drag is released.
        mDragStartListener.onEndDrag(mItems);
        return true;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void setmItems(List<Waypoint> mItems) {
        this.mItems = mItems;
    }

    /**
     * Holds one row's views. It greys the row while it is selected for dragging and clears the
     * colour afterwards.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        public final TextView textView;
        public final ImageView handleView;

        public final TextView gpsTextView;
        public final View view;

        public ItemViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.text);
            handleView = itemView.findViewById(R.id.handle);
            gpsTextView = itemView.findViewById(R.id.gpsTextView);
            view = itemView;
        }

        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            // Colour 0 is fully transparent, so the row's own background shows through again.
            itemView.setBackgroundColor(0);
        }

        public View getView() {
            return view;
        }
    }
}
