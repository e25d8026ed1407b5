/*
 * Declares the hooks BaseFriendsListFragment relies on: building the row adapter, configuring
 * views, fetching a page into a handler, and reloading from the first page.
 */
package de.ixbenia.fragments.relations;

import android.app.Activity;
import android.os.Handler;

import androidx.fragment.app.Fragment;

import de.ixbenia.adapters.ListAdapterWithProgress;
import de.ixbenia.model.user.Relation;

interface FriendFragmentInterface {
    ListAdapterWithProgress<Relation> createListAdapter(Activity activity, Fragment fragment);
    void configureViews();

    void loadData(final Handler handler, final int pageNum, final boolean force) ;


    void reloadData(boolean withListData);

}
