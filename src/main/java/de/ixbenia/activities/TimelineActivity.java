/*
 * Hosts the app's main screen: a left drawer with the menu, a right drawer with the route tracking
 * dashboard, and a content frame whose fragment is swapped by showFragment and the other show
 * methods. mCurrentFragmentLayout records which layout fills the content frame, and onBackPressed
 * reads it together with the fragment back stack, the two overlay fields and the drawer states to
 * decide what a back press undoes. Profile and likes overlays are added on top of the current
 * content with a snapshot of it as background, and each is guarded by a lock flag so a fast double
 * tap adds only one. Results from the image picker, the cropper, the route save screen and runtime
 * permission prompts come back through onActivityResult and onRequestPermissionsResult, which pass
 * them on to a fragment or a follow-up activity. The static instance is set in onCreate, so
 * getInstance returns null until the first instance has been created.
 */
package de.ixbenia.activities;

import android.Manifest;
import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.theartofdev.edmodo.cropper.CropImage;

import de.ixbenia.R;
import de.ixbenia.IxbeNia;
import de.ixbenia.fragments.BaseFragment;
import de.ixbenia.fragments.foodcalculator.FoodcalculatorFragment;
import de.ixbenia.fragments.guidebook.GuidebookFragment;
import de.ixbenia.fragments.horse.FriendsHorseListFragment;
import de.ixbenia.fragments.horse.HorseFragment;
import de.ixbenia.fragments.map.MapsFragment;
import de.ixbenia.fragments.map.NavigationFragment;
import de.ixbenia.fragments.menu.MenuFragment;
import de.ixbenia.fragments.relations.RelationsFragment;
import de.ixbenia.fragments.routes.RouteTrackingDashboard;
import de.ixbenia.fragments.rss.NewsFragment;
import de.ixbenia.fragments.statistic.StatisticFragment;
import de.ixbenia.fragments.timeline.ChooseLocationFragment;
import de.ixbenia.fragments.timeline.LikesOverlayFragment;
import de.ixbenia.fragments.timeline.ShowCommentsFragment;
import de.ixbenia.fragments.timeline.ShowProfileFragment;
import de.ixbenia.fragments.timeline.TimelineActivityTimelineFragment;
import de.ixbenia.model.Horse;
import de.ixbenia.model.manager.RouteManager;
import de.ixbenia.model.manager.ServerDataLoader;
import de.ixbenia.model.timeline.TimelineEntry;
import de.ixbenia.model.user.User;
import de.ixbenia.services.BackgroundSyncService;
import de.ixbenia.utils.ActivityCaller;
import de.ixbenia.utils.DelayedUIAction;
import de.ixbenia.utils.ImageUtils;
import de.ixbenia.utils.PermissionsUtil;
import de.ixbenia.utils.SharingUtils;
import de.ixbenia.views.ExtendedAlertDialog;

import hotchemi.android.rate.AppRate;

import java.io.File;

/**
 * Activity for the timeline and all main subcontetnt, extends {@link BaseFragmentActivity} and holds all fragments of the main content.
 */
public class TimelineActivity extends BaseFragmentActivity implements View.OnClickListener, BaseFragment.OnCompleteListener {

    // === Constants ===
    // Activity
    private static final String TAG = "TimelineActivity";

    /**
     * Request code handed to the cropper for timeline entry pictures; onActivityResult only posts
     * a cropped image when ImageUtils.CURRENT_RESULT_CODE equals this value.
     */
    private static final int CROP_ENTRY_PICTURE = 16;
    /**
     * Request code for the image picker started by addPhoto; an OK result for it opens the cropper
     * with CROP_ENTRY_PICTURE.
     */
    private static final int SELECT_ENTRY_PICTURE = 8;

    // === Singleton ===
    private static TimelineActivity mSingleton = null;

    /**
     * Returns the most recently created instance, or null if onCreate has not run yet; each
     * onCreate overwrites it, so after a recreation it points to the new activity.
     */
    public static TimelineActivity getInstance() {
        return mSingleton;
    }

    /**
     * Holds both drawers: GravityCompat.START is the menu and GravityCompat.END is the tracking
     * dashboard.
     */
    private DrawerLayout mDrawerLayout;
    /**
     * Ties the left drawer to the action bar home button, and also overrides home handling for
     * locked navigation and for the profile overlay.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Kept so the menu can be refreshed and its selection reset to the first entry whenever the
     * timeline is shown again.
     */
    private MenuFragment mMenuFragment;
    /**
     * Kept so the unfinished-track dialog in onCreate can tell the dashboard to resume tracking.
     */
    private RouteTrackingDashboard mRouteTrackingDashboardFragment;

