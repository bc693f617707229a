/*
 * Runnable that applies a start or stop request to every sender in owner.sessions. Start only
 * marks all senders started. Stop clears started and, for each sender whose current header has a
 * nonzero frameId, sends a six-byte notice and then resets that sender's header and flags.
 */
package com.e1c.mobile;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Applies a start (mode 0) or stop (any other mode) request to all sessions of a
 * {@link TiledFrameSink}.
 */
public final class FrameBufferTask implements Runnable {

    public final int mode;
    public final TiledFrameSink owner;

    public FrameBufferTask(TiledFrameSink owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0:
                // Every session is cast to TiledFrameSender; a session of another type would throw
                // ClassCastException.
                for (MarkerInterface session : (ArrayList<MarkerInterface>) this.owner.sessions) {
                    ((TiledFrameSender) session).started = true;
                }
                return;
            default:
                for (MarkerInterface session : (ArrayList<MarkerInterface>) this.owner.sessions) {
                    TiledFrameSender marker = (TiledFrameSender) session;
                    marker.started = false;
                    short kind = marker.currentHeader.frameId;
                    // Senders with frameId 0 get no notice and keep their closed and pendingUpdate
                    // flags and their header.
                    if (kind == 0) {
                        continue;
                    }
                    // Three shorts fill the six bytes exactly, written in the buffer's default
                    // big-endian order.
                    ByteBuffer notice = ByteBuffer.allocateDirect(6);
                    notice.putShort((short) 7169);
                    notice.putShort((short) 1);
                    notice.putShort(kind);
                    marker.sendBuffer(notice);
                    marker.closed = false;
                    marker.pendingUpdate = false;
                    marker.currentHeader = new ChannelBuffer();
                }
        }
    }

}
