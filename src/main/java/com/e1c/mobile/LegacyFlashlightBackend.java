/*
 * Implements ToggleControl for the torch through the old Camera API. Switching on opens the camera
 * and starts a preview in torch mode; switching off turns the flash off and releases the camera.
 */
package com.e1c.mobile;

import android.content.pm.PackageManager;
import android.hardware.Camera;

/**
 * The torch through the legacy camera, which stays open while the torch is on.
 */
public final class LegacyFlashlightBackend implements ToggleControl {
    public Camera camera;

    /** True when the device has a flash. */
    @Override
    public boolean isEnabled() {
        return App.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /** Switches the torch on or off. */
    @Override
    public void setEnabled(boolean enabled) {
        try {
            // Enabling while already on, or disabling while off, does nothing.
            if (enabled && camera == null) {
                camera = Camera.open();
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
                camera.startPreview();
            } else if (!enabled && camera != null) {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        } catch (RuntimeException e) {
            // Camera failures are printed and swallowed, so callers see no RuntimeException from
            // here.
            e.printStackTrace();
        }
    }
}
