/*
 * Shows the items of one RSS feed, chosen by the rss_feed argument, and opens an item's link when
 * it is tapped. onActivityCreated picks the feed URL and title, builds the list and its adapter
 * over mRssItems and starts the first load; the refresh menu entry repeats that load. Loading goes
 * through an RssService with this fragment as listener: onBegin shows the progress dialog, and
 * onFinish hides it and replaces the list contents. onPause cancels a running load.
 */
package de.ixbenia.fragments.rss;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.ixbenia.R;
import de.ixbenia.IxbeNia;
import de.ixbenia.adapters.rss.RssItemListAdapter;
import de.ixbenia.fragments.BaseFragment;
import de.ixbenia.services.rss.RssService;
import de.ixbenia.services.rss.domain.RssItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Diese Fragment-Klasse hat die Aufgabe eine Liste mit RSS-Einträgen eines RSS-Feeds anzuzeigen.
 *
 */
public class RssItemListFragment extends BaseFragment implements RssService.RssListener {
	private static final String STATE_ACTIVATED_POSITION = "activated_position";
	private List<RssItem> mRssItems;
	private ListView mListView;

	private ProgressDialog mProgressDlg;
	private RssItemListAdapter mListAdapter;
	private RssService mRssService;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Needed for onCreateOptionsMenu to be called for this fragment (the refresh menu).
		setHasOptionsMenu(true);

		// NewsFragment sets this argument per tab. A value other than 0 to 4 matches no case,
		// which leaves rss_feed_string null and the title unchanged.
		int rss_feed = getArguments().getInt("rss_feed");
		TextView feed_title = (TextView) getView().findViewById(R.id.rss_feed_title);
		switch (rss_feed) {
			case 0:
				// Only this feed's URL is written here; the other four come from string resources.
				rss_feed_string = "https://www.feed-consulting.example/feed/";
				feed_title.setText(mActivity.getString(R.string.guidebook_feed_author_roehm));
				break;
			case 1:
				rss_feed_string = getString(R.string.rss_feed_url_vfd);
				feed_title.setText(mActivity.getString(R.string.vfd_title));
				break;
			case 2:
				rss_feed_string = getString(R.string.rss_feed_url_pferd_aktuell);
				feed_title.setText(mActivity.getString(R.string.pferd_aktuell_title));
				break;
			case 3:
				rss_feed_string = getString(R.string.rss_feed_url_dressurstudien);
				feed_title.setText(mActivity.getString(R.string.dressurstudien_title));
				break;
			case 4:
				rss_feed_string = getString(R.string.rss_feed_url_hugefluester);
				feed_title.setText(mActivity.getString(R.string.hufgefluester_title));
		}
		mProgressDlg = new ProgressDialog(getLifecycleActivity());
		mProgressDlg.setMessage(mActivity.getString(R.string.load_horse_news_title));
		mListView = (ListView) getView().findViewById(R.id.rss_item_list);
		// The adapter is built over this same list, so onFinish can change it in place and then
		// only needs notifyDataSetChanged.
		mRssItems = new ArrayList<RssItem>();
		mListAdapter = new RssItemListAdapter(getLifecycleActivity(), R.layout.timeline_comments_item, mRssItems);
		mListView.setAdapter(mListAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				RssItem item = (RssItem) mListView.getItemAtPosition(position);
				// Items without a link are ignored; for the rest, an ACTION_VIEW intent hands the
				// URL to whatever app handles it.
				if (item != null && item.hasLink()) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(item.getLink()));
					startActivity(intent);
				}
			}
		});

		// Runs last, after the dialog, adapter and feed URL are ready, because the listener
		// callbacks use them.
		refreshList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.rss_list_fragment, container, false);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (savedInstanceState != null) {
			savedInstanceState.containsKey(STATE_ACTIVATED_POSITION);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mActivatedPosition != AdapterView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.rss_refreshmenu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.rss_refresh) {
			refreshList();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Only a load that is still running is cancelled, and the dialog is dismissed with it so
		// it is not left showing over the paused screen.
		if (mRssService != null && !mRssService.isCancelled()) {
			mRssService.cancel(true);
			if (mProgressDlg != null)
				mProgressDlg.dismiss();
		}
	}

	@Override
	public void onBegin() {
		// Shows the dialog built in onActivityCreated, so refreshList must not run before that
		// method has created it.
		mProgressDlg.show();
	}

	@Override
	public void onFinish(List<RssItem> items) {
		mProgressDlg.dismiss();
		// A null result keeps the previous items on screen; otherwise the whole list is replaced,
		// not appended to.
		if (items != null) {
			mRssItems.clear();
			mRssItems.addAll(items);
			mListAdapter.notifyDataSetChanged();
		}
	}

	private int mActivatedPosition = ListView.INVALID_POSITION;
	private String rss_feed_string;

	/**
	 * Each refresh creates a new RssService, and mRssService keeps only the latest one, which is
	 * the one onPause cancels. Without a connection, only a short toast appears and the list is
	 * left as it was.
	 */
	private void refreshList() {
		if (IxbeNia.isConnected()) {
			mRssService = new RssService();
			mRssService.setListener(this);
			mRssService.execute(rss_feed_string);
		} else {
			Toast.makeText(mActivity, mActivity.getString(R.string.no_connection_news_cant_be_loaded), Toast.LENGTH_SHORT).show();
		}
	}
}
