package com.e1c.mobile.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * The engine stand-in's side of CaptureActivity's native methods: the result is recorded, and the
 * engine's media tools for audio capture are the handle's result "tools".
 */
@Implements(className = "com.e1c.mobile.CaptureActivity")
public class ShadowCapture extends ShadowActivity {
    @Implementation
    protected static void NativeOnResult(long handle, String outputPath, String outputMimeType, int resultCode, String errorMessage) {
        Engine.record("NativeOnResult", handle, outputPath, outputMimeType, resultCode, errorMessage);
    }

    @Implementation
    protected static com.e1c.mobile.MultimediaToolsImpl NativeGetMultimediaToolsImpl(long handle) {
        return (com.e1c.mobile.MultimediaToolsImpl) Engine.handle(handle).results.get("tools");
    }
}
