/*
 * Shows pending friend requests in the shared paged list, fetching each page through
 * RelationManager.loadFriendRequests and labelling the list with the requests string.
 */
package de.ixbenia.fragments.relations;

import android.app.Activity;
import android.os.Handler;

import androidx.fragment.app.Fragment;

import de.ixbenia.R;
import de.ixbenia.adapters.FriendRequestsListAdapter;
import de.ixbenia.adapters.ListAdapterWithProgress;
import de.ixbenia.model.manager.RelationManager;
import de.ixbenia.model.user.Relation;

public class FriendRequestsListFragment extends BaseFriendsListFragment {

    @Override
    public ListAdapterWithProgress<Relation> createListAdapter(Activity activity, Fragment fragment) {
        return new FriendRequestsListAdapter(activity, fragment);
    }

    @Override
    public void configureViews() {
        super.configureViews();
        mInfoLabel.setText(R.string.relations_tab_requests_label);
    }

    @Override
    public void loadData(final Handler handler, final int pageNum, final boolean force)
    {
        RelationManager.loadFriendRequests(handler, pageNum, force);
    }

    /**
     * Also calls RelationManager.clearFriendRequests, so every reset, from onActivityCreated or a
     * swipe refresh, clears that manager's request data as well.
     */
    @Override
    public void clearData(boolean withListData) {
        super.clearData(withListData);
        RelationManager.clearFriendRequests();
    }
}
