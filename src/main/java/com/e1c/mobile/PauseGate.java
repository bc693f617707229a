/*
 * Gate whose armed state is the public signaled field, which code outside these methods must set.
 * await() blocks once while it is armed; signal() disarms it and wakes one waiter. Both methods
 * lock the gate's own monitor.
 */
package com.e1c.mobile;

/**
 * A one-shot gate used to pause and resume a thread.
 *
 * Usage pattern:
 * - While {@link #signaled} is set, {@code await()} blocks until another
 *   thread calls {@code signal()}, which clears the flag and wakes the waiter.
 *
 * When the gate is not armed, {@code await()} passes through immediately
 * without releasing the monitor, so uncontested calls are cheap.
 */
public final class PauseGate {

    /** {@code true} while the gate is armed, i.e. the next await() call will block. */
    public boolean signaled;

    /**
     * If the gate is armed, blocks the calling thread until it is woken,
     * then clears the flag before returning.
     */
    public synchronized void await() {
        // There is a single wait, not a loop: any wakeup, including a spurious one, ends the pause
        // and disarms the gate.
        if (signaled) {
            try {
                wait();
            }
            catch (InterruptedException interrupted) {
                // the caller goes on, and its thread keeps the interrupt
                Thread.currentThread().interrupt();
            }
            // Cleared even after an interrupt, so the gate is disarmed whichever way the wait
            // ended.
            signaled = false;
        }
    }

    /** Disarms the gate and wakes a waiting thread, if the gate is armed. */
    public synchronized void signal() {
        // On an unarmed gate this does nothing, so a signal sent before the gate is armed is not
        // remembered.
        if (signaled) {
            signaled = false;
            notify();
        }
    }
}
