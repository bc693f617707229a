/*
 * Abstraction of a byte-stream connection: connect opens it, its input and output streams are then
 * obtained from it, and isConnected reports whether it is open.
 */
package com.e1c.mobile;

import java.io.InputStream;
import java.io.OutputStream;

public interface ConnectionTransport {
    /**
     * Opens the connection.
     */
    void connect() throws ErrorCodeException;

    /**
     * Returns input stream of the connection.
     */
    InputStream openInput() throws ErrorCodeException;

    /**
     * Returns output stream of the connection.
     */
    OutputStream openOutput() throws ErrorCodeException;

    /**
     * Returns status of the connection.
     */
    boolean isConnected();
}
