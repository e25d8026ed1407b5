/*
 * Loads one guidebook feed, chosen by the "rss_feed" argument, and lists its items. Tapping an
 * item that has a link opens it in GuidebookWebview. onCreateView only inflates the layout.
 * onActivityCreated then reads the argument and locale, builds the feed address and titles, sends
 * analytics, wires the adapter and click listener, and starts refreshList. refreshList runs an
 * RssService with this fragment as listener: onBegin shows a progress dialog, and onFinish copies
 * the results into the list the adapter already holds. onPause cancels a service that is still
 * running.
 */
package de.ixbenia.fragments.guidebook;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.ixbenia.R;
import de.ixbenia.IxbeNia;
import de.ixbenia.fragments.BaseFragment;
import de.ixbenia.services.rss.RssService;
import de.ixbenia.services.rss.domain.RssItem;

import java.util.ArrayList;
import java.util.List;

public class GuidebookFeedFragment
        extends BaseFragment
        implements RssService.RssListener
{

    /**
     * Bundle key for the activated list position written in onSaveInstanceState.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    // The Service.
    private RssService          mRssService;
    private ProgressDialog      mProgressDlg;

    // The ListView.
    private ListView            mListView;

    /**
     * INVALID_POSITION means no item is activated, and onSaveInstanceState then stores nothing.
     */
    private int                 mActivatedPosition       = ListView.INVALID_POSITION;

    // Dataset for ListViews.
    private List<RssItem>       mRssItems;

    // ListAdapter.
    private GuidebookItemListAdapter mListAdapter;
    /**
     * Built in onActivityCreated from the feed id and country, then used as the analytics label
     * and as the address refreshList loads.
     */
    private String              rss_feed_string;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // Set by GuidebookAdapter from the tapped row's position; getArguments is assumed non-null
        // here.
        int rss_feed_id = getArguments().getInt("rss_feed");

        // getView is usable here because onCreateView has already returned the inflated layout.
        TextView title = (TextView) getView().findViewById(R.id.guidebook_feed_title);

        // Only German and Dutch countries keep their own feed; any other country falls back to
        // "en". For example, country "AT" becomes "at", then "en", while "NL" stays "nl".
        String country = getResources().getConfiguration().locale.getCountry().toLowerCase();
        if(!country.equals("de") && !country.equals("nl"))
            country = "en";


        // Ids 0 to 7 follow the row order built in GuidebookFragment. Any other id matches no
        // case, leaving rss_feed_string null and the titles unchanged.
        switch(rss_feed_id)
        {
            case 0:
                rss_feed_string = "https://blog.guidebook.example/faq_"+country+"/faq";
                title.setText(getString(R.string.guidebook_entry_faq_title));
                getLifecycleActivity().getActionBar().setTitle(getString(R.string.guidebook_entry_faq_title));

                // The FAQ is a web page rather than a feed, so this fragment's back stack entry is
                // popped and the web view takes its place with one of its own, so Back returns to
                // the list. The rest of this method still runs on the replaced fragment.
                Fragment fragment= new GuidebookWebview();

                // The web view reads the page address from the "rss_link" argument, the same key
                // the item click listener below uses.
                Bundle bundle = new Bundle();
                bundle.putString("rss_link", rss_feed_string);
                //give your fragment an argument
                fragment.setArguments(bundle);
                getLifecycleActivity().getSupportFragmentManager().popBackStack();
                getLifecycleActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, fragment).addToBackStack("guidebook_webview").commit();
                break;
            case 1:
                rss_feed_string = "https://blog.guidebook.example/category/fuetterung_"+country+"/feed";
                title.setText(getString(R.string.guidebook_entry_feed_title));
                getLifecycleActivity().getActionBar().setTitle(getString(R.string.guidebook_entry_feed_title));

                // Only the feeding feed sends a screen view, on top of the open event sent after
                // the switch for every feed.
                IxbeNia app = ((IxbeNia)getLifecycleActivity().getApplication());
                if(!app.isOptOutAnalytics()) {
                    Tracker t = app.getDefaultTracker();
                    t.setScreenName("Guide Book Feeding");
                    t.send(new HitBuilders.ScreenViewBuilder().build());
                }
                break;
            case 2:
                rss_feed_string = "https://blog.guidebook.example/category/ausruestung_"+country+"/feed";
                title.setText(getString(R.string.guidebook_entry_equipment_title));
                getLifecycleActivity().getActionBar().setTitle(getString(R.string.guidebook_entry_equipment_title));
                break;
            case 3:
                rss_feed_string = "https://blog.guidebook.example/category/huf_"+country+"/feed";
                title.setText(getString(R.string.guidebook_entry_huf_title));
                getLifecycleActivity().getActionBar().setTitle(getString(R.string.guidebook_entry_huf_title));
                break;
            case 4:
                rss_feed_string = "https://blog.guidebook.example/category/pferd_"+country+"/feed";
                title.setText(getString(R.string.guidebook_entry_horse_title));
                getLifecycleActivity().getActionBar().setTitle(getString(R.string.guidebook_entry_horse_title));
                break;
            case 5:
                rss_feed_string = "https://blog.guidebook.example/category/mensch_"+country+"/feed";
                title.setText(getString(R.string.guidebook_entry_human_title));
                getLifecycleActivity().getActionBar().setTitle(getString(R.string.guidebook_entry_human_title));
                break;
            case 6:
                rss_feed_string = "https://blog.guidebook.example/category/draussen_"+country+"/feed";
                title.setText(getString(R.string.guidebook_entry_outside_title));
                getLifecycleActivity().getActionBar().setTitle(getString(R.string.guidebook_entry_outside_title));
                break;
            case 7:
                rss_feed_string = "https://blog.guidebook.example/category/erste-hilfe_"+country+"/feed";
                title.setText(getString(R.string.guidebook_entry_firstaid_title));
                getLifecycleActivity().getActionBar().setTitle(getString(R.string.guidebook_entry_firstaid_title));
                break;
        }

        // Every feed open is logged as an event labelled with the feed address, unless the user
        // opted out of analytics.
        IxbeNia application = (IxbeNia) getLifecycleActivity().getApplication();
        if(!application.isOptOutAnalytics()) {
            Tracker t = application.getDefaultTracker();
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Kategorie")
                    .setAction("Open")
                    .setLabel(rss_feed_string)
                    .build());
        }


        // Init dialog for loading news.
        mProgressDlg = new ProgressDialog( getLifecycleActivity() );
        // The dialog is only configured here; onBegin shows it and onFinish or onPause dismiss it.
        mProgressDlg.setMessage( mActivity.getString( R.string.load_guidebook_title ) );

        // Get the ListView and set a listener.
        mListView = (ListView) getView().findViewById( R.id.guidebook_item_list );


        // Create Adapter and initialize with dataset.

        mRssItems = new ArrayList<RssItem>();
        // mRssItems is handed to the adapter, so onFinish must change this same list in place for
        // the ListView to see new items.
        mListAdapter = new GuidebookItemListAdapter( getLifecycleActivity(),
                R.layout.timeline_comments_item,
                mRssItems );
        // Feed id 1, the feeding feed, gives the adapter the key "roehm"; every other id gives
        // "noma".
        if(rss_feed_id == 1)
        {

            mListAdapter.setFeed("roehm");
        }else{

            mListAdapter.setFeed("noma");
        }

        // Set the Adapter for the ListView.
        mListView.setAdapter( mListAdapter );


        mListView.setOnItemClickListener( new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick( android.widget.AdapterView<?> parent, View view, int position, long id )
            {
                // getItemAtPosition reads from the adapter, so the item is whatever onFinish last
                // loaded at that row.
                RssItem current_Item = (RssItem) mListView.getItemAtPosition(position);

                // Items without a link are ignored, so tapping them does nothing.
                if(current_Item != null  && current_Item.hasLink()) {

                    IxbeNia application = (IxbeNia) getLifecycleActivity().getApplication();

                    if(!application.isOptOutAnalytics()) {
                        Tracker t = application.getDefaultTracker();
                        t.send(new HitBuilders.EventBuilder()
                                .setCategory("Artikel")
                                .setAction("Open")
                                .setLabel(current_Item.getLink())
                                .build());
                    }


                    // Added to the back stack so Back returns from the article to this list.
                    Fragment fragment = new GuidebookWebview();

                    Bundle bundle = new Bundle();
                    bundle.putString("rss_link", current_Item.getLink());
                    //give your fragment an argument
                    fragment.setArguments(bundle);

                    getLifecycleActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, fragment ).addToBackStack("guidebook_webview").commit();

                }

            }
        } );



        // Perform an initial refresh.
        refreshList();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only inflates; all lookups and wiring wait for onActivityCreated, which needs getView to
        // be set.
        View rootView = inflater.inflate(R.layout.guidebook_list_fragment, container,
                false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /*
   * Lifecycle
   */

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        // Calls super first so the base fragment's state is kept before the position is added.
        super.onSaveInstanceState( outState );

        if( mActivatedPosition != ListView.INVALID_POSITION )
        {
            // Serialize and persist the activated item position.
            outState.putInt( STATE_ACTIVATED_POSITION,
                    mActivatedPosition );
        }
    }

    @Override
    public void onCreateOptionsMenu( Menu menu,
                                     MenuInflater inflater )
    {
        // Adds the refresh menu entries to the given menu.
        inflater.inflate( R.menu.rss_refreshmenu,
                menu );
    }


    @Override
    public void onPause()
    {
        super.onPause();

        // The dialog is dismissed only when a load was still running, since that is the only time
        // onFinish may not arrive to dismiss it.
        if( mRssService != null
                && !mRssService.isCancelled() )
        {
            mRssService.cancel( true );

            if( mProgressDlg != null )
            {
                mProgressDlg.dismiss();
            }
        }
    }

    @Override
    public void onBegin()
    {
        // Callback from RssService when a load starts.
        mProgressDlg.show();
    }

    @Override
    public void onFinish( final List<RssItem> result )
    {
        // The dialog is dismissed even when the result is null.
        mProgressDlg.dismiss();

        // A null result keeps the items already shown. Otherwise the old items are cleared and
        // replaced, not merged, and the adapter is told to redraw.
        if( result != null )


        {
            mRssItems.clear();
            mRssItems.addAll( result );
            mListAdapter.notifyDataSetChanged();
        }
    }

    /*
   * Other methods
   */

    private void refreshList()
    {
        if( IxbeNia.isConnected() )
        {
            // A new service is made for every refresh, and the listener is set before execute so
            // onBegin and onFinish reach this fragment.
            mRssService = new RssService();
            mRssService.setListener( this );
            mRssService.execute( new String[] {
                    rss_feed_string
            } );
        }
        else
        {
            // When offline, no request is made: only a short toast is shown and the list stays as
            // it was.
            Toast.makeText( mActivity,
                    mActivity.getString( R.string.no_connection_news_cant_be_loaded ),
                    Toast.LENGTH_SHORT )
                    .show();
        }
    }

}
