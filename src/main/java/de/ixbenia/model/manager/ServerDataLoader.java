/*
 * Starts loads of horses, routes, friends and points of interest through other managers. When a
 * load succeeds, it sets a boolean flag in the shared preferences file PREFS_NAME. The horse and
 * route loads run only when their managers report no local data. They wrap the caller's Handler:
 * on status 200 they store the flag, and in every case they forward the status code. The flags are
 * written here but not read; clearAllSharedConfigs removes them all.
 */
package de.ixbenia.model.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

public class ServerDataLoader {

    private static final String TAG = "ServerDataLoader";
    /**
     * Name of the preferences file; the constants below are keys for boolean flags set to true
     * after a successful load.
     */
    public static final String PREFS_NAME = "SERVER_DATA_LOADER";
    public static final String HORSES_LOADED = "HORSES_LOADED";
    public static final String ROUTES_LOADED = "ROUTES_LOADED";
    public static final String FRIENDS_LOADED = "FRIENDS_LOADED";
    public static final String POIS_LOADED = "POIS_LOADED";


    public static void loadHorsesFromServer(final Activity activity, final Handler h) {
        // Reload horses from server
        activity.getSharedPreferences(PREFS_NAME, 0);

        // If horses already exist, nothing loads and h never gets a message.
        if(!HorseManager.hasHorses()) {
            HorseManager.loadHorsesFromServer(new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(android.os.Message msg) {

                    // 200 is treated as success; any other code is still forwarded unchanged.
                    if(msg.what == 200) {
                        // remember
                        SharedPreferences.Editor editor = activity.getSharedPreferences(PREFS_NAME, 0).edit();
                        editor.putBoolean(HORSES_LOADED, true);
                        editor.apply();
                    }
                    if(h != null) {
                        // send message
                        Message m = new Message();
                        m.what = msg.what;
                        h.sendMessage(m);
                    }
                    // Returning true tells the Handler the message was handled.
                    return true;
                }
            }));
        }
    }

    public static void loadRoutesFromServer(final Activity activity, final Handler h) {
        // Reload routes from server
        activity.getSharedPreferences(PREFS_NAME, 0);
        // As with horses, an existing route set means no load and no message to h.
        if(!RouteManager.hasRoutes()) {
            RouteManager.loadRoutesFromServer(new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // On success the flag is stored and RouteManager.loadRoutes rereads the stored
                    // routes before the caller hears of it.
                    if(msg.what == 200) {
                        // remember
                        SharedPreferences.Editor editor = activity.getSharedPreferences(PREFS_NAME, 0).edit();
                        editor.putBoolean(ROUTES_LOADED, true);
                        editor.apply();

                        // load routes from db
                        RouteManager.loadRoutes();
                    }

                    if(h != null) {
                        // send message
                        Message m = new Message();
                        m.what = msg.what;
                        h.sendMessage(m);
                    }

                    return true;
                }
            }));
        }
    }

    public static void loadFriendsFromServer(final Activity activity, final Handler h) {
        // The activity is unused and no flag is written here; h is passed straight to
        // RelationManager.
        RelationManager.loadRelations(h);
    }

    public static void loadPoisFromServer(final Activity activity) {
        activity.getSharedPreferences(PREFS_NAME, 0);
        // There is no local-data check, so every call requests points of interest; the flag is set
        // only on onSuccess, and onError does nothing.
        PoiManager.loadRemotePois(new PoiManager.OnLoadPoisListener() {
            @Override
            public void onSuccess() {
                SharedPreferences.Editor editor = activity.getSharedPreferences(PREFS_NAME, 0).edit();
                editor.putBoolean(POIS_LOADED, true);
                editor.apply();
            }

            @Override
            public void onError(PoiManager.Error error) {

            }
        });
    }

    public static void loadRemoteData(final Activity activity) {
        // The four loads are started one after another with no handlers, so callers get no
        // completion signal.
        loadHorsesFromServer(activity, null);
        loadRoutesFromServer(activity, null);
        loadFriendsFromServer(activity, null);
        loadPoisFromServer(activity);
    }

    public static void clearAllSharedConfigs(Context context) {
        // Removes every flag in this preferences file; apply writes the change asynchronously.
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, 0).edit();
        editor.clear();
        editor.apply();
    }
}
