/*
 * Shows a choice of two route collections and, on a tap, swaps the matching GPSies list fragment
 * into the search_results container. Each click handler hides routeSelectLayout, commits a replace
 * transaction with a fresh KnhsRoutesFragment or WeserberglandRoutesFragment, and changes
 * infoLabel to name the chosen collection. The selection stays hidden after that, since nothing in
 * this class shows it again.
 */
package de.ixbenia.fragments.routes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.ixbenia.R;
import de.ixbenia.fragments.BaseFragment;

/**
 * Fragment offering a selection of recommended route collections
 *
 */
public class RecommendedRoutesFragment extends BaseFragment {
  /**
   * infoLabel starts with the route suggestion text and is overwritten by whichever click handler
   * runs.
   */
  TextView infoLabel;
	LinearLayout routeSelectLayout;
  LinearLayout knhsTracksLayout;
  LinearLayout weserberglandTracksLayout;

  @Override 
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.f_routes_recommended, container, false);
      infoLabel = (TextView) view.findViewById(R.id.info_label);
      infoLabel.setText(getText(R.string.route_suggenstions));
      
      routeSelectLayout = (LinearLayout)view.findViewById(R.id.route_select_layout);
      knhsTracksLayout = (LinearLayout)view.findViewById(R.id.knhs_tracks_layout);
      
      // Each tap builds a new KnhsRoutesFragment rather than reusing one, so its query runs fresh.
      knhsTracksLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
        	// hide the selection layout
        	RecommendedRoutesFragment.this.routeSelectLayout.setVisibility(View.GONE);

        	// open KNHS route overview fragment
          KnhsRoutesFragment newFragment = new KnhsRoutesFragment();
          FragmentManager manager = getFragmentManager();
          FragmentTransaction transaction = manager.beginTransaction();
           
          // Using replace rather than add removes any fragment already in search_results, so only
          // the chosen list is shown.
          transaction.replace(R.id.search_results, newFragment);
          transaction.commit();
          
          // add information to info label
          RecommendedRoutesFragment.this.infoLabel.setText(RecommendedRoutesFragment.this.getText(R.string.routes_knhs_label));
        }
      });

      weserberglandTracksLayout = (LinearLayout)view.findViewById(R.id.weserbergland_tracks_layout);
      
      // Follows the same steps as the KNHS handler, but with WeserberglandRoutesFragment and a
      // literal label text instead of a string resource.
      weserberglandTracksLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
        	// hide the selection layout
        	RecommendedRoutesFragment.this.routeSelectLayout.setVisibility(View.GONE);

        	// open Weserbergland route overview fragment
          WeserberglandRoutesFragment newFragment = new WeserberglandRoutesFragment();
          FragmentManager manager = getFragmentManager();
          FragmentTransaction transaction = manager.beginTransaction();
           
          transaction.replace(R.id.search_results, newFragment);
          transaction.commit();
          
          // add information to info label
          RecommendedRoutesFragment.this.infoLabel.setText("Weserbergland zu Pferd");
        }
      });

      return view;
  }
}
