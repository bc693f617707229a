package com.e1c.mobile;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

/**
 * Test helper: as on a device, a session asked for without a handler calls back on the main
 * thread (Robolectric's camera device needs a handler).
 */
@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl")
public class ShadowCameraDevice extends ShadowCameraDeviceImpl {
    @Override
    @Implementation
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler) throws CameraAccessException {
        super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.getMainLooper()));
    }
}
