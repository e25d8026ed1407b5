/*
 * Lets the user pick a route source from a selection panel and shows the matching list in
 * R.id.search_results, or imports a GPX file as a new local route. Most tiles hide the panel, set
 * the heading and add a list fragment on the back stack. A back press cancels the shared alert
 * dialog, pops the stack and then rebuilds the whole layout through initLayout, which brings the
 * panel back. Importing needs premium; the file picker answers under request code 1137, and
 * RouteImporter parses, saves the route and then saves its points on a background thread.
 */
package de.ixbenia.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import de.ixbenia.R;
import de.ixbenia.fragments.routes.FriendRoutesResultsFragment;
import de.ixbenia.fragments.routes.GPSiesUserRoutesFragment;
import de.ixbenia.fragments.routes.RecommendedRoutesFragment;
import de.ixbenia.fragments.routes.RoutesLocalResultsFragment;
import de.ixbenia.fragments.routes.RoutesResultsFragment;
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
import java.util.List;

import org.joda.time.DateTime;
import org.xmlpull.v1.XmlPullParserException;

public class RoutesActivity extends BaseFragmentActivity
{

    /**
     * Hint shown only when "my routes" is chosen and no recorded route exists; every other tile
     * hides it or leaves it hidden.
     */
    private RelativeLayout mNoRouteInfo;

    /**
     * Shown only after the friends list is opened by a user without premium.
     */
    private RelativeLayout mBuyPremiumPanel;

    private TextView infoLabel;

    /**
     * Hidden when any list is opened; it becomes visible again only because initLayout inflates a
     * fresh layout.
     */
    private LinearLayout routeSelectLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setIcon(R.drawable.ic_home);
        actionBar.setTitle(R.string.timeline_menue_routes);

