package com.e1c.mobile;

import android.content.Intent;

/**
 * Takes the answer of an OAuth2 login page, started for request code 5000, to the engine.
 */
public final class OAuth2LoginImpl {

    /** -1 (RESULT_OK) with the redirect URI in the data is a login; anything else failed. */
    public static void onLoginResult(int resultCode, Intent data) {
        NativeOnLoginResult(resultCode == -1, data.getDataString());
    }

    private static native void NativeOnLoginResult(boolean success, String redirectUri);
}
