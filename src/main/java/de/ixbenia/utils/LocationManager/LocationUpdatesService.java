package de.ixbenia.utils.LocationManager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Bound service that takes location fixes from the system's LocationManager and broadcasts each
 * one locally to {@link ExtendedLocationTracker}. Normal updates are dense, for recording a ride;
 * high updates use a high distance filter, for paused rides and positioning on a map.
 */
public class LocationUpdatesService extends Service {

    private static final String TAG = "LocationUpdatesService";

    public static final String ACTION_BROADCAST = "de.ixbenia.utils.LocationManager.broadcast";
    public static final String EXTRA_LOCATION = "de.ixbenia.utils.LocationManager.location";

    private static final long NORMAL_INTERVAL_MS = 1000;
    private static final float NORMAL_DISTANCE_M = 5;
    private static final long HIGH_INTERVAL_MS = 10000;
    private static final float HIGH_DISTANCE_M = 50;

    private final IBinder mBinder = new LocalBinder();

    private LocationManager mLocationManager;
    private Location mLocation;
    /**
     * The mode only takes effect through createLocationRequest followed by requestLocationUpdates.
     */
    private boolean mHighUpdates = false;
    /**
     * This is true once at least one provider is registered, so removeUpdates is only called when
     * there is something to remove.
     */
    private boolean mRequesting = false;
    /**
     * Interval and distance of the next request, set by createLocationRequest.
     */
    private long mInterval = NORMAL_INTERVAL_MS;
    private float mMinDistance = NORMAL_DISTANCE_M;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onNewLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public class LocalBinder extends Binder {
        public LocationUpdatesService getService() {
            return LocationUpdatesService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Unregistering here keeps the system from holding the listener, and with it this service,
        // after destruction.
        removeLocationUpdates();
        super.onDestroy();
    }

    public void setNormalUpdates() {
        mHighUpdates = false;
    }

    public void setHighUpdates() {
        mHighUpdates = true;
    }

    /**
     * Takes over the mode set last; a running request keeps its values until requested again.
     */
    public void createLocationRequest() {
        mInterval = mHighUpdates ? HIGH_INTERVAL_MS : NORMAL_INTERVAL_MS;
        mMinDistance = mHighUpdates ? HIGH_DISTANCE_M : NORMAL_DISTANCE_M;
    }

    /**
     * (Re)starts updates from GPS and, where present, the network provider with the values of the
     * last createLocationRequest.
     */
    public void requestLocationUpdates() {
        if (mLocationManager == null) {
            return;
        }
        // Removing first makes the new interval and distance apply to every provider, not only to
        // those registered again.
        removeLocationUpdates();
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                // Requesting a provider the device does not have throws IllegalArgumentException,
                // so absent providers are skipped.
                if (mLocationManager.getAllProviders().contains(provider)) {
                    mLocationManager.requestLocationUpdates(provider, mInterval, mMinDistance,
                            mLocationListener, Looper.getMainLooper());
                    mRequesting = true;
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, "No location permission, no updates: " + e.getMessage());
        }
    }

    public void removeLocationUpdates() {
        if (mLocationManager != null && mRequesting) {
            mLocationManager.removeUpdates(mLocationListener);
            mRequesting = false;
        }
    }

    /**
     * The last fix this service received, or else the newest one the system knows.
     */
    public Location getLastKnownLocation() {
        // Once this service has received a fix, that fix is returned even if the system knows a
        // newer one. Without a LocationManager the result is null.
        if (mLocation != null || mLocationManager == null) {
            return mLocation;
        }
        Location best = null;
        try {
            // Only enabled providers are asked, and the newest fix by time wins; the result is
            // null when none has a fix or permission is missing.
            for (String provider : mLocationManager.getProviders(true)) {
                Location location = mLocationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, "No location permission: " + e.getMessage());
        }
        return best;
    }

    private void onNewLocation(Location location) {
        mLocation = location;
        Intent intent = new Intent(ACTION_BROADCAST);
        intent.putExtra(EXTRA_LOCATION, location);
        // Only receivers in this process get the broadcast; Location is Parcelable, so it travels
        // as an extra.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
}
