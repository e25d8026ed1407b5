/*
 * Shows friend suggestions in the shared list as a single page: configureViews turns paging off
 * after the base setup, and loading and clearing go through RelationManager's suggestion calls.
 */
package de.ixbenia.fragments.relations;

import android.app.Activity;
import android.os.Handler;

import androidx.fragment.app.Fragment;

import de.ixbenia.R;
import de.ixbenia.adapters.FriendSuggestionsListAdapter;
import de.ixbenia.adapters.ListAdapterWithProgress;
import de.ixbenia.model.manager.RelationManager;
import de.ixbenia.model.user.Relation;

public class FriendSuggestionsListFragment extends BaseFriendsListFragment {

    @Override
    public ListAdapterWithProgress<Relation> createListAdapter(Activity activity, Fragment fragment) {
        return new FriendSuggestionsListAdapter(activity, fragment);
    }

    @Override
    public void configureViews() {
        super.configureViews();
        mInfoLabel.setText(R.string.relations_tab_suggestions_label);
        // Overrides the base setHasMoreItems(mIsPaginatingEnabled), because that flag is still
        // true when super.configureViews runs.
        mListView.setHasMoreItems(false);
        mListView.showLoadingView(true);
        mListView.setForceLoad(true);

        // With paging disabled, loadHandler passes false to setHasMoreItems after every reply.
        setPaginatingEnabled(false);
    }



    @Override
    public void loadData(final Handler handler, final int pageNum, final boolean force)
    {
        RelationManager.loadFriendSuggestions(handler, pageNum, force);
    }

    /**
     * Calls RelationManager.clearFriendSuggestions after the base reset, so every reset also
     * clears that manager's suggestion data.
     */
    @Override
    public void clearData(boolean withListData) {

        super.clearData(withListData);
        RelationManager.clearFriendSuggestions();

    }
}
