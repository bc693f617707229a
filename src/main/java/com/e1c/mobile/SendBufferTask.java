/*
 * Builds a six-byte request of three shorts, the last of which is the stream number, and hands it
 * to the owner's sendBuffer.
 */
package com.e1c.mobile;

import java.nio.ByteBuffer;

/**
 * The viewer asks for the shared screen: command 0x1000 with the stream number, the counterpart
 * of ShortCommandTask's close (0x1001), which is sent only once a stream was asked for.
 */
public final class SendBufferTask implements Runnable {
    public final TiledFrameSender owner;
    public final ChannelBuffer header;
    public final short stream;

    public SendBufferTask(TiledFrameSender owner, ChannelBuffer header, short stream) {
        this.owner = owner;
        this.header = header;
        this.stream = stream;
    }

    @Override
    public void run() {
        // The three putShort calls fill the six bytes exactly, in ByteBuffer's default big-endian
        // order.
        ByteBuffer request = ByteBuffer.allocateDirect(6);
        request.putShort((short) 0x1C01);
        request.putShort((short) 0x1000);
        request.putShort(stream);
        owner.sendBuffer(request);
        owner.sizeX = stream;
    }
}
