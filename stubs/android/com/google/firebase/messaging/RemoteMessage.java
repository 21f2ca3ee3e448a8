// Stand-in for Firebase Cloud Messaging's RemoteMessage, because Google's push service is not
// served here. A message is read from a Bundle: "from" is the sender, every other String extra is a
// data entry, except the transport's own keys (those starting with "google." or "gcm.").
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private static final String KEY_FROM = "from";

    private final String from;
    private final Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        Bundle extras = bundle != null ? bundle : new Bundle();
        this.from = extras.getString(KEY_FROM);
        Map<String, String> values = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !key.equals(KEY_FROM) && !key.startsWith("google.") && !key.startsWith("gcm.")) {
                values.put(key, (String) value);
            }
        }
        this.data = Collections.unmodifiableMap(values);
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }
}
