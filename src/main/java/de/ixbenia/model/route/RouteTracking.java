package de.ixbenia.model.route;

import android.app.Activity;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import de.ixbenia.R;
import de.ixbenia.model.Waypoint;
import de.ixbenia.model.manager.RouteManager;
import de.ixbenia.model.manager.RoutePlanManager;
import de.ixbenia.utils.LocationManager.ExtendedLocationTracker;
import de.ixbenia.utils.LocationManager.LocationUpdateListener;
import de.ixbenia.utils.Utils;
import de.ixbenia.views.ExtendedAlertDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This singleton is responsible to track the current grasped location. You can add Listeners to be informed about
 * all changes and you can create, change and save the current route.
 */
public class RouteTracking  implements ExtendedLocationTracker.LocationListener {
	
	private static final String TAG = "RouteTracking";
	
	public static final int ROUTE_SAVE_FAILED = 0;
	
	public static final int ROUTE_SAVE_STARTED = 1;
	
	public static final int ROUTE_SAVE_SUCCEEDED = 2;
	
	private static RouteTracking mSingleton = null;
	/**
	 * The listener list is static, so registrations stay in place even if the singleton is
	 * replaced.
	 */
	private static List<TrackingListener> mListeners = new ArrayList<TrackingListener>();
        
        private LocationUpdateListener mLocationListener = null;
	
	private boolean mIsTracking = false;
	private boolean mIsPaused = false;
	private Route mRoute = null;
	private Date mLastUpdateDate = null;
        
        private boolean sound1 = false;
        private boolean sound2 = false;
        private boolean sound3 = false;
        private boolean sound4 = false;
	
	/**
	 * Creates a new singleton or returns the already existing one.
	 * @return RouteTracking
	 */
	public static RouteTracking instance() {
		// The instance is created lazily without synchronisation, so this is expected to be called
		// from a single thread.
		if(mSingleton == null) {
			mSingleton = new RouteTracking();
		}
		
		return mSingleton;
	}
	
	/**
	 * Creates a tracker starting with the last stored route.
	 */
	public RouteTracking() {
		// Both the constructor and startup replace mRoute, so the last stored route stays current
		// only until startup runs.
		mRoute = RouteManager.getLastRoute(false);
	}
        
	/**
	 * Clears the current route.
	 */
        public void clearCurrentRoute() {
                mRoute = null;
        }

        /**
         * Returns the current route, which is on this time tracked or after pausing. 
         * @return Route
         */
	public Route getCurrentRoute() {
		return mRoute;
	}
	
	/**
	 * Determines if the current route is not finished.
	 * @return true if the current route is not finished otherwise false
	 */
	public boolean isCurrentRouteUnfinished() {
		return mRoute != null && !mRoute.isFinished();
	}
	
	/**
	 * Returns the current GPS signal strength.
	 * @return current GPS signal strenght.
	 */
	public LocationUpdateListener.GPSSignalStrength getGSPSignalStrength() {
		
                return mLocationListener != null ?  mLocationListener.getGPSSignalStrength() : LocationUpdateListener.GPSSignalStrength.GPSSignalWeak;
	}
	
	/**
	 * Returns if the user currently is tracking a route.
	 * @return true if currently started a new tracking of the position, otherweise false
	 */
	public boolean isTracking() {
		return mIsTracking;
	}
	
	/**
	 * Returns true after pausing but not yet resuming.
	 * @return true after a pause
	 */
	public boolean isPaused() {
		return mIsPaused;
	}
		
	/**
	 * Stops tracking and checks if there is an unfinished route.
	 */
	public void startup() {
		mIsTracking = false;
		
		initWithUnfinishedRoute();
	}
		
	/**
	 * Creates the current route as the unfinished route or sets the current route tho non existent.
	 */
	private void initWithUnfinishedRoute() {
		mRoute = RouteManager.loadFirstUnfinishedRoute();
		
		if(mRoute != null) {

                    mRoute.loadLocalLocations();
                    
                    for(TrackingListener listener : mListeners)
                            listener.onUnfinishedTracking(mRoute);
		}
	}
	
