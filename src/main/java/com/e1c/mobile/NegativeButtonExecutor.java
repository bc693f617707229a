/*
 * Posts every command to the main looper's queue, so it runs later on the main thread and never
 * inside the caller's call.
 */
package com.e1c.mobile;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Runs the biometric prompt's negative button on the main thread.
 */
public final class NegativeButtonExecutor implements Executor {
    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void execute(Runnable command) {
        handler.post(command);
    }
}
