package com.google.firebase.messaging;

import java.security.SecureRandom;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Stand-in for Firebase messaging; the push-token server can't be had here. The token is made on
 * this device, once, and kept for the life of the process.
 */
public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    public final Executor initExecutor = Executors.newSingleThreadExecutor();
    private String token;

    /**
     * The app argument is ignored, so one instance serves any app, where Firebase keeps one per
     * app.
     */
    public static synchronized FirebaseMessaging getInstance(Object app) {
        if (instance == null)
            instance = new FirebaseMessaging();
        return instance;
    }

    public synchronized String blockingGetToken() {
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes)
                hex.append(String.format("%02x", b));
            token = hex.toString();
        }
        return token;
    }
}
