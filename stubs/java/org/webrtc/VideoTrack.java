package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

/* Stand-in for the WebRTC Android SDK (org.webrtc), which no registry here serves for a JVM: plain, in-process. */
public class VideoTrack extends MediaStreamTrack implements VideoSink {
    private final CopyOnWriteArrayList<VideoSink> sinks = new CopyOnWriteArrayList<>();

    VideoTrack(String id) {
        super(id, "video");
    }

    public void addSink(VideoSink sink) { sinks.addIfAbsent(sink); }
    public void removeSink(VideoSink sink) { sinks.remove(sink); }

    /** A frame of the track's source goes to its sinks while the track is enabled. */
    @Override
    public void onFrame(VideoFrame frame) {
        if (enabled())
            for (VideoSink sink : sinks)
                sink.onFrame(frame);
    }
}
