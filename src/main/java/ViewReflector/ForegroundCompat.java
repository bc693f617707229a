/*
 * Puts a service in the foreground with the given notification and declares microphone use as its
 * foreground type.
 */
package ViewReflector;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/**
 * API 30: a service in the foreground for recording from the microphone.
 */
public final class ForegroundCompat {

    public static void startForeground(Service service, Notification notification) {
        service.startForeground(1879048192, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
    }
}
