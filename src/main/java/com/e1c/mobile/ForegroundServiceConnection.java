/*
 * Stores the bound service in tools.recordingService while the binding lasts, and clears it when
 * the connection drops.
 */
package com.e1c.mobile;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The binding of MultimediaToolsImpl to AudioForegroundService (kind 2).
 */
public final class ForegroundServiceConnection implements ServiceConnection {
    public final MultimediaToolsImpl tools;
    public final int kind;

    public ForegroundServiceConnection(MultimediaToolsImpl tools, int kind) {
        this.tools = tools;
        this.kind = kind;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast expects the binder to be the service's own ServiceBinder, as in a same-process
        // binding.
        tools.recordingService = ((ServiceBinder) binder).service;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        tools.recordingService = null;
    }
}
