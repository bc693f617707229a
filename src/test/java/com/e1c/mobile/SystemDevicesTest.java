package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.e1c.mobile.engine.Engine;
import com.e1c.mobile.engine.Launcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class SystemDevicesTest {

    App app;

    @Before
    public void start() throws Exception {
        Engine.reset();
        app = Launcher.start().get();
        shadowOf(app.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
    }

    @Test
    public void foundDevicesAndTheEndOfTheSearchReachTheEngine() throws Exception {
        BluetoothAdapter adapter = BluetoothConnection.adapter;
        shadowOf(adapter).setEnabled(true);
        BluetoothConnection.searching = false;
        BluetoothScanner.startDiscovery(5000);
        assertTrue(adapter.isDiscovering());
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("Printer");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        Launcher.runUntil(() -> Engine.last("NativeOnDiscoveryFinished") != null, 1000);
        assertEquals(Arrays.asList("Printer", "00:11:22:33:44:55"), Engine.last("NativeOnDeviceFound").args);
        assertNotNull(Engine.last("NativeOnDiscoveryFinished"));
        assertFalse(BluetoothConnection.searching);
    }

    @Test
    public void bluetoothOffIsAskedToBeEnabledAndTheWaitEnds() throws Exception {
        BluetoothAdapter adapter = BluetoothConnection.adapter;
        shadowOf(adapter).setEnabled(false);
        BluetoothConnection.searching = false;
        App.activityResultCode = 42;
        Thread engine = new Thread(() -> {
            try {
                BluetoothScanner.startDiscovery(5000);
            } catch (ErrorCodeException e) {
                throw new RuntimeException(e);
            }
        });
        engine.start();
        ShadowActivity shadow = shadowOf(app);
        assertTrue(Launcher.runUntil(() -> shadow.peekNextStartedActivityForResult() != null, 5000));
        ShadowActivity.IntentForResult enable = shadow.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        assertEquals(3000, enable.requestCode);
        shadowOf(adapter).setEnabled(true);
        shadow.receiveResult(enable.intent, Activity.RESULT_OK, null);
        engine.join(5000);
        assertFalse(engine.isAlive());
        assertTrue(BluetoothConnection.searching);
        assertEquals(42, App.activityResultCode);
    }

    @Test
    public void thePrinterAnswerIsReadAndAShortOneEndsTheWait() throws Exception {
        byte[] answer = new byte[80];
        Arrays.fill(answer, (byte) 'A');
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        PrinterDriverZPL printer = new PrinterDriverZPL(new ByteArrayInputStream(answer), sent);
        assertArrayEquals(answer, printer.queryStatus());
        assertEquals("~HS", sent.toString("US-ASCII"));

        long before = System.nanoTime();
        PrinterDriverZPL cut = new PrinterDriverZPL(new ByteArrayInputStream(new byte[10]), new ByteArrayOutputStream());
        assertNull(cut.queryStatus());
        assertTrue(System.nanoTime() - before < 5_000_000_000L);
    }

    @Test
    public void biometricAnswersReachTheEngine() throws Exception {
        new BiometricRunnable(0, "Sign in", new BiometricCallbackAdapter(77), 77).run();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        Launcher.runUntil(() -> Engine.last("reportResult") != null, 1000);
        assertEquals(Arrays.asList(0, null, 77L), Engine.last("reportResult").args);

        new BiometricRunnable(0, "Sign in", new BiometricCallbackAdapter(78), 78).run();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "gone");
        Launcher.runUntil(() -> Engine.calls("reportResult").size() == 2, 1000);
        assertEquals(Arrays.asList(1, "gone", 78L), Engine.last("reportResult").args);

        new BiometricRunnable(9, "Sign in", new BiometricCallbackAdapter(79), 79).run();
        assertEquals(Arrays.asList(2, "IDS_VERIFICATION_METHOD_NOT_SUPPORTED", 79L), Engine.last("reportResult").args);
    }

    @Test
    public void theDeviceCredentialScreenAnswersThroughApp() throws Exception {
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setIsKeyguardSecure(true);
        shadowOf(keyguard).setIsDeviceSecure(true);
        new BiometricRunnable(1, "Confirm", new BiometricCallbackAdapter(80), 80).run();
        ShadowActivity.IntentForResult screen = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(6000, screen.requestCode);
        shadowOf(app).receiveResult(screen.intent, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList(0, null, 80L), Engine.last("reportResult").args);
    }

    @Test
    public void aKeyFromTheKeyStoreDecryptsAfterSuccess() throws Exception {
        byte[] keyBytes = new byte[16], iv = new byte[16];
        Arrays.fill(keyBytes, (byte) 7);
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        Cipher encrypt = Cipher.getInstance("AES/CBC/PKCS7Padding");
        encrypt.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] secret = encrypt.doFinal("secret".getBytes(StandardCharsets.UTF_8));
        // a store whose keys need no password, as the device's key store
        KeyStore store = KeyStore.getInstance("BKS", new org.bouncycastle.jce.provider.BouncyCastleProvider());
        store.load(null, null);
        store.setKeyEntry("k", key, null, null);

        new BiometricCipherCallback(81, null, store, "k", iv, secret).onResult(0, null);
        assertEquals(Arrays.asList(0, "secret", 81L), Engine.last("reportDecryptResult").args);
        new BiometricCipherCallback(82, null, store, "k", iv, secret).onResult(1, null);
        assertEquals(Arrays.asList(1, null, 82L), Engine.last("reportDecryptResult").args);
    }
}
