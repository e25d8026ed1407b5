/*
 * Keeps up to 100 recent fixes from the platform location callbacks, classifies each fix's GPS
 * signal strength by its accuracy, and passes the previous and the new fix to an optional update
 * listener. clear() empties the history and marks the signal as weak. Provider and status
 * callbacks are ignored.
 */
package de.ixbenia.utils.LocationManager;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Listener für eine stetige Lokalisierung
 */
public class LocationUpdateListener implements LocationListener {
    private static int MAX_HISTORY_LOCATIONS = 100;
    private static float STRONG_GPS_SIGNAL_THRESHOLD = 20.f;

    public enum GPSSignalStrength {
        GSPSignalStrong,
        GPSSignalWeak
    }

    public interface UpdateListener {
        void onUpdate(Location oldLocation, Location newLocation);
    }

    private UpdateListener mListener = null;

    private List<Location> mLocations = new ArrayList();

    /**
     * Null until the first fix or a call to clear() sets it.
     */
    private GPSSignalStrength mGPSSignalStrength;

    /**
     * Getter für die GPS-Signalstärke
     *
     * @return GPSSignalStrength
     */
    public GPSSignalStrength getGPSSignalStrength() {
        return mGPSSignalStrength;
    }

    /**
     * Löscht alle gespeicherten Standorte, nachdem eine Strecke beendet wurde
     */
    public void clear() {
        mGPSSignalStrength = GPSSignalStrength.GPSSignalWeak;
        mLocations.clear();
    }

    @Override
    public void onLocationChanged(Location loc) {
        // Removing the oldest entry before the add below keeps the history at 100 fixes at most.
        if (mLocations.size() >= this.MAX_HISTORY_LOCATIONS) {
            mLocations.remove(0);
        }

        Location oldLocation = null;
        if (mLocations.size() > 0) {
            oldLocation = mLocations.get(mLocations.size() - 1);
        }

        // Accuracy is a radius in metres: 12 m counts as strong, while 20 m or more counts as
        // weak.
        if (loc.getAccuracy() < STRONG_GPS_SIGNAL_THRESHOLD) {
            mGPSSignalStrength = GPSSignalStrength.GSPSignalStrong;
        } else {
            mGPSSignalStrength = GPSSignalStrength.GPSSignalWeak;
        }

        mLocations.add(loc);

        if (mListener != null) {
            mListener.onUpdate(oldLocation, loc);
        }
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
}
