/*
 * Reads an engine-owned file through native calls on its handle. position counts the bytes read so
 * far, which lets available report the size minus that count. reset moves the native file back to
 * offset 0 and zeroes the count.
 */
package com.e1c.mobile;

import java.io.InputStream;

/**
 * A file of the engine, read from Java; the engine creates it and owns it.
 */
public final class NativeFileInputStream extends InputStream {
    public final long nativeHandle;
    public long position;

    public NativeFileInputStream(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    @Override
    public int read() {
        byte[] one = new byte[1];
        // Masking with 0xFF turns a byte of 0xFF into 255, so only the end of the file returns -1.
        return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) {
        // A zero count returns 0 before any native call, as InputStream requires.
        if (count == 0)
            return 0;
        int read = NativeRead(nativeHandle, buffer, offset, count);
        // Any native result of zero or less counts as the end of the file.
        if (read <= 0)
            return -1;
        position += read;
        return read;
    }

    /** The bytes left. */
    @Override
    public int available() {
        // The result is clamped to 0..Integer.MAX_VALUE; a size of 10 with position 4 gives 6.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, NativeGetFileSize(nativeHandle) - position));
    }

    @Override
    public boolean markSupported() {
        // No mark is kept, so reset always goes back to offset 0.
        return true;
    }

    /** Back to the start of the file. */
    @Override
    public synchronized void reset() {
        NativeJump(nativeHandle, 0);
        position = 0;
    }

    public static native int NativeRead(long handle, byte[] buffer, int offset, int count);

    public static native long NativeGetFileSize(long handle);

    public static native void NativeJump(long handle, long offset);
}
