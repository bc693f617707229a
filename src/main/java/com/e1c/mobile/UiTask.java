/*
 * Calls one of three UIThread callbacks by kind. handle must be set before the task runs, and any
 * kind above 1 counts as a work item.
 */
package com.e1c.mobile;

/**
 * Runs one engine callback for a handle: kind 0 a timer, 1 a call on the UI thread, 2 a work item.
 */
public final class UiTask implements Runnable {
    public final int kind;
    public long handle;

    public UiTask(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
        case 0:
            UIThread.onTimer(handle);
            break;
        case 1:
            UIThread.runOnSystemThread(handle);
            break;
        default:
            UIThread.onWorkItem(handle);
            break;
        }
    }
}
