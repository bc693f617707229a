package com.e1c.mobile.engine;

import com.e1c.mobile.FilePicker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The engine stand-in's side of FilePicker: the picked files and the result are recorded. */
@Implements(FilePicker.class)
public class ShadowFilePicker {
    @Implementation protected static void NativeOnResult(long handle, int errorCode) { Engine.record("NativeOnResult", handle, errorCode); }
    @Implementation protected static void NativeAddPickedFile(long handle, String path) { Engine.record("NativeAddPickedFile", handle, path); }
    @Implementation protected static void NativeSetPickedDirectory(long handle, String path) { Engine.record("NativeSetPickedDirectory", handle, path); }
}
