// Stand-in for Firebase Cloud Messaging's RemoteMessage (not served in usable form); only the members this app calls.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final Map<String, String> data = new HashMap<>();

    /** Data is every string extra except FCM's own keys (from, message_type, collapse_key, google.*, gcm.*). */
    public RemoteMessage(Bundle bundle) {
        Bundle b = bundle != null ? bundle : new Bundle();
        from = b.getString("from");
        for (String key : b.keySet()) {
            if (key.startsWith("google.") || key.startsWith("gcm.") || key.equals("from")
                    || key.equals("message_type") || key.equals("collapse_key")) continue;
            String value = b.getString(key);
            if (value != null) data.put(key, value);
        }
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }
}
