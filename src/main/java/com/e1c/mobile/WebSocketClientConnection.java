/*
 * Bridges a Java-WebSocket client to native code: each open, text, binary, close and error event
 * is forwarded to a native method together with nativeHandle, the connection id given by the
 * native side. connect builds the client, switches off its lost-connection check, installs a TLS
 * socket for wss URLs and starts the connection, returning null if any step throws. close zeroes
 * the handle under accessLock before closing. onClose and onError read the handle under the same
 * lock, so they stop calling into native code once the connection is closed.
 */
package com.e1c.mobile;

import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.enums.ReadyState;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

class WebSocketClientConnection extends WebSocketClient
{
    public static native void NativeOnWebSocketOnOpenEvent(long conn);
    public static native void NativeOnWebSocketOnMessageEvent(long conn, String message); 
    public static native void NativeOnWebSocketOnBinaryMessageEvent(long conn, byte[] data); 
    public static native void NativeOnWebSocketClose(long conn, String message); 
    public static native void NativeOnWebSocketError(long conn, String message); 

    /**
     * Native connection id; close sets it to 0, which onClose and onError treat as having no
     * native listener.
     */
    public long nativeHandle;
    public final Object accessLock = new Object();

    public static WebSocketClientConnection connect(String url, long connectionId)
    {
        try
        {
            WebSocketClientConnection wsc = new WebSocketClientConnection(new URI(url), connectionId);
            
            wsc.terminateConnection();
        
            // For wss, the default trust manager of a fresh empty keystore is replaced by a strict
            // ChainTrustManager, which checks against the system anchors and then against the
            // crypto store certificates.
            if(url.startsWith("wss")) {
                KeyStore trStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trStore.load(null, null);
                TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagers.init(trStore);
                
                TrustManager[] managers =  trustManagers.getTrustManagers();

                for(int i=0; i<managers.length; i++) {
                    if(managers[i] instanceof X509TrustManager) {
                        managers[i] = new ChainTrustManager(null, null, true, null);
                        break;
                    }
                }

                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, managers, null);

                Socket socket = sc.getSocketFactory().createSocket();
                // Only TLS 1.1 and TLS 1.2 are enabled on the socket.
                String[] protocols = {"TLSv1.1", "TLSv1.2"};
                
                ((SSLSocket)socket).setEnabledProtocols(protocols);
                socket.setTcpNoDelay(false);
                // The socket has to be set before connect is called.
                if (wsc.getSocket() != null)
                    throw new IllegalStateException("socket has already been set");
                wsc.setSocket(socket);
            }

            // connect starts the client's own connection thread and returns without waiting; the
            // outcome arrives through onOpen or onError.
            wsc.connect();

            return wsc;

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    private WebSocketClientConnection(URI url, long connectionId)
    {
        super(url);
        this.nativeHandle = connectionId;
        Long.toHexString(this.nativeHandle);
    }

    // Turns off the lost-connection check and cancels its timer
    private void terminateConnection() {
        setConnectionLostTimeout(0);
    }

    @Override
    public final void onOpen(ServerHandshake handshake)
    {
        NativeOnWebSocketOnOpenEvent(nativeHandle);
    }
    @Override
    public final void onMessage(String message)
    {
        NativeOnWebSocketOnMessageEvent(nativeHandle, message);
    }
    @Override
    public final void onClose(int code, String reason, boolean remote)
    {
        Long.toHexString(this.nativeHandle);
        // The handle is read under accessLock, so a concurrent close cannot zero it between the
        // check and the native call.
        synchronized(accessLock)
        {
            long handle = this.nativeHandle;
            if(handle != 0)
                NativeOnWebSocketClose(handle, reason);
        }
    }

    public void close()
    {
        Long.toHexString(nativeHandle);
        synchronized(accessLock)
        {
            // Zeroing the handle first stops onClose and onError from reaching native code for
            // this closed connection.
            nativeHandle = 0;
        }
        // super.close is skipped when the client is already CLOSED.
        if (getReadyState() != ReadyState.CLOSED)
            super.close();
    }
    @Override
    public final void onError(Exception ex)
    {
        Long.toHexString(nativeHandle);
        ex.getMessage();
        synchronized(accessLock)
        {
            long handle = this.nativeHandle;
            if(handle != 0)
                NativeOnWebSocketError(handle, ex.getMessage());
        }
    }

    @Override
    public final void onMessage(ByteBuffer bytes) {
		NativeOnWebSocketOnBinaryMessageEvent(nativeHandle, bytes.array());
	}

    @Override
    public void send(String text)
    {
        try
        {
            super.send(text);
        }
        catch(NotYetConnectedException ex)
        {
            NativeOnWebSocketClose(nativeHandle, ex.getMessage());
        }
        catch(WebsocketNotConnectedException ex)
        {
            NativeOnWebSocketError(nativeHandle, ex.getMessage());
        }
    }

    @Override
    public void send(byte[] data)
    {
        try
        {
            super.send(data);
        }
        catch(NotYetConnectedException ex)
        {
            NativeOnWebSocketClose(nativeHandle, ex.getMessage());
        }
        catch(WebsocketNotConnectedException ex)
        {
            NativeOnWebSocketError(nativeHandle, ex.getMessage());
        }
    }
}
