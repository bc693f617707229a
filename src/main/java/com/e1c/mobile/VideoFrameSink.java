/*
 * Receiver of video frames, bracketed by start and stop notifications.
 */
package com.e1c.mobile;

import org.webrtc.VideoFrame;

public interface VideoFrameSink {
    void onFrame(VideoFrame frame);

    void onStart();

    void onStop();
}
