package com.e1c.mobile.engine;

import com.e1c.mobile.GraphicsImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The engine stand-in's side of UIText: each draw is recorded, and the engine paints the view in
 * the colour kept as the handle's result "paint", if any.
 */
@Implements(className = "com.e1c.mobile.UIText")
public class ShadowUIText extends ShadowUIView {
    @Implementation
    protected static void NativeOnDraw(long handle, GraphicsImpl g, int w, int h) {
        Engine.record("NativeOnDraw", handle, w, h);
        Object paint = Engine.handle(handle).results.get("paint");
        if (paint != null)
            g.canvas.drawColor((Integer) paint);
    }
}
