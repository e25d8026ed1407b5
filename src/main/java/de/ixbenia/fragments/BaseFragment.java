/*
 * Common fragment base. On attach it stores the host activity and, if the host implements
 * OnCompleteListener, registers it so subclasses can report completion through
 * notifyOnCompleteListener. On pause it hides the soft keyboard from the fragment's view window.
 */
package de.ixbenia.fragments;

import android.content.Context;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class BaseFragment extends Fragment {
    private static final String TAG = "BaseFragment";

    /**
     * Set in onAttach; subclasses use it to look up views in the host activity's layout.
     */
    protected FragmentActivity mActivity;

    public void setActitiy(FragmentActivity aActivity) {
        mActivity = aActivity;
    }

    /**
     * The activity this fragment is attached to, or null while it is not attached.
     */
    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    // container Activity must implement this interface
    public interface OnCompleteListener {
        public void onComplete(Fragment aSender);
    }

    private OnCompleteListener mOnCompleteListener = null;

    public void setOnCompleteListener(OnCompleteListener aOnCompleteListener) {
        this.mOnCompleteListener = aOnCompleteListener;
    }

    /**
     * Does nothing when no listener was registered, either by onAttach or by
     * setOnCompleteListener.
     */
    protected void notifyOnCompleteListener() {
        if (mOnCompleteListener != null)
            mOnCompleteListener.onComplete(this);
    }

    @Override
    public void onAttach(Context aActivity) {
        super.onAttach(aActivity);

        // The activity cast runs first, so a host that is a FragmentActivity but not an
        // OnCompleteListener still gets mActivity set and leaves any earlier listener unchanged;
        // the failed cast is only logged.
        try {
            setActitiy((FragmentActivity) aActivity);
            mOnCompleteListener = (OnCompleteListener) aActivity;
        } catch (ClassCastException vException) {
            Log.d(TAG, aActivity.toString() + " must implement OnCompleteListener");
        }
    }

    /*
     * TODO: It is useful for all subclasses?
     */
    @Override
    public void onPause() {
        super.onPause();
        // The fragment may already be detached here, and without a view there is no window token
        // to hide the keyboard from.
        if (getLifecycleActivity() != null) {
            InputMethodManager inputManager = (InputMethodManager) getLifecycleActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            if (getView() != null) {
                inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
        }

    }

}
