/*
 * Runs the second registration step, which takes a first and last name plus an optional profile
 * photo. The photo button starts the image picker. onActivityResult then drives a pick-then-crop
 * sequence and stores the cropped file's path in mProfileImagePath. signup() checks the names,
 * builds a Profile and a Preferences object, and passes them to UserManager.register with the
 * pending user and the photo path. The reply Handler shows either an activation notice, whose Ok
 * button calls logout(), or a failure alert.
 */
package de.ixbenia.fragments.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.theartofdev.edmodo.cropper.CropImage;

import de.ixbenia.R;
import de.ixbenia.IxbeNia;
import de.ixbenia.activities.LoginActivity;
import de.ixbenia.fragments.BaseFragment;
import de.ixbenia.model.manager.UserManager;
import de.ixbenia.model.user.Preferences;
import de.ixbenia.model.user.Profile;
import de.ixbenia.model.user.User;
import de.ixbenia.utils.ActivityCaller;
import de.ixbenia.utils.ImageUtils;
import de.ixbenia.utils.Utils;
import de.ixbenia.views.ExtendedAlertDialog;

import java.io.File;
import java.io.IOException;

public class LoginActivityRegisterDetailFragment extends BaseFragment implements View.OnClickListener {

    private final String TAG = "LoginActRegisDetailFrag";
    private Button mSetProfilePhotoButton;
    private ImageView mProfilePhoto;
    private EditText mFirstName;
    private EditText mLastName;
    private Button mSignupButton;
    /**
     * Stays null until a crop succeeds; it is reset whenever a new photo is chosen, and it is
     * passed to register as is.
     */
    private String mProfileImagePath;
    /**
     * Request codes for the picker and crop steps; CROP_PICTURE is also compared with
     * ImageUtils.CURRENT_RESULT_CODE when a crop result arrives.
     */
    private static final int SELECT_PICTURE = 1;
    private static final int CROP_PICTURE = 2;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TextView title = (TextView) getView().findViewById(R.id.registerfragment_title);

        Typeface tf = Typeface.createFromAsset(mActivity.getAssets(), "pacifico.ttf");

        title.setTypeface(tf);

        mSetProfilePhotoButton = (Button) getView().findViewById(R.id.register_set_profile_image_btn);
        mSetProfilePhotoButton.setOnClickListener(this);

        mProfilePhoto = (ImageView) getView().findViewById(R.id.register_profile_image);

