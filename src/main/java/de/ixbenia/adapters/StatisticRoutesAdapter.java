/*
 * Adapts a list of routes to RecyclerView rows showing title, creation date, total length and,
 * when a location fix exists, the distance from the device to the route's start. The row title
 * gets a symbol prefix for pink ribbon shares. Binding a row also starts loading that route's
 * locations through RouteManager. Tapping a row opens RouteDetailAndEditActivity for a result,
 * identified by the route's database id.
 */
package de.ixbenia.adapters;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.ixbenia.R;
import de.ixbenia.activities.RouteDetailAndEditActivity;
import de.ixbenia.model.manager.RouteManager;
import de.ixbenia.model.route.Route;
import de.ixbenia.utils.LocationManager.ExtendedLocationTracker;
import de.ixbenia.utils.Utils;

import java.util.List;

public class StatisticRoutesAdapter extends RecyclerView.Adapter<StatisticRoutesAdapter.MyViewHolder> {
    /**
     * Held by reference, not copied, so changes the caller makes to this list show up only after
     * the adapter is notified.
     */
    private List<Route> mDataset;
    /**
     * An Activity rather than a plain Context, because row taps call startActivityForResult on it;
     * labels also come from its string resources.
     */
    private Activity context;

    // Provide a reference to the views for each data item
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView routeTitle;
        TextView routeDistance;
        TextView routeDate;
        TextView awayFrom;
        ImageView routeIcon;

        /**
         * Looks up the five row widgets once per inflated row, so rebinding a recycled holder
         * needs no further findViewById calls.
         */
        public MyViewHolder(View view) {
            super(view);
            routeTitle = (TextView) view.findViewById(R.id.route_title);
            routeDistance = (TextView) view.findViewById(R.id.route_distance);
            routeDate = (TextView) view.findViewById(R.id.route_date);
            awayFrom = (TextView) view.findViewById(R.id.route_away_from);
            routeIcon = (ImageView) view.findViewById(R.id.route_icon);
        }
    }

    public StatisticRoutesAdapter(Activity context, List<Route> myDataset) {
        mDataset = myDataset;
        this.context = context;
    }

    /**
     * Inflates with attachToRoot false because RecyclerView adds the row itself; the parent is
     * passed only so the list's layout params apply.
     */
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.user_route_list_entry, parent, false);

        return new MyViewHolder(v);
    }


    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // Position indexes mDataset directly, so it must be below getItemCount.
        final Route route = mDataset.get(position);
        if (route.isPinkRibbonShare()) {
            holder.routeTitle.setText("\uD83C\uDF80  " + route.getTitle());
        } else {
            holder.routeTitle.setText(route.getTitle());
        }
        holder.routeDate.setText(Utils.dateToFormatString(route.getCreatedAsDate()));

        float distance = 0;
        // A null location, meaning no fix yet, hides the away label entirely.
        final Location currentLocation = ExtendedLocationTracker.instance().getCurrentLocation();
        if (currentLocation != null) {
            if (route.getStartingPoint() != null) {
                distance = currentLocation.distanceTo(route.getStartingPoint());
            }

            // The distance stays 0 when the route has no starting point, and the label is then
            // hidden. Example: a start 1500 m away (Location.distanceTo returns meters) shows the
            // formatted 1500 plus the away label.
            if (distance != 0) {
                holder.awayFrom.setVisibility(View.VISIBLE);
                holder.awayFrom.setText(Utils.getFormattedDistance(distance, true) + " " + context.getString(R.string.routes_list_away_label));
            } else {
                holder.awayFrom.setVisibility(View.GONE);
            }
        } else {
            holder.awayFrom.setVisibility(View.GONE);
        }
        holder.routeDistance.setText(context.getString(R.string.laenge) + " " + Utils.getFormattedDistance(route.getDistance(), true));

        //load route location
        if (route.getUserId() == -1) {
            // Loading runs on every bind with no callback; the third argument is true only for
            // routes whose user id is -1.
            RouteManager.loadRouteLocations(route, null, true);
        } else {
            RouteManager.loadRouteLocations(route, null, false);
        }

        //Nur kreise...
        if (route.getCourseType() == 0) {
            // Only course type 0 sets an icon; other types keep the image the view already shows.
            holder.routeIcon.setImageResource(R.drawable.circuit);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The route's database id goes in the RouteId extra; request code 2 comes back to
                // the activity's onActivityResult.
                Intent intent = new Intent(context, RouteDetailAndEditActivity.class);
                intent.putExtra("RouteId", route.getDBId());
                context.startActivityForResult(intent, 2);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
