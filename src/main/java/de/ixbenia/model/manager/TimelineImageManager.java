/*
 * Caches timeline image objects by UUID and stores them in the timelineimageobject table. An
 * object id of 0 marks a row that has not been synced. Such objects are also held in a second map
 * and counted by hasUnsyncedEntries. save first stores the attached image through ImageManager,
 * then updates the row when a row id is set, or inserts it. findById with a string checks the
 * cache, then falls back to a one-row query that also caches; findById with an int searches the
 * cache only.
 */
package de.ixbenia.model.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.dravavio.databasehelper.Database;
import de.ixbenia.IxbeNia;
import de.ixbenia.model.Image;
import de.ixbenia.model.timeline.TimelineImageObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class TimelineImageManager {

    private static final String TAG = "TimelineImageManager";

    /**
     * Keys are parsed with UUID.fromString, which throws on a malformed or null string.
     */
    private static HashMap<UUID,TimelineImageObject> objectList = new HashMap<>();
    /**
     * Holds objects whose object id is 0; clear leaves this map untouched.
     */
    private static HashMap<UUID,TimelineImageObject> unsynced = new HashMap<>();

    public static boolean hasUnsyncedEntries() {
        Database database = IxbeNia.getDatabase();
        // Counts only rows whose object id is 0, meaning rows not yet synced.
        Cursor cursor = database.query("SELECT COUNT(*) FROM "+TimelineImageObject.TABLE + " WHERE "+TimelineImageObject.KEY_OBJECT_ID+" = 0");

        if(cursor != null) {
            try {
                if(cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    return cursor.getInt(0) > 0;
                }
            } finally
            {
                cursor.close();
            }
        }
        return false;
    }

    public static void clearDatabase(boolean onlySyncedRows) {
        SQLiteDatabase db = IxbeNia.getDatabase().getWriteabledatabase();

        // true keeps the unsynced rows (object id 0) and deletes the rest; false empties the
        // table. Neither map is changed.
        if(onlySyncedRows) {
            db.execSQL("DELETE FROM " + TimelineImageObject.TABLE + " WHERE " + TimelineImageObject.KEY_OBJECT_ID + " != 0");
        }
        else {
            db.execSQL("DELETE FROM " + TimelineImageObject.TABLE);
        }
        db.close();
    }

    public static void loadTimelineImages() {
        Database database = IxbeNia.getDatabase();
        Cursor cursor = database.query("SELECT * FROM timelineimageobject");
        if(cursor != null) {
            try {
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++) {
                    TimelineImageObject timelineImage = inflateCursor(cursor);
                    // A row with an unparsable uuid throws into the empty catch and ends the loop,
                    // so rows after it are not loaded, while rows already read stay cached.
                    objectList.put(UUID.fromString(timelineImage.getUuid()), timelineImage);
                    // An object id of 0 marks the object as unsynced.
                    if(timelineImage.getId() == 0) {
                        unsynced.put(UUID.fromString(timelineImage.getUuid()), timelineImage);
                    }
                    cursor.moveToNext();
                }
            }
            catch(Exception e) {}
            finally {
                cursor.close();
            }
        }
    }

    private static TimelineImageObject loadTimelineImageOnDemand(String uuid) {
        Cursor cursor;
        try {
            // Null or empty input returns null without a query.
            if(uuid == null || uuid.length() == 0) {
                return null;
            }

            Database database = IxbeNia.getDatabase();
            // quotes are doubled so the value stays inside the SQL string literal
            cursor = database.query("SELECT * FROM " + TimelineImageObject.TABLE + " WHERE uuid = '" + uuid.replace("'", "''") + "'");
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        TimelineImageObject object = inflateCursor(cursor);
                        // Cached under the stored uuid, so the next findById with that string is a
                        // map hit.
                        objectList.put(UUID.fromString(object.getUuid()), object);
                        return object;
                    }
                }
                finally {
                    cursor.close();
                }
            }
        }
        catch(Exception ex) {
        }

        // Null means no row, a null cursor, or an exception swallowed by the empty catch.
        return null;
    }

    public static void addToUnsyncedList(TimelineImageObject timelineImage) {
        // An object already listed is kept and a duplicate call does nothing.
        if(!unsynced.containsKey(UUID.fromString(timelineImage.getUuid()))) {
            unsynced.put(UUID.fromString(timelineImage.getUuid()), timelineImage);
        }
    }

    public static List<TimelineImageObject> getUnsynced() {
        // Returns a copy, in HashMap order, so callers may change it freely.
        return new ArrayList<>(unsynced.values());
    }

    private static TimelineImageObject inflateCursor(Cursor c) {
        TimelineImageObject object = new TimelineImageObject();
        // The object id and the local row id are separate; update matches on the row id.
        object.setId(c.getInt(c.getColumnIndex(TimelineImageObject.KEY_OBJECT_ID)));
        object.setDBId(c.getInt(c.getColumnIndex(TimelineImageObject.KEY_ID)));
        object.setText(c.getString(c.getColumnIndex(TimelineImageObject.KEY_TEXT)));
        object.setImageId(c.getInt(c.getColumnIndex(TimelineImageObject.KEY_IMAGE_ID)));
        object.setImageUuid(c.getString(c.getColumnIndex(TimelineImageObject.KEY_IMAGE_UUID)));
        object.setUuid(c.getString(c.getColumnIndex("uuid")));

        return object;
    }

    public static long save(TimelineImageObject o) {
        Image image = o.getImage();
        // The image is stored first, on both the insert and the update path.
        if(image != null) {
            ImageManager.save(image);
        }

        // A row id other than 0 means the object is already stored.
        if(o.getDBId() != 0) {
            update(o);
            return o.getDBId();
        }

        SQLiteDatabase db = IxbeNia.getDatabase().getWriteabledatabase();
        ContentValues values = new ContentValues();
        values.put(TimelineImageObject.KEY_OBJECT_ID,o.getId());
        values.put(TimelineImageObject.KEY_TEXT,o.getText());
        values.put(TimelineImageObject.KEY_IMAGE_ID,o.getImageId());
        values.put(TimelineImageObject.KEY_IMAGE_UUID,o.getImageUuid());
        values.put("uuid",o.getUuid());
        // insert returns the new row id, or -1 on error, and that value is kept as the row id.
        long localId = db.insert(TimelineImageObject.TABLE,null,values);

        o.setDBId((int)localId);
        return localId;
    }

    public static void update(TimelineImageObject o) {
        o.getImage();

        SQLiteDatabase db = IxbeNia.getDatabase().getWriteabledatabase();
        ContentValues values = new ContentValues();
        values.put(TimelineImageObject.KEY_OBJECT_ID,o.getId());
        values.put(TimelineImageObject.KEY_TEXT,o.getText());
        values.put(TimelineImageObject.KEY_IMAGE_ID,o.getImageId());
        values.put(TimelineImageObject.KEY_IMAGE_UUID,o.getImageUuid());
        values.put("uuid",o.getUuid());
        // The row is matched by getDBId() in the id column; the attached image is not stored here.
        db.update(TimelineImageObject.TABLE,values, "id=?", new String[]{String.valueOf(o.getDBId())});
    }

    public static void add(TimelineImageObject o) {
        // An object whose UUID is already cached is neither saved nor replaced, so later edits
        // need save or update.
        if(!objectList.containsKey(UUID.fromString(o.getUuid()))) {
            save(o);
            objectList.put(UUID.fromString(o.getUuid()),o);
        }
    }

    public static TimelineImageObject findById(int id) {
        // The map is keyed by UUID, so the cached objects are searched for a matching object id.
        for(TimelineImageObject obj : objectList.values()) {
            if(obj.getId() == id) {
                return obj;
            }
        }
        return null;
    }

    public static TimelineImageObject findById(String uuid) {
        // A malformed uuid throws here, before the fallback's try block is reached.
        if(uuid != null && objectList.containsKey(UUID.fromString(uuid))) {
            return objectList.get(UUID.fromString(uuid));
        }
        else {
            // A null uuid also lands here, and the fallback returns null for it.
            return loadTimelineImageOnDemand(uuid);
        }
    }

    public static void clear() {
        // Only the object cache is emptied; the unsynced map and the table keep their entries.
        objectList.clear();
    }
}
