/*
 * Flashlight control that picks its backend on first use and keeps it. It uses
 * Camera2FlashlightBackend on API 23 and above when CameraNewImpl reports Camera2 support, and
 * LegacyFlashlightBackend otherwise. The constructor stores itself in instance, so the static
 * turnFlashlightOff can reach it.
 */
package com.e1c.mobile;

import android.os.Build;

public class DeviceToolsManager {
    public ToggleControl backend;
    public static DeviceToolsManager instance;

    public DeviceToolsManager() {
        instance = this;
    }

    public final ToggleControl getBackend() {
        if (backend != null)
            return backend;
        // Prefer the Camera2 backend when the Camera2 API is supported
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // Any failure in this reflective check is swallowed and leads to the legacy
                // backend.
                if ((Boolean)CameraNewImpl.class.getDeclaredMethod("isCamera2ApiSupported").invoke(CameraNewImpl.class)) {
                    backend = new Camera2FlashlightBackend();
                }
            } catch (Throwable e) {
            }
        }
        if (backend == null) {
            backend = new LegacyFlashlightBackend();
        }
        return backend;
    }

    public boolean flashlightSupported() {
        return getBackend().isEnabled();
    }

    public void turnFlashlightOn(boolean setOn) {
        ToggleControl control = getBackend();
        // Requests are ignored when the backend reports the flashlight as unsupported.
        if (control.isEnabled()) {
            control.setEnabled(setOn);
        }
    }

    public static void turnFlashlightOff() {
        if (instance != null) {
            // Does nothing until a manager has been constructed.
            instance.getBackend().setEnabled(false);
        }
    }
}
