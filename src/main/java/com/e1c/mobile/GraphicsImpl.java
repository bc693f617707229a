/*
 * Pools wrapper objects around a Canvas so each draw reuses one. obtain and free both lock the
 * list.
 */
package com.e1c.mobile;

import android.graphics.Canvas;

import java.util.ArrayList;

/**
 * The canvas a view draws on, as the engine gets it for one draw (UIText.NativeOnDraw). Spent
 * ones wait in a pool for the next draw.
 */
public final class GraphicsImpl {

    /** The pool. */
    public static final ArrayList<GraphicsImpl> items = new ArrayList<>();

    public Canvas canvas;

    public static GraphicsImpl obtain(Canvas canvas) {
        GraphicsImpl g;
        synchronized (items) {
            // Takes the last pooled item; the pool has no size limit.
            g = items.isEmpty() ? new GraphicsImpl() : items.remove(items.size() - 1);
        }
        g.canvas = canvas;
        return g;
    }

    /** Back to the pool. */
    public void free() {
        // Cleared so a pooled item holds no canvas. The caller must not use the object after free.
        canvas = null;
        synchronized (items) {
            items.add(this);
        }
    }
}
