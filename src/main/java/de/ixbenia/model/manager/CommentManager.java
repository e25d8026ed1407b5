/*
 * Keeps timeline comments in an in-memory index keyed by client UUID, mirrors each one to a local
 * SQLite table, and posts comments that lack a server id to the server. Server JSON enters through
 * inflateCommentsFromJSONResponse and stored rows through loadTimelineComments; both feed the same
 * map and the per-entry comment counts. A server id of 0 marks a comment as unsynced: sync picks
 * those out, and a successful post writes the returned id back through save, so the row stops
 * matching the unsynced queries. The local row id (DBId) is what save and update use to tell an
 * insert from an update.
 */
package de.ixbenia.model.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import de.dravavio.databasehelper.Database;
import de.ixbenia.IxbeNia;
import de.ixbenia.model.timeline.TimelineCommentObject;
import de.ixbenia.model.timeline.TimelineEntry;
import de.ixbenia.utils.JSONMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentManager {

    /**
     * JSON key under which the server response to a comment post carries the created comment.
     */
    public final static String OBJECT_KEY_TIMELINE_COMMENT_OBJECT = "TimelineCommentObject";

    private final static String TAG = "CommentManager";

    /**
     * Every known comment, keyed by its client UUID, so the same comment arriving twice replaces
     * the earlier object instead of adding a second one.
     */
    private static ConcurrentHashMap<UUID, TimelineCommentObject> hashMap = new ConcurrentHashMap<UUID, TimelineCommentObject>();
    /**
     * Number of comments per timeline entry id; it is raised once for each new UUID and is only
     * reset by clear.
     */
    private static ConcurrentHashMap<Integer, Integer> countsPerEntry = new ConcurrentHashMap<Integer, Integer>();

    /**
     * Maps each array element onto a fresh TimelineCommentObject, hands its nested "User" object
     * to UserManager, and stores it through add. A missing or bad "User" is only logged, and the
     * comment is still added. Any other failure ends the loop: if element 2 is not a JSONObject,
     * elements 0 and 1 stay stored and the rest are skipped.
     */
    public static void inflateCommentsFromJSONResponse(JSONArray json) {

        try {
            for(int i = 0; i < json.length(); i++) {
                JSONObject entryObject = (JSONObject)json.get(i);

                TimelineCommentObject attribute = new TimelineCommentObject();

                JSONMapper.populateObjectFromJSONObject(attribute, entryObject);

                // Pass User information to UserManager
                try {
                    UserManager.createFromJSONObject(entryObject.getJSONObject("User"), false);
                } catch(Exception e) {
                    Log.v(TAG, e.toString());
                }

                add(attribute);
            }

        } catch(Exception e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Hands the work to TimelineManager; no state in this class is touched here.
     */
    public static void comment(final TimelineEntry timelineEntry, final String text, final Handler handler) {
        TimelineManager.comment(timelineEntry, text, handler);
    }

    public static boolean hasUnsyncedComments() {
        Database db = IxbeNia.getDatabase();

        // COUNT(*) always returns exactly one row, so the result is true when at least one stored
        // comment still has server id 0.
        Cursor cursor = db.query("SELECT COUNT(*) FROM " + TimelineCommentObject.TABLE + " WHERE " + TimelineCommentObject.KEY_COMMENT_ID + " = 0");

        try {
            if(cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                return (cursor.getInt(0) > 0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return false;
    }

    /**
     * With exceptLocal, this keeps only rows whose server comment id is 0, i.e. unsynced
     * comments. Both in-memory indexes are emptied either way.
     */
    public static void clearDatabase(boolean exceptLocal) {
        SQLiteDatabase db = IxbeNia.getDatabase().getWriteabledatabase();

        if(exceptLocal) {
            db.execSQL("DELETE FROM " + TimelineCommentObject.TABLE + " WHERE " + TimelineCommentObject.KEY_COMMENT_ID + " != 0");
        } else {
            db.execSQL("DELETE FROM " + TimelineCommentObject.TABLE);
        }

        // The writable handle is closed before the in-memory indexes are emptied.
        db.close();

        clear();
    }

    /**
     * Reads every stored row, newest first, into the UUID map and raises the entry's count once
     * per row.
     */
    public static void loadTimelineComments() {
        Database db = IxbeNia.getDatabase();

        Cursor cursor = db.query("SELECT * FROM " + TimelineCommentObject.TABLE + " ORDER BY created DESC");
        cursor.moveToFirst();

        for(int i = 0; i < cursor.getCount(); i++) {
            TimelineCommentObject object= inflateCursor(cursor);

            hashMap.put(UUID.fromString(object.getUuid()), object);

            Integer temp = countsPerEntry.get(object.getEntryId());

            countsPerEntry.put(object.getEntryId(), temp != null ? ++temp : 1);

            cursor.moveToNext();
        }
    }

    /**
     * The server id comes from the comment-id column and the local row id from the id column; the
     * two are kept apart so save and update can tell new rows from existing ones.
     */
    private static TimelineCommentObject inflateCursor(Cursor cursor) {
        TimelineCommentObject timelineCommentObject = new TimelineCommentObject();

        timelineCommentObject.setId(cursor.getInt(cursor.getColumnIndex(TimelineCommentObject.KEY_COMMENT_ID)));
        timelineCommentObject.setDBId(cursor.getInt(cursor.getColumnIndex(TimelineCommentObject.KEY_ID)));
        timelineCommentObject.setText(cursor.getString(cursor.getColumnIndex(TimelineCommentObject.KEY_COMMENT_TEXT)));
        timelineCommentObject.setUuid(cursor.getString(cursor.getColumnIndex(TimelineCommentObject.KEY_COMMENT_UUID)));

        timelineCommentObject.setUserId(cursor.getInt(cursor.getColumnIndex(TimelineCommentObject.KEY_USER_ID)));
        timelineCommentObject.setEntryId(cursor.getInt(cursor.getColumnIndex(TimelineCommentObject.KEY_ENTRY_ID)));
        timelineCommentObject.setCreated(cursor.getString(cursor.getColumnIndex(TimelineCommentObject.KEY_CREATED)));

        return timelineCommentObject;
    }

    /**
     * A comment that already has a local row id is rewritten in place and keeps that id. Otherwise
     * a row is inserted, and the new row id is stored on the object so that later calls update
     * this row instead of inserting again.
     */
    public static long save(TimelineCommentObject timelineCommentObject) {

        // Existing instances are updated
        if(timelineCommentObject.getDBId() != 0) {
            update(timelineCommentObject);
            return timelineCommentObject.getDBId();
        }

        SQLiteDatabase db = IxbeNia.getDatabase().getWriteabledatabase();

        ContentValues values = new ContentValues();

        values.put(TimelineCommentObject.KEY_COMMENT_ID, timelineCommentObject.getId());
        values.put(TimelineCommentObject.KEY_COMMENT_TEXT, timelineCommentObject.getText());
        values.put(TimelineCommentObject.KEY_COMMENT_UUID, timelineCommentObject.getUuid());

        values.put(TimelineCommentObject.KEY_USER_ID, timelineCommentObject.getUserId());
        values.put(TimelineCommentObject.KEY_ENTRY_ID, timelineCommentObject.getEntryId());
        values.put(TimelineCommentObject.KEY_CREATED, timelineCommentObject.getCreated());

        long insert = db.insert(TimelineCommentObject.TABLE, null, values);

        // SQLiteDatabase.insert returns -1 when the insert fails, and that value is stored here as
        // it is.
        timelineCommentObject.setDBId((int) insert);

        return insert;
    }

    /**
     * Rewrites every column of the row whose id equals the object's DBId. If no row has that id,
     * nothing changes.
     */
    public static void update(TimelineCommentObject timelineCommentObject) {
        SQLiteDatabase db = IxbeNia.getDatabase().getWriteabledatabase();

        ContentValues values = new ContentValues();

        values.put(TimelineCommentObject.KEY_COMMENT_ID, timelineCommentObject.getId());
        values.put(TimelineCommentObject.KEY_COMMENT_TEXT, timelineCommentObject.getText());
        values.put(TimelineCommentObject.KEY_COMMENT_UUID, timelineCommentObject.getUuid());

        values.put(TimelineCommentObject.KEY_USER_ID, timelineCommentObject.getUserId());
        values.put(TimelineCommentObject.KEY_ENTRY_ID, timelineCommentObject.getEntryId());
        values.put(TimelineCommentObject.KEY_CREATED, timelineCommentObject.getCreated());

        // Which row to update, based on the ID
        String selection = "id=?";
        String[] selectionArg = {String.valueOf(timelineCommentObject.getDBId())};

        db.update(TimelineCommentObject.TABLE, values, selection, selectionArg);
    }

    /**
     * Looks up a comment by its server id and returns null when none matches.
     */
    public static TimelineCommentObject findById(int id) {

        // Linear scan in map iteration order, so it costs one pass over all comments. With id 0 it
        // returns whichever unsynced comment it meets first.
        for(TimelineCommentObject timelineCommentObject: hashMap.values()) {
            if(timelineCommentObject.getId() == id) {
                return timelineCommentObject;
            }
        }

        return null;
    }

    /**
     * A malformed UUID string makes UUID.fromString throw IllegalArgumentException, which this
     * method does not catch.
     */
    public static TimelineCommentObject findById(String uuid) {

        if(uuid != null && hashMap.containsKey(UUID.fromString(uuid))) {
            return hashMap.get(UUID.fromString(uuid));
        }

        return null;
    }

    public static List<TimelineCommentObject> findByEntryId(int entryId) {
        return findByEntryId(entryId, Integer.MAX_VALUE);
    }

    /**
     * An entryId of 0 or less yields an empty list. The limit is applied after sorting, so with a
     * limit the result holds the oldest matches.
     */
    public static List<TimelineCommentObject> findByEntryId(int entryId, int limit) {
        // Checks if the entryId is valid
        if(entryId <= 0) {
            return new ArrayList<TimelineCommentObject>();
        }

        List<TimelineCommentObject> temp = new ArrayList<TimelineCommentObject>();

        // Scans the whole map, because comments are indexed by UUID and not by entry.
        for(TimelineCommentObject timelineCommentObject: hashMap.values()) {
            if(timelineCommentObject.getEntryId() == entryId) {
                temp.add(timelineCommentObject);
            }
        }

        // Sorts ascending by creation date
        Collections.sort(temp, new Comparator<TimelineCommentObject>() {
            @Override
            public int compare(TimelineCommentObject lhs, TimelineCommentObject rhs) {
                // Dates are compared as strings, so this is chronological only when the stored
                // date format sorts that way as text.
                return lhs.getCreated().compareTo(rhs.getCreated());
            }
        });

        // Example: five matches with limit 2 keep the first two after sorting. A negative limit
        // such as -1 always passes this check, and Math.max turns it into an empty list.
        if(temp.size() > limit) {
            temp = new ArrayList<TimelineCommentObject>(temp.subList(0, Math.max(limit, 0)));
        }

        return temp;
    }

    /**
     * Returns the number of comments recorded for the entry in countsPerEntry, or 0 when none has
     * been recorded.
     */
    public static int getLikeCountByEntryId(int entryId) {
        Integer count = countsPerEntry.get(entryId);

        return count != null ? count : 0;
    }

    /**
     * A new UUID is inserted into the table, indexed, and counted for its entry. A known UUID only
     * updates the stored row and leaves the count unchanged, so delivering the same comment again
     * does not raise the count.
     */
    public static void add(TimelineCommentObject timelineCommentObject) {

        // Checks if the object is already stored in the hash map, an update is performed
        if(!hashMap.containsKey(UUID.fromString(timelineCommentObject.getUuid()))) {
            save(timelineCommentObject);
            hashMap.put(UUID.fromString(timelineCommentObject.getUuid()), timelineCommentObject);

            Integer entryCount = countsPerEntry.get(timelineCommentObject.getEntryId());

            countsPerEntry.put(timelineCommentObject.getEntryId(), entryCount != null ? ++entryCount : 1);
        } else {
            // An already known UUID is updated by the local id of the stored object, and the
            // passed object replaces it in the map.
            TimelineCommentObject known = hashMap.get(UUID.fromString(timelineCommentObject.getUuid()));
            if(known != null) {
                // The incoming object normally has no local row id, so it takes over the known one
                // to make update hit the existing row.
                timelineCommentObject.setDBId(known.getDBId());
            }
            update(timelineCommentObject);
            hashMap.put(UUID.fromString(timelineCommentObject.getUuid()), timelineCommentObject);
        }
    }

    public static void clear() {
        hashMap.clear();
        countsPerEntry.clear();
    }

    /*
     * Comment Syncing
     */

    public static void sync() {
        // ConcurrentHashMap iteration does not throw when add runs at the same time, so comments
        // added during the loop may or may not be sent.
        for(Map.Entry<UUID, TimelineCommentObject> e: hashMap.entrySet()) {
            TimelineCommentObject comment = e.getValue();

            if (comment.getId() == 0) {
                sendCommentToRemote(comment);
            }
        }
    }

    /**
     * Returns without sending when no user is signed in. Otherwise it posts entry id, text and
     * UUID with basic auth built from the current user's address and password.
     */
    public static void sendCommentToRemote(final TimelineCommentObject comment) {
        if(UserManager.getCurrentUser() == null) {
            return;
        }

        OkHttpClient client = new OkHttpClient.Builder().build();

        AndroidNetworking.post(IxbeNia.SERVER_URL +"/comments/comment.json")
                .addBodyParameter("TimelineCommentObject[timeline_entry_id]", comment.getEntryId()+"")
                .addBodyParameter("TimelineCommentObject[text]", comment.getText())
                .addBodyParameter("TimelineCommentObject[uuid]", comment.getUuid())
                .setUserAgent("IxbeNia/" + IxbeNia.getVersion() + " Android/" + Build.VERSION.SDK_INT + "/" + Build.VERSION.RELEASE)
                .setOkHttpClient(client)
                .addHeaders("Authorization", Credentials.basic(UserManager.getCurrentUser().getEMailAddress(), UserManager.getCurrentUser().getPassword()))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject timelineCommentObject = response.getJSONObject(OBJECT_KEY_TIMELINE_COMMENT_OBJECT);
                            // After this the comment has a nonzero server id. Because it already
                            // has a DBId from add or load, save updates its row, and the comment
                            // is no longer picked up by sync or counted by hasUnsyncedComments.
                            comment.setId(timelineCommentObject.getInt("id"));
                            save(comment);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onError(ANError error) {
                    }
                });
    }

}
