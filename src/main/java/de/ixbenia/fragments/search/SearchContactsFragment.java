/*
 * Searches for app users matching the email addresses stored in the device contacts. It embeds a
 * SearchResultsFragment and registers itself as that child's completion listener. The child
 * reports completion at the end of its onActivityCreated, once its list and spinner exist, and
 * only then are the addresses queried and sent to UserManager.searchByEmails. Replies arrive on a
 * Handler and replace the list.
 */
package de.ixbenia.fragments.search;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import de.ixbenia.R;
import de.ixbenia.IxbeNia;
import de.ixbenia.fragments.BaseFragment;
import de.ixbenia.model.manager.UserManager;
import de.ixbenia.utils.QueryEmailsForContact;

import java.util.List;

public class SearchContactsFragment extends BaseFragment implements BaseFragment.OnCompleteListener {

    private SearchResultsFragment mResultsFragment;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // A restored child needs this instance as its listener again, so the listener is set
        // before returning, and no second child is added.
        Fragment existing = getChildFragmentManager().findFragmentById(R.id.search_results);
        if (existing instanceof SearchResultsFragment) {
            mResultsFragment = (SearchResultsFragment) existing;
            mResultsFragment.setOnCompleteListener(this);
            return;
        }
        mResultsFragment = new SearchResultsFragment();
        // The listener is set before the commit so the child's completion callback already finds
        // it.
        mResultsFragment.setOnCompleteListener(this);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.search_results, mResultsFragment);
        transaction.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.search_contacts_fragment, container, false);
    }

    @Override
    public void onComplete(Fragment fragment) {

        // Only this fragment's own results child triggers the search; completion from any other
        // fragment is ignored.
        if (fragment.equals(mResultsFragment)) {

            Handler handler = new Handler(new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {

                    // A null reply leaves the list and the spinner as they were.
                    if (msg.obj != null)
                        mResultsFragment.setResults((List) msg.obj);

                    return true;
                }
            });

            // Offline, no contacts are read and no request is sent.
            if (!IxbeNia.isConnected())
                return;

            List<String> emailAddresses = QueryEmailsForContact.queryAll(getLifecycleActivity());

            // With no contact addresses no request is made, so the list stays empty.
            if (emailAddresses.size() > 0)
                UserManager.searchByEmails(emailAddresses, handler);
        }
    }
}
