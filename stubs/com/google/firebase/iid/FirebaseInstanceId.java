/*
 * Stand-in for Firebase's FirebaseInstanceId, which is not available here (it needs Play services
 * and Google's servers): it issues a random token per sender and scope, keeps it until deleted.
 */
package com.google.firebase.iid;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    /** Issued tokens, keyed by sender id and scope. */
    private final Map<String, String> tokens = new HashMap<>();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** Returns the token of this sender and scope, issuing a new one if there is none yet. */
    public synchronized String getToken(String senderId, String scope) throws IOException {
        String key = senderId + "/" + scope;
        String token = tokens.get(key);
        if (token == null) {
            token = UUID.randomUUID().toString();
            tokens.put(key, token);
        }
        return token;
    }

    /** Forgets the token, so the next getToken issues a different one. */
    public synchronized void deleteToken(String senderId, String scope) throws IOException {
        tokens.remove(senderId + "/" + scope);
    }
}
