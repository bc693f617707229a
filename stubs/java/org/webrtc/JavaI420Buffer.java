package org.webrtc;

import java.nio.ByteBuffer;

/* Stand-in for the WebRTC Android SDK (org.webrtc), which no registry here serves for a JVM: plain, in-process. */
public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width, height;
    private final ByteBuffer y, u, v;
    private int references = 1;

    private JavaI420Buffer(int width, int height) {
        this.width = width;
        this.height = height;
        int chromaWidth = (width + 1) / 2, chromaHeight = (height + 1) / 2;
        y = ByteBuffer.allocateDirect(width * height);
        u = ByteBuffer.allocateDirect(chromaWidth * chromaHeight);
        v = ByteBuffer.allocateDirect(chromaWidth * chromaHeight);
    }

    public static JavaI420Buffer allocate(int width, int height) {
        return new JavaI420Buffer(width, height);
    }

    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public ByteBuffer getDataY() { return y.duplicate(); }
    @Override public ByteBuffer getDataU() { return u.duplicate(); }
    @Override public ByteBuffer getDataV() { return v.duplicate(); }
    @Override public int getStrideY() { return width; }
    @Override public int getStrideU() { return (width + 1) / 2; }
    @Override public int getStrideV() { return (width + 1) / 2; }
    @Override public VideoFrame.I420Buffer toI420() { retain(); return this; }
    @Override public synchronized void retain() { references++; }
    /**
     * Reaching zero frees nothing here, unlike WebRTC, which runs the buffer's release callback
     * then.
     */
    @Override public synchronized void release() { references--; }
}
