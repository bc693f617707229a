package com.e1c.mobile.videocalls;

/**
 * Width, height, frame rate and flip flag of a video frame, all zero or false until set.
 */
public final class FrameFormat {
    public int width;
    public int height;
    public int fps;
    public boolean flipped;

    public FrameFormat() {
        width = 0;
        height = 0;
        fps = 0;
        flipped = false;
    }
};
