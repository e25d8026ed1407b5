/*
 * Lets the user post their current position. It shows a map centred on the location tracker's
 * current fix with a single marker, reverse-geocodes that point into an address text on a
 * background task, and on the continue button saves the map as a JPEG temp file and opens
 * PostImageActivity with the file path and the address. The fragment registers as a tracker
 * listener in onActivityCreated, removes itself in onPause and re-adds itself in onResume. Each
 * update re-reads the tracker's current location, moves the marker and starts another lookup.
 * mAddress is written when a lookup finishes and read on click, so it is still null if the button
 * is pressed before the first lookup completes.
 */
package de.ixbenia.fragments.timeline;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import de.ixbenia.R;
import de.ixbenia.IxbeNia;
import de.ixbenia.activities.PostImageActivity;
import de.ixbenia.fragments.BaseFragment;
import de.ixbenia.utils.LocationManager.ExtendedLocationTracker;
import de.ixbenia.views.ExtendedMapView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lombok.SneakyThrows;

import org.osmdroid.bonuspack.location.GeocoderNominatim;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class ChooseLocationFragment extends BaseFragment implements View.OnClickListener, ExtendedLocationTracker.LocationListener {

    private static final String TAG = "ChooseLocationFragment";
    private MapView mMapView;
    private GeoPoint mCurrentLocation;
    /**
     * The one marker; its GeoPoint is changed in place, so the overlay built over items draws the
     * new position without being rebuilt.
     */
    private OverlayItem mOverlayItem;
    private List<OverlayItem> items = new ArrayList<>();
    private Button mContinue;
    /**
     * Null until the first lookup finishes, an empty string after a failed one, and otherwise the
     * prefixed address.
     */
    private String mAddress;
    /**
     * Incremented for each location shown; showLocation compares it against 3.
     */
    private int mLocationUpdateCount;
    /**
     * Set only in onPause, so onResume re-adds the listener only after it was removed and never
     * adds it twice on top of the registration in onActivityCreated.
     */
    private boolean mListenerRemoved;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        initMap();
        mLocationUpdateCount = 0;

        // The button is looked up in the activity's layout, not in this fragment's view.
        mContinue = getLifecycleActivity().findViewById(R.id.continue_btn);
        mContinue.setOnClickListener(this);

        // This fragment gets updates through the tracker's own listener, which starts and stops
        // the service updates and broadcast receiver as listeners come and go.
        ExtendedLocationTracker.instance().addLocationUpdateListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.choose_location_fragment, container, false);
    }

    /**
     * Method for initializing the map
     */
    private void initMap() {

        mMapView = getLifecycleActivity().findViewById(R.id.mapview);
        // Taps on the map are switched off, while multi-touch pinch zoom stays on.
        mMapView.setClickable(false);
        mMapView.setMultiTouchControls(true);
        ((ExtendedMapView) mMapView).showScaleBar();
        mMapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        mMapView.getController().setZoom(17.0);
        mMapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        initPositionMarker();
    }

    private void initPositionMarker() {

        // The marker starts at 0,0 and stays there until showLocation copies a real fix into its
        // point.
        mOverlayItem = new OverlayItem("", "", new GeoPoint(0, 0));
        mOverlayItem.setMarker(getLifecycleActivity().getResources().getDrawable(R.drawable.map_marker));
        mOverlayItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);

        items.add(mOverlayItem);

        // With a null gesture listener the marker doesn't react to taps.
        ItemizedIconOverlay<OverlayItem> mOverlay = new ItemizedIconOverlay<>(getLifecycleActivity(), items, null);
        mMapView.getOverlays().add(mOverlay);

        // Shows the tracker's last known fix at once instead of waiting for the first update.
        showLocation();
    }

    @Override
    public void onNewLocation(Location oldLoc, Location newLoc) {

        // When the tracker has a current location, showLocation replaces this value with it, so
        // newLoc only stands when the tracker reports none.
        mCurrentLocation = new GeoPoint(newLoc);
        showLocation();
    }

    private void showLocation() {

        Location mCurrentUserLocation = null;

        if (ExtendedLocationTracker.instance() != null)
            mCurrentUserLocation = ExtendedLocationTracker.instance().getCurrentLocation();

        if (mCurrentUserLocation != null) {
            mCurrentLocation = new GeoPoint(mCurrentUserLocation);
            // Every location shown starts a new lookup task; if several are running, whichever
            // finishes last sets mAddress.
            determineAddress();

            mMapView.getController().animateTo(mCurrentLocation);

            // getPoint is typed as the interface, so the cast is checked before the coordinates
            // are copied into the existing point.
            if (mOverlayItem.getPoint() instanceof GeoPoint) {

                GeoPoint geoPoint = (GeoPoint) mOverlayItem.getPoint();
                geoPoint.setLatitude(mCurrentLocation.getLatitude());
                geoPoint.setLongitude(mCurrentLocation.getLongitude());
            }

            if (mLocationUpdateCount < 3)
                mMapView.getController().animateTo(mCurrentLocation);

            if (mOverlayItem.getPoint() instanceof GeoPoint) {

                GeoPoint geoPoint = (GeoPoint) mOverlayItem.getPoint();
                geoPoint.setLatitude(mCurrentLocation.getLatitude());
                geoPoint.setLongitude(mCurrentLocation.getLongitude());
            }

            mLocationUpdateCount++;

        } else {

            // Without a fix the map and the marker stay where they were and only a short toast is
            // shown.
            Context context = getLifecycleActivity().getApplicationContext();
            Toast.makeText(context, context.getString(R.string.unknown_user_position), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Method to determine the address of the position
     */
    private void determineAddress() {

        // mCurrentLocation is a new GeoPoint for each fix, so the task keeps the point it was
        // started with even after later updates.
        new MyAsyncTask(this).execute(mCurrentLocation);
    }

    /**
     * Lombok's SneakyThrows lets the IOException from createNewFile or write leave this method
     * without a checked declaration.
     */
    @SneakyThrows
    private String saveMap() {

        OutputStream outStream = null;
        // The drawing cache gives a bitmap of the map exactly as it is currently rendered.
        mMapView.setDrawingCacheEnabled(true);
        Bitmap bitmap = mMapView.getDrawingCache();
        File file = new File(IxbeNia.generateTempImageFileName());

        try {
            file.createNewFile();
            outStream = new FileOutputStream(file);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The bitmap is compressed at JPEG quality 90 into memory and then written to the file
            // in one call.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);

            byte[] bitmapData = bos.toByteArray();

            outStream.write(bitmapData);

        } catch (FileNotFoundException e) {
            Log.e(TAG, e.toString());
            // A file that can't be opened gives an empty path, which onClick still passes on as
            // the image file name.
            return "";
        } finally {
            // Errors while flushing or closing are only logged, and the file path is still
            // returned.
            try {
                if (outStream != null) {
                    outStream.flush();
                    outStream.close();
                }
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
        }

        return file.getAbsolutePath();
    }

    /**
     * MyAsyncTask class is used for determining the address of the given parameter, usually the address
     * where the user is currently located
     */
    private class MyAsyncTask extends AsyncTask<GeoPoint, String, String> {

        private WeakReference<ChooseLocationFragment> activityReference;
        private Locale mLocale;

        // only retain a weak reference to the fragment
        MyAsyncTask(ChooseLocationFragment context) {

            activityReference = new WeakReference<>(context);
            // The locale is read when the task is created on the main thread and sets the language
            // of the geocoder's results.
            mLocale = context.getResources().getConfiguration().locale;
        }

        @Override
        protected String doInBackground(GeoPoint... params) {

            String addressText = null;

            // Without a geocoder service addressText stays null, which onPostExecute turns into a
            // toast and an empty address.
            if (GeocoderNominatim.isPresent()) {

                GeocoderNominatim geocoder = new GeocoderNominatim(mLocale, "IxbeNia-Android");

                List<Address> list;

                try {
                    // Latitude and longitude are narrowed to float, and at most one result is
                    // asked for.
                    list = geocoder.getFromLocation((float) params[0].getLatitude(), (float) params[0].getLongitude(), 1);

                    // The break keeps only the first address, and an empty list leaves addressText
                    // null; for an address whose lines are A and B, with maximum index 1, the text
                    // becomes "A, B".
                    for (Address address : list) {

                        addressText = "";

                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {

                            addressText += address.getAddressLine(i);

                            if (i < address.getMaxAddressLineIndex())
                                addressText += ", ";
                        }

                        break;
                    }
                } catch (IOException e) {
                    // On a network or service failure the text stays null and the failure path in
                    // onPostExecute runs.
                    Log.e(TAG, e.toString());
                }
            }

            return addressText;
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            ChooseLocationFragment fragment = activityReference.get();
            // If the fragment was collected or detached before the task finished, no toast is
            // shown and mAddress is left unchanged.
            if (fragment == null || !fragment.isAdded())
                return;

            if (result == null) {

                Toast.makeText(activityReference.get().getLifecycleActivity(), "Kann Position nicht bestimmen", Toast.LENGTH_SHORT).show();
                // An empty address lets the post continue without location text.
                mAddress = "";

            } else
                mAddress = activityReference.get().getString(R.string.i_am_here) + " " + result;
        }
    }

    @Override
    public void onPause() {

        super.onPause();
        // Removing the listener on pause means no map or geocode work is done while the fragment
        // is hidden.
        ExtendedLocationTracker.instance().removeLocationUpdateListener(this);
        mListenerRemoved = true;
    }

    @Override
    public void onResume() {

        super.onResume();
        if (mListenerRemoved) {
            ExtendedLocationTracker.instance().addLocationUpdateListener(this);
            mListenerRemoved = false;
        }
    }

    @Override
    public void onClick(View v) {

        // Only the continue button is handled; clicks from other views do nothing.
        if (v.getId() == R.id.continue_btn) {

            // finish() only schedules the close, so the activity still serves as the context for
            // the intent and the start below.
            getLifecycleActivity().finish();
            Intent intent = new Intent(getLifecycleActivity(), PostImageActivity.class);
            // saveMap runs on the main thread here, and its path may be empty when the file
            // couldn't be opened.
            intent.putExtra("ImageFileName", saveMap());
            intent.putExtra("ImageText", mAddress);

            startActivity(intent);

            getLifecycleActivity().overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }
}
