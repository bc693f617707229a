/*
 * Chooses how to authenticate for a key when the runnable runs. It sends method 0 to biometrics
 * and method 1 to device credentials, and reports code 2 with a localized message in every other
 * case.
 */
package com.e1c.mobile;

import android.os.Build;

public final class BiometricRunnable implements Runnable {
    public final int method;
    public final String keyName;
    public final BiometricCallback callback;
    public final long nativeHandle;

    public BiometricRunnable(int method, String keyName, BiometricCallback callback, long nativeHandle) {
        this.method = method;
        this.keyName = keyName;
        this.callback = callback;
        this.nativeHandle = nativeHandle;
    }

    @Override
    public void run() {
        // Method 0 needs API 23 (M) or later. On older devices it falls to the unsupported branch,
        // as does any method other than 0 or 1.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && method == 0) {
            Biometrics.authenticateWithBiometrics(null, keyName, callback);
        } else if(method == 1) {
            Biometrics.authenticateWithCredentials(keyName, callback);
        } else {
            Biometrics.reportResult(2,
                    Utils.NativeLoadString("IDS_VERIFICATION_METHOD_NOT_SUPPORTED"),
                    nativeHandle);
        }
    }
}
