/*
 * Drives a camera2 still-capture sequence from completed capture results, as a state machine keyed
 * on the shared camera.afTriggerState. In state 0 it watches autofocus transitions on devices
 * where focus is adjustable but autoFocusAvailable is false, and it re-triggers focus there.
 * States 1 to 3 wait for the AF lock and then for the AE precapture sequence, then call
 * takePicture and set state 4. Every follow-up request goes through the camera's shared
 * requestBuilder, captureSession and background handler with this same callback, so each result
 * lands back here.
 */
package com.e1c.mobile;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

public final class CameraCaptureCallback extends CameraCaptureSession.CaptureCallback {
    public final CameraNewImpl camera;

    public CameraCaptureCallback(CameraNewImpl cameraNewImpl) {
        this.camera = cameraNewImpl;
    }

    @Override
    public final void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        CameraNewImpl camera = this.camera;
        switch (camera.afTriggerState) {
            // Case 0 acts only on a change of AF state compared with lastAfState, so a state
            // repeated over many frames triggers at most once.
            case 0:
                if (!camera.autoFocusAvailable && camera.focusAdjustable) {
                    Integer currentAfState = result.get(CaptureResult.CONTROL_AF_STATE);
                    if (currentAfState != null && !currentAfState.equals(camera.lastAfState)) {
                        switch (currentAfState) {
                            case CaptureResult.CONTROL_AF_STATE_INACTIVE:
                            case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
                            case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
                                if (camera.captureSession != null) {
                                    try {
                                        // The trigger is reset to IDLE in the repeating request
                                        // before the one-shot START capture, so the repeating
                                        // request never carries a START left in the shared builder
                                        // by the previous one-shot capture.
                                        camera.requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                                        camera.captureSession.setRepeatingRequest(camera.requestBuilder.build(), camera.captureCallback, camera.backgroundHandler);
                                        camera.requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                                        camera.captureSession.capture(camera.requestBuilder.build(), camera.captureCallback, camera.backgroundHandler);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // cameraTask is posted to the main handler 2000 ms later whether
                                // or not a session was present and whether or not the requests
                                // succeeded.
                                camera.mainHandler.postDelayed(camera.cameraTask, 2000);
                                break;
                            case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                                camera.triggerAutoFocus();
                                break;
                        }
                    }
                    // Stored for every frame, including null, so the next result is compared with
                    // this one.
                    camera.lastAfState = currentAfState;
                }
                break;
            // Case 1 waits for the AF routine to settle; a null AF state means the device reports
            // none, so the picture is taken at once and afTriggerState is not changed here.
            case 1:
                Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                if (afState == null) {
                    camera.takePicture();
                } else if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED
                        || afState == CaptureResult.CONTROL_AF_STATE_INACTIVE
                        || (afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN && !camera.focusAdjustable)) {
                    // Once focus has settled, the AE state picks the path: not converged starts a
                    // precapture metering run, otherwise the picture is taken directly; a missing
                    // AE state counts as converged.
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    if (aeState != null && aeState != CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                        try {
                            camera.applyFlashMode(camera.requestBuilder);
                            camera.requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
                            // The state moves to 2 before the capture is sent, so the result of
                            // that precapture request is already handled by case 2.
                            camera.afTriggerState = 2;
                            camera.captureSession.capture(camera.requestBuilder.build(), camera.captureCallback, camera.backgroundHandler);
                        } catch (CameraAccessException e) {
                            e.printStackTrace();
                        }
                    } else {
                        camera.afTriggerState = 4;
                        camera.takePicture();
                    }
                }
                break;
            // Case 2 waits for the precapture sequence to begin: PRECAPTURE, FLASH_REQUIRED or no
            // AE state moves to 3, CONVERGED goes straight to the picture, and any other AE state
            // waits for a later frame.
            case 2:
                Integer aeState2 = result.get(CaptureResult.CONTROL_AE_STATE);
                if (aeState2 == null || aeState2 == CaptureResult.CONTROL_AE_STATE_PRECAPTURE
                        || aeState2 == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
                    camera.afTriggerState = 3;
                } else if (aeState2 == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                    camera.afTriggerState = 4;
                    camera.takePicture();
                }
                break;
            // Case 3 takes the picture as soon as AE leaves PRECAPTURE or stops reporting a state;
            // state 4 and any other value match no case, so those results are ignored.
            case 3:
                Integer aeState3 = result.get(CaptureResult.CONTROL_AE_STATE);
                if (aeState3 == null || aeState3 != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                    camera.afTriggerState = 4;
                    camera.takePicture();
                }
                break;
        }
    }

    @Override
    public final void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
        // Do nothing
    }
}
