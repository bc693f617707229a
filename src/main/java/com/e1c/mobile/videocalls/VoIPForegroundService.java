/*
 * Bound-only service that returns a LocalBinder wrapping itself, so a ServiceAction can act on the
 * instance directly. When the last client unbinds, onUnbind removes any foreground notification
 * the service had posted.
 */
package com.e1c.mobile.videocalls;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * A service that a call binds to keep itself in the foreground; its binder hands the service to
 * the ServiceAction that bound it.
 */
public class VoIPForegroundService extends Service {

    /** Hands over the service. */
    public static final class LocalBinder extends Binder {
        public final VoIPForegroundService service;

        LocalBinder(VoIPForegroundService service) {
            this.service = service;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // STOP_FOREGROUND_REMOVE takes the notification down as well as leaving the foreground
        // state.
        stopForeground(STOP_FOREGROUND_REMOVE);
        // Returning false asks Android not to call onRebind when clients bind again later.
        return false;
    }
}
