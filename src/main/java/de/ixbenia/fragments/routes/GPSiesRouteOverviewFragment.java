package de.ixbenia.fragments.routes;

import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.OkHttpResponseAndStringRequestListener;

import de.ixbenia.IxbeNia;
import de.ixbenia.R;
import de.ixbenia.fragments.BaseFragment;
import de.ixbenia.fragments.search.SearchResultsFragment;
import de.ixbenia.model.manager.RouteManager;
import de.ixbenia.model.route.Route;
import de.ixbenia.utils.LocationManager.ExtendedLocationTracker;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base of the GPSies route lists: queries the GPSies API with the url a subclass builds, reads
 * the tracks of the XML answer into routes and shows them in a child SearchResultsFragment,
 * which asks for the next result page when its list reaches the end. The routes are also handed
 * to RouteManager, where the list's click handler looks them up by position.
 */
public abstract class GPSiesRouteOverviewFragment extends BaseFragment implements ExtendedLocationTracker.LocationListener {

    protected static final String TAG = "GPSiesRouteOverview";

    /**
     * The query of the first result page; further pages add "resultPage" to it.
     */
    protected String currentUrl;

    private SearchResultsFragment mResultsFragment;
    private boolean mResultsReady = false;

    private final List<Route> mRoutes = new ArrayList<>();
    private int mLoadedPage = 0;
    private int mResultSize = 0;
    private boolean mIsQuerying = false;

