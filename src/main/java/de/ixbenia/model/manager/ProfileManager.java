/*
 * Keeps a shared in-memory map of Profile objects, keyed by profile id and backed by the profile
 * table. loadProfiles reads every row through inflateCursor into the map. findById answers from
 * the map and, on a miss, runs a one-row query whose result is also cached. save first stores any
 * attached images through ImageManager, then updates the row when a database id is already set, or
 * inserts it and records the new row id. add saves and then caches, and clear empties only the
 * map.
 */
package de.ixbenia.model.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.dravavio.databasehelper.Database;
import de.ixbenia.IxbeNia;
import de.ixbenia.model.user.Profile;

import java.util.HashMap;

public class ProfileManager {

    /**
     * Keyed by getId(), the profile id, not by the row id from getDBId(); entries come from
     * loadProfiles, add and loadProfileOnDemand.
     */
    private static HashMap<Integer, Profile> profileList = new HashMap<>();


    /**
     * Loads all profiles from database into memory
     */
    public static void loadProfiles() {
        Database database = IxbeNia.getDatabase();
        Cursor cursor = database.query("SELECT * FROM profile");
        cursor.moveToFirst();
        // The loop runs getCount() times, so an empty table adds nothing even though moveToFirst
        // fails.
        for (int i = 0; i < cursor.getCount(); i++) {
            Profile profile = inflateCursor(cursor);
            // Rows sharing a profile id overwrite each other, so the last row read wins.
            profileList.put(profile.getId(),profile);
            cursor.moveToNext();
        }
    }

    /**
     * Transforms cursor into a profile object
     * @param c the cursor of the database with at least one user
     * @return profile object associated to the cursor
     */
    private static Profile inflateCursor(Cursor c) {
        Profile profile = new Profile();
        // Two ids are read: KEY_PROFILE_ID becomes the profile id, and KEY_ID becomes the row id
        // that update later matches on.
        profile.setId(c.getInt(c.getColumnIndex(Profile.KEY_PROFILE_ID)));
        profile.setDBId(c.getInt(c.getColumnIndex(Profile.KEY_ID)));
        profile.setFirstName(c.getString(c.getColumnIndex(Profile.KEY_FIRST_NAME)));
        profile.setLastName(c.getString(c.getColumnIndex(Profile.KEY_LAST_NAME)));
        profile.setBirthdate(c.getString(c.getColumnIndex(Profile.KEY_BIRTHDATE)));
        profile.setPremiumStatus(c.getInt(c.getColumnIndex(Profile.KEY_PREMIUM_STATUS)));
        profile.setPremiumExpiration(c.getString(c.getColumnIndex(Profile.KEY_PREMIUM_EXPIRATION)));
        // The sync flag is stored as an integer; any non-zero value reads back as true.
        profile.setPremiumDataNeedsToBeSynced(c.getInt(c.getColumnIndex(Profile.KEY_PREMIUM_DATA_NEEDS_TO_BE_SYNCED)) != 0);
        profile.setLanguage(c.getString(c.getColumnIndex(Profile.KEY_LANGUAGE)));
        profile.setProfileImageId(c.getInt(c.getColumnIndex(Profile.KEY_PROFILE_IMAGE_ID)));
        profile.setTimelineImageId(c.getInt(c.getColumnIndex(Profile.KEY_TIMELINE_IMAGE_ID)));
        profile.setProfileImageUuid(c.getString(c.getColumnIndex(Profile.KEY_PROFILE_IMAGE_UUID)));
        profile.setTimelineImageUuid(c.getString(c.getColumnIndex(Profile.KEY_TIMELINE_IMAGE_UUID)));
        return profile;
    }

    /**
     * Returns Profile object for a given id
     * @param id id of the profile / user
     * @return associated profile object to the given id
     */
    public static Profile findById(int id) {
        // A miss is not an error; it falls through to a database lookup that also fills the cache.
        if (profileList.containsKey(id)){
            return profileList.get(id);
        }
        else{
            return loadProfileOnDemand(id);
        }
    }

    /**
     * Adds a profile to the local list and saves it
     * @param profile the associated profile
     */
    public static void add(Profile profile) {
        // Saving first means a new profile already carries its inserted row id when it is cached.
        save(profile);
        profileList.put(profile.getId(),profile);
    }

