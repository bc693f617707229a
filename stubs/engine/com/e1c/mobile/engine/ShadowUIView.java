package com.e1c.mobile.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** The engine stand-in's side of UIView: the end of each animation it is told of is recorded. */
@Implements(className = "com.e1c.mobile.UIView")
public class ShadowUIView extends ShadowViewGroup {
    @Implementation protected static void NativeOnAnimationEnd(long handle, boolean finished) { Engine.record("NativeOnAnimationEnd", handle, finished); }
}
