/*
 * Content observer whose mode selects how it reacts to a settings change. Mode 0 and any unlisted
 * mode re-read the auto-rotate setting and enable or disable the orientation listener of an App or
 * scanner CaptureActivity host. Modes 1 and 2 report multimedia content changes to App with codes
 * 0 and 2, but only while a multimedia session exists.
 */
package com.e1c.mobile;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

public final class SettingsObserver extends ContentObserver
{
	public final int mode;
	public final androidx.activity.ComponentActivity host;
	
	public SettingsObserver(androidx.activity.ComponentActivity host, Handler handler, int mode) 
	{
		super(handler);
		this.mode = mode;
		this.host = host;
	}

	@Override
	public void onChange(boolean selfChange)
	{
		switch (mode)
		{
		case 0:
			{
				App host = (App) this.host;
				if (host.orientationListener != null)
				{
					// rotation is locked when auto-rotate is off
					ContentResolver resolver = host.getContentResolver();
					// A missing setting reads as 0 and so counts as locked. The listener is
					// toggled only when the locked state actually changes.
					boolean locked = Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 0;

					if (host.rotationLocked != locked)
					{
						host.rotationLocked = locked;

						if (locked)
							host.orientationListener.disable();
						else
							host.orientationListener.enable();
					}
				}
			}
			break;

		case 1:
			if (((App) host).multimediaSession != null)
				App.onMultimediaContentChanged(0);
			break;

		case 2:
			if (((App) host).multimediaSession != null)
				App.onMultimediaContentChanged(2);
			break;

		default:
			{
				// Unlike mode 0, this branch calls the base onChange first.
				super.onChange(selfChange);
				com.google.zxing.client.android.CaptureActivity host = (com.google.zxing.client.android.CaptureActivity) this.host;
				// Same rotation-lock handling as mode 0, using the scanner screen's listener and flag.
				if (host.orientationListener != null)
				{
					// rotation is locked when auto-rotate is off
					ContentResolver resolver = host.getContentResolver();
					boolean locked = Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 0;

					if (host.rotationLocked != locked)
					{
						host.rotationLocked = locked;

						if (locked)
							host.orientationListener.disable();
						else
							host.orientationListener.enable();
					}
				}
			}
			break;

		}
	}
}
