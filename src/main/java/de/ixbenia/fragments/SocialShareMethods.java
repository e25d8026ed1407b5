/*
 * Static helpers around the current Facebook access token: one tests whether the token carries a
 * permission, the other copies the current profile id and token into the current user. The user is
 * saved each time either value differs.
 */
package de.ixbenia.fragments;

import android.app.Activity;
import android.util.Log;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.Profile;

import de.ixbenia.model.manager.UserManager;
import de.ixbenia.model.user.User;

public class SocialShareMethods
{
    private static final String TAG = "SocialShareMethods";

    /**
     * Both checks need a current user and a profile. The id check parses the profile id to a long
     * before comparing. A user whose id and token both changed is saved twice, once per mismatch,
     * each through UserManager.updateUser(null).
     */
    private static void isAccessTokenValid( final Activity activity,
                                            final CheckBox mShareCheckBoxFB,
                                            final Fragment fragment )
    {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        Profile profile = Profile.getCurrentProfile();
        User currentUser = UserManager.getCurrentUser();
        if( currentUser != null && profile != null
                && Long.parseLong( profile.getId() ) != currentUser.getFacebookId() )
        {
            currentUser.setFacebookId( Long.parseLong( profile.getId() ) );
            UserManager.updateUser( null );
            Log.v( TAG, "update user" );
        }
        if( currentUser != null && profile != null
                && !accessToken.getToken().equals( currentUser.getFacebookAccessToken() ) )
        {
            currentUser.setFacebookAccessToken( accessToken.getToken() );
            UserManager.updateUser( null );
            Log.v( TAG, "update user2" );
        }
    }

    /**
     * Public entry point; it passes only the activity and fills the other two arguments with null.
     */
    public static void isAccessTokenValid( final Activity activity )
    {
        isAccessTokenValid( activity,
                            null,
                            null );
    }

    public static boolean hasFBPublishPermission( String permission )
    {
        // No current token means no login, so no permission; this also keeps the next line from
        // calling getPermissions on null.
        if( AccessToken.getCurrentAccessToken() == null )
        {
            return false;
        }
        return AccessToken.getCurrentAccessToken().getPermissions().contains( permission );
    }

}
