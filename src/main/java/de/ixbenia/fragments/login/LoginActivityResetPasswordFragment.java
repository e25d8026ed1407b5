/*
 * Password reset screen with a single email field. Tapping the reset button hides the keyboard and
 * calls resetPassword. That method checks the trimmed address against Patterns.EMAIL_ADDRESS,
 * shows an alert if it fails, and otherwise passes it to UserManager.resetPassword. The reply
 * arrives on a Handler: status 200 shows a confirmation and returns to the email login fragment,
 * and status 400 maps the JSON error code to an alert.
 */
package de.ixbenia.fragments.login;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.ixbenia.R;
import de.ixbenia.activities.LoginActivity;
import de.ixbenia.fragments.BaseFragment;
import de.ixbenia.model.manager.UserManager;
import de.ixbenia.views.ExtendedAlertDialog;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class LoginActivityResetPasswordFragment extends BaseFragment implements View.OnClickListener {

	private final String TAG = "ResetPasswordFragment";
	
	private final Pattern EMAIL_ADDRESS_PATTERN = Patterns.EMAIL_ADDRESS;
	
	private Button mResetButton;
	private EditText mEmailAddress;

	public LoginActivityResetPasswordFragment(){
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		TextView appName = (TextView) getView().findViewById(R.id.loginwithemailfragment_title);
		appName.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "pacifico.ttf"));
		
		mEmailAddress = (EditText) getView().findViewById(R.id.resetpasswordfragment_email);

		mResetButton = (Button) getView().findViewById(R.id.loginwithemailfragment_reset_password_button);
		mResetButton.setOnClickListener(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.login_activity_reset_password_fragment, container, false);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.loginwithemailfragment_reset_password_button:
			InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEmailAddress.getWindowToken(), 0);
			
			resetPassword();
			break;
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * The email is trimmed before validation. An empty field fails the pattern and gets the same
	 * "invalid" alert as a malformed address.
	 */
	private void resetPassword(){
		final String emailAddress = mEmailAddress.getText().toString().trim();
		
		// Bound to the calling (UI) thread's looper. Statuses other than 200 and 400, and 400
		// codes other than 1000, 1001 and 1100, show nothing.
		Handler handler = new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				try {
					switch (msg.what) {
					case 200:
						ExtendedAlertDialog.alert(mActivity, mActivity.getString(R.string.alert_dialog_title_information), mActivity.getString(R.string.link_sent_reset_your_password), null, null);
						// go back to the login fragment
						((LoginActivity) mActivity).showFragment(R.layout.f_login_activity_email);
						break;
					case 400:
						// The body is only parsed for 400. A missing "Error" object or "code"
						// throws and ends up in the log only.
						JSONObject response = (JSONObject) msg.obj;
						JSONObject error = response.getJSONObject("Error");
						switch (error.getInt("code")) {
						case 1001:
							ExtendedAlertDialog.alert(mActivity, mActivity.getString(R.string.alert_dialog_error_title), mActivity.getString(R.string.error_occurs_try_again), null, null);
							break;
						case 1000:
							ExtendedAlertDialog.alert(mActivity, mActivity.getString(R.string.alert_dialog_error_title), mActivity.getString(R.string.your_entry_is_invalid), null, null);
							break;
						case 1100:
							ExtendedAlertDialog.alert(mActivity, mActivity.getString(R.string.alert_dialog_error_title), mActivity.getString(R.string.network_error_1101), null, null);
							break;
						}
						break;
					}
				} catch (Exception ex) {
					Log.e(TAG, ex.toString());
				}
				
				return true;
			}
		});
		
		if(checkEmail(emailAddress)) {
			UserManager.resetPassword(emailAddress, handler);
		} else {
			ExtendedAlertDialog.alert(mActivity, mActivity.getString(R.string.alert_dialog_title_information), mActivity.getString(R.string.email_is_invalid), null, null);
		}
	}
	
	/**
	 * Unlike the register fragment's version, this check shows no alert; resetPassword does that
	 * itself.
	 */
	private boolean checkEmail(String emailAddress) {
		return EMAIL_ADDRESS_PATTERN.matcher(emailAddress).matches();
	}
}
