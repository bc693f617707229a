package q0;

import android.app.Notification;
import android.app.Service;

/**
 * Stand-in for WorkManager's API 31 helper: puts a service in the foreground with its type.
 */
public final class c_2 {

    public static void a(Service service, int id, Notification notification, int type) {
        service.startForeground(id, notification, type);
    }
}
