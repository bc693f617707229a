/*
 * A view animation that scales each axis linearly between its from and to values about the view's
 * pivot and records the latest factors. The scaled getTransformation overload stores the pivot
 * scale before running the normal Animation step. seekTo stores a native handle. attach then
 * restores the saved scale on the view, reports the end with the completed flag to native code,
 * and clears the handle, so each stored handle is reported once.
 */
package com.e1c.mobile;

import android.graphics.PointF;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

public final class ScaleAnimator extends Animation implements AnimationController {
    public float fromScaleX;
    public float toScaleX;
    public float fromScaleY;
    public float toScaleY;
    public long nativeHandle;
    public IView view;
    public float pivotScale;
    public static final PointF scratchPivot = new PointF();

    public float currentScaleX;
    public float currentScaleY;

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        view.getPivot(scratchPivot);
        float scaleX = 1.0f;
        // An axis whose from and to values are both 1 stays at exactly 1. Otherwise it is
        // interpolated, so from 1 to 2 at time 0.25 gives 1.25.
        if (fromScaleX != 1.0f || toScaleX != 1.0f) {
            scaleX = fromScaleX + ((toScaleX - fromScaleX) * interpolatedTime);
        }
        float scaleY = 1.0f;
        if (fromScaleY != 1.0f || toScaleY != 1.0f) {
            scaleY = fromScaleY + ((toScaleY - fromScaleY) * interpolatedTime);
        }
        // A pivot of exactly (0,0) scales about the origin. Otherwise the pivot is multiplied by
        // pivotScale, so pivot (30,10) at scale 2 scales about (60,20).
        if (scratchPivot.x != 0 || scratchPivot.y != 0) {
            t.getMatrix().setScale(scaleX, scaleY, scratchPivot.x * pivotScale,
                    scratchPivot.y * pivotScale);
        } else {
            t.getMatrix().setScale(scaleX, scaleY);
        }

        currentScaleX = scaleX;
        currentScaleY = scaleY;
    }

    @Override
    public boolean getTransformation(long currentTime, Transformation outTransformation, float scale) {
        // Set first, because the base call runs applyTransformation, which reads pivotScale.
        this.pivotScale = scale;
        return getTransformation(currentTime, outTransformation);
    }

    @Override
    public int getCount() {
        return 64;
    }

    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    public void seekTo(long setInitial) {
        this.nativeHandle = setInitial;
    }

    @Override
    public void attach(AnimationSet params, boolean completed) {
        // Zero means no pending handle, so the view is left as it is and nothing is reported.
        if (nativeHandle != 0) {
            View nativeView = (View)params.view;
            nativeView.setScaleX(params.savedScaleX);
            nativeView.setScaleY(params.savedScaleY);
            UIView.NativeOnAnimationEnd(nativeHandle, completed);
            nativeHandle = 0;
        }
    }
}
