/*
 * Gives callers a chained front for AnalyticsHelper. get() returns a new instance each time,
 * addData collects string pairs in that instance, and the log, record and track methods forward
 * the pairs or their own arguments to the helper. The static initialize and uninitialize calls
 * catch any exception and log it, so a failing library setup never reaches the caller.
 */
package com.pritevan.tablet.common.helpers;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Analytics {
    /**
     * Per-instance properties sent with events. logIntercomEvent passes this map itself, so the
     * helper's added "Client" entry stays in it for later calls on the same instance.
     */
    private Map mProprties = new HashMap();

    public static void initialize() {
        try {
            AnalyticsHelper.initialize();
        } catch (Exception e) {
            Log.w("com.pritevan.tablet", "error", e);
        }
    }

    public static void uninitialize() {
        try {
            AnalyticsHelper.uninitialize();
        } catch (Exception e) {
            Log.w("com.pritevan.tablet", "error", e);
        }
    }

    public static Analytics get() {
        return new Analytics();
    }

    private Analytics() {
    }

    public Analytics addData(String key, String value) {
        mProprties.put(key, value);
        return this;
    }

    public Analytics logIntercomEvent(String eventName) {
        AnalyticsHelper.trackIntercomEvent(eventName, mProprties);

        return this;
    }

    public Analytics recordKissMetricsEvent(String eventName) {
        // Copies into a new map, so the "Client" entry the helper puts in lands in the copy and
        // not in mProprties; the String casts hold because addData only stores String keys and
        // values.
        HashMap data = new HashMap();

        for (Object datum : mProprties.keySet()) {
            String key = (String) datum;
            data.put(key, (String) mProprties.get(key));
        }

        AnalyticsHelper.trackKissMetricsEvent(eventName, data);

        return this;
    }

    public Analytics startGoogleAnalyticsSession() {
        AnalyticsHelper.startGoogleAnalyticsSession();
        return this;
    }

    public Analytics stopGoogleAnalyticsSession() {
        AnalyticsHelper.stopGoogleAnalyticsSession();
        return this;
    }

    public Analytics trackGoogleAnalyticsEvent(String category, String action, String label, int value) {
        AnalyticsHelper.trackGoogleAnalyticsEvent(category, action, label, value);
        return this;
    }

    public Analytics trackGoogleAnalyticsPageView(String page) {
        AnalyticsHelper.trackGoogleAnalyticsPageView(page);
        return this;
    }
}
