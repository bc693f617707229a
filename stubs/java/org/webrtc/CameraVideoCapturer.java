package org.webrtc;

/* Stand-in for the WebRTC Android SDK (org.webrtc), which no registry here serves for a JVM: plain, in-process. */
public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {
        void onCameraError(String errorDescription);
        void onCameraDisconnected();
        void onCameraFreezed(String errorDescription);
        void onCameraOpening(String cameraName);
        void onFirstFrameAvailable();
        void onCameraClosed();
    }
}