        // Also called from onBackPressed, so anything set up in initLayout must stand being run
        // again.
        initLayout();
    }

    /**
     * Calls setContentView each time, so every view, listener and field here is replaced and both
     * info panels start hidden. Without this reset the selection panel would stay hidden after
     * back.
     */
    private void initLayout()
    {
        setContentView(R.layout.f_routes_list);
        infoLabel = findViewById(R.id.info_label);
        infoLabel.setText(getText(R.string.my_routes_label));

        routeSelectLayout = findViewById(R.id.route_select_layout);

        mNoRouteInfo = findViewById(R.id.no_own_routes);
        mNoRouteInfo.setVisibility(View.GONE);
        mBuyPremiumPanel = findViewById(R.id.buy_premium_panel);
        mBuyPremiumPanel.setVisibility(View.GONE);

        Button becomePremiumMember = findViewById(R.id.become_premium_member_button);
        becomePremiumMember.setOnClickListener(v -> {
            Intent intent = new Intent(this, BuyPremiumActivity.class);
            startActivity(intent);
        });

        LinearLayout myTracksButton = findViewById(R.id.my_tracks_layout);

        myTracksButton.setOnClickListener(v -> {
            routeSelectLayout.setVisibility(View.GONE);
            infoLabel.setText(getText(R.string.my_routes_label));
            // With no recorded routes, no fragment is added and only the hint appears over the
            // empty container.
            if (RouteManager.hasUserRoutesRecorded()) {
                mNoRouteInfo.setVisibility(View.GONE);
                RoutesResultsFragment newFragment = new RoutesResultsFragment();
                // Results are handed to the fragment before it is committed.
                newFragment.setResults(RouteManager.getFinishedRoutes());

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(R.id.search_results, newFragment);
                // Adding to the back stack lets a back press remove the list before onBackPressed
                // rebuilds the layout.
                ft.addToBackStack("");
                ft.commit();
            } else {
                mNoRouteInfo.setVisibility(View.VISIBLE);
            }
        });

        LinearLayout friendsTracksButton = findViewById(R.id.friends_tracks_layout);

        friendsTracksButton.setOnClickListener(v -> {
            routeSelectLayout.setVisibility(View.GONE);
            FriendRoutesResultsFragment newFragment = new FriendRoutesResultsFragment();

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.search_results, newFragment);
            ft.addToBackStack("");
            ft.commit();
            infoLabel.setText(getText(R.string.friend_routes_label));

            // The friends list is added whatever the premium state; the check only decides whether
            // the buy panel shows beside it.
            Billing billing = Billing.getInstance();
            if (billing.hasPremium()) {
                mBuyPremiumPanel.setVisibility(View.GONE);
            } else {
                mBuyPremiumPanel.setVisibility(View.VISIBLE);
            }
        });

        LinearLayout localTracksButton = findViewById(R.id.local_tracks_layout);

        localTracksButton.setOnClickListener(v -> {
            routeSelectLayout.setVisibility(View.GONE);
            infoLabel.setText(getString(R.string.downloads));
            mNoRouteInfo.setVisibility(View.GONE);
            RoutesLocalResultsFragment newFragment = new RoutesLocalResultsFragment();
            newFragment.setResults(RouteManager.getDownloadedRoutes());

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.search_results, newFragment);
            ft.addToBackStack("");
            ft.commit();
        });

        LinearLayout recommendedTracksButton = findViewById(R.id.recommended_tracks_layout);

        // Recommended and user routes go through showRouteList, which does the same steps as the
        // tiles above without touching the info panels.
        recommendedTracksButton.setOnClickListener(v -> showRouteList(new RecommendedRoutesFragment(), R.string.route_suggenstions));

        LinearLayout gpsiesUserTracksButton = findViewById(R.id.gpsies_user_tracks_layout);

        gpsiesUserTracksButton.setOnClickListener(v -> showRouteList(new GPSiesUserRoutesFragment(), R.string.gpsies_user_routes_label));

        LinearLayout importGPXFileButton = findViewById(R.id.import_tracks_layout);

        importGPXFileButton.setOnClickListener(v -> {
            Billing billing = Billing.getInstance();
            if (billing.hasPremium()) {
                // Any MIME type is accepted, and CATEGORY_OPENABLE asks for content that can be
                // opened as a stream, which RouteImporter relies on.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // The picked file comes back in onActivityResult under this same request code.
                startActivityForResult(intent, 1137);
            } else {
                // No dialog is shown on an activity that is already finishing.
                if (isFinishing()) {
                    return;
                }
                // Any failure while building or showing the dialog is printed and the click does
                // nothing more.
                try {
                    ExtendedAlertDialog.alert(this, getString(R.string.alert_dialog_hint_title),
                            getString(R.string.offer_see_all_contact_data_become_premium),
                            new ExtendedAlertDialog.Button(getString(R.string.alert_dialog_ok_button), (dialog, which) -> {
                                Intent intent = new Intent(getApplication(), BuyPremiumActivity.class);
                                startActivity(intent);
                            }), new ExtendedAlertDialog.Button(getString(R.string.alert_dialog_cancel_button), (dialog, which) -> dialog.dismiss()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * Hides the selection panel and shows the list in R.id.search_results on the back stack.
     */
    private void showRouteList(Fragment list, int labelId)
    {
        routeSelectLayout.setVisibility(View.GONE);
        infoLabel.setText(getString(labelId));
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.search_results, list);
        ft.addToBackStack("");
        ft.commit();
    }

    @Override
    public void onBackPressed()
    {
        try {
            // The dialog is reached through a static field, so it is cancelled here before the
            // screen changes under it.
            if (ExtendedAlertDialog.dialog != null && ExtendedAlertDialog.dialog.isShowing()) {
                ExtendedAlertDialog.dialog.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The super call pops the top list fragment or, with an empty stack, finishes the
        // activity; initLayout then runs in both cases.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        initLayout();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
        // The home button closes the activity instead of popping a list.
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case 2:
            // For request code 2 the result is set to OK whatever the outcome, but the activity
            // closes only if RouteManager now holds a selected route.
            setResult(RESULT_OK, new Intent());
            if (RouteManager.getSelectedRoute() != null) {
                finish();
            }
            break;
        case 1137:
            // A cancelled picker is ignored, so data is read only on RESULT_OK.
            if (resultCode == RESULT_OK) {
                Uri content = data.getData();
                // Only the first argument is read by doInBackground; the null is never used.
                new RouteImporter().execute(content, null);
            }
            break;
        }
    }

    /**
     * Reads a GPX document from a content Uri, turns the first track and the first route into one
     * Route, and saves it.
     */
    private class RouteImporter extends AsyncTask<Uri, String, Integer> {

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            Toast.makeText(getBaseContext(), "Starte Import..", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Integer doInBackground(Uri... uris)
        {
            Uri uri = uris[0];
            try {
                // A missing or unreadable Uri throws here, before anything is saved.
                InputStream geoFile = getContentResolver().openInputStream(uri);
                final Gpx parsedGpx = new GPXParserFixed().parse(geoFile);

                // get points inside the track
                List<Track> tracks = parsedGpx.getTracks();

                // Defaults are the title "Import" and the current time; the metadata name and time
                // replace them when present.
                Route newRoute = new Route();
                String title = "Import";
                DateTime time = new DateTime();

                if (parsedGpx.getMetadata() != null) {
                    if (parsedGpx.getMetadata().getName() != null) {
                        title = parsedGpx.getMetadata().getName();
                    }
                    if (parsedGpx.getMetadata().getTime() != null) {
                        time = parsedGpx.getMetadata().getTime();
                    }
                }

                // Each import gets a newly generated UUID, so importing the same file twice yields
                // two routes.
                newRoute.setUUID(Utils.generateUUID());
                // One counter numbers all points, tracks and routes together, so the stored order
                // follows the file.
                int order = 0;

                if (parsedGpx.getTracks().size() > 0) {
                    for (Track track : tracks) {
                        // Because title starts as "Import" and metadata replaces it only with a
                        // non-null name, the track name is used only when the metadata name is an
                        // empty string.
                        if ((title == null || title.equals("")) && track.getTrackName() != null) {
                            title = track.getTrackName();
                        }

                        List<TrackSegment> segments = track.getTrackSegments();
                        for (TrackSegment segment : segments) {
                            // Order continues across segments. For example, two segments of 3
                            // points give orders 0,1,2,3,4,5 in one route.
                            for (TrackPoint p : segment.getTrackPoints()) {
                                Location l = new Location();

                                l.setLatitude(p.getLatitude());
                                l.setLongitude(p.getLongitude());
                                // Track points keep elevation and, when present, time; route
                                // points below get only latitude and longitude.
                                l.setAltitude(p.getElevation());
                                if (p.getTime() != null) {
                                    l.setTimestamp(p.getTime().getMillis());
                                }

                                l.setOrder(order++);

                                newRoute.addLocation(l);
                            }
                        }
                        // The break limits the import to the first track; later tracks are
                        // skipped.
                        break;
                    }
                }
                // If the file also has routes, the first route's points are appended after any
                // track points, with order continuing after them. Its non-null name always wins over
                // the track or metadata title.
                if (parsedGpx.getRoutes().size() > 0) {
                    for (io.ticofab.androidgpxparser.parser.domain.Route route : parsedGpx.getRoutes()) {

                        if (route.getRouteName() != null) {
                            title = route.getRouteName();
                        }
                        for (RoutePoint rp : route.getRoutePoints()) {
                            Location l = new Location();
                            l.setLatitude(rp.getLatitude());
                            l.setLongitude(rp.getLongitude());
                            l.setOrder(order++);

                            newRoute.addLocation(l);
                        }

                        // Likewise only the first route's points are added.
                        break;
                    }
                }

                newRoute.setTitle(title);
                newRoute.setCreated(time.toDate());
                // Statistics are computed after every point has been added, so they cover track
                // and route points alike.
                newRoute.postCalculateStats();
                // The route is saved first to obtain its id; each location is then stamped with it
                // before the locations are saved. Ids beyond int range would be truncated by the
                // cast.
                long id = RouteManager.saveLocalRoute(newRoute);
                for (Location l : newRoute.getLocations()) {
                    l.setRouteId((int) id);
                }
                RouteManager.saveRouteLocations(newRoute);
                // Toasts must be shown on the UI thread, while this method runs on a worker
                // thread.
                RoutesActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        Toast.makeText(getBaseContext(), String.format("%s, %s", newRoute.getTitle(), newRoute.getCreated()), Toast.LENGTH_LONG).show();
                    }
                });
            } catch (FileNotFoundException e1) {
                // Open and parse errors are only printed; since they occur before saveLocalRoute,
                // nothing is stored and the user sees no message.
                e1.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return -1;
        }

        @Override
        protected void onPostExecute(Integer integer)
        {
            super.onPostExecute(integer);
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
        }

    }

}
