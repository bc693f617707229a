/*
 * Looks up the NotificationManager by class and returns it as Object, or null when the context has
 * none.
 */
package com.e1c.mobile;

import android.app.NotificationManager;
import android.content.Context;

/**
 * System services looked up by class.
 */
public final class SystemServices {

    public static Object getNotificationService(Context context) {
        return context.getSystemService(NotificationManager.class);
    }
}
