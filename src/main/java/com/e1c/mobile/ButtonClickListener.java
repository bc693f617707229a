package com.e1c.mobile;

import android.view.MenuItem;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * Handles clicks for several views, with mode choosing both the action and the type of target.
 * Mode 0 pauses playing capture video through the play button. Mode 1 releases the camera
 * controller. Mode 2 cycles the flash mode and its icon. Any other mode forwards a MenuItem tag to
 * the FloatingToolbar's item listener.
 */
public final class ButtonClickListener implements View.OnClickListener {
	
	public final int mode;
	public final Object target;
	
	public ButtonClickListener(int mode, Object target) {
		this.mode = mode;
		this.target = target;
	}

	@Override
	public void onClick(View v) {
		switch (mode) {
			case 0: {
				CaptureActivity activity = (CaptureActivity)target;
				// A tap on the playing video pauses it as the play button does.
				if (activity.isPlaying) {
					activity.onClick(activity.playButton);
				}
			}
			break;
			case 1: {
				CaptureActivity activity = (CaptureActivity)target;
				activity.cameraController.release();
				break;
			}
			case 2: {
				CaptureActivity activity = (CaptureActivity)target;
				// Cycles 0 → 1 → 2 → 0; for example, mode 2 gives (2 + 1) % 3 = 0, which is flash
				// off.
				activity.flashlightMode = (activity.flashlightMode + 1) % 3;
				// Drawable for the new flash mode
				int resId;
				switch (activity.flashlightMode) {
					case 0:
						resId = R.drawable.capture_flash_off;
						break;
					case 1:
						resId = R.drawable.capture_flash_on;
						break;
					case 2:
					default:
						resId = R.drawable.capture_flash_auto;
						break;
				}
				activity.flashButton.setImageDrawable(ContextCompat.getDrawable(activity, resId));
				activity.cameraController.setFlashMode(activity.flashlightMode);
				break;
			}
		    default:
		    	// Only views tagged with a MenuItem are forwarded, and only when the toolbar has a
		    	// listener; other clicks do nothing.
		    	if (v.getTag() instanceof MenuItem) {
		    		FloatingToolbar c = (FloatingToolbar)target;
		    		if (c.itemClickListener != null) {
		    			c.itemClickListener.onMenuItemClick((MenuItem)v.getTag());
		    		}
		    	}
		}
	}

}
