/*
 * Launches an intent for a result on the UI thread. The engine's token goes into the current
 * pending-result slot, and that slot number plus 10000 becomes the request code.
 */
package tasks;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.e1c.mobile.App;

/**
 * Starts another app for its result on the UI thread; the result reaches the engine with the
 * token (App.onActivityResult, request codes 10000 to 10099).
 */
public final class StartApplicationTask implements Runnable {
    public final Intent intent;
    public final long token;

    public StartApplicationTask(Intent intent, long token) {
        this.intent = intent;
        this.token = token;
    }

    @Override
    public void run() {
        App app = App.sActivity;
        int slot = app.activityResultIndex;
        try {
            app.pendingResultCallbacks[slot] = token;
            app.startActivityForResult(intent, 10000 + slot);
            // Advanced only after a successful start, wrapping to 0 past the last slot. A failed
            // start leaves the index, and so the slot, where it was.
            app.activityResultIndex = (slot + 1) % app.pendingResultCallbacks.length;
        } catch (ActivityNotFoundException e) {
            App.NativeOnActivityResult(token, false, 0, null, null, null, null, null);
        }
    }
}
