/*
 * Shows a mixed search result list of users and routes, picking the row layout by the item's exact
 * class. User rows show a name and an optional small profile image: tapping either opens the
 * user's profile overlay in SearchActivity, and the add-friend button sends a relation request
 * once. Route rows show title, length and distance from the current location. Tapping a route row
 * looks the route up by index in RouteManager and opens its detail screen, first downloading its
 * locations with AsyncDownloader if it has none. mListItemIsClicked is set on a route tap and
 * cleared when the download finishes.
 */
package de.ixbenia.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.ixbenia.R;
import de.ixbenia.IxbeNia;
import de.ixbenia.activities.GPSiesRouteDetailActivity;
import de.ixbenia.activities.SearchActivity;
import de.ixbenia.model.manager.RelationManager;
import de.ixbenia.model.manager.RouteManager;
import de.ixbenia.model.manager.UserManager;
import de.ixbenia.model.route.Route;
import de.ixbenia.model.user.Profile;
import de.ixbenia.model.user.Relation;
import de.ixbenia.model.user.User;
import de.ixbenia.utils.FileUtils;
import de.ixbenia.utils.LocationManager.ExtendedLocationTracker;
import de.ixbenia.utils.Utils;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for the search result list of users and routes
 */
public class SearchResultsAdapter extends ArrayAdapter {
	private static final String TAG = "SearchResultsAdapter";
    protected Activity mActivity;
    /**
     * Set by a route tap and cleared in onPostExecute, so taps made during a download are ignored.
     */
    public boolean mListItemIsClicked;

