/*
 * Runs one of two background jobs chosen by mode and always returns null. Mode 0 opens a TLS
 * connection for a SimpleSSLSocket holder and stores the socket and its streams on it. Any other
 * mode is an autofocus retry for an AutoFocusManager: it sleeps for the current delay, lengthens
 * the delay, then restarts focusing if it is still wanted.
 */
package com.e1c.mobile;

import android.os.AsyncTask;

import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public final class BackgroundTask extends AsyncTask {

    public final int mode;
    public final Object target;

    public BackgroundTask(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    public Object doInBackground(Object[] params) {
        switch (mode) {
            case 0:
                // Any failure is printed and swallowed. Holder fields assigned before the failure
                // keep their new values, and later ones keep their old values.
                SimpleSSLSocket socketHolder = (SimpleSSLSocket) target;
                try {
                    SSLContext sslContext = SSLContext.getInstance("SSL");
                    sslContext.init(null, new TrustManager[] { new ChainTrustManager(null, null, true, null) }, null);
                    SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                    // A plain TCP connection is made first, then wrapped in TLS for the same host
                    // and port; autoClose true makes closing the SSL socket close the plain one
                    // too.
                    Socket plainSocket = new Socket(socketHolder.host, socketHolder.port);
                    socketHolder.socket = (SSLSocket) sslSocketFactory.createSocket(plainSocket, socketHolder.host, socketHolder.port, true);
                    // The handshake runs here on the background thread, so connection and
                    // certificate errors surface now instead of on the first read or write.
                    socketHolder.socket.startHandshake();
                    socketHolder.output = socketHolder.socket.getOutputStream();
                    socketHolder.input = socketHolder.socket.getInputStream();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;

            default:
                try {
                    // Example of the delay growth: 1000, 2000, 3000, 4000 ms, then it stays at
                    // 4000 because the increment is only applied below 4000.
                    Thread.sleep(((AutoFocusManager) target).retryDelayMs);
                    // Increase the poll delay by 1s on each cycle, up to 4s max.
                    if (((AutoFocusManager) target).retryDelayMs < 4000L) {
                        ((AutoFocusManager) target).retryDelayMs += 1000L;
                    }
                } catch (InterruptedException interruptedException) { }
                // Restart autofocus if it is still wanted
                synchronized (target) {
                    // The check and the restart happen under the manager's monitor, so they form
                    // one step for any code that locks the same object.
                    if (((AutoFocusManager)target).focusing) {
                        ((AutoFocusManager) target).startAutoFocus();
                    }
                }
                return null;
        }
    }
}
