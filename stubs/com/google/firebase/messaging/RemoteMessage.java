/*
 * Stand-in for Firebase's push message (com.google.firebase.messaging.RemoteMessage).
 * Carries the message's data map; a run or test builds one and hands it to the app's
 * FirebaseMessagingService.onMessageReceived to deliver a push.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    /**
     * Firebase's constructor takes a Bundle; this stub takes the data map itself.
     */
    public RemoteMessage(Map<String, String> data) {
        this.data = data == null ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<String, String>(data));
    }

    public Map<String, String> getData() {
        return data;
    }

    @Override
    public String toString() {
        return "RemoteMessage" + data;
    }
}
