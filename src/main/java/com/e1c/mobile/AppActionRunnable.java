/*
 * Runs one app-level action picked by an integer code: app shutdown, hourglass sync, launching a
 * pending intent, or asking the user to enable Bluetooth. When an activity cannot be launched, the
 * action signals App.pauseGate instead.
 */
package com.e1c.mobile;

import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

public final class AppActionRunnable implements Runnable {
    /**
     * Selects the branch in run(): 0 shuts down, 1 syncs the hourglass, 2 launches the pending
     * intent, and any other value requests Bluetooth enable.
     */
    public final int action;

    public AppActionRunnable(int actionId) {
        this.action = actionId;
    }

    @Override
    public final void run() {
        switch (action) {
            // Shutdown order: native termination first, then the executor is drained for up to 10
            // seconds and dropped, then native libraries are unloaded, graphics items are cleared
            // and the activity finishes.
            case 0: {
                App.NativeAppTerm();
                if (UIThread.executor != null) {
                    try {
                        UIThread.executor.shutdown();
                        UIThread.executor.awaitTermination(10000L, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException ignored) {
                    }
                    // Cleared even if the wait was interrupted, so AppStartupTask builds a fresh
                    // executor on the next start.
                    UIThread.executor = null;
                }
                App.NativeUnLoadLibs();
                synchronized (GraphicsImpl.items) {
                    GraphicsImpl.items.clear();
                }
                App.sActivity.finish();
                UIEdit.activeEdit = null;
                return;
            }
            case 1: {
                UIThread.syncHourglass();
                return;
            }
            case 2: {
                try {
                    // Reads App.pendingIntent and App.activityRequestCode, which must be set
                    // before this action runs.
                    App.sActivity.startActivityForResult(App.pendingIntent, App.activityRequestCode);
                } catch (Throwable th) {
                    System.out.println("Activity not found: " + App.pendingIntent);
                    System.out.println("error: " + th);
                    // Any Throwable marks the launch as failed and signals the gate, since no
                    // activity result will follow.
                    App.intentStartFailed = true;
                    App.pauseGate.signal();
                }
                // Cleared after both success and failure, so each pending intent is launched at
                // most once.
                App.pendingIntent = null;
                return;
            }
            default: {
                try {
                    // Request code 3000 identifies the Bluetooth enable result. Only
                    // ActivityNotFoundException triggers the fallback here.
                    App.sActivity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 3000);
                } catch (ActivityNotFoundException ignored) {
                    App.pauseGate.signal();
                }
                return;
            }
        }
    }
}
