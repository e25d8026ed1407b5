/*
 * Loads up to ten riding tracks of one GPSies user and shows them through the inherited GPSies
 * overview. onResume calls getRoutes, which builds an api.do query URL, stores it in the inherited
 * currentUrl and hands it to queryGPSies. mFirstStart limits this to one query, and
 * onActivityCreated clears the flag so that a newly created activity queries again. The user name
 * comes from the activity's private preferences.
 */
package de.ixbenia.fragments.routes;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.ixbenia.R;
import de.ixbenia.utils.LocationManager.ExtendedLocationTracker;

/**
 * Fragment listing the GPSies routes of the user configured in the preferences
 *
 */
public class GPSiesUserRoutesFragment extends GPSiesRouteOverviewFragment implements ExtendedLocationTracker.LocationListener {

	protected static final String TAG = "GPSiesUserRoutesFragment";
	
	protected boolean mFirstStart = false;

	public GPSiesUserRoutesFragment() {
		super();
	}
	
	public String getUsername() {
		SharedPreferences prefs = getLifecycleActivity().getPreferences(Context.MODE_PRIVATE);
		
		// Falls back to the account name "IxbeNia" when no GPSies user name has been stored
		// under "own_gpsies_name".
		return prefs.getString("own_gpsies_name", "IxbeNia");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mFirstStart = false;
	}

	/**
	 * Only the first call after onActivityCreated sends a query; later resumes return at once and
	 * keep the list already loaded.
	 */
	protected void getRoutes() {
		if(mFirstStart) {
			return;
		}
		
		mFirstStart = true;
    // Uri.encode escapes the stored name, so a name such as "Mein Pferd" is sent as Mein%20Pferd;
    // all other parameters are fixed.
    String url = "http://www.gpsies.com/api.do" + 
    		"?key=YOUR_GPSIES_API_KEY" +
    		"&username=" + Uri.encode(getUsername()) +
    		"&limit=10" + 
    		"&trackTypes=riding" +
    		"&filetype=jsonTrk" +
    		"&expandResult=all";
    
    currentUrl = url;
	  queryGPSies(url);		
	}		

  @Override public void onResume() {
  	super.onResume();
  	getRoutes();
  }

  @Override public void onPause() {
  	super.onPause();
  }
 
  @Override 
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.f_routes_knhs, container, false);
      return view;
  }
}
