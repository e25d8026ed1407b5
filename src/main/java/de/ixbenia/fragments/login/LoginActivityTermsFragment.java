/*
 * Shows a terms page whose title and page kind come from LoginActivity's getTermsTitle and
 * getTermsFile. The title gets the asset font, and a WebView loads a page from the server_url
 * string resource. The path is chosen by the device language: de, en and nl have their own paths,
 * and any other language uses a path with no language segment. A file value of "terms" selects the
 * terms of use, and any other value selects the privacy page.
 */
package de.ixbenia.fragments.login;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import de.ixbenia.R;
import de.ixbenia.activities.LoginActivity;
import de.ixbenia.fragments.BaseFragment;

public class LoginActivityTermsFragment extends BaseFragment {
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		LoginActivity _activity = (LoginActivity) mActivity;

		String title = _activity.getTermsTitle();
		final String file = _activity.getTermsFile();
		
		TextView titleTextView = (TextView) getView().findViewById(R.id.title);
		titleTextView.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "pacifico.ttf"));
		titleTextView.setText(title);
		
		// Looked up in the activity's whole view hierarchy rather than this fragment's view, so
		// the id must be unique there.
		WebView contentTextView = (WebView) mActivity.findViewById(R.id.content);
		
		// Pick the terms page matching the device language.
		String localeLanguage = this.getResources().getConfiguration().locale.getLanguage();
		switch(localeLanguage) {
		case "de":
			if(file.equals("terms")) {
				contentTextView.loadUrl(this.getResources().getString(R.string.server_url) + "/pages/display/de/nutzungsbedingungen");
			} else {
				contentTextView.loadUrl(this.getResources().getString(R.string.server_url) + "/pages/display/de/datenschutz");
			}
			break;
		case "en":
			if(file.equals("terms")) {
				contentTextView.loadUrl(this.getResources().getString(R.string.server_url) + "/pages/display/en/terms");
			} else {
				contentTextView.loadUrl(this.getResources().getString(R.string.server_url) + "/pages/display/en/privacy");
			}
			break;
		case "nl":
			if(file.equals("terms")) {
				contentTextView.loadUrl(this.getResources().getString(R.string.server_url) + "/pages/display/nl/gebruikersvoorwaarden");
			} else {
				contentTextView.loadUrl(this.getResources().getString(R.string.server_url) + "/pages/display/nl/privacy");
			}
			break;
		default:
			if(file.equals("terms")) {
				contentTextView.loadUrl(this.getResources().getString(R.string.server_url) + "/pages/display/nutzungsbedingungen");
			} else {
				contentTextView.loadUrl(this.getResources().getString(R.string.server_url) + "/pages/display/datenschutz");
			}
			break;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.login_activity_terms_fragment, container, false);
	}
}
