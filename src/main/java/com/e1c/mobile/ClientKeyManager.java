/*
 * Supplies client certificates for TLS by wrapping a standard key manager. The constructor loads a
 * key store from given bytes, or copies the key entries out of CryptoStore's store, builds the
 * delegate from it and indexes the store's private key entries by alias. When a client alias is
 * needed, entries whose leaf key algorithm and issuers fit the request are offered to native code,
 * which picks one. An empty answer, or no candidates, leaves the choice to the delegate. Server
 * aliases, chains and private keys are looked up through the delegate only.
 */
package com.e1c.mobile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

public final class ClientKeyManager extends X509ExtendedKeyManager {
	/**
	 * Built over the same store as privateEntries, so aliases picked from those entries resolve
	 * here to keys and chains; null when the factory offers no X509KeyManager.
	 */
	public X509KeyManager delegate;
	public KeyStore keyStore;
	/**
	 * Maps alias to KeyStore.PrivateKeyEntry for each private key entry of the loaded store that
	 * could be read; empty when no store was loaded.
	 */
	public final Hashtable privateEntries;
	/**
	 * Supplies the native handle passed along when native code chooses a certificate.
	 */
	public final SslCacheEntry config;

	/**
	 * Returns the aliases whose leaf certificate key algorithm equals one of keyTypes and, when
	 * issuers is non-empty, whose chain holds an X509 certificate issued by one of them; with null
	 * or empty issuers only the algorithm is checked. Returns null when nothing matches, when
	 * keyTypes or the entries are empty, or after any exception, which is printed.
	 */
	public final String[] filterAliases(String[] keyTypes, Principal[] issuers) {
		String[] ret = null;
		if (keyTypes == null || keyTypes.length == 0 || privateEntries.isEmpty())
			return ret;
		try {
			boolean filterIssuers = issuers == null || issuers.length == 0;
			List _issuers = filterIssuers ? null : Arrays.asList(issuers); 
			ArrayList<String> filtered = new ArrayList<String>();
			for (Enumeration it = privateEntries.keys(); it.hasMoreElements();) {
				String alias = (String) it.nextElement();
				KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) privateEntries.get(alias);
				Certificate[] chain = entry.getCertificateChain();
				String algo = chain[0].getPublicKey().getAlgorithm();
				
				for (String keyType : keyTypes) {
					// A key type listed twice matches twice, so the alias is then added once per
					// match.
					if (algo.equals(keyType)) {
						if (filterIssuers) filtered.add(alias);
						else for (Certificate cert : chain) {
							if (!(cert instanceof X509Certificate))
								continue;
							if (_issuers.contains(((X509Certificate) cert).getIssuerX500Principal())) {
								filtered.add(alias);
								// One certificate from a listed issuer is enough; the rest of this
								// chain is not scanned.
								break;
							}
						}
					}
				}
			}
			
			if (!filtered.isEmpty()) {
				ret = new String[filtered.size()];
				return filtered.toArray(ret);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Sends the DER encoding of each alias's leaf certificate to native code and maps the returned
	 * index back to its alias. -2 yields "", and any other out-of-range value yields null.
	 * Certificates that fail to encode are left out of the list.
	 */
	public final String chooseNativeAlias(String[] aliases) {
		ArrayList<byte[]> arr_encoded = new ArrayList<byte[]>();
		ArrayList<String> encodedAliases = new ArrayList<String>();
		for (String alias : aliases) {
			// Aliases come from filterAliases, so each one is a key of privateEntries.
			KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) privateEntries.get(alias);
			Certificate[] chain = entry.getCertificateChain();
			Certificate main = chain[0];
			try {
				arr_encoded.add(main.getEncoded());
				encodedAliases.add(alias);
			} catch(CertificateEncodingException e) {
			}
		}

		
		if (!arr_encoded.isEmpty()) {
			byte[][] encoded = new byte[arr_encoded.size()][];
			encoded = arr_encoded.toArray(encoded);
			int selected = HTTPConnectionImpl.NativeChooseClientCertificate(config.activeNative, encoded);
			// The index refers to the encoded list, which can be shorter than aliases: with
			// aliases a, b, c and b failing to encode, index 1 returns c.
			if (selected >= 0 && selected < encoded.length)
				return encodedAliases.get(selected);
			else if (selected == -2)
				return "";
		}
		return null;
	}
	
	@Override
	public final String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket)
	{		
		if (!privateEntries.isEmpty()) {
			String[] filtered = filterAliases(keyTypes, issuers);
			if (filtered != null && filtered.length > 0) {
				String _alias = chooseNativeAlias(filtered);
				// Null from native code is returned as the final answer; only an empty string
				// falls through to the delegate.
				if (_alias == null || _alias.length() > 0)
					return _alias;
			}
		}
		
		String ret = (delegate != null) ? delegate.chooseClientAlias(keyTypes, issuers, socket) : null;
		return ret;
	}
	
