/*
 * Keeps the timeline in memory and in a local SQLite table, and exchanges it with the server over
 * HTTP with Basic authentication. Static lists hold own entries, friend entries, locally posted
 * entries and entries still waiting to reach the server. Every method shares these lists, the
 * stored context and the two fallback handlers, so setContext and the handler setters have to run
 * before toasts, likes or comments use them. Pages fetched by date are parsed and stored by
 * inflateJSONResponse. postText and postImage save locally first, then upload and write back the
 * server ids. Entries created or deleted offline wait in the unsynced list until sync sends them
 * again, followed by comments and likes.
 */
package de.ixbenia.model.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.OkHttpResponseListener;

import de.dravavio.databasehelper.Database;
import de.ixbenia.IxbeNia;
import de.ixbenia.model.Image;
import de.ixbenia.model.timeline.TimelineCommentObject;
import de.ixbenia.model.timeline.TimelineEntry;
import de.ixbenia.model.timeline.TimelineImageObject;
import de.ixbenia.model.timeline.TimelineLikeObject;
import de.ixbenia.model.timeline.TimelineRouteObject;
import de.ixbenia.model.timeline.TimelineTextObject;
import de.ixbenia.model.user.User;
import de.ixbenia.utils.FileUtils;
import de.ixbenia.utils.JSONMapper;
import de.ixbenia.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * handles the Timeline Entries, and loads them from the database
 * <p/>
 * Timeline Entries can be one of the following Timeline Object types
 * Text
 * Image
 * Route
 */
public class TimelineManager {
    private static final String TAG = "TimelineManager";

    // used to map the JSON objects
    private static final String OBJECT_KEY_ROOT = "TimelineEntry";
    /**
     * Key of the text sub-object inside an entry's JSON, read both when parsing fetched pages and
     * when parsing the response to an add request.
     */
    private static final String OBJECT_KEY_TIMELINE_TEXT_OBJECT = "TimelineTextObject";
    private static final String OBJECT_KEY_TIMELINE_IMAGE_OBJECT = "TimelineImageObject";
    private static final String OBJECT_KEY_TIMELINE_ROUTE_OBJECT = "TimelineRouteObject";
    /**
     * The Image object sits one level deeper, inside the TimelineImageObject JSON, so it is
     * reached through two getJSONObject calls.
     */
    private static final String OBJECT_KEY_TIMELINE_IMAGE_OBJECT_IMAGE = "Image";
    /**
     * Read only in inflateJSONResponse, where the nested user object is turned into the entry's
     * User.
     */
    private static final String OBJECT_KEY_USER = "User";

    // holds the timeline entries
    private static List<TimelineEntry> entries = new ArrayList<TimelineEntry>();
    /**
     * Friend timeline, kept separate from entries; addFriend and addFriendInFront skip duplicates
     * by server id, and clearFriends or clear empty it.
     */
    private static List<TimelineEntry> friendEntries = new ArrayList<TimelineEntry>();

    // holds the temporary timeline entries for display, synced and not synced
    private static List<TimelineEntry> tmpEntries = new ArrayList<TimelineEntry>();
    /**
     * Entries whose local change has not reached the server: posts made offline, soft-deleted
     * entries, and at load time any row with server id 0 or the deleted flag. sync walks a copy of
     * it, and successful syncs remove entries from it.
     */
    private static List<TimelineEntry> unsynced = new ArrayList<TimelineEntry>();

    /**
     * Only reset to false in the load callbacks; callers set it to true through setIsLoading
     * before starting a fetch.
     */
    private static boolean sIsLoading = false;
    /**
     * Set by postText and postImage, and read and reset together by hasChanged.
     */
    private static boolean sHasChanged = false;

    /**
     * Used for toasts in reportEntry, postText and postImage and passed to JSONMapper; stays null
     * until setContext is called.
     */
    private static Context ctx;
    /**
     * Fallback for like when no handler is passed; like sends a message on it, so it has to be set
     * before such a call.
     */
    private static Handler likeHandler;
    /**
     * Fallback for comment when the caller passes a null handler; comment sends its result codes
     * to it.
     */
    private static Handler commentHandler;

    /**
     * Clears the database. If soft clear,
     * only rows whose local id is not 0 are deleted.
     *
     * @param softClear
     */
    public static void clearDatabase(boolean softClear) {
        // The writable handle is closed at the end, before the in-memory lists are cleared.
        SQLiteDatabase db = IxbeNia.getDatabase().getWriteabledatabase();
        if (softClear) {
            // Soft clear keeps only the rows whose local id column is 0 and deletes every other
            // row.
            db.execSQL("DELETE FROM " + TimelineEntry.TABLE +
                    " WHERE " + TimelineEntry.KEY_ID + " != 0");
        } else {
            db.execSQL("DELETE FROM " + TimelineEntry.TABLE);
        }

        db.close();

        // Empties entries, friendEntries and the text and image object caches; tmpEntries and
        // unsynced keep their contents.
        clear();
    }

    /**
     * Clears all databases if no unsynced content
     * is present.
     */
    public static void softClearDatabases() {
        // Each early return leaves all tables untouched while an entry, comment or like still
        // waits to be sent, so pending local work is not lost.
        if (TimelineManager.hasUnsyncedEntries()) return;
        if (CommentManager.hasUnsyncedComments()) return;
        if (LikeManager.hasUnsyncedLikes()) return;
        // Every table is then emptied fully, because each clearDatabase call receives false.
        TimelineManager.clearDatabase(false);
        TimelineImageManager.clearDatabase(false);
        TimelineTextManager.clearDatabase(false);
        LikeManager.clearDatabase(false);
        CommentManager.clearDatabase(false);
    }