    /**
     * Layout id of what content_frame shows, 0 until onCreate shows the timeline; besides
     * showFragment's ids it also takes timeline_show_comments and horse_fragment, which send back
     * presses to the return-to-timeline branch.
     */
    private int mCurrentFragmentLayout = 0;
    /**
     * Non-null while a profile overlay is on screen; onBackPressed checks it before the likes
     * overlay and the drawers.
     */
    private ShowProfileFragment mProfileOverlayFragment = null;

    /**
     * Set while a profile overlay is shown so a second tap does not add another one; cleared by
     * hideProfileOverlay or by a failed show.
     */
    private boolean mProfilePhotoViewLock = false;

    /**
     * Last snapshot of the content frame taken by getBitmapFromView.
     */
    private Bitmap mCachedImage;

    /**
     * Non-null while a likes overlay is shown; hideLikesOverlay removes the fragment and resets
     * this to null.
     */
    private LikesOverlayFragment likesOverlayFragment = null;

    /**
     * This lock hinders opening the likes overlay twice
     * when images are clicked fast.
     */
    private boolean mLikesOverlayLock = false;

    /**
     * Only assigned in showFragment for the guidebook layout, where it is used instead of the
     * generic fragment variable; onBackPressed forwards nested back presses to it.
     */
    private GuidebookFragment guidebookFragment;

    /**
     * Created in showFragment for the food calculator layout and asked by onBackPressed for its
     * current page, so pages other than 0 step back inside the fragment.
     */
    private FoodcalculatorFragment foodCalcFragment;

    /**
     * Gives fragments access to the drawer layout; null before onCreate.
     */
    public DrawerLayout getmDrawerLayout() {
        return mDrawerLayout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so code reached during the rest of onCreate, such as the unfinished-track
        // dialog buttons, can use getInstance.
        mSingleton = this;

        // Starts a background sync each time the activity is created, before the layout is set.
        BackgroundSyncService.sync();

        // With the rating library the prompt qualifies after 7 days since install and 10 launches,
        // and a remind-later answer waits 2 more days; monitor records this launch before the
        // check below.
        AppRate.with(this)
                .setInstallDays(7)
                .setLaunchTimes(10)
                .setRemindInterval(2)
                .setDebug(false)
                .setOnClickButtonListener(which -> { // callback listener.
                })
                .monitor();

        // Show a dialog if meets conditions
        AppRate.showRateDialogIfMeetsConditions(this);

        // The layout must be set before findViewById can find the drawer layout and before any
        // fragment goes into the drawer containers.
        setContentView(R.layout.timeline_activity);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  // host Activity
                mDrawerLayout,         // DrawerLayout object
                R.string.open_drawer,  // "open drawer" description for accessibility
                R.string.close_drawer  // "close drawer" description for accessibility
        ) {
            // Home button handling: with navigation unlocked it acts as the drawer toggle, except
            // that it first hides a visible profile overlay or closes the right drawer; with
            // navigation locked it runs a back press and returns false.
            @Override
            public boolean onOptionsItemSelected(MenuItem item) {
                if (mDrawerLayout.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_UNLOCKED) {

                    if (item.getItemId() == android.R.id.home && isProfileOverlayVisible()) {
                        hideProfileOverlay();
                        // Here we want to override the behaviour of the mDrawerToggle
                        return true;
                    }

                    // Closes the right drawer so the toggle below only opens the left one and both
                    // are not open at once.
                    if (mDrawerLayout.isDrawerOpen(GravityCompat.END))
                        mDrawerLayout.closeDrawer(GravityCompat.END);
                    return super.onOptionsItemSelected(item);
                } else {
                    // When lockNavigation has locked the drawers, as for the location chooser and
                    // the comments view, the hamburger is hidden and the home button acts as up,
                    // so it runs the same back logic as the hardware key.
                    TimelineActivity.this.onBackPressed();
                    return false;
                }
            }

            // This makes sure, that the drawyer list is updated every time it opens again
            @Override
            public void onDrawerStateChanged(int status) {
                // Refreshes the menu as soon as a closed left drawer starts to move, so its
                // contents are current while it slides in; isAdded keeps update from running
                // before the menu fragment is attached.
                if (!mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                    if (status == DrawerLayout.STATE_DRAGGING || status == DrawerLayout.STATE_SETTLING) {
                        if (mMenuFragment != null) {
                            if (mMenuFragment.isAdded()) {
                                mMenuFragment.update();
                            }
                        }
                    }
                }
            }

            /** Called when a drawer has settled in a closed state */
            public void onDrawerClosed(View view) {
            }

            /** Called when a drawer has settled in an open state */
            public void onDrawerOpened(View drawerView) {
            }
        };

