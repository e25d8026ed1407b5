/*
 * Keeps sync state in the SharedPreferences returned by IxbeNia.getPreferences(): the last sync
 * time as "yyyy-MM-dd HH:mm:ss" text, and two flags that mark profile and horse data as modified.
 * Each setter opens an editor and commits synchronously before returning. The flag readers default
 * to false. The date reader and writer share one pattern in the default time zone, so a round trip
 * keeps the instant to the second.
 */
package de.ixbenia.utils;

import android.content.SharedPreferences;
import android.util.Log;

import de.ixbenia.IxbeNia;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Preferences {

    public static final String TAG = "Preferences";

    public static final String PREF_LAST_SNYC_DATE = "lastSyncDate";
    public static final String PREF_PROFILE_MODIFIED = "profileModified";
    public static final String PREF_HORSE_MODIFIED = "horseModified";

    /**
     * If nothing is stored or the text doesn't match the pattern, the parse error is logged and
     * the current time is returned.
     */
    public static Date getSyncDate() {
        String dateString = IxbeNia.getPreferences().getString(PREF_LAST_SNYC_DATE, "");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            return sdf.parse(dateString);
        } catch (ParseException e) {
            Log.e(TAG, e.toString());
        }
        return new Date();
    }

    public static void setSyncDate(final Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateString = sdf.format(date);

        SharedPreferences.Editor editor = IxbeNia.getPreferences().edit();
        editor.putString(PREF_LAST_SNYC_DATE, dateString);
        editor.commit();
    }

    public static boolean isProfileModified() {
        return IxbeNia.getPreferences().getBoolean(PREF_PROFILE_MODIFIED, false);
    }
    public static void setProfileModified(boolean profileModified) {
        SharedPreferences.Editor editor = IxbeNia.getPreferences().edit();
        editor.putBoolean(PREF_PROFILE_MODIFIED, profileModified);
        editor.commit();
    }
    public static boolean isHorseModified() {
        return IxbeNia.getPreferences().getBoolean(PREF_HORSE_MODIFIED, false);
    }
    public static void setHorseModified(boolean horseModified) {
        SharedPreferences.Editor editor = IxbeNia.getPreferences().edit();
        editor.putBoolean(PREF_HORSE_MODIFIED, horseModified);
        editor.commit();
    }
}
