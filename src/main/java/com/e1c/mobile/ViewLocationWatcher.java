/*
 * Pre-draw hook that keeps a FloatingActionMode placed over its anchor. Before each frame it reads
 * the anchor's screen position and visible rectangle. It calls updatePosition only when either
 * value differs from what was saved after the last update.
 */
package com.e1c.mobile;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.Arrays;

public final class ViewLocationWatcher implements ViewTreeObserver.OnPreDrawListener
{
	public ViewLocationWatcher(FloatingActionMode mode_)
	{
		mode = mode_;
	}

	public final FloatingActionMode mode;

	@Override
	public boolean onPreDraw()
	{
		FloatingActionMode mode = this.mode;

		final View anchor = mode.anchorView;
		anchor.getLocationOnScreen(mode.screenLocation);

		final View root = anchor.getRootView();
		root.getLocationOnScreen(mode.childOffset);

		Rect contentInsets = mode.contentInsets;

		anchor.getGlobalVisibleRect(contentInsets);
		// The visible rectangle is shifted by the root view's screen offset before it is compared
		// with the saved one.
		contentInsets.offset(mode.childOffset[0], mode.childOffset[1]);

		int[] tmpLocation = mode.tmpLocation;
		Rect visibleInsets = mode.visibleInsets;
		if (!Arrays.equals(mode.screenLocation, tmpLocation) || !contentInsets.equals(visibleInsets))
		{
			mode.updatePosition();

			tmpLocation[0] = mode.screenLocation[0];
			tmpLocation[1] = mode.screenLocation[1];

			visibleInsets.set(contentInsets);
		}

		// Returning true lets the frame draw whether or not the position changed.
		return true;
	}
}
