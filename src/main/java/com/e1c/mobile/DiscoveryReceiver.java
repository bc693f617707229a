/*
 * One receiver class serves two broadcasts, chosen by kind. Download completions are filtered to
 * the ids held in App.downloadIds. During a Bluetooth search, each found device and the end of the
 * search go to native code.
 */
package com.e1c.mobile;

import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Kind 2 hears finished downloads; any other kind hears a Bluetooth device search.
 */
public final class DiscoveryReceiver extends BroadcastReceiver {
    public final int kind;

    public DiscoveryReceiver(int kind) {
        this.kind = kind;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (kind == 2) {
            // The id is -1 when the extra is missing, so remove fails and the broadcast is
            // ignored, as it is for downloads not in the set.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            synchronized (App.downloadIds) {
                if (!App.downloadIds.remove(Long.valueOf(id)))
                    return;
                // registered while downloads are queued (App.downloadFileWithUrl)
                if (App.downloadIds.isEmpty())
                    context.unregisterReceiver(this);
            }
            // Reported outside the lock, once the id is already gone from the set.
            App.onDownloadComplete(id);
        } else if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // getName may be null for a device whose name is not known.
            if (device != null)
                BluetoothScanner.NativeOnDeviceFound(device.getName(), device.getAddress());
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
            // The receiver unregisters itself when the search ends, and it clears the searching
            // flag before native code hears of it.
            context.unregisterReceiver(this);
            BluetoothConnection.searching = false;
            BluetoothScanner.NativeOnDiscoveryFinished();
        }
    }
}
