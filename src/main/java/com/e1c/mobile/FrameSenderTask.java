/*
 * Removing the sender from its listener's sessions list stops later frames from being handed to
 * it.
 */
package com.e1c.mobile;

/**
 * Kind 1: a closed session's sender takes no more frames.
 */
public final class FrameSenderTask implements Runnable {
    public final TiledFrameSender handler;
    public final int kind;

    public FrameSenderTask(TiledFrameSender handler, int kind) {
        this.handler = handler;
        this.kind = kind;
    }

    @Override
    public void run() {
        handler.listener.sessions.remove(handler);
    }
}
