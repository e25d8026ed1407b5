/*
 * Hosts five tabs, each a RssItemListFragment that shows one news feed. onCreateView inflates the
 * layout, sets up a FragmentTabHost on the child fragment manager with real_tabcontent as the
 * content area, adds one tab per feed and then restyles the tab strip. The host is dropped again
 * in onDestroyView. onActivityCreated turns on the options menu, which onCreateOptionsMenu fills
 * with the standard entries.
 */
package de.ixbenia.fragments.rss;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;

import androidx.fragment.app.FragmentTabHost;

import de.ixbenia.R;
import de.ixbenia.fragments.BaseFragment;

/**
 * Dieses Fragment zeigt News an, die von den konfigurierten RSS-Feeds kommen.
 *
 */
public class NewsFragment extends BaseFragment implements View.OnClickListener {
	private static final String TAG = "NewsFragment";

	private FragmentTabHost mTabHost;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.standard_options, menu);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.f_routes_main, container, false);
		
		mTabHost = (FragmentTabHost) v.findViewById(android.R.id.tabhost);		
		// setup must run before addTab. Child fragments are used so that each feed list belongs to
		// this fragment rather than to the activity.
		mTabHost.setup(getLifecycleActivity(), getChildFragmentManager(), R.id.real_tabcontent);
		
		Bundle args1 = new Bundle();
		// The rss_feed number, 0 to 4, is what RssItemListFragment switches on to choose the feed
		// URL and title, so it must match that switch.
		args1.putInt("rss_feed", 0);
		// The indicator has an empty label and only a drawable, so each tab is recognised by its
		// icon alone.
		mTabHost.addTab(mTabHost.newTabSpec("tab1").setIndicator("", getResources().getDrawable(R.drawable.tab_roehm_indicator)), RssItemListFragment.class, args1);
		Bundle args2 = new Bundle();
		args2.putInt("rss_feed", 1);
		mTabHost.addTab(mTabHost.newTabSpec("tab2").setIndicator("", getResources().getDrawable(R.drawable.tab_vfd_indicator)), RssItemListFragment.class, args2);
		Bundle args3 = new Bundle();
		args3.putInt("rss_feed", 2);
		mTabHost.addTab(mTabHost.newTabSpec("tab3").setIndicator("", getResources().getDrawable(R.drawable.tab_fn_indicator)), RssItemListFragment.class, args3);
		Bundle args4 = new Bundle();
		args4.putInt("rss_feed", 3);
		mTabHost.addTab(mTabHost.newTabSpec("tab4").setIndicator("", getResources().getDrawable(R.drawable.tab_dressurstudien_indicator)), RssItemListFragment.class, args4);
		Bundle args5 = new Bundle();
		args5.putInt("rss_feed", 4);
		mTabHost.addTab(mTabHost.newTabSpec("tab5").setIndicator("", getResources().getDrawable(R.drawable.tab_hufgefluester_indicator)), RssItemListFragment.class, args5);
		
		// Runs after all five tabs are added, because setTabColor styles only the indicator views
		// that exist at that moment.
		setTabColor(mTabHost);
		
		return v;
	}

  @Override 
  public void onDestroyView() {
  	super.onDestroyView();
  	mTabHost = null;
  }
  
	private static void setTabColor(FragmentTabHost tabhost) {
		TabWidget tabWidget = tabhost.getTabWidget();
		// Zero turns off the dividers between tabs, and the transparent divider drawable hides any
		// that are still drawn.
		tabWidget.setShowDividers(0);
		tabhost.getTabWidget().setDividerDrawable(android.R.color.transparent);
		
	    for(int i=0;i<tabhost.getTabWidget().getChildCount();i++) {
	        ViewGroup view = (ViewGroup)tabhost.getTabWidget().getChildAt(i);
	        view.setBackgroundResource(R.drawable.tab_bg);
	    }
	}
	
	@Override
	public void onClick(View v) {
	}

}
