/*
 * Stand-in for Firebase's instance-id service (com.google.firebase.iid.FirebaseInstanceId).
 * getToken(sender, scope) issues a push token for this app instance and that sender: made once
 * per process from a random UUID and kept, so repeated calls for the same sender and scope give
 * the same token. A null or empty sender fails with IOException. The tokens issued are in the
 * public map FirebaseInstanceId.tokens ("<sender>|<scope>" -> token) and each request is
 * recorded as a readable line in the public list FirebaseInstanceId.sent.
 */
package com.google.firebase.iid;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseInstanceId {

    /** Issued tokens by "<sender>|<scope>". */
    public static final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

    /** Every request, oldest first. */
    public static final List<String> sent = new CopyOnWriteArrayList<String>();

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    /** This app instance's id, made once per process. */
    private final String id = UUID.randomUUID().toString().replace("-", "");

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || authorizedEntity.trim().isEmpty()) {
            sent.add("getToken failed: missing sender id");
            throw new IOException("INVALID_SENDER: no sender id given");
        }
        String key = authorizedEntity + "|" + scope;
        // The token is kept only in memory and never refreshed, unlike Firebase, which stores
        // tokens on the device and may rotate them.
        String token = tokens.computeIfAbsent(key, k -> id + ":" + UUID.randomUUID().toString().replace("-", ""));
        sent.add("getToken " + authorizedEntity + " " + scope + " -> " + token);
        return token;
    }
}
