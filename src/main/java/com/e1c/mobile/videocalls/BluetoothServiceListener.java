/*
 * Receives the headset profile proxy that BluetoothDeviceManager.startBluetooth requests, feeds it
 * into that manager, and asks AudioRouteManager to pick a device again. Callbacks for other
 * profiles, and any callback that arrives while the manager is in state 6, are ignored.
 */
package com.e1c.mobile.videocalls;

import NativeLibs.AudioStateNames;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

public final class BluetoothServiceListener implements BluetoothProfile.ServiceListener
{
    public final BluetoothDeviceManager manager;

    public BluetoothServiceListener(final BluetoothDeviceManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onServiceConnected(int profile, final BluetoothProfile bluetoothProfile) {
        // The headset profile, the one startBluetooth requests the proxy for.
        if (profile == BluetoothProfile.HEADSET) {
            final BluetoothDeviceManager manager = this.manager;
            // State 6 means stopBluetooth has already run, so a late proxy is not stored.
            if (manager.state == 6) {
                return;
            }
            Log.d("RTCBluetoothManager", "BluetoothServiceListener.onServiceConnected");
            manager.headset = (BluetoothHeadset)bluetoothProfile;
            // With the headset stored, this update can raise state 1 to 2 and start SCO when a
            // device is connected.
            manager.audioRouter.updateAudioDevice();
            Log.d("RTCBluetoothManager", "BluetoothServiceListener.onServiceConnected DONE state: " + AudioStateNames.bluetoothStateName(manager.state));
        }
    }

    @Override
    public final void onServiceDisconnected(int profile) {
        if (profile == BluetoothProfile.HEADSET) {
            final BluetoothDeviceManager manager = this.manager;
            if (manager.state == 6) {
                return;
            }
            Log.d("RTCBluetoothManager", "BluetoothServiceListener.onServiceDisconnected");
            // SCO is stopped before the headset is dropped, while the state may still be 3 or 5.
            // Setting state 1 with no headset then keeps updateAudioDevice from refreshing or
            // starting SCO, so it routes to a wired headset, the earpiece or code 1.
            manager.stopScoAudio();
            manager.headset = null;
            manager.state = 1;
            manager.audioRouter.updateAudioDevice();
            Log.d("RTCBluetoothManager", "BluetoothServiceListener.onServiceDisconnected DONE state: " + AudioStateNames.bluetoothStateName(manager.state));
        }
    }
}
