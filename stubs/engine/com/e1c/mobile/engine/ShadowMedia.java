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
        return true;
    }

    @Implementation
    protected static void NativeWriteAudioBuffer(long handle, byte[] buffer, int count) {
        Engine.handle(handle).written.write(buffer, 0, count);
    }

    @Implementation
    protected static OutputStream NativeOpenAudioRecordStream(long handle) {
        return (OutputStream) Engine.handle(handle).results.get("stream");
    }
}
