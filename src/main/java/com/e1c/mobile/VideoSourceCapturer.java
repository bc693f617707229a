/*
 * Adapts a WebRTC VideoSource to VideoFrameSink by forwarding start, stop and each frame to the
 * source's capturer observer. Start always reports success.
 */
package com.e1c.mobile;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;

public final class VideoSourceCapturer implements VideoFrameSink {
    public final VideoSource source;

    public VideoSourceCapturer(VideoSource source) {
        this.source = source;
    }

    @Override
    public void onStart() {
        this.source.getCapturerObserver().onCapturerStarted(true);
    }

    @Override
    public void onStop() {
        this.source.getCapturerObserver().onCapturerStopped();
    }

    @Override
    public void onFrame(VideoFrame frame) {
        this.source.getCapturerObserver().onFrameCaptured(frame);
    }
}
