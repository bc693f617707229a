/*
 * Launches App from a launcher intent and then runs the main looper in 10 ms steps until
 * NativeAppInit has been logged, failing after ten seconds.
 */
package com.e1c.mobile.engine;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.e1c.mobile.App;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the program as Android does, in a new process: the launcher intent creates App (the
 * application, E1cApplication, is already made by the host), then the main thread runs until the
 * start is over.
 */
public final class Launcher {

    private Launcher() { }

    /** Creates App from the launcher intent and shows it; the engine is not started yet. */
    public static ActivityController<App> launch() {
        App.sActivity = null;
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(pkg, App.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return Robolectric.buildActivity(App.class, intent).setup();
    }

    /**
     * Runs the main thread's tasks until the condition holds; false if it didn't in time. The
     * time is counted in real pauses of 10 ms: the host's clock stands still meanwhile.
     */
    public static boolean runUntil(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        for (long waited = 0; !done.getAsBoolean(); waited += 10) {
            if (waited > timeoutMillis)
                return false;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** Launches App and waits until the engine has started. */
    public static ActivityController<App> start() throws InterruptedException {
        ActivityController<App> app = launch();
        if (!awaitStartup())
            throw new AssertionError("the engine did not start");
        return app;
    }

    /** Waits for App's start: the engine initialised. */
    public static boolean awaitStartup() throws InterruptedException {
        return runUntil(() -> Engine.last("NativeAppInit") != null, 10000);
    }
}
