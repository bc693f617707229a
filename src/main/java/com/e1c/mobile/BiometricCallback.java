/*
 * Single-method callback through which both authentication paths report their outcome code and
 * text.
 */
package com.e1c.mobile;

/**
 * Hears how an authentication ended: 0 succeeded, 1 cancelled, 2 failed with the text.
 */
public interface BiometricCallback {
    void onResult(int code, String text);
}
