/*
 * Each instance registers itself and starts a one-second poll on the main looper. Placed calls go
 * into a list shared by all instances. finishCall removes a call from that list before its end is
 * reported on the UI thread.
 */
package com.e1c.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.Vector;

/**
 * The engine's phone calls: places a call and tracks it until its call-log entry appears, then
 * reports that it ended.
 */
public class TelephonyToolsImpl {

    /**
     * Every live instance; unregisterReceivers removes one.
     */
    public static final Vector instances = new Vector();
    /** The calls placed and not yet seen in the call log. */
    public static final Vector<CallRecord> trackedCalls = new Vector<>();
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** Looks for the tracked calls in the call log, every second. */
    public final TaskRunnable poll = new TaskRunnable(0, this);

    public TelephonyToolsImpl() {
        instances.add(this);
        // The first poll runs one second after construction.
        handler.postDelayed(poll, 1000);
    }

    /** Calls the number; the call's state is reported with the handle. */
    public void makeCall(long handle, String number) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.sActivity.startActivity(intent);
        // The call is recorded after its activity starts, with the current time and two zero
        // counts.
        trackedCalls.add(new CallRecord(this, handle, number, System.currentTimeMillis(), 0, 0));
    }

    /** The call is over: it is no longer tracked and its state is reported on the UI thread. */
    public static void finishCall(CallRecord record) {
        trackedCalls.remove(record);
        // TaskRunnable kind 7 reports the ended call.
        App.sActivity.runOnUiThread(new TaskRunnable(7, record));
    }

    /** Stops tracking calls for the engine. */
    public void unregisterReceivers() {
        handler.removeCallbacks(poll);
        instances.remove(this);
    }

    public static native void notifyCallState(long handle, String number, long time, int state, int retries);
}
