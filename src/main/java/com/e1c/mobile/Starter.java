/*
 * processIntent records a new request and marks it as not yet sent. setReady marks everything
 * recorded so far as handed over. launch sends only a request not yet sent, unless it is told to
 * send again.
 */
package com.e1c.mobile;

import android.content.Intent;

/**
 * Keeps the request that an intent opens the app with: its data URI, a URL or start parameters.
 * The engine reads {@link #value} when it starts; a request that arrives later is handed to it by
 * {@link #launch(boolean)} once the engine is ready.
 */
public final class Starter {

    /** The last request recorded, or null. */
    public static String value;
    private static boolean ready;
    /**
     * True once the current value has reached the engine.
     */
    private static boolean handedOver;

    public static void processIntent(Intent intent) {
        String request = intent == null ? null : intent.getDataString();
        if (request != null) {
            value = request;
            handedOver = false;
        }
    }

    public static void setReady(boolean isReady) {
        ready = isReady;
        // the engine took the request recorded so far when it started
        handedOver = true;
    }

    /**
     * Hands the recorded request to the engine if it is ready: a new request only, or with
     * {@code again} the last one once more.
     */
    public static void launch(boolean again) {
        // After processIntent and then setReady(true), launch(false) sends nothing until another
        // intent arrives, while launch(true) sends the same value again.
        if (ready && value != null && (again || !handedOver)) {
            handedOver = true;
            NativeLaunch(value);
        }
    }

    private static native void NativeLaunch(String request);
}
