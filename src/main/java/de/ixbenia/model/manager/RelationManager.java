/*
 * Keeps the signed-in user's friend relations in three static in-memory lists (received,
 * accepted-or-requested, suggested), mirrors them into a local SQLite table, and syncs them with
 * the server over AndroidNetworking. Full syncs (loadRelations, loadSuggestions) parse a JSON
 * array and merge it into those lists, while the paged loaders (loadFriends, loadFriendRequests,
 * loadFriendSuggestions) collect pages in separate PageHolder caches and return each new page to
 * the caller. Status changes (accept, decline, delete, addRelation) post to the server and then
 * move the relation between lists according to the status the server returns. Results reach
 * callers as android.os.Message objects sent to a Handler, usually with the page in arg1, a status
 * constant in arg2 and the payload in obj.
 */
package de.ixbenia.model.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import de.ixbenia.model.user.Relation;
import de.ixbenia.model.user.User;
import de.ixbenia.utils.JSONMapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class RelationManager {

    /**
     * Status values that sendMessageToHandler puts in Message.arg2; they are chosen by this class
     * from the outcome of the request, not copied from the HTTP response code.
     */
    public static final int RESPONSE_OK = 200;
    public static final int RESPONSE_BAD_REQUEST = 500;
    public static final int RESPONSE_INTERNAL_ERROR = 500;

    private static final String TAG = "RelationManager";


    /**
     * JSON key of the relation object inside each array element, and of the user object nested
     * inside that relation.
     */
    private static final String OBJECT_KEY_OFFER = "Relation";
    private static final String OBJECT_KEY_USER = "User";

    /**
     * Page caches for the three paged loaders; they are separate from the static lists below, so
     * clear() does not reset them and the clearFriends family does not touch the lists.
     */
    private static PageHolder mLoadedFriends = new PageHolder(),
            mLoadedFriendRequests = new PageHolder(),
            mLoadedFriendSuggestions = new PageHolder();
    /**
     * Live lists shared by every caller: the getters return these same objects, so a caller that
     * changes a returned list changes the manager's state; accepted and requested relations share
     * acceptedRelationList.
     */
    private static List<Relation> receivedRelationList, acceptedRelationList, suggestedRelationList;

    static {
        receivedRelationList = new ArrayList<>();
        acceptedRelationList = new ArrayList<>();
        suggestedRelationList = new ArrayList<>();
    }

    public static List<Relation> getReceivedRelations() {
        return receivedRelationList;
    }

    public static List<Relation> getAcceptedRelations() {
        return acceptedRelationList;
    }

    public static List<Relation> getSuggestedRelations() {
        return suggestedRelationList;
    }

    /**
     * Rebuilds the in-memory lists from every stored row, passing each through add, so duplicates
     * and declined rows are dropped exactly as for server data; on an empty table getCount is 0
     * and the loop never runs.
     */
    public static void loadRelationsFromDb() {
        Database db = IxbeNia.getDatabase();
        Cursor cursor = db.query("SELECT " +
                "* " +
                "FROM " + Relation.TABLE);
        // The loop advances by count rather than by the result of moveToNext, so moveToFirst must
        // run first to place the cursor on row one.
        cursor.moveToFirst();
        for (int i = 0; i < cursor.getCount(); i++) {
            Relation employer = inflateCursor(cursor);
            add(employer);
            cursor.moveToNext();
        }
    }

    /**
     * Reads one row at the cursor's current position into a new Relation; the table holds only the
     * ids and the status, so the linked User is not restored here.
     */
    private static Relation inflateCursor(Cursor cursor) {
        Relation relation = new Relation();
        relation.setDBId(cursor.getInt(cursor.getColumnIndex(Relation.KEY_ID)));
        relation.setId(cursor.getInt(cursor.getColumnIndex(Relation.KEY_RELATION_ID)));
        relation.setUserId(cursor.getInt(cursor.getColumnIndex(Relation.KEY_USER_ID)));
        relation.setStatusType(cursor.getString(cursor.getColumnIndex(Relation.KEY_STATUS_TYPE)));

        return relation;
    }

    /**
     * Inserts a new row with server id, user id and status, then stores the new local row id back
     * on the relation so update can find the row later.
     */
    public static long save(SQLiteDatabase db, Relation relation) {
        ContentValues values = new ContentValues();
        values.put(Relation.KEY_RELATION_ID, relation.getId());
        values.put(Relation.KEY_USER_ID, relation.getUserId());
        values.put(Relation.KEY_STATUS_TYPE, relation.getStatusType());

        // SQLiteDatabase.insert returns -1 on failure, and that value is then stored as the DB id.
        long id = db.insert(Relation.TABLE, null, values);
        relation.setDBId((int) id);
        return id;
    }


    /**
     * Writes the same three columns as save, keyed on the local DB id set by save or loaded from a
     * row, not on the server id.
     */
    public static void update(SQLiteDatabase db, Relation relation) {
        ContentValues values = new ContentValues();
        values.put(Relation.KEY_RELATION_ID, relation.getId());
        values.put(Relation.KEY_USER_ID, relation.getUserId());
        values.put(Relation.KEY_STATUS_TYPE, relation.getStatusType());

        db.update(Relation.TABLE, values, "id=?",
                new String[]{String.valueOf(relation.getDBId())});
    }

    /**
     * Deletes by server relation id, so a relation that has never been saved locally but carries a
     * server id still removes any row with that id.
     */
    public static void deleteFromDb(SQLiteDatabase db, Relation relation) {
        db.delete(Relation.TABLE, Relation.KEY_RELATION_ID + "=?",
                new String[]{String.valueOf(relation.getId())});
    }

    /**
     * Adds to the list chosen by status (accepted or requested go to the accepted list, received
     * to the received list); a relation already present per hasRelation, or one with any other
     * status, is not stored.
     */
    public static void add(Relation relation) {
        // Duplicate check runs against the same list the relation would go into, so one relation
        // can sit in both lists only if its status changed between two adds.
        if (!hasRelation(relation)) {
            if (relation.isAccepted()) {
                acceptedRelationList.add(relation);
            } else if (relation.isRequested()) {
                acceptedRelationList.add(relation);
            } else if (relation.isReceived()) {
                receivedRelationList.add(relation);
            } else {
                Log.d(TAG, "declined relation!");
            }
        }
    }

    /**
     * Mirror of add: picks the list by the relation's current status, so the status must still be
     * the one it had when added, or the wrong list is searched and nothing is removed.
     */
    public static void remove(Relation relation) {
        if (hasRelation(relation)) {
            if (relation.isAccepted()) {
                acceptedRelationList.remove(relation);
            } else if (relation.isRequested()) {
                acceptedRelationList.remove(relation);
            } else if (relation.isReceived()) {
                receivedRelationList.remove(relation);
            } else {
                Log.d(TAG, "declined relation!");
            }
        }
    }

    /**
     * Unlike remove, takes the relation out of its list without checking presence first and always
     * deletes its stored row by server id.
     */
    public static void removeFromList(SQLiteDatabase db, Relation relation) {

        if (relation.isAccepted()) {
            acceptedRelationList.remove(relation);
        } else if (relation.isRequested()) {
            acceptedRelationList.remove(relation);
        } else if (relation.isReceived()) {
            receivedRelationList.remove(relation);
        }
        deleteFromDb(db, relation);
    }

    /**
     * Suggestions are appended without a duplicate check; inflateSuggestionJSONResponse clears the
     * list before a full reload.
     */
    public static void addSuggestion(Relation suggestion) {
        suggestedRelationList.add(suggestion);
    }

    /**
     * Searches only the list that matches the relation's status, comparing with Relation.equals; a
     * declined relation matches no list and yields false.
     */
    public static boolean hasRelation(Relation relation) {
        List<Relation> relations = null;

        if (relation.isAccepted()) {
            relations = acceptedRelationList;
        } else if (relation.isRequested()) {
            relations = acceptedRelationList;
        } else if (relation.isReceived()) {
            relations = receivedRelationList;
        } else {
            Log.d(TAG, "declined relation!");
        }

        if (relations != null)
            for (Relation r : relations) {
                if (r.equals(relation)) return true;
            }
        return false;
    }

    /**
     * Same list choice and equals test as hasRelation, but returns the stored instance so callers
     * can compare it field by field with a fresh copy; null when not found.
     */
    public static Relation getRelationFromList(Relation relation) {
        List<Relation> relations = null;

        if (relation.isAccepted()) {
            relations = acceptedRelationList;
        } else if (relation.isRequested()) {
            relations = acceptedRelationList;
        } else if (relation.isReceived()) {
            relations = receivedRelationList;
        }

        if (relations != null)
            for (Relation r : relations) {
                if (r.equals(relation)) return r;
            }
        return null;
    }

    /**
     * Builds a Relation from one relation object: the nested User is parsed first, the relation's
     * own fields are filled by JSONMapper, then the user and its id are attached.
     */
    private static Relation createFromJSONResponse(JSONObject offerJSON) {
        Relation relation = new Relation();

        User user = null;

        try {
            // The second argument to createFromJSONObject is passed as false by every call in this
            // class.
            user = UserManager.createFromJSONObject(offerJSON.getJSONObject(OBJECT_KEY_USER), false);
        } catch (Exception e) {
            Log.e(TAG, "error in create from json response: " + e.toString() + " " + offerJSON.toString());
        }

        // JSONMapper fills the relation from the keys present in the JSON; the user fields are
        // then set explicitly after it.
        JSONMapper.populateObjectFromJSONObject(relation, offerJSON);

        relation.setUser(user);
        relation.setUserId(user.getId());

        return relation;
    }

    /**
     * Loads one page of friends (accepted and requested relations) and sends it to h; with loadNew
     * false a page already in mLoadedFriends is answered at once with arg1 0, a null obj and
     * RESPONSE_OK, without a request.
     */
    public static void loadFriends(final Handler h, final int page, boolean loadNew) {

        // Every early exit still sends a message, so the handler always hears back once from this
        // method.
        if (!IxbeNia.isConnected()) {
            sendMessageToHandler(h, null, 0, RESPONSE_INTERNAL_ERROR);
            return;
        }

        if (!loadNew && mLoadedFriends.contains(page)) {
            sendMessageToHandler(h, null, 0, RESPONSE_OK);
            return;
        }

        User currentUser = UserManager.getCurrentUser();
        if (currentUser == null) {
            sendMessageToHandler(h, null, 0, RESPONSE_INTERNAL_ERROR);
            return;
        }


        String relations = "Requested";
        String relations2 = "Accepted";

        // For page 2 this gives
        // "/relations/index/status_type_1:Accepted/status_type_2:Requested/page:2/.json", appended
        // to IxbeNia.SERVER_URL.
        String url =
                String.format("/relations/index/status_type_1:%s/status_type_2:%s/page:%d/.json",
                        relations2, relations, page);

        final int pageToReturn = page;

        OkHttpClient client = new OkHttpClient.Builder().build();

        // Each request gets a fresh OkHttpClient, a user agent with app version and Android SDK
        // level, and HTTP Basic auth built by Credentials.basic from the stored e-mail address and
        // password.
        AndroidNetworking.get(IxbeNia.SERVER_URL + url)
                .setUserAgent("IxbeNia/" + IxbeNia.getVersion() + " Android/" + Build.VERSION.SDK_INT + "/" + Build.VERSION.RELEASE)
                .setOkHttpClient(client)
                .addHeaders("Authorization", Credentials.basic(currentUser.getEMailAddress(), currentUser.getPassword()))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {

                        boolean loaded;
                        List<Relation> relations = null;
                        try {
                            relations = RelationManager.inflateRelationsJSONResponse(response);
                            // PageHolder.add returns false for a page number it already holds, so
                            // a refresh with loadNew set gets a null obj unless clearFriends ran
                            // first; for example, loading page 1 twice returns the list once and
                            // null the second time.
                            loaded = mLoadedFriends.add(relations, pageToReturn);
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage());
                            loaded = false;
                        }

                        // A parse failure and a repeated page both still report RESPONSE_OK, with
                        // obj null; only a network error reports RESPONSE_INTERNAL_ERROR.
                        sendMessageToHandler(h, (loaded ? relations : null), pageToReturn, RESPONSE_OK);
                    }

                    @Override
                    public void onError(ANError anError) {
                        sendMessageToHandler(h, null, pageToReturn, RESPONSE_INTERNAL_ERROR);
                    }

                });
    }

    /**
     * Removes only from the paged cache, leaving the static lists and the database as they are.
     */
    public static void removeFriend(Relation relation) {
        mLoadedFriends.remove(relation);
    }

    /**
     * Empties the cached relations and the record of loaded pages, so the next loadFriends for any
     * page goes to the server.
     */
    public static void clearFriends() {
        mLoadedFriends.clear();
    }


    /**
     * Same flow as loadFriends, but for relations with status Received, cached in
     * mLoadedFriendRequests.
     */
    public static void loadFriendRequests(final Handler h, final int page, boolean loadNew) {

        if (!IxbeNia.isConnected()) {
            sendMessageToHandler(h, null, 0, RESPONSE_INTERNAL_ERROR);
            return;
        }

        if (!loadNew && mLoadedFriendRequests.contains(page)) {
            sendMessageToHandler(h, null, 0, RESPONSE_OK);
            return;
        }

        User currentUser = UserManager.getCurrentUser();
        if (currentUser == null) {
            sendMessageToHandler(h, null, 0, RESPONSE_INTERNAL_ERROR);
            return;
        }


        String relations2 = "Received";

        // For page 1 this gives "/relations/index/status_type_1:Received/page:1/.json".
        String url =
                String.format("/relations/index/status_type_1:%s/page:%d/.json",
                        relations2, page);

        final int pageToReturn = page;

        OkHttpClient client = new OkHttpClient.Builder().build();

        AndroidNetworking.get(IxbeNia.SERVER_URL + url)
                .setUserAgent("IxbeNia/" + IxbeNia.getVersion() + " Android/" + Build.VERSION.SDK_INT + "/" + Build.VERSION.RELEASE)
                .setOkHttpClient(client)
                .addHeaders("Authorization", Credentials.basic(UserManager.getCurrentUser().getEMailAddress(), UserManager.getCurrentUser().getPassword()))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {

                        List<Relation> relations = null;
                        boolean loaded;
                        try {
                            relations = RelationManager.inflateRelationsJSONResponse(response);
                            loaded = mLoadedFriendRequests.add(relations, pageToReturn);
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage());
                            loaded = false;
                        }

                        sendMessageToHandler(h, (loaded ? relations : null), pageToReturn, RESPONSE_OK);
                    }

                    @Override
                    public void onError(ANError anError) {
                        sendMessageToHandler(h, null, pageToReturn, RESPONSE_INTERNAL_ERROR);
                    }
                });
    }

    public static void removeFriendRequests(Relation relation) {
        mLoadedFriendRequests.remove(relation);
    }

    public static void clearFriendRequests() {
        mLoadedFriendRequests.clear();
    }


    /**
     * Same flow as loadFriends, cached in mLoadedFriendSuggestions; the page number is not part of
     * the request and only keys the cache and fills arg1.
     */
    public static void loadFriendSuggestions(final Handler h, final int page, boolean loadNew) {

        if (!IxbeNia.isConnected()) {
            sendMessageToHandler(h, null, 0, RESPONSE_INTERNAL_ERROR);
            return;
        }

        if (!loadNew && mLoadedFriendSuggestions.contains(page)) {
            sendMessageToHandler(h, null, 0, RESPONSE_OK);
            return;
        }

        User currentUser = UserManager.getCurrentUser();
        if (currentUser == null) {
            sendMessageToHandler(h, null, 0, RESPONSE_INTERNAL_ERROR);
            return;
        }

        OkHttpClient client = new OkHttpClient.Builder().build();

        AndroidNetworking.get(IxbeNia.SERVER_URL + "/relations/find_suggestions.json")
                .setUserAgent("IxbeNia/" + IxbeNia.getVersion() + " Android/" + Build.VERSION.SDK_INT + "/" + Build.VERSION.RELEASE)
                .setOkHttpClient(client)
                .addHeaders("Authorization", Credentials.basic(UserManager.getCurrentUser().getEMailAddress(), UserManager.getCurrentUser().getPassword()))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {

                        List<Relation> suggestions = null;
                        boolean loaded;
                        try {
                            suggestions = RelationManager.inflateRelationsJSONResponse(response);
                            // A second call with a page number already held makes add return
                            // false, so the handler receives a null list.
                            loaded = mLoadedFriendSuggestions.add(suggestions, page);
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage());
                            loaded = false;
                        }

                        sendMessageToHandler(h, (loaded ? suggestions : null), page, RESPONSE_OK);
                    }

                    @Override
                    public void onError(ANError anError) {
                        sendMessageToHandler(h, null, page, RESPONSE_INTERNAL_ERROR);
                    }
                });

    }

    /**
     * Removes only from the suggestion page cache; suggestedRelationList is not changed.
     */
    public static void removeFriendSuggestion(Relation relation) {
        mLoadedFriendSuggestions.remove(relation);
    }

    /**
     * Resets the suggestion cache so any page number triggers a new request.
     */
    public static void clearFriendSuggestions() {
        mLoadedFriendSuggestions.clear();
    }


    /**
     * Full sync of all relations into the static lists and the database; there is no connectivity
     * check, and network errors send the handler nothing.
     */
    public static void loadRelations(final Handler h) {

        User currentUser = UserManager.getCurrentUser();
        if (currentUser == null) {
            return;
        }

        OkHttpClient client = new OkHttpClient.Builder().build();

        AndroidNetworking.get(IxbeNia.SERVER_URL + "/relations/index.json")
                .setUserAgent("IxbeNia/" + IxbeNia.getVersion() + " Android/" + Build.VERSION.SDK_INT + "/" + Build.VERSION.RELEASE)
                .setOkHttpClient(client)
                .addHeaders("Authorization", Credentials.basic(UserManager.getCurrentUser().getEMailAddress(), UserManager.getCurrentUser().getPassword()))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {

                        try {
                            // Parse errors are swallowed, so the handler below is signalled even
                            // when nothing was merged.
                            RelationManager.inflateJSONResponse(response);
                        } catch (Exception e) {
                        }

                        // The message is empty: callers read the result from the static lists, not
                        // from the message.
                        if (h != null) {
                            Message message = new Message();
                            h.sendMessage(message);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {

                    }
                });
    }

    /**
     * Accept, decline and delete all go through updateRelation and differ only in the status text
     * sent.
     */
    public static void accept(final Relation relation, final Handler h) {
        updateRelation(relation, "Accepted", h);
    }

    public static void decline(final Relation relation, final Handler h) {
        updateRelation(relation, "Declined", h);
    }

    /**
     * Sends the same status as decline, so on this side both end the same way: removed from the
     * lists and not added back.
     */
    public static void delete(final Relation relation, final Handler h) {
        updateRelation(relation, "Declined", h);
    }

    /**
     * Creates a friend relation with the relation's user on the server; the relation's user must
     * be set, since its id becomes the object_id parameter.
     */
    public static void addRelation(final Relation relation, final Handler h) {

        if (UserManager.getCurrentUser() == null) {
            return;
        }

        OkHttpClient client = new OkHttpClient.Builder().build();
        AndroidNetworking.post(IxbeNia.SERVER_URL + "/relations/add.json")
                .addBodyParameter("Relation[object_id]", "" + relation.getUser().getId())
                .addBodyParameter("Relation[type]", "Friend")
                .setUserAgent("IxbeNia/" + IxbeNia.getVersion() + " Android/" + Build.VERSION.SDK_INT + "/" + Build.VERSION.RELEASE)
                .setOkHttpClient(client)
                .addHeaders("Authorization", Credentials.basic(UserManager.getCurrentUser().getEMailAddress(), UserManager.getCurrentUser().getPassword()))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            // The server's reply supplies the status and server id, so they are
                            // set before saving and before add, which picks the list by status.
                            JSONObject jsonObject = response.getJSONObject("Relation");
                            relation.setStatusType(jsonObject.getString("status_type"));
                            relation.setId(jsonObject.getInt("id"));
                            // The relation is passed to Database.save before add; if anything here
                            // throws, the error is logged and the handler gets no message.
                            Database.save(relation);
                            RelationManager.add(relation);
                            sendMessageToHandler(h, relation, 0, RESPONSE_OK);
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage());
                        }

                    }

                    @Override
                    public void onError(ANError error) {
                        sendMessageToHandler(h, null, 0, RESPONSE_INTERNAL_ERROR);
                    }
                });

    }


    /**
     * Posts a new status for the relation to "/relations/edit/<id>.json" and, on success, moves it
     * to the list for the status the server returns.
     */
    public static void updateRelation(final Relation relation, final String newStatus, final Handler h) {

        if (UserManager.getCurrentUser() == null) {
            return;
        }
        String url = "/relations/edit/" + relation.getId() + ".json";

        OkHttpClient client = new OkHttpClient.Builder().build();
        AndroidNetworking.post(IxbeNia.SERVER_URL + url)
                .addBodyParameter("Relation[status_type]", newStatus)
                .setUserAgent("IxbeNia/" + IxbeNia.getVersion() + " Android/" + Build.VERSION.SDK_INT + "/" + Build.VERSION.RELEASE)
                .setOkHttpClient(client)
                .addHeaders("Authorization", Credentials.basic(UserManager.getCurrentUser().getEMailAddress(), UserManager.getCurrentUser().getPassword()))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Must run before the status changes: remove picks the list by status,
                            // so for example a Received relation being accepted is first taken
                            // from the received list, then given status Accepted and added to the
                            // accepted list.
                            remove(relation);
                            JSONObject jsonObject = response.getJSONObject("Relation");
                            relation.setStatusType(jsonObject.getString("status_type"));
                            // The re-add depends on the status that was requested, not on the one
                            // the server returned, so a declined relation stays out of both lists.
                            if (!newStatus.equals("Declined")) {
                                RelationManager.add(relation);
                            }
                            sendMessageToHandler(h, relation, 0, RESPONSE_OK);
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage());
                            sendMessageToHandler(h, null, 0, RESPONSE_INTERNAL_ERROR);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        sendMessageToHandler(h, null, 0, RESPONSE_INTERNAL_ERROR);
                    }
                });
    }

    /**
     * Asks the server for the relation with a given user and sends it to the handler only when its
     * status equals relationType, ignoring case; any other status, a parse failure or a network
     * error sends nothing.
     */
    public static void findRelationForUser(final User userOfTheRelation, final String relationType, final Handler handler) {
        // A user id of 0 is treated as unset and returns before any request.
        if ((userOfTheRelation == null) || (userOfTheRelation.getId() == 0)) return;

        if (UserManager.getCurrentUser() == null) {
            return;
        }
        String url = "/relations/find_relation_by_user/" + userOfTheRelation.getId() + ".json";

        OkHttpClient client = new OkHttpClient.Builder().build();
        // This call sends no Authorization header, unlike the other requests in this class.
        AndroidNetworking.post(IxbeNia.SERVER_URL + url)
                .setUserAgent("IxbeNia/" + IxbeNia.getVersion() + " Android/" + Build.VERSION.SDK_INT + "/" + Build.VERSION.RELEASE)
                .setOkHttpClient(client)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject jsonObject = response.getJSONObject("Relation");
                            Relation relation = RelationManager.createFromJSONResponse(jsonObject);
                            if ((handler != null) && (relationType.equalsIgnoreCase(relation.getStatusType()))) {
                                Message message = new Message();
                                message.obj = relation;
                                handler.sendMessage(message);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                    }
                });

    }


    /**
     * Replaces suggestedRelationList with the server's suggestions and then signals h with an
     * empty message; network errors send nothing.
     */
    public static void loadSuggestions(final Handler h) {

        if (UserManager.getCurrentUser() == null) {
            return;
        }

        OkHttpClient client = new OkHttpClient.Builder().build();

        AndroidNetworking.get(IxbeNia.SERVER_URL + "/relations/find_suggestions.json")
                .setUserAgent("IxbeNia/" + IxbeNia.getVersion() + " Android/" + Build.VERSION.SDK_INT + "/" + Build.VERSION.RELEASE)
                .setOkHttpClient(client)
                .addHeaders("Authorization", Credentials.basic(UserManager.getCurrentUser().getEMailAddress(), UserManager.getCurrentUser().getPassword()))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            // Clears the suggestion list before parsing, so a response that fails
                            // part way leaves only the entries read so far.
                            RelationManager.inflateSuggestionJSONResponse(response);
                        } catch (Exception e) {
                        }

                        if (h != null) {
                            Message message = new Message();
                            h.sendMessage(message);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {

                    }
                });
    }


    /**
     * Turns the array into Relation objects without touching the static lists or the database;
     * elements that fail are logged and skipped, so [{"Relation":{...}}, {"Other":{}}] yields a
     * list of one.
     */
    private static List<Relation> inflateRelationsJSONResponse(JSONArray response) {
        List<Relation> relations = new ArrayList<>();

        for (int i = 0; i < response.length(); i++) {
            try {
                JSONObject jObj = (JSONObject) response.get(i);
                JSONObject offerJSON = jObj.getJSONObject(OBJECT_KEY_OFFER);
                Relation relation = new Relation();
                JSONMapper.populateObjectFromJSONObject(relation, offerJSON);

                // The user is optional here; when it is missing or fails to parse, the relation is
                // kept without one.
                if (offerJSON.has(OBJECT_KEY_USER)) {
                    try {

                        relation.setUser(UserManager.createFromJSONObject(offerJSON.getJSONObject(OBJECT_KEY_USER), false));
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }


                relations.add(relation);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
        return relations;
    }

    /**
     * Merges a full server list into the static lists: unknown relations are added, known ones
     * that differ from the stored copy by isExactTheSame are replaced, and equal ones are left
     * alone.
     */
    private static void inflateJSONResponse(JSONArray response) {
        long startTimer = System.currentTimeMillis();
        // All row deletes from removeFromList run inside this one transaction; because each
        // element's errors are caught inside the loop, setTransactionSuccessful is reached and the
        // transaction is committed.
        SQLiteDatabase db = IxbeNia.getDatabase().getWriteabledatabase();
        db.beginTransaction();
        for (int i = 0; i < response.length(); i++) {
            try {
                JSONObject jObj = (JSONObject) response.get(i);
                jObj = jObj.getJSONObject(OBJECT_KEY_OFFER);
                Relation relation = RelationManager.createFromJSONResponse(jObj);
                if (!hasRelation(relation)) {
                    RelationManager.add(relation);
                } else {
                    // currentRelation is the stored instance, so removeFromList takes out that
                    // object and deletes its row before the fresh copy is added.
                    Relation currentRelation = getRelationFromList(relation);
                    if (!relation.isExactTheSame(currentRelation)) {
                        removeFromList(db, currentRelation);
                        add(relation);
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "error in inflate: " + e.toString());
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        Log.d(TAG, "time: " + (System.currentTimeMillis() - startTimer));
    }

    /**
     * Rebuilds the suggestion list from scratch; each element goes through createFromJSONResponse,
     * so one that fails to parse is logged and left out.
     */
    private static void inflateSuggestionJSONResponse(JSONArray response) {
        RelationManager.suggestedRelationList.clear();
        for (int i = 0; i < response.length(); i++) {
            try {
                JSONObject jObj = (JSONObject) response.get(i);
                jObj = jObj.getJSONObject(OBJECT_KEY_OFFER);
                Relation relation = RelationManager.createFromJSONResponse(jObj);
                RelationManager.addSuggestion(relation);
            } catch (Exception e) {
                Log.e(TAG, "error in inflate: " + e.toString());
            }
        }
    }

    /**
     * Returns just the users nested in each suggestion, in array order, and does not change any
     * stored state; elements that fail are skipped.
     */
    private static List<User> inflateSearchSuggestionJSONResponse(JSONArray response) {
        List<User> suggestions = new ArrayList<>();
        for (int i = 0; i < response.length(); i++) {
            try {
                JSONObject jObj = (JSONObject) response.get(i);
                jObj = jObj.getJSONObject(OBJECT_KEY_OFFER);
                User user = UserManager.createFromJSONObject(jObj.getJSONObject(OBJECT_KEY_USER), false);
                suggestions.add(user);
            } catch (Exception e) {
                Log.e(TAG, "error in inflate: " + e.toString());
            }
        }
        return suggestions;
    }


    /**
     * Empties the three in-memory lists; the page caches and the database table are not touched.
     */
    public static void clear() {
        receivedRelationList.clear();
        acceptedRelationList.clear();
        suggestedRelationList.clear();
    }

    /**
     * Posts one e-mail address to the invitation endpoint; on a response the handler gets the raw
     * HTTP status code in Message.what, and on a network error it gets nothing.
     */
    public static void sendInvitation(String email, final Handler h) {
        if (UserManager.getCurrentUser() == null) {
            return;
        }
        OkHttpClient client = new OkHttpClient.Builder().build();
        AndroidNetworking.post(IxbeNia.SERVER_URL + "/relations/send_invitation_email")
                .addBodyParameter("Users[emails][]", email)
                .setUserAgent("IxbeNia/" + IxbeNia.getVersion() + " Android/" + Build.VERSION.SDK_INT + "/" + Build.VERSION.RELEASE)
                .setOkHttpClient(client)
                .addHeaders("Authorization", Credentials.basic(UserManager.getCurrentUser().getEMailAddress(), UserManager.getCurrentUser().getPassword()))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsOkHttpResponse(new OkHttpResponseListener() {
                    @Override
                    public void onResponse(Response response) {
                        if (h != null) {
                            Message message = new Message();
                            message.what = response.code();
                            h.sendMessage(message);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {

                    }
                });
    }


    /**
     * Does nothing when h is null, so every caller may pass a null handler; arg1 is the page (0
     * where there is none), arg2 a status constant and obj the payload or null.
     */
    static void sendMessageToHandler(final Handler h, Object objectToReturn, int arg1, int arg2) {
        if (h != null) {
            Message message = new Message();
            message.arg1 = arg1;
            message.arg2 = arg2;
            message.obj = objectToReturn;
            h.sendMessage(message);
        }
    }


    /**
     * Cache for a paged list: the relations of all loaded pages in arrival order, plus the set of
     * page numbers already stored, so each page is added once.
     */
    private static class PageHolder {

        /**
         * All pages flattened into one list; page boundaries are not kept, only the page numbers.
         */
        public List<Relation> pages;
        public Set<Integer> pagesByNumber;
        /**
         * Page number of the most recent successful add; reset to 0 by clear.
         */
        public int lastLoadedPage;

        public PageHolder() {
            this.pages = new ArrayList<>();
            this.pagesByNumber = new HashSet<>();
            lastLoadedPage = 0;
        }

        /**
         * Appends the page only if its number is new, returning true; a number seen before leaves
         * the holder unchanged and returns false.
         */
        public boolean add(List<Relation> page, Integer pageNumber) {
            if (!pagesByNumber.contains(pageNumber)) {
                pages.addAll(page);
                pagesByNumber.add(pageNumber);
                lastLoadedPage = pageNumber;
                return true;
            }
            return false;
        }

        /**
         * Removes by Relation.equals from the flattened list; the page number stays recorded, so
         * contains still reports that page as loaded.
         */
        public void remove(Relation r) {
            pages.remove(r);
        }

        public void remove(int id) {
            pages.remove(id);
        }

        /**
         * Resets all three fields, so every page number counts as unloaded again.
         */
        public void clear() {
            pages.clear();
            pagesByNumber.clear();
            lastLoadedPage = 0;
        }

        public boolean contains(Integer pageNumber) {
            return pagesByNumber.contains(pageNumber);
        }

        /**
         * Linear search by server relation id over all loaded pages; returns the first match or
         * null.
         */
        public Relation getById(int id) {
            for (Relation r : pages) {
                if (r.getId() == id) return r;
            }

            return null;
        }
    }
}
