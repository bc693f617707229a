/*
 * Shows a WebRTC video track, looked up by id, in a single VideoRenderer child created on the
 * first addVideoTrack. The view keeps the track id, mirror flag and video mode so the renderer can
 * be laid out again on resize and re-attached after being hidden. Hiding removes the child and its
 * sink, showing re-adds both, and detachNative releases the renderer.
 */
package com.e1c.mobile;

import android.content.Context;
import android.util.SparseArray;

import org.webrtc.EglBase;
import org.webrtc.Size;
import org.webrtc.VideoTrack;

public class UIRTCVideoRendererView extends UIView {
    public VideoRenderer renderer;
    public int videoMode;
    public int trackId;
    public boolean mirrored;

    public static IView create(long handle) {
        Long.toHexString(handle);
        final UIRTCVideoRendererView r = new UIRTCVideoRendererView(App.sActivity.getApplicationContext());
        r.videoMode = 1;
        r.trackId = -1;
        r.mirrored = false;
        r.nativeHandle = handle;
        return r;
    }

    public UIRTCVideoRendererView(Context ctx) {
        super(ctx);
    }

    public void addVideoTrack(long trackId, boolean standardVideo) {
        // The first call creates the renderer on the shared EGL context; later calls only detach
        // the current track before attaching the new one.
        if (renderer == null) {
            renderer = new VideoRenderer(App.sActivity.getApplicationContext());
            renderer.init(((EglBase) CertChainValidator.getInstance().anchors).getEglBaseContext(), null);
            // Non-standard video gets the media-overlay Z order for its surface.
            renderer.setZOrderMediaOverlay(!standardVideo);
            renderer.setMirror(mirrored);
            addView(renderer);
        }
        else {
            detachSink();
            this.trackId = -1;
        }

        final int t = (int) trackId;
        VideoTrack vt = (VideoTrack) ((SparseArray) CertChainValidator.getInstance().validator).get(t);
        if (vt != null) {
            Size size = renderer.frameSize;
            // Clears the stored frame size before the new track's frames arrive; trackId is set
            // only when the track is found, so an unknown id leaves it at -1.
            size.width = size.height = 0;
            vt.addSink(renderer);
            this.trackId = t;
        }

        renderer.requestLayout();
    }

    public void setMirror(boolean mirror) {
        // Stored so a renderer created later in addVideoTrack starts with the same mirroring.
        mirrored = mirror;
        if (renderer != null)
            renderer.setMirror(mirror);
    }

    public void setVideoMode(int mode) {
        // Mode 1 fills the view; any other value keeps the frame's aspect ratio.
        videoMode = mode;
        layoutRenderer();
    }

    @Override
    public final void setBounds(float x, float y, float w, float h) {
        boolean changed = w != this.boundsWidth || h != this.boundsHeight;
        this.boundsWidth = w;
        this.boundsHeight = h;
        // Re-layout happens only on a size change and only while the renderer is attached as a
        // child; the position is applied by scrolling instead.
        if (changed && getChildCount() > 0) {
            layoutRenderer();
            renderer.requestLayout();
        }
        this.boundsX = x;
        this.boundsY = y;
        scrollTo(Math.round(x), Math.round(y));
    }

    @Override
    public final void traceViews(int indent) {
    }

    @Override
    public final void doSyncChildren(IView[] children) {
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (renderer == null)
            return; // not yet created

        // trackId survives hiding, so becoming visible again re-adds the renderer and re-attaches
        // the same track.
        if (visible && trackId != -1 && getChildCount() == 0) {
            addView(renderer);
            // [re]attach the track
            int t = trackId;
            VideoTrack vt = (VideoTrack) ((SparseArray) CertChainValidator.getInstance().validator).get(t);
            if (vt != null) {
                Size size = renderer.frameSize;
                size.width = size.height = 0;
                vt.addSink(renderer);
                trackId = t;
            }
        }
        else if (!visible && this.getChildCount() == 1) {
            removeView(renderer);
            detachSink();
        }
    }

    public final void detachSink() {
        if (trackId != -1) {
            VideoTrack vt = (VideoTrack) ((SparseArray) CertChainValidator.getInstance().validator).get(trackId);
            if (vt != null)
                vt.removeSink(renderer);
        }
    }

    public final void layoutRenderer() {
        if (renderer == null)
            return;

        if (videoMode == 1) {
            // fill the whole view
            renderer.layout(0, 0, Math.round(boundsWidth), Math.round(boundsHeight));
        }
        else { // keep the frame's aspect ratio, centered
            // Fits the frame inside the bounds: for bounds 1000x500 and a 640x480 frame, kz 1.33
            // is below kx 2, so ey is 500, ex 666.67 and dx rounds to 167, giving layout(167, 0,
            // 834, 500).
            Size sz = renderer.getSize();
            int dx = 0, dy = 0;
            float oz = sz.width, ez = sz.height;
            float kz = oz / ez;
            float kx = boundsWidth / boundsHeight;
            float ex, ey;
            if (kz > kx) {
                ex = boundsWidth;
                ey = ex / kz;
                dy = Math.round((boundsHeight - ey) / 2f);
            }
            else {
                ey = boundsHeight;
                ex = ey * kz;
                dx = Math.round((boundsWidth - ex) / 2f);
            }

            renderer.layout(dx, dy, Math.round(ex) + dx, Math.round(ey) + dy);
        }
    }

    @Override
    public final void detachNative() {
        if (renderer != null) {
            // The renderer is a child only while visible, so it is removed only if still attached.
            if (getChildCount() == 1)
                removeView(renderer);
            detachSink();
            renderer.release();
            renderer = null;
        }
        super.detachNative();
    }
}
