/*
 * Timer task that, on each tick, posts a blink action to the capture activity's UI thread; that
 * action flips blinkOn and retints the record button.
 */
package com.e1c.mobile;

import java.util.TimerTask;

public final class RecordTimerTask extends TimerTask
{
	public RecordTimerTask(CaptureActivity activity)
	{
		this.activity = activity;
	}

	public final CaptureActivity activity;
	public boolean blinkOn;

	@Override
	public void run()
	{
		ActionRunnable blinkAction = new ActionRunnable(0, this);
		activity.runOnUiThread(blinkAction);
	}
}