    /**
     * Counts rows whose server id is still 0, meaning rows created locally that never got a server
     * id. A soft-deleted row that already has a server id is not counted here.
     */
    public static boolean hasUnsyncedEntries() {
        Database db = IxbeNia.getDatabase();
        Cursor c;
        c = db.query(
                "SELECT COUNT(*) FROM " + TimelineEntry.TABLE +
                        " WHERE " + TimelineEntry.KEY_ENTRY_ID + " = 0"
        );

        // A null or empty cursor falls through to false; the finally block closes the cursor on
        // both return paths.
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    if (c.getInt(0) > 0) {
                        return true;
                    } else {
                        return false;
                    }
                }
            } finally {
                c.close();
            }
        }
        return false;
    }

    /**
     * this method loads the entries from the database if any,
     */
    public static void loadTimelineEntries() {
        // Rows come newest first because of ORDER BY created DESC. They are appended without the
        // hasEntry check that add uses.
        Cursor c = IxbeNia.getDatabase().query("SELECT * FROM timelineentry ORDER BY created DESC");

        c.moveToFirst();
        TimelineEntry e;

        for (int i = 0; i < c.getCount(); i++) {
            e = inflateCursor(c);

            // Deleted rows stay out of the visible list but are still read, so the check below can
            // queue them for the server delete.
            if (!e.isDeleted()) {
                entries.add(e);
            }

            // Example: a row with server id 0 that is not deleted goes into both lists; a row with
            // server id 42 that is deleted goes only into unsynced, where sync sends the delete.
            if (e.getId() == 0 || e.isDeleted()) {
                unsynced.add(e);
            }

            c.moveToNext();
        }

        c.close();
    }

    /**
     * returns a TimelineEntryModel from a cursor entry
     *
     * @param c cursor to inflate from
     * @return TimelineEntry from given cursor
     */
    private static TimelineEntry inflateCursor(Cursor c) {
        // Reads every column by name. KEY_ENTRY_ID holds the server id and KEY_ID the local row
        // id. Only the user id is set here, not a User object.
        TimelineEntry e = new TimelineEntry();

        e.setId(c.getInt(c.getColumnIndex(TimelineEntry.KEY_ENTRY_ID)));
        e.setDBId(c.getInt(c.getColumnIndex(TimelineEntry.KEY_ID)));
        e.setUuid(c.getString(c.getColumnIndex(TimelineEntry.KEY_UUID)));
        e.setTimelineTypeId(c.getString(c.getColumnIndex(TimelineEntry.KEY_TYPE)));
        e.setCreated(c.getString(c.getColumnIndex(TimelineEntry.KEY_CREATED)));
        e.setUserId(c.getInt(c.getColumnIndex(TimelineEntry.KEY_USER_ID)));
        e.setTextObjectId(c.getInt(c.getColumnIndex(TimelineEntry.KEY_TEXT_OBJECT_ID)));
        e.setImageObjectId(c.getInt(c.getColumnIndex(TimelineEntry.KEY_IMAGE_OBJECT_ID)));
        e.setRouteObjectId(c.getInt(c.getColumnIndex(TimelineEntry.KEY_ROUTE_OBJECT_ID)));
        e.setTextObjectUuid(c.getString(c.getColumnIndex(TimelineEntry.KEY_TEXT_OBJECT_UUID)));
        e.setImageObjectUuid(c.getString(c.getColumnIndex(TimelineEntry.KEY_IMAGE_OBJECT_UUID)));
        e.setRouteObjectUuid(c.getString(c.getColumnIndex(TimelineEntry.KEY_ROUTE_OBJECT_UUID)));
        e.setFacebookPostId(c.getString(c.getColumnIndex(TimelineEntry.KEY_FACEBOOK_POST_ID)));
        e.setSharedOn(c.getInt(c.getColumnIndex(TimelineEntry.KEY_SHARED_ON)));
        // The deleted flag is stored as an integer; only the value 1 counts as deleted.
        e.setIsDeleted(c.getInt(c.getColumnIndex(TimelineEntry.KEY_ENTRY_IS_DELETED)) == 1);

        return e;
    }

    /**
     * Returns the last index of loaded entries.
     *
     * @return last index
     */
    public static int getLastIndex() {
        // Returns -1 when no entries are loaded.
        return entries.size() - 1;
    }

    /**
     * Saves a timeline entry to the database.
     *
     * @param e timeline entry to save
     * @return returns the entries ID
     */
    public static long save(TimelineEntry e) {
        // A nonzero local id means the row already exists, so the call becomes an update and
        // returns that existing id without inserting.
        if (e.getDBId() != 0) {
            update(e);
            return e.getDBId();
        }

        SQLiteDatabase db = IxbeNia.getDatabase().getWriteabledatabase();
        ContentValues cv = new ContentValues();

        cv.put(TimelineEntry.KEY_ENTRY_ID, e.getId());
        cv.put(TimelineEntry.KEY_TYPE, e.getTimelineType());
        cv.put(TimelineEntry.KEY_UUID, e.getUuid());
        cv.put(TimelineEntry.KEY_CREATED, e.getCreated());
        // Needs a User on the entry; entries read back by inflateCursor carry only a user id.
        cv.put(TimelineEntry.KEY_USER_ID, e.getUser().getId());
        cv.put(TimelineEntry.KEY_TEXT_OBJECT_ID, e.getTextObjectId());
        cv.put(TimelineEntry.KEY_IMAGE_OBJECT_ID, e.getImageObjectId());
        cv.put(TimelineEntry.KEY_ROUTE_OBJECT_ID, e.getRouteObjectId());
        cv.put(TimelineEntry.KEY_TEXT_OBJECT_UUID, e.getTextObjectUuid());
        cv.put(TimelineEntry.KEY_IMAGE_OBJECT_UUID, e.getImageObjectUuid());
        cv.put(TimelineEntry.KEY_ROUTE_OBJECT_UUID, e.getRouteObjectUuid());
        cv.put(TimelineEntry.KEY_FACEBOOK_POST_ID, e.getFacebookPostId());
        cv.put(TimelineEntry.KEY_SHARED_ON, e.getSharedOn());
        cv.put(TimelineEntry.KEY_ENTRY_IS_DELETED, e.isDeleted() ? 1 : 0);

        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
        long id = db.insert(TimelineEntry.TABLE, null, cv);

        // Storing the row id on the entry makes later save calls on it go to update instead of
        // inserting a second row.
        e.setDBId((int) id);

        return id;
    }

    /**
     * updates a timeline entry
     *
     * @param e
     */
    public static void update(TimelineEntry e) {
        // Rewrites every column of the row matched on the id column against the entry's local id;
        // an entry that was never saved has local id 0.
        SQLiteDatabase db = IxbeNia.getDatabase().getWriteabledatabase();

        ContentValues cv = new ContentValues();
        cv.put(TimelineEntry.KEY_ENTRY_ID, e.getId());
        cv.put(TimelineEntry.KEY_TYPE, e.getTimelineType());
        cv.put(TimelineEntry.KEY_UUID, e.getUuid());
        cv.put(TimelineEntry.KEY_CREATED, e.getCreated());
        cv.put(TimelineEntry.KEY_USER_ID, e.getUser().getId());
        cv.put(TimelineEntry.KEY_TEXT_OBJECT_ID, e.getTextObjectId());
        cv.put(TimelineEntry.KEY_IMAGE_OBJECT_ID, e.getImageObjectId());
        cv.put(TimelineEntry.KEY_ROUTE_OBJECT_ID, e.getRouteObjectId());
        cv.put(TimelineEntry.KEY_FACEBOOK_POST_ID, e.getFacebookPostId());
        cv.put(TimelineEntry.KEY_TEXT_OBJECT_UUID, e.getTextObjectUuid());
        cv.put(TimelineEntry.KEY_IMAGE_OBJECT_UUID, e.getImageObjectUuid());
        cv.put(TimelineEntry.KEY_ROUTE_OBJECT_UUID, e.getRouteObjectUuid());
        cv.put(TimelineEntry.KEY_SHARED_ON, e.getSharedOn());
        cv.put(TimelineEntry.KEY_ENTRY_IS_DELETED, e.isDeleted() ? 1 : 0);

        // No transaction is opened here; when called from inflateJSONResponse the write joins that
        // method's transaction.
        db.update(TimelineEntry.TABLE, cv, "id=?", new String[]{String.valueOf(e.getDBId())});
    }

    public static void add(TimelineEntry e) {
        // Duplicates are checked by server id. Since locally created entries all have server id 0,
        // a second such entry is skipped while one is already in the list.
        if (hasEntry(e.getId())) {
            return;
        }
        entries.add(e);
    }

    public static void addFriend(TimelineEntry e) {
        if (hasFriendEntry(e.getId())) {
            return;
        }
        friendEntries.add(e);
    }

    /**
     * removes a TimelineEntry from all lists, but not from
     * the local DB
     */
    public static void removeTimelineEntry(TimelineEntry entry) {
        // Only entries and unsynced are touched; tmpEntries, friendEntries and the table keep the
        // entry.
        entries.remove(entry);
        unsynced.remove(entry);
    }

    public static void deleteTimelineEntry(TimelineEntry entry) {
        // Hard delete by local row id, followed by removal from the in-memory lists.
        IxbeNia.getDatabase().exec("DELETE FROM " + TimelineEntry.TABLE + " WHERE " + TimelineEntry.KEY_ID + " = " + entry.getDBId());

        removeTimelineEntry(entry);
    }

    /**
     * Set a timeline entry as deleted (soft delete)
     *
     * @param entry
     */
    public static void setEntryAsDeleted(TimelineEntry entry) {
        // The flag is written to the table first, so the deletion survives a restart;
        // loadTimelineEntries then queues the row again because of the flag.
        entry.setIsDeleted(true);
        update(entry);

        // Queued for sync, which calls deleteEntryFromServer. That call also sends every other
        // pending entry, comment and like.
        unsynced.add(entry);
        entries.remove(entry);

        sync();
    }

    /**
     * Reports an entry to the IxbeNia team.
     *
     * @param entry
     */
    public static void reportEntry(final TimelineEntry entry) {
        // Without a logged-in user nothing is sent. The report is an HTTP DELETE on the entry's
        // server id, authenticated with the user's email and password.
        if (UserManager.getCurrentUser() == null) {
            return;
        }

        OkHttpClient client = new OkHttpClient.Builder()
                .build();


        AndroidNetworking.delete(IxbeNia.SERVER_URL + "/timeline_entries/report_inappropriate_timeline_entry/" + entry.getId() + ".json")
                .setUserAgent("IxbeNia/" + IxbeNia.getVersion() + " Android/" + android.os.Build.VERSION.SDK_INT + "/" + android.os.Build.VERSION.RELEASE)
                .setOkHttpClient(client)
                .addHeaders("Authorization", Credentials.basic(UserManager.getCurrentUser().getEMailAddress(), UserManager.getCurrentUser().getPassword()))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsOkHttpResponse(new OkHttpResponseListener() {
                    @Override
                    public void onResponse(Response response) {
                        // Only status 200 shows a confirmation toast; other codes and network
                        // errors are ignored, and no local data changes either way.
                        if (response.code() == 200) {
                            Toast.makeText(ctx, "Moment wurde gemeldet und wird vom IxbeNia Team geprüft", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {

                    }
                });
    }

    /**
     * Deletes on the server, then locally; with no logged-in user nothing happens.
     */
    public static void deleteEntryFromServer(final TimelineEntry entry) {
        if (UserManager.getCurrentUser() == null) {
            return;
        }

        // An id of 0 or -1 means the server never received this entry, so only the local row and
        // list entries are removed.
        if (entry.getId() == -1 || entry.getId() == 0) {
            deleteTimelineEntry(entry);
            return;
        }

        // When offline the entry stays in unsynced if it is there, so a later sync tries again.
        if (!IxbeNia.isConnected()) {
            return;
        }

        OkHttpClient client = new OkHttpClient.Builder()
                .build();


        AndroidNetworking.delete(IxbeNia.SERVER_URL + "/timeline_entries/delete/" + entry.getId() + ".json")
                .setUserAgent("IxbeNia/" + IxbeNia.getVersion() + " Android/" + android.os.Build.VERSION.SDK_INT + "/" + android.os.Build.VERSION.RELEASE)
                .setOkHttpClient(client)
                .addHeaders("Authorization", Credentials.basic(UserManager.getCurrentUser().getEMailAddress(), UserManager.getCurrentUser().getPassword()))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsOkHttpResponse(new OkHttpResponseListener() {
                    @Override
                    public void onResponse(Response response) {
                        // The local row is removed only after the server confirms with 200, which
                        // also takes the entry out of unsynced.
                        if (response.code() == 200) {
                            deleteTimelineEntry(entry);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {

                    }
                });

    }

    /**
     * returns a true if the entrie is loaded, false otherwise
     *
     * @param entryId
     * @return
     */
    public static boolean hasEntry(int entryId) {
        // Linear scan over the own-timeline list by server id; friendEntries is not searched.
        for (TimelineEntry e : entries) {
            if (e.getId() == entryId) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasFriendEntry(int entryId) {
        for (TimelineEntry e : friendEntries) {
            if (e.getId() == entryId) {
                return true;
            }
        }
        return false;
    }


    /**
     * async. GET /timeline_entries/index/before:(date)/limit:(limit).json
     */
    public static void loadTimelineFromServerBefore(int limit, Date date, final Handler handler, final int listStartIndex, final User forUser) {
        // With no user the handler still receives an empty message, so a waiting caller is
        // released.
        if (UserManager.getCurrentUser() == null) {
            if (handler != null) {
                handler.sendEmptyMessage(0);
            }
            return;
        }

        // SimpleDateFormat copies %20 literally, so the path carries a URL-encoded space between
        // the day and the hour. The default locale and time zone are used.
        String theDate = new SimpleDateFormat("yyyy.MM.dd%20HH:mm:ss").format(date);

        String path = "/timeline_entries/index/before:" + theDate + "/limit:" + limit + ".json";

        // The friend filter is added only for a user with a nonzero id; otherwise the current
        // user's own timeline is requested.
        if (forUser != null && forUser.getId() != 0) {
            path = "/timeline_entries/index/before:" + theDate + "/limit:" + limit + "/friend_id:" + forUser.getId() + ".json";
        }

        OkHttpClient client = new OkHttpClient.Builder()
                .build();


        AndroidNetworking.get(IxbeNia.SERVER_URL + path)
                .setUserAgent("IxbeNia/" + IxbeNia.getVersion() + " Android/" + android.os.Build.VERSION.SDK_INT + "/" + android.os.Build.VERSION.RELEASE)
                .setOkHttpClient(client)
                .addHeaders("Authorization", Credentials.basic(UserManager.getCurrentUser().getEMailAddress(), UserManager.getCurrentUser().getPassword()))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            // Parses and stores the page. On any parse error inflateJSONResponse
                            // returns null, size() then throws, and the catch block reports zero
                            // entries.
                            List<TimelineEntry> entries = TimelineManager.inflateJSONResponse(response);
                            int loadedCount = entries.size();

                            // send back the amount of loaded entries
                            if (handler != null) {
                                // arg1 is the number of entries, arg2 passes the caller's
                                // listStartIndex back unchanged, and obj holds the list. Adding
                                // the entries to a timeline list is left to the handler.
                                Message msg = new Message();
                                msg.arg1 = loadedCount;
                                msg.arg2 = listStartIndex;
                                msg.obj = entries;
                                handler.sendMessage(msg);

                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage());
                            if (handler != null) {
                                Message msg = new Message();
                                msg.arg1 = 0;
                                msg.arg2 = 0;
                                handler.sendMessage(msg);
                            }
                        }

                        // Reset in both the success and the parse-failure path, so the next fetch
                        // may start.
                        sIsLoading = false;
                    }

                    @Override
                    public void onError(ANError error) {
                        // Errors produce the same arg1 0 / arg2 0 message as a failed parse, with
                        // no obj, so the handler sees zero loaded entries.
                        if (handler != null) {
                            Message msg = new Message();
                            msg.arg1 = 0;
                            msg.arg2 = 0;
                            handler.sendMessage(msg);
                        }

                        sIsLoading = false;
                    }
                });

    }

    /**
     * async. GET /timeline_entries/index/since:(date)/limit:(limit).json
     */
    public static void loadTimelineFromServerSince(int limit, Date date, final Handler handler, final int listStartIndex, final User forUser) {

        // Same flow as loadTimelineFromServerBefore, but asks for entries newer than the date.
        if (UserManager.getCurrentUser() == null) {
            if (handler != null) {
                handler.sendEmptyMessage(0);
            }
            return;
        }

        String theDate = new SimpleDateFormat("yyyy.MM.dd%20HH:mm:ss").format(date);

        String path = "/timeline_entries/index/since:" + theDate + "/limit:" + limit + ".json";

        // Same friend rule as the before variant: only a non-null user with a nonzero id adds the
        // friend_id segment.
        if (forUser != null && forUser.getId() != 0) {
            path = "/timeline_entries/index/since:" + theDate + "/limit:" + limit + "/friend_id:" + forUser.getId() + ".json";
        }

        OkHttpClient client = new OkHttpClient.Builder()
                .build();

        AndroidNetworking.get(IxbeNia.SERVER_URL + path)
                .setUserAgent("IxbeNia/" + IxbeNia.getVersion() + " Android/" + android.os.Build.VERSION.SDK_INT + "/" + android.os.Build.VERSION.RELEASE)
                .setOkHttpClient(client)
                .addHeaders("Authorization", Credentials.basic(UserManager.getCurrentUser().getEMailAddress(), UserManager.getCurrentUser().getPassword()))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            // A null result from a failed parse throws on size() and ends in the
                            // zero-count message below.
                            List<TimelineEntry> entries = TimelineManager.inflateJSONResponse(response);
                            int loadedCount = entries.size();

                            if (handler != null) {
                                Message msg = new Message();
                                msg.arg1 = loadedCount;
                                msg.arg2 = listStartIndex;
                                msg.obj = entries;
                                handler.sendMessage(msg);

                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage());
                            if (handler != null) {
                                Message msg = new Message();
                                msg.arg1 = 0;
                                msg.arg2 = 0;
                                handler.sendMessage(msg);
                            }
                        }

                        // Cleared on success and parse failure alike; onError clears it too.
                        sIsLoading = false;
                    }

                    @Override
                    public void onError(ANError error) {
                        if (handler != null) {
                            Message msg = new Message();
                            msg.arg1 = 0;
                            msg.arg2 = 0;
                            handler.sendMessage(msg);
                        }

                        sIsLoading = false;
                    }
                });

    }

    /**
     * Returns the Timeline Entries that have been created by the
     * current user and are not yet synced from the server
     *
     * @return List<TimelineEntry>
     */
    public static List<TimelineEntry> getTempEntries() {
        // Returns the live list. postText and postImage add to it.
        return tmpEntries;
    }

    /**
     * Is the timeline currently loading all timeline entries
     *
     * @return
     */
    public static boolean isLoading() {
        return sIsLoading;
    }

    /**
     * Callers set this to true before a fetch; only the load callbacks set it back to false.
     */
    public static void setIsLoading(boolean b) {
        sIsLoading = b;
    }

    /**
     * @param entry TimelineEntry unique ID to search for
     * @return Timeline Entry or null if not found
     */
    public static TimelineEntry findById(int entry) {
        // Searches only entries, by server id; with 0 it returns the first locally created entry
        // that has not yet been synced.
        for (TimelineEntry e : entries) {
            if (e.getId() == entry) {
                return e;
            }
        }
        return null;
    }

    /**
     * returns a List of Timeline Entries from a JSON Response
     * <p/>
     * SAVES THE ENTRIES TO THE DATABASE AS WELL
     *
     * @param jsonObject
     * @return List<TimelineEntry>
     */
    private static List<TimelineEntry> inflateJSONResponse(JSONArray jsonObject) {
        // All inserts for the page run in one transaction: one exception rolls back every row
        // saved so far and returns null. Objects already added to the in-memory managers are not
        // removed.
        List<TimelineEntry> responseEntries = new ArrayList<TimelineEntry>();

        SQLiteDatabase db = IxbeNia.getDatabase().getWriteabledatabase();
        db.beginTransaction();
        try {
            // go through all the entries and create models
            //
            // NOTE: the API returns an array of JSON elements
            // not a JSON object
            for (int i = 0; i < jsonObject.length(); i++) {

                // The array elements are wrappers; the entry fields sit under the TimelineEntry
                // key.
                JSONObject entry = (JSONObject) jsonObject.get(i);

                entry = entry.getJSONObject(OBJECT_KEY_ROOT);

                // map the entry object
                TimelineEntry e = JSONMapper.newInstanceFromJSONObject(TimelineEntry.class, entry, ctx);

                // inflate the subordinate objects
                if (e.isImage()) {

                    // A failure while reading the nested Image is only logged, and parsing goes on
                    // with whatever the image already holds.
                    Image image = null;
                    try {
                        image = new Image();

                        JSONMapper.populateObjectFromJSONObject(image, entry
                                .getJSONObject(OBJECT_KEY_TIMELINE_IMAGE_OBJECT)
                                .getJSONObject(OBJECT_KEY_TIMELINE_IMAGE_OBJECT_IMAGE));

                        // add a client uuid for new objects
                        image.setUuid(Utils.generateUUID());

                        // Image gets a fresh client uuid before it is cached, because the image
                        // object below links to it by uuid.
                        ImageManager.add(image);
                    } catch (Exception exception) {
                        Log.e(TAG, exception.toString());
                    }

                    // map the image object
                    TimelineImageObject iobj = new TimelineImageObject();

                    // The image's id and uuid are copied onto the object before the rest of its
                    // fields are filled from the JSON.
                    iobj.setImageId(image.getId());
                    iobj.setImageUuid(image.getUuid());

                    JSONMapper.populateObjectFromJSONObject(iobj, entry.getJSONObject(OBJECT_KEY_TIMELINE_IMAGE_OBJECT));

                    // A uuid is generated when the server sent none; syncImage looks up image
                    // objects by uuid.
                    if (iobj.getUuid() == null) {
                        iobj.setUuid(Utils.generateUUID());
                    }

                    // add the image object to the list of objects
                    TimelineImageManager.add(iobj);

                    // OVERWRITE the Image Object ID and UUID
                    e.setImageObjectId(iobj.getId());
                    e.setImageObjectUuid(iobj.getUuid());
                } else if (e.isText()) {
                    TimelineTextObject tobj = new TimelineTextObject();

                    try {
                        // Parse errors are logged; the text object is still cached below with
                        // whatever fields were filled.
                        JSONMapper.populateObjectFromJSONObject(tobj, entry.getJSONObject(OBJECT_KEY_TIMELINE_TEXT_OBJECT));

                        // local uuid
                        if (tobj.getUuid() == null) {
                            tobj.setUuid(Utils.generateUUID());
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage());
                    }

                    // Cached even when parsing failed, so the entry always points to some text
                    // object.
                    TimelineTextManager.add(tobj);

                    // OVERWRITE the Text Object ID and UUID
                    // possibly temporary
                    e.setTextObjectId(tobj.getId());
                    e.setTextObjectUuid(tobj.getUuid());
                } else {
                    // is a route
                    TimelineRouteObject tobj = new TimelineRouteObject();

                    // Not wrapped in its own try, so a missing route object aborts the whole page.
                    // Only its id and uuid are copied onto the entry.
                    JSONMapper.populateObjectFromJSONObject(tobj, entry.getJSONObject(OBJECT_KEY_TIMELINE_ROUTE_OBJECT));

                    // local uuid
                    if (tobj.getUuid() == null) {
                        tobj.setUuid(Utils.generateUUID());
                    }

                    // OVERWRITE the Route Object ID and UUID
                    // possibly temporary
                    e.setRouteObjectId(tobj.getId());
                    e.setRouteObjectUuid(tobj.getUuid());
                }

                // Both arrays are required; a missing key throws and rolls back the entire page.
                LikeManager.inflateLikesFromJSONResponse(entry.getJSONArray("TimelineLikeObject"));
                CommentManager.inflateCommentsFromJSONResponse(entry.getJSONArray("TimelineCommentObject"));

                // set the user for this TimelineEntry
                e.setUser(UserManager.createFromJSONObject(entry.getJSONObject(OBJECT_KEY_USER), false));

                // save new entries to the database
                if (!hasEntry(e.getId())) {
                    // The check looks at the in-memory entries list, not the table, and compares
                    // server ids.
                    save(e);
                }

                // Known entries are returned too, so the handler gets the full page.
                responseEntries.add(e);
            }
            // Marking success before the finally block lets endTransaction commit; without it
            // endTransaction rolls everything back.
            db.setTransactionSuccessful();

        } catch (Exception e) {
            Log.e(TAG, e.toString());
            // The finally block still ends the transaction after this return, which rolls back
            // this page's inserts.
            return null;
        } finally {
            db.endTransaction();
        }

        return responseEntries;
    }

    /**
     * Add a text for timeline
     *
     * @param text
     */
    public static void postText(String text, int sharedOn, Date created) {
        // The change flag is set before the user check, so it is raised even when no post is made.
        sHasChanged = true;
        User user = UserManager.getCurrentUser();
        if (user == null) {
            return;
        }

        // Stored and sent in dash-separated form, unlike the dotted form used in the load paths.
        String sDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(created);

        final TimelineEntry entry = new TimelineEntry();

        // create a text object
        final TimelineTextObject textObject = new TimelineTextObject();
        textObject.setUuid(Utils.generateUUID());
        textObject.setText(text);

        // The text object is stored and cached before the entry so the entry can reference it.
        TimelineTextManager.save(textObject);
        TimelineTextManager.add(textObject);

        // create a timeline entry
        entry.setUuid(Utils.generateUUID());
        entry.setTextObject(textObject);
        entry.setSharedOn(sharedOn);
        entry.setTimelineTypeId("Text");
        entry.setCreated(sDate);
        entry.setUser(user);

        // Saved with server id 0, so the row counts as unsynced in the table until the response
        // updates it.
        save(entry);

        entry.setIsTemp(true);
        // Inserted at the front, keeping entries newest first as loadTimelineEntries orders them.
        entries.add(0, entry);
        tmpEntries.add(entry);

        // When online the entry is not put into unsynced. If the request fails it stays in the
        // table with server id 0, and the next loadTimelineEntries queues it.
        if (IxbeNia.isConnected()) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .build();


            AndroidNetworking.post(IxbeNia.SERVER_URL + "/timeline_entries/add.json")
                    .addBodyParameter("TimelineEntry[type]", "Text")
                    .addBodyParameter("TimelineEntry[TimelineTextObject][text]", text)
                    .addBodyParameter("TimelineEntry[TimelineTextObject][uuid]", textObject.getUuid())
                    .addBodyParameter("TimelineEntry[shared_on]", "" + sharedOn)
                    .addBodyParameter("TimelineEntry[created]", "" + sDate)
                    .addBodyParameter("TimelineEntry[uuid]", entry.getUuid())
                    .setUserAgent("IxbeNia/" + IxbeNia.getVersion() + " Android/" + android.os.Build.VERSION.SDK_INT + "/" + android.os.Build.VERSION.RELEASE)
                    .setOkHttpClient(client)
                    .addHeaders("Authorization", Credentials.basic(UserManager.getCurrentUser().getEMailAddress(), UserManager.getCurrentUser().getPassword()))
                    .setPriority(Priority.MEDIUM)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The response mirrors the request: the entry under TimelineEntry with
                            // its text object nested inside.
                            try {
                                JSONObject eobj = response.getJSONObject(OBJECT_KEY_ROOT);
                                JSONObject obj = eobj.getJSONObject(OBJECT_KEY_TIMELINE_TEXT_OBJECT);

                                // set IDs
                                entry.setId(eobj.getInt("id"));
                                textObject.setId(obj.getInt("id"));
                                // update db
                                TimelineManager.update(entry);
                                TimelineTextManager.update(textObject);
                            } catch (Exception e) {
                                Log.e(TAG, e.toString());
                            }
                        }

                        @Override
                        public void onError(ANError error) {
                        }
                    });
        } else {
            // Offline posts get a toast and are queued, so the next sync uploads them with
            // syncText.
            Toast.makeText(ctx, "Keine Verbindung. Wird später gesynct.", Toast.LENGTH_SHORT).show();

            // the timeline entry is not synced with the server!!!!
            unsynced.add(entry);
        }
    }

    /**
     * Add an image for timeline
     *
     * @param path absolute path to the image
     * @param text image's text
     */
    public static void postImage(final String path, String text, int sharedOn, Date created) {
        // Flags a change before the user check and before the image is decoded, so the flag is set
        // even if either step returns early.
        sHasChanged = true;
        User user = UserManager.getCurrentUser();
        if (user == null) {
            return;
        }

        String sDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(created);

        final TimelineEntry entry = new TimelineEntry();
        final TimelineImageObject imageObject = new TimelineImageObject();
        final Image image = new Image();

        Bitmap bmp = BitmapFactory.decodeFile(path);

        // A file that cannot be decoded ends the post before anything is stored.
        if (bmp == null) {
            return;
        }

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, os);

        // Height divided by width; for example a 4000 by 3000 landscape photo gives 0.75.
        float ratio = (float) bmp.getHeight() / (float) bmp.getWidth();

        // client uuid, also used as file name of the cached image
        String uuid = Utils.generateUUID();

        // One uuid serves as both client names and, until the server answers, as the stored image
        // names.
        image.setImageRetinaClientUUID(uuid);
        image.setImageSmallClientUUID(uuid);

        image.setImageRetina(uuid);
        image.setImageSmall(uuid);
        image.setUuid(Utils.generateUUID());
        image.setAspectRatio(ratio);

        // The image is stored and cached before the image object, whose image id and uuid come
        // from it.
        ImageManager.save(image);
        ImageManager.add(image);

        imageObject.setText(text);
        imageObject.setImageId(image.getId());
        imageObject.setImageUuid(image.getUuid());
        imageObject.setUuid(Utils.generateUUID());

        // Stored before the entry, which references it through setImageObject.
        TimelineImageManager.save(imageObject);
        TimelineImageManager.add(imageObject);

        // create a timeline entry
        entry.setImageObject(imageObject);
        entry.setSharedOn(sharedOn);
        entry.setUuid(Utils.generateUUID());
        entry.setTimelineTypeId("Image");
        entry.setCreated(sDate);
        entry.setUser(user);

        // Saved with server id 0, so the row stays unsynced in the table until the response fills
        // in the id.
        save(entry);

        entry.setIsTemp(true);
        entries.add(0, entry);
        tmpEntries.add(entry);

        // move the original to the local cache; the upload reads the cached file by this name
        FileUtils.renameFile(IxbeNia.getImageCachePath(), FileUtils.extractFileName(path), uuid + ".jpg");
        // Built from the retina client uuid; here it equals the small one, since both were set to
        // the same value.
        final String smallImageFile = FileUtils.generateAbsoluteImageFileName(image.getImageRetinaClientUUID());

        // As in postText, an online post is not added to unsynced; a failed upload is only picked
        // up again through the table on the next load.
        if (IxbeNia.isConnected()) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .build();


            AndroidNetworking.upload(IxbeNia.SERVER_URL + "/timeline_entries/add.json")
                    .addMultipartParameter("TimelineEntry[type]", "Image")
                    .addMultipartParameter("TimelineEntry[shared_on]", "" + sharedOn)
                    .addMultipartParameter("TimelineEntry[created]", sDate)
                    .addMultipartParameter("TimelineEntry[TimelineImageObject][text]", text)
                    .addMultipartParameter("TimelineEntry[TimelineImageObject][uuid]", imageObject.getUuid())
                    .addMultipartParameter("TimelineEntry[TimelineImageObject][Image][image_small_client_uuid]", image.getImageSmallClientUUID())
                    .addMultipartParameter("TimelineEntry[TimelineImageObject][Image][image_retina_client_uuid]", image.getImageRetinaClientUUID())
                    .addMultipartParameter("TimelineEntry[uuid]", entry.getUuid())
                    .addMultipartFile("image", new File(smallImageFile))
                    .setUserAgent("IxbeNia/" + IxbeNia.getVersion() + " Android/" + android.os.Build.VERSION.SDK_INT + "/" + android.os.Build.VERSION.RELEASE)
                    .setOkHttpClient(client)
                    .addHeaders("Authorization", Credentials.basic(UserManager.getCurrentUser().getEMailAddress(), UserManager.getCurrentUser().getPassword()))
                    .setPriority(Priority.MEDIUM)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // The answer nests the Image inside the TimelineImageObject inside
                                // the entry, matching the multipart field names.
                                JSONObject eobj = response.getJSONObject(OBJECT_KEY_ROOT);
                                JSONObject iobj = eobj.getJSONObject(OBJECT_KEY_TIMELINE_IMAGE_OBJECT);
                                JSONObject obj = iobj.getJSONObject(OBJECT_KEY_TIMELINE_IMAGE_OBJECT_IMAGE);

                                // set IDs
                                entry.setId(eobj.getInt("id"));
                                imageObject.setId(iobj.getInt("id"));
                                imageObject.setImageId(obj.getInt("id"));
                                // The server's image names replace the uuid placeholders. The
                                // client uuid fields are kept, so the cached file can still be
                                // found by its name.
                                image.setId(obj.getInt("id"));
                                image.setImageRetina(obj.getString("image_retina"));
                                image.setImageSmall(obj.getString("image_small"));

                                // update db
                                TimelineManager.update(entry);
                                ImageManager.update(image);
                                TimelineImageManager.update(imageObject);
                            } catch (Exception e) {
                                Log.e(TAG, e.toString());
                            }
                        }

                        @Override
                        public void onError(ANError error) {
                            // Errors are only logged; the entry keeps server id 0 in the table.
                            Log.v(TAG, error.toString());
                        }
                    });

        } else {
            // Offline images are queued; syncImage later finds the cached file by its client uuid.
            Toast.makeText(ctx, "Keine Verbindung. Wird später gesynct.", Toast.LENGTH_SHORT).show();

            // the timeline entry is not synced with the server!!!!
            unsynced.add(entry);
        }
    }

    /**
     * Like a timeline entry
     *
     * @param entry
     */
    public static void like(TimelineEntry entry, final int value, Handler handler) {
        // A null handler falls back to likeHandler; every path below sends on the chosen handler.
        if (handler == null) {
            handler = likeHandler;
        }

        User user = UserManager.getCurrentUser();
        if (user == null) {
            handler.sendEmptyMessage(0);
            return;
        }

        // Looked up by the entry's server id and the user id, then given the new value before it
        // is cached.
        final TimelineLikeObject like = LikeManager.getUserLikeValue(entry.getId(), user.getId(), true);
        like.setLikeValue(value);

        // Cached before the request, so the new value shows at once; the database write happens
        // only in the success callback.
        LikeManager.add(like);

        // When offline no request is made here; the like stays in LikeManager, whose sync runs at
        // the end of sync.
        if (IxbeNia.isConnected()) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .build();


            AndroidNetworking.post(IxbeNia.SERVER_URL + "/likes/like.json")
                    .addBodyParameter("TimelineLikeObject[timeline_entry_id]", "" + like.getEntryId())
                    .addBodyParameter("TimelineLikeObject[value]", "" + like.getLikeValue())
                    .addBodyParameter("TimelineLikeObject[uuid]", like.getUuid())
                    .setUserAgent("IxbeNia/" + IxbeNia.getVersion() + " Android/" + android.os.Build.VERSION.SDK_INT + "/" + android.os.Build.VERSION.RELEASE)
                    .setOkHttpClient(client)
                    .addHeaders("Authorization", Credentials.basic(UserManager.getCurrentUser().getEMailAddress(), UserManager.getCurrentUser().getPassword()))
                    .setPriority(Priority.MEDIUM)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                JSONObject likeJson = response.getJSONObject("TimelineLikeObject");

                                // The server id is stored before saving, so the saved row carries
                                // it.
                                like.setId(likeJson.getInt("id"));

                                LikeManager.save(like);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(ANError error) {

                        }
                    });
        }

        // Sent right away, whether or not a request was started; it does not wait for the server's
        // answer.
        handler.sendEmptyMessage(0);
    }

    /**
     * Comment a timeline entry
     *
     * @param entry - the entry
     * @param text  - the user text
     */
    public static void comment(TimelineEntry entry, final String text, final Handler handler) {
        // Result codes sent to the handler: -1 for no user or no connection, 0 just before the
        // request is sent.
        Handler cmtHandler = handler;
        if (cmtHandler == null) {
            cmtHandler = commentHandler;
        }

        // Returns before anything is cached when no user is logged in.
        if (UserManager.getCurrentUser() == null) {
            cmtHandler.sendEmptyMessage(-1);
            return;
        }

        // create a TimelineCommentObject
        final TimelineCommentObject comment = new TimelineCommentObject();
        comment.setCreated(Utils.dateToString(Utils.now()));
        comment.setUserId(UserManager.getCurrentUser().getId());
        comment.setUuid(Utils.generateUUID());
        comment.setText(text);
        // Uses the entry's server id, which is 0 for an entry that has not been synced yet.
        comment.setEntryId(entry.getId());

        // Cached in memory in both the online and offline case; the database write happens only in
        // the success callback.
        CommentManager.add(comment);

        if (IxbeNia.isConnected()) {
            // The handler is told 0 before the request leaves, so success here means the request
            // was started, not accepted.
            cmtHandler.sendEmptyMessage(0);
            OkHttpClient client = new OkHttpClient.Builder()
                    .build();


            AndroidNetworking.post(IxbeNia.SERVER_URL + "/comments/comment.json")
                    .addBodyParameter("TimelineCommentObject[timeline_entry_id]", "" + comment.getEntryId())
                    .addBodyParameter("TimelineCommentObject[text]", comment.getText())
                    .addBodyParameter("TimelineCommentObject[uuid]", comment.getUuid())
                    .setUserAgent("IxbeNia/" + IxbeNia.getVersion() + " Android/" + android.os.Build.VERSION.SDK_INT + "/" + android.os.Build.VERSION.RELEASE)
                    .setOkHttpClient(client)
                    .addHeaders("Authorization", Credentials.basic(UserManager.getCurrentUser().getEMailAddress(), UserManager.getCurrentUser().getPassword()))
                    .setPriority(Priority.MEDIUM)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                JSONObject cobj = response.getJSONObject("TimelineCommentObject");

                                comment.setId(cobj.getInt("id"));

                                // Saved only after the server id is known.
                                CommentManager.save(comment);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(ANError error) {

                        }
                    });

        } else {
            // Offline comments stay only in CommentManager's memory here; sync later calls
            // CommentManager.sync.
            cmtHandler.sendEmptyMessage(-1);
        }

    }

    /**
     * Returns true if the timeline changed.
     * <p/>
     * e.g. if a new entry had been added
     *
     * @return hasChanged
     */
    public static boolean hasChanged() {
        // Reads and resets in one call: a second call returns false until the next post.
        boolean b = sHasChanged;
        sHasChanged = false;
        return b;
    }

    /**
     * syncs all unsynced Timeline Entries, then the comments and likes
     */
    public static void sync() {
        if (unsynced == null) {
            return;
        }

        // copy the list, entries get removed from it while syncing
        ArrayList<TimelineEntry> unsync = new ArrayList<TimelineEntry>(unsynced);

        /*
        Sync the entries which have been created or deleted offline.
         */
        for (TimelineEntry entry : unsync) {
            // Deletion is checked first, so a deleted image or text entry is deleted on the server
            // rather than uploaded. Entries that are neither deleted, image nor text are skipped
            // and stay queued.
            if (entry.isDeleted()) {
                TimelineManager.deleteEntryFromServer(entry);
            } else if (entry.isImage()) {
                syncImage(entry);
            } else if (entry.isText()) {
                syncText(entry);
            }
        }

        // Started right after the entry requests are sent, without waiting for their responses.
        CommentManager.sync();
        LikeManager.sync();
    }

    /**
     * syncs an image Timeline Entry
     *
     * @param entry
     */
    private static void syncImage(final TimelineEntry entry) {
        // Goes from entry to image object to image by uuid; any missing link or missing user
        // returns early and leaves the entry queued.
        if (UserManager.getCurrentUser() == null) {
            return;
        }

        final TimelineImageObject imageObject = TimelineImageManager.findById(entry.getImageObjectUuid());

        if (imageObject == null) {
            return;
        }

        final Image image = ImageManager.findById(imageObject.getImageUuid());

        if (image == null) {
            return;
        }

        // post the image
        final String smallImageFile = FileUtils.generateAbsoluteImageFileName(image.getImageSmallClientUUID());
        final String bigImageFile = FileUtils.generateAbsoluteImageFileName(image.getImageRetinaClientUUID());

        String selectedImageFile = "";

        // Prefers the retina file and falls back to the small one; if neither exists the entry is
        // left queued and nothing is sent.
        if (FileUtils.fileExists(bigImageFile)) {
            selectedImageFile = bigImageFile;
        } else if (FileUtils.fileExists(smallImageFile)) {
            selectedImageFile = smallImageFile;
        } else {
            return;
        }

        try {
            // When offline nothing is sent and the entry stays in unsynced.
            if (IxbeNia.isConnected()) {
                OkHttpClient client = new OkHttpClient.Builder()
                        .build();


                AndroidNetworking.upload(IxbeNia.SERVER_URL + "/timeline_entries/add.json")
                        .addMultipartParameter("TimelineEntry[type]", "Image")
                        .addMultipartParameter("TimelineEntry[shared_on]", "" + entry.getSharedOn())
                        .addMultipartParameter("TimelineEntry[created]", entry.getCreated())
                        .addMultipartParameter("TimelineEntry[TimelineImageObject][text]", imageObject.getText())
                        .addMultipartParameter("TimelineEntry[TimelineImageObject][uuid]", imageObject.getUuid())
                        .addMultipartParameter("TimelineEntry[TimelineImageObject][Image][image_small_client_uuid]", image.getImageSmallClientUUID())
                        .addMultipartParameter("TimelineEntry[TimelineImageObject][Image][image_retina_client_uuid]", image.getImageRetinaClientUUID())
                        .addMultipartParameter("TimelineEntry[uuid]", entry.getUuid())
                        .addMultipartFile("image", new File(selectedImageFile))
                        .setUserAgent("IxbeNia/" + IxbeNia.getVersion() + " Android/" + android.os.Build.VERSION.SDK_INT + "/" + android.os.Build.VERSION.RELEASE)
                        .setOkHttpClient(client)
                        .addHeaders("Authorization", Credentials.basic(UserManager.getCurrentUser().getEMailAddress(), UserManager.getCurrentUser().getPassword()))
                        .setPriority(Priority.MEDIUM)
                        .build()
                        .getAsJSONObject(new JSONObjectRequestListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    JSONObject eobj = response.getJSONObject(OBJECT_KEY_ROOT);
                                    JSONObject iobj = eobj.getJSONObject(OBJECT_KEY_TIMELINE_IMAGE_OBJECT);
                                    JSONObject obj = iobj.getJSONObject(OBJECT_KEY_TIMELINE_IMAGE_OBJECT_IMAGE);

                                    // set IDs
                                    entry.setId(eobj.getInt("id"));
                                    imageObject.setId(iobj.getInt("id"));
                                    imageObject.setImageId(obj.getInt("id"));

                                    image.setId(obj.getInt("id"));
                                    image.setImageRetina(obj.getString("image_retina"));
                                    image.setImageSmall(obj.getString("image_small"));
                                    // Client uuid fields take the server names. The cached paths
                                    // were captured in final locals beforehand, so the deletes
                                    // below still target the old files.
                                    image.setImageRetinaClientUUID(obj.getString("image_retina"));
                                    image.setImageSmallClientUUID(obj.getString("image_small"));

                                    // delete the cached image files
                                    FileUtils.deleteFile(smallImageFile);
                                    FileUtils.deleteFile(bigImageFile);

                                    // update db
                                    TimelineManager.update(entry);
                                    ImageManager.update(image);
                                    TimelineImageManager.update(imageObject);

                                    // Only a successful response removes the entry from the queue;
                                    // errors leave it for the next sync.
                                    TimelineManager.unsynced.remove(entry);
                                } catch (Exception e2) {
                                    Log.e(TAG, e2.getMessage());
                                }
                            }

                            @Override
                            public void onError(ANError error) {
                                Log.v(TAG, error.toString());
                            }
                        });
            }
        } catch (Exception e) {
            // Catches failures while building the request, such as the image file handling; the
            // entry stays queued.
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * syncs a text Timeline Entry
     *
     * @param entry
     */
    private static void syncText(final TimelineEntry entry) {
        // Found by the entry's text object uuid; a missing object returns early and the entry
        // stays queued.
        final TimelineTextObject textObject = TimelineTextManager.findById(entry.getTextObjectUuid());

        if (textObject == null) {
            return;
        }

        if (UserManager.getCurrentUser() == null) {
            return;
        }

        // When offline nothing is sent and the entry stays in unsynced for the next sync.
        if (IxbeNia.isConnected()) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .build();


            AndroidNetworking.post(IxbeNia.SERVER_URL + "/timeline_entries/add.json")
                    .addBodyParameter("TimelineEntry[type]", "Text")
                    .addBodyParameter("TimelineEntry[TimelineTextObject][text]", textObject.getText())
                    .addBodyParameter("TimelineEntry[TimelineTextObject][uuid]", textObject.getUuid())
                    .addBodyParameter("TimelineEntry[shared_on]", "" + entry.getSharedOn())
                    .addBodyParameter("TimelineEntry[created]", entry.getCreated())
                    .addBodyParameter("TimelineEntry[uuid]", entry.getUuid())
                    .setUserAgent("IxbeNia/" + IxbeNia.getVersion() + " Android/" + android.os.Build.VERSION.SDK_INT + "/" + android.os.Build.VERSION.RELEASE)
                    .setOkHttpClient(client)
                    .addHeaders("Authorization", Credentials.basic(UserManager.getCurrentUser().getEMailAddress(), UserManager.getCurrentUser().getPassword()))
                    .setPriority(Priority.MEDIUM)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                JSONObject eobj = response.getJSONObject(OBJECT_KEY_ROOT);
                                JSONObject obj = eobj.getJSONObject(OBJECT_KEY_TIMELINE_TEXT_OBJECT);

                                // set IDs
                                entry.setId(eobj.getInt("id"));
                                textObject.setId(obj.getInt("id"));

                                // update db
                                TimelineManager.update(entry);
                                TimelineTextManager.update(textObject);

                                // Dequeued only on success; a failed or ignored error response
                                // keeps the entry for the next sync.
                                unsynced.remove(entry);

                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage());
                            }
                        }

                        @Override
                        public void onError(ANError error) {

                        }
                    });
        }
    }

    /**
     * Fallback handler for like calls that pass no handler of their own.
     */
    public static void setLikeHandler(Handler lh) {
        likeHandler = lh;
    }

    /**
     * Fallback handler for comment calls that pass no handler of their own.
     */
    public static void setCommentHandler(Handler ch) {
        commentHandler = ch;
    }

    /**
     * Stored in a static field and used for toasts and JSON mapping by every later call.
     */
    public static void setContext(Context ctx) {
        TimelineManager.ctx = ctx;
    }

    /**
     * Returns the live list, so changes made by callers change this manager's state.
     */
    public static List<TimelineEntry> getEntries() {
        return entries;
    }

    public static List<TimelineEntry> getFriendEntries() {
        return friendEntries;
    }

    /**
     * Returns the oldest TimelineEntry instance
     *
     * @return TimelineEntry
     */
    public static TimelineEntry getOldestEntry() {
        // The last element is the oldest only while the list stays newest first; null when empty.
        if (entries.size() > 0) {
            return entries.get(entries.size() - 1);
        }
        return null;
    }

    /**
     * Returns the oldest TimelineEntry instance
     *
     * @return TimelineEntry
     */
    public static TimelineEntry getOldestFriendEntry() {
        // Same rule as getOldestEntry, applied to the friend list.
        if (friendEntries.size() > 0) {
            return friendEntries.get(friendEntries.size() - 1);
        }
        return null;
    }

    /**
     * Skips entries already loaded by server id and never shows deleted ones.
     */
    public static void addInFront(TimelineEntry e) {
        if (hasEntry(e.getId())) {
            return;
        }

        if (!e.isDeleted()) {
            entries.add(0, e);
        }
    }

    /**
     * Same rules as addInFront, applied to the friend list.
     */
    public static void addFriendInFront(TimelineEntry e) {
        if (hasFriendEntry(e.getId())) {
            return;
        }

        if (!e.isDeleted()) {
            friendEntries.add(0, e);
        }
    }


    public static void clearFriends() {
        friendEntries.clear();
    }

    /**
     * Resets the timeline lists and the text and image object caches; tmpEntries, unsynced and the
     * tables keep their data.
     */
    public static void clear() {
        friendEntries.clear();
        entries.clear();

        TimelineTextManager.clear();
        TimelineImageManager.clear();
    }
}
