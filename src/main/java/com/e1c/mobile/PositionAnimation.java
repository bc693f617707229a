/*
 * Animation that moves an IView between two points. Each frame interpolates from the start point
 * to the end point with the current progress and pushes the position to the view. A handle set
 * through seekTo ties the run to a native animation. attach reports the end to native code once
 * and clears the handle, so later calls do nothing.
 */
package com.e1c.mobile;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

public final class PositionAnimation extends Animation implements AnimationController {

    /**
     * Zero means no native animation is waiting for an end report.
     */
    public long nativeHandle;
    public IView view;
    public float fromX;
    public float fromY;
    public float toX;
    public float toY;
    public float currentX;
    public float currentY;

    /**
     * Called on every animation frame with the current interpolated progress {@code value}.
     * Interpolates the position between the start ({@code fromX}/{@code fromY}) and end
     * ({@code toX}/{@code toY}) coordinates, stores the result in {@code currentX}/{@code currentY}
     * and pushes the new position to the target view immediately.
     */
    public void applyTransformation(float value, Transformation transformation) {
        // Interpolate the horizontal position between fromX and toX
        this.currentX = SharedHelpers.interpolate(this.toX, this.fromX, value, this.fromX);
        // Interpolate the vertical position between fromY and toY
        this.currentY = SharedHelpers.interpolate(this.toY, this.fromY, value, this.fromY);
        this.view.setPosition(this.currentX, this.currentY);
    }

    public void seekTo(long nativeId) {
        this.nativeHandle = nativeId;
    }

    /**
     * Before reporting, the overlay's view is snapped to the overlay's stored position. The
     * finished flag goes to native code unchanged, and the handle is then zeroed so the end is
     * reported at most once.
     */
    public void attach(AnimationSet overlay, boolean finished) {
        if (this.nativeHandle != 0L) {
            overlay.view.setPosition(overlay.positionX, overlay.positionY);
            UIView.NativeOnAnimationEnd(this.nativeHandle, finished);
            this.nativeHandle = 0L;
        }
    }

    @Override
    public boolean willChangeTransformationMatrix() {
        // Only the view's position changes, never the transformation matrix.
        return false;
    }

    public boolean isRunning() {
        // Always false here, whatever the animation's actual state.
        return false;
    }

    public int getCount() {
        // A fixed value of 16.
        return 16;
    }

    public PositionAnimation() {
    }
}
