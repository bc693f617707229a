/*
 * Renders frames through SurfaceViewRenderer and records the rotated frame size. When that size
 * changes, it posts ActionRunnable kind 2 on the UI thread for a UIRTCVideoRendererView parent.
 */
package com.e1c.mobile;

import android.content.Context;

import org.webrtc.Size;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;

/**
 * Shows a video track; when the picture's size changes, its view lays it out again.
 */
public final class VideoRenderer extends SurfaceViewRenderer {
    /** The size of the last frame, turned as it is shown. */
    public final Size frameSize = new Size(0, 0);

    public VideoRenderer(Context context) {
        super(context);
    }

    public Size getSize() {
        return frameSize;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        super.onFrame(frame);
        // Rotated sizes are used: a 640x480 frame turned by 90 degrees gives 480 by 640.
        int width = frame.getRotatedWidth();
        int height = frame.getRotatedHeight();
        if (width != frameSize.width || height != frameSize.height) {
            frameSize.width = width;
            frameSize.height = height;
            // Frames arrive off the UI thread, so the relayout is posted there.
            if (getParent() instanceof UIRTCVideoRendererView)
                App.sActivity.runOnUiThread(new ActionRunnable(2, getParent()));
        }
    }
}
