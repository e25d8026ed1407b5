// Stand-in for Google Analytics for Android (com.google.android.gms.analytics): an analytics
// service, so this records and sends nothing. Own code; only the members IxbeNia calls.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /** A tracker for the given configuration resource; it sends nothing. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
