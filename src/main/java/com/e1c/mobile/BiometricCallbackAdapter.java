/*
 * Forwards a biometric result to Biometrics.deliverResult, tagged with the request id given at
 * construction.
 */
package com.e1c.mobile;

public final class BiometricCallbackAdapter implements BiometricCallback {
    public final long requestId;

    public BiometricCallbackAdapter(long requestId) {
        this.requestId = requestId;
    }

    @Override
    public void onResult(int kind, String reason) {
        Biometrics.deliverResult(kind, reason, requestId);
    }
}
