/*
 * First registration step: the user enters an email address and password, and the next button is
 * enabled only while the terms checkbox is ticked. Pressing next opens a permission dialog. Its
 * submit button records a preference flag and then runs register(), which validates the input and
 * asks UserManager to check the address. The reply comes back as a Message on a Handler and leads
 * to the timeline, the registration detail fragment or an alert. A slide-up terms panel with a
 * dimming overlay is also managed here. mTermsContainerVisible tracks whether it is shown, and
 * onPause hides it.
 */
package de.ixbenia.fragments.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.ixbenia.R;
import de.ixbenia.activities.LoginActivity;
import de.ixbenia.fragments.BaseFragment;
import de.ixbenia.model.manager.UserManager;
import de.ixbenia.utils.Utils;
import de.ixbenia.views.ExtendedAlertDialog;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class LoginActivityRegisterFragment extends BaseFragment implements View.OnClickListener {

	private final String TAG = "RegisterFragment";
	
	/**
	 * Patterns.EMAIL_ADDRESS must match the whole trimmed input in checkEmail, not just a part of
	 * it.
	 */
	private final Pattern EMAIL_ADDRESS_PATTERN = Patterns.EMAIL_ADDRESS;

	private Button mLoginButton;
	private EditText mEmailAddress;
	private EditText mPassword;
    
    private TextView mShowTermsText;
    private Button mHideTermsContainerButton;
    private Button mShowTermsOfUseButton;
    private Button mShowTermsOfPrivacyButton;
    private RelativeLayout mTermsContainer;
    private View mOverlay;
    private CheckBox termsCheckbox;

    /**
     * Set at the start of each show or hide animation, not at its end. The onClick guards
     * therefore ignore repeated taps while a slide is still running.
     */
    private boolean mTermsContainerVisible = false;
	
	/**
	 * Reused buffer for getLocationInWindow, which fills it as [x, y]. Only the y value is read.
	 */
	private int[] mLocation = new int[2];
	
	public LoginActivityRegisterFragment(){
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		TextView appName = (TextView) getView().findViewById(R.id.registerfragment_title);
		appName.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "pacifico.ttf"));
		
		mLoginButton = (Button) getView().findViewById(R.id.registerfragment_next_button);
		mLoginButton.setOnClickListener(this);
		
		mEmailAddress = (EditText) getView().findViewById(R.id.registerfragment_email);
        mPassword = (EditText) getView().findViewById(R.id.registerfragment_password);
        mShowTermsText = (TextView) getView().findViewById(R.id.register_show_terms);
        mShowTermsText.setOnClickListener(this);
        mHideTermsContainerButton = (Button) getView().findViewById(R.id.show_terms_cancel_button);
        mHideTermsContainerButton.setOnClickListener(this);
        mShowTermsOfUseButton = (Button) getView().findViewById(R.id.show_terms_of_use_button);
        mShowTermsOfUseButton.setOnClickListener(this);
        mShowTermsOfPrivacyButton = (Button) getView().findViewById(R.id.show_terms_of_privacy_button);
        mShowTermsOfPrivacyButton.setOnClickListener(this);
        mOverlay = getView().findViewById(R.id.terms_overlay);
        mOverlay.setOnClickListener(this);
        termsCheckbox = (CheckBox) getView().findViewById(R.id.acceptTermsCheckBox);
        // Registration is gated on the checkbox: unticking it disables the next button again.
        termsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mLoginButton.setEnabled(isChecked);
            }
        });

        mTermsContainer = (RelativeLayout) getView().findViewById(R.id.terms_container);
        // The listener is never removed, so initTermsContainer runs again on every global layout
        // pass and pushes the panel back below the root view each time.
        mTermsContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				initTermsContainer();
			}
		});
	}
	
	/**
	 * Moves the terms panel off-screen. A zero-duration translate jumps from the panel's window y
	 * to the root height, and the end callback then lays the panel out from the root's bottom edge
	 * downward. For example, with a root height of 1000 and a panel height of 300, the panel ends
	 * up at top 1000 and bottom 1300. Nothing happens if the fragment has no view yet.
	 */
	private void initTermsContainer() {
		mTermsContainer.getLocationInWindow(mLocation);
		final View root = getView();
		if(root != null) {
			TranslateAnimation initialTransition = new TranslateAnimation(0, 0, mLocation[1],
					root.getHeight());
			initialTransition.setDuration(0);
			initialTransition.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					mTermsContainer.layout(mTermsContainer.getLeft(), root.getHeight(),
							            mTermsContainer.getRight(), root.getHeight()+mTermsContainer.getHeight());
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			mTermsContainer.startAnimation(initialTransition);
		}
	}

	/**
	 * Slides the panel up by its own height and fades the overlay in. With a height of 300 and a
	 * top of 1000, distance is -300 and the panel ends at top 700.
	 */
	private void showTermsContainer() {
		final int distance = -mTermsContainer.getHeight();
		TranslateAnimation anim = new TranslateAnimation(0, 0, 0, distance);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setDuration(200);
		// With fill disabled, the view would snap back when the animation ends. onAnimationEnd
		// therefore clears the animation and shifts the real layout by the same distance so the
		// new position sticks.
		anim.setFillEnabled(false);
		mTermsContainerVisible = true;
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
            public void onAnimationEnd(Animation animation) {
				mTermsContainer.clearAnimation();
                mTermsContainer.layout(mTermsContainer.getLeft(),
                		mTermsContainer.getTop() + distance,
                		mTermsContainer.getRight(),
                		mTermsContainer.getBottom() + distance);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
		// Made visible before the animation starts, because hideTermsContainer leaves it
		// INVISIBLE.
		mTermsContainer.setVisibility(View.VISIBLE);
		mTermsContainer.startAnimation(anim);
		
		AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 0.3f);
		alphaAnim.setDuration(200);
		// Fill-after keeps the overlay dimmed at alpha 0.3 for as long as the panel is open.
		alphaAnim.setFillAfter(true);
		mOverlay.setVisibility(View.VISIBLE);
		mOverlay.startAnimation(alphaAnim);
	}

	/**
	 * Mirror of showTermsContainer: it slides the panel down by its height, with acceleration
	 * instead of deceleration. Once the slide ends, it lays the panel out at its new position and
	 * hides it.
	 */
	private void hideTermsContainer() {
		final int distance = mTermsContainer.getHeight();
		TranslateAnimation anim = new TranslateAnimation(0, 0, 0, distance);
		anim.setInterpolator(new AccelerateInterpolator());
		anim.setDuration(200);
		anim.setFillEnabled(false);
		mTermsContainerVisible = false;
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				mTermsContainer.clearAnimation();
                mTermsContainer.layout(mTermsContainer.getLeft(), 
                		mTermsContainer.getTop() + distance,
                		mTermsContainer.getRight(),
                        mTermsContainer.getBottom() + distance);
                mTermsContainer.setVisibility(View.INVISIBLE);
			}

			@Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
		// Visibility is forced on so the downward slide can be seen even if the panel was hidden
		// some other way.
		mTermsContainer.setVisibility(View.VISIBLE);
		mTermsContainer.startAnimation(anim);
		
		AlphaAnimation alphaAnim = new AlphaAnimation(0.3f, 0.0f);
		alphaAnim.setDuration(200);
		// No fill here. The overlay is made INVISIBLE in onAnimationEnd, so it stops catching
		// clicks once it has faded.
		alphaAnim.setFillAfter(false);
		alphaAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
            public void onAnimationEnd(Animation animation) {
				mOverlay.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
		mOverlay.startAnimation(alphaAnim);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.login_activity_register_fragment, container, false);
	}

	@Override
	public void onClick(View view) {
        // The cast runs on every click, so this fragment may only be attached to a LoginActivity.
        LoginActivity _activity = (LoginActivity) mActivity;
		switch (view.getId()) {
            case R.id.registerfragment_next_button:
                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard before the dialog covers the form.
                imm.hideSoftInputFromWindow(mEmailAddress.getWindowToken(), 0);

                // Uses the activity's private preferences, keyed by the activity, rather than the
                // app-wide default preferences.
                SharedPreferences preferences = getLifecycleActivity().getPreferences(Context.MODE_PRIVATE);

                AlertDialog contactDialog = new AlertDialog.Builder(getContext()).create();
                View uploadsView = getLayoutInflater().inflate(R.layout.upload_permission_dialog, null);
                Button submitButton = uploadsView.findViewById(R.id.buttonSubmit);
                Button cancelAlterDialog = uploadsView.findViewById(R.id.cancel_button);
                // Cancel only closes the dialog. No flag is written and register() is not called.
                cancelAlterDialog.setOnClickListener((view2) -> {
                    contactDialog.dismiss();
                });

                submitButton.setOnClickListener((view2) -> {
                    // The flag is written before register() runs, so it is stored even if
                    // validation then fails.
                    preferences.edit().putBoolean("contactPermissionShownRegister", true).apply();
                    register();
                    contactDialog.dismiss();
                });

                contactDialog.setView(uploadsView);
                contactDialog.show();

                break;
            case R.id.register_show_terms:
                if(!mTermsContainerVisible) {
                	showTermsContainer();
                }
                break;
            case R.id.terms_overlay:
            	if(mTermsContainerVisible) {
            		hideTermsContainer();
            	}
            	break;
            case R.id.show_terms_cancel_button:
            	if(mTermsContainerVisible) {
            		hideTermsContainer();
            	}
            	break;
            case R.id.show_terms_of_use_button:
            	_activity.showTermsFragment(LoginActivity.TERMS_OF_USE);
            	break;
            case R.id.show_terms_of_privacy_button:
            	_activity.showTermsFragment(LoginActivity.TERMS_OF_PRIVACY);
            	break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Hides an open terms panel so the fragment does not resume with the overlay still shown.
		if(mTermsContainerVisible) {
			hideTermsContainer();
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	/**
	 * Validates the form and starts the email check. The email is trimmed, while the password is
	 * hashed with Utils.SHA1 before any check, so even an empty password gets hashed. The checks
	 * run in order: checkEmail (which shows its own alert), an empty password, then a password
	 * shorter than 4 characters. The length is taken from the raw, untrimmed text, so "abc" is too
	 * short and "abcd" is sent. Hashing exceptions are only logged, and no alert is shown.
	 */
	private void register() {
		final String emailAddress = mEmailAddress.getText().toString().trim();
		try {
			final String password = Utils.SHA1(mPassword.getText().toString());
			final LoginActivity _activity = (LoginActivity) mActivity;
			
			// The Handler(Callback) constructor binds to the looper of the calling thread, which
			// is the UI thread here because register() is reached from a click. msg.what carries
			// the HTTP-style status and msg.obj the JSON response body.
			Handler checkEmailHandler = new Handler(new Handler.Callback() {

				@Override
				public boolean handleMessage(Message msg) {
					// Re-enabled first, so every reply unlocks the button again, including unknown
					// statuses and failed parsing.
					mLoginButton.setEnabled(true);
					JSONObject obj = (JSONObject) msg.obj;
					try {
						switch (msg.what) {
						case 200:
							// if all goes fine, go on to the timeline activity
							_activity.showTimeLineActivity();
							break;
						case 400:
							// A 400 reply must carry an "Error" object with an int "code".
							// Otherwise the JSONException is caught below and only logged.
							JSONObject error = obj.getJSONObject("Error");
							switch (error.getInt("code")) {
							// Code 1100 is the only branch that continues registration: it stores
							// the trimmed email and the hashed password in UserManager and then
							// moves to step 2. Any code other than 1100, 1101 or 1102 does
							// nothing.
							case 1100:
								// save user auth data
								UserManager.initUserForRegistration(emailAddress, password);
								// go on with step 2
								_activity.showFragment(R.layout.login_activity_register_detail_fragment);
								break;
							case 1101:
								ExtendedAlertDialog.alert(_activity, _activity.getString(R.string.alert_dialog_error_title), _activity.getString(R.string.entered_user_data_invalid_try_again), null, null);
								break;
							case 1102:
								ExtendedAlertDialog.alert(mActivity,R.string.alert_dialog_error_title, R.string.network_error_1102, null, null);
								break;
							}
							break;
						}
					} catch (Exception ex) {
						Log.e(TAG, ex.toString());
					}
					
					// Returning true tells the Handler that the message was consumed.
					return true;
				}
			});
			
			if(checkEmail(emailAddress)){
				if(mPassword.getText().length() == 0){
					ExtendedAlertDialog.alert(_activity, _activity.getString(R.string.alert_dialog_title_information), _activity.getString(R.string.enter_a_password), null, null);
					
				} else if(mPassword.getText().length() < 4) {
					ExtendedAlertDialog.alert(_activity, _activity.getString(R.string.alert_dialog_title_information), _activity.getString(R.string.password_too_short), null, null);
					
				} else {			
					// then check email; "Weiter" stays disabled until the answer
					mLoginButton.setEnabled(false);
					// The hashed password is sent along with the address, and checkEmailHandler
					// receives the reply.
					UserManager.checkEmailForRegister(emailAddress, password, checkEmailHandler);
				}				
			}
		} catch (NoSuchAlgorithmException ex) {
			Log.e(TAG, ex.toString());
		} catch (UnsupportedEncodingException ex) {
			Log.e(TAG, ex.toString());
		}
	}
	
	/**
	 * Returns true only when the address matches the pattern. On failure it shows one of two
	 * alerts, one for an empty address and one for a malformed address, so the caller shows
	 * nothing further.
	 */
	private boolean checkEmail(String emailAddress) {
		if (emailAddress.length() == 0) {
			ExtendedAlertDialog.alert(mActivity, mActivity.getString(R.string.alert_dialog_title_information), mActivity.getString(R.string.enter_email_address), null, null);
			return false;
		}
		
		if(EMAIL_ADDRESS_PATTERN.matcher(emailAddress).matches()){
			return true;
		} else {
			ExtendedAlertDialog.alert(mActivity, mActivity.getString(R.string.alert_dialog_title_information), mActivity.getString(R.string.check_your_email_address), null, null);
			return false;
		}
	}
}
