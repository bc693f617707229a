/*
 * Bridges native code to Android threads: ucall and syncHourglassOnUIThread post to the activity's
 * UI thread, dispatchTimer and dispatchWorkItem run on the shared executor, and the other static
 * methods call straight into native functions. Tasks from ucall, dispatchTimer and
 * dispatchWorkItem are UiTask objects carrying the native handle.
 */
package com.e1c.mobile;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class UIThread
{
    private static native void workItemCallback(long handle);
    private static native void NativeHourglassSync();
    private static native void PerformOnSystemThread(long handle);
    private static native void timerCallback(long handle);

    public static ScheduledThreadPoolExecutor executor;

    public static void syncHourglassOnUIThread()
    {
        if (App.sActivity != null)
            App.sActivity.runOnUiThread(new AppActionRunnable(1));
    }

    public static void syncHourglass()
    {
        NativeHourglassSync();
    }

    public static void runOnSystemThread(long handle)
    {
        PerformOnSystemThread(handle);
    }

    public static void onTimer(long handle)
    {
        timerCallback(handle);
    }

    public static void onWorkItem(long handle)
    {
        workItemCallback(handle);
    }

    /**
     * A new task per call, so calls posted before the UI thread runs keep their own handles.
     */
    public static void ucall(long handle)
    {
        // With no activity the call is dropped and its handle never reaches native code.
        if (App.sActivity != null) {
            UiTask uiTask = new UiTask(1);
            uiTask.handle = handle;
            App.sActivity.runOnUiThread(uiTask);
        }
    }

    public static void dispatchTimer(long handle, long millis)
    {
        // executor must be assigned before this or dispatchWorkItem is called; the timer fires
        // once after millis milliseconds.
        UiTask t = new UiTask(0);
        t.handle = handle;
        executor.schedule(t, millis, TimeUnit.MILLISECONDS);
    }

    public static void dispatchWorkItem(long handle)
    {
        UiTask t = new UiTask(2);
        t.handle = handle;
        executor.execute(t);
    }
}