        // Registering the toggle as drawer listener is what makes onDrawerStateChanged above
        // receive drawer events.
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // The platform action bar is used; the home button must be enabled for the toggle to get
        // android.R.id.home in onOptionsItemSelected.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setIcon(R.drawable.ic_home);
        getActionBar().setTitle(R.string.timeline_menue_moments);

        // Fragment to left Drawler
        mMenuFragment = new MenuFragment();
        // The menu and the dashboard go into their drawer containers in separate transactions,
        // with the same fade animations used for the content.
        FragmentTransaction transactionLeft = getSupportFragmentManager().beginTransaction();
        transactionLeft.setCustomAnimations(R.anim.fade_out, R.anim.fade_in);
        transactionLeft.replace(R.id.left_drawer, mMenuFragment);
        transactionLeft.commit();

        // Fragment to Right Drawer
        mRouteTrackingDashboardFragment = new RouteTrackingDashboard();
        FragmentTransaction transactionRight = getSupportFragmentManager().beginTransaction();
        transactionRight.setCustomAnimations(R.anim.fade_out, R.anim.fade_in);
        transactionRight.replace(R.id.right_drawer, mRouteTrackingDashboardFragment);
        transactionRight.commit();

        // Fragment to main View
        showFragment(R.layout.timeline_activity_timeline_fragment, true);

        // Runs the two drawer transactions and the timeline transaction now instead of later, so
        // the fragments are attached when the rest of onCreate runs.
        getSupportFragmentManager().executePendingTransactions();

        // Starts loading remote data once the fragments are in place, with this activity as
        // context.
        ServerDataLoader.loadRemoteData(this);