    /**
     * Updates a profile in the database
     * @param profile the associated profile
     */
    public static void update(Profile profile) {
        // The row is chosen by getDBId() in the id column, so the profile id can itself be
        // rewritten by this update.
        SQLiteDatabase db = IxbeNia.getDatabase().getWriteabledatabase();
        ContentValues values = new ContentValues();
        values.put(Profile.KEY_PROFILE_ID, profile.getId());
        values.put(Profile.KEY_FIRST_NAME, profile.getFirstName());
        values.put(Profile.KEY_LAST_NAME, profile.getLastName());
        values.put(Profile.KEY_BIRTHDATE, profile.getBirthdateAsString());
        values.put(Profile.KEY_PREMIUM_STATUS, profile.getPremiumStatus());
        values.put(Profile.KEY_PREMIUM_EXPIRATION, profile.getPremiumExpiration());
        // The boolean is written through ContentValues and read back by inflateCursor as an
        // integer compared with 0.
        values.put(Profile.KEY_PREMIUM_DATA_NEEDS_TO_BE_SYNCED, profile.shouldPremiumDataBeSynced());
        values.put(Profile.KEY_LANGUAGE, profile.getLanguage());
        values.put(Profile.KEY_PROFILE_IMAGE_ID, profile.getProfileImageId());
        values.put(Profile.KEY_TIMELINE_IMAGE_ID, profile.getTimelineImageId());
        values.put(Profile.KEY_PROFILE_IMAGE_UUID, profile.getProfileImageUuid());
        values.put(Profile.KEY_TIMELINE_IMAGE_UUID, profile.getTimelineImageUuid());
        db.update(Profile.TABLE, values, "id=?", new String[]{String.valueOf(profile.getDBId())});
    }

    /**
     * Saves a profile in the database
     * @param profile the associated profile
     * @return database id of the profile
     */
    public static long save(Profile profile) {
        // Images are stored before the profile on both the insert and the update path.
        if(profile.getProfileImage() != null)
            ImageManager.save(profile.getProfileImage());
        if(profile.getTimelineImage() != null)
            ImageManager.save(profile.getTimelineImage());
        // A row id of 0 is taken to mean the profile was never inserted.
        if (profile.getDBId() != 0) {
            update(profile);
            return profile.getDBId();
        }
        SQLiteDatabase db = IxbeNia.getDatabase().getWriteabledatabase();
        ContentValues values = new ContentValues();
        values.put(Profile.KEY_PROFILE_ID,profile.getId());
        values.put(Profile.KEY_FIRST_NAME,profile.getFirstName());
        values.put(Profile.KEY_LAST_NAME,profile.getLastName());
        values.put(Profile.KEY_BIRTHDATE,profile.getBirthdateAsString());
        values.put(Profile.KEY_PREMIUM_STATUS,profile.getPremiumStatus());
        values.put(Profile.KEY_PREMIUM_EXPIRATION, profile.getPremiumExpiration());
        values.put(Profile.KEY_PREMIUM_DATA_NEEDS_TO_BE_SYNCED, profile.shouldPremiumDataBeSynced());
        values.put(Profile.KEY_LANGUAGE, profile.getLanguage());
        values.put(Profile.KEY_PROFILE_IMAGE_ID, profile.getProfileImageId());
        values.put(Profile.KEY_TIMELINE_IMAGE_ID, profile.getTimelineImageId());
        values.put(Profile.KEY_PROFILE_IMAGE_UUID, profile.getProfileImageUuid());
        values.put(Profile.KEY_TIMELINE_IMAGE_UUID, profile.getTimelineImageUuid());
        // SQLiteDatabase.insert returns the new row id, or -1 on error; the cast value is kept on
        // the profile, so after -1 a later save takes the update path.
        long id = db.insert(Profile.TABLE,null,values);

        profile.setDBId((int)id);
        return id;
    }

    /**
     * Clears profile list
     */
    public static void clear() {
        // Only memory is cleared; database rows stay, and findById reloads them one at a time.
        profileList.clear();
    }


    /**
     * Loads given profile from database into memory
     * @param id id of the profile/user
     * @return associated profile object to this id
     */
    private static Profile loadProfileOnDemand(int id) {
        Cursor cursor;
        try {
            Database database = IxbeNia.getDatabase();
            // Only the first matching row is used if several share the profile id.
            cursor = database.query("SELECT * FROM profile WHERE " + Profile.KEY_PROFILE_ID + " = " + id);
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        Profile profile = inflateCursor(cursor);
                        // Cached under the requested id, so the next findById for it is a map hit.
                        profileList.put(id,profile);
                        return profile;
                    }
                }
                finally {
                    // The finally block closes the cursor even when the profile is returned from
                    // inside the try.
                    cursor.close();
                }
            }
        }
        catch(Exception ex) {
        }

        // Reached when no row matches, when the cursor is null, or when anything in the try
        // throws, because the catch block is empty.
        return null;
    }
}
