/*
 * Shows the current user's timeline as a parallax list with a header photo and a loading footer,
 * and drives the loading of its data. Newer entries are requested when the list is pulled past its
 * top, and older ones when the footer scrolls into view. Each request passes a handler to
 * TimelineManager, whose entry list backs the adapter, and that handler merges the result and
 * refreshes the list. Tapping the header starts a pick-then-crop flow whose results arrive in
 * onActivityResult and become the profile's timeline image. The options menu, logout, a first-run
 * permission dialog, a GPS notice, and a scroll position kept across pause and resume complete the
 * screen.
 */
package de.ixbenia.fragments.timeline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.theartofdev.edmodo.cropper.CropImage;

import de.ixbenia.R;
import de.ixbenia.IxbeNia;
import de.ixbenia.activities.FragmentActivity;
import de.ixbenia.activities.LoginActivity;
import de.ixbenia.activities.TimelineActivity;
import de.ixbenia.adapters.TimelineListAdapter;
import de.ixbenia.fragments.BaseFragment;
import de.ixbenia.model.Image;
import de.ixbenia.model.manager.ImageManager;
import de.ixbenia.model.manager.ProfileManager;
import de.ixbenia.model.manager.TimelineManager;
import de.ixbenia.model.manager.UserManager;
import de.ixbenia.model.timeline.TimelineEntry;
import de.ixbenia.model.user.Profile;
import de.ixbenia.model.user.User;
import de.ixbenia.services.BackgroundSyncService;
import de.ixbenia.utils.ActivityCaller;
import de.ixbenia.utils.Callback;
import de.ixbenia.utils.DelayedUIAction;
import de.ixbenia.utils.FileUtils;
import de.ixbenia.utils.ImageUtils;
import de.ixbenia.utils.Preferences;
import de.ixbenia.utils.Utils;
import de.ixbenia.views.ExtendedAlertDialog;
import de.ixbenia.views.LoadView;
import de.ixbenia.views.ParallaxListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This is the fragment presented on timeline tab of timeline activity.
 * @see TimelineActivity
 */
public class TimelineActivityTimelineFragment extends BaseFragment {

    private static final String TAG = "TimelineActTimelFrg";

    /* Requesting constants for requesting action results from other activities */
    private static final int SELECT_TIMELINE_PICTURE = 32;
    private static final int CROP_TIMELINE_PICTURE = 64;

    /**
     * Static, so the saved scroll position outlives this fragment instance; onPause writes it and
     * onResume reads it.
     */
    private static int sScrollBarPos = AbsListView.INVALID_POSITION;
    private static int sScrollBarTop = -1;

    private ParallaxListView mListView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TimelineListAdapter mListAdapter;
    private View mFooter;
    private View mHeader;
    private ImageView mImageView;
    private LoadView mUpdateIndicator;

