/*
 * Creates two single-thread executors once, when the class loads, so each runs its submitted tasks
 * one at a time in submission order.
 */
package com.e1c.mobile;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class ExecutorHolder {

    public static final ExecutorService workerExecutor;

    public static final ExecutorService callbackExecutor;

    static {
        workerExecutor = Executors.newSingleThreadExecutor();
        callbackExecutor = Executors.newSingleThreadExecutor();
    }
}
