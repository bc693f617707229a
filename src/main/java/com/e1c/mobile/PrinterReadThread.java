/*
 * Runs on its own thread so the waiting caller can block on PrinterDriverZPL.lock. It polls the
 * stream every 10 ms and reads the reply one byte at a time into a fresh buffer. It publishes a
 * copy only after all bytes have arrived. Every path ends in one notify on the lock, including a
 * timeout with nothing read.
 */
package com.e1c.mobile;

/**
 * Background thread that waits for and assembles a fixed-length response from
 * the printer's input stream.
 *
 * Polls the InputStream up to a fixed timeout (10 sec). Once a full response
 * of exactly {@link #responseLength} bytes has been read, the assembled buffer
 * is stored in {@link PrinterDriverZPL#response} and the lock monitor is
 * notified. In case of any error the lock is still notified so the waiting
 * thread is never left hanging.
 */
public final class PrinterReadThread extends Thread {

    public final PrinterDriverZPL printer;
    public final int responseLength;
    public final int maxWaitTicks;

    public PrinterReadThread(PrinterDriverZPL printer) {
        this.printer = printer;
        // The reply is always exactly 80 bytes.
        this.responseLength = 80;
        // 1000 polls of 10 ms each give about 10 seconds.
        this.maxWaitTicks = 1000;
    }

    public void run() {
        byte[] buffer = new byte[this.responseLength];
        int waited = 0;
        try {
            while (this.printer.input.available() == 0 && waited < this.maxWaitTicks) {
                ++waited;
                Thread.sleep(10L);                  // ~10 sec max wait
            }
            // If nothing arrived before the timeout, response keeps its previous value and the
            // waiter is still woken.
            if (this.printer.input.available() != 0) {
                int pos = 0;
                while (true) {
                    // Bytes are read singly, so a reply arriving in pieces is assembled across
                    // reads until 80 bytes are in.
                    byte[] chunk = new byte[1];
                    // The stream ended before the whole answer: the wait ends with no answer.
                    if (this.printer.input.read(chunk, 0, 1) < 1)
                        throw new java.io.IOException("end of stream");
                    buffer[pos++] = chunk[0];
                    if (pos == this.responseLength) {
                        break;
                    }
                }
                // A clone is stored, so the published array is separate from the buffer used while
                // reading.
                this.printer.response = buffer.clone();
            }
            // notify wakes only one thread, and only one already waiting on the lock; a notify
            // sent before the waiter starts waiting is not kept.
            synchronized (PrinterDriverZPL.lock) {
                PrinterDriverZPL.lock.notify();
            }
        } catch (Exception e) {
            e.printStackTrace();
            synchronized (PrinterDriverZPL.lock) {
                PrinterDriverZPL.lock.notify();
            }
        }
    }
}
