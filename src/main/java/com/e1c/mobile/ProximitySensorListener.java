/*
 * Passes proximity sensor readings to native code as a near/far flag and ignores other sensor
 * types and accuracy changes.
 */
package com.e1c.mobile;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public final class ProximitySensorListener implements SensorEventListener
{
	@Override
	public void onSensorChanged(SensorEvent event) 
	{
		Sensor sensor = event.sensor;
		if (sensor.getType() == Sensor.TYPE_PROXIMITY)
		{
			// Only a reading of exactly 0 counts as near.
			boolean nearObject = event.values[0] == 0;
			App.NativeOnProximityStateChanged(nearObject);
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{ 
	}
}
