/*
 * Looks up a named JCA provider once, when constructed; a name that is not installed also leaves
 * provider null.
 */
package com.e1c.mobile;

import java.security.Provider;
import java.security.Security;

/**
 * The security provider the engine chose for signatures; null means the default one.
 */
public final class CryptoProvider {
    public final Provider provider;

    public CryptoProvider(String name) {
        this.provider = name == null ? null : Security.getProvider(name);
    }
}
