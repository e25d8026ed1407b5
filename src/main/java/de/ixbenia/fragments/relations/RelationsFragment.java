/*
 * Builds a three-tab screen of relation lists plus an options menu. onCreateView sets up a
 * FragmentTabHost on the child fragment manager, registers the friends, requests and suggestions
 * list fragments by class so the host creates them, then restyles the tab strip. The menu is
 * enabled in onActivityCreated; its search item starts SearchActivity with a slide animation, and
 * its invite item puts RelationsSearchFragment into the activity's content frame on the back
 * stack.
 */
package de.ixbenia.fragments.relations;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTabHost;

import de.ixbenia.R;
import de.ixbenia.activities.SearchActivity;
import de.ixbenia.fragments.BaseFragment;

/**
 * Hosts the friends, requests and suggestions tabs and opens the search and invite screens from the menu.
 */
public class RelationsFragment extends BaseFragment {
    private static final int CONTACT_PICKER_RESULT = 1001;

    /**
     * Hides dividers and gives every tab the tab_bg background; it must run after all addTab calls
     * because it styles only the tab views that exist at that point.
     */
    private static void setTabColor(FragmentTabHost tabhost) {
        tabhost.getTabWidget().setShowDividers(0);
        tabhost.getTabWidget().setDividerDrawable(android.R.color.transparent);

        for (int i = 0; i < tabhost.getTabWidget().getChildCount(); i++) {
            ((ViewGroup) tabhost.getTabWidget().getChildAt(i)).setBackgroundResource(R.drawable.tab_bg);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call the framework does not call onCreateOptionsMenu or
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.relations_options, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.action_search) {
            startActivity(new Intent(mActivity, SearchActivity.class));
            mActivity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            return true;
        } else if (i == R.id.action_invite) {
            // The back stack entry lets Back return to the tabs.
            getLifecycleActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, new RelationsSearchFragment()).addToBackStack(null).commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.f_relations_main, container, false);
        FragmentTabHost tabHost = (FragmentTabHost) v.findViewById(android.R.id.tabhost);

        // The child fragment manager keeps the tab fragments nested inside this fragment;
        // real_tabcontent is the container they are placed in.
        tabHost.setup(getLifecycleActivity(), getChildFragmentManager(), R.id.real_tabcontent);
        tabHost.addTab(
                tabHost.newTabSpec("friends").setIndicator("", getResources().getDrawable(R.drawable.tab_suggestions_indicator)),
                FriendsListFragment.class, null);

        tabHost.addTab(
                tabHost.newTabSpec("requests").setIndicator("", getResources().getDrawable(R.drawable.tab_friend_request_indicator)),
                FriendRequestsListFragment.class, null);

        tabHost.addTab(
                tabHost.newTabSpec("suggestions").setIndicator("", getResources().getDrawable(R.drawable.tab_star_indicator)),
                FriendSuggestionsListFragment.class, null);

        // Called after all three tabs are added.
        setTabColor(tabHost);

        return v;
    }
}
