/*
 * Each instance watches one activity through application lifecycle callbacks; when that activity
 * stops, it cancels and clears every registration and then unregisters itself, so later stops are
 * ignored.
 */
package tasks;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play services' activity-scoped listeners: once the activity stops, its registered
 * listeners are no longer called.
 */
public class LifecycleHelper implements Application.ActivityLifecycleCallbacks {

    private final Activity activity;
    private final List<ListenerRegistration> registrations = new ArrayList<>();

    private LifecycleHelper(Activity activity) {
        this.activity = activity;
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    public static LifecycleHelper of(Activity activity) {
        return new LifecycleHelper(activity);
    }

    public synchronized void register(ListenerRegistration registration) {
        registrations.add(registration);
    }

    @Override
    public void onActivityStopped(Activity stopped) {
        if (stopped != activity)
            return;
        synchronized (this) {
            for (ListenerRegistration registration : registrations)
                registration.cancel();
            registrations.clear();
        }
        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
    }

    @Override public void onActivityCreated(Activity a, Bundle state) { }
    @Override public void onActivityStarted(Activity a) { }
    @Override public void onActivityResumed(Activity a) { }
    @Override public void onActivityPaused(Activity a) { }
    @Override public void onActivitySaveInstanceState(Activity a, Bundle state) { }
    @Override public void onActivityDestroyed(Activity a) { }
}
