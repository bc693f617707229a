/*
 * Dialog button listener that cancels the given CancellationSignal, then reports result kind 1
 * with a null reason to the biometric callback.
 */
package com.e1c.mobile;

import android.content.DialogInterface;
import android.os.CancellationSignal;

public final class CancelOnClickListener implements DialogInterface.OnClickListener {
    public final CancellationSignal signal;
    public final BiometricCallback callback;

    public CancelOnClickListener(CancellationSignal signal, BiometricCallback callback) {
        this.signal = signal;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The signal is cancelled before the callback runs, so the operation is stopped before its
        // result is reported.
        signal.cancel();
        callback.onResult(1, null);
    }

}
