/*
 * Caches preference records in a static map keyed by preference id and persists them to the
 * preferences table. loadPreferences fills the cache from the table, add saves and then caches,
 * findById reads only the cache, and clear empties the cache without touching the database. save
 * uses the same rule as the POI code: a local row id of 0 means insert and store the new row id,
 * otherwise update that row.
 */
package de.ixbenia.model.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.ixbenia.IxbeNia;
import de.ixbenia.model.user.Preferences;

import java.util.HashMap;

public class PreferencesManager {

    /**
     * Shared by all callers and keyed by getId, not the local row id. Putting a record with an id
     * already present replaces the earlier entry.
     */
    private static HashMap<Integer, Preferences> preferencesList = new HashMap<>();

    /**
     * Reads every table row into the cache, adding or replacing entries; cached entries with no
     * row in the table remain. The loop runs getCount times, so an empty table leaves the cache
     * unchanged.
     */
    public static void loadPreferences() {
        Cursor cu = IxbeNia.getDatabase().query("SELECT * FROM preferences");
        cu.moveToFirst();
        for (int i = 0; i < cu.getCount(); i++) {
            Preferences pref = inflateCursor(cu);
            preferencesList.put(pref.getId(), pref);
            cu.moveToNext();
        }
    }

    /**
     * The object's id comes from KEY_PREFERENCES_ID and its local row id from KEY_ID. Flags count
     * as true only when the stored integer is exactly 1.
     */
    private static Preferences inflateCursor(Cursor c) {
        Preferences pref = new Preferences();
        pref.setId(c.getInt(c.getColumnIndex(Preferences.KEY_PREFERENCES_ID)));
        pref.setDBId(c.getInt(c.getColumnIndex(Preferences.KEY_ID)));
        pref.setCouldBeFoundBySearch(c.getInt(c.getColumnIndex(Preferences.KEY_COULD_BE_FOUND)) == 1);
        pref.setCouldBeFoundNearby(c.getInt(c.getColumnIndex(Preferences.KEY_COULD_BE_FOUND_NEARBY)) == 1);
        pref.setHorsesArePublic(c.getInt(c.getColumnIndex(Preferences.KEY_HORSES_ARE_PUBLIC)) == 1);
        pref.setRoutesArePublic(c.getInt(c.getColumnIndex(Preferences.KEY_ROUTES_ARE_PUBLIC)) == 1);
        pref.setEmailFriendActivity(c.getInt(c.getColumnIndex(Preferences.KEY_EMAIL_ACTIVITY)) == 1);
        pref.setEmailFriendRequest(c.getInt(c.getColumnIndex(Preferences.KEY_EMAIL_FRIEND)) == 1);
        pref.setEmailNewsletter(c.getInt(c.getColumnIndex(Preferences.KEY_EMAIL_NEWSLETTER)) == 1);
        pref.setPushNotifications(c.getInt(c.getColumnIndex(Preferences.KEY_PUSH_NOTIFICATIONS)) == 1);
        pref.setGCMRegistrationId(c.getString(c.getColumnIndex(Preferences.KEY_GCM_REGISTRATION_ID)));
        return pref;
    }

    /**
     * Looks only in the cache, so any id not yet loaded or added returns null, even if the table
     * holds it.
     */
    public static Preferences findById(int id) {
        if (preferencesList.containsKey(id)) {
            return preferencesList.get(id);
        }
        return null;
    }

    /**
     * Saving first means the cached object already carries the row id assigned on insert.
     */
    public static void add(Preferences pref) {
        PreferencesManager.save(pref);
        preferencesList.put(pref.getId(), pref);
    }

    /**
     * Booleans are put as Boolean values, which Android stores as 1 or 0, matching the == 1 test
     * in inflateCursor. Unlike in PoiManager, database exceptions are not caught here and reach
     * the caller.
     */
    public static long save(Preferences pref) {
        if (pref.getDBId() != 0) {
            PreferencesManager.update(pref);
            return pref.getDBId();
        } else {
            SQLiteDatabase writeabledatabase = IxbeNia.getDatabase().getWriteabledatabase();
            ContentValues values = new ContentValues();
            values.put(Preferences.KEY_PREFERENCES_ID, pref.getId());
            values.put(Preferences.KEY_COULD_BE_FOUND, pref.isCouldBeFoundBySearch());
            values.put(Preferences.KEY_COULD_BE_FOUND_NEARBY, pref.isCouldBeFoundNearby());
            values.put(Preferences.KEY_HORSES_ARE_PUBLIC, pref.isHorsesArePublic());
            values.put(Preferences.KEY_ROUTES_ARE_PUBLIC, pref.isRoutesArePublic());
            values.put(Preferences.KEY_EMAIL_ACTIVITY, pref.isEmailFriendActivity());
            values.put(Preferences.KEY_EMAIL_FRIEND, pref.isEmailFriendRequest());
            values.put(Preferences.KEY_EMAIL_NEWSLETTER, pref.isEmailNewsletter());
            values.put(Preferences.KEY_PUSH_NOTIFICATIONS, pref.isPushNotifications());
            values.put(Preferences.KEY_GCM_REGISTRATION_ID, pref.getGCMRegistrationId());
            long rowId = writeabledatabase.insert(Preferences.TABLE, null, values);
            pref.setDBId((int) rowId);
            return rowId;
        }
    }

    /**
     * Overwrites all columns of the row whose "id" column equals getDBId. Like save, this lets
     * exceptions propagate to the caller.
     */
    public static void update(Preferences pref) {
        SQLiteDatabase writeabledatabase = IxbeNia.getDatabase().getWriteabledatabase();
        ContentValues values = new ContentValues();
        values.put(Preferences.KEY_PREFERENCES_ID, pref.getId());
        values.put(Preferences.KEY_COULD_BE_FOUND, pref.isCouldBeFoundBySearch());
        values.put(Preferences.KEY_COULD_BE_FOUND_NEARBY, pref.isCouldBeFoundNearby());
        values.put(Preferences.KEY_HORSES_ARE_PUBLIC, pref.isHorsesArePublic());
        values.put(Preferences.KEY_ROUTES_ARE_PUBLIC, pref.isRoutesArePublic());
        values.put(Preferences.KEY_EMAIL_ACTIVITY, pref.isEmailFriendActivity());
        values.put(Preferences.KEY_EMAIL_FRIEND, pref.isEmailFriendRequest());
        values.put(Preferences.KEY_EMAIL_NEWSLETTER, pref.isEmailNewsletter());
        values.put(Preferences.KEY_PUSH_NOTIFICATIONS, pref.isPushNotifications());
        values.put(Preferences.KEY_GCM_REGISTRATION_ID, pref.getGCMRegistrationId());
        writeabledatabase.update(Preferences.TABLE, values, "id=?", new String[]{String.valueOf(pref.getDBId())});
    }

    /**
     * Empties only the in-memory cache; table rows stay, and loadPreferences can refill it.
     */
    public static void clear() {
        preferencesList.clear();
    }
}
