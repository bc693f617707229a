package androidx.work.impl.foreground;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for WorkManager's foreground service, which the app does not include: a service that
 * binds to nothing, with the helpers that put a service in the foreground with its type.
 */
public class SystemForegroundService extends Service {

    /**
     * Unlike WorkManager's service, this one handles no start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** The API 29 helper. */
    public static final class Api29Impl {

        public static void startForeground(Service service, int id, Notification notification, int type) {
            service.startForeground(id, notification, type);
        }
    }

    /** The API 31 helper. */
    public static final class Api31Impl {

        public static void startForeground(Service service, int id, Notification notification, int type) {
            service.startForeground(id, notification, type);
        }
    }
}
