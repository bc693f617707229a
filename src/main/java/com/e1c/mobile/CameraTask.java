/*
 * Runnable that acts on a CameraNewImpl according to kind: kind 0 shows the camera controls with
 * the current recording flag, and every other kind triggers autofocus.
 */
package com.e1c.mobile;

public final class CameraTask implements Runnable {
    public final CameraNewImpl camera;
    public final int kind;

    public CameraTask(CameraNewImpl camera, int i) {
        this.kind = i;
        this.camera = camera;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                CameraNewImpl camera = this.camera;
                camera.activity.showCameraControls(camera.recording);
                break;
            default:
                this.camera.triggerAutoFocus();
                break;
        }
    }
}
