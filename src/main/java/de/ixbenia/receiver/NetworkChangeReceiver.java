/*
 * Tracks whether the device has a mobile or Wi-Fi connection and reports only changes of that
 * state to one listener. The constructor reads the state once, before any listener can be set, so
 * the first state is stored without a callback. bind registers for connectivity broadcasts and
 * rechecks, and each broadcast reaches onReceive, which rechecks again. Every path ends in
 * setConnected, so repeated identical broadcasts produce no callbacks.
 */
package de.ixbenia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChangeReceiver extends BroadcastReceiver {

    private final String TAG = "NetworkChangeReciever";
    private final ConnectivityManager connectivityManager;
    /**
     * Last known state. It starts false, so a device that is offline at construction gives no
     * callback until it first connects.
     */
    private boolean connection = false;
    private OnNetworkAvailableListener onNetworkAvailableListener;

    public interface OnNetworkAvailableListener {
        void onNetworkAvailable();

        void onNetworkUnavailable();
    }

    public NetworkChangeReceiver(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        checkConnectionOnDemand();
    }

    public boolean isConnected(){
        return connection;
    }

    /**
     * Fires a callback only on a transition. With connection false, setConnected(true) stores true
     * and calls onNetworkAvailable, while a second setConnected(true) does nothing.
     */
    private void setConnected(boolean status) {
        if (status) {
            if (!connection) {
                this.connection = true;
                if (onNetworkAvailableListener != null) {
                    onNetworkAvailableListener.onNetworkAvailable();
                }
            }
        } else {
            if (connection) {
                this.connection = false;
                if (onNetworkAvailableListener != null) {
                    onNetworkAvailableListener.onNetworkUnavailable();
                }
            }
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        checkConnectionOnDemand();
    }

    public void bind(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(this, filter);
        checkConnectionOnDemand();
    }

    /**
     * The context must be one on which bind registered this receiver.
     */
    public void unbind(Context context) {
        context.unregisterReceiver(this);
    }

    /**
     * The device counts as connected when either network type is connected. If only one type
     * exists on the device, it alone decides, and if neither exists the stored state is left
     * unchanged.
     */
    private void checkConnectionOnDemand() {
        NetworkInfo mobile = this.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = this.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mobile != null && wifi != null) {
            setConnected(mobile.isConnected() || wifi.isConnected());
        } else {
            if (mobile != null) {
                setConnected(mobile.isConnected());
            }
            if (wifi != null) {
                setConnected(wifi.isConnected());
            }
        }
    }

    /**
     * Replaces any earlier listener. With null, state is still tracked but no callbacks are made.
     */
    public void setOnNetworkAvailableListener(OnNetworkAvailableListener _listener) {
        this.onNetworkAvailableListener = _listener;
    }
}
