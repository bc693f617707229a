package com.e1c.mobile.engine;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The engine stand-in's side of MultimediaToolsImpl's native methods. Each call is recorded; a
 * recording streamed to the engine goes to the handle's written bytes, and the stream it opens for
 * a recording is the handle's result "stream" (none when absent).
 */
@Implements(className = "com.e1c.mobile.MultimediaToolsImpl")
public class ShadowMedia {
    @Implementation protected static void NativeOnPlayTextComplete(long handle) { Engine.record("NativeOnPlayTextComplete", handle); }
    @Implementation protected static void NativeTtsInitialized(long handle) { Engine.record("NativeTtsInitialized", handle); }
    @Implementation protected static void NativeOnStopAudioRecording(long handle) { Engine.record("NativeOnStopAudioRecording", handle, Thread.currentThread().getName()); }
    @Implementation protected static void NativePlayAudioComplete(long handle, int seconds) { Engine.record("NativePlayAudioComplete", handle, seconds); }
    @Implementation protected static void NativeUnlockDevices(int devices) { Engine.record("NativeUnlockDevices", devices); }

    @Implementation
    protected static boolean NativeTryLockDevices(int devices, int ignored) {
        Engine.record("NativeTryLockDevices", devices);
        return (Engine.busyDevices & devices) == 0;
    }

    @Implementation
    protected static void NativeWriteAudioBuffer(long handle, byte[] buffer, int count) {
        Engine.handle(handle).written.write(buffer, 0, count);
    }

    @Implementation
    protected static OutputStream NativeOpenAudioRecordStream(long handle) {
        return (OutputStream) Engine.handle(handle).results.get("stream");
    }

    /** A file the engine opened for Java: the handle's written bytes, written where it was moved to. */
    @Implements(className = "com.e1c.mobile.NativeFileOutputStream")
    public static class FileOutput {
        @Implementation
        protected static long NativeGetFileSize(long handle) {
            return Engine.handle(handle).written.size();
        }

        @Implementation
        protected static void NativeJump(long handle, long offset) {
            Engine.handle(handle).results.put("position", (int) offset);
        }

        @Implementation
        protected static void NativeWrite(long handle, byte[] buffer, int length, int offset, int count) {
            Engine.Handle file = Engine.handle(handle);
            // whole, for a reader of the bytes
            synchronized (file.written) {
                byte[] before = file.written.toByteArray();
                int position = (Integer) file.results.getOrDefault("position", before.length);
                file.written.reset();
                file.written.write(before, 0, position);
                file.written.write(buffer, offset, count);
                if (position + count < before.length)
                    file.written.write(before, position + count, before.length - position - count);
                file.results.put("position", position + count);
            }
        }
    }
}
