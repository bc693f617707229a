/*
 * Animates a view's four edges from the from-values to the to-values and writes the interpolated
 * rectangle to the view on each frame. Only edges whose start and end differ are recomputed. The
 * other edges keep whatever cur value was set beforehand, so callers must fill those cur fields.
 * attach restores the manager's saved bounds and reports the end to native code once per nonzero
 * handle.
 */
package com.e1c.mobile;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

public final class BoundsAnimation extends Animation implements AnimationController {

    public IView view;
    /**
     * Set by seekTo. A nonzero value means an end notification is still owed.
     */
    public long handle;

    public float fromLeft;
    public float fromTop;
    public float fromRight;
    public float fromBottom;
    public float toLeft;
    public float toTop;
    public float toRight;
    public float toBottom;

    public float curLeft;
    public float curTop;
    public float curRight;
    public float curBottom;

    @Override
    public final void applyTransformation(float interpolatedTime, Transformation t) {
        // Example: fromLeft 0 and toLeft 100 at time 0.25 give curLeft 25.
        if (fromLeft != toLeft) {
            curLeft = fromLeft + (toLeft - fromLeft) * interpolatedTime;
        }
        if (fromTop != toTop) {
            curTop = fromTop + (toTop - fromTop) * interpolatedTime;
        }
        if (fromRight != toRight) {
            curRight = fromRight + (toRight - fromRight) * interpolatedTime;
        }
        if (fromBottom != toBottom) {
            curBottom = fromBottom + (toBottom - fromBottom) * interpolatedTime;
        }
        // All four cur values are sent, including edges that were not recomputed.
        view.setBounds(curLeft, curTop, curRight, curBottom);
    }

    @Override
    public final void seekTo(long time) {
        handle = time;
    }

    @Override
    public final void attach(AnimationSet manager, boolean result) {
        if (handle != 0) {
            manager.view.setBounds(
                    manager.boundsLeft, manager.boundsTop, manager.boundsRight, manager.boundsBottom);
            UIView.NativeOnAnimationEnd(handle, result);
            handle = 0;
        }
    }

    @Override
    public final boolean isRunning() {
        return false;
    }

    @Override
    public final int getCount() {
        return 8;
    }

    @Override
    public final boolean willChangeTransformationMatrix() {
        return false;
    }

    /**
     * The empty body ignores fill-after requests, so the flag keeps its default.
     */
    @Override
    public final void setFillAfter(boolean fillAfter) {
    }
}
