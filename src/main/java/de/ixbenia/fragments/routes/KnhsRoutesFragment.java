/*
 * Loads up to ten riding tracks of the fixed GPSies account KNHS_Nederland into the inherited
 * GPSies overview. onResume calls getRoutes, which builds the api.do URL, keeps it in the
 * inherited currentUrl and passes it to queryGPSies. mFirstStart limits this to one query per
 * activity creation, because onActivityCreated resets it.
 */
package de.ixbenia.fragments.routes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.ixbenia.R;
import de.ixbenia.utils.LocationManager.ExtendedLocationTracker;

/**
 * Fragment listing the GPSies routes of the KNHS
 *
 */
public class KnhsRoutesFragment extends GPSiesRouteOverviewFragment implements ExtendedLocationTracker.LocationListener {

	protected static final String TAG = "KnhsRoutesFragment";
	
	protected boolean mFirstStart = false;

	public KnhsRoutesFragment() {
		super();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mFirstStart = false;
	}

	/**
	 * Returns early once a query has been sent, so resuming the fragment does not reload the list.
	 */
	protected void getRoutes() {
		if(mFirstStart) {
			return;
		}
		
		mFirstStart = true;
    String url = "http://www.gpsies.com/api.do" + 
    		"?key=YOUR_GPSIES_API_KEY" +
    		"&username=KNHS_Nederland" +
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
