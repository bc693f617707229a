/*
 * Opens both streams of a printer connection, connecting first if needed. It then sends the ~HS
 * query and blocks until a PrinterReadThread stores the answer in response and wakes it, or until
 * 11 seconds pass.
 */
package com.e1c.mobile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A ZPL label printer on a connection: asks for its host status and reads the answer.
 */
public final class PrinterDriverZPL {

    /** The read thread wakes the waiting driver through this monitor. */
    public static final Object lock = new Object();
    public final InputStream input;
    public final OutputStream output;
    /** The printer's last 80-byte answer. */
    public byte[] response;

    /** A printer on the connection, which is opened when it is not yet. */
    public PrinterDriverZPL(ConnectionTransport connection) throws ErrorCodeException {
        if (!connection.isConnected())
            connection.connect();
        this.input = connection.openInput();
        this.output = connection.openOutput();
    }

    /** Sends the host status query (~HS) and waits for the answer; null when none came. */
    public byte[] queryStatus() throws IOException, InterruptedException {
        // Cleared first, so a query that times out returns null rather than the previous answer.
        response = null;
        synchronized (lock) {
            output.write("~HS".getBytes(StandardCharsets.US_ASCII));
            output.flush();
            // The thread starts while lock is held, so any notify it makes under lock can only
            // come after wait has released lock.
            new PrinterReadThread(this).start();
            lock.wait(11000);
        }
        return response;
    }
}
