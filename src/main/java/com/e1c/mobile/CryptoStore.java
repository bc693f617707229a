/*
 * Keeps certificates and private keys in one process-wide KeyStore of the platform default type,
 * persisted as the file crypto.store in the app data directory. loadStore opens that file once and
 * caches the store in keyStore; create returns an instance only when loading worked, and instance
 * methods then work on the shared store, most of them keeping only aliases that start with
 * aliasPrefix. Entries are named prefix, colon, then the lowercase hex SHA-1 of the encoded
 * certificate. Each change sets the shared dirty flag and clears
 * HTTPConnectionImpl.sslContextCache, and save writes the file only when dirty. PKCS#12 containers
 * are opened through loadEntry for import and removal.
 */
package com.e1c.mobile;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

class CryptoStore {
    /**
     * Aliases beginning with this prefix are the ones most lookups return; aliasFor puts it in
     * front of every alias it builds.
     */
    public final String aliasPrefix;
    /**
     * Null until loadStore succeeds. Instance methods use it without a null check, which is sound
     * because create hands out instances only after it is set.
     */
    public static KeyStore keyStore;
    /**
     * Set by every successful import or delete. save clears it after any write attempt, including
     * a failed one.
     */
    public static boolean dirty;

    private CryptoStore(String aliasPrefix) {
        this.aliasPrefix = aliasPrefix;
    }

    /**
     * Opens a PKCS#12 blob and returns the entry of the first alias that holds a key, read with the
     * container's password, or null when no alias holds one.
     */
    public static KeyStore.Entry loadEntry(byte[] container, String password)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException {
        ByteArrayInputStream baos = new ByteArrayInputStream(container);
        KeyStore store = KeyStore.getInstance("PKCS12");
        // The same password unlocks the container and, below, its key entry.
        store.load(baos, password.toCharArray());
        for (Enumeration<String> aliasEnumeration = store.aliases(); aliasEnumeration.hasMoreElements(); ) {
            String currentAlias = aliasEnumeration.nextElement();
            // Certificate-only aliases are skipped; the first key alias in enumeration order wins.
            if (store.isKeyEntry(currentAlias))
                return store.getEntry(currentAlias, new KeyStore.PasswordProtection(password.toCharArray()));
        }
        return null;
    }

