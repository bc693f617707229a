/*
 * Bridges bindService to a typed callback: once the binder arrives, the bound service instance is
 * passed to the subclass's apply.
 */
package com.e1c.mobile.videocalls;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * What to do with a call's foreground service once it is bound.
 */
public abstract class ServiceAction implements ServiceConnection {

    public abstract void apply(VoIPForegroundService service);

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Only usable with services that return a VoIPForegroundService.LocalBinder; any other
        // binder type throws ClassCastException here.
        apply(((VoIPForegroundService.LocalBinder) binder).service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
