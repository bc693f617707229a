/*
 * Fans capturer events out to a set of VideoFrameSink objects. Sinks can be added or detached from
 * other threads while start, stop or deliver iterate, because each loop walks a snapshot of the
 * copy-on-write list.
 */
package com.e1c.mobile.videocalls;

import com.e1c.mobile.VideoFrameSink;

import java.util.concurrent.CopyOnWriteArrayList;

import org.webrtc.VideoFrame;

/**
 * Hands a capturer's start, stop and frames to every sink attached to it.
 */
public class TrackSenderHolder {
    public final int kind;
    public final CopyOnWriteArrayList<VideoFrameSink> sinks = new CopyOnWriteArrayList<>();

    public TrackSenderHolder(int kind) {
        this.kind = kind;
    }

    public final void add(VideoFrameSink sink) {
        // addIfAbsent keeps a sink from being attached twice, so it never receives a frame twice.
        sinks.addIfAbsent(sink);
    }

    public final void detachTrack(VideoFrameSink sink) {
        sinks.remove(sink);
    }

    public final void start() {
        for (VideoFrameSink sink : sinks)
            sink.onStart();
    }

    public final void stop() {
        for (VideoFrameSink sink : sinks)
            sink.onStop();
    }

    public final void deliver(VideoFrame frame) {
        // Every frame goes to every sink in attach order, on the calling thread.
        for (VideoFrameSink sink : sinks)
            sink.onFrame(frame);
    }
}
