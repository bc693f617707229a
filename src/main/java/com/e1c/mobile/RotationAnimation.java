/*
 * A view animation that rotates linearly from startRotation to endRotation about the view's pivot
 * and records the latest angle in currentRotation. The scaled getTransformation overload stores
 * the pivot scale before running the normal Animation step. seekTo stores a native handle. attach
 * then restores the saved rotation on the view, tells native code the animation ended with the
 * given flag, and clears the handle, so each stored handle is reported once.
 */
package com.e1c.mobile;

import android.graphics.PointF;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

public final class RotationAnimation extends Animation implements
                                                       AnimationController {
    public float startRotation, endRotation;
    public float currentRotation;
    public float pivotScale;
    public long setInitialLongEvent;
    public IView view;
    public static final PointF scratchPivot = new PointF();

    @Override
    public void applyTransformation (float interpolatedTime, Transformation t) {
        // Example: start 0, end 90 and interpolatedTime 0.5 give 45 degrees.
        float cumulativeRotation =
                startRotation + interpolatedTime * (endRotation - startRotation);
        // The static scratchPivot is shared by all instances and overwritten on every frame.
        view.getPivot(scratchPivot);
        // A pivot of exactly (0,0) uses the plain rotate. Otherwise the pivot is multiplied by
        // pivotScale, so pivot (50,20) at scale 2 rotates about (100,40).
        if (scratchPivot.x != 0 || scratchPivot.y != 0) {
            // rotation happens around non-default pivot scaled by pivotScale
            float pivotX = scratchPivot.x * pivotScale;
            float pivotY = scratchPivot.y * pivotScale;
            t.getMatrix().setRotate(cumulativeRotation, pivotX, pivotY);
        } else {
            // rotation is around pivot at (0,0)
            t.getMatrix().setRotate(cumulativeRotation);
        }
        currentRotation = cumulativeRotation;
    }

    @Override
    public boolean getTransformation(long currentTime, Transformation outTransformation, float scale) {
        // Stored before the base call, because that call runs applyTransformation, which reads
        // pivotScale.
        this.pivotScale = scale;
        return getTransformation(currentTime, outTransformation);
    }

    @Override
    public int getCount() {
        return 32;
    }

    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    public void seekTo(long setInitial) {
        this.setInitialLongEvent = setInitial;
    }

    @Override
    public void attach(AnimationSet animationSet, boolean success) {
        // Zero means no handle is waiting, so nothing is restored or reported.
        if (setInitialLongEvent != 0) {
            View nativeView = (View)animationSet.view;
            nativeView.setRotation(animationSet.savedRotation);
            UIView.NativeOnAnimationEnd(setInitialLongEvent, success);
            setInitialLongEvent = 0;
        }
    }
}
