package de.ixbenia.utils;

import android.os.Handler;

/**
 * Sends one empty message to the given handler after a delay in milliseconds, so the handler's
 * callback runs later on the handler's thread, usually the UI thread.
 */
public class DelayedUIAction {

    private final Handler mHandler;

    public DelayedUIAction(Handler handler, long delayMillis) {
        mHandler = handler;
        // Queued in the constructor, so creating the object is what schedules it. The handler
        // decides what message code 0 means.
        mHandler.sendEmptyMessageDelayed(0, delayMillis);
    }
}
