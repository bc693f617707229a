/*
 * Builds X509 trust decisions from two managers. platformTrust comes from the system default trust
 * anchors. customTrust is built from a fresh in-memory keystore filled with the supplied
 * certificates or, when no local list is given, with the entries of CryptoStore.keyStore. The
 * constructor fills both fields once; the check methods then consult platformTrust first and fall
 * back to customTrust when the platform manager rejects the chain. An optional caller keystore
 * receives copies of the same certificates as a side effect.
 */
package com.e1c.mobile;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that checks certificates with the system's trust manager first
 * and, if that fails, with a trust manager built from the added certificates.
 */
public final class ChainTrustManager implements X509TrustManager {

    /**
     * Set only when strict is true and localCerts is null; otherwise it stays null and checks go
     * straight to customTrust.
     */
    public X509TrustManager platformTrust;
    /**
     * Its trust anchors are exactly the entries of the local keystore built in the constructor; it
     * is set only in strict mode.
     */
    public X509TrustManager customTrust;
    public final boolean strict;

    /**
     * Initializes the trust manager.
     * @param mergedCerts Certificates to trust
     * @param localCerts List of trusted certificates; if null, the system and
     *                   crypto store certificates are used instead
     * @param sslStrict true if server certificates should be checked
     * @param keyStore If not null, the certificates are also added to this keystore
     */
    public ChainTrustManager(
            final byte[][] mergedCerts,
            final byte[][] localCerts,
            final boolean sslStrict,
            KeyStore keyStore) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
    {
        strict = sslStrict;
        // With strict mode off and no keystore to fill, nothing is built and both managers stay
        // null.
        if(sslStrict || keyStore != null)
        {
            int localCount = 0;
            KeyStore localStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream initializes an empty keystore, which must be done before
            // entries can be set.
            localStore.load(null, null);

            if(mergedCerts != null)
            {
                int i = 0;
                for(byte[] certData: mergedCerts)
                {
                    X509Certificate crt = CryptoStore.parseCertificate(certData, localStore.getProvider());
                    // Merged certificates get the aliases a0 to a(n-1) in input order.
                    localStore.setCertificateEntry("a"+i, crt);
                    // Failures while copying into the caller's keystore are ignored, so they never
                    // stop the local store from being filled.
                    if(keyStore != null)
                        try { keyStore.setCertificateEntry("a"+i, crt); } catch (Throwable ex) {}
                    i++;
                }
                localCount = i;
            }
            // Add all local certificates if they are present
            if(localCerts != null)
            {
                for(byte[] certData: localCerts)
                {
                    X509Certificate crt = CryptoStore.parseCertificate(certData, localStore.getProvider());
                    // Local certificates continue the numbering from localCount, so aliases never
                    // collide: 2 merged and 3 local certificates give a0 and a1, then a2, a3 and
                    // a4.
                    localStore.setCertificateEntry("a"+localCount, crt);
                    if(keyStore != null)
                        try { keyStore.setCertificateEntry("a"+localCount, crt); } catch (Throwable ex) {}
                    localCount++;
                }
            }
            else
            {
                // Get the default implementation of a trust manager
                if(strict)
                {
                    // Initializing the factory with a null keystore yields the system default
                    // anchors; the first X509 manager found is kept.
                    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    factory.init((KeyStore)null);
                    TrustManager[] tmers = factory.getTrustManagers();
                    for (TrustManager t : tmers) {
                        if (t instanceof X509TrustManager) {
                            platformTrust = (X509TrustManager) t;
                            break;
                        }
                    }
                }

                // Add the certificates of the crypto store
                if(CryptoStore.keyStore != null)
                {
                    try {
                        Enumeration<String> alEnum = CryptoStore.keyStore.aliases();
                        while(alEnum.hasMoreElements()) {
                            String al = alEnum.nextElement();
                            Certificate cert = CryptoStore.keyStore.getCertificate(al);
                            if(cert != null)
                            {
                                // Entries keep their crypto store alias, so an alias that matches
                                // an existing local entry replaces it in the local store.
                                localStore.setCertificateEntry(al, cert);
                                // The caller's keystore receives a crypto store certificate only
                                // when the alias is still free, so entries added earlier under the
                                // same alias are kept.
                                if(keyStore != null && !keyStore.containsAlias(al))
                                    keyStore.setCertificateEntry(al, cert);
                            }
                        }
                    } catch (KeyStoreException e) {
                        // A keystore error stops the copy at that point but is only printed, so
                        // construction continues with whatever was copied.
                        e.printStackTrace();
                    }
                }
            }
            
            if(strict)
            {
                // create the default trust manager from the local store
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // customTrust trusts exactly what localStore holds at this point.
                factory.init(localStore);
                
                // find the x509 manager in the list of all managers
                TrustManager[] tmers = factory.getTrustManagers();
                for (TrustManager t : tmers) {
                    if (t instanceof X509TrustManager) {
                        customTrust = (X509TrustManager) t;
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates,
            String s) throws java.security.cert.CertificateException {
        // Client chains are tried against the platform manager first; its rejection is swallowed,
        // and the custom manager then gives the final verdict and throws if it also rejects.
        if(platformTrust != null)
        {
            // try to check with the default platform manager
            try {
                platformTrust.checkClientTrusted(x509Certificates, s);
                return;
            } catch (java.security.cert.CertificateException ex) {
                // try with the next manager
            }
        }
        if(customTrust != null)
            customTrust.checkClientTrusted(x509Certificates, s);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates,
            String s) throws java.security.cert.CertificateException {
        // In strict mode the platform manager gets the first try; if it is absent or rejects the
        // chain, customTrust decides and its CertificateException reaches the caller.
        if(strict)
        {
            if(platformTrust != null)
            {
                // try to check with the default platform manager
                try {
                    platformTrust.checkServerTrusted(x509Certificates, s);
                    return;
                } catch (java.security.cert.CertificateException ex) {
                    // try the next manager
                }
            }
            customTrust.checkServerTrusted(x509Certificates, s);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns the platform issuers followed by the custom ones: 150 platform and 2 custom
        // issuers give a 152-entry array with the custom issuers at indexes 150 and 151.
        if(platformTrust != null)
        {
            X509Certificate[] prefix =  platformTrust.getAcceptedIssuers();
            X509Certificate[] appended = customTrust.getAcceptedIssuers();
            X509Certificate[] result = new X509Certificate[prefix.length + appended.length];
            System.arraycopy(prefix, 0, result, 0, prefix.length);
            System.arraycopy(appended, 0, result, prefix.length, appended.length);
            return result;
        }
        else if (customTrust != null)
            return customTrust.getAcceptedIssuers();
        else
            return null;
    }
}
