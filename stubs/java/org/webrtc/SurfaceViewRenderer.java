package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/* Stand-in for the WebRTC Android SDK (org.webrtc), which no registry here serves for a JVM: plain, in-process. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private RendererCommon.RendererEvents events;
    private boolean mirror;
    public int framesRendered;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
        this.events = events;
    }

    public void setMirror(boolean mirror) { this.mirror = mirror; }
    public boolean getMirror() { return mirror; }

    /** Counts the frame; the first one is reported to the events listener. */
    @Override
    public void onFrame(VideoFrame frame) {
        // Frames are only counted, never drawn, unlike the SDK renderer.
        if (framesRendered++ == 0 && events != null)
            events.onFirstFrameRendered();
    }

    public void release() { events = null; }
}
