/*
 * Broadcast receiver that checks whether each received intent carries the Intent.ACTION_SCREEN_OFF
 * action.
 */
package de.ixbenia.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
        }
    }
};
