/*
 * Unboxes the incoming Boolean into slot 0 of a shared one-element array, then signals the gate so
 * a waiting thread can read the result.
 */
package com.e1c.mobile;

import java.util.function.Consumer;

public final class BooleanResultConsumer implements Consumer {
    public final PauseGate callback;
    public final boolean[] result;

    public BooleanResultConsumer(boolean[] result, PauseGate callback) {
        this.result = result;
        this.callback = callback;
    }

    @Override
    public final void accept(Object input) {
        result[0] = (Boolean) input;
        callback.signal();
    }
}
