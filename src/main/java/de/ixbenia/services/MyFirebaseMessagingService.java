/*
 * Turns each incoming Firebase Cloud Messaging message into one low-priority notification and
 * stores each new registration token. sendNotification takes the text from the message's
 * notification part or, failing that, from its data, and adds an action that opens
 * TimelineActivity. onNewToken saves the token in default shared preferences under "fcmtoken",
 * where BackgroundSyncService.sync picks it up for the user profile.
 */
package de.ixbenia.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.ixbenia.R;
import de.ixbenia.IxbeNia;
import de.ixbenia.activities.TimelineActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public static final String TAG = "MsgFirebaseServ";
    private static final String PACKAGE_NAME = "de.ixbenia.services";
    private static final String CHANNEL_ID = "channel_01";
    private static final String EXTRA_STARTED_FROM_NOTIFICATION = PACKAGE_NAME + ".started_from_notification";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        sendNotification(message);
    }

    private void sendNotification(RemoteMessage message) {
        // Data-only messages have no notification part; their text is the data's "body".
        RemoteMessage.Notification notification = message.getNotification();
        // If neither exists, body is null and the notification shows only its title.
        String body = notification != null ? notification.getBody() : message.getData().get("body");

        // The request code and intent are the same on every call, so the system hands back the
        // same PendingIntent each time. It launches TimelineActivity from the application context.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                IxbeNia.getInstance().getApplicationContext(),
                0,
                new Intent(IxbeNia.getInstance().getBaseContext(), TimelineActivity.class),
                0);
        // The service_open string is used as a format pattern whose placeholder receives the app
        // name.
        String actionTitle = String.format(getResources().getString(R.string.service_open), getString(R.string.app_name));
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.app_name))
                .addAction(R.drawable.ic_launcher, actionTitle, pendingIntent)
                .setColor(0xFF00FF00)
                .setVibrate(new long[0])
                .setSound(defaultSoundUri)
                .setContentText(body)
                .setContentTitle(getString(R.string.app_name))
                .setOngoing(false)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.ic_launcher_transparent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0 (API 26). Creating a channel whose id
        // already exists is allowed, and setChannelId replaces the app-name channel id given to
        // the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder.setChannelId(CHANNEL_ID);
        }

        // The fixed id 0 makes each new message replace the previous notification instead of
        // stacking.
        notificationManager.notify(0, builder.build());
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later sync reads the new token.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(IxbeNia.getInstance()).edit();
        editor.putString("fcmtoken", s);
        editor.apply();
    }
}
