package org.webrtc;

import android.hardware.Camera;

import java.util.ArrayList;

/* Stand-in for the WebRTC Android SDK (org.webrtc), which no registry here serves for a JVM: plain, in-process. */
public class Camera1Enumerator {

    public Camera1Enumerator(boolean captureToTexture) { }

    /** One name per camera of the device. */
    public String[] getDeviceNames() {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            // Names lack the orientation that WebRTC appends, so the facing checks below read the
            // name's end instead of looking the camera up.
            names.add("Camera " + i + ", Facing " + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back"));
        }
        return names.toArray(new String[0]);
    }

    public boolean isFrontFacing(String deviceName) { return deviceName.endsWith("front"); }
    public boolean isBackFacing(String deviceName) { return deviceName.endsWith("back"); }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraCapturer(deviceName, eventsHandler);
    }

    /** Captures from one camera; the events handler hears it open and close. */
    static final class CameraCapturer implements CameraVideoCapturer {
        final String deviceName;
        final CameraEventsHandler events;
        CapturerObserver observer;
        boolean capturing;

        CameraCapturer(String deviceName, CameraEventsHandler events) {
            this.deviceName = deviceName;
            this.events = events;
        }

        @Override public void initialize(SurfaceTextureHelper helper, android.content.Context context, CapturerObserver observer) { this.observer = observer; }

        @Override
        public void startCapture(int width, int height, int framerate) {
            capturing = true;
            if (events != null)
                events.onCameraOpening(deviceName);
            observer.onCapturerStarted(true);
        }

        @Override
        public void stopCapture() {
            if (capturing) {
                capturing = false;
                observer.onCapturerStopped();
                if (events != null)
                    events.onCameraClosed();
            }
        }

        @Override public void changeCaptureFormat(int width, int height, int framerate) { }
        @Override public void dispose() { observer = null; }
        @Override public boolean isScreencast() { return false; }
    }
}