        IxbeNia application = (IxbeNia) getApplication();
        // The screen view hit is only sent if the user has not opted out of analytics.
        if (!application.isOptOutAnalytics()) {
            Tracker mTracker = application.getDefaultTracker();
            mTracker.setScreenName("TimelineView");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        // If no tracking is running but RouteManager still holds an unfinished track, the user
        // chooses between resuming and discarding it.
        if (!IxbeNia.getRouteTracking().isTracking() && RouteManager.hasUnfinishedTrack()) {
            ExtendedAlertDialog.alert(this,
                    getString(R.string.unfinished_track_dialog_title),
                    getString(R.string.unfinished_track_dialog_text),
                    new ExtendedAlertDialog.Button(getString(R.string.unfinished_track_dialog_continue), (dialog, which) -> {
                        // Resume order: start tracking, let the dashboard pick up the stored
                        // track, then open the right drawer so the running tracking info is
                        // visible.
                        IxbeNia.getRouteTracking().startup();
                        mRouteTrackingDashboardFragment.resumeUnfinishedTracking();
                        TimelineActivity.getInstance().openTrackingDrawerMenu();
                        dialog.dismiss();
                    }),
                    new ExtendedAlertDialog.Button(getString(R.string.unfinished_track_dialog_discard), (dialog, which) -> {
                        // Discarding clears the unfinished routes stored by RouteManager.
                        RouteManager.clearUnfinishedRoutes();
                        dialog.dismiss();
                    })
            );
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the menu entries each time the activity comes back to the foreground.
        if (mMenuFragment != null) {
            mMenuFragment.update();
        }
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        try {
            // Brings the toggle indicator in line with the drawer's restored open or closed state;
            // any exception is only logged.
            mDrawerToggle.syncState();
        } catch (Exception e) {
            Log.v(TAG, "Exception e: " + e.getMessage());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        try {
            // Lets the toggle refresh its indicator after a configuration change such as rotation;
            // failures are only logged.
            mDrawerToggle.onConfigurationChanged(newConfig);
        } catch (Exception e) {
            Log.v(TAG, "Exception e: " + e.getMessage());
        }
    }


    /**
     * The drawer toggle sees each item first; items it does not consume are matched by id below,
     * and every path other than the toggle's still ends in the superclass call.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // Handle your other action bar items...
        switch (item.getItemId()) {
            case R.id.action_datenschutz:
                // Opens the info screen with the "licence" file and the data privacy title passed
                // as extras.
                Intent intent = new Intent(this, InfoDetailActivity.class);
                intent.putExtra("file", "licence");
                intent.putExtra("title", getString(R.string.data_privacy));

                startActivity(intent);

                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                break;

            case R.id.action_rate:
                SharingUtils.rateApp(this);
                break;
            case R.id.action_help:
                SharingUtils.startHelpActivity(this);
                break;
            // The new ride action opens the right drawer with the tracking dashboard.
            case R.id.action_new_ride:
                openTrackingDrawerMenu();
                break;

            case R.id.action_suggest:
                SharingUtils.openShareMenu(this);
                break;
            case R.id.action_feedback:
                SharingUtils.sendFeedback(this);
                break;
            // maps_settings does not switch fragments here; it goes through showMapsFragment's
            // permission check before MapsActivity starts.
            case R.id.maps_settings:
                showMapsFragment();
                break;

            case R.id.action_settings:
                startSettingsActivity();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showMapsFragment() {
        // From Android 6.0 (M) storage permissions are granted at runtime, so both must be granted
        // before MapsActivity starts; below M they come with the install and it starts at once.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    &&
                    checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                startActivity(new Intent(this, MapsActivity.class));
            } else {
                // Request code 1991 is answered in onRequestPermissionsResult, which on a grant
                // shows the maps fragment in this activity instead of starting MapsActivity.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1991);
            }
        } else {
            startActivity(new Intent(this, MapsActivity.class));
        }
    }

    @Override
    public void onBackPressed() {
        // Checks run in a fixed order: food calculator pages, guidebook back stack, profile
        // overlay, likes overlay, one open drawer, then the current content; the first one that
        // applies handles the press and returns.
        if (mCurrentFragmentLayout == R.layout.food_calculator_fragment) {

            // Page 0 is the calculator's first page; on any other page the fragment steps back
            // itself and the activity keeps its content.
            if (foodCalcFragment.getCURRENT_PAGE() != 0) {
                foodCalcFragment.backPressed();
                return;
            }
        }

        if (mCurrentFragmentLayout == R.layout.guidebook_fragment) {

            // Reads the name of the topmost back stack entry: "guidebook_rss" and
            // "guidebook_webview" mean the guidebook shows a nested view, which the fragment
            // closes itself.
            if (getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName().equals("guidebook_rss")) {
                guidebookFragment.backPressed();
                return;
            } else if (getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName().equals("guidebook_webview")) {
                guidebookFragment.backPressed();
                return;
            } else {
                // Any other top entry means the guidebook's own screen is shown, so everything up
                // to and including the "guidebook" entry added by showFragment is popped, then the
                // timeline is shown with the first menu entry selected.
                getSupportFragmentManager().popBackStack("guidebook", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                showFragment(R.layout.timeline_activity_timeline_fragment, true);
                mMenuFragment.setSelection(0);
                return;
            }


        }

        // Overlays are removed before drawers are closed, so a press with an overlay open leaves
        // the content below unchanged.
        if (mProfileOverlayFragment != null) {
            hideProfileOverlay();
            return;
        }

        if (likesOverlayFragment != null) {
            hideLikesOverlay();
            return;
        }

        // Exactly one of the drawers is open
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START) ^ mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
            // XOR is true only when exactly one drawer is open: left only or right only closes it,
            // while both open or both closed fall through to the content check.
            mDrawerLayout.closeDrawers();
            return;
        }

        // On the timeline the press goes to the superclass, which leaves the activity; on any
        // other content it returns to the timeline and marks the first menu entry.
        if (mCurrentFragmentLayout == R.layout.timeline_activity_timeline_fragment) {
            super.onBackPressed();
        } else {
            showFragment(R.layout.timeline_activity_timeline_fragment, true);
            mMenuFragment.setSelection(0);
        }
    }

    public void startSettingsActivity() {
        // Settings open in a separate host activity that gets the layout to show through the
        // "layout_resource" extra.
        Intent i = new Intent(this, FragmentActivity.class);
        i.putExtra("layout_resource", R.layout.timeline_activity_settings_fragment);
        startActivity(i);
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
    }


    public void startPostTextActivity() {
        Intent i = new Intent(this, PostTextActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
    }

    /**
     * The absolute path of the cropped image reaches PostImageActivity as the "ImageFileName"
     * extra.
     */
    public void startPostImageActivity(String absoluteFileName) {
        Intent i = new Intent(this, PostImageActivity.class);
        i.putExtra("ImageFileName", absoluteFileName);
        startActivity(i);
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
    }

    // === CALLS FOR FRAGMENTS ===

    /**
     * Show the Fragment with the given LayoutId
     *
     * @param layoutResId  Resource Id of the Layout that should be shown
     * @param closeDrawers Whether to Close the Drawers. Inteded to get true for the most cases. False is only needed when opening menu Drawer from inside.
     */
    public void showFragment(final int layoutResId, boolean closeDrawers) {

        // On Menu click close menu after tapping on it
        if (mCurrentFragmentLayout == layoutResId && closeDrawers) {
            // Choosing the entry that is already shown schedules a left drawer close here as well;
            // the fragment below is still replaced by a new instance.
            new DelayedUIAction(new Handler(message -> {
                mDrawerLayout.closeDrawer(GravityCompat.START);
                return true;
            }), 50);
        }

        // Stored before the switch so onBackPressed already sees the new layout.
        mCurrentFragmentLayout = layoutResId;

        Fragment f = null;
        ActionBar a = getActionBar();
        // Unlock when Navigation is not changed in the current View
        unlockNavigation();

        // Each case creates the fragment and sets the action bar title; only the location chooser
        // locks the drawers after unlockNavigation above unlocked them, and the guidebook and food
        // calculator go into fields instead of f because onBackPressed calls them later.
        switch (layoutResId) {
            case R.layout.maps_fragment:
                f = new MapsFragment();
                a.setTitle(R.string.timeline_menue_maps);
                break;


            case R.layout.timeline_activity_timeline_fragment:
                f = new TimelineActivityTimelineFragment();
                a.setTitle(R.string.timeline_menue_moments);
                break;

            case R.layout.timeline_activity_search_fragment:
                f = new RelationsFragment();
                a.setTitle(R.string.timeline_menue_friends);
                break;

            case R.layout.choose_location_fragment:
                f = new ChooseLocationFragment();
                a.setTitle(R.string.my_location);
                // Locking hides the drawer indicator, so the home button reaches onBackPressed
                // through the toggle's locked branch.
                lockNavigation();
                break;

            case R.layout.navigation_fragment:
                f = new NavigationFragment();
                a.setTitle(R.string.timeline_menue_navigation);
                break;

            case R.layout.statistic_fragment:
                f = new StatisticFragment();
                a.setTitle(R.string.timeline_menue_stats);
                break;

            case R.layout.f_news_main:
                f = new NewsFragment();
                a.setTitle(R.string.timeline_menue_rss);
                break;

            case R.layout.guidebook_fragment:
                guidebookFragment = new GuidebookFragment();
                a.setTitle(R.string.timeline_menue_guidebook);
                break;

            case R.layout.friends_horse_list_fragment:
                f = new FriendsHorseListFragment();
                a.setTitle(R.string.timeline_menue_stable);
                break;

            case R.layout.food_calculator_fragment:
                foodCalcFragment = new FoodcalculatorFragment();
                a.setTitle(R.string.timeline_menue_foodcalc);
                break;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.setCustomAnimations(R.anim.fade_out, R.anim.fade_in);
        // The two fragments held in fields replace the content directly; only the guidebook
        // transaction joins the back stack, under the name "guidebook" that onBackPressed pops up
        // to.
        if (layoutResId == R.layout.food_calculator_fragment) {
            transaction.replace(R.id.content_frame, foodCalcFragment);
        } else if (layoutResId == R.layout.guidebook_fragment) {
            transaction.replace(R.id.content_frame, guidebookFragment).addToBackStack("guidebook");
        } else
            transaction.replace(R.id.content_frame, f);
        transaction.commit();

        // Hide Open Drawer if user changes fragment
        if (closeDrawers) {
            // With closeDrawers false, as in showTimelineWithMenu, no close is scheduled, so a
            // drawer opened right after this call stays open.
            new DelayedUIAction(new Handler(message -> {
                mDrawerLayout.closeDrawer(GravityCompat.START);
                return true;
            }), 50);
        }

    }


    /**
     * Shows the navigation fragment with the drawers closed; onActivityResult calls it for request
     * code 2.
     */
    public void showMapFragment() {
        showFragment(R.layout.navigation_fragment, true);
    }

    public void showCommentsFragment(TimelineEntry entry) {
        // Shown directly rather than through showFragment, so mCurrentFragmentLayout gets a layout
        // that showFragment's switch does not handle, and a back press takes the
        // return-to-timeline branch.
        mCurrentFragmentLayout = R.layout.timeline_show_comments;
        Fragment f = new ShowCommentsFragment();
        ((ShowCommentsFragment) f).setEntry(entry);
        ActionBar a = getActionBar();
        // The title is the entry's getTimeBetween text, and navigation is locked so the home
        // button acts as back.
        a.setTitle(entry.getTimeBetween());
        lockNavigation();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fade_out, R.anim.fade_in);
        transaction.replace(R.id.content_frame, f);
        transaction.commit();

        // Hide Open Drawer if user changes fragment
        new DelayedUIAction(new Handler(message -> {
            mDrawerLayout.closeDrawer(GravityCompat.START);
            return true;
        }), 50);
    }

    public void showHorseFragment(Horse h) {
        // Like the comments view this bypasses showFragment, but it leaves the navigation lock as
        // it was.
        mCurrentFragmentLayout = R.layout.horse_fragment;
        ActionBar a = getActionBar();
        a.setTitle(getResources().getString(R.string.my_horse));
        Fragment f = new HorseFragment();
        ((HorseFragment) f).setHorse(h);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fade_out, R.anim.fade_in);
        transaction.replace(R.id.content_frame, f);
        transaction.commit();

        // The horse transaction runs immediately instead of being queued.
        getSupportFragmentManager().executePendingTransactions();


        // Hide Open Drawer if user changes fragment
        new DelayedUIAction(new Handler(message -> {
            mDrawerLayout.closeDrawer(GravityCompat.START);
            return true;
        }), 50);
    }

    public void showTimelineWithMenu() {
        // Refreshes the menu and marks the first entry, then shows the timeline with closeDrawers
        // false so no scheduled close shuts the drawer that opens next.
        mMenuFragment.update();
        mMenuFragment.setSelection(0);
        showFragment(R.layout.timeline_activity_timeline_fragment, false);
        openMenuDrawerMenu();
    }

    /**
     * This drawer is opened in the "Hamburger"-Menu overlay.
     * It contains the Menu Items for comfortable navigation.
     */
    public void openMenuDrawerMenu() {
        // Returns quietly if onCreate has not set the drawer layout yet.
        if (mDrawerLayout == null) {
            return;
        }

        // Close the right drawer if it's open
        if (mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
            mDrawerLayout.closeDrawer(GravityCompat.END);
        }

        // Close or open the left drawer
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            // The left drawer closes if open and opens otherwise; the right drawer was closed
            // first so only one is shown.
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            mDrawerLayout.openDrawer(GravityCompat.START);
        }
    }

