/*
 * Runs one socket operation on its own thread. Read and write exchange data through socket.ioLock:
 * the result is left in its count, and whoever waits on the lock is notified.
 */
package com.e1c.mobile;

import java.io.IOException;

/**
 * Does one operation of SimpleSSLSocket off the caller's thread: 0 close, 1 read, 2 write.
 */
public final class SocketThread extends Thread {
    public final SimpleSSLSocket socket;
    public final int operation;

    public SocketThread(SimpleSSLSocket socket, int operation) {
        this.socket = socket;
        this.operation = operation;
    }

    @Override
    public void run() {
        if (operation == 0) {
            try {
                // A failed close is ignored, and the streams are dropped either way.
                if (socket.socket != null)
                    socket.socket.close();
            } catch (IOException ignored) {
            }
            socket.input = null;
            socket.output = null;
            return;
        }
        synchronized (socket.ioLock) {
            try {
                if (operation == 1) {
                    // count goes in as the byte limit and comes back as the number of bytes read,
                    // or -1 at the end of the stream.
                    socket.ioLock.count = socket.input.read(socket.ioLock.data, 0, socket.ioLock.count);
                } else {
                    socket.output.write(socket.ioLock.data, 0, socket.ioLock.count);
                    socket.output.flush();
                }
            } catch (IOException e) {
                // Any I/O failure also reports -1 to the waiting side.
                socket.ioLock.count = -1;
            }
            socket.ioLock.notify();
        }
    }
}
