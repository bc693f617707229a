/*
 * Writes to an engine-owned file by passing each byte range straight to native code with the
 * handle. Nothing is buffered on the Java side, so flush has nothing to do.
 */
package com.e1c.mobile;

import java.io.OutputStream;

/**
 * A file of the engine, written from Java; the engine creates it and owns it.
 */
public final class NativeFileOutputStream extends OutputStream {
    public final long nativeHandle;

    public NativeFileOutputStream(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    @Override
    public void write(int b) {
        // Only the low 8 bits of b are written.
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) {
        // The array's full length is passed along with the offset and count.
        NativeWrite(nativeHandle, buffer, buffer.length, offset, count);
    }

    /** Writes reach the engine at once; nothing waits here. */
    @Override
    public void flush() {
    }

    public static native long NativeGetFileSize(long handle);

    /** Moves to the offset from the file's start. */
    public static native void NativeJump(long handle, long offset);

    /** Writes count bytes of the buffer (of that length) from the offset on. */
    public static native void NativeWrite(long handle, byte[] buffer, int length, int offset, int count);
}
