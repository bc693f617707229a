/*
 * Adapts WebRTC's CapturerObserver to TrackSenderHolder, forwarding the capturer's lifecycle and
 * every frame to the holder's sinks. A failed start forwards nothing, so sinks get onStart only
 * after a successful start. A stop is always forwarded, even after a failed start.
 */
package listeners;

import com.e1c.mobile.videocalls.TrackSenderHolder;

import org.webrtc.CapturerObserver;
import org.webrtc.VideoFrame;

/**
 * The screen capturer's observer (kind 13): its start, stop and frames go to the holder's sinks.
 */
public final class CaptureFrameListener implements CapturerObserver {
    public final int kind;
    public final TrackSenderHolder holder;

    public CaptureFrameListener(int kind, TrackSenderHolder holder) {
        this.kind = kind;
        this.holder = holder;
    }

    @Override
    public void onCapturerStarted(boolean success) {
        if (success)
            holder.start();
    }

    @Override
    public void onCapturerStopped() {
        holder.stop();
    }

    @Override
    public void onFrameCaptured(VideoFrame frame) {
        holder.deliver(frame);
    }
}
