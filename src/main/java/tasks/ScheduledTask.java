/*
 * Runs once when scheduled. It asks each connected headset device whether its audio link is up. It
 * then either keeps the link by setting state 5 or stops SCO audio, and finally has the audio
 * router pick the output again.
 */
package tasks;

import android.bluetooth.BluetoothDevice;

import com.e1c.mobile.videocalls.BluetoothDeviceManager;

/**
 * Kind 7: the Bluetooth headset had its time to take the call audio; if it hasn't, audio over it is
 * given up, and the sound route is chosen again.
 */
public final class ScheduledTask implements Runnable {
    public final int kind;
    public final BluetoothDeviceManager manager;

    public ScheduledTask(int kind, BluetoothDeviceManager manager) {
        this.kind = kind;
        this.manager = manager;
    }

    @Override
    public void run() {
        // Any state other than 3, or a missing headset, leaves everything unchanged, the route
        // included.
        if (manager.state != 3 || manager.headset == null)
            return;
        boolean audio = false;
        for (BluetoothDevice device : manager.headset.getConnectedDevices())
            audio |= manager.headset.isAudioConnected(device);
        if (audio)
            manager.state = 5;
        else
            manager.stopScoAudio();
        manager.audioRouter.updateAudioDevice();
    }
}