    /**
     * TimelineManager is handed this handler in onActivityCreated; a message with what == 0 only
     * redraws the adapter, since the entry objects are shared with the manager's list.
     */
    private final Handler likeHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                //trigger data update in UI fragment
                mListAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Same contract as likeHandler, for comment changes: what == 0 redraws the list and any other
     * value is ignored.
     */
    private final Handler commentHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                //trigger data update in UI fragment
                mListAdapter.notifyDataSetChanged();
            }
        }
    };

    private View.OnClickListener mHeaderOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showSetTimelineImageDialog();
        }
    };

    /**
     * Receives results for the initial load and for pull-to-refresh; arg1 > 0 with a non-null
     * List<TimelineEntry> in obj means new entries arrived. The spinner is stopped and the footer
     * and header image are re-evaluated in every case, including empty or failed results.
     */
    private final Handler updateHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.arg1 > 0) {
                if (msg.obj != null) {
                    // The sync time is recorded only when entries actually arrived, so the next
                    // overscroll asks for entries since this moment.
                    Preferences.setSyncDate(Utils.now());
                    @SuppressWarnings("unchecked")
                    List<TimelineEntry> items = (List<TimelineEntry>) msg.obj;

                    //remove temporary entries
                    List<TimelineEntry> deleteEntries = new ArrayList<TimelineEntry>();
                    for (TimelineEntry entry : TimelineManager.getTempEntries()) {
                        if (TimelineManager.getEntries().contains(entry) && entry.isTemp()) {
                            deleteEntries.add(entry);
                        }
                    }
                    for (TimelineEntry entry : deleteEntries) {
                        TimelineManager.getEntries().remove(entry);
                    }

                    // Walking backwards while inserting at the front keeps the server order: for
                    // items [A, B, C], C goes in first, then B, then A, giving A, B, C ahead of
                    // the older entries.
                    for (int i = items.size()-1; i >= 0 ; i--) {
                        TimelineManager.addInFront(items.get(i));
                    }
                    mListAdapter.notifyDataSetChanged();
                }
            }
            mSwipeRefreshLayout.setRefreshing(false);
            testForFooterView();
            showTimelineImage();
        }
    };

    /**
     * Receives results for older entries requested when the footer becomes visible; arg1 > 0 with
     * a list in obj appends each entry to the end of the manager's list.
     */
    private final Handler loadMoreHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.arg1 > 0) {
                if (msg.obj != null) {
                        @SuppressWarnings("unchecked")
                        List<TimelineEntry> items = (List<TimelineEntry>) msg.obj;
                        for (TimelineEntry e : items) {
                            TimelineManager.add(e);
                        }
                    mListAdapter.notifyDataSetChanged();
                }
            }
            else {
                // When nothing was loaded, the list is scrolled up after 500 ms by the visible
                // height of the footer, over 300 ms, so the loading footer slides out of view
                // instead of staying on screen.
                DelayedUIAction delayedUIAction = new DelayedUIAction(new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        Rect r = new Rect();
                        if (mFooter.getLocalVisibleRect(r)) {
                            mListView.smoothScrollBy(-r.height(), 300);
                        }
                        return true;
                    }
                }), 500);
            }
            testForFooterView();
        }
    };

    private AbsListView.OnScrollListener mListViewOnScrollListener = new AbsListView.OnScrollListener() {
        private float mScrollSpeed = 0;
        private int mLastIndex = 0;
        private int mLastUpdatedAtIndex = 0;
        private long mLastUpdateTime = System.currentTimeMillis();
        private SparseArray<Integer> mPositions;
        private long mScrollDistance = 0;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            // Only checked once scrolling stops, so a fling past the end sends a single request
            // instead of one per scroll event.
            if (scrollState == SCROLL_STATE_IDLE) {
                // ListView positions count the header as 0 and the footer as getCount() + 1. With
                // 10 entries the footer sits at position 11, and 11 - 1 == 10 holds only when the
                // footer is the last visible row.
                if (mListView.getLastVisiblePosition() -1 == mListAdapter.getCount()) {
                    //last item is visible, so load more items
                    if (!IxbeNia.isConnected()) {
                        Toast.makeText(mActivity, mActivity.getString(R.string.no_connection_older_entries_cant_be_loaded), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (TimelineManager.isLoading())
                        return;
                    // The flag is raised here before the request; overscroll-to-refresh and this
                    // path both return early while it is set.
                    TimelineManager.setIsLoading(true);
                    TimelineEntry oldestEntry = TimelineManager.getOldestEntry();
                    // With no entries yet, a plain load of the newest 10 is sent to updateHandler
                    // instead, because there is no oldest date to page back from.
                    if (oldestEntry != null) {
                        TimelineManager.loadTimelineFromServerBefore(10, oldestEntry.getCreatedAsDate(), loadMoreHandler, 0, null);
                    }
                    else {
                        TimelineManager.loadTimelineFromServerBefore(10, Utils.now(), updateHandler, 0, null);
                    }
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must run before the adapter is built, because TimelineEntry receives the resources
        // through a static setter.
        TimelineEntry.setResources(getResources());
        TimelineManager.setLikeHandler(likeHandler);
        TimelineManager.setCommentHandler(commentHandler);

        // Runs after onCreateView, so getView() already holds the inflated timeline layout.
        mListView = (ParallaxListView) getView().findViewById(R.id.timeline_list);
        mHeader = LayoutInflater.from(getLifecycleActivity()).inflate(R.layout.listview_header, null);
        mFooter = LayoutInflater.from(getLifecycleActivity()).inflate(R.layout.listview_footer, null);
        mImageView = (ImageView) mHeader.findViewById(R.id.layout_header_image);
        mSwipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.green_button_background, R.color.yellow_button_background, R.color.green_button_background, R.color.yellow_button_background);
        // The swipe gesture itself is disabled; the spinner is only switched on and off in code,
        // while the pull is detected by the list's overscroll callback.
        mSwipeRefreshLayout.setEnabled(false);
        mListView.setOnScrollListener(mListViewOnScrollListener);

        // Header and footer are added before setAdapter, which older ListView versions require,
        // and the header image is registered as the parallax target.
        mListView.addHeaderView(mHeader);
        mListView.addFooterView(mFooter);
        mListView.setParallaxImageView(mImageView);
        mHeader.setOnClickListener(mHeaderOnClickListener);

        // Called when the list is pulled past its top. If a sync date is stored, it loads up to 10
        // entries since that date; otherwise it loads the 10 newest before now. Both results go to
        // updateHandler, which also stops the spinner.
        mListView.setOnOverscrollTopCallback(new Callback() {
            @Override
            public void onCall() {
                //list pulled past the top, so load newer items
                if (!IxbeNia.isConnected()) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.no_connection_new_entries_cant_be_loaded), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (TimelineManager.isLoading())
                    return;

                BackgroundSyncService.sync();

                Date syncDate = Preferences.getSyncDate();
                mSwipeRefreshLayout.setRefreshing(true);
                if (syncDate != null) {
                    TimelineManager.loadTimelineFromServerSince(10, syncDate, updateHandler, 0, null);
                }
                else {
                    TimelineManager.loadTimelineFromServerBefore(10, Utils.now(), updateHandler, 0, null);
                }
            }
        });

        // The adapter wraps the manager's own entry list, so handlers only change that list and
        // call notifyDataSetChanged instead of passing data to the adapter.
        mListAdapter = new TimelineListAdapter(getLifecycleActivity(), R.layout.timeline_entry, TimelineManager.getEntries());
        mListView.setAdapter(mListAdapter);

        // If the manager already holds data, for example when the fragment is recreated, the list
        // is only redrawn; otherwise the first 10 entries are fetched with the spinner showing.
        if (TimelineManager.hasChanged()) {
            mListAdapter.notifyDataSetChanged();
        }
        else {
            //first initial load
            mSwipeRefreshLayout.setRefreshing(true);
            TimelineManager.loadTimelineFromServerBefore(10, Utils.now(), updateHandler, 0, null);
        }

        setHasOptionsMenu(true);

        if (getLifecycleActivity() != null) {
            // getPreferences is scoped to the host activity, so all three flags are read from that
            // activity's own preference file.
            SharedPreferences sharedPref = getLifecycleActivity().getPreferences(Context.MODE_PRIVATE);

            boolean permissionShownTimeline = sharedPref.getBoolean("contactPermissionShownTimeline", false);
            boolean permissionShownLogin = sharedPref.getBoolean("contactPermissionShownLogin", false);
            boolean permissionShownRegister = sharedPref.getBoolean("contactPermissionShownRegister", false);

            // The permission dialog appears only while none of the three flags is set. Accepting
            // stores the timeline flag and then chains the GPS notice; cancelling closes the whole
            // activity.
            if(!permissionShownTimeline && !permissionShownLogin && !permissionShownRegister) {

                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                AlertDialog uploadPermissionShown = builder.create();

                LayoutInflater uploadPermissionDialog = getLayoutInflater();
                View uploaderPermissionDialog = uploadPermissionDialog.inflate(R.layout.upload_permission_dialog, null);
                Button acceptButton = uploaderPermissionDialog.findViewById(R.id.buttonSubmit);
                Button cancelButton = uploaderPermissionDialog.findViewById(R.id.cancel_button);

                cancelButton.setOnClickListener( view -> {
                    uploadPermissionShown.dismiss();
                    getLifecycleActivity().finish();
                });

                acceptButton.setOnClickListener( view -> {
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("contactPermissionShownTimeline", true);
                    editor.apply();
                    uploadPermissionShown.dismiss();

                    showGpsPerformanceNotification();
                });

                uploadPermissionShown.setView(uploaderPermissionDialog);
                uploadPermissionShown.show();
            }
        }
    }

    /**
     * Shows the GPS notice until the user presses OK. The flag is written only in that button's
     * listener, so a dialog dismissed any other way appears again on the next call.
     */
    private void showGpsPerformanceNotification() {
        if (getLifecycleActivity() != null) {
            SharedPreferences sharedPref = getLifecycleActivity().getPreferences(Context.MODE_PRIVATE);
            boolean gpsNotificationShown = sharedPref.getBoolean("gps_notification_shown", false);

            if (!gpsNotificationShown) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                AlertDialog gpsDialog = builder.create();

                LayoutInflater inflater = getLifecycleActivity().getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.gps_notification_dialog, null);
                Button okButton = dialogView.findViewById(R.id.buttonSubmit);

                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean("gps_notification_shown", true);
                        editor.apply();

                        gpsDialog.dismiss();
                    }
                });

                gpsDialog.setView(dialogView);
                gpsDialog.show();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.timeline_options, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        // The cast assumes the host is TimelineActivity, whose post and photo methods the first
        // two items call directly.
        TimelineActivity timelineActivity = (TimelineActivity)getLifecycleActivity();

        switch (item.getItemId()) {
            case R.id.item_post_text:
                timelineActivity.startPostTextActivity();
                return true;

            case R.id.item_post_picture:
                timelineActivity.addPhoto();
                return true;

            case R.id.item_post_location:
                // Opens the generic FragmentActivity, which receives the location chooser layout
                // to show through the layout_resource extra.
                intent = new Intent(timelineActivity, FragmentActivity.class);
                intent.putExtra("layout_resource", R.layout.choose_location_fragment);
                startActivity(intent);
                getLifecycleActivity().overridePendingTransition(R.anim.fade_out, R.anim.fade_in);

                return true;

            case R.id.action_logout:
                logout();
                return true;

            case R.id.action_delete_account:
                // Account deletion runs only from the confirm button; the cancel button has no
                // listener and only closes the dialog.
                ExtendedAlertDialog.alert(timelineActivity, R.string.warning, R.string.delete_account_warning_message,
                        new ExtendedAlertDialog.Button(timelineActivity, R.string.menu_delete_account,
                                (dialog, which) -> UserManager.deleteCurrentUser(timelineActivity)),
                        new ExtendedAlertDialog.Button(timelineActivity, R.string.cancel, null));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Resets the stored sync date, replaces the whole task with LoginActivity, and only then calls
     * UserManager.logout. Because of the reset, a later login refreshes from the Utils.get2012()
     * date instead of the last sync time.
     */
    public void logout() {
        Preferences.setSyncDate(Utils.get2012());
        Intent intent = new Intent(getLifecycleActivity(), LoginActivity.class);

        // clear activity stack
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);
        getLifecycleActivity().overridePendingTransition(R.anim.fade_out, R.anim.fade_in);

        UserManager.logout(getLifecycleActivity(),false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.timeline_activity_timeline_fragment, container, false);
    }

    /**
     * Tests whether we reach last item of list, if so, don't show the ProgressBar==footerView.
     */
    private void testForFooterView() {
        // Position 0 is the header, so stepping back one position maps the first visible row onto
        // the entry index range.
        int posToTest = mListView.getFirstVisiblePosition();
        posToTest = posToTest > 0 ? posToTest - 1 : posToTest;

        // The offset of 3 on the last visible position sets the limit the footer test compares
        // against.
        int lastIndex = mListView.getLastVisiblePosition() - 3;
        // The footer is hidden only while the list starts at the top and the content seems to fit.
        // For example, if positions 0 to 2 are visible, lastIndex is -1 and the footer is hidden;
        // if positions 1 to 3 are visible, posToTest and lastIndex are both 0 and it is hidden
        // too.
        if (posToTest == 0 && (TimelineManager.getLastIndex() == lastIndex || lastIndex == posToTest || lastIndex < 0)) {
            mFooter.setVisibility(View.GONE);
        } else {
            mFooter.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        testForFooterView();
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        // Stores the first visible position and the pixel offset of its row; the offset is 0 when
        // the list has no children.
        sScrollBarPos = mListView.getFirstVisiblePosition();
        View v = mListView.getChildAt(0);
        sScrollBarTop = (v == null) ? 0 : v.getTop();

        super.onPause();
    }

    /**
     * Set scroll position when coming back to activity.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Restores only positions past 0, since position 0 is where the list starts anyway. The 10
        // ms delay lets the list lay out before setSelectionFromTop applies the saved offset.
        if (sScrollBarPos > 0) {
            DelayedUIAction delayedUIAction = new DelayedUIAction(new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    mListView.setSelectionFromTop(sScrollBarPos, sScrollBarTop);
                    return true;
                }
            }), 10);
        }

        showTimelineImage();
    }

    private void showSetTimelineImageDialog() {
        ExtendedAlertDialog.alert(getLifecycleActivity(), R.string.set_your_moments_photo, R.string.set_timeline_photo,
                new ExtendedAlertDialog.Button(getLifecycleActivity(), R.string.change_photo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setTimelinePhoto();
                    }
                }),
                new ExtendedAlertDialog.Button(getLifecycleActivity(), R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }));
    }

    public void setTimelinePhoto() {
        // Passes this fragment through ActivityCaller so the picker result comes back to this
        // fragment's onActivityResult with SELECT_TIMELINE_PICTURE.
        ImageUtils.showImagePickerActivity(new ActivityCaller(this), SELECT_TIMELINE_PICTURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        final TimelineActivity timelineActivity = (TimelineActivity)getLifecycleActivity();

        // Cancelled results of every kind end here with no action, leaving the header image and
        // profile unchanged.
        if (resultCode != Activity.RESULT_CANCELED) {
            switch (requestCode) {
                //Image retrieved
                case SELECT_TIMELINE_PICTURE:
                    /* Take original selected image, and manually show CropActivity with result code CROP_TIMELINE_PICTURE */
                    timelineActivity.callCrop(data, CROP_TIMELINE_PICTURE, this);
                    break;

                case CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE:
                    if (resultCode == Activity.RESULT_OK) {
                        // The picked URI is kept in the static ImageUtils.CURRENT_URI so the crop
                        // screen started next can use it.
                        ImageUtils.CURRENT_URI = CropImage.getPickImageResultUri(getContext(), data);
                        //show crop screen for the picked image
                        ImageUtils.showCropActivity(new ActivityCaller(this), CROP_TIMELINE_PICTURE);
                    }
                    break;

                case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                    // Crop results share one request code across screens; the static
                    // CURRENT_RESULT_CODE shows whether this crop was started for the timeline
                    // picture.
                    if (ImageUtils.CURRENT_RESULT_CODE == CROP_TIMELINE_PICTURE) {
                        CropImage.ActivityResult result = CropImage.getActivityResult(data);

                        if (resultCode == Activity.RESULT_OK) {
                            File file = null;
                            Uri resultUri = result.getUri();

                            // The temp file is cleared before the cropped file is checked, so the
                            // image shown next comes only from the crop result path.
                            ImageUtils.deleteTempFile();
                            //get path from URI
                            final String path = resultUri.getPath();

                            file = new File(path);

                            if (file.exists()) {
                                // The header and image view are rebuilt if they are missing, so
                                // the cropped bitmap can always be set even when views were not
                                // created.
                                if (mImageView == null) {
                                    if (mHeader == null) {
                                        mHeader = LayoutInflater.from(getLifecycleActivity()).inflate(R.layout.listview_header, null);
                                    }
                                    mImageView = (ImageView) mHeader.findViewById(R.id.layout_header_image);
                                }
                                mImageView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));

                                if (UserManager.getCurrentUser() != null) {
                                    Profile profile = UserManager.getCurrentUser().getProfile();
                                    // One client UUID names both the retina and small variants,
                                    // and aspect ratio 1 is stored. The image gets its own UUID,
                                    // which the profile then stores as its timeline image.
                                    Image image = new Image();
                                    image.setUuid(Utils.generateUUID());
                                    String imageClientUUID = Utils.generateUUID();
                                    image.setImageRetinaClientUUID(imageClientUUID);
                                    image.setImageSmallClientUUID(imageClientUUID);
                                    image.setImageRetina(imageClientUUID);
                                    image.setImageSmall(imageClientUUID);
                                    image.setAspectRatio(1);
                                    ImageManager.add(image);
                                    profile.setTimelineImageUuid(image.getUuid());

                                    //rename cropped photo file name to image name
                                    FileUtils.renameFile(IxbeNia.getImageCachePath(), FileUtils.extractFileName(file.getAbsolutePath()), imageClientUUID + ".jpg");
                                    ProfileManager.update(profile);

                                    // "synchronize" between local data and server data
                                    if (IxbeNia.isConnected())
                                        UserManager.updateUser(null);
                                    else
                                        Preferences.setProfileModified(true);
                                }
                            } else {
                                ExtendedAlertDialog.alert(mActivity, mActivity.getString(R.string.alert_dialog_error_title), mActivity.getString(R.string.photo_could_not_be_selected), null, null);
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Shows the profile's timeline image in the header through the shared ImageLoader, using the
     * generated retina file name. It does nothing when there is no user, header view, profile or
     * image, or when the generated path is empty.
     */
    private void showTimelineImage() {
        User user = UserManager.getCurrentUser();
        if (user != null && mImageView != null) {
            Profile profile = user.getProfile();
            if (profile != null) {
                Image image = profile.getTimelineImage();
                if (image != null) {
                    String path = FileUtils.generateRetinaImageFileName(image, true);
                    if (path.length() > 0) {
                        ImageLoader.getInstance().displayImage(path, mImageView);
                    }
                }
            }
        }
    }
}
