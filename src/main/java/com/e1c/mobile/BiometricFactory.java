/*
 * Static helpers that build or configure platform objects: a Person builder, a BiometricPrompt
 * builder with its negative button, a CryptoObject wrapping a Cipher, JobInfo builder options and
 * a KeyProtection option.
 */
package com.e1c.mobile;

import android.app.Person;
import android.app.job.JobInfo;
import android.hardware.biometrics.BiometricPrompt;
import android.net.NetworkRequest;
import android.security.keystore.KeyProtection;

import javax.crypto.Cipher;

public abstract class BiometricFactory {

    public static Person.Builder newPersonBuilder() {
        return new Person.Builder();
    }

    public static  BiometricPrompt.Builder withNegativeButton(BiometricPrompt.Builder build, NegativeButtonExecutor executor, CancelOnClickListener listener) {
        // The button label is the fixed text "Test". The same builder is returned, so calls can be
        // chained.
        return build.setNegativeButton("Test", executor, listener);
    }

    public static BiometricPrompt.Builder createBiometricBuilder(App context) {
        return new BiometricPrompt.Builder(context);
    }

    public static BiometricPrompt.CryptoObject createCryptoObject(Cipher crypto) {
        return new BiometricPrompt.CryptoObject(crypto);
    }

    public static void noOp() {}

    public static void setImportantForeground(JobInfo.Builder builder) {
        // Marks the job important while the app is in the foreground.
        builder.setImportantWhileForeground(true);
    }

    public static void applyRequiredNetwork(JobInfo.Builder builder, NetworkRequest request) {
        // The job runs only when a network matching the request is available.
        builder.setRequiredNetwork(request);
    }

    public static void requireUnlockedDevice(KeyProtection.Builder builder) {
        // Keys protected with this builder need the device to be unlocked.
        builder.setUnlockedDeviceRequired(true);
    }

    public static void noOpStub() {}
}
