/*
 * Animation that steps a UIView's content image through a list of frames by elapsed time instead
 * of transforming the view. It reports no matrix or bounds change, and its AnimationController
 * methods return fixed values or do nothing.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

// Frame-by-frame image animation
public final class FrameAnimation extends Animation implements AnimationController
{
	public UIView view;
	public Bitmap[] frames;
	public int[] frameTimes; // ascending
	public int currentFrame = -1; // last applied, none at first

	@Override
	public void applyTransformation(float interpolatedTime, Transformation t)
	{
		// currentFrame starts at -1, so frame 0 is shown on the first step.
		int elapsedTime = (int) (getDuration() * interpolatedTime);
		int frameIndex = 0;

		// Picks the first frame whose time is not below the elapsed time; e.g. times {100, 200} at
		// 150 ms give index 1. Past the last time the index equals frameTimes.length, so frames
		// must hold one more entry than frameTimes.
		while (frameIndex < frameTimes.length && frameTimes[frameIndex] < elapsedTime)
		{
			++frameIndex;
		}

		if (frameIndex != currentFrame)
		{
			currentFrame = frameIndex;

			Bitmap bitmap = frames[currentFrame];

			view.setContentImage(bitmap);
		}
	}

	@Override
	public void seekTo(long timeMillis)
	{
	}

	@Override
	public int getCount()
	{
		return 128;
	}

	@Override
	public boolean willChangeTransformationMatrix()
	{
		return false;
	}

	@Override
	public boolean willChangeBounds()
	{
		return false;
	}

	@Override
	public void attach(AnimationSet c, boolean removable)
	{
	}

	@Override
	public boolean isRunning()
	{
		return true;
	}
}
