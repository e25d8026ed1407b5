/*
 * Keeps points of interest in a local SQLite table and syncs them with the server's
 * point_of_interests endpoint. Every local write goes through save. It inserts when the object's
 * local row id is 0 and updates that row otherwise. mergeAndSave first looks up an existing row by
 * server id, so data coming back from the server overwrites a row instead of duplicating it.
 * loadRemotePois downloads the list, stores it as synced and reports back on the main thread.
 * createLocalPoi and updateLocalPoi save unsynced copies and can post them at once, while sync
 * posts every unsynced row; each upload reply is merged back as synced.
 */
package de.ixbenia.model.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import de.ixbenia.IxbeNia;
import de.ixbenia.model.poi.Poi;
import de.ixbenia.model.user.User;
import de.ixbenia.utils.JSONMapper;
import de.ixbenia.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class PoiManager {
    /**
     * Failure kinds passed to OnLoadPoisListener. loadRemotePois reports NoInternet when offline,
     * and Internal for a missing user, a failed request or a failed parse.
     */
    public enum Error {
        Internal,
        NoInternet,
        InvalidRequest
    }

    /**
     * JSON keys: each server object wraps its fields under "PointOfInterest", which may hold a
     * nested "User" object.
     */
    private static final String OBJECT_KEY_USER = "User";
    private static final String OBJECT_KEY_POI = "PointOfInterest";

    /**
     * Bound to the main looper, so listener callbacks from network threads run on the UI thread.
     */
    private static Handler mUIThreadHandler;

    static {
        mUIThreadHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Callback for loadRemotePois. After a request has been sent, both methods are posted to the
     * main thread through mUIThreadHandler.
     */
    public interface OnLoadPoisListener {
        void onSuccess();
        void onError(PoiManager.Error error);
    }

    /**
     * Builds a Poi from the row the cursor is already positioned on, so the caller must move it
     * first. A NULL type column becomes -1, the same marker save and update turn back into NULL,
     * and an is_synced value of 1 maps to true. Any exception while reading returns null rather
     * than throwing, so callers check for null.
     */
    private static Poi inflateCursor(final Cursor c) {
        try {
            Poi p = new Poi();
            p.setDBId(c.getInt(c.getColumnIndex(Poi.KEY_DB_ID)));
            p.setId(c.getInt(c.getColumnIndex(Poi.KEY_ID)));
            p.setUserId(c.getInt(c.getColumnIndex(Poi.KEY_USER_ID)));
            p.setUUID(c.getString(c.getColumnIndex(Poi.KEY_UUID)));
            p.setTitle(c.getString(c.getColumnIndex(Poi.KEY_TITLE)));
            p.setSubtitle(c.getString(c.getColumnIndex(Poi.KEY_SUBTITLE)));
            if (c.isNull(c.getColumnIndex(Poi.KEY_TYPE))) {
                p.setType(-1);
            } else {
                p.setType(c.getInt(c.getColumnIndex(Poi.KEY_TYPE)));
            }
            p.setLatitude(c.getDouble(c.getColumnIndex(Poi.KEY_LATITUDE)));
            p.setLongitude(c.getDouble(c.getColumnIndex(Poi.KEY_LONGITUDE)));
            p.setAltitude(c.getDouble(c.getColumnIndex(Poi.KEY_ALTITUDE)));
            p.setSynced(c.getInt(c.getColumnIndex(Poi.KEY_IS_SYNCED)) == 1);
            p.setCreated(c.getString(c.getColumnIndex(Poi.KEY_CREATED)));
            return p;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes a Poi and returns its local row id. A non-zero DB id means the row already exists, so
     * it is updated in place and that id is returned. 0 means new, so the row is inserted. Any
     * exception returns 0, the same value that means "not stored".
     */
    private static long save(final Poi poi) {
        try {
            SQLiteDatabase writeabledatabase = IxbeNia.getDatabase().getWriteabledatabase();
            ContentValues values = new ContentValues();

            if (poi.getDBId() != 0) {
                PoiManager.update(poi);
                return poi.getDBId();
            } else {
                values.put(Poi.KEY_ID, poi.getId());
                values.put(Poi.KEY_UUID, poi.getUUID());
                values.put(Poi.KEY_USER_ID, poi.getUserId());
                if (poi.getTitle() == null) {
                    values.putNull(Poi.KEY_TITLE);
                } else {
                    values.put(Poi.KEY_TITLE, poi.getTitle());
                }
                if (poi.getSubtitle() == null) {
                    values.putNull(Poi.KEY_SUBTITLE);
                } else {
                    values.put(Poi.KEY_SUBTITLE, poi.getSubtitle());
                }
                // -1 means "no type" in memory; it is stored as NULL, and inflateCursor maps NULL
                // back to -1.
                if (poi.getType() == -1) {
                    values.putNull(Poi.KEY_TYPE);
                } else {
                    values.put(Poi.KEY_TYPE, poi.getType());
                }
                values.put(Poi.KEY_LATITUDE, poi.getLatitude());
                values.put(Poi.KEY_LONGITUDE, poi.getLongitude());
                values.put(Poi.KEY_ALTITUDE, poi.getAltitude());
                values.put(Poi.KEY_IS_SYNCED, poi.isSynced() ? 1 : 0);
                values.put(Poi.KEY_CREATED, poi.getCreated());
                long rowId = writeabledatabase.insert(Poi.TABLE, null, values);
                // Storing the row id on the object makes a later save of the same object take the
                // update branch instead of inserting again.
                poi.setDBId((int) rowId);
                return rowId;
            }
        } catch (Exception e) {
            return 0l;
        }
    }

    /**
     * Upserts a Poi built from server data. Its server id is looked up locally and, if found, that
     * row id is copied in so save updates the row. Example: server id 42 already stored at local
     * row 7 gives DB id 7, so the row is updated. If the id isn't found, the Poi's existing DB id
     * decides whether save inserts or updates. Exceptions are swallowed.
     */
    private static void mergeAndSave(final Poi newData, boolean isSynced) {
        try {
            int dbId = findLocalPoi(newData.getId());
            if (dbId != 0) {
                newData.setDBId(dbId);
            }
            newData.setSynced(isSynced);
            PoiManager.save(newData);
        } catch (Exception e) {
        }
    }

    /**
     * The single-item version swallows its own errors, so one bad item doesn't stop the loop. The
     * outer catch only covers iterating the list itself.
     */
    private static void mergeAndSave(final List<Poi> pois, boolean isSynced) {
        try {
            for (Poi p : pois) {
                PoiManager.mergeAndSave(p, isSynced);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Overwrites every column of the row whose "id" column equals getDBId, using the same NULL
     * handling as the insert branch of save. Failures are ignored silently.
     */
    private static void update(Poi poi) {
        try {
            SQLiteDatabase writeabledatabase = IxbeNia.getDatabase().getWriteabledatabase();
            ContentValues values = new ContentValues();
            values.put(Poi.KEY_ID, poi.getId());
            values.put(Poi.KEY_UUID, poi.getUUID());
            values.put(Poi.KEY_USER_ID, poi.getUserId());
            if (poi.getTitle() == null) {
                values.putNull(Poi.KEY_TITLE);
            } else {
                values.put(Poi.KEY_TITLE, poi.getTitle());
            }
            if (poi.getSubtitle() == null) {
                values.putNull(Poi.KEY_SUBTITLE);
            } else {
                values.put(Poi.KEY_SUBTITLE, poi.getSubtitle());
            }
            if (poi.getType() == -1) {
                values.putNull(Poi.KEY_TYPE);
            } else {
                values.put(Poi.KEY_TYPE, poi.getType());
            }
            values.put(Poi.KEY_LATITUDE, poi.getLatitude());
            values.put(Poi.KEY_LONGITUDE, poi.getLongitude());
            values.put(Poi.KEY_ALTITUDE, poi.getAltitude());
            values.put(Poi.KEY_IS_SYNCED, poi.isSynced() ? 1 : 0);
            values.put(Poi.KEY_CREATED, poi.getCreated());
            writeabledatabase.update(Poi.TABLE, values, "id=?", new String[]{String.valueOf(poi.getDBId())});
        } catch (Exception e) {
        }
    }

    /**
     * Returns the local row id for a server id, or 0 when there is no match or an error occurs. 0
     * is the value save treats as "insert". The cursor is closed in finally even on the early
     * return.
     */
    private static int findLocalPoi(int id) {
        try {
            String query = String.format("SELECT %s FROM %s WHERE %s = %s LIMIT 1;", Poi.KEY_DB_ID, Poi.TABLE, Poi.KEY_ID, id);
            Cursor cursor = IxbeNia.getDatabase().query(query);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getInt(cursor.getColumnIndex(Poi.KEY_DB_ID));
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Returns the user's oldest POI of type 0 (ordered by created, ascending). Passing null falls
     * back to the current user. Returns null when there is no user, no matching row, or any error.
     */
    public static Poi findStablePoiByUser(final User user) {
        User theUser = user;
        if (theUser == null) {
            theUser = UserManager.getCurrentUser();
        }
        if (theUser == null) {
            return null;
        }
        try {
            String query = String.format("SELECT * FROM %s WHERE %s = %s AND %s = %s ORDER BY %s ASC LIMIT 1;",
                    Poi.TABLE, Poi.KEY_USER_ID, theUser.getId(), Poi.KEY_TYPE, 0, Poi.KEY_CREATED);
            Cursor cursor = IxbeNia.getDatabase().query(query);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return PoiManager.inflateCursor(cursor);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Fetches all POIs as a JSON array, using HTTP basic auth with the current user's e-mail and
     * password, and merges them locally as synced. The offline and no-user checks call onError
     * directly on the calling thread rather than through the handler. The network result arrives
     * asynchronously, and onSuccess is posted to the main thread only after the database writes in
     * onResponse have finished.
     */
    public static void loadRemotePois(final OnLoadPoisListener listener) {
        if (!IxbeNia.isConnected()) {
            if (listener != null) {
                listener.onError(PoiManager.Error.NoInternet);
            }
            return;
        }
        if (UserManager.getCurrentUser() == null) {
            if (listener != null) {
                listener.onError(PoiManager.Error.Internal);
            }
            return;
        }
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .build();
        AndroidNetworking
                .get(IxbeNia.SERVER_URL + "/point_of_interests/.json")
                .setUserAgent("IxbeNia/" + IxbeNia.getVersion() + " Android/" + Build.VERSION.SDK_INT + "/" + Build.VERSION.RELEASE)
                .setOkHttpClient(okHttpClient)
                .addHeaders("Authorization", Credentials.basic(UserManager.getCurrentUser().getEMailAddress(), UserManager.getCurrentUser().getPassword()))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            // Elements that fail to parse are dropped inside inflateJSONResponse.
                            // So onSuccess is still reported when some or all items were skipped,
                            // and also for an empty array.
                            List<Poi> pois = PoiManager.inflateJSONResponse(response);
                            if (pois != null && pois.size() > 0) {
                                PoiManager.mergeAndSave(pois, true);
                            }
                            mUIThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onSuccess();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            mUIThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onError(PoiManager.Error.Internal);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        mUIThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onError(PoiManager.Error.Internal);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Posts one POI as form fields nested under data[PointOfInterest]. It returns silently when
     * offline or when there is no current user, and a type of -1 is sent as "-1". Request errors
     * are ignored, so the row stays unsynced and is picked up by the next sync.
     */
    private static void uploadPoiToRemote(final Poi poi) {
        if (!IxbeNia.isConnected()) {
            return;
        }
        if (UserManager.getCurrentUser() == null) {
            return;
        }
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .build();
        AndroidNetworking
                .post(IxbeNia.SERVER_URL + "/point_of_interests/.json")
                .addBodyParameter("data[PointOfInterest][uuid]", poi.getUUID())
                .addBodyParameter("data[PointOfInterest][type]", poi.getType() + "")
                .addBodyParameter("data[PointOfInterest][title]", poi.getTitle())
                .addBodyParameter("data[PointOfInterest][subtitle]", poi.getSubtitle())
                .addBodyParameter("data[PointOfInterest][latitude]", String.valueOf(poi.getLatitude()))
                .addBodyParameter("data[PointOfInterest][longitude]", String.valueOf(poi.getLongitude()))
                .addBodyParameter("data[PointOfInterest][altitude]", String.valueOf(poi.getAltitude()))
                .addBodyParameter("data[PointOfInterest][created]", poi.getCreated())
                .setUserAgent("IxbeNia/" + IxbeNia.getVersion() + " Android/" + Build.VERSION.SDK_INT + "/" + Build.VERSION.RELEASE)
                .setOkHttpClient(okHttpClient)
                .addHeaders("Authorization", Credentials.basic(UserManager.getCurrentUser().getEMailAddress(), UserManager.getCurrentUser().getPassword()))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Poi uploadedPoi = PoiManager.inflateJSONResponse(response);
                        if (uploadedPoi != null) {
                            // On a first upload the server id isn't stored locally yet, so
                            // findLocalPoi finds nothing. The copied local id then makes save
                            // update the original row instead of inserting a second one.
                            uploadedPoi.setDBId(poi.getDBId());
                            mergeAndSave(uploadedPoi, true);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                    }
                });
    }

    /**
     * Creates a new unsynced POI for the current user with a fresh UUID and the current time,
     * inserts it, and optionally starts an upload. Returns the saved object carrying its new row
     * id, or null when there is no current user or an exception occurs. A later successful upload
     * writes a separate Poi to the database, so the returned object itself stays marked unsynced.
     */
    public static Poi createLocalPoi(int type, final String title, final String subtitle, final GeoPoint location, boolean tryToUpload) {
        User currentUser = UserManager.getCurrentUser();
        if (currentUser == null) {
            return null;
        }
        try {
            Poi poi = new Poi();
            poi.setUserId(currentUser.getId());
            poi.setUUID(Utils.generateUUID());
            poi.setType(type);
            poi.setTitle(title);
            poi.setSubtitle(subtitle);
            poi.setGeoPoint(location);
            poi.setSynced(false);
            poi.setCreated(new Date());
            PoiManager.save(poi);
            if (tryToUpload) {
                PoiManager.uploadPoiToRemote(poi);
            }
            return poi;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Changes the title, subtitle and location of an existing POI, marks it unsynced and saves it.
     * With a non-zero DB id this updates its row; type, owner and UUID stay unchanged. Returns
     * null on exception.
     */
    public static Poi updateLocalPoi(Poi poi, final String title, final String subtitle, final GeoPoint location, boolean tryToUpload) {
        try {
            poi.setTitle(title);
            poi.setSubtitle(subtitle);
            poi.setGeoPoint(location);
            poi.setSynced(false);
            PoiManager.save(poi);
            if (tryToUpload) {
                PoiManager.uploadPoiToRemote(poi);
            }
            return poi;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Walks all local rows oldest first and starts an upload for each one not yet synced. Rows
     * that fail to read are skipped. Uploads run asynchronously, so this returns before any of
     * them finish.
     */
    public static void sync() {
        // upload not-synced POIs
        try {
            String query = String.format("SELECT * FROM %s ORDER BY created ASC;", Poi.TABLE);
            Cursor cursor = IxbeNia.getDatabase().query(query);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        Poi p = PoiManager.inflateCursor(cursor);
                        if (p != null && !p.isSynced()) {
                            uploadPoiToRemote(p);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Maps the PointOfInterest sub-object onto a new Poi through JSONMapper. If a nested User is
     * present, it is created through UserManager and its id becomes the owner. A failure in that
     * user step keeps the already mapped fields. A missing or malformed PointOfInterest returns
     * null.
     */
    private static Poi inflateJSONResponse(final JSONObject response) {
        Poi poi;
        try {
            poi = new Poi();
            JSONObject jsonPoi = (JSONObject) response.get(OBJECT_KEY_POI);
            JSONMapper.populateObjectFromJSONObject(poi, jsonPoi);
            if (jsonPoi.has(OBJECT_KEY_USER)) {
                try {
                    poi.setUserId(UserManager.createFromJSONObject(jsonPoi.getJSONObject(OBJECT_KEY_USER), true).getId());
                } catch (Exception e) { }
            }
        } catch (Exception e) {
            return null;
        }
        return poi;
    }

    /**
     * Parses each element, skipping those that aren't objects or fail to parse. Returns a possibly
     * empty list, and null only if the array itself can't be walked.
     */
    private static List<Poi> inflateJSONResponse(final JSONArray response) {
        try {
            List<Poi> pois = new ArrayList<Poi>();
            for (int i = 0; i < response.length(); i++) {
                try {
                    Poi p = inflateJSONResponse((JSONObject) response.get(i));
                    if (p != null) {
                        pois.add(p);
                    }
                } catch (Exception e) { }
            }
            return pois;
        } catch (Exception e) {
            return null;
        }
    }
}
