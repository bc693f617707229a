/*
 * No screen is projected and no frame ever reaches the observer, unlike WebRTC's capturer; start
 * and stop only set fields and notify the observer and callback.
 */
package org.webrtc;

import android.content.Intent;
import android.media.projection.MediaProjection;

/* Stand-in for the WebRTC Android SDK (org.webrtc), which no registry here serves for a JVM: plain, in-process. */
public class ScreenCapturerAndroid implements VideoCapturer {
    public final Intent permissionData;
    public final MediaProjection.Callback callback;
    private CapturerObserver observer;
    public int width, height, framerate;
    public boolean capturing;

    public ScreenCapturerAndroid(Intent permissionData, MediaProjection.Callback callback) {
        this.permissionData = permissionData;
        this.callback = callback;
    }

    @Override
    public void initialize(SurfaceTextureHelper helper, android.content.Context context, CapturerObserver observer) {
        this.observer = observer;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        changeCaptureFormat(width, height, framerate);
        capturing = true;
        observer.onCapturerStarted(true);
    }

    @Override
    public void stopCapture() {
        if (capturing) {
            capturing = false;
            observer.onCapturerStopped();
            callback.onStop();
        }
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
    }

    @Override public void dispose() { observer = null; }
    @Override public boolean isScreencast() { return true; }
}