    /**
     * Builds the subclass's query and passes it to queryGPSies.
     */
    protected abstract void getRoutes();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentManager manager = getChildFragmentManager();
        if (mResultsFragment != null) {
            // Back from the back stack: the child list is still there and gets a new view.
            return;
        }
        // The results list can take routes only once its adapter exists.
        manager.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            // Registered before the child is added or found, so its onActivityCreated is not
            // missed; false watches direct children only.
            @Override
            public void onFragmentActivityCreated(FragmentManager fm, Fragment f, Bundle state) {
                if (f == mResultsFragment) {
                    mResultsReady = true;
                    // A query started before the list was ready shows its loading state now;
                    // otherwise routes that already arrived are shown.
                    if (mIsQuerying) {
                        mResultsFragment.showLoadingProcess(null);
                    } else if (!mRoutes.isEmpty()) {
                        showRoutes();
                    }
                }
            }
        }, false);

        Fragment restored = manager.findFragmentById(R.id.gpsies_results);
        if (restored instanceof SearchResultsFragment) {
            mResultsFragment = (SearchResultsFragment) restored;
        } else {
            mResultsFragment = new SearchResultsFragment();
            manager.beginTransaction().add(R.id.gpsies_results, mResultsFragment).commit();
        }
    }

    @Override
    public void onDestroyView() {
        // While there is no view, arriving routes are only kept in mRoutes, and the lifecycle
        // callback shows them once the child is ready again.
        mResultsReady = false;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Another GPSies list may have replaced the routes the click handler reads.
        if (!mRoutes.isEmpty()) {
            RouteManager.setGPSiesRoutes(mRoutes);
        }
        // Without a tracker, this list gets no location updates until the next resume.
        if (ExtendedLocationTracker.instance() != null) {
            ExtendedLocationTracker.instance().addLocationUpdateListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (ExtendedLocationTracker.instance() != null) {
            ExtendedLocationTracker.instance().removeLocationUpdateListener(this);
        }
    }

    /**
     * Shows the new distance of every route from the rider.
     */
    @Override
    public void onNewLocation(Location oldLocation, Location newLocation) {
        if (mResultsReady && !mRoutes.isEmpty()) {
            showRoutes();
        }
    }

    /**
     * Loads the first result page of url, replacing the routes shown so far.
     */
    public void queryGPSies(String url) {
        // Reset before the request, so paginate does nothing until page one has arrived
        // (mLoadedPage 0).
        mRoutes.clear();
        mLoadedPage = 0;
        mResultSize = 0;
        query(url, 1);
    }

    /**
     * Loads the next result page while the portal reports more tracks than are shown.
     */
    public void paginate() {
        // No request while one runs, before page one, or once all reported tracks are held; e.g.
        // with resultSize 45 and 40 routes, one more page is asked for.
        if (mIsQuerying || currentUrl == null || mLoadedPage == 0 || mRoutes.size() >= mResultSize) {
            return;
        }
        // Each page is built from the first-page query, not from the previous page's url.
        query(currentUrl + "&resultPage=" + (mLoadedPage + 1), mLoadedPage + 1);
    }

    private void query(String url, final int page) {
        // Offline, no request is made and mIsQuerying stays false, so a later paginate can try
        // again.
        if (!IxbeNia.isConnected()) {
            showError();
            return;
        }
        mIsQuerying = true;
        if (mResultsReady) {
            mResultsFragment.showLoadingProcess(null);
        }

        AndroidNetworking.get(url)
                .setUserAgent("IxbeNia/" + IxbeNia.getVersion() + " Android/" + Build.VERSION.SDK_INT + "/" + Build.VERSION.RELEASE)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsOkHttpResponseAndString(new OkHttpResponseAndStringRequestListener() {
                    @Override
                    public void onResponse(Response okHttpResponse, String body) {
                        List<Route> routes = null;
                        try {
                            routes = parseTracks(body);
                        } catch (XmlPullParserException | IOException | NumberFormatException e) {
                            Log.e(TAG, "GPSies answer could not be read", e);
                        }
                        onPageLoaded(routes, page);
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.e(TAG, "GPSies query failed", anError);
                        onPageLoaded(null, page);
                    }
                });
    }

    private void onPageLoaded(List<Route> routes, int page) {
        // Cleared before the isAdded check, so a new query is possible even when the answer comes
        // after the fragment was removed.
        mIsQuerying = false;
        if (!isAdded()) {
            return;
        }
        // On an error, mLoadedPage stays as it was, so the next paginate asks for the same page
        // again.
        if (routes == null) {
            showError();
            return;
        }

        mLoadedPage = page;
        if (page == 1) {
            mRoutes.clear();
            mRoutes.addAll(routes);
            // The same list is shared, so later pages reach RouteManager through addGPSiesRoutes.
            RouteManager.setGPSiesRoutes(mRoutes);
        } else {
            RouteManager.addGPSiesRoutes(routes);
        }
        // A page without tracks ends the paging even if the reported total says otherwise.
        if (routes.isEmpty()) {
            mResultSize = mRoutes.size();
        }
        if (mResultsReady) {
            showRoutes();
        }
    }

    private void showRoutes() {
        // A copy, so the child list does not change when mRoutes is later cleared or filled.
        mResultsFragment.setResults(this, new ArrayList<>(mRoutes));
    }

    private void showError() {
        if (mResultsReady) {
            mResultsFragment.hideLoadingProcess();
        }
        // The answer may come after the fragment has left its activity; then no toast is shown.
        if (getLifecycleActivity() != null) {
            Toast.makeText(getLifecycleActivity(), getString(R.string.no_connection_route_cant_be_loaded), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the "track" elements of a GPSies answer; the total number of tracks comes from
     * meta/resultSize. Tracks without a start point are left out, as the list measures the
     * distance to it.
     */
    private List<Route> parseTracks(String xml) throws XmlPullParserException, IOException {
        List<Route> routes = new ArrayList<>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml != null ? xml : ""));

        Map<String, String> track = null;
        String tag = null;
        // tag is reset at every end tag, so whitespace or text after an element is not taken as
        // that element's value.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                tag = parser.getName();
                if ("track".equals(tag)) {
                    track = new HashMap<>();
                }
            } else if (event == XmlPullParser.TEXT && tag != null) {
                String text = parser.getText().trim();
                if (text.isEmpty()) {
                    continue;
                }
                // Inside a track, each child's text is stored under its tag name; a repeated tag
                // keeps the last text.
                if (track != null) {
                    track.put(tag, text);
                } else if ("resultSize".equals(tag)) {
                    mResultSize = Integer.parseInt(text);
                }
            } else if (event == XmlPullParser.END_TAG) {
                // Nested elements are flattened; only the closing "track" turns the collected
                // values into a route.
                if ("track".equals(parser.getName()) && track != null) {
                    Route route = toRoute(track);
                    if (route != null) {
                        routes.add(route);
                    }
                    track = null;
                }
                tag = null;
            }
        }
        return routes;
    }

    private Route toRoute(Map<String, String> track) {
        try {
            Location start = new Location("GPSies");
            // A missing coordinate passes null to parseDouble, which throws NullPointerException;
            // that and a non-number skip the track, as does a malformed trackLengthM.
            start.setLatitude(Double.parseDouble(track.get("startPointLat")));
            start.setLongitude(Double.parseDouble(track.get("startPointLon")));

            Route route = new Route();
            route.setTitle(track.get("title"));
            route.setStartingPoint(start);
            if (track.containsKey("trackLengthM")) {
                route.setDistance(Float.parseFloat(track.get("trackLengthM")));
            }
            // Course type 0 is a circuit, which the list marks with its own icon.
            route.setCourseType("true".equalsIgnoreCase(track.get("isCircle")) ? 0 : 1);
            route.setDownloadLink(track.get("downloadLink"));
            return route;
        } catch (NullPointerException | NumberFormatException e) {
            Log.w(TAG, "Track without start point skipped: " + track.get("title"));
            return null;
        }
    }
}
