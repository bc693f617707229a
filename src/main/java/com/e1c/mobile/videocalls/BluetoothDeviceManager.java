/*
 * Tracks one Bluetooth headset session for a call as an integer state and stops its SCO audio.
 * startBluetooth requests a headset profile proxy, registers a receiver and moves the state from 6
 * to 1. The proxy arrives later through BluetoothServiceListener, which stores it and asks
 * AudioRouteManager to update. AudioRouteManager reads and changes state, headset and scoAttempts
 * directly and starts SCO itself, while stopScoAudio and then stopBluetooth end the session.
 */
package com.e1c.mobile.videocalls;

import NativeLibs.AudioStateNames;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import receivers.AudioDeviceReceiver;

import tasks.ScheduledTask;

public final class BluetoothDeviceManager
{
    public BluetoothAdapter adapter;
    public final AudioManager audioManager;
    public BluetoothHeadset headset;
    public AudioDeviceReceiver headsetReceiver;
    public final AudioRouteManager audioRouter;
    /**
     * Reset by startBluetooth and raised by each SCO start in AudioRouteManager.updateAudioDevice,
     * which stops starting SCO once the count reaches 2.
     */
    public int scoAttempts;
    /**
     * Bound to the main looper, so scoTimeoutTask runs on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final VoIPService service;
    /**
     * 6 means no session: the constructor and stopBluetooth set it, and the start, stop and
     * service-listener paths check for it. stopScoAudio moves 3 or 5 to 4.
     */
    public int state;
    public final BluetoothServiceListener serviceListener = new BluetoothServiceListener(this);
    public final ScheduledTask scoTimeoutTask = new ScheduledTask(7, this);

    
    public BluetoothDeviceManager(final VoIPService service, final AudioRouteManager audioRouter) {
        this.scoAttempts = 0;
        this.state = 6;
        this.service = service;
        this.audioManager = (AudioManager)service.getSystemService(Context.AUDIO_SERVICE);
        this.audioRouter = audioRouter;
    }
    
    /**
     * Runs only from state 6, so a second call during a session just logs a warning.
     */
    public final void startBluetooth() {
        if (this.state != 6) {
            Log.w("RTCBluetoothManager", "Invalid BT state: " + AudioStateNames.bluetoothStateName(this.state));
            return;
        }
        // The proxy and the attempt count are cleared before any check, so even a start that fails
        // below keeps no headset from an earlier session.
        this.headset = null;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.scoAttempts = 0;
        // Each failure below returns with the state still 6 and no receiver registered, so a later
        // stopBluetooth returns at once.
        if (this.adapter == null) {
            Log.w("RTCBluetoothManager", "Bluetooth ISN'T SUPPORTED");
            return;
        }
        if (!this.audioManager.isBluetoothScoAvailableOffCall()) {
            Log.e("RTCBluetoothManager", "Bluetooth SCO is NOT AVAILABLE OFF CALL");
            return;
        }
        if (!this.adapter.getProfileProxy(this.service, this.serviceListener, BluetoothProfile.HEADSET)) {
            Log.e("RTCBluetoothManager", "bluetooth.getAdapterProxy FAILED");
            return;
        }
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        this.headsetReceiver = new AudioDeviceReceiver(2, this);
        this.service.registerReceiver(this.headsetReceiver, intentFilter);
        // State 1 means the proxy was requested, but headset stays null until onServiceConnected
        // stores it.
        this.state = 1;
    }
    
    /**
     * Undoes startBluetooth: SCO stops, the receiver and the headset proxy go, and the state is 6
     * again.
     */
    public final void stopBluetooth() {
        if (this.state == 6) {
            return;
        }
        this.stopScoAudio();
        this.service.unregisterReceiver(this.headsetReceiver);
        this.headsetReceiver = null;
        // Headset is null when the proxy never connected or was disconnected, and then the close
        // is skipped.
        if (this.headset != null) {
            this.adapter.closeProfileProxy(BluetoothProfile.HEADSET, this.headset);
            this.headset = null;
        }
        this.state = 6;
    }

    /**
     * Acts only in states 3 and 5: it cancels the pending timeout first, stops SCO, and sets state
     * 4, which the next updateAudioDevice refreshes to 1 or 2 if a proxy exists. Any other state
     * only logs, so stopBluetooth called from state 1 or 2 changes nothing here.
     */
    public final void stopScoAudio() {
        Log.d("RTCBluetoothManager", "stopScoAudio state: " + AudioStateNames.bluetoothStateName(this.state)
                + ", scoIsOn:" + this.audioManager.isBluetoothScoOn());
        if (this.state == 3 || this.state == 5) {
            Log.d("RTCBluetoothManager", "cancelTimer");
            this.handler.removeCallbacks(this.scoTimeoutTask);
            this.audioManager.stopBluetoothSco();
            this.audioManager.setBluetoothScoOn(false);
            this.state = 4;
            Log.d("RTCBluetoothManager", "stopScoAudio is DONE, state: " + AudioStateNames.bluetoothStateName(this.state)
                    + ", scoIsOn:" + this.audioManager.isBluetoothScoOn());
            return;
        }
        Log.d("RTCBluetoothManager", "startSco ISN'T DONE: Sco is not Connected/Connecting");
    }
}
