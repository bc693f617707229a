/*
 * Draws text with the view's textLayout when one is set, and otherwise lets native code paint
 * through a GraphicsImpl wrapping the canvas.
 */
package com.e1c.mobile;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;

class UIText extends UIView {
    public static final Paint paint = android.os.Build.VERSION.SDK_INT == 28 ? new Paint() : null;

    public static native void NativeOnDraw(long handle, GraphicsImpl g, int w, int h);

    public UIText() {
    }

    public static IView create(long handle) {
        final UIText p = new UIText();
        // draw through a software layer on API 28
        if (android.os.Build.VERSION.SDK_INT == 28) {
            p.setWillNotCacheDrawing(false);
            p.setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
        }
        p.nativeHandle = handle;
        return p;
    }

    @Override
    public final void onDraw(Canvas c) {
        if (textLayout != null) {
            // The content area excludes the inset on each side: a view 100 pixels wide with inset
            // 4 draws in 92.
            textLayout.draw2(c, getWidth() - inset * 2, getHeight() - inset * 2, contentMode, textFlags, inset);
        }
        else {
            GraphicsImpl g = GraphicsImpl.obtain(c);
            NativeOnDraw(nativeHandle, g, getWidth(), getHeight());
            // Released right after the native draw, pairing with obtain.
            g.free();
        }
    }
}
