package com.e1c.mobile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import androidx.appcompat.widget.ActionBarOverlayLayout;

public final class AnimatorEndListener extends AnimatorListenerAdapter
{
	public AnimatorEndListener(int type, Object host)
	{
		this.type = type;
		this.host = host;
	}

	public final int type;
	public final Object host;

	@Override
	public void onAnimationCancel(Animator animation)
	{
		// Only type 2 handles cancel; the other types fall through to the adapter's empty method.
		switch (type)
		{
		case 2:
			{
				ActionBarOverlayLayout host = (ActionBarOverlayLayout) this.host;
				host.currentActionBarTopAnimator = null;
				host.animatingForFling = false;
			}
			break;
		default:
			super.onAnimationCancel(animation);
			break;
		}
	}

	@Override
	public void onAnimationEnd(Animator animation)
	{
		// Animator also calls this after a cancel, so type 2 clears the animator and the fling flag a second time. Any
		// other unlisted type is treated as ActionBarOverlayLayout.
		switch (type)
		{
		case 0:
			{
				FloatingToolbar host = (FloatingToolbar) this.host;
				host.popupWindow.dismiss();
				// Type 0 also empties the container; type 1 only dismisses the popup.
				host.contentContainer.removeAllViews(); 
			}
			break;
		case 1:
			((FloatingToolbar) host).popupWindow.dismiss();
			break;
		default:
			{
				ActionBarOverlayLayout host = (ActionBarOverlayLayout) this.host;
				host.currentActionBarTopAnimator = null;
				host.animatingForFling = false;
			}
			break;
		}
	}
}
