/*
 * Controls the flashlight through the Camera2 torch API, using the first camera that reports a
 * flash unit. The camera id is looked up on first use and cached, and setEnabled goes through the
 * same lookup, so it does nothing on a device without a flash.
 */
package com.e1c.mobile;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/**
 * The torch through Camera2: the first camera with a flash.
 */
public final class Camera2FlashlightBackend implements ToggleControl {
    public final CameraManager manager = (CameraManager) App.sActivity.getSystemService(Context.CAMERA_SERVICE);
    public String cameraId;

    /** True when a camera with a flash exists. */
    @Override
    public boolean isEnabled() {
        // The search repeats on every call until a camera is found, so a device with no flash
        // camera is searched each time; an access error leaves the id null.
        if (cameraId == null) {
            try {
                for (String id : manager.getCameraIdList()) {
                    if (Boolean.TRUE.equals(manager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                        cameraId = id;
                        break;
                    }
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
        return cameraId != null;
    }

    /** Switches the torch on or off. */
    @Override
    public void setEnabled(boolean enabled) {
        if (isEnabled()) {
            try {
                // Torch mode is set by camera id, without opening the camera.
                manager.setTorchMode(cameraId, enabled);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }
}
