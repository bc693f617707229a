/*
 * Reacts to the camera device opening, disconnecting or failing by updating the shared
 * CameraNewImpl fields. Each callback first releases cameraLock, so each of the three outcomes
 * releases it once. On disconnect or error the device is closed and cleared, and only an error
 * also ends the activity with the error code in the message.
 */
package com.e1c.mobile;

import android.hardware.camera2.CameraDevice;

public final class CameraStateCallback extends CameraDevice.StateCallback {
    public final CameraNewImpl camera;

    public CameraStateCallback(CameraNewImpl cameraNewImpl) {
        this.camera = cameraNewImpl;
    }

    @Override
    public final void onDisconnected(CameraDevice device) {
        CameraNewImpl camera = this.camera;
        camera.cameraLock.release();
        device.close();
        camera.cameraDevice = null;
    }

    @Override
    public final void onError(CameraDevice device, int error) {
        CameraNewImpl camera = this.camera;
        camera.cameraLock.release();
        device.close();
        camera.cameraDevice = null;
        camera.activity.finishWithFailure("Error code: " + error);
    }

    @Override
    public final void onOpened(CameraDevice camera) {
        CameraNewImpl cameraNewImpl = this.camera;
        cameraNewImpl.cameraLock.release();
        cameraNewImpl.cameraDevice = camera;
        cameraNewImpl.cameraId = camera.getId();
        cameraNewImpl.activity.runOnUiThread(new TaskRunnable(2, this));
    }
}
