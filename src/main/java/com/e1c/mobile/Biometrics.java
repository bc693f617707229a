/*
 * Runs user authentication for the native engine, either with the biometric prompt or with the
 * lock-screen credential screen, and reports back through native methods keyed by the engine's
 * handle. The entry points post a BiometricRunnable to the UI thread with a callback, and the
 * prompt and credential methods deliver a code and text to that callback. The credential path
 * keeps its callback in pendingCallback until the result for request 6000 arrives. For decryption,
 * the Android keystore is loaded first, and a cipher callback decrypts once the user is confirmed.
 */
package com.e1c.mobile;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;

/**
 * Asks the user to confirm who they are, by biometrics or by the device's credentials, and reports
 * the result to the engine.
 */
public final class Biometrics {

    /** The caller waiting for the device-credential screen (request code 6000). */
    public static BiometricCallback pendingCallback;

    /** The engine's entry: confirms the user by the method (0 biometrics, 1 device credential). */
    public static void authenticate(long handle, int method, String title) {
        // Dialogs must be shown from the UI thread, so the work is posted there; the handle goes
        // with the callback so the result reaches the right engine request.
        App.sActivity.runOnUiThread(new BiometricRunnable(method, title, new BiometricCallbackAdapter(handle), handle));
    }

    /** The engine's entry: confirms the user, then decrypts the data with the device's key under the alias. */
    public static void authenticateAndDecrypt(long handle, int method, String title, String keyAlias, byte[] iv, byte[] data) {
        KeyStore store;
        try {
            // The keystore is loaded before any dialog, so a keystore failure is reported as code
            // 2 at once, without asking the user.
            store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
        } catch (Exception e) {
            reportDecryptResult(2, e.getLocalizedMessage(), handle);
            return;
        }
        // The cipher callback gets the loaded store, alias, IV and encrypted data; its second
        // argument is null here.
        App.sActivity.runOnUiThread(new BiometricRunnable(method, title, new BiometricCipherCallback(handle, null, store, keyAlias, iv, data), handle));
    }

    /** Shows the biometric prompt; with a cipher, it is unlocked for the callback to use. */
    public static void authenticateWithBiometrics(Cipher cipher, String title, final BiometricCallback callback) {
        // BiometricPrompt exists from API 28; older devices get code 2 with the engine's localized
        // not-supported text.
        if (Build.VERSION.SDK_INT < 28) {
            callback.onResult(2, Utils.NativeLoadString("IDS_VERIFICATION_METHOD_NOT_SUPPORTED"));
            return;
        }
        // The same signal is given to the negative button's listener and to authenticate, so the
        // listener can act on this prompt's authentication.
        CancellationSignal signal = new CancellationSignal();
        NegativeButtonExecutor executor = new NegativeButtonExecutor();
        BiometricPrompt.Builder builder = BiometricFactory.createBiometricBuilder(App.sActivity).setTitle(title);
        BiometricPrompt prompt = BiometricFactory.withNegativeButton(builder, executor, new CancelOnClickListener(signal, callback)).build();
        BiometricPrompt.AuthenticationCallback result = new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult authResult) {
                callback.onResult(0, null);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Only cancellation by the system or the user maps to code 1; every other error is
                // code 2 with the system's message.
                boolean cancelled = errorCode == BiometricPrompt.BIOMETRIC_ERROR_CANCELED
                        || errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED;
                callback.onResult(cancelled ? 1 : 2, String.valueOf(errString));
            }
        };
        if (cipher != null)
            prompt.authenticate(BiometricFactory.createCryptoObject(cipher), signal, executor, result);
        else
            prompt.authenticate(signal, executor, result);
    }

    /** Shows the device's lock-screen check; App.onActivityResult hands its answer to the callback. */
    public static void authenticateWithCredentials(String title, BiometricCallback callback) {
        KeyguardManager keyguard = (KeyguardManager) App.sActivity.getSystemService(Context.KEYGUARD_SERVICE);
        Intent intent = keyguard.createConfirmDeviceCredentialIntent(title, null);
        if (intent == null) {
            // no lock screen is set up
            callback.onResult(2, Utils.NativeLoadString("IDS_VERIFICATION_METHOD_NOT_SUPPORTED"));
            return;
        }
        // Only one credential request can wait at a time: a second call replaces the stored
        // callback before the first result arrives.
        pendingCallback = callback;
        App.sActivity.startActivityForResult(intent, 6000);
    }

    public static void deliverResult(int code, String text, long handle) {
        reportResult(code, text, handle);
    }

    /** Decrypts the data with the unlocked cipher and reports the text, or the failure. */
    public static void decrypt(Cipher cipher, byte[] data, long handle) {
        String text;
        try {
            // The plaintext is read as UTF-8; a wrong key, padding or IV shows up as an exception
            // and is reported as code 2 with its message.
            text = new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            reportDecryptResult(2, e.getLocalizedMessage(), handle);
            return;
        }
        reportDecryptResult(0, text, handle);
    }

    public static native void reportResult(int code, String text, long handle);

    public static native void reportDecryptResult(int code, String text, long handle);
}
