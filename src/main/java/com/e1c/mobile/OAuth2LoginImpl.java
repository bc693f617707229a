/*
 * Passes an activity result to the engine as a success flag together with the data URI string.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.content.Intent;

/**
 * Takes the answer of an OAuth2 login page, started for request code 5000, to the engine.
 */
public final class OAuth2LoginImpl {

    /** RESULT_OK with the redirect URI in the data is a login; anything else failed. */
    public static void onLoginResult(int resultCode, Intent data) {
        // data must not be null even on failure, because its data string is read either way.
        NativeOnLoginResult(resultCode == Activity.RESULT_OK, data.getDataString());
    }

    private static native void NativeOnLoginResult(boolean success, String redirectUri);
}
