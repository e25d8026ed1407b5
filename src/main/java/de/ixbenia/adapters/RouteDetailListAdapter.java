/*
 * Renders each Route held by an ArrayAdapter as a detailed card. The card shows the title,
 * distance and duration with their units, pace, description, a five-star rating, route type, path
 * condition, ground surface and the horse. For the three track properties, GPS routes list the
 * recorded track values, while other routes show the route's own formatted text. Every call
 * inflates a fresh layout, so no row inherits view state from another. Items added to the adapter
 * must be Route instances, because getView casts them.
 */
package de.ixbenia.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.ixbenia.R;
import de.ixbenia.model.route.Route;
import de.ixbenia.utils.Utils;

public class RouteDetailListAdapter extends ArrayAdapter
{
    private static final String TAG = RouteDetailListAdapter.class
            .getSimpleName();

    /**
     * The resource id is only handed to ArrayAdapter. This class's getView inflates its own layout
     * and never uses it.
     */
    public RouteDetailListAdapter(final Context context,
            final int textViewResourceId)
    {
        super(context, textViewResourceId);
    }

    @Override
    public View getView(final int position, final View convertView,
            final ViewGroup parent)
    {
        // A new view is inflated on every call and convertView is ignored. Because of this,
        // changes such as hiding the horse row cannot leak into a later row.
        final View detailView = LayoutInflater.from(getContext()).inflate(
                R.layout.route_detail_internal_frame, null);
        final Route route = (Route) getItem(position);

        // If either the view or the item is missing, the view is returned unfilled.
        if (detailView != null && route != null)
        {
            // Titel der Route
            TextView textView = (TextView) detailView
                    .findViewById(R.id.title_text_view);
            textView.setText(route.getTitle());

            // zurueckgelegte Strecke
            textView = (TextView) detailView
                    .findViewById(R.id.distance_text_view);
            // Number and unit are computed from the same distance and shown in separate views. The
            // duration below follows the same split.
            textView.setText(Utils.getFormattedDistance(route.getDistance(),
                    false));
            textView = (TextView) detailView
                    .findViewById(R.id.distance_unit_text_view);
            textView.setText(Utils.getDistanceUnit(route.getDistance()));

            // Dauer der Route
            textView = (TextView) detailView
                    .findViewById(R.id.duration_text_view);
            textView.setText(Utils.getFormattedTime(route.getDuration(), true,
                    false));
            textView = (TextView) detailView
                    .findViewById(R.id.duration_unit_text_view);
            textView.setText(Utils.getDurationUnit(route.getDuration()));

            // Geschwindigkeit der Route
            textView = (TextView) detailView.findViewById(R.id.pace_text_view);
            // Pace is based on distance per unit of duration. For example, a distance of 10 over a
            // duration of 2 passes 5 to Utils.getPace.
            textView.setText(Utils.getPace(route.getDistance()
                    / route.getDuration()));

            // Beschreibung der Route
            textView = (TextView) detailView
                    .findViewById(R.id.description_text_view);
            textView.setText(route.getDescription());

            // Rating
            final RatingBar bar = (RatingBar) detailView
                    .findViewById(R.id.route_rating_bar);
            // The star count is fixed at five before the rating is applied, so the rating is shown
            // on a five-star scale.
            bar.setNumStars(5);
            bar.setRating(route.getRating());

            // Routentyp
            textView = (TextView) detailView
                    .findViewById(R.id.route_type_text_view);
            // For GPS routes the recorded track values are joined with ", ". For example, two
            // entries a and b give "a, b", and an empty list shows the localized unknown text.
            if (route.isGPSRoute())
            {
                if (route.getTrackRoad().size() > 0)
                {
                    textView.setText(TextUtils.join(", ", route.getTrackRoad()
                            .toArray()));
                } else
                {
                    textView.setText(getContext().getString(R.string.unknown));
                }
            } else
            {
                // The hint appears only when the formatted route type is empty, so a missing value
                // shows the no-value text instead of a blank field.
                textView.setText(route.getRouteTypeAsString(getContext()));
                textView.setHint(getContext().getString(R.string.no_value));
            }

            // Wegbeschaffenheit
            textView = (TextView) detailView
                    .findViewById(R.id.route_condition_text_view);
            // Same rule as the route type: GPS routes list their recorded track character, and
            // other routes show the formatted condition with the no-value hint.
            if (route.isGPSRoute())
            {
                if (route.getTrackCharacter().size() > 0)
                {
                    textView.setText(TextUtils.join(", ", route
                            .getTrackCharacter().toArray()));
                } else
                {
                    textView.setText(getContext().getString(R.string.unknown));
                }
            } else
            {
                textView.setText(route.getRouteConditionAsString(getContext()));
                textView.setHint(getContext().getString(R.string.no_value));
            }

            // Bodenbelag
            textView = (TextView) detailView
                    .findViewById(R.id.route_ground_condition_text_view);
            // Same rule again, for the ground surface recorded as the track roadbed.
            if (route.isGPSRoute())
            {
                if (route.getTrackRoadbed().size() > 0)
                {
                    textView.setText(TextUtils.join(", ", route
                            .getTrackRoadbed().toArray()));
                } else
                {
                    textView.setText(getContext().getString(R.string.unknown));
                }
            } else
            {
                textView.setText(route.getGroundConditionAsString(getContext()));
                textView.setHint(getContext().getString(R.string.no_value));
            }

            // Bild/Name des Pferdes
            if (route.getHorse() != null)
            {
                final ImageView imageView = (ImageView) detailView
                        .findViewById(R.id.route_horse_image_view);
                // The image loader is called only when a small image is present, so an ImageView
                // with no image keeps whatever the layout defines.
                if (route.getHorse().getImage() != null
                        && route.getHorse().getImage().getImageSmall() != null)
                {
                    ImageLoader.getInstance().displayImage(route.getHorse()
                            .getImage().getImageSmall(), imageView);
                }
                textView = (TextView) detailView
                        .findViewById(R.id.route_horse_text_view);
                textView.setText(route.getHorse().getName());
            } else
            {
                final LinearLayout linearLayout = (LinearLayout) detailView
                        .findViewById(R.id.route_horse_layout_row);
                linearLayout.setVisibility(View.GONE);
            }
        }

        return detailView;
    }
}