    /**
     * Loads the store at most once: later calls return the cached store and ignore password. When
     * loading fails, the error is printed, keyStore stays null, and the next call tries again.
     */
    public static KeyStore loadStore(String password) {
        if (keyStore == null) {
            try {
                KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
                loadKeyStoreFile(store, password);
                // The store is cached only after a successful load, so a half-loaded store is
                // never kept.
                keyStore = store;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return keyStore;
    }

    public static CryptoStore create(String aliasPrefix, String password) {
        // Returns null when the store cannot be loaded.
        return loadStore(password) != null ? new CryptoStore(aliasPrefix) : null;
    }

    /**
     * Uses the given provider's X.509 factory when it has one and falls back to the default
     * factory otherwise. Errors from the default factory or from parsing reach the caller.
     */
    public static X509Certificate parseCertificate(byte[] certificateBytes, Provider crypto)
            throws CertificateException {
        InputStream certificateStream = null;
        try {
            CertificateFactory factory = null;
            if (crypto != null) {
                try {
                    factory = CertificateFactory.getInstance("X.509", crypto);
                } catch (CertificateException ignored) {
                }
            }
            if (factory == null)
                factory = CertificateFactory.getInstance("X.509");
            certificateStream = new ByteArrayInputStream(certificateBytes);
            return (X509Certificate) factory.generateCertificate(certificateStream);
        } finally {
            if (certificateStream != null)
                try { certificateStream.close(); } catch (IOException ignored) { }
        }
    }

    /**
     * Loads store from crypto.store with password, or initialises it empty when the file does not
     * exist.
     */
    public static void loadKeyStoreFile(KeyStore store, String password) throws IOException, NoSuchAlgorithmException, CertificateException {
        File securityFolder = new File(Utils.getDataDirectory(), "crypto.store");
        FileInputStream in = null;
        try {
            if (securityFolder.exists()) {
                in = new FileInputStream(securityFolder);
                try {
                    store.load(in, password.toCharArray());
                } catch (EOFException e) {
                    // An empty store file is treated as a new store
                    store.load(null, null);
                }
            } else {
                store.load(null, null);
            }
        } finally {
            if (in != null)
                try { in.close(); } catch (IOException ignored) { }
        }
    }

    /**
     * Emits two lowercase hex digits per byte, high nibble first; for example {0x0A, 0xFF} becomes
     * "0aff".
     */
    public static String toHex(byte[] bytes)
    {
        char[] data = new char[] {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
        StringBuilder hex = new StringBuilder(2*bytes.length);
        for (byte value : bytes) {
            // Masking with 0xF0 before the shift removes the sign extension of negative bytes,
            // keeping the index within 0 to 15.
            hex.append(data[(value&0xF0)>>4]);
            hex.append(data[value&0x0F]);
        }
        return hex.toString();
    }

    /**
     * Writes the cached store only when something changed since the last save. An empty store
     * deletes the file instead, so the next load starts a new empty store. Errors are printed, not
     * thrown.
     */
    public static void save(String password) {
        if (dirty && keyStore != null) {
            File securityFolder = new File(Utils.getDataDirectory(), "crypto.store");
            FileOutputStream out = null;
            try {
                if (keyStore.size() > 0) {
                    if (!securityFolder.exists())
                        securityFolder.createNewFile();
                    out = new FileOutputStream(securityFolder);
                    keyStore.store(out, password.toCharArray());
                } else {
                    securityFolder.delete();
                }
            } catch (KeyStoreException | IOException | CertificateException | NoSuchAlgorithmException e) {
                e.printStackTrace();
            } finally {
                if (out != null)
                    try { out.close(); } catch (IOException ignored) { }
            }
            // This runs even after a failed write, so the write is not retried until the next
            // change.
            dirty = false;
        }
    }

    /**
     * Checks signatureBytes against data, or against password when data is null, using the public
     * key of the given certificate. The algorithm name is hash + "WITH" + cipher; "SHA256" and
     * "RSA" give "SHA256WITHRSA". Any exception, such as a bad certificate or an unknown
     * algorithm, yields false.
     */
    public static boolean vs(String hashingAlgorithm, String encryptionAlgorithm,
            byte[] certificateBytes, byte[] password, byte[] data, byte[] signatureBytes,
            CryptoProvider currentCrypto)
    {
        try {
            Provider crypto = null;
            if (currentCrypto != null)
                crypto = currentCrypto.provider;

            X509Certificate certificate = parseCertificate(certificateBytes, crypto);

            Signature signature;
            String deviceAlgorithm = hashingAlgorithm + "WITH" + encryptionAlgorithm;
            if (crypto != null) {
                // With a provider, the algorithm must exist in that provider; unlike
                // parseCertificate, there is no fallback to the default provider.
                signature = Signature.getInstance(deviceAlgorithm, crypto);
            } else {
                signature = Signature.getInstance(deviceAlgorithm);
            }
            signature.initVerify(certificate.getPublicKey());
            signature.update(data != null ? data : password);
            return signature.verify(signatureBytes);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Alias is the prefix followed by the SHA-1 of the encoded certificate
    public final String aliasFor(byte[] certificate) throws NoSuchAlgorithmException {
        String alias = aliasPrefix;
        MessageDigest md5 = MessageDigest.getInstance("SHA-1");
        md5.update(certificate);
        // With prefix "app", the result is "app:" followed by the 40 hex digits of the 20-byte
        // digest.
        return alias + ":" + toHex(md5.digest());
    }

    /**
     * Hashes thumbprint with SHA-1, so it matches the alias of an entry whose encoded certificate
     * equals thumbprint. Returns a Signature initialised for signing with that entry's private
     * key, or null when nothing matches or the algorithm is unknown.
     */
    public Signature createSignatureByCertificate(byte[] thumbprint,
            String signatureAlgorithm, CryptoProvider currentCrypto)
                    throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        MessageDigest md5 = MessageDigest.getInstance("SHA-1");
        md5.update(thumbprint);
        String alias = toHex(md5.digest());

        Signature signature = null;

        Enumeration<String> aliasEnumeration = keyStore.aliases();
        PrivateKey key = null;
        while (aliasEnumeration.hasMoreElements()) {
            String currentAlias = aliasEnumeration.nextElement();
            // The loop stops at the first match even if that entry is certificate-only; getKey
            // then returns null and so does the method.
            if (currentAlias.startsWith(aliasPrefix) &&
                    currentAlias.endsWith(alias)) {
                key = (PrivateKey) keyStore.getKey(currentAlias, "".toCharArray());
                break;
            }
        }

        if (key != null) {
            try {
                if (currentCrypto == null || currentCrypto.provider == null) {
                    signature = Signature.getInstance(signatureAlgorithm);
                } else {
                    signature = Signature.getInstance(signatureAlgorithm, currentCrypto.provider);
                }
                // An InvalidKeyException from initSign is not caught and reaches the caller.
                signature.initSign(key);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return signature;
    }

    /**
     * Deletes the certificate-only entry when privateKeyOnly is false, or the key entry when it is
     * true. An unknown alias or an entry of the other kind returns false and changes nothing.
     */
    public boolean deleteCertificate(byte[] certificate, boolean privateKeyOnly) throws KeyStoreException, NoSuchAlgorithmException {
        try {
            String alias = aliasFor(certificate);
            if (!keyStore.containsAlias(alias))
                return false;
            if ((keyStore.isCertificateEntry(alias) && !privateKeyOnly) ||
                    (keyStore.isKeyEntry(alias) && privateKeyOnly)) {
                keyStore.deleteEntry(alias);
                dirty = true;
                // Every change to the store also clears HTTPConnectionImpl.sslContextCache.
                HTTPConnectionImpl.sslContextCache.clear();
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            // Errors are printed, then rethrown unchanged.
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Opens the container, builds the alias from the certificate of its first key entry, and
     * removes the key entry stored under that alias. Returns false when the container holds no key
     * or the store has no key entry there.
     */
    public boolean deleteCryptoKeysContainer(byte[] container, String password)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException {
        try {
            KeyStore.Entry entry = loadEntry(container, password);
            if (entry != null) {
                // If the key entry is not a private key entry, this cast throws; the error is
                // printed and rethrown.
                KeyStore.PrivateKeyEntry pke = (KeyStore.PrivateKeyEntry) entry;
                Certificate certificate = pke.getCertificate();
                byte[] certificateData = certificate.getEncoded();

                String alias = aliasFor(certificateData);
                if (keyStore.containsAlias(alias) && keyStore.isKeyEntry(alias)) {
                    keyStore.deleteEntry(alias);
                    dirty = true;
                    HTTPConnectionImpl.sslContextCache.clear();
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns the encoded certificate of every key entry, regardless of prefix. The matching
     * aliases are stored as an ArrayList in aliasesList[0] in the same order, for getKeyByAlias.
     * Any error is printed and yields null.
     */
    public byte[][] findAllWithPrivateKey(Object[] aliasesList)
    {
        try {
            Enumeration<String> aliases = keyStore.aliases();
            ArrayList<byte[]> output = new ArrayList<byte[]>();
            ArrayList<String> resultAliases = new ArrayList<>();

            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (keyStore.isKeyEntry(alias)) {
                    X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
                    byte[] certRaw = cert.getEncoded();
                    output.add(certRaw);
                    resultAliases.add(alias);
                }
            }
            aliasesList[0] = resultAliases;

            return output.toArray(new byte[output.size()][]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Collects own certificates whose serial equals serialNumber. When issuer is non-empty, the
     * issuer DN must also contain it as a substring.
     */
    public byte[][] findBySerialNumber(byte[] serialNumber, String issuer) {
        boolean checkIssuer = issuer != null && !issuer.isEmpty();
        try {
            // The bytes are read as a signed big-endian number: {0x01, 0x00} is 256 but {0xFF} is
            // -1, so a serial with its top bit set needs a leading zero byte. An empty array
            // throws NumberFormatException, which is not caught here.
            BigInteger searchSerial = new BigInteger(serialNumber);
            Enumeration<String> aliases = keyStore.aliases();
            ArrayList<byte[]> output = new ArrayList<byte[]>();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (alias.startsWith(aliasPrefix)) {
                    X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
                    if (cert != null && cert.getSerialNumber().equals(searchSerial)) {
                        if (!checkIssuer || cert.getIssuerDN().getName().contains(issuer))
                            output.add(cert.getEncoded());
                    }
                }
            }
            return output.toArray(new byte[output.size()][]);
        } catch (KeyStoreException | CertificateEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns own certificates whose subject DN contains subject as a case-sensitive substring; an
     * empty subject matches all of them.
     */
    public byte[][] findBySubject(String subject) {
        try {
            Enumeration<String> aliases = keyStore.aliases();
            ArrayList<byte[]> output = new ArrayList<byte[]>();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (alias.startsWith(aliasPrefix)) {
                    X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
                    if (cert != null && cert.getSubjectDN().getName().contains(subject))
                        output.add(cert.getEncoded());
                }
            }
            return output.toArray(new byte[output.size()][]);
        } catch (KeyStoreException | CertificateEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public byte[] findByThumbprint(byte[] thumbprint) {
        try {
            // Unlike createSignatureByCertificate, the thumbprint is hex-encoded as given, not
            // hashed, so it must already be the SHA-1 digest. The first own alias ending with it
            // wins.
            String alias = toHex(thumbprint);
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String currentAlias = aliases.nextElement();
                if (currentAlias.startsWith(aliasPrefix) &&
                    currentAlias.endsWith(alias)) {
                    return keyStore.getCertificate(currentAlias).getEncoded();
                }
            }
        } catch (KeyStoreException | CertificateEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns own certificates as pairs in one flat array, with the encoding at an even index and
     * its marker right after it; two certificates give four elements.
     */
    public byte[][] getCertificates() {
        try {
            Enumeration<String> aliases = keyStore.aliases();
            ArrayList<byte[]> output = new ArrayList<>();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (alias.startsWith(aliasPrefix)) {
                    Certificate cert = keyStore.getCertificate(alias);
                    if (cert != null) {
                        // Each certificate is followed by a marker: empty array if it has a private key, null otherwise
                        output.add(cert.getEncoded());
                        output.add(keyStore.isKeyEntry(alias) ? new byte[0] : null);
                    }
                }
            }
            return output.toArray(new byte[output.size()][]);
        } catch (KeyStoreException | CertificateEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * aliasesList must be the array filled by findAllWithPrivateKey. An index outside that list
     * throws, because the lookup happens outside the try. Key read failures are printed and give
     * null.
     */
    public Object getKeyByAlias(Object[] aliasesList, int index)
    {
        PrivateKey key = null;
        ArrayList<String> list = (ArrayList<String>)aliasesList[0];
        String alias = list.get(index);
        try {
            key = (PrivateKey) keyStore.getKey(alias, "".toCharArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return key;
    }

    /**
     * Adds a certificate-only entry under the alias from aliasFor. Returns false and changes
     * nothing when the alias already exists, whether it holds a certificate or a key.
     */
    public boolean importCertificate(byte[] certificate) throws KeyStoreException, NoSuchAlgorithmException, CertificateException {
        try {
            // Parsing comes first, so malformed bytes throw before anything is stored.
            X509Certificate x509 = parseCertificate(certificate, keyStore.getProvider());
            String alias = aliasFor(certificate);
            if (!keyStore.containsAlias(alias))
            {
                keyStore.setCertificateEntry(alias, x509);
                dirty = true;
                HTTPConnectionImpl.sslContextCache.clear();
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Copies the container's first key entry into the store under its certificate's alias,
     * protected by pwd rather than by the container password. createSignatureByCertificate and
     * getKeyByAlias read keys with an empty password. A container without a key, or an alias
     * already present, returns false with no change.
     */
    public boolean importCryptoKeysContainer(byte[] container, String password, char[] pwd)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException {
        try {
            KeyStore.Entry entry = loadEntry(container, password);
            if (entry != null) {
                KeyStore.PrivateKeyEntry pke = (KeyStore.PrivateKeyEntry) entry;
                Certificate x509 = pke.getCertificate();
                byte[] certificateData = x509.getEncoded();

                String alias = aliasFor(certificateData);

                if (!keyStore.containsAlias(alias)) {
                    KeyStore.PasswordProtection pp = new KeyStore.PasswordProtection(pwd);
                    keyStore.setEntry(alias, entry, pp);
                    dirty = true;
                    HTTPConnectionImpl.sslContextCache.clear();
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
}
