package de.ixbenia.utils.LocationManager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import de.ixbenia.R;
import de.ixbenia.views.ExtendedAlertDialog;

public class LocationUtils {
    /**
     * The value is 60 000 ms, one minute, which matches the inline comments below.
     */
    private static final int TWO_MINUTES = 1000 * 60;
    private static final double MIN_SPEED = 2.0;
    private static final double MAX_SPEED = 50.0;


    /**
     * Decides in order: no reference, under 15 m away, time window, identical fix, then accuracy
     * and provider. The distance rule runs first, so a much newer fix that is close by is still
     * rejected.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            // gib immer true zurück, wenn aktuell kein Standort vorhanden ist
            return true;
        }

        // beachte nur Standorte, die mindestens 15 m entfernt sind
        if (location.distanceTo(currentBestLocation) < 15) {
            return false;
        }

        //Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        // wenn es mehr als eine Minute neuer ist, nutze diesen Standort
        if (isSignificantlyNewer) {
            return true;
            // wenn es mehr als eine Minute älter ist, nutze Standort nicht
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check wether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Überprüfe, ob es vom selben Anbieter stammt
        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        // Exact match of position, altitude and time means the same fix delivered twice.
        if (currentBestLocation.getLatitude() == location.getLatitude() &&
                currentBestLocation.getLongitude() == location.getLongitude() &&
                currentBestLocation.getAltitude() == location.getAltitude() &&
                currentBestLocation.getTime() == location.getTime()) {
            return false;
        }

        // wenn der Standort genauer ist, nutze diesen
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /**
     * Überprüft, ob die beiden Standorte von demselben Anbieter stammen.
     */
    private static boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Überprüft, ob der GPS-Anbieter aktiviert ist
     *
     * @return true wenn vorhanden, false wenn nicht vorhanden
     */
    public static boolean checkIfGPSServiceAvailable(final Activity activity) {

        LocationManager locationManager = (LocationManager)
                activity.getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // GPS is not turned on, show dialog to user
            // and ask to turn on GPS

            ExtendedAlertDialog.alert(activity, activity.getString(R.string.alert_dialog_title_information),
                    activity.getString(R.string.gps_not_activated),

                    new ExtendedAlertDialog.Button(activity.getString(R.string.alert_dialog_ok_button), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            LocationUtils.showOptions(activity);
                        }
                    }),

                    new ExtendedAlertDialog.Button(activity.getString(R.string.alert_dialog_no_button), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    }));

            return false;
        }
        return true;
    }

    public static void showOptions(Activity activity) {

        activity.startActivity(
                new Intent(
                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Abstand zweier Punkte nach dem sphärischen Kosinussatz.
     *
     * @param latA Breitengrad eins
     * @param lngA Längengrad eins
     * @param latB Breitengrad zwei
     * @param lngB Längengrad zwei
     * @return Der Abstand zwischen den beiden Punkten in Metern.
     */
    public static double calculateDistance(double latA, double lngA, double latB, double lngB) {
        // Degrees per radian, used as a divisor; the float literal slightly rounds the value.
        double deg_to_radians = 57.294003f;

        latA = latA / deg_to_radians;
        lngA = lngA / deg_to_radians;
        latB = latB / deg_to_radians;
        lngB = lngB / deg_to_radians;

        // Spherical law of cosines on a sphere of radius 6 366 000 m. Rounding can push the acos
        // argument just above 1 for identical points, so it is clamped to the range [-1, 1].
        return (Math.acos(Math.max(-1.0, Math.min(1.0, Math.cos(latA) * Math.cos(lngA) * Math.cos(latB) * Math.cos(lngB) + Math.cos(latA) * Math.sin(lngA) * Math.cos(latB) * Math.sin(lngB) + Math.sin(latA) * Math.sin(latB)))) * 6366000);
    }
}
