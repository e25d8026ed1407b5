/*
 * Lets the user switch off analytics from the legal screen. On activity creation it finds the
 * opt-out button and reflects a stored opt_out_analytics preference by disabling the button and
 * changing its text, then registers itself as the click listener. A click shows a confirmation
 * dialog whose positive button applies the same button change and writes true to the preference.
 * Nothing in this class ever sets the preference back to false.
 */
package de.ixbenia.fragments.menu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.ixbenia.R;
import de.ixbenia.fragments.BaseFragment;

public class LegalFragment extends BaseFragment implements View.OnClickListener
{
    private Button optOutAnalytics;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The button is looked up through the activity's view hierarchy rather than getView(),
        // which works because the fragment's layout is already part of the window by
        // onActivityCreated.
        optOutAnalytics = (Button) getLifecycleActivity().findViewById(R.id.opt_out_analytics);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A missing key reads as false, so a user who never opted out keeps an active button.
        boolean disableAnalytics = preferences.getBoolean("opt_out_analytics", false);

        if(disableAnalytics) {
            optOutAnalytics.setEnabled(false);
            optOutAnalytics.setText(R.string.analytics_disabled);
        }

        // The listener is registered even when the button was just disabled; a disabled button
        // delivers no clicks, so it only matters while analytics are still on.
        optOutAnalytics.setOnClickListener(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onClick(View v)
    {
        // Only the opt-out button is handled; clicks from any other view passed to this listener
        // are ignored.
        if(v.getId() == R.id.opt_out_analytics) {
            optOutAnalytics();
        }
    }

    private void optOutAnalytics()
    {
        new AlertDialog.Builder(getLifecycleActivity())
                .setTitle(getString(R.string.opt_out_analytics_title))
                .setMessage(getString(R.string.opt_out_analytics_message))
                .setPositiveButton(getString(R.string.opt_out_analytics_ja), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The button is updated before the preference write, so it shows the new
                        // state immediately even though the write below is asynchronous.
                        optOutAnalytics.setEnabled(false);
                        optOutAnalytics.setText(R.string.analytics_disabled);

                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("opt_out_analytics", true);
                        // apply() returns at once and persists in the background, unlike commit(),
                        // which would block the UI thread until the write finishes.
                        editor.apply();
                    }
                })
                .setNegativeButton(getString(R.string.opt_out_analytics_nein), new DialogInterface.OnClickListener()
                {
                    // Declining only closes the dialog, which AlertDialog does on any button
                    // press; the button and the preference stay unchanged.
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                })
                .show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.legal_fragment, container, false);
    }
}