        mFirstName = (EditText) getView().findViewById(R.id.registerfragment_first_name);
        mLastName = (EditText) getView().findViewById(R.id.registerfragment_last_name);
        mSignupButton = (Button) getView().findViewById(R.id.registerfragment_signup_button);
        mSignupButton.setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_activity_register_detail_fragment, container, false);
    }


    @Override
    public void onClick(View v) {
        LoginActivity activity = (LoginActivity) mActivity;

        InputMethodManager inputManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Closes the keyboard before either action, using the first-name field's window token.
        inputManager.hideSoftInputFromWindow(mFirstName.getWindowToken(), 0);

        switch (v.getId()) {
            case R.id.register_set_profile_image_btn:
                try {
                    // A failure to open the picker is only printed, and the screen stays
                    // unchanged.
                    chooseProfilePhoto();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.registerfragment_signup_button:
                signup();
                break;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void signup() {
        String firstName = mFirstName.getText().toString().trim();
        String lastName = mLastName.getText().toString().trim();

        // Both names are trimmed first, so a name made only of spaces counts as empty. The alert's
        // Ok listener does nothing beyond closing it.
        if (firstName.length() == 0 || lastName.length() == 0) {
            ExtendedAlertDialog.alert(getLifecycleActivity(), mActivity.getString(R.string.enter_your_name), null, new ExtendedAlertDialog.Button("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }), null);
        } else {
            // The account data comes from UserManager, and only the new Profile and Preferences
            // are filled in here.
            User user = UserManager.getUserForRegistration();
            Profile profile = new Profile();
            Preferences preferences = new Preferences();
            profile.setFirstName(firstName);
            profile.setLastName(lastName);
            // New profiles are set to be findable by search.
            preferences.setCouldBeFoundBySearch(true);

            // On 200, the activation notice is shown, and logout() runs only when the user presses
            // Ok. On 400, an error is shown. Other codes do nothing, and any exception while
            // showing an alert is logged.
            Handler h = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {

                    try {
                        switch (msg.what) {
                            case 200:
                                ExtendedAlertDialog.alert(mActivity, mActivity.getString(R.string.alert_dialog_title_information), mActivity.getString(R.string.link_sent_activate_your_account), new ExtendedAlertDialog.Button("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        logout();
                                    }
                                }), null);
                                break;
                            case 400:
                                ExtendedAlertDialog.alert(mActivity, mActivity.getString(R.string.alert_dialog_error_title), mActivity.getString(R.string.profile_could_not_be_created), null, null);
                                break;
                        }
                    } catch (Exception E) {
                        Log.e(TAG, E.toString());
                    }

                    return true;
                }
            });

            // When isConnected() is false, no request is sent and no message ever reaches the
            // Handler, so the tap has no visible effect.
            if (IxbeNia.isConnected() == true) {
                UserManager.register(user, profile, preferences, mProfileImagePath, h);
            }

        }
    }

    private void chooseProfilePhoto() throws IOException {
        // Clearing the path first means a cancelled or failed pick leaves no photo path for
        // registration.
        mProfileImagePath = null;
        ImageUtils.showImagePickerActivity(new ActivityCaller(this), SELECT_PICTURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancel for any request code returns at once, before the super call at the end.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            case SELECT_PICTURE: {
                // After the picker, the crop screen starts directly with CROP_PICTURE.
                ImageUtils.showCropActivity(new ActivityCaller(this), CROP_PICTURE);
                break;
            }
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE: {
                // result of the crop screen
                if (ImageUtils.CURRENT_RESULT_CODE != CROP_PICTURE) {
                    break;
                }
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode != Activity.RESULT_OK) {
                    break;
                }
                Uri path = result.getUri();
                // The temp file is deleted before the cropped file is checked; the cropped file is
                // looked up through the result URI's path.
                ImageUtils.deleteTempFile();
                File file = new File(path.getPath());
                // If the cropped file is missing, the path stays null and an apology alert is
                // shown.
                if (!file.exists()) {
                    ExtendedAlertDialog.alert(mActivity, mActivity.getString(R.string.alert_dialog_sorry_title), mActivity.getString(R.string.photo_could_not_be_selected), null, null);
                    break;
                }
                mProfileImagePath = file.getAbsolutePath();
                // The full file is decoded into a bitmap for the preview, while the path is what
                // registration uploads.
                Bitmap myBitmap = BitmapFactory.decodeFile(mProfileImagePath);
                mProfilePhoto.setImageBitmap(myBitmap);
                break;
            }
            case CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE:{
                if (resultCode == Activity.RESULT_OK) {
                    // The picked URI is stored in the shared static ImageUtils.CURRENT_URI before
                    // the crop step starts.
                    ImageUtils.CURRENT_URI = CropImage.getPickImageResultUri(getContext(), data);
                    ImageUtils.showCropActivity(new ActivityCaller(this), CROP_PICTURE);
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void logout(){
        // The stored sync date is reset to the value from Utils.get2012() before leaving.
        de.ixbenia.utils.Preferences.setSyncDate(Utils.get2012());
        Intent loginActivity = new Intent(mActivity, LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK discards the current task, so the user cannot go back
        // into registration.
        loginActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mActivity.startActivity(loginActivity);
        mActivity.overridePendingTransition(R.anim.fade_out, R.anim.fade_in);

        // The user is logged out through UserManager only after the login screen has already been
        // started.
        UserManager.logout(mActivity, false);
    }
}
