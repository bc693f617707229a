/*
 * Turns the outcome of a biometric prompt into either a decrypt call or a result report to native
 * code, both keyed by the stored native handle. On success it uses the given cipher, or builds an
 * AES/CBC/PKCS7Padding decrypt cipher from the keystore key and the IV, then passes the data to
 * Biometrics.decrypt. Cancellation and failures go to Biometrics.reportDecryptResult.
 */
package com.e1c.mobile;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public final class BiometricCipherCallback implements BiometricCallback {
    public final Cipher cipher;
    public final KeyStore keyStore;
    public final String keyAlias;
    public final byte[] iv;
    public final byte[] data;
    public final long nativeHandle;

    public BiometricCipherCallback(long nativeHandle, Cipher cipher, KeyStore keyStore, String keyAlias, byte[] iv, byte[] data) {
        this.nativeHandle = nativeHandle;
        this.cipher = cipher;
        this.keyStore = keyStore;
        this.keyAlias = keyAlias;
        this.iv = iv;
        this.data = data;
    }

    @Override
    public void onResult(int errorCode, String errorText) {
        long nativeHandle = this.nativeHandle;
        // Code 0 is success. Any exception from key lookup, cipher setup or decryption turns into
        // code 2, carrying the exception's localized message.
        if(errorCode == 0) {
            try {
                Cipher cipher = this.cipher;
                if (cipher == null) {
                    // A null cipher means the key is loaded here. The IV must match the one used
                    // at encryption time for CBC decryption to succeed.
                    SecretKey key = (SecretKey) keyStore.getKey(keyAlias, null);
                    cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                    cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
                }
                Biometrics.decrypt(cipher, data, nativeHandle);
                return;
            } catch (Exception exception) {
                errorText = exception.getLocalizedMessage();
            }
        } else if(errorCode == 1) {
            // Code 1 is passed on with no text.
            Biometrics.reportDecryptResult(1, null, nativeHandle);
            return;
        } else if(errorCode != 2) {
            // other codes are ignored
            return;
        }

        // Reached for code 2 as given, and for a decrypt that threw under code 0.
        Biometrics.reportDecryptResult(2, errorText, nativeHandle);
    }
}
