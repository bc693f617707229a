/*
 * Keeps each call that exists only from a given API level in its own static method, so the level
 * check stays with the caller. It also holds the channel id that createChannel and applyChannel
 * share.
 */
package com.e1c.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.VibrationEffect;

/**
 * Calls that exist only from a given API level on; callers check the level first.
 */
public abstract class ApiCompat {
    /** The channel of the media tools' notifications. */
    public static final String CHANNEL_ID = "multimedia";

    /** API 33: receivers of other apps' broadcasts, such as the download manager's, are exported. */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_EXPORTED lets broadcasts sent by other apps reach the receiver; this flag
        // argument is what the overload adds.
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }

    /** API 30: a query whose selection is given in the bundle. */
    public static Cursor query(ContentResolver resolver, Uri uri, String[] projection, Bundle args) {
        // The last argument is the cancellation signal, passed as null, so the query cannot be
        // cancelled.
        return resolver.query(uri, projection, args, null);
    }

    /** API 26: the same 400 ms pulse as older devices get. */
    public static VibrationEffect createVibrationEffect() {
        return VibrationEffect.createOneShot(400, VibrationEffect.DEFAULT_AMPLITUDE);
    }

    /** API 26. */
    public static NotificationChannel createChannel() {
        // The channel's visible name is read through App.sActivity, so the activity must be set;
        // low importance keeps the notification silent.
        return new NotificationChannel(CHANNEL_ID, App.sActivity.getString(R.string.media_channel), NotificationManager.IMPORTANCE_LOW);
    }

    /** API 26. */
    public static void applyChannel(Notification.Builder builder) {
        builder.setChannelId(CHANNEL_ID);
    }

    /** API 23: the audio outputs. */
    public static AudioDeviceInfo[] getDevices(AudioManager audioManager) {
        // Only output devices are listed, not inputs.
        return audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
    }

    /** API 31: 0 when the app may connect to Bluetooth devices. */
    public static int checkBluetoothPermission(Context context) {
        // Returns the permission check result, where 0 is PERMISSION_GRANTED and any other value
        // means denied.
        return context.checkSelfPermission("android.permission.BLUETOOTH_CONNECT");
    }
}
