package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

/* Stand-in for the WebRTC Android SDK (org.webrtc), which no registry here serves for a JVM: plain, in-process. */
public class VideoSource {
    final CopyOnWriteArrayList<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private volatile boolean running;

    private final CapturerObserver observer = new CapturerObserver() {
        @Override public void onCapturerStarted(boolean success) { running = success; }
        @Override public void onCapturerStopped() { running = false; }
        @Override public void onFrameCaptured(VideoFrame frame) {
            for (VideoTrack track : tracks)
                track.onFrame(frame);
        }
    };

    public CapturerObserver getCapturerObserver() { return observer; }
    public boolean isRunning() { return running; }
}
