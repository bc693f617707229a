/*
 * Bound service whose onBind returns a ServiceBinder built around the service, so
 * MultimediaToolsImpl can put it in the foreground while recording.
 */
package com.e1c.mobile;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps a sound recording alive in the background: MultimediaToolsImpl binds it and puts it in the
 * foreground while the app is paused.
 */
public class AudioForegroundService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }
}
