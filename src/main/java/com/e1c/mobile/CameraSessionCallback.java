/*
 * Receives the outcome of configuring a camera capture session for a CameraNewImpl and starts its
 * repeating request. The kind given to the constructor picks the path. Kind 0 stores the session,
 * sets focus and flash on the shared request builder, repeats with the camera's capture callback
 * and, the first time, posts CameraTask(cam, 0) to the UI thread. Any other kind sets auto control
 * mode, repeats without a callback and posts TaskRunnable(3, this). A failed configuration
 * finishes the activity with a failure message.
 */
package com.e1c.mobile;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;

public final class CameraSessionCallback extends CameraCaptureSession.StateCallback {
    /**
     * 0 selects the focus-and-flash path; any other value selects the plain auto-mode path.
     */
    public final int kind;
    public final CameraNewImpl camera;

    public CameraSessionCallback(CameraNewImpl camera, int kind) {
        this.kind = kind;
        this.camera = camera;
    }

    @Override
    public final void onConfigured(CameraCaptureSession session) {
        switch (kind) {
            case 0:
            {
                CameraNewImpl cam = camera;
                // A camera already closed leaves the session unused and posts nothing.
                if (cam.cameraDevice == null) return;
                cam.captureSession = session;
                try {
                // Continuous picture focus is used when available, otherwise plain auto focus when
                // the lens can be adjusted; if neither holds, the focus mode is left as it was.
                if (cam.autoFocusAvailable) {
                    cam.requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                } else if (cam.focusAdjustable) {
                    cam.requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                            CaptureRequest.CONTROL_AF_MODE_AUTO);
                }
                    cam.applyFlashMode(cam.requestBuilder);
                    // Focus and flash must be on the builder before build(), since the repeating
                    // request is made from its settings at that moment.
                    cam.captureSession.setRepeatingRequest(cam.requestBuilder.build(),
                            cam.captureCallback, cam.backgroundHandler);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }

                // The recording flag lets the UI task run only once, even if a session is
                // configured again.
                if (!cam.recording) {
                    cam.recording = true;
                    cam.activity.runOnUiThread(new CameraTask(cam, 0));
                }
                return;
            }
            default:
            {
                CameraNewImpl cam = camera;
                cam.captureSession = session;
                cam.requestBuilder.set(CaptureRequest.CONTROL_MODE,
                        CaptureRequest.CONTROL_MODE_AUTO);
                try {
                    cam.captureSession.setRepeatingRequest(cam.requestBuilder.build(), null,
                            cam.backgroundHandler);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
                cam.activity.runOnUiThread(new TaskRunnable(3, this));
            }
        }
    }
    @Override
    public final void onConfigureFailed(CameraCaptureSession session) {
        camera.activity.finishWithFailure("Configure Failed.");
    }
}
