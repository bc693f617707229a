/*
 * Turns raw sensor angles into a display rotation of 0, 90, 180 or 270, stored in
 * CaptureActivity's static fields. It calls onRotationChanged only after a new value has held for
 * more than 150 ms, then records that value as initialRotation.
 */
package com.e1c.mobile;

import android.hardware.SensorManager;
import android.view.OrientationEventListener;

public final class CaptureOrientationListener extends OrientationEventListener
{
	public final CaptureActivity captureActivity;

	/**
	 * The first argument receives the rotation callbacks; the second is only the Context given to
	 * the sensor listener.
	 */
	public CaptureOrientationListener(CaptureActivity captureActivity, CaptureActivity c)
	{
		super(c, SensorManager.SENSOR_DELAY_UI);
		this.captureActivity = captureActivity;
	}

	public long lastChangeTime = 0;
	public int pendingOrientation = CaptureActivity.initialRotation;

	@Override
	public void onOrientationChanged(int orientation)
	{
		CaptureActivity c = captureActivity;

		if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN)
		{
			// round to the nearest quarter turn, counted in the opposite direction
			orientation = (405 - orientation) / 90 * 90;
			while (orientation >= 360)
				orientation -= 360;

			CaptureActivity.displayRotation = orientation;

			// Each change of the rounded value restarts the 150 ms wait. The wait is checked only
			// when a later event arrives, including unknown-orientation events.
			if (pendingOrientation != CaptureActivity.displayRotation)
			{
				pendingOrientation = CaptureActivity.displayRotation;
				lastChangeTime = System.currentTimeMillis();
			}
		}

		// apply the new rotation once it has been stable for 150 ms
		if (lastChangeTime != 0 && (System.currentTimeMillis() - lastChangeTime) > 150)
		{
			lastChangeTime = 0;

			if (CaptureActivity.initialRotation != CaptureActivity.displayRotation)
			{
				c.onRotationChanged(CaptureActivity.initialRotation, CaptureActivity.displayRotation);
				CaptureActivity.initialRotation = CaptureActivity.displayRotation;
			}
		}
	}
}
