/*
 * Plain holder for a frame header: frame id, width, height and dpi as shorts plus a compression
 * byte, set by the full constructor.
 */
package com.e1c.mobile;

/**
 * The header of a frame sent over the desktop data channel; a new one is all zero (frame id 0:
 * no header sent yet).
 */
public final class ChannelBuffer {
    public short frameId;
    public short width;
    public short height;
    public short dpi;
    public byte compression;

    public ChannelBuffer() {
    }

    public ChannelBuffer(short frameId, short width, short height, short dpi, byte compression) {
        this.frameId = frameId;
        this.width = width;
        this.height = height;
        this.dpi = dpi;
        this.compression = compression;
    }
}
