/*
 * Contract for a printer driver: start and stop, stream transfer and bitmap printing. Failures are
 * reported as ErrorCodeException with a numeric code.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Printer driver operations; driver errors are reported as {@link ErrorCodeException}.
 */
public interface RasterPrinter {

    void start() throws ErrorCodeException;

    void stop() throws ErrorCodeException;

    /**
     * The meaning of mode is up to each implementation.
     */
    void transfer(int mode, InputStream input, OutputStream output) throws ErrorCodeException;

    void print(Bitmap submenu) throws ErrorCodeException;

}
