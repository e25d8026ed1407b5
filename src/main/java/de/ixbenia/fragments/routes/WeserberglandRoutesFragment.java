/*
 * Loads up to ten riding tracks of the GPSies account weserbergland-zu-pferd into the inherited
 * GPSies overview, using its own f_routes_weserbergland layout. onResume calls getRoutes, which
 * stores the api.do URL in the inherited currentUrl and passes it to queryGPSies. mFirstStart
 * allows one query per activity creation, because onActivityCreated clears it.
 */
package de.ixbenia.fragments.routes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.ixbenia.R;
import de.ixbenia.utils.LocationManager.ExtendedLocationTracker;

/**
 * Fragment listing the GPSies routes of "Weserbergland zu Pferd"
 *
 */
public class WeserberglandRoutesFragment extends GPSiesRouteOverviewFragment implements ExtendedLocationTracker.LocationListener {

	protected static final String TAG = "WeserberglandRoutesFragment";
	
	protected boolean mFirstStart = false;

	public WeserberglandRoutesFragment() {
		super();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mFirstStart = false;
	}

	/**
	 * Later resumes return here without a new request, which keeps the list already loaded.
	 */
	protected void getRoutes() {
		if(mFirstStart) {
			return;
		}
		
		mFirstStart = true;
    String url = "http://www.gpsies.com/api.do" + 
    		"?key=YOUR_GPSIES_API_KEY" +
    		"&username=weserbergland-zu-pferd" +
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
      View view = inflater.inflate(R.layout.f_routes_weserbergland, container, false);
      return view;
  }
}
