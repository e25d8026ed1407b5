/*
 * Keeps the signed-in user's horses in a static in-memory list that mirrors a local SQLite table
 * and is synchronized with the server over HTTP. It also keeps a separate paged cache of friends'
 * horses that exists only in memory. Rows are read by inflateCursor and written by save and
 * update. Edits mark a horse unsynced; sync then pushes each unsynced horse as an upload or a
 * delete and pulls the server list, which inflateJSONResponse merges into both the list and the
 * table by server id. When no horse remains that is not flagged deleted, generateFakeHorse appends
 * a synced placeholder that the upload path skips. Results reach callers as Handler messages: the
 * own-horse pull uses what, and the friends pages use arg1 for the page and arg2 for the code.
 */
package de.ixbenia.model.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.OkHttpResponseListener;

import de.dravavio.databasehelper.Database;
import de.ixbenia.IxbeNia;
import de.ixbenia.model.Horse;
import de.ixbenia.model.Image;
import de.ixbenia.utils.FileUtils;
import de.ixbenia.utils.JSONMapper;
import de.ixbenia.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HorseManager {

    private static final String TAG = "HorseManager";

    /**
     * Sent as arg2 by loadFriendsHorses when the page request itself fails with a network error.
     */
    public static final int RESPONSE_INTERNAL_ERROR = 500;

    /**
     * Compared with the HTTP status in deleteHorseFromServer, and also used as a message code to
     * signal completion to Handlers.
     */
    public static final int RESPONSE_OK = 200;

    /**
     * Sent as arg2 by loadFriendsHorses when it returns early, either because there is no
     * connection or because no user is signed in.
     */
    public static final int RESPONSE_BAD_REQUEST = 500;

    /**
     * Each element of a server horse array is an object that wraps the horse under this key; the
     * image and user objects are nested inside that horse object.
     */
    private static final String OBJECT_KEY_HORSE = "Horse";

    private static final String ATTRIBUTE_KEY_USER_ID = "id";

    private static final String OBJECT_KEY_IMAGE = "Image";

    private static final String OBJECT_KEY_USER = "User";

    /**
     * Own horses, including rows flagged deleted and any placeholder; every lookup below scans
     * this list linearly.
     */
    private static List<Horse> horses = new ArrayList<>();

    /**
     * Friends' horses, appended one page at a time by addFriendsHorses and emptied by
     * clearFriendsHorses; never written to the database.
     */
    private static List<Horse> friendsHorses = new ArrayList<>();

    /**
     * Set by addFriendsHorses to the most recently appended page and reset to 0 by
     * clearFriendsHorses.
     */
    private static int lastLoadedFriendHorsesPage = 0;

    /**
     * Pages already appended to friendsHorses; consulted both before a request and before
     * appending, so a page's horses are added at most once until clearFriendsHorses.
     */
    private static Set<Integer> loadedFriendHorsesPages = new HashSet<>();

    /**
     * Answers from the table rather than the in-memory list, so a placeholder that exists only in
     * the list is not counted, and neither are rows flagged deleted; a null cursor yields false.
     */
    public static boolean hasHorses() {
        Database database = IxbeNia.getDatabase();

        String sql = "SELECT COUNT(*) FROM " + Horse.TABLE + " WHERE isDeleted = 0";

        Cursor cursor = database.query(sql);
        if (cursor != null) {
            try {
                // COUNT(*) returns a single row; the guard only protects moveToFirst against an
                // empty cursor.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    return cursor.getInt(0) > 0;
                }
            } finally {
                // Runs on the early return as well, so the cursor is closed on every path that
                // opened it.
                cursor.close();
            }
        }

        return false;
    }

    /**
     * Maps the cursor's current row into a new Horse without moving the cursor, so the caller
     * controls iteration. Nullable integer columns become -1, the same sentinel that save and
     * update turn back into NULL.
     */
    private static Horse inflateCursor(Cursor c) {
        Horse horse = new Horse();

        horse.setDBId(c.getInt(c.getColumnIndex(Horse.KEY_ID)));
        horse.setId(c.getInt(c.getColumnIndex(Horse.KEY_HORSE_ID)));
        horse.setUUID(c.getString(c.getColumnIndex(Horse.KEY_HORSE_UUID)));
        horse.setUserId(c.getInt(c.getColumnIndex(Horse.KEY_USER_ID)));
        horse.setImageId(c.getInt(c.getColumnIndex(Horse.KEY_IMAGE_ID)));
        horse.setImageUUID(c.getString(c.getColumnIndex(Horse.KEY_IMAGE_UUID)));
        horse.setName(c.getString(c.getColumnIndex(Horse.KEY_NAME)));

        // save and update write the gender value as it is, so a stored -1 and a stored NULL are
        // both read back as -1.
        if (c.isNull(c.getColumnIndex(Horse.KEY_GENDER_TYPE))) {
            horse.setGenderType(-1);
        } else {
            horse.setGenderType(c.getInt(c.getColumnIndex(Horse.KEY_GENDER_TYPE)));
        }

        if (c.isNull(c.getColumnIndex(Horse.KEY_HORSE_TYPE))) {
            horse.setHorseType(-1);
        } else {
            horse.setHorseType(c.getInt(c.getColumnIndex(Horse.KEY_HORSE_TYPE)));
        }

        horse.setRace(c.getString(c.getColumnIndex(Horse.KEY_RACE)));
        horse.setBirtdate(c.getString(c.getColumnIndex(Horse.KEY_BIRTHDATE)));
        horse.setInsurance(c.getString(c.getColumnIndex(Horse.KEY_INSURANCE)));
        horse.setInsuranceNumber(c.getString(c.getColumnIndex(Horse.KEY_INSURANCE_NUMBER)));
        horse.setLifeNumber(c.getString(c.getColumnIndex(Horse.KEY_LIFE_NUMBER)));

        if (c.isNull(c.getColumnIndex(Horse.KEY_WEIGHT))) {
            horse.setWeight(-1);
        } else {
            horse.setWeight(c.getInt(c.getColumnIndex(Horse.KEY_WEIGHT)));
        }

        if (c.isNull(c.getColumnIndex(Horse.KEY_HEIGHT))) {
            horse.setHeight(-1);
        } else {
            horse.setHeight(c.getInt(c.getColumnIndex(Horse.KEY_HEIGHT)));
        }

        // Booleans are stored as 0 and 1; any other integer reads as false.
        horse.setSynced(c.getInt(c.getColumnIndex(Horse.KEY_SYNCED)) == 1);
        horse.setIsDeleted(c.getInt(c.getColumnIndex(Horse.KEY_IS_DELETED)) == 1);

        return horse;
    }

    /**
     * Always inserts a new row and never checks for an existing one, so calling it twice for the
     * same horse creates two rows. SQLiteDatabase.insert returns the new rowid, or -1 on failure,
     * and that value becomes the horse's DBId.
     */
    public static long save(Horse h) {
        Database database = IxbeNia.getDatabase();

        SQLiteDatabase db = database.getWriteabledatabase();

        ContentValues values = new ContentValues();
        values.put(Horse.KEY_HORSE_ID, h.getId());
        values.put(Horse.KEY_HORSE_UUID, h.getUUID());
        values.put(Horse.KEY_USER_ID, h.getUserId());
        values.put(Horse.KEY_IMAGE_ID, h.getImageId());
        values.put(Horse.KEY_IMAGE_UUID, h.getImageUUID());
        values.put(Horse.KEY_NAME, h.getName());
        values.put(Horse.KEY_GENDER_TYPE, h.getGenderType());

        if (h.getHorseType() == -1) {
            values.putNull(Horse.KEY_HORSE_TYPE);
        } else {
            values.put(Horse.KEY_HORSE_TYPE, h.getHorseType());
        }

        values.put(Horse.KEY_RACE, h.getRace());
        values.put(Horse.KEY_BIRTHDATE, h.getBirtdateAsString());
        values.put(Horse.KEY_INSURANCE, h.getInsurance());
        values.put(Horse.KEY_INSURANCE_NUMBER, h.getInsuranceNumber());
        values.put(Horse.KEY_LIFE_NUMBER, h.getLifeNumber());

        if (h.getHeight() == -1) {
            values.putNull(Horse.KEY_HEIGHT);
        } else {
            values.put(Horse.KEY_HEIGHT, h.getHeight());
        }

        if (h.getWeight() == -1) {
            values.putNull(Horse.KEY_WEIGHT);
        } else {
            values.put(Horse.KEY_WEIGHT, h.getWeight());
        }

        values.put(Horse.KEY_SYNCED, h.isSynced() ? 1 : 0);
        values.put(Horse.KEY_IS_DELETED, h.isDeleted() ? 1 : 0);

        long rowInserted = db.insert(Horse.TABLE, null, values);

        // Recording the rowid is what lets a later update target this row instead of inserting
        // again; the cast to int assumes rowids stay within int range.
        h.setDBId((int) rowInserted);

        return rowInserted;
    }

    /**
     * Writes every column of an existing row, selected by DBId. A DBId of 0 is taken to mean the
     * horse was never stored, so the call delegates to save and that insert assigns the DBId.
     */
    public static void update(Horse h) {
        if (h.getDBId() == 0) {
            save(h);

            return;
        }

        Database db = IxbeNia.getDatabase();

        SQLiteDatabase database = db.getWriteabledatabase();

        if (h.getDBId() == 0) {
            if (horses.size() == 0) {
                horses.clear();
            }

            add(h);

            return;
        }

        ContentValues values = new ContentValues();
        values.put(Horse.KEY_HORSE_ID, h.getId());
        values.put(Horse.KEY_HORSE_UUID, h.getUUID());
        values.put(Horse.KEY_USER_ID, h.getUserId());
        values.put(Horse.KEY_IMAGE_ID, h.getImageId());
        values.put(Horse.KEY_IMAGE_UUID, h.getImageUUID());
        values.put(Horse.KEY_NAME, h.getName());
        values.put(Horse.KEY_GENDER_TYPE, h.getGenderType());

        if (h.getHorseType() == -1) {
            values.putNull(Horse.KEY_HORSE_TYPE);
        } else {
            values.put(Horse.KEY_HORSE_TYPE, h.getHorseType());
        }

        values.put(Horse.KEY_RACE, h.getRace());
        values.put(Horse.KEY_BIRTHDATE, h.getBirtdateAsString());
        values.put(Horse.KEY_INSURANCE, h.getInsurance());
        values.put(Horse.KEY_INSURANCE_NUMBER, h.getInsuranceNumber());
        values.put(Horse.KEY_LIFE_NUMBER, h.getLifeNumber());

        if (h.getHeight() == -1) {
            values.putNull(Horse.KEY_HEIGHT);
        } else {
            values.put(Horse.KEY_HEIGHT, h.getHeight());
        }

        if (h.getWeight() == -1) {
            values.putNull(Horse.KEY_WEIGHT);
        } else {
            values.put(Horse.KEY_WEIGHT, h.getWeight());
        }

        values.put(Horse.KEY_SYNCED, h.isSynced() ? 1 : 0);
        values.put(Horse.KEY_IS_DELETED, h.isDeleted() ? 1 : 0);

        // Matches on the table's primary key; if no row has this DBId, nothing is changed and no
        // error is raised.
        database.update(Horse.TABLE, values, "id=?", new String[]{String.valueOf(h.getDBId())});
    }

    /**
     * Hard-deletes the row by DBId and then drops the object from the list. List.remove matches by
     * equals, which is object identity unless Horse overrides it.
     */
    public static void deleteHorse(Horse horse) {
        Database db = IxbeNia.getDatabase();

        String sql = "DELETE FROM horse WHERE id = " + horse.getDBId();

        db.exec(sql);

        removeHorse(horse);
    }

    /**
     * Soft-deletes the horse: it is flagged deleted and unsynced, persisted, and then sync pushes
     * the deletion. For example, with one real horse, after the flag is set the deleted count is 1
     * and the size is 1, so generateFakeHorse adds a placeholder.
     */
    public static void setHorseAsDeleted(Horse horse) {
        // A synced horse with id -1 is treated as the placeholder, which exists only locally and
        // is left alone.
        if (horse.isSynced() && horse.getId() == -1) {
            return;
        }

        horse.setIsDeleted(true);
        horse.setSynced(false);

        update(horse);

        HorseManager.sync();

        generateFakeHorse();
    }

    public static void removeHorse(Horse horse) {
        horses.remove(horse);
    }

    /**
     * Appends every row, including those flagged deleted, ordered by server id. The list is not
     * cleared first, so call clear beforehand to avoid duplicate entries.
     */
    public static void loadHorses() {
        Database db = IxbeNia.getDatabase();

        String sql = "SELECT * FROM horse ORDER BY horseId ASC";

        Cursor cursor = db.query(sql);
        cursor.moveToFirst();

        for (int i = 0; i < cursor.getCount(); i++) {
            Horse h = HorseManager.inflateCursor(cursor);

            horses.add(h);

            cursor.moveToNext();
        }
    }

    /**
     * Counts the deleted horses and looks for an existing placeholder in one pass. For example, 3
     * horses with 3 deleted gives 3 <= 3 and a placeholder is added, while 3 horses with 2 deleted
     * adds nothing. The placeholder is added to the list only, not to the table.
     */
    public static void generateFakeHorse() {
        boolean fakeHorseSynced = false;
        int deletedHorsesCount = 0;

        for (Horse horse : horses) {
            if (horse.isDeleted()) {
                deletedHorsesCount++;
            }

            // This is the same test that setHorseAsDeleted and uploadHorseToServer use to
            // recognise the placeholder; if one is found, no second placeholder is created.
            if (horse.isSynced() && horse.getId() == -1) {
                fakeHorseSynced = true;
            }
        }

        if (!fakeHorseSynced && (horses.size() == 0 || horses.size() <= deletedHorsesCount)) {
            Horse fakeHorse = new Horse();
            fakeHorse.setUUID(Utils.generateUUID());
            fakeHorse.setName("Mein Pferd");
            // Marking it synced keeps sync from uploading it.
            fakeHorse.setSynced(true);

            // The Image here only supplies a fresh UUID for the horse; it is not registered with
            // ImageManager in this method.
            Image image = new Image();
            image.setUuid(Utils.generateUUID());
            fakeHorse.setImageUUID(image.getUuid());

            horses.add(fakeHorse);
        }
    }

    /**
     * Adds an unsynced horse to the list only. It reaches the table once update or save is called
     * on it, and reaches the server on the next sync.
     */
    public static void generateNewHorse() {
        Horse newHorse = new Horse();
        newHorse.setUUID(Utils.generateUUID());
        newHorse.setName("Mein Pferd");
        newHorse.setSynced(false);

        Image image = new Image();
        image.setUuid(Utils.generateUUID());
        newHorse.setImageUUID(image.getUuid());

        horses.add(newHorse);
    }

    /**
     * Pulls the user's horses with HTTP basic auth built from the stored e-mail address and
     * password. The handler receives RESPONSE_OK in what on success and on error alike, so it
     * works purely as a completion signal. Without a signed-in user the method returns and the
     * handler gets no message.
     */
    public static void loadHorsesFromServer(final Handler h) {
        if (UserManager.getCurrentUser() == null) {
            return;
        }

        String url = IxbeNia.SERVER_URL + "/horses/index/.json";

        // A new OkHttpClient is built for each request instead of being shared.
        final OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .build();

        AndroidNetworking.get(url)
                .setUserAgent("IxbeNia/" + IxbeNia.getVersion() + " Android/" + android.os.Build.VERSION.SDK_INT + "/" + android.os.Build.VERSION.RELEASE)
                .setOkHttpClient(okHttpClient)
                .addHeaders("Authorization", Credentials.basic(UserManager.getCurrentUser().getEMailAddress(), UserManager.getCurrentUser().getPassword()))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {

                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            // Any exception while merging is swallowed, so a malformed response
                            // still ends with the placeholder check and the completion message.
                            HorseManager.inflateJSONResponse(response);
                        } catch (Exception e) {
                        }

                        HorseManager.generateFakeHorse();

                        Message msg = new Message();
                        msg.what = RESPONSE_OK;

                        h.sendMessage(msg);
                    }

                    @Override
                    public void onError(ANError anError) {
                        HorseManager.generateFakeHorse();

                        Message msg = new Message();
                        msg.what = RESPONSE_OK;

                        h.sendMessage(msg);
                    }
                });
    }

    /**
     * Eine Seite mit den Pferden der Freunde des aktuell eingeloggten Nutzers holen.
     *
     * @param handler Das Handler Objekt was nach dem Holen der Daten oder
     *                Fehler den Callback erhält. Dieser ist null, wenn kein
     *                Callback gewünscht ist.
     * @param pageNum Die gewünschte Seite.
     * @param force   Wenn true, dann wird keine Cache Logik verwendet. Die gewünschte Seite wird
     *                vom Server geholt.
     */
    public static void loadFriendsHorses(
            final Handler handler,
            final int pageNum,
            final boolean force
    ) {
        // The checks run in a fixed order: connectivity, then the page cache, then the signed-in
        // user. The early replies carry page 0 in arg1 and a null obj, whichever check triggers
        // them.
        if (!IxbeNia.isConnected()) {
            sendMessageToHandler(
                    handler,
                    null,
                    0,
                    HorseManager.RESPONSE_BAD_REQUEST
            );

            return;
        }

        // Example: if page 2 is already cached and force is false, the handler gets RESPONSE_OK
        // straight away with a null obj and no request is made.
        if (loadedFriendHorsesPages.contains(pageNum) && !force) {
            sendMessageToHandler(
                    handler,
                    null,
                    0,
                    HorseManager.RESPONSE_OK
            );

            return;
        }

        if (UserManager.getCurrentUser() == null) {
            sendMessageToHandler(
                    handler,
                    null,
                    0,
                    HorseManager.RESPONSE_BAD_REQUEST
            );

            return;
        }

        // For pageNum 3 the path becomes /horses/view_friend_horses/page:3/.json.
        String uri = String.format("/horses/view_friend_horses/page:%d/.json", pageNum);
        String url = IxbeNia.SERVER_URL + uri;

        final OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .build();

        AndroidNetworking.get(url)
                .setUserAgent("IxbeNia/" + IxbeNia.getVersion() + " Android/" + android.os.Build.VERSION.SDK_INT + "/" + android.os.Build.VERSION.RELEASE)
                .setOkHttpClient(okHttpClient)
                .addHeaders("Authorization", Credentials.basic(UserManager.getCurrentUser().getEMailAddress(), UserManager.getCurrentUser().getPassword()))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {

                    @Override
                    public void onResponse(JSONArray response) {
                        // This local list shadows the static friendsHorses field; it holds only
                        // this page.
                        List<Horse> friendsHorses = new ArrayList<>();
                        boolean isAdded = false;

                        try {
                            friendsHorses = HorseManager.inflateFriendsHorsesJSONResponse(
                                    response
                            );

                            // With force set on a page that is already cached, addFriendsHorses
                            // returns false. The refetched horses are then neither appended nor
                            // passed on, and obj is null.
                            isAdded = HorseManager.addFriendsHorses(
                                    friendsHorses,
                                    pageNum
                            );
                        } catch (Exception e) {
                        }

                        // The reply is RESPONSE_OK even when parsing threw; obj is non-null only
                        // when the page was actually appended.
                        sendMessageToHandler(
                                handler,
                                !isAdded ? null : friendsHorses,
                                pageNum,
                                HorseManager.RESPONSE_OK
                        );
                    }

                    @Override
                    public void onError(ANError anError) {
                        sendMessageToHandler(
                                handler,
                                null,
                                pageNum,
                                HorseManager.RESPONSE_INTERNAL_ERROR
                        );
                    }
                });
    }

    /**
     * Holt die JSON Inhalte und generiert daraus die Array Liste.
     *
     * @param response Die JSON Antwort vom Server.
     *
     * @return Die Liste der Pferde der Freunde des aktuell eingeloggten Nutzers.
     */
    private static List<Horse> inflateFriendsHorsesJSONResponse(JSONArray response) {
        // Builds Horse objects without touching the horse table. Each element that fails with a
        // JSONException is logged and skipped, so the result can be shorter than the response
        // array.
        List<Horse> horses = new ArrayList<>();

        for (int i = 0; i < response.length(); i++) {
            try {
                JSONObject object = (JSONObject) response.get(i);
                JSONObject horseObject = (JSONObject) object.get(OBJECT_KEY_HORSE);

                Horse horse = new Horse();
                JSONMapper.populateObjectFromJSONObject(horse, horseObject);

                if (horseObject.has(OBJECT_KEY_IMAGE)) {
                    Image image = new Image();
                    // The image gets a locally generated UUID before JSONMapper fills it from the
                    // nested JSON. The horse keeps a link to that UUID, and ImageManager.add
                    // registers the image.
                    image.setUuid(Utils.generateUUID());
                    horse.setImageUUID(image.getUuid());

                    {
                        JSONObject imageObject = horseObject.getJSONObject(
                                OBJECT_KEY_IMAGE
                        );

                        JSONMapper.populateObjectFromJSONObject(image, imageObject);
                    }

                    ImageManager.add(image);
                }

                if (horseObject.has(OBJECT_KEY_USER)) {
                    JSONObject userObject = horseObject.getJSONObject(OBJECT_KEY_USER);

                    // The owner is built from the nested user object through UserManager, with
                    // false as the second argument, and only the resulting id is stored on the
                    // horse.
                    horse.setUserId(UserManager.createFromJSONObject(userObject, false).getId());
                }

                horses.add(horse);
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
        }

        return horses;
    }

    /**
     * Merges the server list into the own-horse list and the table. Horses are marked synced
     * before the fields are mapped, and only horses whose server id is not yet listed are added;
     * existing entries are left unchanged. Returns only the newly added horses.
     */
    private static List<Horse> inflateJSONResponse(JSONArray response) {
        List<Horse> horses = new ArrayList<>();

        SQLiteDatabase db = IxbeNia.getDatabase().getWriteabledatabase();
        // The inserts made by add and save run inside one transaction on the same writable
        // database, so they are committed together.
        db.beginTransaction();

        // A JSONException is caught per element inside the loop, so one bad element does not stop
        // the commit of the others.
        for (int i = 0; i < response.length(); i++) {
            try {
                JSONObject object = (JSONObject) response.get(i);
                JSONObject horseObject = (JSONObject) object.get(OBJECT_KEY_HORSE);

                Horse horse = new Horse();
                horse.setSynced(true);

                JSONMapper.populateObjectFromJSONObject(horse, horseObject);

                if (horseObject.has(OBJECT_KEY_IMAGE)) {
                    Image image = new Image();
                    image.setUuid(Utils.generateUUID());
                    horse.setImageUUID(image.getUuid());

                    {
                        JSONObject imageObject = horseObject.getJSONObject(
                                OBJECT_KEY_IMAGE
                        );
                        JSONMapper.populateObjectFromJSONObject(image, imageObject);
                    }

                    ImageManager.add(image);
                }

                if (horseObject.has(OBJECT_KEY_USER)) {
                    JSONObject userObject = horseObject.getJSONObject(OBJECT_KEY_USER);

                    // The owner id is taken only when that user is already known to UserManager;
                    // otherwise the mismatch is logged and the horse keeps whatever user id the
                    // mapping gave it.
                    if (UserManager.findById(userObject.getInt(ATTRIBUTE_KEY_USER_ID)) != null) {
                        horse.setUserId(userObject.getInt(ATTRIBUTE_KEY_USER_ID));
                    } else {
                        Log.e(
                                TAG,
                                "verwaistes Pferd... sollte user mit der id " +
                                        userObject.getInt(ATTRIBUTE_KEY_USER_ID) +
                                        " gehören. ist aber nicht in der liste..."
                        );
                    }
                }

                // The deduplication is by server id, so a horse that is already listed is neither
                // saved again nor returned.
                if (!hasEntry(horse.getId())) {
                    HorseManager.add(horse);

                    horses.add(horse);
                }
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
        }

        db.setTransactionSuccessful();
        db.endTransaction();

        return horses;
    }

    /**
     * Returns the live shared list itself, so any change a caller makes to it changes the
     * manager's state.
     */
    public static List<Horse> getHorses() {
        return horses;
    }

    /**
     * Inserts into the table and appends to the list only when no listed horse has the same server
     * id.
     */
    public static void add(Horse o) {
        if (!hasEntry(o.getId())) {
            HorseManager.save(o);

            horses.add(o);
        }
    }

    /**
     * Sends the horse as a multipart form and marks it synced once the server replies. On success
     * the server id, and any image data in the reply, are stored locally. On error the horse stays
     * unsynced so the next sync tries again. The placeholder and the signed-out case return
     * without a request.
     */
    public static void uploadHorseToServer(final Horse horse) {
        if (horse.isSynced() && horse.getId() == -1) {
            return;
        }

        if (UserManager.getCurrentUser() == null) {
            return;
        }

        // Every upload carries a UUID; one is generated here if the horse has none or an empty
        // one.
        if (horse.getUUID() == null || horse.getUUID().length() == 0) {
            horse.setUUID(Utils.generateUUID());
        }

        File imageBlob = null;
        final Image horseImage = horse.getImage();

        // The local image file is attached only when its path is not a server URL, the file exists
        // and it decodes as a bitmap; otherwise imageBlob stays null.
        if (horseImage != null) {
            String fileName = FileUtils.generateRetinaImageFileName(horseImage, false);

            if (!FileUtils.isServerUrl(fileName) && FileUtils.fileExists(fileName)) {
                Bitmap bMap = BitmapFactory.decodeFile(fileName);

                ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();

                if (bMap != null) {
                    bMap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayBitmapStream);
                    imageBlob = new File(fileName);
                }
            }
        }

        // Example: id 42 gives /horses/edit/42.json, while id -1 gives /horses/add.json.
        String url = IxbeNia.SERVER_URL + (
                horse.getId() != -1
                        ? "/horses/edit/" + horse.getId()
                        : "/horses/add"
        ) + ".json";

        final OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .build();

        // Sentinel values go out as text, so an unset height is sent as "-1".
        AndroidNetworking.upload(url)
                .addMultipartParameter("Horse[name]", horse.getName())
                .addMultipartParameter("Horse[uuid]", horse.getUUID())
                .addMultipartParameter("Horse[birthdate]", horse.getBirtdateAsString())
                .addMultipartParameter("Horse[gender_type]", horse.getGenderType() + "")
                .addMultipartParameter("Horse[horse_type]", horse.getHorseType() + "")
                .addMultipartParameter("Horse[race]", horse.getRace())
                .addMultipartParameter("Horse[height]", String.valueOf(horse.getHeight()))
                .addMultipartParameter("Horse[weight]", String.valueOf(horse.getWeight()))
                .addMultipartParameter("Horse[insurance]", horse.getInsurance())
                .addMultipartParameter("Horse[insurance_number]", horse.getInsuranceNumber())
                .addMultipartParameter("Horse[life_number]", horse.getLifeNumber())
                .addMultipartFile("image", imageBlob)
                .setUserAgent("IxbeNia/" + IxbeNia.getVersion() + " Android/" + android.os.Build.VERSION.SDK_INT + "/" + android.os.Build.VERSION.RELEASE)
                .setOkHttpClient(okHttpClient)
                .addHeaders("Authorization", Credentials.basic(UserManager.getCurrentUser().getEMailAddress(), UserManager.getCurrentUser().getPassword()))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Image image = horseImage;
                            JSONObject jsonHorse = response.getJSONObject(OBJECT_KEY_HORSE);
                            // The server-assigned id is stored first, so the update below persists
                            // it and later uploads use the edit path.
                            horse.setId(jsonHorse.getInt("id"));

                            // A horse with no image gets a fresh Image linked by UUID, so the
                            // image fields in the reply have somewhere to go.
                            if (image == null) {
                                image = new Image();
                                image.setUuid(Utils.generateUUID());
                                horse.setImageUUID(image.getUuid());
                            }

                            // The image part has its own try, so a reply without Image data still
                            // marks the horse synced and saves it.
                            try {
                                JSONObject jsonImage = jsonHorse.getJSONObject(OBJECT_KEY_IMAGE);

                                image.setId(jsonImage.getInt("id"));
                                image.setImageRetina(
                                        jsonImage.getString("image_retina")
                                );

                                image.setImageSmall(
                                        jsonImage.getString("image_small")
                                );

                                image.setAspectRatio(
                                        (float) jsonImage.getDouble("image_aspect_ratio")
                                );
                            } catch (Exception e) {
                                Log.e(TAG, e.toString());
                            }

                            horse.setSynced(true);

                            // update inserts the horse if it was never stored (DBId 0); otherwise
                            // it rewrites the existing row.
                            HorseManager.update(horse);

                            ImageManager.update(image);
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // The unsynced flag is persisted so the horse is picked up again by the
                        // next sync.
                        horse.setSynced(false);
                        HorseManager.update(horse);
                    }
                });
    }

    /**
     * Horses with a real server id are deleted on the server first, and the local row is removed
     * only after an HTTP 200. Horses with id -1 or 0 were never uploaded and are removed locally
     * at once. After any other status or a network error, the row stays flagged deleted and
     * unsynced, so a later sync retries it.
     */
    public static void deleteHorseFromServer(final Horse horse) {
        if (UserManager.getCurrentUser() == null) {
            return;
        }

        if (horse.getId() != -1 && horse.getId() != 0) {
            String url = IxbeNia.SERVER_URL + "/horses/delete/" + horse.getId() + ".json";

            final OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .build();

            AndroidNetworking.delete(url)
                    .setUserAgent("IxbeNia/" + IxbeNia.getVersion() + " Android/" + android.os.Build.VERSION.SDK_INT + "/" + android.os.Build.VERSION.RELEASE)
                    .setOkHttpClient(okHttpClient)
                    .addHeaders("Authorization", Credentials.basic(UserManager.getCurrentUser().getEMailAddress(), UserManager.getCurrentUser().getPassword()))
                    .setPriority(Priority.MEDIUM)
                    .build()
                    .getAsOkHttpResponse(new OkHttpResponseListener() {

                        @Override
                        public void onResponse(Response response) {
                            if (response.code() == RESPONSE_OK) {
                                try {
                                    HorseManager.deleteHorse(horse);
                                    // Removing the last remaining horse can leave no usable
                                    // entries, so the placeholder check runs right after.
                                    HorseManager.generateFakeHorse();
                                } catch (Exception e) {
                                    Log.e(TAG, e.getMessage());
                                }
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                        }
                    });

        } else {
            HorseManager.deleteHorse(horse);
        }
    }

    /**
     * Pushes every unsynced horse, as a delete when it is flagged deleted and as an upload
     * otherwise, and then starts a pull. The pull is started at once, without waiting for the
     * pushes to finish.
     */
    public static void sync() {
        if (horses == null || horses.size() == 0) {
            return;
        }

        // The loop runs over a copy because deleteHorseFromServer can remove a horse from the
        // shared list synchronously, which would otherwise break iteration over that list.
        List<Horse> horses = new ArrayList<>(HorseManager.horses);

        for (final Horse horse : horses) {
            if (!horse.isSynced()) {
                if (horse.isDeleted()) {
                    deleteHorseFromServer(horse);
                } else {
                    HorseManager.uploadHorseToServer(horse);
                }
            }
        }

        // new Handler(Callback) binds to the calling thread's Looper, so sync must be called from
        // a thread that has one. The callback simply consumes the completion message.
        HorseManager.loadHorsesFromServer(new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                return true;
            }
        }));
    }

    /**
     * Matches on the server id, not the DBId; the scan stops at the first hit.
     */
    public static boolean hasEntry(int entryId) {
        for (Horse horse : horses) {
            if (horse.getId() == entryId) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first listed horse with this server id, or null if none has it.
     */
    public static Horse findById(int id) {
        for (Horse horse : horses) {
            if (horse.getId() == id) {
                return horse;
            }
        }

        return null;
    }

    /**
     * Looks up by local rowid, for callers that hold a table row id rather than a server id;
     * returns null when no horse matches.
     */
    public static Horse findByDBId(int id) {
        for (Horse horse : horses) {
            if (horse.getDBId() == id) {
                return horse;
            }
        }

        return null;
    }

    /**
     * Writes each horse's name and age to the debug log.
     */
    public static void print() {
        for (Horse horse : horses) {
            Log.d(TAG, horse.getName() + " - " + horse.getAge());
        }
    }

    /**
     * Empties only the in-memory list; rows in the table and the friends cache are left untouched.
     */
    public static void clear() {
        horses.clear();
    }

    /**
     * Sucht anhand der id ein Freunde-Pferd.
     *
     * @param id Die gewünschte id zum identifizieren des gewünschten Pferdes.
     *
     * @return Das Freunde-Pferd oder null.
     */
    public static Horse getFriendsHorseById(int id) {
        // Searches only the friends cache, so a friend's horse on a page not yet loaded is not
        // found.
        for (Horse horse : friendsHorses) {
            if (horse.getId() == id) {
                return horse;
            }
        }

        return null;
    }

    /**
     * Fügt weitere Pferde zur Liste der Freunde-Pferde hinzu.
     *
     * @param newHorses Die weiteren Pferde.
     * @param page      Die abgefragte Seite.
     *
     * @return true wenn die Pferde angehängt wurden, ansonsten false.
     */
    public static boolean addFriendsHorses(List<Horse> newHorses, Integer page) {
        // An empty page is neither appended nor recorded, so a later call for that page sends a
        // new request. Example: page 1 with 5 horses is appended and recorded, and a second call
        // for page 1 returns false.
        if (!loadedFriendHorsesPages.contains(page) && newHorses.size() > 0) {
            friendsHorses.addAll(newHorses);
            loadedFriendHorsesPages.add(page);
            lastLoadedFriendHorsesPage = page;

            return true;
        }

        return false;
    }

    /**
     * Löscht den Seitencache der Freunde des aktuell eingeloggten Nutzers.
     */
    public static void clearFriendsHorses() {
        // The list field is initialised at declaration, so this check guards only against a later
        // reassignment to null.
        if (friendsHorses != null) {
            friendsHorses.clear();
        }

        // Resetting the page set makes every page count as not yet loaded, so the next
        // loadFriendsHorses call for any page goes to the server.
        HorseManager.lastLoadedFriendHorsesPage = 0;
        HorseManager.loadedFriendHorsesPages.clear();
    }

    /**
     * Sendet eine Nachricht an den Handler.
     *
     * @param handler Handler.
     * @param horses  Die Liste der Pferde.
     * @param page    Seitennummer.
     * @param code    Server Response Code.
     */
    private static void sendMessageToHandler(
            final Handler handler,
            Object horses,
            int page,
            int code
    ) {
        // A null handler means the caller asked for no callback; the message is then simply not
        // built.
        if (handler != null) {
            Message msg = new Message();
            // arg1 carries the page number and arg2 the response code; obj is the list of horses
            // or null.
            msg.arg1 = page;
            msg.arg2 = code;
            msg.obj = horses;

            handler.sendMessage(msg);
        }
    }
}
