/*
 * Starts a Bluetooth device search and holds two device checks done through reflection.
 * startDiscovery records the timeout and checks that an adapter exists and no search is running.
 * If Bluetooth is off, it posts AppActionRunnable(3) to the UI thread and waits on App.pauseGate.
 * It then registers the shared discovery receiver for found-device and discovery-finished
 * broadcasts, starts the search, and arms BluetoothConnection.searchTimer to cancel it. The search
 * state lives in BluetoothConnection fields shared with other code.
 */
package com.e1c.mobile;

import android.app.AppOpsManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import java.lang.reflect.Method;

public abstract class BluetoothScanner {
    /**
     * Timeout in milliseconds from the latest startDiscovery call, also used as the delay of the
     * cancel timer; a zero timeout is stored too.
     */
    public static long searchTimeout = 0;
    public static ConnectionTransport searchCallback;

    /** A device the search found. */
    public static native void NativeOnDeviceFound(String name, String address);

    /** The search ended. */
    public static native void NativeOnDiscoveryFinished();

    public static void startDiscovery(long timeout) throws ErrorCodeException {
        BluetoothScanner.searchTimeout = timeout;
        // A zero timeout only records the value and returns, without touching the adapter or the
        // search state.
        if (timeout == 0)
            return;
        BluetoothAdapter btAdapter = BluetoothConnection.adapter;
        if (btAdapter == null) {
            throw new ErrorCodeException("BluetoothAdapter is null", 1);
        }
        // Error code 2 marks a search already in progress; the flag is set below and is cleared in
        // this method only on SecurityException.
        if (BluetoothConnection.searching) {
            throw new ErrorCodeException("Search already running", 2);
        }
        try {
            if (!btAdapter.isEnabled()) {
                synchronized (App.pauseGate) {
                    App.pauseGate.signaled = true;
                }
                App.sActivity.runOnUiThread(new AppActionRunnable(3));
                App.pauseGate.await();
            }
            // Checked again after the wait; if Bluetooth is still off, the same code 1 error as
            // for a missing adapter is thrown.
            if (!btAdapter.isEnabled()) {
                throw new ErrorCodeException("BluetoothAdapter is null", 1);
            }
            // Set before discovery starts; if a SecurityException follows, the catch block resets
            // it.
            BluetoothConnection.searching = true;
            // A discovery already running on the adapter is cancelled first, so the startDiscovery
            // call below begins a new one.
            if (btAdapter.isDiscovering()) {
                btAdapter.cancelDiscovery();
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            DiscoveryReceiver receiver = BluetoothConnection.discoveryReceiver;
            // From API 33 the receiver is registered through ApiCompat; older versions call
            // registerReceiver directly.
            if (Build.VERSION.SDK_INT >= 33) {
                ApiCompat.registerReceiver(App.sActivity, receiver, filter);
            } else {
                App.sActivity.registerReceiver(receiver, filter);
            }
            btAdapter.startDiscovery();
            // the search ends at its timeout, not at one an earlier search set
            BluetoothConnection.searchTimer.removeCallbacksAndMessages(null);
            // Example: a timeout of 10000 cancels discovery about ten seconds after it starts,
            // unless a later call replaces this timer.
            BluetoothConnection.searchTimer.postDelayed(btAdapter::cancelDiscovery, searchTimeout);
        } catch (SecurityException e) {
            e.printStackTrace();
            BluetoothConnection.searching = false;
            throw new ErrorCodeException("Need BLUETOOTH permission", 1);
        }
    }

    /**
     * Reads the ro.miui.ui.version.name system property by reflection on
     * android.os.SystemProperties and returns true only when it parses as an integer after every
     * "V" is removed; V12 gives 12 and true, while a missing property, a reflection failure or
     * text such as V12.5 gives false.
     */
    public static boolean isMiui() {
        String miuiVersion = null;
        try {
            miuiVersion = (String)
                    Class.forName("android.os.SystemProperties").getMethod(
                                    "get", String.class)
                            .invoke(null, "ro.miui.ui.version.name");
        } catch (Exception e) {
        }

        int version = -1;

        if (miuiVersion != null) {
            try {
                version = Integer.parseInt(miuiVersion.replace("V", ""));
            } catch (NumberFormatException e) {
            }
        }
        return (version != -1);
    }

    /**
     * Calls AppOpsManager.checkOpNoThrow by reflection with this app's uid and package and returns
     * true when the result is 0; any exception, including a failed lookup or cast, also yields
     * true.
     */
    public static boolean checkOpPermission(Context activity, int op) {
        try {
            AppOpsManager localAppOpsManager =
                    (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
            Class localAppOpsManagers = AppOpsManager.class;
            Method checkPermissionMethod =
                    localAppOpsManagers.getMethod(
                            "checkOpNoThrow",
                            int.class,
                            int.class,
                            String.class);
            return 0
                    == (Integer)
                    checkPermissionMethod.invoke(
                            localAppOpsManager,
                            op,
                            android.os.Process.myUid(),
                            activity.getPackageName());
        } catch (Exception ex) {
        }

        return true;
    }
}
