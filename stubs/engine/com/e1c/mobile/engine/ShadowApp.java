/*
 * Replaces App's native methods so that they run inside the JVM and return nothing, apart from
 * NativeLoadLibs, which returns Engine.librariesLoad; a test can make library loading fail by
 * clearing that flag. NativeAppInit is the call that Launcher waits for.
 */
package com.e1c.mobile.engine;

import android.content.ClipData;
import android.os.Bundle;

import com.e1c.mobile.App;
import com.e1c.mobile.UIView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * The engine stand-in's side of App's native methods: each call is recorded in {@link Engine}.
 * At NativeAppInit the engine makes its root view and shows it.
 */
@Implements(App.class)
public class ShadowApp extends ShadowActivity {

    @Implementation
    protected static boolean NativeLoadLibs() {
        Engine.record("NativeLoadLibs");
        return Engine.librariesLoad;
    }

    @Implementation
    protected static void NativeAppInit(String parameters) {
        Engine.record("NativeAppInit", parameters);
        UIView root = (UIView) UIView.create(Engine.ROOT_VIEW);
        root.setBackgroundColor(0xFFFAFAFA);
        App.show(root);
    }

    @Implementation protected static void NativeAppTerm() { Engine.record("NativeAppTerm"); }
    @Implementation protected static void NativeUnLoadLibs() { Engine.record("NativeUnLoadLibs"); }
    @Implementation protected static void NativeOnBack() { Engine.record("NativeOnBack"); }
    @Implementation protected static void NativeOnLocaleChanged() { Engine.record("NativeOnLocaleChanged"); }
    @Implementation protected static void NativeOnLowMemory() { Engine.record("NativeOnLowMemory"); }
    @Implementation protected static void NativeApplicationDestroy() { Engine.record("NativeApplicationDestroy"); }

    @Implementation
    protected static void NativeApplicationStateChanged(boolean active) {
        Engine.record("NativeApplicationStateChanged", active);
    }

    @Implementation
    protected static void NativeOnDesktopVisibleAreaChanged(int width, int height, int ime, int left, int top, int right, int bottom) {
        Engine.record("NativeOnDesktopVisibleAreaChanged", width, height, ime, left, top, right, bottom);
    }

    @Implementation
    protected static void NativeOnKeyEvent(int action, int keyCode, int meta, int unicode) {
        Engine.record("NativeOnKeyEvent", action, keyCode, meta, unicode);
    }

    @Implementation
    protected static void NativeOnOrientationChanged(int orientation) {
        Engine.record("NativeOnOrientationChanged", orientation);
    }

    @Implementation
    protected static void NativeOnPermission(long id, boolean granted) {
        Engine.record("NativeOnPermission", id, granted);
    }

    @Implementation
    protected static void NativeOnProximityStateChanged(boolean near) {
        Engine.record("NativeOnProximityStateChanged", near);
    }

    @Implementation
    protected static void NativeSetProcessResult(long callback, int resultCode) {
        Engine.record("NativeSetProcessResult", callback, resultCode);
    }

    @Implementation
    protected static void NativeOnActivityResult(long token, boolean started, int resultCode, String data, String type, String pkg, Bundle extras, ClipData clip) {
        Engine.record("NativeOnActivityResult", token, started, resultCode, data, type, pkg, extras, clip);
    }

    @Implementation
    protected static void NativeDownloadTaskComplete(long id) {
        Engine.record("NativeDownloadTaskComplete", id);
    }

    @Implementation
    protected static void NativeOnMultimediaContentChanged(int type) {
        Engine.record("NativeOnMultimediaContentChanged", type);
    }

    @Implementation
    protected static void NativeVisualPickerAddPickedFile(long callback, String uri) {
        Engine.record("NativeVisualPickerAddPickedFile", callback, uri);
    }

    @Implementation
    protected static void NativeVisualPickerOnClose(long callback, int code) {
        Engine.record("NativeVisualPickerOnClose", callback, code);
    }
}
