/*
 * Resets a TiledFrameSender's connection and gives its tile cache fresh metadata, then, only if
 * the sender's sizeX is non-zero, clears it and sends a six-byte frame carrying the command.
 */
package com.e1c.mobile;

import java.nio.ByteBuffer;

public final class ShortCommandTask implements Runnable {

    public final TiledFrameSender owner;
    public final short command;

    public ShortCommandTask(final TiledFrameSender owner, final short command) {
        this.owner = owner;
        this.command = command;
    }

    @Override
    public final void run() {
        ChannelBuffer buf = new ChannelBuffer();
        owner.tileCache.meta = buf;
        owner.connection.reset();
        int sizeX = owner.sizeX;
        if (sizeX != 0) {
            // Clearing sizeX first means a repeated run sends no frame until sizeX is set again.
            owner.sizeX = 0;
            // Six-byte frame: two header words followed by the command
            ByteBuffer sync = ByteBuffer.allocateDirect(6);
            sync.putShort((short) 7169);
            sync.putShort((short) 4097);
            sync.putShort(command);
            owner.sendBuffer(sync);
        }
    }
}
