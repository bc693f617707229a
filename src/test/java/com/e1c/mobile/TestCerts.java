/*
 * Builds an RSA key pair and an X.509 v3 certificate for the IP address 127.0.0.1. The certificate
 * is either self-signed or signed by another TestCerts, so tests can build chains of a root and
 * leaf certificates. A certificate can be exported as DER, as a PKCS#12 container holding its key
 * and chain, or as an SSLContext that presents it and trusts one given certificate. The Bouncy
 * Castle copy inside Android's internal packages builds and signs the certificate.
 */
package com.e1c.mobile;

import com.android.internal.org.bouncycastle.asn1.x500.X500Name;
import com.android.internal.org.bouncycastle.asn1.x509.BasicConstraints;
import com.android.internal.org.bouncycastle.asn1.x509.Extension;
import com.android.internal.org.bouncycastle.asn1.x509.GeneralName;
import com.android.internal.org.bouncycastle.asn1.x509.GeneralNames;
import com.android.internal.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.android.internal.org.bouncycastle.cert.X509v3CertificateBuilder;
import com.android.internal.org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** Test helper: a key pair with a certificate, made fresh for each test, and TLS set up on it. */
final class TestCerts {

    /**
     * The private key also signs every certificate that names this one as issuer.
     */
    final KeyPair keys;
    final X509Certificate certificate;

    /** A certificate for 127.0.0.1, self-signed when issuer is null, else signed by it. */
    TestCerts(String name, TestCerts issuer, boolean ca) throws Exception {
        // A fresh 2048-bit key is made for every certificate, so each construction takes
        // noticeable time.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        // The issuer name is copied from the issuer certificate's subject, so a verifier can link
        // this certificate to it.
        X500Name subject = new X500Name("CN=" + name);
        // valid from 1970 to 2100: the sandbox's clock and the TLS stack's clock differ
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(issuer == null ? subject : new X500Name(issuer.certificate.getSubjectX500Principal().getName()),
                new BigInteger(64, new SecureRandom()), new Date(0), new Date(4102444800000L), subject, SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()));
        // Basic constraints are marked critical, and the ca flag decides whether this certificate
        // may sign others.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        // The IP address entry lets hostname checks pass for connections to 127.0.0.1.
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        // The certificate is signed with its own private key when self-signed and with the
        // issuer's private key otherwise.
        byte[] der = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build((issuer == null ? keys : issuer.keys).getPrivate())).getEncoded();
        // Parsing the DER again through CertificateFactory gives the JDK's standard
        // X509Certificate type.
        certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    byte[] der() throws Exception {
        return certificate.getEncoded();
    }

    /** This key with its chain as a PKCS#12 container. */
    byte[] pkcs12(String password, TestCerts issuer) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        // The chain runs from this certificate to the issuer's, so issuer must not be null; a
        // self-signed certificate can pass itself.
        store.setKeyEntry("key", keys.getPrivate(), password.toCharArray(), new Certificate[] { certificate, issuer.certificate });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, password.toCharArray());
        return out.toByteArray();
    }

    /** A TLS context that shows this certificate and trusts what trusted signed. */
    SSLContext context(TestCerts issuer, TestCerts trusted) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // The key and chain go through PKCS#12 under the fixed password "pw" so the key manager
        // can load them from a KeyStore.
        keyStore.load(new ByteArrayInputStream(pkcs12("pw", issuer)), "pw".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "pw".toCharArray());
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        // Only this one certificate is trusted, so a peer is accepted only if its chain leads to
        // it.
        trustStore.setCertificateEntry("ca", trusted.certificate);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trustStore);
        SSLContext context = SSLContext.getInstance("TLS");
        // A null SecureRandom lets the TLS provider use its default source of randomness.
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }
}
