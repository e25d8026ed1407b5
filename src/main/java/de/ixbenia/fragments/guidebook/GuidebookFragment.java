/*
 * Shows the guidebook's table of contents: eight entries, each with a title, description and icon,
 * in a vertical RecyclerView backed by GuidebookAdapter. The order entries are added in is the
 * index GuidebookFeedFragment switches on when a row is tapped. onActivityCreated also sends a
 * screen view to analytics unless the user opted out.
 */
package de.ixbenia.fragments.guidebook;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.ixbenia.R;
import de.ixbenia.IxbeNia;
import de.ixbenia.fragments.BaseFragment;

import java.util.ArrayList;

public class GuidebookFragment
        extends BaseFragment
{

    // Dataset for ListViews.
    private static ArrayList<GuidebookEntry> data;

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        IxbeNia application = (IxbeNia) getLifecycleActivity().getApplication();
        if(!application.isOptOutAnalytics()) {
            Tracker t = application.getDefaultTracker();
            t.setScreenName("Guide Book Screen");
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.guidebook_fragment, container,
                false);
        // The action bar title is set here, so returning to this fragment restores it after a feed
        // fragment changed it.
        getLifecycleActivity().getActionBar().setTitle(getString(R.string.timeline_menue_guidebook));
        mRecyclerView = rootView.findViewById(R.id.guidebook_recycler_view);
        // Declares that item changes never change the RecyclerView's own size, so it can skip
        // relayout on such changes.
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Built again on every view creation, so titles and descriptions follow the current
        // locale's strings.
        data = new ArrayList<GuidebookEntry>();
        // Entry order must match the switch in GuidebookFeedFragment: index 0 here is the FAQ,
        // index 1 feeding, and so on up to first aid at index 7.
        data.add(new GuidebookEntry(getString(R.string.guidebook_entry_faq_title), getString(R.string.guidebook_entry_faq_descr),1 ,R.drawable.guidebook_fragen));
        data.add(new GuidebookEntry(getString(R.string.guidebook_entry_feed_title), getString(R.string.guidebook_entry_feed_descr), 1 ,R.drawable.guidebook_fuetterung));
        data.add(new GuidebookEntry(getString(R.string.guidebook_entry_equipment_title), getString(R.string.guidebook_entry_equipment_descr),1 ,R.drawable.guidebook_ausruestung));
        data.add(new GuidebookEntry(getString(R.string.guidebook_entry_huf_title), getString(R.string.guidebook_entry_huf_descr), 1 ,R.drawable.guidebook_hoof ));
        data.add(new GuidebookEntry(getString(R.string.guidebook_entry_horse_title), getString(R.string.guidebook_entry_horse_descr), 1 ,R.drawable.guidebook_pferd));
        data.add(new GuidebookEntry(getString(R.string.guidebook_entry_human_title), getString(R.string.guidebook_entry_human_descr), 1 ,R.drawable.guidebook_human) );
        data.add(new GuidebookEntry(getString(R.string.guidebook_entry_outside_title), getString(R.string.guidebook_entry_outside_descr), 1 ,R.drawable.guidebook_outdoor));
        data.add(new GuidebookEntry(getString(R.string.guidebook_entry_firstaid_title), getString(R.string.guidebook_entry_firstaid_descr), 1 ,R.drawable.guidebook_aid));

        // The adapter keeps this list itself, so reordering it changes which feed each row opens.
        mAdapter = new GuidebookAdapter(data);
        mRecyclerView.setAdapter(mAdapter);

        return rootView;
    }

    /**
     * Pops the top back stack entry; when called over an opened feed, this returns to this list.
     */
    public void backPressed(){
        getLifecycleActivity().getSupportFragmentManager().popBackStack();

    }
}
