/*
 * Picks the audio output for a call and applies it, either through the connection listener's
 * routing calls or directly on the system AudioManager. When no connection service listener is
 * present, start saves the audio manager's settings, takes audio focus and switches the mode. It
 * then starts Bluetooth, runs updateAudioDevice once and registers a headset-plug receiver; stop
 * undoes these steps. updateAudioDevice refreshes the BluetoothDeviceManager state, may start SCO
 * itself, and picks a device code for setAudioDevice to apply. The two managers share state
 * directly: this class reads and writes the Bluetooth manager's state, headset and attempt count,
 * and the Bluetooth service listener calls updateAudioDevice back through it.
 */
package com.e1c.mobile.videocalls;

import NativeLibs.AudioStateNames;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.e1c.mobile.ApiCompat;
import com.e1c.mobile.AudioRouter;
import com.e1c.mobile.EnumValues;
import com.e1c.mobile.VoipConnection;

import receivers.AudioDeviceReceiver;

public final class AudioRouteManager implements AudioRouter
{
    /**
     * Read by updateAudioDevice, where it decides between codes 3 and 1 when Bluetooth is not in
     * state 5 and no wired headset is connected.
     */
    public boolean earpieceAvailable;
    public final AudioManager audioManager;
    public final BluetoothDeviceManager bluetoothManager;
    public final VoipConnection listener;
    /**
     * Mode, mute and speaker values that start reads before it changes them and stop writes back;
     * both do this only when the connection service or its listener is absent.
     */
    public int savedAudioMode;
    public boolean savedMicrophoneMute;
    public boolean savedSpeakerphoneOn;
    /**
     * Last code applied by setAudioDevice. start sets it to 5, a value updateAudioDevice never
     * passes, so the first direct-path setAudioDevice call is never skipped as a repeat.
     */
    public int selectedDevice;
    public AudioDeviceReceiver wiredHeadsetReceiver;
    public boolean wiredHeadsetConnected;
    public final VoIPService service;
    /**
     * Makes start and stop run once per session: start sets it only after everything is
     * registered, and stop clears it first.
     */
    public boolean started;
    /**
     * Kept so that stop abandons focus with the same listener object that start requested it with.
     */
    public AudioFocusListener focusListener;
    
    public AudioRouteManager(final VoIPService service, final VoipConnection listener) {
        this.started = false;
        this.selectedDevice = 0;
        this.earpieceAvailable = false;
        this.service = service;
        this.listener = listener;
        this.audioManager = (AudioManager)service.getSystemService(Context.AUDIO_SERVICE);
        this.bluetoothManager = new BluetoothDeviceManager(service, this);
    }
    
    public final void start() {
        if (this.started) {
            return;
        }
        if (!VoIPService.CONNECTION_SERVICE_AVAILABLE || this.listener == null) {
            // The previous settings are read before setMode and the unmute below change them;
            // reading them later would make stop restore the call settings instead.
            final AudioManager audioManager = this.audioManager;
            this.savedAudioMode = audioManager.getMode();
            this.savedMicrophoneMute = audioManager.isMicrophoneMute();
            this.savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
            // From API 23 the device list is scanned, and the first device of any of the three
            // listed types sets the flag and ends the scan. Older versions ask isWiredHeadsetOn
            // instead.
            if (Build.VERSION.SDK_INT >= 23) {
                this.wiredHeadsetConnected = false;
                final AudioDeviceInfo[] devices = ApiCompat.getDevices(audioManager);
                for (int length = devices.length, i = 0; i < length; ++i) {
                    final int type = devices[i].getType();
                    if (type == 11 || type == 3 || type == 4) {
                        this.wiredHeadsetConnected = true;
                        break;
                    }
                }
            }
            else {
                this.wiredHeadsetConnected = audioManager.isWiredHeadsetOn();
            }
            audioManager.requestAudioFocus(this.focusListener = new AudioFocusListener(), 0, 1);
            audioManager.setMode(3);
            if (audioManager.isMicrophoneMute()) {
                audioManager.setMicrophoneMute(false);
            }
        }
        this.selectedDevice = 5;
        // Below API 31 Bluetooth always starts; from API 31 it starts only when the permission
        // check returns 0. Otherwise the Bluetooth manager stays in state 6 with no headset, so
        // updateAudioDevice never refreshes it or starts SCO.
        if (Build.VERSION.SDK_INT < 31 || ApiCompat.checkBluetoothPermission(this.service) == 0) {
            this.bluetoothManager.startBluetooth();
        }
        // Runs after the Bluetooth start so the first choice reflects it. The headset proxy
        // arrives later, and BluetoothServiceListener then triggers another update.
        this.updateAudioDevice();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        // Built with this manager and kept in a field so that stop can unregister the same
        // instance.
        final AudioDeviceReceiver wiredHeadsetReceiver = new AudioDeviceReceiver(1, this);
        this.wiredHeadsetReceiver = wiredHeadsetReceiver;
        this.service.registerReceiver(wiredHeadsetReceiver, intentFilter);
        this.started = true;
    }
    
    /**
     * The call is over: the receivers go, Bluetooth is let go and, without the connection
     * service, the audio manager gets back the mode, mute and speaker state that start saved.
     */
    public final void stop() {
        if (!this.started) {
            return;
        }
        this.started = false;
        this.service.unregisterReceiver(this.wiredHeadsetReceiver);
        this.wiredHeadsetReceiver = null;
        this.bluetoothManager.stopBluetooth();
        if (!VoIPService.CONNECTION_SERVICE_AVAILABLE || this.listener == null) {
            final AudioManager audioManager = this.audioManager;
            audioManager.setSpeakerphoneOn(this.savedSpeakerphoneOn);
            audioManager.setMicrophoneMute(this.savedMicrophoneMute);
            audioManager.setMode(this.savedAudioMode);
            audioManager.abandonAudioFocus(this.focusListener);
        }
    }

