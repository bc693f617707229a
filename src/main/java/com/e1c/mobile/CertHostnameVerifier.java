/*
 * Hostname verifier that returns true for every host without looking at the session.
 */
package com.e1c.mobile;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Accepts every host name: used only when server certificates are not checked either.
 */
public final class CertHostnameVerifier implements HostnameVerifier {

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return true;
    }
}
