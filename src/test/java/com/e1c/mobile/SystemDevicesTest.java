package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.e1c.mobile.engine.Engine;
import com.e1c.mobile.engine.Launcher;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.Security;
import java.time.Duration;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jcajce.provider.keystore.bc.BcKeyStoreSpi;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowBluetoothSocket;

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
        BluetoothScanner.startDiscovery(1000);
        assertTrue(adapter.isDiscovering());
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("Printer");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertTrue(adapter.isDiscovering());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(adapter.isDiscovering());
        // the radio tells of the cancelled search as of any that ends
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        Launcher.runUntil(() -> Engine.last("NativeOnDiscoveryFinished") != null, 1000);
        assertEquals(Arrays.asList("Printer", "00:11:22:33:44:55"), Engine.last("NativeOnDeviceFound").args);
        assertNotNull(Engine.last("NativeOnDiscoveryFinished"));
        assertFalse(BluetoothConnection.searching);
    }

    @Test
    public void aSearchRefusedForThePermissionRunsOnceItIsGranted() throws Exception {
        shadowOf(BluetoothConnection.adapter).setEnabled(true);
        BluetoothConnection.searching = false;
        shadowOf(app.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        ErrorCodeException refused = assertThrows(ErrorCodeException.class, () -> BluetoothScanner.startDiscovery(1000));
        assertEquals(1, refused.code);
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        BluetoothScanner.startDiscovery(1000);
        assertTrue(BluetoothConnection.adapter.isDiscovering());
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
    public void aPrinterAnswersItsStatusOverBluetooth() throws Exception {
        assertArrayEquals(PRINTER_STATUS, queryPrinter(80));
    }

    // the host has one socket a test, so a second printer has its own test
    @Test
    public void aShortPrinterAnswerEndsTheWait() throws Exception {
        long before = System.nanoTime();
        assertNull(queryPrinter(10));
        assertTrue(System.nanoTime() - before < 5_000_000_000L);
    }

    static final byte[] PRINTER_STATUS = "030,0,0,1245,000,0,0,0,000,0,0,0\r\n000,0,0,0,0,2,4,0,00000000,1,000\r\n1234,0\r\n    ".getBytes(StandardCharsets.US_ASCII);

    /** Asks a printer for its status; it reads the query, answers the first bytes of its status and hangs up. */
    byte[] queryPrinter(int length) throws Exception {
        BluetoothConnection connection = new BluetoothConnection("00:11:22:33:44:55");
        PrinterDriverZPL printer = new PrinterDriverZPL(connection);
        assertTrue(connection.isConnected());
        ShadowBluetoothSocket socket = shadowOf(connection.socket);
        Thread device = new Thread(() -> {
            try {
                assertEquals("~HS", new String(socket.getOutputStreamSink().readNBytes(3), StandardCharsets.US_ASCII));
                socket.getInputStreamFeeder().write(PRINTER_STATUS, 0, length);
                socket.getInputStreamFeeder().close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        device.start();
        return printer.queryStatus();
    }

    @Test
    public void biometricAnswersReachTheEngine() throws Exception {
        Biometrics.authenticate(77, 0, "Sign in");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        Launcher.runUntil(() -> Engine.last("reportResult") != null, 1000);
        assertEquals(Arrays.asList(0, null, 77L), Engine.last("reportResult").args);

        Biometrics.authenticate(78, 0, "Sign in");
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "gone");
        Launcher.runUntil(() -> Engine.calls("reportResult").size() == 2, 1000);
        assertEquals(Arrays.asList(1, "gone", 78L), Engine.last("reportResult").args);

        Biometrics.authenticate(79, 9, "Sign in");
        assertEquals(Arrays.asList(2, "IDS_VERIFICATION_METHOD_NOT_SUPPORTED", 79L), Engine.last("reportResult").args);
    }

    @Test
    public void theDeviceCredentialScreenAnswersThroughApp() throws Exception {
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setIsKeyguardSecure(true);
        shadowOf(keyguard).setIsDeviceSecure(true);
        Biometrics.authenticate(80, 1, "Confirm");
        ShadowActivity.IntentForResult screen = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(6000, screen.requestCode);
        shadowOf(app).receiveResult(screen.intent, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList(0, null, 80L), Engine.last("reportResult").args);
    }

    @Test
    public void theDevicesKeyDecryptsAfterTheUserIsConfirmed() throws Exception {
        byte[] keyBytes = new byte[16], iv = new byte[16];
        Arrays.fill(keyBytes, (byte) 7);
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        Cipher encrypt = Cipher.getInstance("AES/CBC/PKCS7Padding");
        encrypt.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] secret = encrypt.doFinal("secret".getBytes(StandardCharsets.UTF_8));
        deviceKeyStore("k", key);

        Biometrics.authenticateAndDecrypt(81, 0, "Unlock", "k", iv, secret);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        Launcher.runUntil(() -> Engine.last("reportDecryptResult") != null, 1000);
        assertEquals(Arrays.asList(0, "secret", 81L), Engine.last("reportDecryptResult").args);
        Biometrics.authenticateAndDecrypt(82, 0, "Unlock", "k", iv, secret);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "gone");
        Launcher.runUntil(() -> Engine.calls("reportDecryptResult").size() == 2, 1000);
        assertEquals(Arrays.asList(1, null, 82L), Engine.last("reportDecryptResult").args);
    }

    /** The device's key store, which the host lacks: a BouncyCastle store that keeps its keys across loads. */
    static void deviceKeyStore(String alias, SecretKeySpec key) throws Exception {
        BcKeyStoreSpi.Std keys = new BcKeyStoreSpi.Std() {
            @Override
            public void engineLoad(InputStream stream, char[] password) { }
        };
        keys.engineSetKeyEntry(alias, key, null, null);
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new Provider("AndroidKeyStore", "1", "the device's key store") {
            {
                putService(new Service(this, "KeyStore", "AndroidKeyStore", keys.getClass().getName(), null, null) {
                    @Override
                    public Object newInstance(Object parameter) {
                        return keys;
                    }
                });
            }
        });
    }
}
