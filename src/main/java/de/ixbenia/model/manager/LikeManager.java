/*
 * Keeps timeline likes in a static in-memory cache keyed by UUID, plus a per-entry like tally, and
 * mirrors them into a SQLite table. Likes arrive from server JSON (inflateLikesFromJSONResponse,
 * then add, then save or update) or from the table (loadTimelineLikes). A like whose server id is
 * 0 counts as unsynced: sync posts each one, and the id from the response is written back through
 * save. clear empties both maps, and clearDatabase also deletes table rows.
 */
package de.ixbenia.model.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import de.dravavio.databasehelper.Database;
import de.ixbenia.IxbeNia;
import de.ixbenia.model.timeline.TimelineEntry;
import de.ixbenia.model.timeline.TimelineLikeObject;
import de.ixbenia.utils.JSONMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LikeManager {
  private static final String TAG = "LikeManager";
  public static final String OBJECT_KEY_TIMELINE_LIKE_OBJECT = "TimelineLikeObject";

  /**
   * Cache of likes keyed by their UUID; add and loadTimelineLikes fill it, and findById,
   * findByEntryId, getUserLikeValue and sync read it.
   */
  private static ConcurrentHashMap<UUID, TimelineLikeObject> hashMap = new ConcurrentHashMap<>();
  /**
   * Like tally per entry id, raised only when a UUID not yet cached is added or a row is loaded;
   * replacing an already cached like leaves it unchanged.
   */
  private static ConcurrentHashMap<Integer, Integer> countsPerEntry = new ConcurrentHashMap<>();

  /**
   * Each array element is mapped onto a new like and passed to add, which also writes it to the
   * database. A failure in the nested "User" object is logged at verbose level, so the like is
   * still added. Any other exception ends the loop, and elements before it stay added.
   */
  public static void inflateLikesFromJSONResponse(JSONArray likes) {
    try {
      for (int i = 0; i < likes.length(); i++) {
        JSONObject o = (JSONObject) likes.get(i);
        TimelineLikeObject tlo = new TimelineLikeObject();
        JSONMapper.populateObjectFromJSONObject(tlo, o);

        try {
          UserManager.createFromJSONObject(o.getJSONObject("User"), false);
        } catch (Exception e) {
          Log.v(TAG, e.toString());
        }

        add(tlo);
      }
    } catch (Exception e) {
      Log.e(TAG, e.toString(), e);
    }
  }

  /**
   * Counts rows whose server like id is 0, which are likes the server has not yet confirmed; a
   * null or empty cursor yields false.
   */
  public static boolean hasUnsyncedLikes() {
    Database database = IxbeNia.getDatabase();

    boolean result = false;

    String query = "SELECT COUNT(*)" +
        " FROM " + TimelineLikeObject.TABLE +
        " WHERE " + TimelineLikeObject.KEY_LIKE_ID + " = 0";

    Cursor cursor = database.query(query);
    try {
      if (cursor != null && cursor.getCount() > 0) {
        cursor.moveToFirst();
        result = cursor.getInt(0) > 0;
      }
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }

    return result;
  }

  /**
   * softDelete keeps rows with server id 0 so unsent likes survive in the table. In both cases the
   * in-memory maps are emptied completely.
   */
  public static void clearDatabase(boolean softDelete) {
    SQLiteDatabase db = IxbeNia.getDatabase().getWriteabledatabase();
    if (softDelete) {
      db.execSQL("DELETE FROM " + TimelineLikeObject.TABLE + " WHERE " + TimelineLikeObject.KEY_LIKE_ID + " != 0");
    } else {
      db.execSQL("DELETE FROM " + TimelineLikeObject.TABLE);
    }
    db.close();
    clear();
  }

  /**
   * Every table row is put into the cache under its UUID and raises its entry's tally by one. The
   * maps are not cleared here first.
   */
  public static void loadTimelineLikes() {
    String selectQuery = "SELECT * FROM " + TimelineLikeObject.TABLE;

    Database database = IxbeNia.getDatabase();
    Cursor c = database.query(selectQuery);

    c.moveToFirst();
    for (int i = 0; i < c.getCount(); i++) {
      TimelineLikeObject like = inflateCursor(c);
      // UUID.fromString throws IllegalArgumentException if the stored uuid is not a valid UUID
      // string.
      hashMap.put(UUID.fromString(like.getUuid()), like);

      Integer currentCount = countsPerEntry.get(like.getEntryId());
      countsPerEntry.put(like.getEntryId(), currentCount != null ? currentCount + 1 : 1);

      c.moveToNext();
    }
  }

  /**
   * Reads the row at the cursor's current position; the server id goes to id and the local row key
   * goes to DBId.
   */
  private static TimelineLikeObject inflateCursor(Cursor c) {
    TimelineLikeObject like = new TimelineLikeObject();
    like.setId(c.getInt(c.getColumnIndex(TimelineLikeObject.KEY_LIKE_ID)));
    like.setDBId(c.getInt(c.getColumnIndex(TimelineLikeObject.KEY_ID)));
    like.setLikeValue(c.getInt(c.getColumnIndex(TimelineLikeObject.KEY_LIKE_VALUE)));
    like.setUuid(c.getString(c.getColumnIndex(TimelineLikeObject.KEY_LIKE_UUID)));
    like.setUserId(c.getInt(c.getColumnIndex(TimelineLikeObject.KEY_USER_ID)));
    like.setEntryId(c.getInt(c.getColumnIndex(TimelineLikeObject.KEY_ENTRY_ID)));

    return like;
  }

  /**
   * A nonzero DBId means the row already exists, so it is rewritten and its key is returned.
   * Otherwise a new row is inserted, and its id is stored on the object so that later saves update
   * that row. On failure, insert returns -1, which is then stored as DBId.
   */
  public static long save(TimelineLikeObject tlo) {
    if (tlo.getDBId() != 0) {
      update(tlo);
      return tlo.getDBId();
    }

    SQLiteDatabase db = IxbeNia.getDatabase().getWriteabledatabase();

    ContentValues values = new ContentValues();
    values.put(TimelineLikeObject.KEY_LIKE_ID, tlo.getId());
    values.put(TimelineLikeObject.KEY_LIKE_VALUE, tlo.getLikeValue());
    values.put(TimelineLikeObject.KEY_LIKE_UUID, tlo.getUuid());
    values.put(TimelineLikeObject.KEY_USER_ID, tlo.getUserId());
    values.put(TimelineLikeObject.KEY_ENTRY_ID, tlo.getEntryId());

    long id = db.insert(TimelineLikeObject.TABLE, null, values);
    tlo.setDBId((int) id);
    return id;
  }

  /**
   * Rewrites all five columns of the row whose "id" equals the object's DBId.
   */
  public static void update(TimelineLikeObject tlo) {
    SQLiteDatabase db = IxbeNia.getDatabase().getWriteabledatabase();

    ContentValues values = new ContentValues();
    values.put(TimelineLikeObject.KEY_LIKE_ID, tlo.getId());
    values.put(TimelineLikeObject.KEY_LIKE_VALUE, tlo.getLikeValue());
    values.put(TimelineLikeObject.KEY_LIKE_UUID, tlo.getUuid());
    values.put(TimelineLikeObject.KEY_USER_ID, tlo.getUserId());
    values.put(TimelineLikeObject.KEY_ENTRY_ID, tlo.getEntryId());

    db.update(TimelineLikeObject.TABLE, values, "id=?", new String[]{String.valueOf(tlo.getDBId())});
  }

  /**
   * Linear scan of the cache by server id. For id 0 it returns whichever unsynced like comes first
   * in the map's iteration order.
   */
  public static TimelineLikeObject findById(int id) {
    for (TimelineLikeObject like : hashMap.values()) {
      if (like.getId() == id) {
        return like;
      }
    }
    return null;
  }

  /**
   * Returns null for a null or unknown uuid; a string that is not a UUID throws from
   * UUID.fromString.
   */
  public static TimelineLikeObject findById(String uuid) {
    if (uuid != null && hashMap.containsKey(UUID.fromString(uuid))) {
      return hashMap.get(UUID.fromString(uuid));
    } else {
      return null;
    }
  }

  public static List<TimelineLikeObject> findByEntryId(int entryId) {
    return findByEntryId(entryId, Integer.MAX_VALUE);
  }

  /**
   * Non-positive entry ids yield an empty list. The scan walks a snapshot of the cache and stops
   * after maxCount matches, so maxCount 0 gives an empty list. Result order follows the map's
   * iteration order.
   */
  public static List<TimelineLikeObject> findByEntryId(int entryId, int maxCount) {
    List<TimelineLikeObject> likes = new ArrayList<>();

    if (entryId <= 0) {
      return likes;
    }

    List<TimelineLikeObject> likeObjects = new ArrayList<>(hashMap.values());

    int count = 0;

    for (int i = 0; i < likeObjects.size() && count < maxCount; i++) {
      TimelineLikeObject like = likeObjects.get(i);
      if (like.getEntryId() == entryId) {
        likes.add(like);
        count++;
      }
    }

    return likes;
  }

  /**
   * Reads the stored tally rather than counting cached likes; unknown entries give 0.
   */
  public static int getLikeCountByEntryId(int entryId) {
    Integer integer = countsPerEntry.get(entryId);
    return integer != null ? integer : 0;
  }

  public static void like(TimelineEntry entry, int value, Handler handler) {
    TimelineManager.like(entry, value, handler);
  }

  /**
   * Returns the first cached like by this user on this entry. With create, a new object with a
   * random UUID is returned, but it is not put in the cache or the database until it is passed to
   * add.
   */
  public static TimelineLikeObject getUserLikeValue(int entryId, int userId, boolean create) {
    List<TimelineLikeObject> likeObjects = new ArrayList<>(hashMap.values());

    for (int i = 0; i < likeObjects.size(); i++) {
      TimelineLikeObject like = likeObjects.get(i);
      if (like.getEntryId() == entryId && like.getUserId() == userId) {
        return like;
      }
    }

    if (create) {
      TimelineLikeObject like = new TimelineLikeObject();
      like.setUuid(UUID.randomUUID().toString());
      like.setEntryId(entryId);
      like.setUserId(userId);
      return like;
    }

    return null;
  }

  /**
   * An unseen UUID is inserted into the database and the cache and counted for its entry. A known
   * UUID reuses the cached like's DBId, so update rewrites that same row, and the incoming object
   * replaces the cached one without changing the tally.
   */
  public static void add(TimelineLikeObject tlo) {
    if (!hashMap.containsKey(UUID.fromString(tlo.getUuid()))) {
      save(tlo);
      hashMap.put(UUID.fromString(tlo.getUuid()), tlo);

      Integer currentCount = countsPerEntry.get(tlo.getEntryId());
      countsPerEntry.put(tlo.getEntryId(), currentCount != null ? currentCount + 1 : 1);
    } else {
      TimelineLikeObject cached = hashMap.get(UUID.fromString(tlo.getUuid()));
      tlo.setDBId(cached.getDBId());
      update(tlo);
      hashMap.put(UUID.fromString(tlo.getUuid()), tlo);
    }
  }

  public static void clear() {
    hashMap.clear();
    countsPerEntry.clear();
  }

  /**
   * Iterates the live ConcurrentHashMap, which tolerates concurrent changes. Each send is
   * asynchronous, so a like can be posted again if sync runs before its response arrives.
   */
  public static void sync() {
    for (Map.Entry<UUID, TimelineLikeObject> entry : hashMap.entrySet()) {
      TimelineLikeObject like = entry.getValue();
      // A server id of 0 means the like has not been sent yet
      if (like.getId() == 0) {
        sendLikeToRemote(like);
      }
    }
  }

  /**
   * Nothing is sent without a current user. The entry id, value and uuid are posted as form fields
   * nested under TimelineLikeObject, with basic auth built from the user's e-mail address and
   * password.
   */
  public static void sendLikeToRemote(final TimelineLikeObject like) {
    if (UserManager.getCurrentUser() == null) {
      return;
    }

    OkHttpClient okHttpClient = new OkHttpClient.Builder()
        .build();

    ANRequest request = AndroidNetworking.post(IxbeNia.SERVER_URL + "/likes/like.json")
        .addBodyParameter(OBJECT_KEY_TIMELINE_LIKE_OBJECT + "[timeline_entry_id]", like.getEntryId() + "")
        .addBodyParameter(OBJECT_KEY_TIMELINE_LIKE_OBJECT + "[value]", like.getLikeValue() + "")
        .addBodyParameter(OBJECT_KEY_TIMELINE_LIKE_OBJECT + "[uuid]", like.getUuid())
        .setUserAgent("IxbeNia/" + IxbeNia.getVersion() + " "
            + "Android/" + Build.VERSION.SDK_INT + "/" + Build.VERSION.RELEASE)
        .setOkHttpClient(okHttpClient)
        .addHeaders("Authorization", Credentials.basic(UserManager.getCurrentUser().getEMailAddress(), UserManager.getCurrentUser().getPassword()))
        .setPriority(Priority.MEDIUM)
        .build();

    // Errors are ignored, so the like keeps id 0 and the next sync retries it. A response without
    // the expected object is only printed.
    request.getAsJSONObject(new JSONObjectRequestListener() {
      @Override
      public void onResponse(JSONObject response) {
        try {
          JSONObject json = response.getJSONObject(OBJECT_KEY_TIMELINE_LIKE_OBJECT);
          like.setId(json.getInt("id"));
          // The cached like is this same object, so the new id is visible in the cache. Because it
          // has a DBId, save rewrites its existing row, and hasUnsyncedLikes no longer counts it.
          save(like);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      @Override
      public void onError(ANError anError) {
      }
    });
  }
}
