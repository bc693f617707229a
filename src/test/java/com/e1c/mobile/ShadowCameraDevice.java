package com.e1c.mobile;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.TotalCaptureResultBuilder;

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

    /** Test helper: each capture completes with an empty result; a still capture fills its targets. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @RealObject
        CameraCaptureSession self;

        @Override
        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            new Handler(handler != null ? handler.getLooper() : Looper.myLooper()).post(() -> {
                callback.onCaptureCompleted(self, request, TotalCaptureResultBuilder.newBuilder().build());
                if (callback instanceof EmptyCaptureCallback)
                    for (Surface surface : request.getTargets())
                        surface.unlockCanvasAndPost(surface.lockCanvas(null));
            });
            return 1;
        }
    }

    /** Test helper: the reader hands out the JPEG that the test has set. */
    @Implements(ImageReader.class)
    public static class Reader extends ShadowImageReader {
        static byte[] jpeg;

        @Implementation
        protected Image acquireNextImage() {
            ByteBuffer buffer = ByteBuffer.wrap(jpeg);
            Image.Plane plane = new Image.Plane() {
                public int getRowStride() { return 0; }
                public int getPixelStride() { return 0; }
                public ByteBuffer getBuffer() { return buffer; }
            };
            return new Image() {
                public int getFormat() { return ImageFormat.JPEG; }
                public int getWidth() { return 0; }
                public int getHeight() { return 0; }
                public long getTimestamp() { return 0; }
                public Plane[] getPlanes() { return new Plane[] {plane}; }
                public int getScalingMode() { return 0; }
                public int getTransform() { return 0; }
                public void close() { }
            };
        }
    }
}
