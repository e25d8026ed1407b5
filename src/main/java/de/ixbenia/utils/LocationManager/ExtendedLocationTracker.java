/*
 * Collects location fixes from a bound LocationUpdatesService and passes them on to registered
 * listeners. Adding the first listener either binds the service, whose connection callback then
 * runs initialize(), or, if the service is already bound, restarts updates and registers the local
 * broadcast receiver. Removing the last listener stops updates and unregisters the receiver. Each
 * broadcast carrying a location goes through onLocationFound, which keeps the fix only if
 * LocationUtils.isBetterLocation accepts it against the newest stored fix, appends it to a history
 * of at most ten and notifies every listener. The listener list is static, so all instances share
 * it.
 */
package de.ixbenia.utils.LocationManager;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.ixbenia.R;

import java.util.ArrayList;
import java.util.List;

public class ExtendedLocationTracker {

    private static final String TAG = "ExtendedLocationTracker";
    /**
     * Every constructor call sets this, so instance() returns the most recently created tracker,
     * or null before any tracker exists.
     */
    private static ExtendedLocationTracker mSingleton = null;

    /**
     * Static, so listeners persist across tracker instances. Its size decides whether adding a
     * listener starts updates and whether removing one stops them.
     */
    private static List<LocationListener> mListeners = new ArrayList();
    private static int MAX_HISTORY_LOCATIONS = 10;

    public interface LocationListener {
        void onNewLocation(Location oldLocation, Location newLocation);
    }

    public LocationUpdatesService mService = null;
    public boolean mBound = false;
    /**
     * Set true when initialize() or the first added listener starts updates, and false when the
     * last listener is removed.
     */
    public boolean serviceRunning = false;
    private Context mContext = null;
    private MediaPlayer mp;
    public boolean initializing;

    // Monitors the state of the connection to the service.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // initialize() dereferences mService, so the call below must come after this
            // assignment.
            LocationUpdatesService.LocalBinder binder = (LocationUpdatesService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;

            initialize();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            mBound = false;
        }
    };

    /**
     * The {@link BroadcastReceiver} for handling broadcasted messages sent by
     * {@link LocationUpdatesService}.
     */
    public MyReceiver myReceiver;


    /**
     * History of accepted fixes, oldest first and newest last, capped at MAX_HISTORY_LOCATIONS by
     * onLocationFound.
     */
    private List mLocations = new ArrayList();

    public ExtendedLocationTracker(Context context) {
        mContext = context;
        mSingleton = this;

        mp = MediaPlayer.create(context, R.raw.fuenfzig);

        myReceiver = new MyReceiver();

        initializing = true;
    }

    public static ExtendedLocationTracker instance() {
        return mSingleton;
    }

    public Location getCurrentLocation() {
        Location location = null;
        if (mService != null) {
            location = mService.getLastKnownLocation();
        }

        // Falls back to the first stored entry, which is the oldest accepted fix still in the
        // history, and to null when the history is empty.
        if (location == null) {
            if (mLocations.size() > 0) {
                return (Location) mLocations.get(0);
            } else {
                return null;
            }
        } else {
            return location;
        }
    }

    /**
     * Expects mService to be set, as it is when onServiceConnected calls this; with mService null
     * the first call throws a NullPointerException.
     */
    public void initialize() {

        serviceRunning = true;

        mService.setHighUpdates();
        mService.createLocationRequest();
        mService.requestLocationUpdates();
        LocalBroadcastManager.getInstance(mContext).registerReceiver(myReceiver,
                new IntentFilter("de.ixbenia.utils.LocationManager.broadcast"));
    }

    public void onLocationFound(Location loc) {
        Log.v("LocationUpdatesService", "processing location to listeners");
        Location oldLocation = null;
        if (mLocations.size() > 0) {
            oldLocation = (Location) mLocations.get(mLocations.size() - 1);
        }

        // A null oldLocation (empty history) is always accepted, while a fix less than 15 m from
        // the newest stored one is dropped without notifying anyone.
        if (!LocationUtils.isBetterLocation(loc, oldLocation)) {
            return;
        }

        // Removing the oldest entry first keeps the history at ten: with ten stored, one is
        // removed and the new fix makes ten again.
        if (mLocations.size() >= this.MAX_HISTORY_LOCATIONS) {
            mLocations.remove(0);
        }

        mLocations.add(loc);
        for (LocationListener il : mListeners) {
            il.onNewLocation(oldLocation, loc);
        }
    }

    public void addLocationUpdateListener(LocationListener il) {
        Log.v("ExtendedLocationTracker", "adding listener " + il.toString());
        // Only the first listener starts updates; later ones just join the list.
        if (mListeners.size() == 0) {
            serviceRunning = true;
            if (mService == null) {
                Intent intent = new Intent(mContext, LocationUpdatesService.class);
                mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                mService.createLocationRequest();
                mService.requestLocationUpdates();
                LocalBroadcastManager.getInstance(mContext).registerReceiver(myReceiver,
                        new IntentFilter("de.ixbenia.utils.LocationManager.broadcast"));
            }
        }
        // A listener that is already present is moved to the end instead of being added twice, so
        // it is notified once, and last.
        if (!mListeners.contains(il)) {
            mListeners.add(il);
        } else {
            mListeners.remove(il);
            mListeners.add(il);
        }
    }

    public void clearLocations() {
        mLocations = new ArrayList();
    }

    public void removeLocationUpdateListener(LocationListener il) {
        int index = mListeners.indexOf(il);
        if (index != -1) {
            mListeners.remove(index);
        }
        // This also runs when the listener was not in the list, so any removal call that leaves
        // the list empty stops updates.
        if (mListeners.size() == 0) {
            serviceRunning = false;
            if (mService != null)
                mService.removeLocationUpdates();
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(myReceiver);
        }
    }

    /**
     * Receiver for broadcasts sent by {@link LocationUpdatesService}.
     */
    public class MyReceiver extends BroadcastReceiver {
        private MyReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("LocationUpdatesService", "ON RECEIVE LOCATION BROADCAST");
            // Broadcasts without this extra are ignored.
            Location location = intent.getParcelableExtra("de.ixbenia.utils.LocationManager.location");
            if (location != null) {
                onLocationFound(location);
            }
        }
    }

    public void playSound(int sound) {
        SharedPreferences prefs = mContext.getSharedPreferences("RouteSettings", Context.MODE_PRIVATE);
        Boolean playSound = prefs.getBoolean("playSound", true);
        // The setting defaults to true, so sound plays unless RouteSettings stores playSound as
        // false.
        if (playSound) {
            Log.v("JAN", "play sound");
            // Each call creates a new player for the given raw resource and replaces mp.
            mp = MediaPlayer.create(mContext, sound);
            mp.start();
        }
    }
}
