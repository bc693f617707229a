package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.e1c.mobile.engine.Engine;
import com.e1c.mobile.engine.Launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    TestCerts ca, server, client;

    @Before
    public void start() throws Exception {
        Engine.reset();
        Launcher.start().get();
        ca = new TestCerts("Test CA", null, true);
        server = new TestCerts("127.0.0.1", ca, false);
        client = new TestCerts("Client", ca, false);
    }

    @Test
    public void httpsTrustsTheGivenRootAndSendsTheClientCertificateTheEngineChose() throws Exception {
        SSLServerSocket https = listen();
        https.setNeedClientAuth(true);
        Thread serve = new Thread(() -> {
            while (!https.isClosed()) {
                try (Socket peer = https.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream()));
                    while (!in.readLine().isEmpty()) { }
                    peer.getOutputStream().write("HTTP/1.1 204 None\r\nConnection: close\r\n\r\n".getBytes());
                } catch (Exception ignored) {
                }
            }
        });
        serve.start();
        try {
            String url = "https://127.0.0.1:" + https.getLocalPort() + "/";
            Engine.handle(31).results.put("certificate", 0);
            HTTPConnectionImpl.create(31, url, "GET").sendRequest(client.pkcs12("secret", ca), "secret", false, true, new byte[][] { ca.der() }, null);
            assertEquals(Arrays.asList(31L, 204), Engine.last("NativeResultStatus").args);
            assertArrayEquals(client.der(), ((byte[][]) Engine.last("NativeChooseClientCertificate").args.get(1))[0]);

            // the platform roots alone don't know the test root
            HTTPConnectionImpl.create(32, url, "GET").sendRequest(client.pkcs12("secret", ca), "secret", false, true, null, null);
            assertEquals(32L, Engine.last("NativeError").args.get(0));
            assertEquals(0x3C, Engine.last("NativeError").args.get(2));
        } finally {
            https.close();
        }
    }

    @Test
    public void theCryptoStoreKeepsCertificatesAndKeysAndSigns() throws Exception {
        CryptoStore store = CryptoStore.create("user", "store");
        assertTrue(store.importCertificate(ca.der()));
        assertFalse(store.importCertificate(ca.der()));
        assertTrue(store.importCryptoKeysContainer(client.pkcs12("secret", ca), "secret", "".toCharArray()));

        // the store hands back its own encoding of a certificate: they are compared by key
        assertEquals(ca.keys.getPublic(), key(store.findBySubject("Test CA")[0]));
        assertEquals(client.keys.getPublic(), key(store.findBySerialNumber(client.certificate.getSerialNumber().toByteArray(), "Test CA")[0]));
        assertArrayEquals(ca.der(), store.findByThumbprint(MessageDigest.getInstance("SHA-1").digest(ca.der())));
        Object[] aliases = new Object[1];
        byte[][] withKeys = store.findAllWithPrivateKey(aliases);
        int mine = indexOf(withKeys, client);
        assertTrue(store.getKeyByAlias(aliases, mine) instanceof PrivateKey);

        Signature signer = store.createSignatureByCertificate(client.der(), "SHA256withRSA", null);
        signer.update("data".getBytes());
        byte[] signature = signer.sign();
        assertTrue(CryptoStore.vs("SHA256", "RSA", client.der(), null, "data".getBytes(), signature, null));
        assertFalse(CryptoStore.vs("SHA256", "RSA", client.der(), null, "other".getBytes(), signature, null));

        File file = new File(Utils.getDataDirectory(), "crypto.store");
        CryptoStore.save("store");
        assertTrue(file.isFile());
        assertTrue(store.deleteCryptoKeysContainer(client.pkcs12("secret", ca), "secret"));
        assertTrue(store.deleteCertificate(ca.der(), false));
        assertEquals(-1, indexOf(store.getCertificates(), ca));
    }

    SSLServerSocket listen() throws Exception {
        return (SSLServerSocket) server.context(ca, ca).getServerSocketFactory().createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    }

    static PublicKey key(byte[] certificate) throws Exception {
        return CryptoStore.parseCertificate(certificate, null).getPublicKey();
    }

    static int indexOf(byte[][] all, TestCerts one) throws Exception {
        for (int i = 0; i < all.length; i++)
            if (all[i] != null && all[i].length > 0 && key(all[i]).equals(one.keys.getPublic()))
                return i;
        return -1;
    }

    @Test
    public void aChainToAStoredRootIsValidAndABrokenOneIsNot() throws Exception {
        CryptoStore store = CryptoStore.create("user", "store");
        store.importCertificate(ca.der());
        CertChainValidator validator = new CertChainValidator("store");
        assertEquals(0, validator.validateChain(new X509Certificate[] { server.certificate, ca.certificate }, true, false, true));

        TestCerts stranger = new TestCerts("Stranger", null, true);
        TestCerts forged = new TestCerts("127.0.0.1", stranger, false);
        assertNotEquals(0, validator.validateChain(new X509Certificate[] { forged.certificate, ca.certificate }, true, false, true));
        store.deleteCertificate(ca.der(), false);
    }

    @Test
    public void theBlockingTlsSocketTalksToATrustedServer() throws Exception {
        CryptoStore store = CryptoStore.create("user", "store");
        store.importCertificate(ca.der());
        SSLServerSocket listener = listen();
        Thread echo = new Thread(() -> {
            try (Socket peer = listener.accept()) {
                InputStream in = peer.getInputStream();
                byte[] data = new byte[4];
                int n = in.read(data);
                peer.getOutputStream().write(data, 0, n);
                in.read();
            } catch (Exception ignored) {
            }
        });
        echo.start();
        try {
            SimpleSSLSocket socket = new SimpleSSLSocket();
            assertTrue(socket.Connect("127.0.0.1", listener.getLocalPort()));
            assertEquals(4, socket.SendBytes("ping".getBytes(), 4));
            byte[] answer = new byte[4];
            assertEquals(4, socket.ReadBytes(answer, 4));
            assertEquals("ping", new String(answer));
            socket.Disconnect();
            echo.join(5000);
            assertFalse(echo.isAlive());
        } finally {
            listener.close();
            store.deleteCertificate(ca.der(), false);
        }
    }
}
