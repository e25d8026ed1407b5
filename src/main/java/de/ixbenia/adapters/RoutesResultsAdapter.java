/*
 * Lists Route items with creation date, title, distance and an icon chosen from the route's
 * fields. Tapping a row shows a blocking progress dialog and asks RouteManager to load the route's
 * locations, with a Handler receiving the result. Result 200 opens RouteDetailAndEditActivity for
 * a result, 500 shows a toast, and any other value shows a dialog. mListItemIsClicked ignores
 * further taps from the moment of a tap until that result is handled. A long press marks the route
 * deleted and removes it from the list.
 */
package de.ixbenia.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.ixbenia.R;
import de.ixbenia.activities.RouteDetailAndEditActivity;
import de.ixbenia.model.manager.RouteManager;
import de.ixbenia.model.route.Route;
import de.ixbenia.utils.Utils;
import de.ixbenia.views.ExtendedAlertDialog;

import java.util.List;

public class RoutesResultsAdapter extends ArrayAdapter {
	private static final String TAG = "RoutesResultsAdapter";
	/**
	 * Request code for opening the route detail screen. SearchResultsAdapter uses it as well.
	 */
	public static final int SHOW_ROUTE_REQUEST_CODE = 2;
	public static final int EDIT_ROUTE_REQUEST_CODE = 3;
	protected Activity mActivity;
	/**
	 * Shared by all rows, so only one route load can be pending at a time across the whole list.
	 */
	public boolean mListItemIsClicked;

	public RoutesResultsAdapter(Activity activity, int resource, List objects) {
		super(activity, resource, objects);
		mActivity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Object item = this.getItem(position);
		// Only items of exactly class Route get a row; everything else makes getView return null.
		if (Route.class.equals(item.getClass())) {
			// inflate entry layout
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.user_route_list_entry, null);
			if (convertView != null) {
				// set item data
				final Route route = (Route) item;

				// parse upload date
				TextView date = convertView.findViewById(R.id.route_date);
				date.setText(Utils.dateToFormatString(route.getCreatedAsDate()));

				TextView title = convertView.findViewById(R.id.route_title);
				// Routes with the pink ribbon flag get an escaped symbol and two spaces before
				// their title.
				if (route.isPinkRibbonShare()) {
					title.setText("\uD83C\uDF80  " + route.getTitle());
				} else {
					title.setText(route.getTitle());
				}

				// distance
				TextView distance = convertView.findViewById(R.id.route_distance);
				distance.setText(getContext().getString(R.string.laenge) + " " + Utils.getFormattedDistance(route.getDistance(), true));

				// dist away from user
				TextView awayFrom = convertView.findViewById(R.id.route_away_from);
				// The distance-from-user field is always hidden in this list.
				awayFrom.setVisibility(View.GONE);

				// icon
				ImageView icon = convertView.findViewById(R.id.route_icon);
				// A user id of -1 gets the download icon and shows the owner field. Otherwise a
				// course type of 0 gets the circuit icon, and any other route keeps the layout's
				// default icon.
				if (route.getUserId() == -1) {
					icon.setImageResource(R.drawable.route_icon_download);
					TextView owner = convertView.findViewById(R.id.route_owner);
					owner.setVisibility(View.VISIBLE);
				} else if (route.getCourseType() == 0) {
					icon.setImageResource(R.drawable.circuit);
				}

                // click
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // check if list item was already clicked
                        if (mListItemIsClicked) {
                            // A load is already pending, so this tap is dropped.
                            return;
                        }
                        mListItemIsClicked = true;

                        // Reads the position stored in the tag at the end of getView, so the
                        // listener fetches the same row's Route.
                        int position = (int) view.getTag();
                        final Route item = (Route) RoutesResultsAdapter.this.getItem(position);

                        final ProgressDialog progressDialog = new ProgressDialog(mActivity);
                        progressDialog.setTitle(mActivity.getString(R.string.load_route_locations));
                        progressDialog.setMessage(mActivity.getString(R.string.download_in_progress));
                        // The dialog cannot be dismissed by the user. It only closes when the
                        // handler receives a result.
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        // Handler for the result of loading the route locations
                        Handler handler = new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                // dismiss progress dialog
                                progressDialog.dismiss();

                                // Result code 200 clears the guard and opens the detail screen,
                                // passing the route's database id.
                                if (msg.what == 200) {
                                    // reset bool
                                    RoutesResultsAdapter.this.mListItemIsClicked = false;

                                    // show route details
                                    Intent intent = new Intent(mActivity, RouteDetailAndEditActivity.class);
                                    intent.putExtra("RouteId", item.getDBId());
                                    mActivity.startActivityForResult(intent, RoutesResultsAdapter.SHOW_ROUTE_REQUEST_CODE);

                                } else if (msg.what == 500) {
                                    // reset bool
									RoutesResultsAdapter.this.mListItemIsClicked = false;

                                    // Result code 500 clears the guard and shows a short toast; no
                                    // dialog is shown.
                                    Toast.makeText(mActivity, mActivity.getString(R.string.no_connection_route_cant_be_loaded), Toast.LENGTH_SHORT).show();
                                } else {
                                    // For any other code, the guard is only cleared once the
                                    // dialog is confirmed or cancelled, so taps stay blocked while
                                    // it is open.
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
                                            dialog.setTitle(mActivity.getString(R.string.load_route_locations_failed_title));
                                            dialog.setMessage(mActivity.getString(R.string.load_route_locations_failed));
                                            dialog.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    mListItemIsClicked = false;
                                                }
                                            });
                                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        public void onCancel(DialogInterface dialog) {
                                            mListItemIsClicked = false;
                                        }
                                    });
                                    dialog.show();
                                }
                                // Returning true marks the message as handled.
                                return true;
                            }
                        });

                        // The third argument is true only for routes whose user id is -1, the same
                        // case that shows the download icon.
                        if (item.getUserId() == -1) {
                            RouteManager.loadRouteLocations(item, handler, true);
                        } else {
                            RouteManager.loadRouteLocations(item, handler, false);
                        }
                    }
                });

				// long click
				convertView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						ExtendedAlertDialog.alert(mActivity,
								mActivity.getString(R.string.alert_dialog_tile_delete_route),
								mActivity.getString(R.string.alert_dialog_delete_route_text),
								new ExtendedAlertDialog.Button(
										mActivity.getString(R.string.alert_dialog_ok_button),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
                                                // Marks the route as deleted through RouteManager,
                                                // then removes the same object from the adapter and
                                                // redraws.
                                                RouteManager.setRouteAsDeleted(route);
												RoutesResultsAdapter.this.remove(item);
												RoutesResultsAdapter.this.notifyDataSetChanged();
											}
										}),
								new ExtendedAlertDialog.Button(
										mActivity.getString(R.string.alert_dialog_cancel_button),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.cancel();
											}
										}));
						return true;
					}
				});
				// The tag carries the position the click listener reads back.
				convertView.setTag(position);
			}
			return convertView;
		}
		return null;
	}
}
