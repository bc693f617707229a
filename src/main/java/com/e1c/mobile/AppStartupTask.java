/*
 * Performs app startup and wakes the waiting thread through a shared monitor when done. It makes
 * sure the shared executor exists, initializes native code, passes the launch intent to push and
 * video-call handling, and marks the starter ready. It then tries optional advertising modules by
 * reflection.
 */
package com.e1c.mobile;

import android.app.Activity;

import java.lang.reflect.Method;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class AppStartupTask implements Runnable {
    public final App app;
    public final Object wakeLatch;

    public AppStartupTask(App application, Object latch) {
        app = application;
        wakeLatch = latch;
    }

    @Override
    public final void run() {
        if (UIThread.executor == null) {
            // Pool of 15 threads, created only if no earlier run left one in place.
            UIThread.executor = new ScheduledThreadPoolExecutor(15);
        }
        App.NativeAppInit(null);
        PushNotificationService.handleIntent(app.getIntent());
        App.dispatchVideoCallIntent(app.getIntent());
        Starter.setReady(true);

        boolean adsInitialized = false;
        try {
            // Loaded by reflection, so the app runs without this module; any failure, including a
            // missing class, leaves adsInitialized false.
            Class<?> clazz = Class.forName("com.e1c.mobile.ads.google.AdvertisingManagerImpl");
            Method method = clazz.getDeclaredMethod("initialize", Activity.class);
            adsInitialized = (Boolean) method.invoke(clazz, App.sActivity);
        } catch (Throwable ignored) {
        }
        // The second provider is tried only when the first did not report success.
        if (!adsInitialized) {
            try {
                Class<?> clazz = Class.forName("com.e1c.mobile.ads.huawei.AdvertisingManagerImpl");
                Method method = clazz.getDeclaredMethod("initialize", Activity.class);
                ((Boolean) method.invoke(clazz, App.sActivity)).booleanValue();
            } catch (Throwable ignored) {
            }
        }

        // Notify comes last, after ad setup, and must lock the same latch object that the waiter
        // waits on.
        synchronized (wakeLatch) {
            wakeLatch.notify();
        }
    }
}
