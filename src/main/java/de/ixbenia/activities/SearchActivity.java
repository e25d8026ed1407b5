/*
 * Hosts two icon-only tabs in a FragmentTabHost and lays a profile fragment over them on request.
 * showUserProfileOverlay and hideProfileOverlay share profileOverlayFragment and
 * mProfilePhotoViewLock, so only one overlay exists at a time and hiding works only after showing.
 * The overlay is handed a snapshot of the tab host, and content_frame is shown with it and hidden
 * 300 ms after it is removed. Back closes an open overlay before leaving the screen.
 */
package de.ixbenia.activities;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentTabHost;
import androidx.fragment.app.FragmentTransaction;

import de.ixbenia.R;
import de.ixbenia.fragments.search.SearchByNameFragment;
import de.ixbenia.fragments.search.SearchContactsFragment;
import de.ixbenia.fragments.timeline.ShowProfileFragment;
import de.ixbenia.model.user.User;
import de.ixbenia.utils.DelayedUIAction;
import de.ixbenia.utils.SharingUtils;

/**
 * Search screen with tabs hosting the search-by-name and the contacts search fragments. A profile
 * overlay can be laid over it in content_frame.
 */
public class SearchActivity extends BaseFragmentActivity
{
    @SuppressWarnings("unused")
    private static final String TAG = "SearchActivity";

    /**
     * Non-null exactly while an overlay is added; onBackPressed uses it to choose between hiding
     * and leaving.
     */
    private ShowProfileFragment profileOverlayFragment = null;
    /**
     * True from showing to hiding, blocking a second overlay and making a hide without a show do
     * nothing.
     */
    private boolean mProfilePhotoViewLock = false;

    /**
     * Removes tab dividers and gives each tab the tab_bg background. It only reaches tabs that
     * already exist, so it must run after addTab.
     */
    private static void setTabColor(FragmentTabHost tabhost)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            tabhost.getTabWidget().setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
        }
        tabhost.getTabWidget().setDividerDrawable(android.R.color.transparent);

        for (int i = 0; i < tabhost.getTabWidget().getChildCount(); i++) {
            tabhost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_bg);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);

        FragmentTabHost mTabHost = findViewById(android.R.id.tabhost);

        // Must come before addTab; tab fragments are placed in R.id.real_tabcontent through the
        // support fragment manager.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.real_tabcontent);

        // The search-by-name tab is added first and so opens first; empty indicator text leaves
        // only the icon.
        mTabHost.addTab(
                mTabHost.newTabSpec("tab2").setIndicator("", getResources().getDrawable(R.drawable.tab_search_indicator)),
                SearchByNameFragment.class,
                null);
        mTabHost.addTab(
                mTabHost.newTabSpec("tab1").setIndicator("", getResources().getDrawable(R.drawable.friends)),
                SearchContactsFragment.class,
                null);

        setTabColor(mTabHost);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setIcon(R.drawable.ic_home);
        getActionBar().setTitle(R.string.find_riders);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
            return true;
        default:
            // Every item other than home opens the share menu and is reported as handled.
            SharingUtils.openShareMenu(this);
            return true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_friends_options, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void showUserProfileOverlay(User userToShow)
    {
        // Repeated calls while an overlay is up are ignored.
        if (!mProfilePhotoViewLock) {
            mProfilePhotoViewLock = true;
            profileOverlayFragment = new ShowProfileFragment();
            // The snapshot is taken before content_frame becomes visible, so it shows the tabs
            // rather than the overlay.
            profileOverlayFragment.setBitmap(getBitmapFromView());
            profileOverlayFragment.setUserToShow(userToShow);
            findViewById(R.id.content_frame).setVisibility(View.VISIBLE);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.fade_out, R.anim.fade_in);
            transaction.add(R.id.content_frame, profileOverlayFragment);

            // Commit the transaction
            transaction.commit();
        }
    }

    @Override
    public void hideProfileOverlay()
    {
        if (mProfilePhotoViewLock) {
            mProfilePhotoViewLock = false;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.fade_out, R.anim.fade_in);
            transaction.remove(profileOverlayFragment);

            // Commit the transaction
            transaction.commit();
            profileOverlayFragment = null;
            // content_frame stays visible for 300 ms after the removal is committed; the handler
            // callback then hides it.
            new DelayedUIAction(new Handler(new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg)
                {
                    findViewById(R.id.content_frame).setVisibility(View.GONE);
                    return true;
                }
            }), 300);
        }
    }

    /**
     * Drops any old cache before building a new one, so the bitmap shows the tab host as it is
     * now. The bitmap returned is the view's drawing cache.
     */
    private Bitmap getBitmapFromView()
    {
        FrameLayout v = findViewById(android.R.id.tabhost);
        v.destroyDrawingCache();
        v.setDrawingCacheEnabled(true);
        v.buildDrawingCache();
        return v.getDrawingCache();
    }

    public void onBackPressed()
    {
        // An open overlay is closed instead of leaving the screen; a second back press then
        // leaves.
        if (profileOverlayFragment != null) {
            hideProfileOverlay();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }
    }
}
