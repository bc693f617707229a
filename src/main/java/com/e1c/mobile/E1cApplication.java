/*
 * Installs a CrashHandler as the default uncaught exception handler, then calls
 * DevicePushTokenGetter.init by reflection. Any failure there, including a missing class, is
 * ignored.
 */
package com.e1c.mobile;

import android.app.Application;

import java.lang.reflect.Method;

public class E1cApplication extends Application {

    @Override
    public final void onCreate() {
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        try {
            Class cls = Class.forName("com.e1c.mobile.rustore.DevicePushTokenGetter");
            Method method = cls.getDeclaredMethod("init", Application.class);
            method.invoke(cls, this);
        }  catch (Throwable ignored) {}
    }

}
