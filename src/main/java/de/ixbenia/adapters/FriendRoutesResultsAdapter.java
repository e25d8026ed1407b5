/*
 * Lists friends' routes with date, title, formatted distance and owner name, and opens a route
 * only after its location data has been downloaded. A row tap sets mListItemIsClicked, shows a
 * non-cancelable progress dialog and asks RouteManager to load the locations. The reply's what
 * code then decides between starting RouteDetailAndEditActivity for a result, showing a
 * no-connection toast, or showing an error dialog. The flag is cleared again in each of those
 * outcomes, and setItemClicked lets the host set or clear it directly.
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
import android.widget.TextView;
import android.widget.Toast;

import de.ixbenia.R;
import de.ixbenia.activities.RouteDetailAndEditActivity;
import de.ixbenia.model.manager.RouteManager;
import de.ixbenia.model.route.Route;
import de.ixbenia.model.user.Profile;
import de.ixbenia.model.user.User;
import de.ixbenia.utils.Utils;

public class FriendRoutesResultsAdapter extends ListAdapterWithProgress<Route> {

	private boolean mListItemIsClicked;
    /**
     * Request code passed to startActivityForResult when a friend's route is opened, so the
     * hosting activity can recognise that result.
     */
    public static final int SHOW_ROUTE_REQUEST_CODE = 2;

	public FriendRoutesResultsAdapter(Activity context) {
        super(context, R.layout.loading_view);
	}

	public void setItemClicked(boolean _isOn) {
		mListItemIsClicked = _isOn;
	}

	@Override
	public View getViewEx(int pos, View v, ViewGroup parent) {
		View result = null;

		final Route routeItem = this.getItem(pos);
		// Only items whose runtime class is exactly Route get a row; a subclass instance fails
		// this test and getViewEx returns null for it. The layout is inflated anew on every call,
		// so the passed-in view is never reused here.
		if (Route.class.equals(routeItem.getClass())) {
			result = LayoutInflater.from(mActivity).inflate(R.layout.friend_route_list_entry, null);

			if (result != null) {
				Route item = this.getItem(pos);

				TextView date = (TextView) result.findViewById(R.id.route_date);
				date.setText(Utils.dateToFormatString(item.getCreatedAsDate()));

				TextView title = (TextView) result.findViewById(R.id.route_title);
				title.setText(item.getTitle());

				TextView distance = (TextView) result.findViewById(R.id.route_distance);
				distance.setText(getActivity().getString(R.string.laenge) + " " + Utils.getFormattedDistance(item.getDistance(), true));

				TextView owner = (TextView) result.findViewById(R.id.route_owner);
				// Cleared first so a route without user or profile shows an empty owner instead of
				// the layout's default text.
				owner.setText("");

				User user = item.getUser();
				if (user != null) {
					Profile profile = user.getProfile();
					if (profile != null) {
						owner.setText(profile.getFirstName() + " " + profile.getLastName());
					}
				}

				// when clicked -> download route data and show
				result.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Ignores further taps while a load is running or its error dialog is
						// still open, so at most one download and one detail screen start per tap.
						if (mListItemIsClicked) {
							return;
						}

						mListItemIsClicked = true;

						// The index comes from the Integer tag set on the row at the end of
						// getViewEx, not from the captured routeItem.
						int itemIdx = (Integer) v.getTag();
						final Route route = getItem(itemIdx);

                        final ProgressDialog progressDialog = new ProgressDialog(mActivity);
                        progressDialog.setTitle(mActivity.getString(R.string.load_route_locations));
                        progressDialog.setMessage(mActivity.getString(R.string.download_in_progress));
                        progressDialog.setCancelable(false);
                        progressDialog.show();

						RouteManager.loadRouteLocations(route, new Handler(new Handler.Callback() {
							@Override
							public boolean handleMessage(Message msg) {
                                progressDialog.dismiss();

								// A code of 200 opens the detail screen with the route id under
								// the key FriendRouteId. A code of 500 means no connection and
								// only shows a toast. Any other code shows an alert whose button
								// or cancel clears the flag.
								if (msg.what == 200) {
									mListItemIsClicked = false;

									Intent intent = new Intent(mActivity, RouteDetailAndEditActivity.class);
									intent.putExtra("FriendRouteId", route.getId());
                                    mActivity.startActivityForResult(intent, SHOW_ROUTE_REQUEST_CODE);
								} else if (msg.what == 500) {
									mListItemIsClicked = false;
									Toast.makeText(mActivity, mActivity.getString(R.string.no_connection_route_cant_be_loaded),
											Toast.LENGTH_SHORT).show();
								} else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                    builder.setTitle(mActivity.getString(R.string.load_route_locations_failed_title));
                                    builder.setMessage(mActivity.getString(R.string.load_route_locations_failed));
                                    builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mListItemIsClicked = false;
                                        }
                                    });
                                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            mListItemIsClicked = false;
                                        }
                                    });

                                    builder.show();
								}
								return true;
							}
						}), false);
					}
				});

				result.setTag(Integer.valueOf(pos));
			}
		}

		return result;
	}
}
