/*
 * Shows the friends' timeline entries held by TimelineManager in a parallax list with a header
 * image and a footer row. Newer entries are requested when the list is overscrolled at its top,
 * and older ones when scrolling stops with the footer as the last visible row. Each request goes
 * through TimelineManager with a main-thread Handler as its reply target: updateHandler puts
 * results in front, and loadMoreHandler appends them. likeHandler and commentHandler are
 * registered with TimelineManager and redraw the list. setUserToShow must be called before
 * onActivityCreated, or every server load is skipped; the scroll position is kept in static fields
 * between onPause and onResume.
 */
package de.ixbenia.fragments.timeline;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.ixbenia.R;
import de.ixbenia.IxbeNia;
import de.ixbenia.adapters.FriendsTimelineListAdapter;
import de.ixbenia.fragments.BaseFragment;
import de.ixbenia.model.Image;
import de.ixbenia.model.manager.TimelineManager;
import de.ixbenia.model.timeline.TimelineEntry;
import de.ixbenia.model.user.User;
import de.ixbenia.utils.Callback;
import de.ixbenia.utils.DelayedUIAction;
import de.ixbenia.utils.FileUtils;
import de.ixbenia.utils.Preferences;
import de.ixbenia.utils.Utils;
import de.ixbenia.views.LoadView;
import de.ixbenia.views.ParallaxListView;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

public class FriendsTimelineActivityTimelineFragment extends BaseFragment{

    private final static String TAG = "FriendsTmlnActTmlnFrgt";
    private ParallaxListView mListView;
    private FriendsTimelineListAdapter mListAdapter;
    private ImageView mImageView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LoadView mUpdateIndicator;
    private View mHeader, mFooter;
    /**
     * These are static, so the saved position outlives this instance and is shared by every
     * instance; both are -1 until the first onPause.
     */
    private static int sScrollBarPos = -1;
    private static int sScrollBarTop = -1;
    /**
     * Held weakly; every load path reads it through get() and returns without loading when it is
     * unset or already cleared.
     */
    private WeakReference<User> mUser;

