/*
 * Animation listener for a FloatingToolbar. At start it disables the handle view and shows both
 * panels. At end it posts TaskRunnable type 5 to the content container rather than acting inside
 * the callback.
 */
package com.e1c.mobile;

import android.view.View;
import android.view.animation.Animation;

public final class AnimationStateListener implements Animation.AnimationListener
{
	public final FloatingToolbar host;

	public AnimationStateListener(FloatingToolbar host)
	{
		this.host = host;
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}

	@Override
	public void onAnimationEnd(Animation animation)
	{
		host.contentContainer.post(new TaskRunnable(5, this));
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
		FloatingToolbar host = this.host;
		host.handleView.setEnabled(false);
		host.primaryPanel.setVisibility(View.VISIBLE);
		host.secondaryPanel.setVisibility(View.VISIBLE);
	}
}
