/*
 * A mutable record of one TLS setup: its socket factory, an optional hostname verifier, when it
 * was last used, and the request using it now.
 */
package com.e1c.mobile;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/**
 * One cached TLS configuration of HTTPConnectionImpl.
 */
public final class SslCacheEntry {
    /** Set only when server certificates are not checked. */
    public HostnameVerifier hostnameVerifier;
    public SSLSocketFactory socketFactory;
    /** When a request last used the entry, in ms. */
    public long lastUsed;
    /** The engine's handle of the request using the entry now, for choosing a client certificate. */
    public long activeNative;
}