	/**
	 * Creates a new route and informs all listeners.
	 * @return the new created Route
	 */
	public Route newTrack() {
		if(ExtendedLocationTracker.instance() != null) {
			ExtendedLocationTracker.instance().clearLocations();
			
			ExtendedLocationTracker.instance().addLocationUpdateListener(this);
		}
		
		// The previous mRoute is replaced without being saved or deleted here.
		mRoute = RouteManager.createRoute();
		mIsTracking = true;
		mLastUpdateDate = null;
		
		mRoute.setSynced(true);
		
                for(TrackingListener listener : mListeners)
                    listener.onNewTracking(mRoute);
		
		return mRoute;
	}
	
	/**
	 * Aborts the current tracking by deleting the created route object from the database and resets the
	 * mRoute property to null. Calls onTrackingAborted() of all listeners.
	 */
	public void abordTrack() {
		if(ExtendedLocationTracker.instance() != null)
			ExtendedLocationTracker.instance().removeLocationUpdateListener(this);
		
		if(mRoute != null) {
			mRoute.deleteFromDB();
			mRoute = null;
		}
		
		for(TrackingListener listener : mListeners)
			listener.onTrackingAborted();
		
		mIsPaused = false;
		mIsTracking = false;
	}
	
	/**
	 * The flags are cleared at once on the calling thread. The save itself runs on a background
	 * thread and reports ROUTE_SAVE_STARTED, then ROUTE_SAVE_SUCCEEDED or ROUTE_SAVE_FAILED, to
	 * the handler. Any exception, including one from a missing end location, results in
	 * ROUTE_SAVE_FAILED.
	 */
	public void saveTrack(final Activity activity, final Handler handler) {
		mIsTracking = false;
		mIsPaused = false;
		
		if(mRoute != null) {
			final Route route = mRoute;
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						if(handler != null) {
							Message msg = handler.obtainMessage(ROUTE_SAVE_STARTED);
							handler.sendMessage(msg);
						}
						
						route.setFinished(true);
						route.setEndAltitude(route.getEndLocation().getAltitude());

						// Locations are rewritten only when reduceShape reports a change.
						if(route.reduceShape())
							RouteManager.saveRouteLocations(route);
						
						route.saveAndRegister();
						
						if(handler != null) {
							Message msg = new Message();
							msg.what = ROUTE_SAVE_SUCCEEDED;
							handler.sendMessage(msg);
						}
						
						// Listeners get onTrackingSaved on the UI thread about one second after
						// the success message.
						Thread.sleep(1000);
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								for(TrackingListener listener : mListeners) {
									listener.onTrackingSaved(route);
								}
							}
						});
					} catch (Exception e) {
						if(handler != null) {
							Message msg = handler.obtainMessage(ROUTE_SAVE_FAILED);
							handler.sendMessage(msg);
						}
					}
				}
			}).start();
			
		}
	}
	
	public void pauseTracking() {
		// This does nothing unless tracking is active. A paused tracker does nothing here too.
		if(!mIsTracking)
			return;
		
		Location location = ExtendedLocationTracker.instance().getCurrentLocation();
		
		mRoute.startPause(location);
		
		mIsPaused = true;
		mIsTracking = false;
		
		for(TrackingListener listener : mListeners)
			listener.onTrackingPaused(mRoute);
	}
	
	public void resumeTracking(Activity activity) {
		// A tracker that is not tracking resumes even if it was never paused. mRoute must be
		// non-null for this to work.
		if(mIsTracking)
			return;
		
		Location location = ExtendedLocationTracker.instance().getCurrentLocation();
		final float pauseDistance = mRoute.stopPause(location);
		
		// When more than 100 metres lie between the pause start and now, the user is asked whether
		// to add that distance. The state is set to tracking whatever the user answers, because
		// the dialog does not block.
		if(pauseDistance > 100) {
			ExtendedAlertDialog.alert(
					activity,
					"Pause hinzufügen",
					"Möchtest du die " + Utils.getFormattedDistance(pauseDistance, true) + " addieren?",
					new ExtendedAlertDialog.Button(activity.getString(R.string.alert_dialog_ok_button), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mRoute.setDistance(mRoute.getDistance() + pauseDistance);
						}
					}),
					new ExtendedAlertDialog.Button(activity.getString(R.string.alert_dialog_no_button), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
				);
		}
		
		mIsPaused = false;
		mIsTracking = true;
		
		if(ExtendedLocationTracker.instance() != null)
            ExtendedLocationTracker.instance().addLocationUpdateListener(this);
		
		for(TrackingListener listener : mListeners)
			listener.onTrackingResumed(mRoute);
	}
        
        /**
         * Location callbacks arrive here while this tracker is registered with
         * ExtendedLocationTracker; newTrack and resumeTracking add it as a listener and abordTrack
         * removes it.
         */
        @Override
        public void onNewLocation(Location org, Location loc) {
                addLocation(org, loc);
        }
	
	/**
	 * This function is called whenever a new valid (accurate) location is grasped. It adds the location to the
	 * list of locations from the mRoute object and calls all the listeners.
	 * @param org the first grasped location 
	 * @param loc the last grasped location
	 */
	public void addLocation(Location org, Location loc) {
		Log.v(TAG, "new location received");
		
		if(!mIsTracking)
			return;
		
		if(mRoute != null) {
			mRoute.addLocation(new de.ixbenia.model.Location(loc.getLatitude(), loc.getLongitude(), loc.getAltitude(), loc.getTime()));
			
			float distance = mRoute.getDistance();
			
			// reset location array if the distance is really high from the first location
			if(distance == 0 && org != null) {
				// On the first fix with no distance recorded yet, a jump of more than 100 metres
				// from org restarts the location list from loc, so the route does not begin with
				// that gap. The distance is not increased on this path.
				if(loc.distanceTo(org) > 100) {
					mRoute.setLocations(new ArrayList<de.ixbenia.model.Location>());
					
					mRoute.getLocations().add(new de.ixbenia.model.Location(loc.getLatitude(), loc.getLongitude(), loc.getAltitude(), loc.getTime()));
					Log.v(TAG, "resetting locations d: " + loc.distanceTo(org));
					
					return;
				}
			}
			
			if(org != null) {
				Log.v(TAG, "adding distance: " + loc.distanceTo(org));
				// The distance grows by the straight-line gap from org to loc in metres. With no
				// org, the location is stored but the distance stays unchanged.
				distance += loc.distanceTo(org);
			}
			
			if(mLastUpdateDate == null)
				mLastUpdateDate = new Date();
			
			// The start altitude is taken only when the route holds exactly its first location.
			if(mRoute.getLocationsCount() == 1)
				mRoute.setStartAltitude(mRoute.getStartLocation().getAltitude());
			
			if(org != null) {
				// altitudeDelta is negative on this branch, so the descent total builds up as a
				// negative sum. For example, going from 120 m to 115 m adds -5 to the descent.
				double altitudeDelta = loc.getAltitude() - org.getAltitude();
				
				if(altitudeDelta > 0)
					mRoute.setAltitudeAscent(mRoute.getAltitudeAscent() + altitudeDelta);
				else
					mRoute.setAltitudeDescent(mRoute.getAltitudeDescent() + altitudeDelta);
			}

			mRoute.setDistance(distance);
			// The route is saved after every accepted location, so an unfinished route can later
			// be reloaded through initWithUnfinishedRoute.
			mRoute.saveToDB();
			
			mLastUpdateDate = new Date();
		}
                
                if(RoutePlanManager.getCurrentNavigationRoutePlan() != null) {
                    int index = 0;
                    
                    Waypoint nextWaypoint = null;
                    List<Waypoint> waypoints = RoutePlanManager.getCurrentNavigationRoutePlan().getWaypoints();
                    
                    // index counts the reached waypoints ahead of the first unreached one, so it
                    // is that waypoint's position in the list used below.
                    for(Waypoint waypoint : waypoints)
                        if(!waypoint.isReached()) {
                            nextWaypoint = waypoint;
                            break;
                        } else
                            index++;
                        
                        if(nextWaypoint != null) {
                                Location waypointLocation = new Location("");
                                
                                waypointLocation.setLatitude(nextWaypoint.getLatitude());
                                waypointLocation.setLongitude(nextWaypoint.getLongitude());
                                
                                float distanceToWaypoint = loc.distanceTo(waypointLocation);
                                
                                // The voice prompts go in the order 750, 500, 100, 50 metres. Each
                                // flag is set when its sound plays and clears the flag of the
                                // previous band, so every prompt plays once per approach.
                                // Distances that fall exactly on a band edge such as 100 or 500
                                // match no band and play nothing.
                                if(distanceToWaypoint < 50) {
					if (!sound4 && distanceToWaypoint > 25) {
						   sound4 = true;
						   sound3 = false;
						   ExtendedLocationTracker.instance().playSound(R.raw.fuenfzig);
					   }
					   // Within 25 metres the waypoint is marked reached and all flags are reset,
					   // so the next waypoint gets a fresh set of prompts.
					   if (distanceToWaypoint <= 25) {
						  RoutePlanManager.getCurrentNavigationRoutePlan().getWaypoints().get(index).setReached(true);
                                                  
                                                  sound1 = false;
                                                  sound2 = false;
                                                  sound3 = false;
                                                  sound4 = false;
					   }
                                } else if (distanceToWaypoint < 100 && distanceToWaypoint > 50 && !sound3) {
					sound3 = true;
					sound2 = false;
					ExtendedLocationTracker.instance().playSound(R.raw.hundert);
				} else if (distanceToWaypoint < 500 && distanceToWaypoint > 100 && !sound2) {
					sound2 = true;
					sound1 = false;
					ExtendedLocationTracker.instance().playSound(R.raw.fuenfhundert);
				} else if (distanceToWaypoint < 750 && distanceToWaypoint > 500 && !sound1) {
					sound1 = true;
					sound4 = false;
					ExtendedLocationTracker.instance().playSound(R.raw.sieben);
                                }
                        }
                }
		
		// Listeners are told about every location, including those that arrive while tracking is
		// off or paused. The only path that skips them is the reset above, which returns early.
		for(TrackingListener listener : mListeners)
			listener.onUpdateTrackingPosition(loc);
	}
	
	/**
	 * Adds an instance to the list of listeners.
	 * @param listener
	 */
	public void addUpdateListener(TrackingListener listener) {
		// Duplicates are ignored, so each listener is notified at most once per event.
		if(mListeners.contains(listener))
			return;
		
		mListeners.add(listener);
	}
	
	/**
	 * Removes the listener from the list.
	 * @param listener
	 */
	public void removeUpdateListener(TrackingListener listener) {
		int index = mListeners.indexOf(listener);
		
		if(index != -1)
			mListeners.remove(index);
	}

	/**
	 * This interface must implemented to be called by the RouteTracking object.
	 */
	public interface TrackingListener {
		/**
		 * Called whenever a new tracking is started.
		 * @param route the current route object.
		 */
		public void onNewTracking(Route route);
		
		/**
		 * Called when an unfinished route is found on the device database.
		 * @param route
		 */
		public void onUnfinishedTracking(Route route);
		
		/**
		 * Called when a new track has been command to save.
		 * @param route
		 */
		public void onTrackingSaved(Route route);
		
		/**
		 * Called when a request is done to pause the tracking.
		 * @param route
		 */
		public void onTrackingPaused(Route route);
		
		/**
		 * Called when a request is done to resume the tracking.
		 * @param route
		 */
		public void onTrackingResumed(Route route);
		
		/**
		 * Called when the last tracking has been deleted.
		 */
		public void onTrackingAborted();
		
		/**
		 * Called whenever a new location is grasped.
		 * @param loc the new Location object
		 */
		public void onUpdateTrackingPosition(Location loc);
	}
}
