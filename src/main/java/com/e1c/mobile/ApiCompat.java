package com.e1c.mobile;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

/**
 * Calls that exist only from a given API level on; callers check the level first.
 */
public abstract class ApiCompat {

    /** API 23: the audio outputs. */
    public static AudioDeviceInfo[] getDevices(AudioManager audioManager) {
        return audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
    }

    /** API 31: 0 when the app may connect to Bluetooth devices. */
    public static int checkBluetoothPermission(Context context) {
        return context.checkSelfPermission("android.permission.BLUETOOTH_CONNECT");
    }
}
