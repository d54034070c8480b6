// Stand-in for the Intercom Android SDK (not served); only the members this app calls.
// Events are written to android.util.Log; nothing is sent over the network.
package io.intercom.android.sdk;

import android.content.Context;
import android.util.Log;

import io.intercom.android.sdk.identity.Registration;

import java.util.Map;

public class Intercom {
    private static Intercom client;
    private String email;

    public static synchronized void initialize(Context context, String apiKey, String appId) {
        if (client == null) client = new Intercom();
    }

    public static synchronized Intercom client() {
        if (client == null) throw new IllegalStateException("Please call Intercom.initialize() first");
        return client;
    }

    public void registerIdentifiedUser(Registration registration) {
        email = registration.getEmail();
    }

    public void reset() {
        email = null;
    }

    public void logEvent(String name, Map<String, ?> metaData) {
        Log.v("Intercom", email + " event " + name + " " + metaData);
    }
}
