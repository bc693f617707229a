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

class WebSocketClientConnection extends B2.a_2
{
    public static native void NativeOnWebSocketOnOpenEvent(long conn);
    public static native void NativeOnWebSocketOnMessageEvent(long conn, String message); 
    public static native void NativeOnWebSocketOnBinaryMessageEvent(long conn, byte[] data); 
    public static native void NativeOnWebSocketClose(long conn, String message); 
    public static native void NativeOnWebSocketError(long conn, String message); 

    public long nativeHandle;
    public final Object accessLock = new Object();

    public static WebSocketClientConnection connect(String url, long connectionId)
    {
        try
        {
            WebSocketClientConnection wsc = new WebSocketClientConnection(new URI(url), connectionId);
            
            wsc.terminateConnection();
        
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
                String[] protocols = {"TLSv1.1", "TLSv1.2"};
                
                ((SSLSocket)socket).setEnabledProtocols(protocols);
                socket.setTcpNoDelay(false);
                if (wsc.i != null)
                    throw new IllegalStateException("socket has already been set");
                wsc.i = socket;
            }

            if (wsc.m != null)
                throw new IllegalStateException("WebSocketClient objects are not reuseable");
            (wsc.m = new Thread(wsc)).start();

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
        toString();
        Long.toHexString(this.nativeHandle);
    }

    // Resets the client state and cancels its timers
    private void terminateConnection() {
        this.f = 0;

        if (this.d != null || this.e != null) {
            if (this.d != null) {
                this.d.cancel();
                this.d = null;
            }

            if (this.e != null) {
                this.e.cancel();
                this.e = null;
            }
        }
    }

    @Override
    public final void g(F2.b_2 handshake)
    {
        NativeOnWebSocketOnOpenEvent(nativeHandle);
    }
    @Override
    public final void e(String message)
    {
        NativeOnWebSocketOnMessageEvent(nativeHandle, message);
    }
    @Override
    public final void c(String reason)
    {
        toString();
        Long.toHexString(this.nativeHandle);
        synchronized(accessLock)
        {
            long handle = this.nativeHandle;
            if(handle != 0)
                NativeOnWebSocketClose(handle, reason);
        }
    }

    public void close()
    {
        toString();
        Long.toHexString(nativeHandle);
        synchronized(accessLock)
        {
            nativeHandle = 0;
        }
        A2.b_2 engine = this.h;
        if (engine.g != 5 && this.m != null)
            engine.a("", 1000, false);
    }
    @Override
    public final void d(Exception ex)
    {
        toString();
        Long.toHexString(nativeHandle);
        ex.getMessage();
        NativeOnWebSocketError(nativeHandle, ex.getMessage());
    }

    @Override
    public final void f(ByteBuffer bytes) {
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
        catch(D2.e_2 ex)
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
        catch(D2.e_2 ex)
        {
            NativeOnWebSocketError(nativeHandle, ex.getMessage());
        }
    }
}
