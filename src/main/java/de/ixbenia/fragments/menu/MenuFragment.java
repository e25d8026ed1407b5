/*
 * Builds and drives the navigation drawer list of the timeline screen. onActivityCreated creates
 * the list, fills it through update, wraps it in MainMenueListAdapter and highlights row 0. update
 * rebuilds the entries: fixed main items, a shop item only for non-premium users, then one entry
 * per non-deleted horse. onItemClick highlights the tapped row and, based on the entry class and
 * id, asks the host TimelineActivity to show a fragment, starts an activity or opens a horse.
 * addNewHorse creates a horse, shows it, refreshes the list and closes the drawer.
 */
package de.ixbenia.fragments.menu;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.FragmentTransaction;

import de.ixbenia.R;
import de.ixbenia.activities.BuyPremiumActivity;
import de.ixbenia.activities.TimelineActivity;
import de.ixbenia.adapters.MainMenueListAdapter;
import de.ixbenia.fragments.BaseFragment;
import de.ixbenia.fragments.horse.HorseFragment;
import de.ixbenia.model.Horse;
import de.ixbenia.model.Image;
import de.ixbenia.model.manager.HorseManager;
import de.ixbenia.model.menu.HorseMenuEntry;
import de.ixbenia.model.menu.MainMenuEntry;
import de.ixbenia.model.menu.MenuEntry;
import de.ixbenia.model.menu.SubMenuEntry;
import de.ixbenia.utils.Billing;
import de.ixbenia.utils.FileUtils;
import de.ixbenia.views.ExtendedAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class MenuFragment extends BaseFragment implements OnItemClickListener
{
    private static final String TAG = "TimelineActivityMenuFragment";

    /**
     * The ids placed by update and dispatched in onItemClick are distinct powers of two, but some
     * constants here share values (ID_HELP and ID_OFFERS are both 2), and Java rejects two case
     * labels with the same value, so a new item needs a value not already used in the switch.
     */
    private static final int ID_SETTINGS = 1;
    private static final int ID_HELP = 2;
    private static final int ID_OFFERS = 2;
    private static final int ID_NAVIGATION = 4;
    private static final int ID_RATE = 8;
    private static final int ID_FEEDBACK = 4;
    private static final int ID_MAPS = 8;
    private static final int ID_HOME = 1;
    private static final int ID_ROUTES = 16;
    private static final int ID_STATS = 32;
    private static final int ID_RSS = 128;
    private static final int ID_FRIENDS = 64;
    private static final int ID_PREMIUM = 1024;
    private static final int ID_STABLE = 256;
    private static final int ID_GUIDEBOOK = 512;
    private static final int ID_FOODCALC = 2048;

    /**
     * Set in onActivityCreated by casting the host activity, so the fragment must live in a
     * TimelineActivity or that cast throws ClassCastException.
     */
    private TimelineActivity activity;
    private MainMenueListAdapter mListAdapter;
    private ListView mMenueListView;
    private List<MenuEntry> mMenuList;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        activity = (TimelineActivity) getLifecycleActivity();
        // List View

        mMenueListView = (ListView) getView().findViewById(R.id.main_menue);
        mMenueListView.setSelector(R.drawable.menu_list_selector);

        // Listeners

        mMenueListView.setOnItemClickListener(this);
        // The list must exist before update(), which clears it. The adapter is created only
        // afterwards, so this first update skips the notify step because mListAdapter is still
        // null.
        mMenuList = new ArrayList<>();
        update();
        // The adapter receives the same list instance, so later update() calls change the shown
        // data in place and only need notifyDataSetChanged.
        mListAdapter = new MainMenueListAdapter(getLifecycleActivity(), 0, mMenuList, mMenueListView);
        mListAdapter.setAddHorseListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addNewHorse();
            }
        });
        mMenueListView.setAdapter(mListAdapter);

        // setSelection dereferences mListAdapter, so it must follow the adapter's creation; row 0
        // is the home entry added first by update.
        setSelection(0);
        // Setting a listener makes this view clickable, so touches on it are consumed here and do
        // not reach views underneath the drawer.
        getView().findViewById(R.id.menue).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // do not react on clicks on this view

            }

        });

    }

    public void addNewHorse()
    {
        HorseManager.generateNewHorse();
        // Takes the last horse, which relies on generateNewHorse appending the new horse to the
        // end of getHorses().
        Horse h = HorseManager.getHorses().get(HorseManager.getHorses().size() - 1);

        HorseFragment f = new HorseFragment();
        f.setHorse(h);

        FragmentTransaction ft = getLifecycleActivity().getSupportFragmentManager().beginTransaction();
        // The animations are set before replace so that they apply to this transaction.
        ft.setCustomAnimations(R.anim.fade_out, R.anim.fade_in);
        ft.replace(R.id.content_frame, f);
        ft.commit();

        // Rebuilds the drawer so the new horse appears as an entry.
        update();

        activity.getmDrawerLayout().closeDrawer(Gravity.LEFT);
    }

    public void update()
    {
        mMenuList.clear();
        // append common menue points
        mMenuList.add(new MainMenuEntry(ID_HOME, getString(R.string.timeline_menue_moments), R.drawable.home, R.drawable.home_highlighted));
        mMenuList.add(new MainMenuEntry(ID_NAVIGATION, getString(R.string.timeline_menue_navigation), R.drawable.navigation,
                R.drawable.navigation_highlighted));
        mMenuList.add(new MainMenuEntry(ID_STATS, getString(R.string.timeline_menue_stats), R.drawable.statistic, R.drawable.statistic_highlighted));
        mMenuList.add(new MainMenuEntry(ID_FRIENDS, getString(R.string.timeline_menue_friends), R.drawable.friends, R.drawable.friends_highlighted));
        mMenuList.add(new MainMenuEntry(ID_STABLE, getString(R.string.timeline_menue_stable), R.drawable.stable, R.drawable.stable_highlighted));
        mMenuList.add(new MainMenuEntry(ID_RSS, getString(R.string.timeline_menue_rss), R.drawable.book, R.drawable.book_highlighted));

        // The premium state decides both whether the shop entry is added and which logo the header
        // shows.
        if (!Billing.getInstance().hasPremium()) {
            mMenuList.add(new MainMenuEntry(ID_PREMIUM, getString(R.string.timeline_menue_shop), R.drawable.menu_hufeisen,
                    R.drawable.menu_hufeisen_highlighted));
            ((ImageView) getView().findViewById(R.id.menue_item)).setImageResource(R.drawable.nav_logo);
        } else {
            ((ImageView) getView().findViewById(R.id.menue_item)).setImageResource(R.drawable.nav_logo_premium);
        }
        mMenuList.add(new MainMenuEntry(ID_GUIDEBOOK, getString(R.string.timeline_menue_guidebook), R.drawable.news, R.drawable.news_highlighted));
        mMenuList.add(new MainMenuEntry(ID_FOODCALC, getString(R.string.timeline_menue_foodcalc), R.drawable.guidebook_fuetterung, R.drawable.guidebook_fuetterung));

        // i counts only horses that are not deleted, and it is compared against the number of
        // horses that are not deleted.
        int i = 0;

        // A first pass counts only non-deleted horses, so the second pass can tell which visible
        // horse is the last one.
        List<Horse> horses = HorseManager.getHorses();
        int visibleCount = 0;
        for (Horse h : horses) {
            if (!h.isDeleted()) {
                visibleCount++;
            }
        }

        for (Horse h : horses) {

            // add horses
            if (h.isDeleted()) {
                continue;
            }

            Image img = h.getImage();
            // A horse without an image gets an empty Image, so the file-name helper is never given
            // null.
            if (img == null) {
                img = new Image();
            }

            // Example: horses [A, B deleted, C] give visibleCount 2; A is added with i = 0, B is
            // skipped without incrementing i, and C has i = 1 = visibleCount - 1, so it becomes
            // the LAST_HORSE entry. An empty or all-deleted list adds no horse entries.
            if (i == visibleCount - 1) {
                // append plus icon
                mMenuList.add(new HorseMenuEntry(h.getDBId(), h.getName(), R.drawable.horse_dummy, FileUtils.generateSmallImageFileName(img, true),
                        MenuEntry.Type.LAST_HORSE));
            } else {
                mMenuList.add(new HorseMenuEntry(h.getDBId(), h.getName(), R.drawable.horse_dummy, FileUtils.generateSmallImageFileName(img, true)));
            }
            i++;
        }

        // Notifiere Adapter über Updates

        if (mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * initial fragment setup
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        return inflater.inflate(R.layout.timeline_activity_menue_fragment, container, false);
    }

    public void setSelection(int pos)
    {
        // Moves the adapter's own highlight marker and redraws; this is separate from the
        // ListView's selection and checked state that onItemClick sets.
        mListAdapter.setSelection(pos);
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
    {
        view.setSelected(true);

        // highlight selection
        setSelection(pos);

        mMenueListView.setSelection(pos);
        mMenueListView.setItemChecked(pos, true);

        // The entry is taken from the adapter at the tapped position; the independent instanceof
        // checks below pick the handling for each entry kind.
        MenuEntry item = mListAdapter.getItem(pos);

        if (item instanceof MainMenuEntry) {

            // Ids without a case here, such as any not produced by update, do nothing.
            switch (item.getId()) {
                case ID_HOME:
                    activity.showFragment(R.layout.timeline_activity_timeline_fragment, true);
                    break;

                case ID_RSS:
                    activity.showFragment(R.layout.f_news_main, true);
                    break;

                case ID_FRIENDS:
                    activity.showFragment(R.layout.timeline_activity_search_fragment, true);
                    break;

                case ID_STATS:
                    activity.showFragment(R.layout.statistic_fragment, true);
                    break;

                case ID_MAPS:
                    // Maps needs both storage permissions. If either is missing, both are
                    // requested and nothing is shown on this tap; request code 1991 lets the
                    // result callback tell this request apart from the navigation one (1990).
                    if ((PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ||
                            (PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                        ActivityCompat.requestPermissions(this.getLifecycleActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1991);
                    } else {
                        activity.showFragment(R.layout.maps_fragment, true);
                    }
                    break;

                case ID_NAVIGATION:
                    // Same permission gate as the maps entry, using request code 1990.
                    if ((PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ||
                            (PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                        ActivityCompat.requestPermissions(this.getLifecycleActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1990);
                    } else {
                        activity.showFragment(R.layout.navigation_fragment, true);
                    }

                    break;

                case ID_OFFERS:
                    activity.showFragment(R.layout.f_offers_main, true);
                    break;

                case ID_PREMIUM:
                    startActivity(new Intent(activity, BuyPremiumActivity.class));
                    break;

                case ID_GUIDEBOOK:
                    activity.showFragment(R.layout.guidebook_fragment, true);
                    break;

                case ID_STABLE:
                    activity.showFragment(R.layout.friends_horse_list_fragment, true);
                    break;

                case ID_FOODCALC:
                    activity.showFragment(R.layout.food_calculator_fragment, true);
                    break;
            }
        }

        if (item instanceof HorseMenuEntry) {

            // Horse entries carry the horse's database id, set in update; the lookup returns null
            // when no horse with that id is found.
            Horse h = HorseManager.findByDBId(item.getId());

            if (h == null) {
                // On a failed lookup the user sees an error alert whose OK button only closes it.
                ExtendedAlertDialog.alert(getLifecycleActivity(), mActivity.getString(R.string.alert_dialog_error_title),
                        mActivity.getString(R.string.horse_could_not_be_loaded), new ExtendedAlertDialog.Button(mActivity.getString(R.string.alert_dialog_ok_button),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {

                                // do not do much

                            }
                        }), null);
            } else {
                activity.showHorseFragment(h);
            }

        }

        if (item instanceof SubMenuEntry) {

            switch (item.getId()) {
            }
        }

    }

}