	public SearchResultsAdapter(Activity activity, int resource, List objects) {
		super(activity, resource, objects);
        mActivity = activity;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Object item = this.getItem(position);
		if (User.class.equals(item.getClass())) {
			// User rows are inflated from the adapter's context without a null check, unlike the
			// route branch.
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.search_result_entry, null);
			
			final User user = (User) item;
			Profile profile = user.getProfile();
			
			TextView name = (TextView) convertView.findViewById(R.id.horse_name);
			name.setText(profile.getFirstName()+" "+profile.getLastName());
			
			// profile image
			final ImageView imageView = (ImageView) convertView.findViewById(R.id.horse_image);
			// The image is only loaded when both the profile image and its small version exist.
			// Otherwise the layout's default image stays.
			if (profile.getProfileImage() != null && profile.getProfileImage().getImageSmall() != null) {
				String imageName = FileUtils.generateSmallImageFileName(profile.getProfileImage(), true);
				ImageLoader.getInstance().displayImage(imageName, imageView);
			}
			
			// The adapter's context must be a SearchActivity for the profile overlay to open.
			final SearchActivity activity = (SearchActivity) getContext();
			View.OnClickListener o = new View.OnClickListener() {
				public void onClick(View v) {
					activity.showUserProfileOverlay(user);
				}
			};
			// One listener is shared, so tapping either the image or the name opens the same
			// overlay.
			imageView.setOnClickListener(o);
			name.setOnClickListener(o);
			
			ImageButton addFriend = (ImageButton) convertView.findViewById(R.id.add_friend);
			addFriend.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Relation relation = new Relation();
					// The request is sent with the "Requested" status and a null second argument
					// to addRelation.
					relation.setStatusType("Requested");
					relation.setUser(user);
					
					RelationManager.addRelation(relation, null);
					// The button is disabled only for this inflated row. Because getView inflates
					// new rows each time, a redrawn row shows it enabled again.
					v.setEnabled(false);
					((ImageButton)v).setImageResource(R.drawable.add_friend_pressed);
					Toast.makeText(mActivity, mActivity.getString(R.string.friend_request_was_sent_toast), Toast.LENGTH_SHORT).show();
					
				}
			});
			
			
			
			return convertView;
		} else if (Route.class.equals(item.getClass())) {

			// inflate entry layout
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.search_result_route_entry, null);
			if (convertView != null) {
				// set item data
				final Route route = (Route) item;

				// title
				TextView title = convertView.findViewById(R.id.route_title);
				title.setText(route.getTitle());

				// distance
				TextView distance = convertView.findViewById(R.id.route_distance);
				distance.setText(getContext().getString(R.string.laenge) + " " + Utils.getFormattedDistance(route.getDistance(), true));

				// dist away from user
				TextView awayFrom = convertView.findViewById(R.id.route_away_from);
				// Without a known location, the row shows the unknown-position text instead of a
				// distance.
				Location currentLocation = ExtendedLocationTracker.instance().getCurrentLocation();
				if (currentLocation != null) {
					// Location.distanceTo returns metres. The value is also stored on the route.
					float distanceValue = currentLocation.distanceTo(route.getStartingPoint());
					route.setAwayFrom(distanceValue);
					awayFrom.setText(Utils.getFormattedDistance(distanceValue, true) + " " + mActivity.getString(R.string.routes_list_away_label));
				} else {
					awayFrom.setText(mActivity.getString(R.string.unknown_user_position));
				}

				// icon
				ImageView icon = convertView.findViewById(R.id.route_icon);
				if (route.getCourseType() == 0) {
					icon.setImageResource(R.drawable.circuit);
				}

				// click
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// check if list item was already clicked
						if (mListItemIsClicked) {
							return;
						}
						mListItemIsClicked = true;

						int position = (int) view.getTag();
						// The route is taken from RouteManager's list by the adapter position, so
						// this relies on the two lists having the same order.
						Route item = RouteManager.getGPSiesRouteByIndex(position);
						if (item != null) {
							// only download route if its needed
							SearchResultsAdapter.AsyncDownloader downloader = new SearchResultsAdapter.AsyncDownloader();

							// Routes that already hold locations open directly and skip the
							// download.
							if (item.getLocationsCount() > 0) { // don't download locations if route has its locations
								downloader.startRouteDetailActivity(position);
							} else { // download route locations and save to object
								// The arguments must be the Route first and then the index,
								// matching the casts in doInBackground.
								downloader.execute(item, position);
							}
						}
					}
				});
				convertView.setTag(position);
			}
			return convertView;
		}
		return null;
	}

	/**
	 * Downloads the gpsies route and saves its locations to it
	 */
	private class AsyncDownloader extends AsyncTask<Object, String, Integer> {

		/**
		 * Created in onPreExecute and set back to null after it is dismissed.
		 */
		protected ProgressDialog mProgressDialog;

		/**
		 * Displays the download progress dialog.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			this.mProgressDialog = new ProgressDialog(getContext());
			this.mProgressDialog.setTitle(mActivity.getString(R.string.downloading_route));
			this.mProgressDialog.setMessage(mActivity.getString(R.string.download_in_progress));
			this.mProgressDialog.setCancelable(false);
			this.mProgressDialog.show();
		}

		/**
		 * Requests the locations of the given route and adds them to it.
		 *
		 * @param arg0 the route and its index
		 * @return the route index
		 */
		@Override
		protected Integer doInBackground(Object... arg0) {
			// Route
			final Route route = (Route) arg0[0];
			// int
			int routeIndex = (int) arg0[1];
			// Downloading route locations
			String url = route.getDownloadLink();
			// build ok http client
			OkHttpClient okHttpClient = new OkHttpClient.Builder()
					.build();

			// build call for gpsies get route locations api
			ANRequest request = AndroidNetworking.get(url)
                    .setUserAgent("IxbeNia/" + IxbeNia.getVersion() + " Android/" + Build.VERSION.SDK_INT + "/" + Build.VERSION.RELEASE)
					.setOkHttpClient(okHttpClient)
					.addHeaders(
							"Authorization",
							Credentials.basic(
									UserManager.getCurrentUser().getEMailAddress(),
									UserManager.getCurrentUser().getPassword()
							)
					)
					.setPriority(Priority.MEDIUM)
					.build();
			// The request answers asynchronously, so the latch of one makes this background thread
			// wait for either callback. failed is a one-element array so the anonymous listener
			// can write to it.
			final CountDownLatch latch = new CountDownLatch(1);
			final boolean[] failed = new boolean[1];
			// start api call
			request.getAsJSONObject(new JSONObjectRequestListener() {
				@Override
				public void onResponse(JSONObject response) {
					// save locations to route object
					try {
						// Expects data.trackData[0] to be an array of objects with lat and lon.
						// Each one becomes a Location appended to the route.
						JSONArray routes = response.getJSONObject("data").getJSONArray("trackData").getJSONArray(0);
						for (int i = 0; i < routes.length(); ++i) {
							de.ixbenia.model.Location location = new de.ixbenia.model.Location();
							JSONObject locationJSONObject = routes.getJSONObject(i);
							location.setLatitude(locationJSONObject.getDouble("lat"));
							location.setLongitude(locationJSONObject.getDouble("lon"));

							// add location to route object
							route.addLocation(location);
						}

					} catch (JSONException e) {
						// A parse error does not set failed, so the index is still returned, with
						// any locations added before the error kept.
						e.printStackTrace();
					} finally {
						// Counting down in finally releases the waiting thread even when parsing
						// throws.
						latch.countDown();
					}
				}

				@Override
				public void onError(ANError anError) {
					// Log error
					Log.e(TAG, "JSON Exception", anError);
					// Marks the download as failed before releasing the latch, so the return value
					// below sees it.
					failed[0] = true;
					latch.countDown();
				}
			});


			try {
				latch.await();
			} catch (InterruptedException e) {
				// An interrupted wait is reported as a failed download.
				return -1;
			}

			// return route index
			return failed[0] ? -1 : routeIndex;
		}

		/**
		 * Dismiss progress dialog and start route detail activity with given route index
		 *
		 * @param routeIndex
		 */
		@Override
		protected void onPostExecute(Integer routeIndex) {
			super.onPostExecute(routeIndex);

			// Hide the progress dialog
			try {
				// Dismissal errors are ignored, and the field is cleared in every case.
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			} catch (Exception e) {
				// nothing
			} finally {
				mProgressDialog = null;
			}

			// start route detail activity on successful download
			if (routeIndex >= 0) {
				startRouteDetailActivity(routeIndex);
			} else { // show toast on error download
				String failedDownload = mActivity.getString(R.string.route_could_not_be_loaded);
				Toast.makeText(mActivity, failedDownload, Toast.LENGTH_SHORT).show();
			}

			// reset bool
			mListItemIsClicked = false;
		}

		@Override
		protected void onCancelled() {
			// Cancellation only closes the progress dialog and leaves mListItemIsClicked
			// unchanged.
			super.onCancelled();

			// Hide the progress dialog
			try {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			} catch (Exception e) {
				// nothing
			} finally {
				mProgressDialog = null;
			}
		}

		/**
		 * Starts the route detail activity
		 *
		 * @param routeIndex
		 */
		public void startRouteDetailActivity(int routeIndex) {
			// The detail screen gets only the route index, not the route. It uses the same request
			// code as RoutesResultsAdapter.
			Intent intent = new Intent(getContext(), GPSiesRouteDetailActivity.class);
			intent.putExtra("RouteIndex", routeIndex);
			mActivity.startActivityForResult(intent, RoutesResultsAdapter.SHOW_ROUTE_REQUEST_CODE);
		}

	}
}
