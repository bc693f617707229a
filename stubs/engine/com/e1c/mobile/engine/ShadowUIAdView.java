package com.e1c.mobile.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The engine stand-in's side of UIAdView: the app's lifecycle events it passes on are recorded. */
@Implements(className = "com.e1c.mobile.UIAdView")
public class ShadowUIAdView extends ShadowUIView {
    @Implementation protected static void NativeOnAppDestroy(long handle) { Engine.record("NativeOnAppDestroy", handle); }
    @Implementation protected static void NativeOnAppStart(long handle) { Engine.record("NativeOnAppStart", handle); }
    @Implementation protected static void NativeOnAppStop(long handle) { Engine.record("NativeOnAppStop", handle); }
    @Implementation protected static void NativeOnAppRotate(long handle) { Engine.record("NativeOnAppRotate", handle); }
}
