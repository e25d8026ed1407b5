/*
 * Shows accepted friends in the shared paged list, fetching pages through
 * RelationManager.loadFriends and setting the friends label on the info text.
 */
package de.ixbenia.fragments.relations;

import android.app.Activity;
import android.os.Handler;

import androidx.fragment.app.Fragment;

import de.ixbenia.R;
import de.ixbenia.adapters.FriendsListAdapter;
import de.ixbenia.adapters.ListAdapterWithProgress;
import de.ixbenia.model.manager.RelationManager;
import de.ixbenia.model.user.Relation;

public class FriendsListFragment extends BaseFriendsListFragment {

    @Override
    public ListAdapterWithProgress<Relation> createListAdapter(Activity activity, Fragment fragment) {
        return new FriendsListAdapter(activity, fragment);
    }

    @Override
    public void configureViews() {
        super.configureViews();
        mInfoLabel.setText(R.string.relations_tab_friends_label);

    }

    @Override
    public void loadData(final Handler handler, final int pageNum, final boolean force)
    {
        RelationManager.loadFriends(handler, pageNum, force);
    }


    /**
     * Calls RelationManager.clearFriends after the base reset, so each reset, from
     * onActivityCreated or a swipe refresh, also clears that manager's friends data.
     */
    @Override
    public void clearData(boolean withListData) {
        super.clearData(withListData);
        RelationManager.clearFriends();
    }
}
