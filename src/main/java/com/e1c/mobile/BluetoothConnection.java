package com.e1c.mobile;

import android.bluetooth.BluetoothAdapter;

/**
 * The device's Bluetooth: its adapter and the state of a device search.
 */
public final class BluetoothConnection {
    public static final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /** True while a search runs. */
    public static boolean searching;
    public static final DiscoveryReceiver discoveryReceiver = new DiscoveryReceiver(1);
}
