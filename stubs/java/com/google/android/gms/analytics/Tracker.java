// Stand-in for Google Analytics' Tracker (API classes not served); only the members this app calls.
// Hits are written to android.util.Log; nothing is sent over the network.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Log.v("GoogleAnalytics", trackingId + " hit " + params);
    }
}
