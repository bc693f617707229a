/*
 * Turns orientation sensor callbacks into quarter-turn rotations and reports a rotation to the
 * engine once it has stayed the latest for over 150 ms and differs from the last report. The
 * pending rotation, its start time and the last report all live in App statics.
 */
package sensors;

import android.hardware.SensorManager;
import android.view.OrientationEventListener;

import com.e1c.mobile.App;
import com.e1c.mobile.Utils;

/**
 * Tells the engine the device's orientation once a new quarter turn has held for 150 ms. It stays
 * off while rotation is locked (auto-rotate off), which SettingsObserver mode 0 keeps in
 * App.rotationLocked.
 */
public final class DeviceOrientationListener extends OrientationEventListener {
    public final App app;

    public DeviceOrientationListener(App context, App app) {
        super(context, SensorManager.SENSOR_DELAY_UI);
        this.app = app;
    }

    @Override
    public void enable() {
        if (!app.rotationLocked)
            super.enable();
    }

    @Override
    public void onOrientationChanged(int degrees) {
        // Unknown readings skip the update but can still flush a pending change. For example, 90
        // degrees gives (405 - 90) / 90 % 4 = 3, and so does anything from 46 to 135.
        if (degrees != ORIENTATION_UNKNOWN) {
            // the display's rotation (0 to 3) that keeps the screen upright at these degrees
            int rotation = (405 - degrees) / 90 % 4;
            // Only a new rotation restarts the wait, so jitter inside one band does not delay a
            // report.
            if (App.savedOrientation != rotation) {
                App.savedOrientation = rotation;
                App.lastEventTime = System.currentTimeMillis();
            }
        }
        // This is checked only when a callback arrives, since there is no timer. Zero means
        // nothing is pending.
        if (App.lastEventTime != 0 && System.currentTimeMillis() - App.lastEventTime > 150) {
            App.lastEventTime = 0;
            int orientation = Utils.rotationForOrientation(App.savedOrientation);
            if (orientation != App.cachedOrientation) {
                App.cachedOrientation = orientation;
                App.NativeOnOrientationChanged(orientation);
            }
        }
    }
}
