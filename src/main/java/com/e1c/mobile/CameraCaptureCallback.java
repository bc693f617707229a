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
            case 0:
                if (!camera.autoFocusAvailable && camera.focusAdjustable) {
                    Integer currentAfState = result.get(CaptureResult.CONTROL_AF_STATE);
                    if (currentAfState != null && !currentAfState.equals(camera.pendingOrientation)) {
                        switch (currentAfState) {
                            case 0:
                            case 2:
                            case 4:
                                if (camera.captureSession != null) {
                                    try {
                                        camera.requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, 0);
                                        camera.captureSession.setRepeatingRequest(camera.requestBuilder.build(), camera.captureCallback, camera.backgroundHandler);
                                        camera.requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, 1);
                                        camera.captureSession.capture(camera.requestBuilder.build(), camera.captureCallback, camera.backgroundHandler);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                camera.mainHandler.postDelayed(camera.cameraTask, 2000);
                                break;
                            case 5:
                                camera.triggerAutoFocus();
                                break;
                        }
                    }
                    camera.pendingOrientation = currentAfState;
                }
                break;
            case 1:
                Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                if (afState == null) {
                    camera.takePicture();
                } else if (afState == 4 || afState == 5 || afState == 0 || (afState == 1 && !camera.focusAdjustable)) {
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    if (aeState != null && aeState != 2) {
                        try {
                            camera.applyFlashMode(camera.requestBuilder);
                            camera.requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, 1);
                            camera.afTriggerState = 2;
                            camera.captureSession.capture(camera.requestBuilder.build(), camera.captureCallback, camera.backgroundHandler);
                        } catch (CameraAccessException e2) {
                            e2.printStackTrace();
                        }
                    } else {
                        camera.afTriggerState = 4;
                        camera.takePicture();
                    }
                }
                break;
            case 2:
                Integer aeState2 = result.get(CaptureResult.CONTROL_AE_STATE);
                if (aeState2 == null || aeState2 == 5 || aeState2 == 4) {
                    camera.afTriggerState = 3;
                } else if (aeState2 == 2) {
                    camera.afTriggerState = 4;
                    camera.takePicture();
                }
                break;
            case 3:
                Integer aeState3 = result.get(CaptureResult.CONTROL_AE_STATE);
                if (aeState3 == null || aeState3 != 5) {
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
