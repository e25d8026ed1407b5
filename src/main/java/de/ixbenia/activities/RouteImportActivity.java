package de.ixbenia.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import de.ixbenia.R;
import de.ixbenia.model.Location;
import de.ixbenia.model.manager.RouteManager;
import de.ixbenia.model.route.Route;
import de.ixbenia.utils.Billing;
import de.ixbenia.utils.GPXParserFixed;
import de.ixbenia.utils.Utils;
import de.ixbenia.views.ExtendedAlertDialog;

import io.ticofab.androidgpxparser.parser.domain.Gpx;
import io.ticofab.androidgpxparser.parser.domain.RoutePoint;
import io.ticofab.androidgpxparser.parser.domain.Track;
import io.ticofab.androidgpxparser.parser.domain.TrackPoint;
import io.ticofab.androidgpxparser.parser.domain.TrackSegment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;
import org.xmlpull.v1.XmlPullParserException;

public class RouteImportActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);

        Intent intent = getIntent();
        Uri uri = intent.getData();

        // Import is available only to premium users; others get a prompt that either opens the app
        // or closes this activity.
        if (Billing.getInstance().hasPremium()) {

            RouteImporter importTask = new RouteImporter();
            // Only the first parameter is read; the extra null argument is ignored.
            importTask.execute(uri, null);
        } else {
            ExtendedAlertDialog.alert(this,
                    getString(R.string.alert_dialog_hint_title),
                    getString(R.string.offer_see_all_contact_data_become_premium),
                    new ExtendedAlertDialog.Button(
                            getString(R.string.alert_dialog_ok_button),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    showApp();
                                }
                            }),
                    new ExtendedAlertDialog.Button(
                            getString(R.string.alert_dialog_cancel_button),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    finish();
                                }
                            })
            );

        }
    }


    private void showApp() {
        //Launch the app after half a second and finish this activity.
        //If it is not possible to start the app, we send the user to the Google Play Store

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final String packageName = RouteImportActivity.this.getPackageName();
                Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);

                // Create a new Intent with ACTION_VIEW and the market URI
                if (intent == null) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + packageName));
                }

                // NEW_TASK is required because the app is started as a separate task from this
                // import activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                RouteImportActivity.this.startActivity(intent);
                RouteImportActivity.this.finish();
            }
        }, 500);
    }

    /**
     * The asynctask importing the GPX data of the passed Uri as a local route
     */
    private class RouteImporter extends AsyncTask<Uri, String, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Toast.makeText(getApplicationContext(), "Starte Import..", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Integer doInBackground(Uri... params) {
            Uri uri = params[0];
            // Order counts across the whole route: all track segments first, then route points.
            int o = 0;

            try {
                //Stream der Daten
                InputStream inputStream = getContentResolver().openInputStream(uri);

                // Schritt 1) GPX-Datei parsen
                GPXParserFixed parser=new GPXParserFixed();
                Gpx parsedGpx = parser.parse(inputStream);

                // Schritt 2) track extrahieren
                List<Track> tracks = parsedGpx.getTracks();

                Route r = new Route();

                // meta data
                String importName = "Import";
                DateTime timeCreated = new DateTime();

                if (parsedGpx.getMetadata() != null) {

                    // name
                    if (parsedGpx.getMetadata().getName() != null) {
                        importName = parsedGpx.getMetadata().getName();
                    }

                    if (parsedGpx.getMetadata().getTime() != null) {
                        timeCreated = parsedGpx.getMetadata().getTime();
                    }
                }

                r.setUUID(Utils.generateUUID());


                if (parsedGpx.getTracks().size() > 0) {

                    // Only the first track is imported
                    Iterator<Track> trackIterator = tracks.iterator();
                    if (trackIterator.hasNext()) {
                        Track track = trackIterator.next();

                        //Check name of Import. First Trackname, then route name.

                        //If importName is empty or null, use the trackname instead
                        if (importName == null || importName.equals("")) {
                            //Check if there is a name at all
                            if (track.getTrackName() != null) {
                                importName = track.getTrackName();
                            }
                        }

                        for (TrackSegment trackSegment : track.getTrackSegments()) {

                            // Order continues from the previous segment, so values stay unique.

                            for (TrackPoint trackPoint : trackSegment.getTrackPoints()) {

                                de.ixbenia.model.Location l = new de.ixbenia.model.Location();

                                //Writes lat and long, altitude and time to the Location class.
                                //Add to the locations of the Route
                                l.setLatitude(trackPoint.getLatitude());
                                l.setLongitude(trackPoint.getLongitude());
                                l.setAltitude(trackPoint.getElevation());
                                if (trackPoint.getTime() != null) {
                                    l.setTimestamp(trackPoint.getTime().getMillis());
                                }

                                //The order is important (but must already be in order in the GPX)
                                l.setOrder(o);
                                o++;

                                //At the end add all together to the big route r
                                r.addLocation(l);
                            }
                        }
                    }

                }


                //Parse route data
                if (parsedGpx.getRoutes().size() > 0) {

                    // Only the first route is imported
                    Iterator<io.ticofab.androidgpxparser.parser.domain.Route> routeIterator = parsedGpx.getRoutes().iterator();
                    if (routeIterator.hasNext()) {
                        io.ticofab.androidgpxparser.parser.domain.Route routeDomain = routeIterator.next();

                        //Check if there is a name at all
                        if (routeDomain.getRouteName() != null) {
                            importName = routeDomain.getRouteName();
                        }

                        for (RoutePoint routePoint : routeDomain.getRoutePoints()) {

                            de.ixbenia.model.Location l = new de.ixbenia.model.Location();

                            //Writes lat and long to the Location class.
                            //Add to the locations of the Route
                            l.setLatitude(routePoint.getLatitude());
                            l.setLongitude(routePoint.getLongitude());

                            //The order is important (but must already be in order in the GPX)
                            l.setOrder(o);
                            o++;

                            //At the end add all together to the big route r
                            r.addLocation(l);
                        }
                    }
                }

                r.setTitle(importName);
                r.setCreated(timeCreated.toDate());

                // Stats are calculated after all locations are added, so distance and duration
                // cover both tracks and routes.
                r.postCalculateStats();

                // The route row is saved first because its generated id is needed as the foreign
                // key of every location.
                Long insertId = RouteManager.saveLocalRoute(r);

                //Auf allen gespeicherten Locations setzen wir jetzt die RouteId
                for (de.ixbenia.model.Location l : r.getLocations()) {
                    l.setRouteId(insertId.intValue());
                }

                RouteManager.saveRouteLocations(r);

                //Notify the user
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // r is used inside the anonymous class, so it must stay effectively final.
                        Toast.makeText(getApplicationContext(), r.getTitle() + ", " + r.getCreated(), Toast.LENGTH_LONG).show();
                    }
                });


            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Always -1, whether the import succeeded or failed; onPostExecute ignores the value
            // and opens the app either way.
            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            showApp();

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            // Cancellation also leads back into the app, so the user is never left on the splash
            // screen.
            showApp();
        }
    }
}