    /**
     * This drawer is opened in the map overlay.
     * It contains the Timer and basic infos about the current tracking.
     */
    public void openTrackingDrawerMenu() {
        // Mirror of openMenuDrawerMenu for the right drawer: the left one is closed first, then
        // the right one toggles.
        if (mDrawerLayout == null)
            return;

        // Close the left drawer if it's open
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START))
            mDrawerLayout.closeDrawer(GravityCompat.START);

        // Close or open the right drawer
        if (mDrawerLayout.isDrawerOpen(GravityCompat.END))
            mDrawerLayout.closeDrawer(GravityCompat.END);
        else
            mDrawerLayout.openDrawer(GravityCompat.END);
    }


    // === CALLBACKS ===

    @Override
    public void onClick(View v) {
    }

    // === Calls to show Overlays for Profile pictures ===

    @Override
    public void showUserProfileOverlay(User u) {
        // The lock keeps a second tap from adding another overlay while one is shown; if building
        // or committing the transaction throws, the lock is released so a later tap can try again.
        if (!mProfilePhotoViewLock) {
            try {
                mProfilePhotoViewLock = true;
                mProfileOverlayFragment = new ShowProfileFragment();
                // The snapshot of the current content is taken before the overlay is added, so it
                // shows the screen underneath.
                mProfileOverlayFragment.setBitmap(getBitmapFromView());
                mProfileOverlayFragment.setUserToShow(u);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.fade_out, R.anim.fade_in);
                // add rather than replace keeps the current content fragment in place under the
                // overlay.
                transaction.add(R.id.content_frame, mProfileOverlayFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            } catch (Exception e) {
                mProfilePhotoViewLock = false;
            }
        }
    }

    @Override
    public void hideProfileOverlay() {
        // The finally block resets the lock and the field even when the removal throws, so the
        // next showUserProfileOverlay call is not blocked.
        if (mProfilePhotoViewLock) {
            try {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.fade_out, R.anim.fade_in);
                transaction.remove(mProfileOverlayFragment);
                transaction.commit();
            } finally {
                mProfilePhotoViewLock = false;
                mProfileOverlayFragment = null;
            }
        }
    }


    // === Overlays for List of likes ===

    /**
     * Takes a snapshot of the current content frame, used as background of the overlays.
     */
    private Bitmap getBitmapFromView() {
        // The drawing cache is enabled only for the copy; the copy is a separate immutable
        // ARGB_8888 bitmap, and the cache is destroyed in finally; if anything throws, for example
        // when the cache is null, the exception is dropped and null is returned.
        FrameLayout mView = (FrameLayout) findViewById(R.id.content_frame);
        Bitmap b = null;
        try {
            mView.setDrawingCacheEnabled(true);
            mCachedImage = mView.getDrawingCache(true).copy(Bitmap.Config.ARGB_8888, false);
            mView.setDrawingCacheEnabled(false);
            b = mCachedImage;
        } catch (Exception e) {
        } finally {
            mView.destroyDrawingCache();
            mView.setDrawingCacheEnabled(false);
        }
        return b;
    }


    /**
     * Shows a Likes Overlay; Filters the Likes for the given @param entry
     *
     * @param entry
     */
    public void showLikesOverlay(TimelineEntry entry) {
        // Full version of the overlay, with no closing callback.
        showLikesOverlay(entry, false, null);
    }


    private void showLikesOverlay(TimelineEntry entry, boolean showLightVersion, Handler closingCallBackMsg) {
        // Same lock scheme as the profile overlay: one likes overlay at a time, and the lock is
        // released if showing fails.
        if (!mLikesOverlayLock) {
            try {
                mLikesOverlayLock = true;

                likesOverlayFragment = new LikesOverlayFragment();
                // The light flag and the closing Handler are handed to the fragment before it is
                // added; showLikesOverlay passes false and null, showLightLikesOverlay passes true
                // and the caller's Handler.
                likesOverlayFragment.setAdditons(showLightVersion, closingCallBackMsg);
                likesOverlayFragment.setBitmap(getBitmapFromView());

                likesOverlayFragment.setTimelineEntry(entry);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.fade_out, R.anim.fade_in);
                transaction.add(R.id.content_frame, likesOverlayFragment);
                transaction.addToBackStack(null);
                transaction.commit();

            } catch (Exception e) {
                mLikesOverlayLock = false;
            }
        }
    }


    /**
     * Shows the light version of the likes overlay for the given entry.
     */
    public void showLightLikesOverlay(TimelineEntry entry, Handler closingCallBackMsg) {
        showLikesOverlay(entry, true, closingCallBackMsg);
    }


    public void hideLikesOverlay() {
        if (mLikesOverlayLock) {
            // The lock is cleared before the removal, and likesOverlayFragment becomes null after
            // the commit, which also ends onBackPressed's likes branch.
            mLikesOverlayLock = false;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.fade_out, R.anim.fade_in);
            transaction.remove(likesOverlayFragment);
            transaction.commit();
            likesOverlayFragment = null;
        }
    }

    public void updateMenue() {
        // Lets other screens refresh the menu drawer.
        mMenuFragment.update();
    }

    public void unlockNavigation() {
        // Unlock when Navigation is not changed in the current View
        try {
            // Unlocked drawers can be swiped open again and the hamburger indicator returns; any
            // exception is ignored.
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            mDrawerToggle.setDrawerIndicatorEnabled(true);
        } catch (Exception e) {

        }
    }

    public void lockNavigation() {
        // Lock Navigation when Navigation is changed in the current View
        try {
            // LOCK_MODE_LOCKED_CLOSED closes both drawers and keeps them from being swiped open;
            // disabling the indicator turns the home button into up, which the toggle's locked
            // branch sends to onBackPressed.
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            mDrawerToggle.setDrawerIndicatorEnabled(false);
        } catch (Exception e) {
        }
    }

    // === Handling Responses from SELECTION ACTIVITIES ===

    public static final int CREATE_OFFER_ACTIVITY_RESULT = 3000;
    /**
     * Request code for the location permission; a grant initialises the app, a refusal may close
     * the task.
     */
    private static final int PERMISSION_LOCATION = 1896;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Keeps the low 16 bits of the request code: a code such as 0x10003, with higher bits set,
        // gives 3 here and reaches the navigation check at the end, which the switch on the raw
        // code would not match.
        int code = requestCode & 0xffff;
        // The superclass sees every result before the switch below.
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // A picked picture is cropped next; the crop result comes back under the cropper's own
            // request code below.
            case SELECT_ENTRY_PICTURE:
                if (resultCode == RESULT_OK) {
                    ImageUtils.showCropActivity(new ActivityCaller(this), CROP_ENTRY_PICTURE);
                }
                break;

            case CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // Stores the chosen image's uri in the shared ImageUtils.CURRENT_URI before
                    // the cropper is started.
                    ImageUtils.CURRENT_URI = CropImage.getPickImageResultUri(this, data);
                    ImageUtils.showCropActivity(new ActivityCaller(this), CROP_ENTRY_PICTURE);
                }
                break;

            // Cropped image returned
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                // Only crops whose code, kept in ImageUtils.CURRENT_RESULT_CODE, equals
                // CROP_ENTRY_PICTURE open the post screen; crops started by callCrop with another
                // code are skipped here.
                if (ImageUtils.CURRENT_RESULT_CODE == CROP_ENTRY_PICTURE) {
                    CropImage.ActivityResult result = CropImage.getActivityResult(data);
                    if (resultCode == RESULT_OK) {
                        Uri resultUri = result.getUri();
                        File imgFile = new File(resultUri.getPath());
                        // The cropped file is checked on disk; if it is missing the user sees an
                        // alert and nothing is posted.
                        if (imgFile.exists()) {
                            startPostImageActivity(imgFile.getAbsolutePath());
                        } else {
                            ExtendedAlertDialog.alert(this, getString(R.string.alert_dialog_sorry_title), getString(R.string.photo_could_not_be_selected), null, null);
                        }
                    }
                }
                break;

            case RouteTrackingDashboard.SAVE_ROUTE_DIALOG_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // The saved route's "RouteUUID" and "RouteImagePath" extras are passed on
                    // unchanged to PostRouteActivity.
                    Intent intentToPost = new Intent(this, PostRouteActivity.class);
                    intentToPost.putExtra("RouteUUID", data.getStringExtra("RouteUUID"));
                    intentToPost.putExtra("RouteImagePath", data.getStringExtra("RouteImagePath"));
                    startActivity(intentToPost);
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    showMapFragment();
                }
                break;

        }

        // Checked after the switch on the masked code, so it also runs for results whose raw code
        // had higher bits set.
        if (code == 3) {
            if (resultCode == RESULT_OK) {
                showFragment(R.layout.navigation_fragment, true);
            }
        }
    }

    /**
     * This method is used to get the permission result of the user input directly to the activity.
     *
     * @param requestCode  Code of the permission request
     * @param permissions  List of Permission that were previously requested
     * @param grantResults List of results, for every permission that was requested, here only the first element is checked
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1987:
                // Each case checks only the first grant result; an empty array, as when the prompt
                // is cancelled, does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        // Codes 1987 and 1988 both show the relations layout; any exception from
                        // showFragment is only logged.
                        showFragment(R.layout.f_relations_main, true);
                    } catch (Exception e) {
                        Log.e(TAG, "Error show Fragment: " + e.getMessage());
                    }
                }
                return;
            case 1988:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        showFragment(R.layout.f_relations_main, true);
                        Log.v("DEV", "show relations main");
                    } catch (Exception e) {
                        Log.e(TAG, "Error show Fragment: " + e.getMessage());
                    }
                }
                return;
            case 1990:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        showFragment(R.layout.navigation_fragment, true);
                    } catch (Exception e) {
                        Log.e(TAG, "Error show Fragment: " + e.getMessage());
                    }
                }
                return;
            // The answer to the 1991 request from showMapsFragment arrives here.
            case 1991:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        showFragment(R.layout.maps_fragment, true);
                    } catch (Exception e) {
                        Log.e(TAG, "Error show Fragment: " + e.getMessage());
                    }
                }
                return;
            case 1992:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        showFragment(R.layout.f_routes_main, true);
                    } catch (Exception e) {
                        Log.e(TAG, "Error show Fragment: " + e.getMessage());
                    }
                }
                return;
            case 1993:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        // A grant for 1993 opens RouteSaveActivity, whose result returns as
                        // SAVE_ROUTE_DIALOG_REQUEST_CODE in onActivityResult.
                        startActivityForResult(new Intent(this, RouteSaveActivity.class), RouteTrackingDashboard.SAVE_ROUTE_DIALOG_REQUEST_CODE);
                    } catch (Exception e) {
                        Log.e(TAG, "Error show Fragment: " + e.getMessage());
                    }
                }
                return;
            case PERMISSION_LOCATION:
                // With the location permission granted the app finishes initialising; if refused
                // and PermissionsUtil says permissions are required, finishAffinity closes this
                // activity and those below it in the task.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    IxbeNia.getInstance().initializeApp();
                } else if (PermissionsUtil.doesAppNeedPermissions()) {
                    finishAffinity();
                }
                break;

            default:
                return;
        }
    }


    public void addPhoto() {
        // Starts the picker with SELECT_ENTRY_PICTURE, which onActivityResult answers by opening
        // the cropper.
        ImageUtils.showImagePickerActivity(new ActivityCaller(this), SELECT_ENTRY_PICTURE);
    }

    @Override
    public void onComplete(Fragment fragment) {
    }

    public void callCrop(Intent data, int cropReturnCode, Fragment executingFragment) {
        // A given fragment is wrapped as caller instead of this activity; cropReturnCode is passed
        // through, and onActivityResult only posts a crop when that code equals
        // CROP_ENTRY_PICTURE.
        if (executingFragment != null) {  // Fragment
            ImageUtils.showCropActivity(new ActivityCaller(executingFragment), cropReturnCode);
        } else {  // BaseActivity
            ImageUtils.showCropActivity(new ActivityCaller(this), cropReturnCode);
        }
    }


}
