package de.ixbenia.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import de.ixbenia.IxbeNia;
import de.ixbenia.R;
import de.ixbenia.activities.InfoDetailActivity;

/**
 * Menu actions that leave the app: recommending it, rating it in the store, writing feedback,
 * and the help pages.
 */
public class SharingUtils {

    private static final String TAG = "SharingUtils";
    private static final String STORE_WEB_URL = "https://play.google.com/store/apps/details?id=";

    /**
     * Offers the share targets with a short recommendation and the app's store link.
     */
    public static void openShareMenu(Activity activity) {
        // The result is the share text, a space, then the store page URL ending in this app's
        // package name.
        String text = activity.getString(R.string.share_app_text) + " " + STORE_WEB_URL + activity.getPackageName();

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser shows the share targets every time instead of using a remembered default
        // app.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }

    /**
     * Opens the app's page in the store app, or in the browser where no store app is installed.
     */
    public static void rateApp(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            // The market: scheme is handled by a store app; without one, ActivityNotFoundException
            // leads to the web page instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_WEB_URL + packageName)));
        }
    }

    /**
     * Shows the frequently asked questions, the first of the info pages.
     */
    public static void startHelpActivity(Activity activity) {
        Intent intent = new Intent(activity, InfoDetailActivity.class);
        intent.putExtra("file", "faq.html");
        intent.putExtra("title", "FAQ");
        activity.startActivity(intent);
        // The transition has to be set right after startActivity to apply to this start.
        activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    /**
     * Opens a mail to the feedback address; app version and device are filled in to help answer.
     */
    public static void sendFeedback(Activity activity) {
        // ACTION_SENDTO with a mailto: URI offers only mail apps; the address goes in EXTRA_EMAIL
        // instead.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{activity.getString(R.string.feedback_email_address)});
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " Feedback");
        // The body starts with two empty lines for the user's text, above "--" and a line like
        // "<app name> <version>, Android <release>, <manufacturer> <model>".
        intent.putExtra(Intent.EXTRA_TEXT, "\n\n--\n" + activity.getString(R.string.app_name) + " " + IxbeNia.getVersion()
                + ", Android " + Build.VERSION.RELEASE + ", " + Build.MANUFACTURER + " " + Build.MODEL);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.app_name) + " Feedback"));
    }
}
