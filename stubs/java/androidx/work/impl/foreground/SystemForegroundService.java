package androidx.work.impl.foreground;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for WorkManager's foreground service, which the app does not include: a service that
 * binds to nothing.
 */
public class SystemForegroundService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