    public void setUserToShow(User user){
        this.mUser = new WeakReference<>(user);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The like and comment handlers are handed to TimelineManager as static hooks, so their
        // messages reach whichever instance registered last.
        TimelineEntry.setResources(this.getResources());
        TimelineManager.setLikeHandler(likeHandler);
        TimelineManager.setCommentHandler(commentHandler);

        this.mListView = (ParallaxListView) this.getView().findViewById(R.id.timeline_list);

        this.mHeader = LayoutInflater.from(this.getLifecycleActivity()).inflate(R.layout.listview_header, null);
        this.mFooter = LayoutInflater.from(this.getLifecycleActivity()).inflate(R.layout.listview_footer, null);
        this.mImageView = (ImageView) this.mHeader.findViewById(R.id.layout_header_image);

        this.mSwipeRefreshLayout = (SwipeRefreshLayout) this.getView().findViewById(R.id.swipe_container);
        this.mSwipeRefreshLayout.setColorSchemeResources(R.color.green_button_background, R.color.yellow_button_background, R.color.green_button_background, R.color.yellow_button_background);
        // Disabled so the swipe gesture never starts a refresh itself; the spinner is only
        // switched on and off in code through setRefreshing.
        this.mSwipeRefreshLayout.setEnabled(false);

        this.mListView.setOnScrollListener(this.mListViewOnScrollListener);
        // Header and footer are added before setAdapter further down, which older ListView
        // versions require; they take the first and last list positions.
        this.mListView.addHeaderView(this.mHeader);
        this.mListView.addFooterView(this.mFooter);
        this.mListView.setParallaxImageView(this.mImageView);

        this.mListView.setOnOverscrollTopCallback(new Callback() {
            @Override
            public void onCall() {

                //  if we get here, we hit the top of the list
                //  so let's load some new entries!

                if(!IxbeNia.isConnected()){
                    Toast.makeText(mActivity, mActivity.getString(R.string.no_connection_new_entries_cant_be_loaded),
                            Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                if(TimelineManager.isLoading()){
                    return;
                }

                // With no user to show, the overscroll is ignored.
                User user = (mUser == null) ? null : mUser.get();
                if(user == null){
                    return;
                }

                // With a stored sync date, only entries since then are requested (5 per call);
                // without one, the 5 newest before now are requested. Both replies go to
                // updateHandler, which turns off the spinner started here.
                Date syncDate = Preferences.getSyncDate();
                mSwipeRefreshLayout.setRefreshing(true);

                if (syncDate != null) {
                    TimelineManager.loadTimelineFromServerSince(5, syncDate, updateHandler, 0, user);
                } else {
                    TimelineManager.loadTimelineFromServerBefore(5, Utils.now(), updateHandler, 0, user);
                }
            }
        });

        // The adapter is given TimelineManager.getFriendEntries(); the handlers below add to
        // TimelineManager and then call notifyDataSetChanged to show the change.
        this.mListAdapter = new FriendsTimelineListAdapter(this.getLifecycleActivity(),
                R.layout.timeline_entry, TimelineManager.getFriendEntries());
        this.mListView.setAdapter(this.mListAdapter);

        // If the manager reports changes, the list is only redrawn from memory; otherwise the 5
        // newest entries are fetched for the user, if one is set.
        if(TimelineManager.hasChanged()){
            this.mListAdapter.notifyDataSetChanged();
        }else{
            if(this.mUser == null || this.mUser.get() == null){
                Log.v(TAG,"muser oder muser.get() null");
            }else{
                this.mSwipeRefreshLayout.setRefreshing(true);
                TimelineManager.loadTimelineFromServerBefore(5, Utils.now(), updateHandler,0, mUser.get());
            }
        }

        if(this.mUser != null && this.mUser.get() != null) {
            Image image = this.mUser.get().getProfile().getTimelineImage();

            if(image != null) {
                String headerImageName = FileUtils.generateRetinaImageFileName(image, true);

                // An empty generated file name means there is nothing to load, so the header keeps
                // its layout image.
                if (headerImageName.length() > 0)
                    ImageLoader.getInstance().displayImage(headerImageName, this.mImageView);
            }
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.only_settings, menu);
    }

    @Override
    public void onStart(){
        super.onStart();
        // The footer is re-evaluated on each start, because entries may have been added while the
        // fragment was stopped.
        this.testForFooterView();
        this.mListAdapter.notifyDataSetChanged();
    }

    /**
     * Decides whether the footer row is shown. first drops one position to skip the header; last
     * drops 3. The footer is hidden only when the top is reached and the list is short or already
     * ends at the manager's last index. Example: visible positions 0 to 2 (header, one entry,
     * footer) give first 0 and last -1, so the footer is hidden. Visible positions 3 to 9 give
     * first 2, so the footer is shown.
     */
    private void testForFooterView(){

        int first = this.mListView.getFirstVisiblePosition();
        if(first > 0){
            first--;
        }

        int last = this.mListView.getLastVisiblePosition();
        last -= 3;

        if(
          first == 0 && (TimelineManager.getLastIndex() == last || last == first || last < 0)
        ){
            this.mFooter.setVisibility(View.GONE);
        }else{
            this.mFooter.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onPause(){
        // Stores the first visible position and its top pixel offset in the static fields; a
        // missing child counts as offset 0.
        this.sScrollBarPos = this.mListView.getFirstVisiblePosition();
        View v = this.mListView.getChildAt(0);
        this.sScrollBarTop = (v == null) ? 0 : v.getTop();
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Restores the position only when it is above 0, so position 0 (the header) or the initial
        // -1 leaves the list at its top. setSelectionFromTop runs through DelayedUIAction with 10
        // instead of directly.
        if(this.sScrollBarPos > 0){
            new DelayedUIAction(
                    new Handler(
                            new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    FriendsTimelineActivityTimelineFragment.this.mListView.setSelectionFromTop(sScrollBarPos, sScrollBarTop);
                                    return true;
                                }
                            }
                    ), 10);
        }
    }

    /**
     * Dieser Handler wird vom Manager aufgerufen...
     * der Manager ist für das Like aber nur stellvertreter
     */
    private final Handler likeHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);

            // Only what 0 triggers a redraw; any other message is ignored.
            if(msg.what == 0){
                FriendsTimelineActivityTimelineFragment.this.mListAdapter.notifyDataSetChanged();
            }
        }
    };

    private final Handler commentHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);

            if(msg.what == 0){
                FriendsTimelineActivityTimelineFragment.this.mListAdapter.notifyDataSetChanged();
            }
        }
    };

    private final Handler updateHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            List<TimelineEntry> loadedEntries;

            // Entries are applied only when arg1 is positive and obj is set. Walking the list
            // backwards while adding each item in front keeps the server order: for [A, B, C], C
            // goes first, then B, then A, so the list starts with A, B, C.
            if(msg.arg1 > 0 && msg.obj != null){ //  positiv
                loadedEntries =(List<TimelineEntry>)msg.obj;

                for(int i = loadedEntries.size()-1;i>=0;i--){
                    TimelineManager.addFriendInFront(loadedEntries.get(i));
                }
                FriendsTimelineActivityTimelineFragment.this.mListAdapter.notifyDataSetChanged();
            }

            // The spinner is stopped on every reply, whether or not entries arrived, and the
            // footer check then runs on the new row count.
            FriendsTimelineActivityTimelineFragment.this.mSwipeRefreshLayout.setRefreshing(false);

            FriendsTimelineActivityTimelineFragment.this.testForFooterView();
        }
    };

    private final Handler loadMoreHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);

            List<TimelineEntry> entries;
            // A positive arg1 with entries appends them in received order behind the existing
            // ones.
            if(msg.arg1 > 0){
                if(msg.obj != null){
                    entries = (List<TimelineEntry>)msg.obj;

                    for(TimelineEntry e : entries){
                        TimelineManager.addFriend(e);
                    }
                    FriendsTimelineActivityTimelineFragment.this.mListAdapter.notifyDataSetChanged();
                }
            }else{
                //  es gibt keine alten Eintragsnachrichten
                new DelayedUIAction(new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {

                        Rect vis = new Rect();

                        // A non-positive arg1 means no older entries exist. After the
                        // DelayedUIAction with 500, the list scrolls up by the footer's visible
                        // height over 300 ms, so the footer slides back out of view.
                        if(FriendsTimelineActivityTimelineFragment.this.mFooter.getLocalVisibleRect(vis)) {
                            FriendsTimelineActivityTimelineFragment.this.mListView.smoothScrollBy(-(vis.height()), 300);
                        }

                        return true;
                    }
                }), 500);
            }

            FriendsTimelineActivityTimelineFragment.this.testForFooterView();
        }
    };

    private AbsListView.OnScrollListener mListViewOnScrollListener = new AbsListView.OnScrollListener() {

        private SparseArray<Integer> mPositions;
        private float mScrollSpeed = 0;
        private int mLastIndex = 0;
        private int mLastUpdatedAtIndex = 0;
        private long mLastUpdateTime = System.currentTimeMillis();
        private long mScrollDistance = 0;

        // Reacts only when scrolling stops with the footer last on screen. The raw adapter count
        // excludes header and footer, so with 10 entries the footer sits at position 11 and 11 - 1
        // == 10 holds.
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            //  the user has stopped scrolling
            if (scrollState == SCROLL_STATE_IDLE) {

                //  first test whether the last visible item is the last item of the list

                if (FriendsTimelineActivityTimelineFragment.this.mListView.getLastVisiblePosition() - 1 ==
                        FriendsTimelineActivityTimelineFragment.this.mListAdapter.getCount()) {
                    //  we got last :)

                    if(!IxbeNia.isConnected()){
                        Toast.makeText(FriendsTimelineActivityTimelineFragment.this.mActivity,
                                FriendsTimelineActivityTimelineFragment.this.mActivity.getString(
                                        R.string.no_connection_older_entries_cant_be_loaded
                                ),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if(TimelineManager.isLoading()){
                        return;
                    }

                    User user = (mUser == null) ? null : mUser.get();
                    if(user == null){
                        return;
                    }

                    // The loading flag is set before the request, so that the isLoading check
                    // above can stop repeat requests from further idle events.
                    TimelineManager.setIsLoading(true);

                    // The oldest entry's creation date is the cutoff for 10 older entries, which
                    // go to loadMoreHandler. With no entries at all, the 10 newest before now are
                    // requested through updateHandler instead, so they are put in front.
                    TimelineEntry e = TimelineManager.getOldestFriendEntry();

                    if(e != null){
                        TimelineManager.loadTimelineFromServerBefore(10,
                                e.getCreatedAsDate(),
                                FriendsTimelineActivityTimelineFragment.this.loadMoreHandler, 0, user);
                    }else{
                        TimelineManager.loadTimelineFromServerBefore(10,
                                Utils.now(),
                                FriendsTimelineActivityTimelineFragment.this.updateHandler, 0, user);
                    }
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.timeline_activity_timeline_fragment, container, false);
    }
}
