/*
 * Pushes local changes to the server and pulls updates in a fixed order, but only when the device
 * is online and a user is signed in. sync runs the timeline, profile, horse, route and point steps
 * one after another. The profile step first copies the push token stored by the messaging service
 * and clears expired premium status, and a successful profile upload triggers a purchase restore.
 */
package de.ixbenia.services;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import de.ixbenia.IxbeNia;
import de.ixbenia.model.manager.HorseManager;
import de.ixbenia.model.manager.PoiManager;
import de.ixbenia.model.manager.RouteManager;
import de.ixbenia.model.manager.TimelineManager;
import de.ixbenia.model.manager.UserManager;
import de.ixbenia.model.user.User;
import de.ixbenia.utils.Billing;

import java.net.HttpURLConnection;
import java.util.Date;

/**
 * Service to sync with Server
 */
public class BackgroundSyncService {
    private static final String TAG = "BackgroundSyncService";

    public static void sync() {
        if (!IxbeNia.isConnected()) {
            return;
        }

        // With no signed-in user there is nothing to sync, so no manager is called.
        User user = UserManager.getCurrentUser();
        if (user == null) {
            return;
        }

        // 1. Sync timeline entries
        Log.d(TAG, "1. Sync timeline entries");
        TimelineManager.sync();

        // 2. Sync user profile with server
        Log.d(TAG, "2. Sync user profile");
        // The "fcmtoken" key is written by MyFirebaseMessagingService.onNewToken. It is copied
        // into the user's preferences only when non-empty and different, so an unchanged token
        // leaves the profile as it is.
        String registrationId = IxbeNia.getPreferences().getString("fcmtoken", "");
        if (registrationId != null && !registrationId.equals("") && !registrationId.equals(user.getPreferences().getGCMRegistrationId())) {
            user.getPreferences().setGCMRegistrationId(registrationId);
        }

        checkPremium(user);
        // The Handler attaches to the calling thread's Looper, so sync must run on a thread that
        // has one. The callback restores purchases only when the server answers HTTP 200.
        UserManager.updateUser(new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                Billing.getInstance().restorePurchases(null);
                return true;
            }
        }));

        // 3. Sync horses
        Log.d(TAG, "3. Sync horses");
        HorseManager.sync();

        // 4. Sync routes
        Log.d(TAG, "4. Sync routes");
        RouteManager.sync();
        PoiManager.sync();
    }

    /**
     * If premium expired. Deactivate it on client side.
     */
    private static void checkPremium(User user) {
        Date premiumExpiration = user.getProfile().getPremiumExpirationAsDate();
        if (premiumExpiration != null) {
            Date today = new Date();
            // after is strict, so an expiration equal to the current instant is not yet expired.
            // Once it is past, status 0 is stored and persisted through UserManager.update before
            // the profile update call.
            if (today.after(premiumExpiration)) {
                UserManager.getCurrentUser().getProfile().setPremiumStatus(0);
                UserManager.update(UserManager.getCurrentUser());
            }
        }
    }

}
