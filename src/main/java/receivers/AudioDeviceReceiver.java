/*
 * One receiver class serving two owners, chosen by kind: an AudioRouteManager for wired-headset
 * broadcasts and a BluetoothDeviceManager for Bluetooth headset broadcasts. Each event updates the
 * owner's flags or state, then asks the AudioRouteManager to pick the sound device again. The
 * owner passed in must match the kind, or the cast fails.
 */
package receivers;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.e1c.mobile.videocalls.AudioRouteManager;
import com.e1c.mobile.videocalls.BluetoothDeviceManager;

/**
 * Kind 1: a wired headset was plugged in or out. Kind 2: a Bluetooth headset connected or went
 * away, or its call audio did. Either way the call's sound route is chosen again.
 */
public final class AudioDeviceReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object owner;

    public AudioDeviceReceiver(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (kind == 1) {
            AudioRouteManager router = (AudioRouteManager) owner;
            // The plug broadcast's state extra is 1 when a headset is plugged in; a missing extra
            // counts as unplugged.
            router.wiredHeadsetConnected = intent.getIntExtra("state", 0) == 1;
            router.updateAudioDevice();
            return;
        }
        // Any kind other than 1 is handled as Bluetooth.
        BluetoothDeviceManager manager = (BluetoothDeviceManager) owner;
        // While the manager's state is 6, Bluetooth broadcasts are ignored.
        if (manager.state == 6)
            return;
        // Both actions carry EXTRA_STATE; a missing value reads as STATE_DISCONNECTED.
        int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
        if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
            if (state == BluetoothProfile.STATE_CONNECTED) {
                // A newly connected headset resets the SCO attempt count before the route is
                // chosen again.
                manager.scoAttempts = 0;
                manager.audioRouter.updateAudioDevice();
            } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                // SCO audio is stopped before the route is chosen again.
                manager.stopScoAudio();
                manager.audioRouter.updateAudioDevice();
            }
        } else if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(intent.getAction())) {
            if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                // Audio came up, so the pending SCO timeout is cancelled. Only a manager waiting
                // in state 3 moves to 5, resets its attempts and reroutes.
                manager.handler.removeCallbacks(manager.scoTimeoutTask);
                if (manager.state == 3) {
                    manager.state = 5;
                    manager.scoAttempts = 0;
                    manager.audioRouter.updateAudioDevice();
                }
            } else if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
                // A dropped SCO link only triggers a reroute; the manager's state is left
                // unchanged.
                manager.audioRouter.updateAudioDevice();
            }
        }
    }
}
