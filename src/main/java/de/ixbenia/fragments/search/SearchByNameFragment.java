/*
 * Runs a user search by name. It embeds a SearchResultsFragment, and when the keyboard's search
 * action fires on the text field it hides the keyboard, sends the text to UserManager.searchByName
 * with a Handler, and turns on the results fragment's spinner. Replies come back as Messages whose
 * obj, when present, is a List that replaces the results fragment's contents. The text field is
 * emptied whenever the fragment pauses.
 */
package de.ixbenia.fragments.search;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import de.ixbenia.R;
import de.ixbenia.IxbeNia;
import de.ixbenia.fragments.BaseFragment;
import de.ixbenia.model.manager.UserManager;

import java.util.List;

public class SearchByNameFragment extends BaseFragment {

    private SearchResultsFragment mResultsFragment;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Looking the child up by container id finds one the child manager restored after
        // recreation, and a new child is added only when none exists, so two results lists never
        // stack in the same container.
        mResultsFragment = (SearchResultsFragment) getChildFragmentManager().findFragmentById(R.id.search_results);
        if (mResultsFragment == null) {
            mResultsFragment = new SearchResultsFragment();
            mResultsFragment.initiallyShowLoading = false;
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.search_results, mResultsFragment);
            transaction.commit();
        }

        // Results arrive on this handler's thread; a null payload from a failed search only stops
        // the spinner, so the previous list stays in place.
        Handler handler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {

                if (msg.obj != null)
                    mResultsFragment.setResults((List) msg.obj);
                else
                    mResultsFragment.hideLoadingProcess();

                return true;
            }
        });

        // The handler created above is captured here, so every search from this field replies to
        // the same handler.
        final EditText searchField = getView().findViewById(R.id.search_field);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action starts a request; any other action returns false so
                // the field handles it as usual.
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Offline, returning false leaves the keyboard open and the focus in place,
                    // sends nothing and starts no spinner.
                    if (!IxbeNia.isConnected())
                        return false;
                    //Close the soft keyboard
                    InputMethodManager mgr = (InputMethodManager) getLifecycleActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(searchField.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    searchField.clearFocus();
                    // The query is read from v, the view that raised the action, which is
                    // searchField itself.
                    UserManager.searchByName(v.getText().toString(), handler);
                    // The spinner is started after the request is issued; setResults hides it
                    // again when the handler receives a reply.
                    mResultsFragment.showLoadingProcess(null);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onPause() {
        // Only the field is cleared on pause; the results child keeps whatever list it showed.
        EditText searchField = getView().findViewById(R.id.search_field);
        searchField.setText("");
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.search_byname_fragment, container, false);
    }
}
