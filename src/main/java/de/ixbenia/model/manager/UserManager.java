/*
 * Keeps the app's User objects in a static in-memory cache keyed by server user id, mirrors them
 * into the local SQLite user table, and sends the account calls to the server through
 * AndroidNetworking with HTTP Basic credentials. The login, Facebook login, email check and
 * registration calls all pass the server's JSON, from a success body or a parsed error body, to
 * doLogin. doLogin builds or reuses a cached User through createFromJSONObject, marks it as the
 * app user, writes it back and makes it current. The current user sits in a static field, and its
 * local row id is also kept in SharedPreferences so getCurrentUser can restore it later. Most
 * results reach callers as Handler messages whose what field holds an HTTP status code, while the
 * search calls put a user list in obj instead.
 */
package de.ixbenia.model.manager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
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
import com.androidnetworking.interfaces.OkHttpResponseAndStringRequestListener;
import com.androidnetworking.interfaces.OkHttpResponseListener;
import com.facebook.login.LoginManager;

import de.dravavio.databasehelper.Database;
import de.ixbenia.IxbeNia;
import de.ixbenia.activities.LoginActivity;
import de.ixbenia.model.Horse;
import de.ixbenia.model.Image;
import de.ixbenia.model.Location;
import de.ixbenia.model.route.Route;
import de.ixbenia.model.timeline.TimelineCommentObject;
import de.ixbenia.model.timeline.TimelineEntry;
import de.ixbenia.model.timeline.TimelineImageObject;
import de.ixbenia.model.timeline.TimelineLikeObject;
import de.ixbenia.model.timeline.TimelineTextObject;
import de.ixbenia.model.user.Preferences;
import de.ixbenia.model.user.Profile;
import de.ixbenia.model.user.Relation;
import de.ixbenia.model.user.User;
import de.ixbenia.utils.FileUtils;
import de.ixbenia.utils.JSONMapper;
import de.ixbenia.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserManager {

    /**
     * SharedPreferences key for the local database row id (getDBId, not the server id) of the
     * logged-in user; readers treat -1 as the value when the key is absent.
     */
    public static final String PREF_LOGGED_IN_USER = "loggedInUser";

    private static final String TAG = "UserManager";

    /**
     * Cache of users keyed by server id (getId). loadUsers, loadUser, add and createFromJSONObject
     * fill it, and clear empties it. add does not replace an entry whose id is already present.
     */
    private static final HashMap<Integer, User> userList = new HashMap<>();
    /**
     * Restored lazily by getCurrentUser from the stored row id. Only logout sets it to null, apart
     * from an explicit setCurrentUser(null).
     */
    private static User currentUser = null;
    /**
     * Holds the email and password given to initUserForRegistration; this user is not saved to the
     * database or put in the cache.
     */
    private static User userForRegistration = null;

    /**
     * Set to true when updateUser starts; the request-error and offline branches set it back to
     * false.
     */
    private static boolean isUpdating = false;

    /**
     * Reads every row of the user table into userList without emptying the cache first. Because
     * entries are keyed by server id, two rows with the same id leave only the later row in the
     * cache.
     */
    public static void loadUsers() {
        Database db = IxbeNia.getDatabase();
        Cursor cList = db.query("SELECT * FROM user");

        if (cList != null) {
            try {
                // moveToFirst places the cursor on row 0, and the loop stops once the position
                // reaches the row count. For example, after three rows the position is 3, and 3 >
                // 3 fails.
                for (cList.moveToFirst(); cList.getCount() > cList.getPosition(); cList.moveToNext()) {
                    User e = inflateCursor(cList);
                    userList.put(e.getId(), e);
                }

            } finally {
                // Closes the cursor even when inflating a row throws; the exception still
                // propagates to the caller.
                if (cList != null && !cList.isClosed()) {
                    cList.close();
                }
            }
        }
    }

    /**
     * Looks up one row by its local row id (User.KEY_ID), caches the user under its server id and
     * returns it. Returns null when no row matches, and also when any exception is thrown, because
     * the catch swallows it.
     */
    public static User loadUser(int dbId) {
        try {
            Database db = IxbeNia.getDatabase();
            Cursor cList = db.query("SELECT * FROM user where " + User.KEY_ID + " = " + dbId);
            if (cList != null) {
                try {
                    if (cList.moveToFirst()) {
                        User u = inflateCursor(cList);
                        userList.put(u.getId(), u);
                        return u;
                    }
                } finally {
                    if (cList != null && !cList.isClosed()) {
                        cList.close();
                    }
                }
            }
        } catch (Exception ignore){}

        return null;
    }

    /**
     * Maps the current cursor row to a new User. It reads the server id and local id, email,
     * password, the app-user flag (stored as 1 for true), the linked profile and preferences ids,
     * and the Wanderreitkarte id and its expiration. Only the ids of the profile and preferences
     * are set here, not the objects themselves.
     */
    private static User inflateCursor(Cursor c) {
        User u = new User();
        u.setId(c.getInt(c.getColumnIndex(User.KEY_USER_ID)));
        u.setDBId(c.getInt(c.getColumnIndex(User.KEY_ID)));
        u.setEMail(c.getString(c.getColumnIndex(User.KEY_EMAIL)));
        u.setPassword(c.getString(c.getColumnIndex(User.KEY_PASSWORD)));
        u.setIsAppUser(c.getInt(c.getColumnIndex(User.KEY_IS_LOGIN_USER)) == 1);
        u.setProfileId(c.getInt(c.getColumnIndex(User.KEY_PROFILE_ID)));
        u.setPreferencesId(c.getInt(c.getColumnIndex(User.KEY_PREFERENCES_ID)));
        u.setWanderreitkarteId(c.getString(c.getColumnIndex(User.KEY_WANDERREITKARTE_ID)));
        u.setWanderreitkarteIdExpirationDate(c.getString(c.getColumnIndex(User.KEY_WANDERREITKARTE_ID_EXPIRATION_DATE)));
        return u;
    }

    /**
     * Inserts a new row when the user has no local row id (0). Otherwise it delegates to update
     * and returns the existing id. After an insert, the returned row id is stored on the model.
     * SQLiteDatabase.insert returns -1 on failure, and since that -1 is nonzero, later saves of
     * the same model take the update path.
     */
    public static long save(User model) {
        if (model.getDBId() != 0) {
            update(model);

            return model.getDBId();
        }
        // Profile and preferences are saved before getProfileId and getPreferencesId are read into
        // the row below.
        if (model.getProfile() != null) {
            ProfileManager.save(model.getProfile());
        }

        if (model.getPreferences() != null) {
            PreferencesManager.save(model.getPreferences());
        }

        SQLiteDatabase db = IxbeNia.getDatabase().getWriteabledatabase();

        ContentValues values = new ContentValues();

        values.put(User.KEY_USER_ID, model.getId());
        values.put(User.KEY_EMAIL, model.getEMailAddress());
        values.put(User.KEY_PASSWORD, model.getPassword());
        // ContentValues stores the boolean, which SQLite keeps as 1 or 0; inflateCursor reads 1
        // back as true.
        values.put(User.KEY_IS_LOGIN_USER, model.isAppUser());
        values.put(User.KEY_PROFILE_ID, model.getProfileId());
        values.put(User.KEY_PREFERENCES_ID, model.getPreferencesId());
        values.put(User.KEY_FACEBOOK_ACCESS_TOKEN, model.getFacebookAccessToken());
        values.put(User.KEY_FACEBOOK_ID, model.getFacebookId());
        values.put(User.KEY_WANDERREITKARTE_ID, model.getWanderreitkarteId());
        values.put(User.KEY_WANDERREITKARTE_ID_EXPIRATION_DATE, model.getWanderreitkarteIdExpirationDate());

        long id = db.insert(User.TABLE, null, values);
        model.setDBId((int) id);

        return id;
    }

    /**
     * Rewrites the row whose id column equals the model's local row id, after asking the profile
     * and preferences managers to update their own records. The profile and preferences id columns
     * are not part of this statement, so those links keep the values written at insert time.
     */
    public static void update(User model) {

        ProfileManager.update(model.getProfile());

        PreferencesManager.update(model.getPreferences());

        SQLiteDatabase db = IxbeNia.getDatabase().getWriteabledatabase();

        ContentValues values = new ContentValues();

        values.put(User.KEY_USER_ID, model.getId());
        values.put(User.KEY_EMAIL, model.getEMailAddress());
        values.put(User.KEY_PASSWORD, model.getPassword());
        values.put(User.KEY_IS_LOGIN_USER, model.isAppUser());
        values.put(User.KEY_FACEBOOK_ACCESS_TOKEN, model.getFacebookAccessToken());
        values.put(User.KEY_FACEBOOK_ID, model.getFacebookId());
        values.put(User.KEY_WANDERREITKARTE_ID, model.getWanderreitkarteId());
        values.put(User.KEY_WANDERREITKARTE_ID_EXPIRATION_DATE, model.getWanderreitkarteIdExpirationDate());

        db.update(
            User.TABLE,
            values,
            "id=?",
            new String[] {
                String.valueOf(model.getDBId())
            }
        );
    }

    /**
     * Saves and caches a user only when its server id is not yet cached. For a duplicate id
     * nothing is written and the already cached object is kept.
     */
    public static void add(User user) {
        if (!userList.containsKey(user.getId())) {
            save(user);
            userList.put(user.getId(), user);
        }
    }

    /**
     * Looks only in the cache by server id and never reads the database, so an id that has not
     * been loaded yet gives null.
     */
    public static User findById(int id) {
        if (userList.containsKey(id)) {
            return userList.get(id);
        } else {
            return null;
        }
    }

    /**
     * Builds a User from a server JSON object shaped like {"id":…, "Profile":{…},
     * "Preference":{…}}. With getWithoutSave false, the result is persisted and cached through the
     * managers and linked to its parts by id. With true, nothing is stored, images are skipped,
     * and profile and preferences are attached as objects. A missing or non-integer "id" throws
     * into the outer catch, which returns null.
     */
    public static User createFromJSONObject(JSONObject jUser, boolean getWithoutSave) {
        try {
            int id = jUser.getInt("id");

            // A cached user with this id is returned unchanged, so none of the JSON below is
            // applied to it and newer server values are not merged in.
            if (!getWithoutSave) {
                User u = findById(id);
                if (u != null) {
                    return u;
                }
            }

            User u = new User();
            Profile p = new Profile();
            Preferences pref = new Preferences();
            Image profileImage = new Image();
            Image timelineImage = new Image();
            // Both images get a fresh UUID before mapping. The uuid later written to the profile
            // is whatever the image holds once populateObjectFromJSONObject has run.
            profileImage.setUuid(Utils.generateUUID());
            timelineImage.setUuid(Utils.generateUUID());

            JSONObject jProfile = null;
            // Each nested part has its own try block. A malformed Profile, Preference or image
            // object is only logged, and the remaining parts are still built.
            try {
                if (jUser.has("Profile") && !jUser.isNull("Profile")) {
                    jProfile = jUser.getJSONObject("Profile");
                    if (jProfile != null) {
                        JSONMapper.populateObjectFromJSONObject(p, jProfile);

                        // In saving mode the profile goes to ProfileManager and only its id is
                        // linked on the user; otherwise the profile object itself is attached.
                        if (!getWithoutSave) {
                            ProfileManager.add(p);
                            u.setProfileId(p.getId());
                        } else {
                            u.setProfile(p);
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.toString());
            }

            try {
                if (jUser.has("Preference") && !jUser.isNull("Preference")) {
                    JSONObject jPref = jUser.getJSONObject("Preference");
                    if (jPref != null) {
                        JSONMapper.populateObjectFromJSONObject(pref, jPref);

                        if (!getWithoutSave) {
                            PreferencesManager.add(pref);
                            u.setPreferencesId(pref.getId());
                        } else {
                            u.setPreferences(pref);
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.toString());
            }

            try {
                // Images are read from inside the Profile object, and only in saving mode.
                // jProfile stays null when the Profile block was absent or failed before
                // assignment, and in that case both image blocks are skipped.
                if (!getWithoutSave && jProfile != null && jProfile.has("ProfileImage") && !jProfile.isNull("ProfileImage")) {
                    JSONObject j = jProfile.getJSONObject("ProfileImage");
                    if (j != null) {
                        JSONMapper.populateObjectFromJSONObject(profileImage, j);
                        ImageManager.add(profileImage);
                        // The image id and uuid are set on p after ProfileManager.add(p) has
                        // already run above.
                        p.setProfileImageId(profileImage.getId());
                        p.setProfileImageUuid(profileImage.getUuid());
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.toString());
            }

            try {
                if (!getWithoutSave && jProfile != null && jProfile.has("TimelineImage") && !jProfile.isNull("TimelineImage")) {
                    JSONObject j = jProfile.getJSONObject("TimelineImage");
                    if (j != null) {
                        JSONMapper.populateObjectFromJSONObject(timelineImage, j);
                        ImageManager.add(timelineImage);
                        p.setTimelineImageId(timelineImage.getId());
                        p.setTimelineImageUuid(timelineImage.getUuid());
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.toString());
            }

            try {
                // Top-level user fields are mapped last. If this mapping fails, it is logged and
                // the partly filled user is still returned, and in saving mode it is also added.
                JSONMapper.populateObjectFromJSONObject(u, jUser);
            } catch (Exception ex) {
                Log.e(TAG, "foo: " + ex.toString());
            }

            if (!getWithoutSave) {
                // add saves and caches u. The findById check above means this id was absent when
                // the method began.
                add(u);
            }
            return u;
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
            return null;
        }
    }

    /**
     * Logs in with email and password sent as Basic credentials on a GET. Both the success body
     * and a parsed error body go to doLogin.
     */
    public static void sendLogin(final String eMail, final String password, final Handler h) {
        // A new OkHttpClient is built for every call here, so requests do not share one client's
        // connection pool.
        final OkHttpClient okHttpClient = new OkHttpClient.Builder().build();
        AndroidNetworking.get(IxbeNia.SERVER_URL + "/users/login.json")
                .setUserAgent("IxbeNia/" + IxbeNia.getVersion() + " Android/" + Build.VERSION.SDK_INT + "/" + Build.VERSION.RELEASE)
                .setOkHttpClient(okHttpClient)
                .setPriority(Priority.MEDIUM)
                .addHeaders("Authorization", Credentials.basic(eMail, password))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        doLogin(response, h);
                    }

                    @Override
                    public void onError(ANError error) {
                        try {
                            // The error body is expected to be JSON with an "Error" object, which
                            // doLogin turns into an error message for the handler.
                            doLogin(new JSONObject(error.getErrorBody()), h);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A missing or non-JSON error body makes the JSONObject constructor
                            // throw, and the handler then gets only HTTP_BAD_REQUEST.
                            h.sendEmptyMessage(HttpURLConnection.HTTP_BAD_REQUEST);
                        }
                    }
                });

    }

    /**
     * Logs in with a Facebook access token sent as a form parameter on a POST, without Basic
     * credentials. Replies take the same doLogin path as sendLogin.
     */
    public static void sendFacebookLogin(final String token, final Handler h) {
        final OkHttpClient okHttpClient = new OkHttpClient.Builder().build();
        AndroidNetworking.post(IxbeNia.SERVER_URL + "/users/facebook_login.json")
                .addBodyParameter("facebook_access_token", token)
                .setUserAgent("IxbeNia/" + IxbeNia.getVersion() + " Android/" + Build.VERSION.SDK_INT + "/" + Build.VERSION.RELEASE)
                .setOkHttpClient(okHttpClient)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        doLogin(response, h);
                    }

                    @Override
                    public void onError(ANError error) {
                        try {
                            doLogin(new JSONObject(error.getErrorBody()), h);
                        } catch (Exception e) {
                            e.printStackTrace();
                            h.sendEmptyMessage(HttpURLConnection.HTTP_BAD_REQUEST);
                        }
                    }
                });
    }

    /**
     * Sends the same authenticated GET to the login endpoint as sendLogin and handles the reply
     * the same way. A successful check therefore also caches the user and makes them current.
     */
    public static void checkEmailForRegister(String eMail, String password, final Handler h) {
        final OkHttpClient okHttpClient = new OkHttpClient.Builder().build();
        AndroidNetworking.get(IxbeNia.SERVER_URL + "/users/login.json")
                .setUserAgent("IxbeNia/" + IxbeNia.getVersion() + " Android/" + Build.VERSION.SDK_INT + "/" + Build.VERSION.RELEASE)
                .setOkHttpClient(okHttpClient)
                .addHeaders("Authorization", Credentials.basic(eMail, password))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        doLogin(response, h);
                    }

                    @Override
                    public void onError(ANError error) {
                        try {
                            doLogin(new JSONObject(error.getErrorBody()), h);
                        } catch (Exception e) {
                            e.printStackTrace();
                            h.sendEmptyMessage(HttpURLConnection.HTTP_BAD_REQUEST);
                        }
                    }
                });
    }

    /**
     * Turns a login-style response into one Handler message. With a "User" object, the user is
     * built or taken from the cache, marked as the app user, rewritten through update and made
     * current, and what becomes HTTP_OK. Without it, the "Error" code goes into arg1, the whole
     * response into obj, and what becomes HTTP_BAD_REQUEST. If createFromJSONObject returns null,
     * what keeps the Message default of 0.
     */
    private static void doLogin(JSONObject response, Handler l) {
        Message message = new Message();
        try {
            if (response.has("User")) {
                User u = createFromJSONObject(response.getJSONObject("User"), false);

                if (u != null) {
                    u.setIsAppUser(true);
                    // update writes by local row id. A user from the cache was put there either by
                    // add, which saves it first, or by a database load, so that id is set.
                    update(u);

                    setCurrentUser(u);
                    message.what = HttpURLConnection.HTTP_OK;
                }
            } else {
                JSONObject error = response.getJSONObject("Error");
                message.what = HttpURLConnection.HTTP_BAD_REQUEST;
                message.obj = response;
                // A response with neither "User" nor an "Error" object holding an int "code"
                // throws here and ends in the catch as a bare HTTP_BAD_REQUEST.
                message.arg1 = error.getInt("code");
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            message.what = HttpURLConnection.HTTP_BAD_REQUEST;
        }
        l.sendMessage(message);
    }

    /**
     * Registers a new account with a multipart upload. It sends email, password, first and last
     * name, the fixed language "de" and the three privacy flags as "1" or "0", plus an optional
     * image. The reply goes through doLogin, so a successful registration also makes the new user
     * current.
     */
    public static void register(
        User u,
        Profile p,
        Preferences pref,
        String imagePath,
        final Handler h
    ) {
        File photo = null;
        HashMap<String, File> photoParams = new HashMap<>();
        try {
            // A null imagePath makes new File throw; the catch logs it and the request is then
            // sent without an image.
            photo = new File(imagePath);
            if (photo.exists()) {
                // Only an existing file is attached, under the "image" part, and the file itself
                // is what gets uploaded.
                photoParams.put("image", photo);
                Bitmap bitmap = BitmapFactory.decodeFile(photo.getAbsolutePath());
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            }
        } catch (Exception ex) {
            Log.e(TAG, "" + ex.getMessage());
        }

        final OkHttpClient okHttpClient = new OkHttpClient.Builder().build();
        AndroidNetworking.upload(IxbeNia.SERVER_URL + "/users/.json")
                .addMultipartParameter("User[email]", u.getEMailAddress())
                .addMultipartParameter("User[password]", u.getPassword())
                .addMultipartParameter("User[Profile][first_name]", p.getFirstName())
                .addMultipartParameter("User[Profile][last_name]", p.getLastName())
                .addMultipartParameter("User[Profile][language]", "de")
                .addMultipartParameter(
                    "User[Preference][could_be_found_by_search]",
                    pref.isCouldBeFoundBySearch() ? "1" : "0"
                )
                .addMultipartParameter(
                    "User[Preference][horse_are_public]",
                    pref.isHorsesArePublic() ? "1" : "0"
                )
                .addMultipartParameter(
                    "User[Preference][routes_are_public]",
                    pref.isRoutesArePublic() ? "1" : "0"
                )
                .addMultipartFile(photoParams)
                .addHeaders("Authorization", Credentials.basic(u.getEMailAddress(), u.getPassword()))
                .setUserAgent("IxbeNia/" + IxbeNia.getVersion() + " Android/" + Build.VERSION.SDK_INT + "/" + Build.VERSION.RELEASE)
                .setOkHttpClient(okHttpClient)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        doLogin(response, h);
                    }

                    @Override
                    public void onError(ANError error) {
                        try {
                            doLogin(new JSONObject(error.getErrorBody()), h);
                        } catch (Exception e) {
                            e.printStackTrace();
                            h.sendEmptyMessage(HttpURLConnection.HTTP_BAD_REQUEST);
                        }
                    }
                });
    }

    /**
     * Asks the server to send a password reset for an email. Any successful reply yields HTTP_OK
     * without inspecting the body. An error body is parsed so its "Error" code goes into arg1 and
     * the parsed body into obj. An unparseable error body yields a bare HTTP_BAD_REQUEST.
     */
    public static void resetPassword(final String eMail, final Handler h) {
        final OkHttpClient okHttpClient = new OkHttpClient.Builder().build();
        AndroidNetworking.post(IxbeNia.SERVER_URL + "/users/request_password_reset.json")
                .addBodyParameter("User[email]", eMail)
                .setUserAgent("IxbeNia/" + IxbeNia.getVersion() + " Android/" + Build.VERSION.SDK_INT + "/" + Build.VERSION.RELEASE)
                .setOkHttpClient(okHttpClient)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Message m = new Message();
                        m.what = HttpURLConnection.HTTP_OK;
                        h.sendMessage(m);
                    }

                    @Override
                    public void onError(ANError error) {
                        Message message = new Message();
                        try {
                            JSONObject jError = new JSONObject(error.getErrorBody())
                                    .getJSONObject("Error");
                            message.what = HttpURLConnection.HTTP_BAD_REQUEST;
                            message.obj = new JSONObject(error.getErrorBody());
                            message.arg1 = jError.getInt("code");
                        } catch (Exception ex) {
                            Log.e(TAG, ex.getMessage());
                            message.what = HttpURLConnection.HTTP_BAD_REQUEST;
                        }
                        h.sendMessage(message);
                    }
                });
    }

    /**
     * Replaces any earlier registration user with a new User that carries only the email and
     * password.
     */
    public static void initUserForRegistration(String eMail, String password) {
        userForRegistration = new User();
        userForRegistration.setEMail(eMail);
        userForRegistration.setPassword(password);
    }

    /**
     * Returns null until initUserForRegistration has run.
     */
    public static User getUserForRegistration() {
        return userForRegistration;
    }

    /**
     * Restores the current user on first use when a login is recorded. The result can still be
     * null, for example when the stored row id no longer exists and no cached user is flagged as
     * the app user.
     */
    public static User getCurrentUser() {
        if (currentUser == null && hasLoginUser()) {
            loginAsLoginUser();
        }

        return currentUser;
    }

    /**
     * Stores the user's local row id under PREF_LOGGED_IN_USER and commits synchronously. Passing
     * null clears only the field and leaves the stored id in place, so getCurrentUser can restore
     * that user again. Only logout removes the stored id.
     */
    public static void setCurrentUser(User user) {
        UserManager.currentUser = user;

        if (user != null) {
            SharedPreferences prefs = IxbeNia.getPreferences();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(PREF_LOGGED_IN_USER, user.getDBId());
            editor.commit();
        }
    }

    /**
     * Compares by server id, so two different objects for the same account count as the current
     * user. Returns false when either side is null.
     */
    public static boolean isCurrentUser(User u) {
        return currentUser != null && u != null && currentUser.getId() == u.getId();
    }

    /**
     * Returns true as soon as a row id is stored, without checking that the row still exists.
     * Otherwise it fills the cache from the table when the cache is empty and looks for any user
     * flagged as the app user.
     */
    public static boolean hasLoginUser() {
        int userId = IxbeNia.getPreferences().getInt(PREF_LOGGED_IN_USER, -1);
        if (userId != -1) {
            return true;
        } else {
            if (userList == null || userList.size() == 0) {
                loadUsers();
            }

            for (User u : userList.values()) {
                if (u.isAppUser()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Prefers the stored row id and loads that row fresh from the database. Failing that, it takes
     * the first cached app user in HashMap iteration order, which is unspecified. It does not load
     * the table itself: getCurrentUser calls hasLoginUser first, and that fills the cache when no
     * id is stored.
     */
    public static void loginAsLoginUser() {
        int userId = IxbeNia.getPreferences().getInt(PREF_LOGGED_IN_USER, -1);
        if (userId != -1) {
            User u = loadUser(userId);
            if (u != null) {
                setCurrentUser(u);
                return;
            }
        }

        for (User u : userList.values()) {
            if (u.isAppUser()) {
                setCurrentUser(u);
                break;
            }
        }
    }

    /**
     * Same as the two-argument form, but without sending the premium status fields.
     */
    public static void updateUser(final Handler h) {
        updateUser(h, false);
    }

    /**
     * Uploads the current user's account, profile and preference fields plus any local images,
     * then merges the server's reply into the cached objects and saves the user. A non-null
     * handler gets HTTP_OK after the reply is processed, or HTTP_INTERNAL_ERROR when offline or on
     * a request error. An exception before the request is only logged at debug level, and the
     * handler then gets no message.
     */
    public static void updateUser(final Handler h, boolean withSubscriptionStatus) {
        try {
            isUpdating = true;
            User u = getCurrentUser();

            // With no current user the method returns without notifying the handler.
            if (u == null)
                return;

            // getProfile() and getPreferences() are dereferenced here and below without null
            // checks, so a user missing either one ends in the outer catch.
            Image profileImage = u.getProfile().getProfileImage();
            Image timelineImage = u.getProfile().getTimelineImage();

            ByteArrayOutputStream stream = null;
            ByteArrayOutputStream stream2 = null;
            final String imagePath;
            String imagePath2 = "";

            if (profileImage != null) {

                // generateRetinaImageFileName yields a path that is either a server URL or a local
                // file; only an existing local file is decoded.
                imagePath = FileUtils.generateRetinaImageFileName(profileImage, false);

                if (!FileUtils.isServerUrl(imagePath) && FileUtils.fileExists(imagePath)) {
                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                    stream = new ByteArrayOutputStream();

                    // The compressed stream is not uploaded. A non-null stream only marks that a
                    // local file was found, and that file is attached further down.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);

                    // The aspect ratio is width divided by height; for example, a 1200 by 800
                    // bitmap gives 1.5. It is set on the Image object before the upload.
                    float aspectRatio = (float)bitmap.getWidth() / (float)bitmap.getHeight();
                    profileImage.setAspectRatio(aspectRatio);
                }
            } else {
                imagePath = "";
            }

            if (timelineImage != null) {
                imagePath2 = FileUtils.generateRetinaImageFileName(timelineImage, false);

                if (!FileUtils.isServerUrl(imagePath2) && FileUtils.fileExists(imagePath2)) {
                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath2);
                    stream2 = new ByteArrayOutputStream();

                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream2);

                    float aspectRatio = (float)bitmap.getWidth() / (float)bitmap.getHeight();
                    timelineImage.setAspectRatio(aspectRatio);
                }

            }

            HashMap<String, String> params = new HashMap<>();
            params.put("User[email]", u.getEMailAddress());
            params.put("User[password]", u.getPassword());

            // Optional fields are sent only when set: the Facebook id when positive, the token
            // when not null, and the Wanderreitkarte id unless it is null or the literal text
            // "null".
            if (u.getFacebookId() > 0) {
                params.put("User[facebook_id]", "" + u.getFacebookId());
            }

            if (u.getFacebookAccessToken() != null) {
                params.put("User[facebook_access_token]", "" + u.getFacebookAccessToken());
            }

            if (u.hasWanderreitkarteIdExpirationDate()) {
                params.put("User[wanderreitkarte_id_expiration]", u.getWanderreitkarteIdExpirationDate());
            }
            if (u.getWanderreitkarteId() != null && !u.getWanderreitkarteId().equals("null")) {
                params.put("User[wanderreitkarte_id]", u.getWanderreitkarteId());
            }


            params.put("User[password]", u.getPassword());
            params.put("User[Profile][first_name]", u.getProfile().getFirstName());
            params.put("User[Profile][last_name]", u.getProfile().getLastName());

            if (u.getProfile().getBirthdate() != null) {
                params.put("User[Profile][birthdate]", u.getProfile().getBirthdateAsString());
            }

            // getDisplayLanguage gives the language name in the default locale, lowercased; for
            // example, an English locale gives "english". register sends the code "de" instead.
            Locale locale = Resources.getSystem().getConfiguration().locale;
            if (locale != null) {
                params.put("User[Profile][language]", locale.getDisplayLanguage().toLowerCase());
            }

            // save subscription status
            if (withSubscriptionStatus) {
                // The premium status is sent as text through string concatenation, and the
                // expiration is sent exactly as the profile returns it.
                params.put("User[Profile][premium_status]", "" + u.getProfile().getPremiumStatus());
                params.put("User[Profile][premium_expiration]", u.getProfile().getPremiumExpiration());
            }

            // Flags are sent as "1" or "0".
            params.put("User[Preference][could_be_found_by_search]", u.getPreferences().isCouldBeFoundBySearch() ? "1" : "0");
            params.put("User[Preference][horses_are_public]", u.getPreferences().isHorsesArePublic() ? "1" : "0");
            params.put("User[Preference][routes_are_public]", u.getPreferences().isRoutesArePublic() ? "1" : "0");

            // The GCM registration id is sent only when one is set.
            if (u.getPreferences().getGCMRegistrationId() != null) {
                params.put("User[Preference][gcm_registration_id]", u.getPreferences().getGCMRegistrationId());
            }

            HashMap<String, File> fileParams = new HashMap<>();

            // Each file part is added only when its stream was created, so server URLs and missing
            // files are never uploaded.
            if (stream != null && imagePath.length() > 0) {
                File file = new File(imagePath);
                fileParams.put("profile_image", file);
            }

            if (stream2 != null && imagePath2.length() > 0) {
                File file = new File(imagePath2);
                fileParams.put("timeline_image", file);
            }

            // When offline, nothing is sent and the handler gets HTTP_INTERNAL_ERROR right away.
            if (IxbeNia.isConnected()) {
                final OkHttpClient okHttpClient = new OkHttpClient.Builder().build();
                // The multipart body carries params as text parts and fileParams as files. The
                // Basic credentials are read from getCurrentUser again here rather than from u.
                AndroidNetworking.upload(IxbeNia.SERVER_URL + "/users/update/.json")
                        .addMultipartParameter(params)
                        .addMultipartFile(fileParams)
                        .setUserAgent("IxbeNia/" + IxbeNia.getVersion() + " Android/" + Build.VERSION.SDK_INT + "/" + Build.VERSION.RELEASE)
                        .setOkHttpClient(okHttpClient)
                        .addHeaders(
                            "Authorization",
                            Credentials.basic(getCurrentUser().getEMailAddress(), getCurrentUser().getPassword())
                        )
                        .setPriority(Priority.MEDIUM)
                        .build()
                        .getAsJSONObject(new JSONObjectRequestListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    // A reply without a "User" object throws here and skips all
                                    // merging, yet the user is still saved and HTTP_OK is still
                                    // sent below.
                                    JSONObject jUser = response.getJSONObject("User");

                                    try {
                                        if (jUser.has("Profile") && !jUser.isNull("Profile")) {
                                            JSONObject jProfile = jUser.getJSONObject("Profile");
                                            // If this id is cached, createFromJSONObject returns
                                            // that user unchanged, and p is its existing profile
                                            // rather than one mapped from jProfile. Otherwise a
                                            // new user is built, saved and cached, and p is
                                            // whatever getProfile returns for it. A null p is
                                            // replaced by an empty Profile below.
                                            if (jProfile != null) {

                                                // resolve profile differently
                                                Profile p = createFromJSONObject(jUser, false).getProfile();

                                                // persist profile
                                                try {
                                                    if (p == null) {
                                                        p = new Profile();
                                                    }

                                                    // The profile is added to ProfileManager and
                                                    // attached to u, even when it is the new empty one.
                                                    ProfileManager.add(p);
                                                    u.setProfile(p);
                                                } catch (Exception ex) {
                                                    Log.e(TAG, ex.toString());
                                                }

                                                if (p != null) {
                                                    try {
                                                        // A reply without "ProfileImage" throws here and
                                                        // skips only this part. The local Image object is
                                                        // reused so the server fields are mapped onto it. A
                                                        // fresh UUID is generated only when there was no
                                                        // local image or it had no uuid.
                                                        JSONObject j = jProfile.getJSONObject("ProfileImage");

                                                        Image image = profileImage;
                                                        if (image == null) {
                                                            image = new Image();
                                                        }

                                                        // map JSON on existing image object
                                                        JSONMapper.populateObjectFromJSONObject(image, j);
                                                        p.setProfileImageId(image.getId());
                                                        if (profileImage != null && profileImage.getUuid() != null) {
                                                            image.setUuid(profileImage.getUuid());
                                                        } else {
                                                            image.setUuid(Utils.generateUUID());
                                                        }
                                                        ImageManager.add(image);
                                                        p.setProfileImageUuid(image.getUuid());
                                                    } catch (Exception ex) {
                                                        Log.e(TAG, ex.toString());
                                                    }
                                                }

                                                try {
                                                    // The timeline image follows the same steps as the
                                                    // profile image, using the local timelineImage
                                                    // object.
                                                    JSONObject j = jProfile.getJSONObject("TimelineImage");

                                                    Image image = timelineImage;
                                                    if (image == null) {
                                                        image = new Image();
                                                    }

                                                    JSONMapper.populateObjectFromJSONObject(image, j);
                                                    p.setTimelineImageId(image.getId());
                                                    if (timelineImage != null && timelineImage.getUuid() != null) {
                                                        image.setUuid(timelineImage.getUuid());
                                                    } else {
                                                        image.setUuid(Utils.generateUUID());
                                                    }
                                                    ImageManager.add(image);
                                                    p.setTimelineImageUuid(image.getUuid());
                                                } catch (Exception ex) {
                                                    Log.e(TAG, ex.toString());
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {
                                        Log.e(TAG, ex.toString());
                                    }

                                    try {
                                        if (jUser.has("Preference") && !jUser.isNull("Preference")) {
                                            JSONObject jPref = jUser.getJSONObject("Preference");
                                            if (jPref != null) {
                                                // Server preferences are mapped onto the user's
                                                // existing Preferences object when there is one,
                                                // then handed to PreferencesManager and attached to
                                                // u.
                                                Preferences pref = u.getPreferences();
                                                if (pref == null) {
                                                    pref = new Preferences();
                                                }
                                                JSONMapper.populateObjectFromJSONObject(pref, jPref);
                                                PreferencesManager.add(pref);
                                                u.setPreferences(pref);
                                            }
                                        }
                                    } catch (Exception ex) {
                                        Log.e(TAG, ex.toString());
                                    }
                                } catch (Exception ex) {
                                    Log.e(TAG, ex.getMessage());
                                }

                                // Saving and HTTP_OK run after every merge step, whether or not
                                // those steps failed. save takes the update path because u already
                                // has a row id.
                                UserManager.save(u);
                                if (h != null) {
                                    h.sendEmptyMessage(HttpURLConnection.HTTP_OK);
                                }
                            }

                            @Override
                            public void onError(ANError error) {
                                // Request errors report HTTP_INTERNAL_ERROR whatever status the
                                // server returned.
                                isUpdating = false;
                                // handle error

                                if (h != null) {
                                    Message m = new Message();
                                    m.what = HttpURLConnection.HTTP_INTERNAL_ERROR;
                                    h.sendMessage(m);
                                }
                            }
                        });
            } else {
                isUpdating = false;
                if (h != null) {
                    Message m = new Message();
                    m.what = HttpURLConnection.HTTP_INTERNAL_ERROR;
                    h.sendMessage(m);
                }
            }
        } catch (Exception ex) {
            Log.d(TAG, "UpdateUser: " + ex.getMessage());
        }
    }

    /**
     * Searches users by name. The text is split on single spaces, so "alpha beta" becomes
     * User[names][0]=alpha and User[names][1]=beta in a JSON body, and two spaces in a row add an
     * empty name. The handler's Message carries the list of users in obj. Nothing is sent when
     * there is no current user.
     */
    public static void searchByName(String searchName, final Handler h) {
        final User u = getCurrentUser();
        if (u == null) {
            Log.d(TAG, "searchByName: Current User is null.");
            return;
        }

        String[] names = searchName.split(" ");
        JSONObject jobj = new JSONObject();
        try
        {
            for (int i = 0; i < names.length; i++) {
                String s = names[i];
                jobj.put("User[names][" + i + "]", s);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        final OkHttpClient okHttpClient = new OkHttpClient.Builder().build();
        AndroidNetworking.post(IxbeNia.SERVER_URL + "/users/find_by_names.json")
                .addJSONObjectBody(jobj)
                .setUserAgent("IxbeNia/" + IxbeNia.getVersion() + " Android/" + Build.VERSION.SDK_INT + "/" + Build.VERSION.RELEASE)
                .setOkHttpClient(okHttpClient)
                .addHeaders("Authorization", Credentials.basic(u.getEMailAddress(), u.getPassword()))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        List<User> userByNamesResponse = new ArrayList<>();
                        try {
                            // If parsing throws, the empty list created above is sent instead.
                            userByNamesResponse = inflateSearchJSONResponse(response);
                        } catch (Exception ex) {
                            Log.d(TAG, "searchByName: %s" + ex.toString());
                        }

                        if (h != null) {
                            Message m = new Message();
                            m.obj = userByNamesResponse;
                            h.sendMessage(m);
                        }
                    }
                    @Override
                    public void onError(ANError error) {
                        // On error the handler gets an empty Message whose obj is null, which
                        // tells it apart from an empty result list.
                        Log.v("JAN", error.toString());
                        if (h != null) {
                            h.sendMessage(new Message());
                        }
                    }
                });
    }

    /**
     * Same request shape as searchByName, with each email sent as User[emails][i]; the users found
     * arrive in obj. On a request error the handler receives no message.
     */
    public static void searchByEmails(final List<String> emails, final Handler h) {
        final User u = getCurrentUser();
        if (u == null) {
            Log.d(TAG, "searchByEmails: Current User is null.");
            return;
        }

        JSONObject jobj = new JSONObject();
        try
        {
            // An empty emails list yields an empty JSON object body.
            for (int i = 0; i < emails.size(); i++) {
                String s = emails.get(i);
                jobj.put("User[emails][" + i + "]", s);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        final OkHttpClient okHttpClient = new OkHttpClient.Builder().build();
        AndroidNetworking.post(IxbeNia.SERVER_URL + "/users/find_by_email_addresses.json")
                .addJSONObjectBody(jobj)
                .setUserAgent("IxbeNia/" + IxbeNia.getVersion() + " Android/" + Build.VERSION.SDK_INT + "/" + Build.VERSION.RELEASE)
                .setOkHttpClient(okHttpClient)
                .addHeaders("Authorization", Credentials.basic(u.getEMailAddress(), u.getPassword()))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        List<User> userByMailResponse = new ArrayList<>();
                        try {
                            userByMailResponse = inflateSearchJSONResponse(response);
                        } catch (Exception ex) {
                            Log.e(TAG, "error on loadByAddress: " + ex.toString());
                        }
                        if (h != null) {
                            Message m = new Message();
                            m.obj = userByMailResponse;
                            h.sendMessage(m);
                        }
                    }
                    @Override
                    public void onError(ANError error) {
                    }
                });
    }

    /**
     * Expects each array element to be {"User":{…}} and builds users in saving mode, so results
     * are persisted and cached, and already cached ids come back unchanged. Elements that throw,
     * including ones that are not JSON objects, are logged and skipped. A null returned by
     * createFromJSONObject is still added to the list.
     */
    private static List<User> inflateSearchJSONResponse(JSONArray response) {
        List<User> result = new ArrayList<>();

        for (int i = 0; i < response.length(); i++) {
            try {
                JSONObject obj = (JSONObject) response.get(i);
                User u = createFromJSONObject(obj.getJSONObject("User"), false);
                result.add(u);
            } catch (Exception ex) {
                Log.e(TAG, "error in inflate: " + ex.toString());
            }
        }
        return result;
    }

    /**
     * Clears all local account data. With deregisterOnly false, it first sends a logout request
     * whose outcome is ignored. The local wipe runs right after the request is queued, without
     * waiting for a reply. With no current user the method returns before clearing anything.
     */
    public static void logout(final Context context, final boolean deregisterOnly) {
        final User u = getCurrentUser();
        if (u == null) {
            Log.d(TAG, "logout: Current User is null.");
            return;
        }
        if (!deregisterOnly) {
            final OkHttpClient okHttpClient = new OkHttpClient.Builder().build();
            AndroidNetworking.post(IxbeNia.SERVER_URL + "/users/logout.json")
                    .setUserAgent("IxbeNia/" + IxbeNia.getVersion() + " Android/" + Build.VERSION.SDK_INT + "/" + Build.VERSION.RELEASE)
                    .setOkHttpClient(okHttpClient)
                    .addHeaders("Authorization", Credentials.basic(u.getEMailAddress(), u.getPassword()))
                    .setPriority(Priority.MEDIUM)
                    .build()
                    .getAsOkHttpResponse(new OkHttpResponseListener() {
                        @Override
                        public void onResponse(Response response) {

                        }

                        @Override
                        public void onError(ANError error) {

                        }
                    });
        }
        // Remove all cached data
        SQLiteDatabase db = IxbeNia.getDatabase().getWriteabledatabase();
        // Deletes rows from the user, profile, preferences, timeline, relation, image, horse,
        // route and location tables; the tables themselves remain.
        db.execSQL("DELETE FROM " + User.TABLE);
        db.execSQL("DELETE FROM " + Profile.TABLE);
        db.execSQL("DELETE FROM " + Preferences.TABLE);
        db.execSQL("DELETE FROM " + TimelineEntry.TABLE);
        db.execSQL("DELETE FROM " + TimelineImageObject.TABLE);
        db.execSQL("DELETE FROM " + TimelineTextObject.TABLE);
        db.execSQL("DELETE FROM " + TimelineLikeObject.TABLE);
        db.execSQL("DELETE FROM " + TimelineCommentObject.TABLE);
        db.execSQL("DELETE FROM " + Relation.TABLE);
        db.execSQL("DELETE FROM " + Image.TABLE);
        db.execSQL("DELETE FROM " + Horse.TABLE);
        db.execSQL("DELETE FROM " + Route.TABLE);
        db.execSQL("DELETE FROM " + Location.TABLE);

        // Closes the handle returned by getWriteabledatabase once the deletes are done.
        db.close();

        // Clears the other managers' caches; clear() also empties the user, profile and
        // preferences caches.
        TimelineManager.clear();
        LikeManager.clear();
        CommentManager.clear();
        RelationManager.clear();
        ImageManager.clear();
        HorseManager.clear();
        RouteManager.clear();
        clear();

        ServerDataLoader.clearAllSharedConfigs(context);

        // Ends the Facebook SDK login session as well.
        LoginManager.getInstance().logOut();

        // With this field null, the cache and table empty, and the stored id removed below, a
        // later getCurrentUser finds no login and returns null.
        currentUser = null;

        SharedPreferences prefs = IxbeNia.getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(PREF_LOGGED_IN_USER);
        editor.commit();

        Log.d(TAG, "logout: Current User logged out.");


    }

    /**
     * Empties only the in-memory caches of users, profiles and preferences; database rows and the
     * current user are left as they are.
     */
    public static void clear() {
        userList.clear();
        ProfileManager.clear();
        PreferencesManager.clear();
    }

    /**
     * Fetches the pinkribbon_total_distance endpoint as text. On a response, the handler gets the
     * HTTP status in what and the raw body in obj; on failure, it gets HTTP_BAD_REQUEST with the
     * error message in obj. A current user must exist, because its credentials are read without a
     * null check.
     */
    public static void getPinkRibbonTotal(final Handler handler) {
        final OkHttpClient okHttpClient = new OkHttpClient.Builder().build();
        AndroidNetworking.get(IxbeNia.SERVER_URL + "/routes/pinkribbon_total_distance/.json")
                .setUserAgent("IxbeNia/" + IxbeNia.getVersion() + " Android/" + Build.VERSION.SDK_INT + "/" + Build.VERSION.RELEASE)
                .setOkHttpClient(okHttpClient)
                .addHeaders("Authorization", Credentials.basic(UserManager.getCurrentUser().getEMailAddress(), UserManager.getCurrentUser().getPassword()))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsOkHttpResponseAndString(new OkHttpResponseAndStringRequestListener() {
                    @Override
                    public void onResponse(Response okHttpResponse, String s) {
                        try {
                            Message m = new Message();
                            m.what = okHttpResponse.code();
                            m.obj = s;
                            handler.sendMessage(m);
                        } catch (Exception ex) {
                            Log.e(TAG, ex.getMessage());
                        }
                    }
                    @Override
                    public void onError(ANError anError) {
                        try {
                            Message m = new Message();
                            m.what = HttpURLConnection.HTTP_BAD_REQUEST;
                            m.obj = anError.getMessage();
                            handler.sendMessage(m);
                        } catch (Exception ex) {
                            Log.e(TAG, ex.getMessage());
                        }
                    }
                });
    }

    /**
     * Same as getPinkRibbonTotal, but for one user. For example, userId 42 gives the path
     * /routes/pinkribbon_total_distance/distance_of_user:42/.json.
     */
    public static void getPinkRibbonByUser(int userId, final Handler handler) {
        final OkHttpClient okHttpClient = new OkHttpClient.Builder().build();
        Log.v("JAN",IxbeNia.SERVER_URL + String.format("/routes/pinkribbon_total_distance/distance_of_user:%d/.json", userId));
        AndroidNetworking.get(IxbeNia.SERVER_URL + String.format("/routes/pinkribbon_total_distance/distance_of_user:%d/.json", userId))
                .setUserAgent("IxbeNia/" + IxbeNia.getVersion() + " Android/" + Build.VERSION.SDK_INT + "/" + Build.VERSION.RELEASE)
                .setOkHttpClient(okHttpClient)
                .addHeaders("Authorization", Credentials.basic(UserManager.getCurrentUser().getEMailAddress(), UserManager.getCurrentUser().getPassword()))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsOkHttpResponseAndString(new OkHttpResponseAndStringRequestListener() {
                    @Override
                    public void onResponse(Response okHttpResponse, String s) {
                        try {
                            Message m = new Message();
                            m.what = okHttpResponse.code();
                            m.obj = s;
                            handler.sendMessage(m);
                        } catch (Exception ex) {
                            Log.e(TAG, ex.getMessage());
                        }
                    }
                    @Override
                    public void onError(ANError anError) {
                        try {
                            Message m = new Message();
                            m.what = HttpURLConnection.HTTP_BAD_REQUEST;
                            m.obj = anError.getMessage();
                            handler.sendMessage(m);
                        } catch (Exception ex) {
                            Log.e(TAG, ex.getMessage());
                        }
                    }
                });
    }

    /**
     * Asks the server to delete the current account by server id; for example, id 7 gives
     * /users/delete_user/7.json. On a successful response it resets the sync date, opens
     * LoginActivity in a fresh task and then calls logout. A non-success status is only logged and
     * a request error is ignored, so local data stays in both cases.
     */
    public static void deleteCurrentUser(final Context context) {
        int userId = UserManager.getCurrentUser().getId();
        String urlString = String.format("/users/delete_user/%d.json", userId);
        final OkHttpClient okHttpClient = new OkHttpClient.Builder().build();
        AndroidNetworking.get(IxbeNia.SERVER_URL + urlString)
                .setUserAgent("IxbeNia/" + IxbeNia.getVersion() + " Android/" + Build.VERSION.SDK_INT + "/" + Build.VERSION.RELEASE)
                .setOkHttpClient(okHttpClient)
                .addHeaders("Authorization", Credentials.basic(UserManager.getCurrentUser().getEMailAddress(), UserManager.getCurrentUser().getPassword()))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsOkHttpResponse(new OkHttpResponseListener() {
                    @Override
                    public void onResponse(Response response) {
                        if (!response.isSuccessful()) {
                            Log.e(TAG, "deleteCurrentUser: " + response.code());
                            return;
                        }
                        de.ixbenia.utils.Preferences.setSyncDate(Utils.get2012());
                        // launch log in activity
                        Intent intent = new Intent(context, LoginActivity.class);
                        // FLAG_ACTIVITY_NEW_TASK is required when context is not an Activity, and
                        // together with CLEAR_TASK it removes the existing back stack.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(intent);
                        // logout runs after startActivity while the current user is still set, so
                        // it sends a logout request with the deleted account's credentials and
                        // then wipes local data.
                        logout(context, false);
                    }

                    @Override
                    public void onError(ANError anError) {

                    }
                });
    }
}
