/*
 * Animates a view's background from one ARGB color to another. On each frame every channel is
 * interpolated linearly and the blend is written to the view. seekTo stores a handle. attach then
 * restores the manager's saved background color, reports the end to native code with the result
 * flag, and clears the handle, so each nonzero handle is reported once.
 */
package com.e1c.mobile;

import android.graphics.Color;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

public final class BackgroundColorAnimation extends Animation implements AnimationController {

    public final int fromColor;
    /**
     * Holds the last blended color. It starts as fromColor and is updated on every frame.
     */
    public int currentColor;
    public final int toColor;
    public final IView view;
    /**
     * Set by seekTo. A nonzero value means an end notification to native code is still owed.
     */
    public long handle;

    public BackgroundColorAnimation(int fromColor, int toColor, IView view) {
        super();
        this.fromColor = fromColor;
        this.currentColor = fromColor;
        this.toColor = toColor;
        this.view = view;
        // With fill-before off, the start color is not applied before the animation's start time.
        setFillBefore(false);
    }

    @Override
    public final void applyTransformation(float interpolatedTime, Transformation t) {

        // Alpha uses an unsigned shift, so 0xFF000000 yields 255 rather than a negative value. The
        // other channels are masked to 0..255.
        int startA = fromColor >>> 24;
        int startR = fromColor >> 16 & 0xFF;
        int startG = fromColor >> 8 & 0xFF;
        int startB = fromColor & 0xFF;
        int endA = toColor >>> 24;
        int endR = toColor >> 16 & 0xFF;
        int endG = toColor >> 8 & 0xFF;
        int endB = toColor & 0xFF;

        // Each channel moves linearly and is truncated by the int cast, e.g. red going from 0 to
        // 255 at time 0.5 gives (int) 127.5 = 127.
        currentColor = Color.argb(
            (int) (startA + (endA - startA) * interpolatedTime),
            (int) (startR + (endR - startR) * interpolatedTime),
            (int) (startG + (endG - startG) * interpolatedTime),
            (int) (startB + (endB - startB) * interpolatedTime)
        );
        view.setBackgroundColor(currentColor);
    }

    @Override
    public final void seekTo(long time) {
        handle = time;
    }

    @Override
    public final void attach(AnimationSet manager, boolean result) {
        // A zero handle means nothing is pending, so repeated calls do nothing.
        if (handle != 0) {
            manager.view.setBackgroundColor(manager.savedBackgroundColor);
            UIView.NativeOnAnimationEnd(handle, result);
            handle = 0;
        }
    }

    @Override
    public final boolean isRunning() {
        return true;
    }

    @Override
    public final int getCount() {
        return 2;
    }

    @Override
    public final boolean willChangeTransformationMatrix() {
        return false;
    }

    @Override
    public final boolean willChangeBounds() {
        return true;
    }
}
