/*
 * Holds a WebRTC screen capturer and the service connection it unbinds when screen capture ends.
 */
package com.e1c.mobile.videocalls;

import com.e1c.mobile.App;


import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.Size;
import org.webrtc.VideoCapturer;

public final class ScreenCaptureConnection extends TrackSenderHolder {
    public ScreenCapturerAndroid capturer;
    public int captureId = -1;
    public final ForegroundServiceAction serviceConnection;
    public Size captureSize;

    public ScreenCaptureConnection() {
        super(1);
        this.serviceConnection = new ForegroundServiceAction(1, this);
    }

    /**
     * Does nothing without a capturer. Otherwise it stops capture, disposes and clears the
     * capturer, then unbinds the service. If stopCapture is interrupted, the later steps are
     * skipped and the capturer stays set.
     */
    public final void stopScreenCapture() {
        VideoCapturer videoCapturer = this.capturer;
        if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
                this.capturer.dispose();
                this.capturer = null;
                App.sActivity.getApplicationContext().unbindService(this.serviceConnection);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
