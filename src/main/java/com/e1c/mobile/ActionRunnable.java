/*
 * Runs one of three UI actions chosen by type. Type 0 flips a RecordTimerTask's blink flag and
 * tints the capture activity's record button. Type 1 calls notifyNativeStop. Any other type lays
 * out a renderer view.
 */
package com.e1c.mobile;

public final class ActionRunnable implements Runnable
{
	public final int type;
	public final Object param;

	public ActionRunnable (int type_, Object param_)
	{
		type = type_;
		param = param_;
	}

	@Override
	public void run()
	{
		switch (type)
		{
		case 0:
			{
				RecordTimerTask recordTimerTask = (RecordTimerTask) param;
				// The tint is chosen from the value before the flip, so successive runs alternate
				// between the two colors.
				boolean blinkOn = recordTimerTask.blinkOn;
				recordTimerTask.blinkOn = !blinkOn;

				CaptureActivity activity = recordTimerTask.activity;

				// change the color of the image
				activity.recordButton.setColorFilter(blinkOn ? 0xffa62720 : 0xfffd3b31);
				activity.recordButton.postInvalidate();
			}
			break;
		case 1:
			((MultimediaToolsImpl) param).notifyNativeStop();
			break;
		default:
			((UIRTCVideoRendererView) param).layoutRenderer();
			break;
		}
	}
}