	@Override
	public final String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine)
	{
		if (!privateEntries.isEmpty()) {
			String[] filtered = filterAliases(keyTypes, issuers);
			if (filtered != null && filtered.length > 0) {
				String _alias = chooseNativeAlias(filtered);
				if (_alias == null || _alias.length() > 0)
					return _alias;
			}
		}
		// Without an extended delegate the inherited method runs, which in X509ExtendedKeyManager
		// returns null.
		String _alias = (delegate != null && delegate instanceof X509ExtendedKeyManager) ? ((X509ExtendedKeyManager) delegate).chooseEngineClientAlias(keyTypes, issuers, engine) : super.chooseEngineClientAlias(keyTypes, issuers, engine);
		return _alias;
	}

	@Override
	public final String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
		String _alias = (delegate != null && delegate instanceof X509ExtendedKeyManager) ? ((X509ExtendedKeyManager) delegate).chooseEngineServerAlias(keyType, issuers, engine) : super.chooseEngineServerAlias(keyType, issuers, engine);
		return _alias;
	}
	
	@Override
	public final String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		// Server aliases, like keys and chains below, come only from the delegate; with no
		// delegate they are null.
		return delegate != null ? delegate.chooseServerAlias(keyType, issuers, socket) : null;
	}
	
	@Override
	public final X509Certificate[] getCertificateChain(String alias) {
		return delegate != null ? delegate.getCertificateChain(alias) : null;
	}
	
	@Override
	public final String[] getClientAliases(String keyType, Principal[] issuers) {
		if (!privateEntries.isEmpty()) {
			// Only the one requested type is matched; the delegate is asked just when no private
			// entry fits.
			String[] filtered = filterAliases(new String[] { keyType }, issuers);
			if (filtered != null && filtered.length > 0) {
				return filtered;
			}
		}
		return delegate != null ? delegate.getClientAliases(keyType, issuers) : null;
	}
	
	@Override
	public final PrivateKey getPrivateKey(String alias) {
		// Keys for aliases chosen from privateEntries are read back through the delegate, which
		// was initialised from the same store.
		return delegate != null ? delegate.getPrivateKey(alias) : null;
	}
	
	@Override
	public final String[] getServerAliases(String keyType, Principal[] issuers) {
		return delegate != null ? delegate.getServerAliases(keyType, issuers) : null;
	}
	
	/**
	 * Throws when the factory cannot be set up, or when the given bytes load neither as the
	 * default store type nor as PKCS12.
	 */
	public ClientKeyManager(byte[] keyStoreData, String password, boolean useSystemKeyStore, SslCacheEntry config) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
		this.config = config;
		privateEntries = new Hashtable();
		// With no data and no system store, privateEntries stays empty and delegate and keyStore
		// stay null, so every lookup answers null.
		if (keyStoreData == null && !useSystemKeyStore)
			return;

		KeyStore _keyStore = null;
		char[] pwd = null;
		if (keyStoreData != null) {
			try {
				_keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				pwd = password != null ? password.toCharArray() : null;
				_keyStore.load(new ByteArrayInputStream(keyStoreData), pwd);
			}
			catch(Exception ex) {
				// Any failure with the default type retries the same bytes as PKCS12; a second
				// failure propagates to the caller.
				_keyStore = KeyStore.getInstance("PKCS12");
				pwd = password != null ? password.toCharArray() : null;
				_keyStore.load(new ByteArrayInputStream(keyStoreData), pwd);
			}
		} else {
			// Without a CryptoStore store, _keyStore stays null and the factory below is
			// initialised without keys.
			if (CryptoStore.keyStore != null) {
				try {
					_keyStore = KeyStore.getInstance(CryptoStore.keyStore.getType());
					if (_keyStore != null) {
						// Copy only the key entries of the system store into a fresh in-memory store
						// Store keys are kept under the empty password, so the copy uses it too.
						password = "";
						KeyStore.ProtectionParameter protection = new KeyStore.PasswordProtection(password.toCharArray());
						// Loading with a null stream creates the empty store that the entries are
						// copied into.
						_keyStore.load(null, null);
						for (Enumeration it = CryptoStore.keyStore.aliases(); it.hasMoreElements(); ) {
							String alias = (String) it.nextElement();
							if (!_keyStore.containsAlias(alias) && CryptoStore.keyStore.isKeyEntry(alias)) {
								_keyStore.setEntry(alias, CryptoStore.keyStore.getEntry(alias, protection), protection);
							}
						}
						
						// A copy without any entries is treated as no store.
						if (_keyStore.size() <= 0)
							_keyStore = null;
					}
				} catch (Exception e) {
					// Any copy failure is printed and construction goes on without a store instead
					// of throwing.
					_keyStore = null;
					e.printStackTrace();
				}
			}
		}

		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// A null password becomes the empty one; with no store the factory gets no password.
		kmf.init(_keyStore, _keyStore != null ? (password != null ? password : "").toCharArray() : null);
		KeyManager[] keyManagers = kmf.getKeyManagers();
		// The first X509KeyManager the factory returns becomes the delegate.
		for (KeyManager km : keyManagers)
			if (km instanceof X509KeyManager) {
				delegate = (X509KeyManager) km;
				break;
			}
		
		if (_keyStore != null) {
			try {
				Enumeration e = _keyStore.aliases();
				while (e.hasMoreElements()) {
					String alias = (String) e.nextElement();
					try {
						// Only private key entries are indexed; trusted certificates and entries
						// that cannot be read with the password are skipped.
						if (_keyStore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
							KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) _keyStore.getEntry(alias, new KeyStore.PasswordProtection((password != null ? password : "").toCharArray()));
							privateEntries.put(alias, entry);
						}
					}
					catch (Exception ex) {
						continue;
					}
				}
			}
			catch (KeyStoreException ex) { }
		}
		
		// Assigned last, so the field stays null when no store was loaded or the copy was
		// discarded.
		keyStore = _keyStore;
	}
}
