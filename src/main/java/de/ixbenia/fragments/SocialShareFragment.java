/*
 * A settings panel with two check boxes: one chooses between public and private sharing, and the
 * other turns on Facebook sharing. The public box updates the status text and gates the Facebook
 * box. Turning the public box off also forces the Facebook box off and disables it. Checking the
 * Facebook box starts a Facebook login that asks for the publish permission when the current token
 * lacks it. Otherwise it goes straight to SocialShareMethods.isAccessTokenValid, which copies the
 * token and profile id into the current user. The login result returns through onActivityResult,
 * which must hand it to the same callbackManager the login callback was registered on.
 */
package de.ixbenia.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import de.ixbenia.R;

import java.util.Arrays;

public class SocialShareFragment
    extends Fragment
{
    private static final String TAG            = "SocialShareFragment";
    /**
     * The same string is requested at login and checked by hasFBPublishPermission, so the check
     * tests exactly what was asked for.
     */
    private static final String FB_PERMISSION  = "publish_actions";

    /**
     * Created in onCreateView, so it is null until the view exists. The login callback is
     * registered on it, and onActivityResult feeds it, so both must see this one instance.
     */
    private CallbackManager     callbackManager;
    /**
     * Holds this fragment so the anonymous listener can pass it to logInWithPublishPermissions;
     * inside the listener, `this` would be the listener itself.
     */
    private Fragment            fragment;

    // Views
    private CheckBox            mShareCheckBoxPublic;
    private CheckBox            mShareCheckBoxFB;
    private TextView            mShareStatusTextView;


    @Override
    public View onCreateView( LayoutInflater inflater,
                              final ViewGroup container,
                              Bundle savedInstanceState )
    {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate( R.layout.social_share_fragment,
                                          container,
                                          false );

        // Fields and listeners are set only when inflation returned a view; otherwise null is
        // returned and the getters keep returning null.
        if( rootView != null )
        {
            fragment = this;
            // A fresh manager is made each time the view is created, replacing any earlier one.
            callbackManager = CallbackManager.Factory.create();

            // Views
            mShareCheckBoxPublic = (CheckBox) rootView.findViewById( R.id.social_share_fragment_share_check_box_public );
            mShareCheckBoxFB = (CheckBox) rootView.findViewById( R.id.social_share_fragment_share_check_box_fb );
            mShareStatusTextView = (TextView) rootView.findViewById( R.id.social_share_fragment_share_status_text_view );

            // set checked change listener to facebook button
            mShareCheckBoxFB.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged( CompoundButton buttonView,
                                              boolean isChecked )
                {
                    // Unchecking does nothing here, so the token and the user data stay as they
                    // were.
                    if( isChecked )
                    {
                        // With no current token, hasFBPublishPermission returns false, so this
                        // path also covers a user who was never logged in.
                        if( !SocialShareMethods.hasFBPublishPermission( FB_PERMISSION ) )
                        {
                            // login
                            // register callback
                            LoginManager.getInstance().registerCallback( callbackManager,
                                                                         new FacebookCallback<LoginResult>()
                                                                         {
                                                                             @Override
                                                                             public void onSuccess( LoginResult loginResult )
                                                                             {
                                                                                 // On success the new token is the current one, and
                                                                                 // the call below reads it to update the user.
                                                                                 Log.v( "FBLOGIN",
                                                                                        "login fb on success: "
                                                                                                + loginResult.getAccessToken() );
                                                                                 // save current
                                                                                 // token to
                                                                                 // UserManager
                                                                                 SocialShareMethods.isAccessTokenValid( getActivity() );
                                                                             }

                                                                             @Override
                                                                             public void onCancel()
                                                                             {
                                                                                 // Cancel and error are only logged; the check box
                                                                                 // stays checked even though no permission was
                                                                                 // granted.
                                                                                 Log.v( TAG,
                                                                                        "login fb on cancel" );
                                                                             }

                                                                             @Override
                                                                             public void onError( FacebookException exception )
                                                                             {
                                                                                 Log.v( TAG,
                                                                                        "login fb on error: "
                                                                                                + exception.getMessage() );
                                                                             }
                                                                         } );
                            // log in with publish permissions
                            LoginManager.getInstance().logInWithPublishPermissions( fragment,
                                                                                    Arrays.asList( FB_PERMISSION ) );

                        }
                        else
                        {
                            // The permission is already granted, so no login is needed; only the
                            // user's stored id and token are synced.
                            SocialShareMethods.isAccessTokenValid( getActivity() );
                        }
                    }
                }
            } );

            // set checked change listener shared public
            mShareCheckBoxPublic.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged( CompoundButton private_button,
                                              boolean isChecked )
                {
                    // set status text
                    if( isChecked )
                    {
                        // Public sharing: white status text, and the Facebook box becomes usable.
                        mShareStatusTextView.setText( getResources().getString( R.string.shared_public ) );
                        mShareCheckBoxFB.setEnabled( true );
                        mShareStatusTextView.setTextColor( Color.WHITE );
                    }
                    else
                    {
                        mShareStatusTextView.setText( getResources().getString( R.string.shared_private ) );
                        mShareCheckBoxFB.setEnabled( false );
                        // setChecked(false) fires the Facebook listener with isChecked false,
                        // which does nothing. So turning sharing private never starts a login.
                        mShareCheckBoxFB.setChecked( false );
                        mShareStatusTextView.setTextColor( getResources().getColor( R.color.yellow_button_background ) );
                    }
                }
            } );
        }

        return rootView;
    }

    @Override
    public void onActivityResult( int requestCode,
                                  int resultCode,
                                  Intent data )
    {
        super.onActivityResult( requestCode,
                                resultCode,
                                data );
        // Without this forwarding the FacebookCallback registered above would never receive the
        // login result.
        callbackManager.onActivityResult( requestCode,
                                          resultCode,
                                          data );
    }

    /**
     * Returns null before onCreateView has inflated the layout.
     */
    public CheckBox getShareCheckBoxPublic()
    {
        return mShareCheckBoxPublic;
    }

    public CheckBox getShareCheckBoxFB()
    {
        return mShareCheckBoxFB;
    }

}
