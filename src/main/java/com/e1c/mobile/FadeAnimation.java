/*
 * Alpha animation tied to a native handle. applyTransformation gets each frame's alpha from
 * SharedHelpers.interpolate, keeps it in currentAlpha and applies it. seekTo stores the handle.
 * attach restores the view's saved alpha, reports the end to native code and zeroes the handle.
 * Bounds and matrix are never changed, isRunning always returns true and getCount always returns
 * 1.
 */
package com.e1c.mobile;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

public final class FadeAnimation extends Animation implements AnimationController {
	public float fromAlpha;
	public float toAlpha;
	public float currentAlpha;

	// Native animation handle; reset to zero once the end has been reported.
	public long nativeHandle;

	@Override
	public void applyTransformation(float interpolatedTime, Transformation t) {
		currentAlpha = SharedHelpers.interpolate(toAlpha, fromAlpha, interpolatedTime, fromAlpha);
		t.setAlpha(currentAlpha);
	}

	@Override
	public boolean willChangeBounds() {
		return false;
	}
	
	@Override
	public boolean willChangeTransformationMatrix() {
		return false;
	}
	
	@Override
	public void seekTo(long handle) {
		this.nativeHandle = handle;
	}

	@Override
	public void attach(AnimationSet animationSet, boolean repaint) {
		// A zero handle means no handle was set or the end was already reported, so repeated
		// attach calls send the end notice only once.
		if (nativeHandle != 0) {
			((View) animationSet.view).setAlpha(animationSet.savedAlpha);
			UIView.NativeOnAnimationEnd(nativeHandle, repaint);
			nativeHandle = 0;
		}		
	}

	@Override
	public boolean isRunning() {
		return true;
	}

	@Override
	public int getCount() {
		return 1;
	}
}
