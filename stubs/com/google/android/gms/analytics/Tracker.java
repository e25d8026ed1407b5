// Stand-in for Google Analytics for Android's Tracker (com.google.android.gms.analytics): an
// analytics service, so hits are dropped: nothing is recorded or sent. Own code; only the members
// IxbeNia calls.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    Tracker() {
    }

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> params) {
    }
}
