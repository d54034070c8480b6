// Stand-in for the KISSmetrics Android SDK (not served); only the members this app calls.
// Events are written to android.util.Log; nothing is sent over the network.
package com.kissmetrics.sdk;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class KISSmetricsAPI {
    private static KISSmetricsAPI shared;
    private String identity;

    public static synchronized KISSmetricsAPI sharedAPI(String apiKey, Context context) {
        if (shared == null) shared = new KISSmetricsAPI();
        return shared;
    }

    /** Null until sharedAPI(apiKey, context) has been called, as in the SDK. */
    public static synchronized KISSmetricsAPI sharedAPI() {
        return shared;
    }

    public void identify(String identity) {
        this.identity = identity;
    }

    public void record(String name, HashMap<String, String> properties) {
        Log.v("KISSmetrics", identity + " record " + name + " " + properties);
    }
}
