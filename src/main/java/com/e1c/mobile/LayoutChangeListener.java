package com.e1c.mobile;

import android.graphics.Rect;
import android.view.View;

/**
 * Watches layout changes and, while the owner's toolbar is showing and the bounds moved, marks the
 * owner dirty and updates it. The field names are swapped: oldBounds gets the new bounds and
 * newBounds the old. Only their equality is used.
 */
public final class LayoutChangeListener implements View.OnLayoutChangeListener {
	
	public final ActionMenuPopup owner;
	public final Rect oldBounds;
	public final Rect newBounds;
	
	public LayoutChangeListener(ActionMenuPopup owner) {
		this.owner = owner;
		this.oldBounds = new Rect();
		this.newBounds = new Rect();
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right,
			int bottom, int oldLeft, int oldTop, int oldRight,
			int oldBottom) {
		final Rect oldBounds = this.oldBounds;
		oldBounds.set(left, top, right, bottom);
		final Rect newBounds = this.newBounds;
		newBounds.set(oldLeft, oldTop, oldRight, oldBottom);
		final ActionMenuPopup owner = this.owner;
		if (owner.toolbar.isShowing() && !oldBounds.equals(newBounds)) {
			owner.dirty = true;
			if (owner.toolbar.isShowing()) {
				owner.update();
			}
		}
	}
	
}
