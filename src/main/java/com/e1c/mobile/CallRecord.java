/*
 * Holds the state of one tracked call and reports it through TelephonyToolsImpl.notifyCallState;
 * lastTime starts out equal to startTime.
 */
package com.e1c.mobile;

public final class CallRecord {
    public long lastTime;
    public final long startTime;
    public final String number;
    public long handle;
    public int state;
    public int retries;

    public CallRecord(TelephonyToolsImpl telephony, long handle, String number, long startTime, int state, int retries) {
        this.number = number;
        this.startTime = startTime;
        this.lastTime = startTime;
        this.state = state;
        this.retries = retries;
        this.handle = handle;
    }

    public final void report() {
        // While handle is zero, report sends nothing.
        if (handle != 0) {
            TelephonyToolsImpl.notifyCallState(handle, number, lastTime, state, retries);
        }
    }
}