    /**
     * The raw code is mapped to a case by EnumValues.ordinal. With a connection listener, ordinals
     * 0 to 3 each ask CallNotifications for a route, any other ordinal routes nothing, and no
     * repeat check is made. selectedDevice is updated in every case except the early return below.
     */
    public final void setAudioDevice(final int device) {
        Log.d("RTCAudioManager", "setAudioDevice device:" + AudioStateNames.audioDeviceName(device));
        if (VoIPService.CONNECTION_SERVICE_AVAILABLE && this.listener != null) {
            switch (EnumValues.ordinal(device)) {
                case 3: {
                    CallNotifications.routeAudioToBluetooth(this.listener);
                    break;
                }
                case 2: {
                    CallNotifications.routeAudioToEarpiece(this.listener);
                    break;
                }
                case 1: {
                    CallNotifications.routeAudioToWiredHeadset(this.listener);
                    break;
                }
                case 0: {
                    CallNotifications.routeAudioToSpeaker(this.listener);
                    break;
                }
            }
        }
        else {
            // On the direct path, a repeat of the current code is ignored, so neither
            // selectedDevice nor the speakerphone is touched.
            if (this.selectedDevice == device) {
                return;
            }
            final AudioManager audioManager = this.audioManager;
            switch (EnumValues.ordinal(device)) {
                case 4: {
                    Log.d("RTCAudioManager", "setAudioDevice INVALID DEVICE");
                    break;
                }
                // Ordinal 0 turns the speakerphone on and ordinals 1 to 3 only turn it off.
                // Ordinal 4 just logs, yet its code is still stored as selected.
                case 0: {
                    if (audioManager.isSpeakerphoneOn()) {
                        break;
                    }
                    audioManager.setSpeakerphoneOn(true);
                    break;
                }
                case 1:
                case 2:
                case 3: {
                    if (audioManager.isSpeakerphoneOn()) {
                        audioManager.setSpeakerphoneOn(false);
                        break;
                    }
                    break;
                }
            }
        }
        this.selectedDevice = device;
    }
    
    /**
     * Works in three steps: it refreshes the Bluetooth state from the headset proxy, tries to
     * start SCO, and then picks a device code for setAudioDevice.
     */
    public final void updateAudioDevice() {
        Log.d("RTCAudioManager", "updateAudioDevice wired: " + this.wiredHeadsetConnected
                + ", state:" + AudioStateNames.bluetoothStateName(this.bluetoothManager.state));
        final BluetoothDeviceManager bluetoothManager = this.bluetoothManager;
        final int state = bluetoothManager.state;
        // States 4, 2 and 1 are recomputed when a proxy exists: a connected device gives 2 and
        // none gives 1. States 3, 5 and 6 are left as they are, and so is every state while the
        // proxy is missing.
        if ((state == 4 || state == 2 || state == 1) && state != 6 && bluetoothManager.headset != null) {
            Log.d("RTCBluetoothManager", "bluetoothDeviceState UPDATING");
            if (bluetoothManager.headset.getConnectedDevices().isEmpty()) {
                bluetoothManager.state = 1;
            }
            else {
                bluetoothManager.state = 2;
            }
            Log.d("RTCBluetoothManager", "bluetoothDeviceState UPDATED state: "
                    + AudioStateNames.bluetoothStateName(bluetoothManager.state));
        }
        if (bluetoothManager.state == 2) {
            Log.d("RTCBluetoothManager", "startScoAudio state: " + AudioStateNames.bluetoothStateName(bluetoothManager.state)
                    + ", scoIsOn:" + bluetoothManager.audioManager.isBluetoothScoOn());
            // SCO starts at most twice per Bluetooth session, because startBluetooth resets the
            // count. On a third update with a connected headset, the count is already 2, so the
            // state stays 2 and only a log line is written.
            if (bluetoothManager.scoAttempts >= 2) {
                Log.d("RTCBluetoothManager", "TOO MANY ATTEMPS");
            }
            else if (bluetoothManager.state != 2) {
                Log.d("RTCBluetoothManager", "startSco failed: Headset is unavailable");
            }
            else {
                // State 3 is set before SCO starts. The posted scoTimeoutTask runs 4000 ms later
                // on the main-looper handler unless stopScoAudio cancels it first.
                bluetoothManager.state = 3;
                final AudioManager audioManager = bluetoothManager.audioManager;
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
                ++bluetoothManager.scoAttempts;
                Log.d("RTCBluetoothManager", "startTimer");
                bluetoothManager.handler.postDelayed(bluetoothManager.scoTimeoutTask, 4000L);
                Log.d("RTCBluetoothManager", "startScoAudio is DONE, state: "
                        + AudioStateNames.bluetoothStateName(bluetoothManager.state) + ", scoIsOn:" + audioManager.isBluetoothScoOn());
            }
        }
        // The priority order is: Bluetooth state 5 gives 4, a wired headset gives 2, an available
        // earpiece gives 3, and anything else gives 1. An update that has just started SCO leaves
        // the state at 3, so it picks one of the other codes.
        if (this.bluetoothManager.state == 5) {
            this.setAudioDevice(4);
        }
        else if (this.wiredHeadsetConnected) {
            this.setAudioDevice(2);
        }
        else if (this.earpieceAvailable) {
            this.setAudioDevice(3);
        }
        else {
            this.setAudioDevice(1);
        }
        Log.d("RTCAudioManager", "new selected device: " + AudioStateNames.audioDeviceName(this.selectedDevice));
    }
}
