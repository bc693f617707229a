/*
 * Binder that holds a reference to an AudioForegroundService, so whoever receives the binder can
 * reach that service object directly.
 */
package com.e1c.mobile;

import android.os.Binder;

public final class ServiceBinder extends Binder {

    public final AudioForegroundService service;

    public ServiceBinder(AudioForegroundService service) {
        this.service = service;
    }
}
