/*
 * Runs one HTTP request for a native object, identified by a long handle, and reports the status,
 * headers, body chunks and errors back through native callbacks. The constructor opens the
 * connection, and setters store the body, credentials, redirect count and timeout. sendRequest
 * then loops: it applies the method, timeouts and headers, adds an Authorization header, installs
 * a cached TLS socket factory, writes the body and reads the status. When a 401 or a 301/302 asks
 * for another attempt, reconnect opens a fresh connection and the loop resends. All instances
 * share one static buffer guarded by monitor, and a thread-safe SSL context cache. The
 * little-endian helpers build and parse the NTLM handshake messages.
 */
package com.e1c.mobile;

import android.os.Build;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;

public class HTTPConnectionImpl {
	/**
	 * Shared by all instances; every read into it in this class holds monitor, so only one thread
	 * copies body data through it at a time.
	 */
	public static final byte[] buffer = new byte[10000];
	public static final Object monitor = new Object();
	/**
	 * Keyed by a Base64 MD5 of the TLS settings. An entry is dropped once it has been unused for
	 * more than 1,800,000 ms (30 minutes). Requests on several threads share it, so it is
	 * synchronized, and a walk over it holds its lock.
	 */
	public static final Map sslContextCache = Collections.synchronizedMap(new HashMap());
	/**
	 * Installed only when neither trusted certificates nor certificate checking are requested; see
	 * createSslSocketFactory.
	 */
	public static final CertHostnameVerifier defaultHostnameVerifier = new CertHostnameVerifier();

	/**
	 * Callbacks into native code; each takes the handle of the native object that owns the
	 * request.
	 */
	public native static void NativeError(long nativeObject, String error, int code);
	public native static int NativeChooseClientCertificate(long nativeObject, byte[][] certs);
	public native static boolean NativeWriteResult(long nativeObject, byte[] buffer, int size);
	public native static void NativeResultStatus(long nativeObject, int status);
	public native static void NativeSetEffectiveAuth(long nativeObject, int authInt);
	public native static void NativeAddResponseHeader(long nativeObject, String header);
	public native static void NativeCalcMD4(byte[] password, byte[] hash);

	/**
	 * Returns an unsigned little-endian 16-bit value, so bytes 0x34, 0x12 give 0x1234. It throws
	 * IOException when the stream ends early, so a truncated message fails instead of producing
	 * data from -1.
	 */
	public static int readShort(ByteArrayInputStream in) throws IOException {
		int b1 = in.read();
		int b2 = in.read();
		if (b1 == -1 || b2 == -1) {
			throw new IOException();
		}
		return (b2 << 8) | b1;
	}

	/**
	 * Java evaluates left to right, so the first two bytes form the low half: bytes 01 00 02 00
	 * give 0x00020001.
	 */
	public static int readInt(ByteArrayInputStream in) throws IOException {
		return readShort(in) | (readShort(in) << 16);
	}

	/**
	 * The mask stops the low int from sign-extending; a low half of 0xFFFFFFFF would otherwise set
	 * every high bit.
	 */
	public static long readLong(ByteArrayInputStream in) throws IOException {
		return ((long)readInt(in) & 0xFFFFFFFFL) | ((long)readInt(in) << 32);
	}

	/**
	 * Writes the low byte first and uses only the low 16 bits of v.
	 */
	public static void writeShort(ByteArrayOutputStream out, int v) throws IOException {
		out.write(v & 0xFF);
		out.write((v >> 8) & 0xFF);
	}

	public static void writeInt(ByteArrayOutputStream out, int v) throws IOException {
		writeShort(out, v & 0xFFFF);
		writeShort(out, (v >> 16) & 0xFFFF);
	}

	/**
	 * Concatenates fields in little-endian order: byte arrays are copied raw, Short takes 2 bytes,
	 * Integer 4 and Long 8, and a String becomes UTF-16LE with no terminator. Any other type
	 * throws RuntimeException. Int literals autobox to Integer, so a bare 0 argument writes four
	 * zero bytes.
	 */
	public static byte[] packFields(Object... fields) {
		final ByteArrayOutputStream bin = new ByteArrayOutputStream();

		try {
			for (Object field : fields) {
				if (field instanceof byte[]) {
					bin.write((byte[])field);
				}
				else if (field instanceof Short) {
					writeShort(bin, (short)field);
				}
				else if (field instanceof Integer) {
					writeInt(bin, (int)field);
				}
				else if (field instanceof Long) {
					long val = (long)field;
					// The int casts keep 32 bits each: the first writes the low half, the second
					// the half shifted down by 32.
					writeInt(bin, (int)(val & 0xFFFFFFFF));
					writeInt(bin, (int)((val >> 32) & 0xFFFFFFFF));
				}
				else if (field instanceof String) {
					bin.write(((String)field).getBytes(StandardCharsets.UTF_16LE));
				}
				else {
					throw new RuntimeException();
				}
			}

			bin.close();
		}
		catch (IOException exc) {}

		return bin.toByteArray();
	}

	/**
	 * Passed to every native callback; sendRequest also stores it in the SSL cache entry while a
	 * request runs.
	 */
	public final long nativeHandle;
	/**
	 * Null if the constructor failed to open it, and again after sendRequest finishes; reconnect
	 * replaces it.
	 */
	public HttpURLConnection connection;
	public String requestMethod;
	/**
	 * Flat list of alternating key and value; applyRequestSettings reads it two at a time.
	 */
	public final ArrayList requestHeaders = new ArrayList(10);

	/**
	 * Milliseconds; zero or negative means 1,000,000 ms.
	 */
	public int timeout;
	/**
	 * reconnect calls reset and available on it to replay the body on a new connection.
	 */
	public InputStream bodyStream;
	/**
	 * Bit mask of permitted methods. authState holds the chosen method and stays 0 until a
	 * challenge picks one or setAuth presets it.
	 */
	public int authMethods;
	public int authState;
	public String userName, password;
	public int redirectsLeft;

	/**
	 * Failures from opening the URL, such as a malformed address, go to NativeError instead of
	 * being thrown; connection then stays null, and sendRequest and the body setters do nothing.
	 */
	public HTTPConnectionImpl(long native_, String url, String method) {
		nativeHandle = native_;

		try {
			requestMethod = method;
			openConnection(url);
		}
		catch (Exception exc) {
			handleException(exc);
		}
	}

	/**
	 * Duplicate keys are kept, and addRequestProperty later sends each one.
	 */
	public void addRequestHeader(String key, String value) {
		requestHeaders.add(key);
		requestHeaders.add(value);
	}

	/**
	 * From API 22 it removes all cookies through the callback and then flushes; older versions
	 * remove them inside a CookieSyncManager start/stop/sync sequence. Errors from the cookie
	 * manager are swallowed.
	 */
	public static void clearCookies() {
		if (Build.VERSION.SDK_INT >= 22) {
			try {
				CookieManager csm = CookieManager.getInstance();
				csm.removeAllCookies(new CookieRemovalCallback());
				csm.flush();
			}
			catch (Throwable exc) { }
		}
		else {
			CookieSyncManager csm = CookieSyncManager.createInstance(App.sActivity);
			csm.startSync();

			try {
				CookieManager cm = CookieManager.getInstance();
				cm.removeAllCookie();
				cm.removeSessionCookie();
			}
			catch (Throwable exc) { }

			csm.stopSync();
			csm.sync();
		}
	}

	/**
	 * The description falls back from the localized message to the message to toString, so the
	 * native side always receives text. The mask depends on the exception type, checked in order.
	 * SocketTimeoutException is an InterruptedIOException, so timeouts get 0x1C.
	 */
	public final void handleException(Exception exc) {
		String message = Objects.toString(exc);
		String description = exc.getLocalizedMessage();
		if (description == null)
			description = exc.getMessage();

		if (description == null)
			description = exc.toString();

		int errorMask =
			(exc instanceof InterruptedIOException) ? 0x1C :
			((exc instanceof ConnectException) || (exc instanceof UnknownHostException)) ? 0x07 :
			((exc instanceof SSLPeerUnverifiedException) || (exc instanceof SSLHandshakeException)) ? 0x3C :
			0x5A;

		NativeError(nativeHandle, description, errorMask);
	}

	/**
	 * With skipContent, the old response is read to its end and closed before the connection is
	 * dropped. It then opens a new connection and, when a body exists, rewinds it and marks the
	 * connection for output again. Method, timeouts and headers are not set here; sendRequest
	 * applies them at the top of its next loop round.
	 */
	public final void reconnect(String url, boolean skipContent) throws IOException {
		if (skipContent) {
			int responseCode = 0;
			InputStream in = null;

			try {
				responseCode = connection.getResponseCode();

				try {
					in = connection.getInputStream();
				}
				catch (IOException exc) {
					// For a 2xx response a failed input stream is ignored and nothing is drained.
					if (responseCode < 200 || responseCode >= 300) {
						in = connection.getErrorStream();
					}
				}

				if (in != null) {
					synchronized (monitor) {
						// The empty body only discards the data; the loop ends at end of stream.
						do {
						}
						while (in.read(buffer) != -1);
					}
				}
			}
			finally {
				if (in != null) {
					try {
						in.close();
					}
					catch (IOException exc) { }
				}
			}
		}

		HttpURLConnection oldConnection = connection;
		if (oldConnection != null) {
			oldConnection.disconnect();
			connection = null;
		}

		openConnection(url);

		if (bodyStream != null) {
			connection.setDoOutput(true);
			// Rewinding makes available() report the full remaining length again. The 1024-byte
			// threshold for fixed-length streaming matches setBody.
			bodyStream.reset();
			long size = bodyStream.available();
			if (size >= 1024)
				connection.setFixedLengthStreamingMode(size);
		}
	}

	/**
	 * Handles only 301 and 302. A count of 0 disables redirects, and a negative count is never
	 * decremented, so it never reaches zero. Returns true whenever a redirect was followed, so the
	 * caller sends again on the new connection.
	 */
	public final boolean handleRedirect() throws IOException {
		if (redirectsLeft != 0) {
			int responseCode = connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
				String url = connection.getHeaderField("Location");
				if (url != null && !url.isEmpty()) {
					reconnect(new URL(connection.getURL(), url).toString(), true);

					if (redirectsLeft > 0)
						redirectsLeft--;

					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Acts only on a 401 when some method is permitted. param is a one-element array shared with
	 * applyAuthHeader across loop rounds: null means no handshake message has been sent, this
	 * marks that Basic was tried, and an NtlmContext carries the parsed server challenge. Returns
	 * true when the caller should resend on the new connection.
	 */
	public final boolean handleAuthChallenge(Object[] param) throws IOException {
		if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED && authMethods != 0) {
			int authType = authState;
			boolean whoami = false;

			// whoami records that the method was chosen during this call, so the next send is the
			// first to carry its header.
			if (authType == 0) {
				whoami = true;

				List<String> authChallenges = connection.getHeaderFields().get("WWW-Authenticate");
				if (authChallenges != null) {
					for (String challenge : authChallenges) {
						// Keeps only the scheme token, so "NTLM TlRM..." becomes "NTLM".
						int pos = challenge.indexOf(' ');
						if (pos >= 0)
							challenge = challenge.substring(0, pos);

						// auth method bits usable with the Negotiate scheme
						if (challenge.equals("Negotiate")) {
							// If no bits match, authType becomes 0 and the walk moves on to the
							// next header value.
							if ((authType = (authMethods & 0x84)) != 0) {
								authState = authType;
								NativeSetEffectiveAuth(nativeHandle, authType);
								break;
							}
						}

						// auth method bits usable with the NTLM scheme
						if (challenge.equals("NTLM")) {
							if ((authType = (authMethods & 0x48)) != 0) {
								authState = authType;
								NativeSetEffectiveAuth(nativeHandle, authType);
								break;
							}
						}

						if (challenge.equals("Basic") && (authMethods & 1) != 0) {
							authState = 1;
							NativeSetEffectiveAuth(nativeHandle, 1);
							break;
						}
					}
				}
			}

			// Without a non-empty user name nothing is resent, and the 401 reaches the caller.
			if (authState != 0 && userName != null && !userName.isEmpty()) {
				if (authState == 1) {
					// The first Basic 401 triggers one resend with credentials; setting param[0]
					// to this makes a second 401 return false, so the caller gets it instead of
					// looping.
					if (whoami && param[0] == null) {
						reconnect(connection.getURL().toString(), true);
						param[0] = this;
						return true;
					}

					param[0] = this;
				}
				else {
					// Negotiate or NTLM has just been chosen, and param[0] is still null, so the
					// resend carries the NEGOTIATE message.
					if (whoami) {
						reconnect(connection.getURL().toString(), true);
						return true;
					}

					// Otherwise the 401 should hold the server's Base64 token after the scheme.
					// Values without a space are skipped. The method returns inside the loop, so
					// only the first value with a token is parsed. A malformed token throws
					// IOException.
					List<String> authChallenges = connection.getHeaderFields().get("WWW-Authenticate");
					if (authChallenges != null) {
						for (String challenge : authChallenges) {
							int pos = challenge.indexOf(' ');
							if (pos == -1)
								continue;

							challenge = challenge.substring(pos + 1);

							NtlmContext ntlm = new NtlmContext();
							ntlm.avPairs = new NtlmAvPairs();
							// Slots are indexed by AV pair id; ids 1 to 10 fit, and the switch
							// below ignores any other id.
							ntlm.avPairs.values = new Object[11];

							byte[] challengeBytes = Base64.decode(challenge, 0);
							ByteArrayInputStream in = new ByteArrayInputStream(challengeBytes);

							// "NTLMSSP\0" signature followed by the CHALLENGE message type
							if (readLong(in) != 22609615381091406L || readInt(in) != 2)
								throw new IOException();

							// Each field descriptor holds a length, a maximum length and an
							// offset. The bounds check turns a bad offset into IOException: with
							// 100 bytes and length 12, the offset must be 0 to 88.
							int targetNameLength = readShort(in);
							int targetNameMaxLength = readShort(in);
							int targetNameOffset = readInt(in);

							if (targetNameLength > 0) {
								if (targetNameOffset < 0 || targetNameOffset > challengeBytes.length - targetNameLength)
									throw new IOException();

								String targetName = new String(challengeBytes, targetNameOffset, targetNameLength, StandardCharsets.UTF_16LE);
							}

							int flags = readInt(in);
							// The server's challenge is the 8 bytes that follow the flags; every
							// response hash uses it. The next 8 bytes are skipped.
							ntlm.serverChallenge = readLong(in);
							readLong(in);

							int taDataOffset = 0;
							int taDataMaxLength = 0;
							boolean hasTargetInfo = false;

							// target info present
							if ((flags & 0x00800000) != 0) {
								// Only the offset is used; the list is bounded by its id-0
								// terminator and by the end of the message.
								taDataMaxLength = readShort(in);
								taDataMaxLength = readShort(in);
								taDataOffset = readInt(in);
								hasTargetInfo = true;
							}

							// version present
							if ((flags & 0x02000000) != 0) {
								long version = readLong(in);
							}

							if (hasTargetInfo) {
								// An offset equal to the message length passes, but the first
								// readShort then throws on the empty stream.
								if (taDataOffset < 0 || taDataOffset > challengeBytes.length)
									throw new IOException();

								ByteArrayInputStream vin = new ByteArrayInputStream(challengeBytes, taDataOffset, challengeBytes.length - taDataOffset);

								// Each pair is a 2-byte id, a 2-byte length and the value; id 0
								// ends the list before its length is read. A length beyond the
								// remaining bytes throws.
								do {
									int id = readShort(vin);
									if (id == 0)
										break;

									int length = readShort(vin);
									if (length > vin.available())
										throw new IOException();

									byte[] value = new byte[length];
									vin.read(value, 0, length);

									Object[] avValues = (Object[])ntlm.avPairs.values;
									// Ids 1 to 5 and 9 become UTF-16LE strings, 6 a 4-byte int, 7
									// an 8-byte long, and 8 and 10 stay raw bytes. A value too
									// short for its type throws, and a longer one is read only
									// from its start.
									switch (id) {
										case 1:
										case 2:
										case 3:
										case 4:
										case 5:
										case 9:
											avValues[id] = new String(value, StandardCharsets.UTF_16LE);
											break;

										case 6: {
											if (value.length < 4)
												throw new IOException();

											ByteBuffer bb = ByteBuffer.wrap(value);
											bb.order(ByteOrder.LITTLE_ENDIAN);
											avValues[id] = bb.getInt();
											break;
										}
										case 7: {
											if (value.length < 8)
												throw new IOException();

											ByteBuffer bb = ByteBuffer.wrap(value);
											bb.order(ByteOrder.LITTLE_ENDIAN);
											avValues[id] = bb.getLong();
											break;
										}
										case 8:
										case 10:
											avValues[id] = value;
											break;
									}
								}
								while (true);
							}

							// The context is kept for the resend, where applyAuthHeader turns it
							// into the AUTHENTICATE message.
							param[0] = ntlm;
							reconnect(connection.getURL().toString(), true);
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Builds the AUTHENTICATE message from the parsed challenge. It takes the 16-byte hash
	 * NativeCalcMD4 fills from the UTF-16LE password and uses it as an HMAC-MD5 key over the
	 * upper-cased user name plus the domain. The result keys both challenge responses. A fresh
	 * random 8-byte client challenge is drawn per call.
	 */
	public final byte[] createNtlmAuthenticate(NtlmContext ntlm) throws IOException, InvalidKeyException, NoSuchAlgorithmException {
		SecureRandom random = new SecureRandom();
		byte[] clientChallenge = new byte[8];
		random.nextBytes(clientChallenge);

		String defaultDomain = ntlm.avPairs.getString(2);
		String userName = this.userName;
		String domain = defaultDomain != null ? defaultDomain : "";

		int da = userName.indexOf('\\');
		if (da != -1) {
			domain = userName.substring(0, da).toUpperCase();
			userName = userName.substring(da + 1);
		}
		else {
			da = userName.lastIndexOf('@');
			if (da != -1) {
				domain = userName.substring(da + 1).toUpperCase();
				userName = userName.substring(0, da);
			}
		}

		byte[] unicodePassword = new byte[16];
		NativeCalcMD4((password != null ? password : "").getBytes(StandardCharsets.UTF_16LE), unicodePassword);

		Mac hmacMD5 = Mac.getInstance("HmacMD5");
		hmacMD5.init(new SecretKeySpec(unicodePassword, hmacMD5.getAlgorithm()));
		byte[] ntProofKey = hmacMD5.doFinal((userName.toUpperCase() + domain).getBytes(StandardCharsets.UTF_16LE));
		// Re-keys the same Mac with the derived key; both responses below use it.
		hmacMD5.init(new SecretKeySpec(ntProofKey, hmacMD5.getAlgorithm()));

		// Shifts Unix milliseconds to the Windows FILETIME epoch. Multiplying by 10000 then gives
		// 100-nanosecond ticks.
		long currentTime = System.currentTimeMillis() + 11644473600000L;
		long serverChallenge = ntlm.serverChallenge;

		// For Unix time 0 this gives 11644473600000 * 10000 = 116444736000000000 ticks.
		long time = currentTime * 10000L;

		// Copies the server's pairs 1 to 5, plus pair 7, which becomes 0 when absent, so pair 7 is
		// always written. The loop below writes them in ascending id order and skips null slots,
		// and writeInt(0) appends the terminating id 0 with length 0.
		Object[] avs = new Object[11];
		avs[3] = ntlm.avPairs.getString(3);
		avs[4] = ntlm.avPairs.getString(4);
		avs[1] = ntlm.avPairs.getString(1);
		avs[2] = ntlm.avPairs.getString(2);
		avs[5] = ntlm.avPairs.getString(5);
		Object serverTimestamp = ((Object[])ntlm.avPairs.values)[7];
		avs[7] = serverTimestamp == null ? 0L : (Long)serverTimestamp;

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		for (int i = 0; i < 11; i++) {
			if (avs[i] == null) {
				continue;
			}

			writeShort(bout, i);

			switch (i) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 9: {
					byte[] data = ((String)avs[i]).getBytes(StandardCharsets.UTF_16LE);
					writeShort(bout, data.length);
					bout.write(data);
					break;
				}
				case 6: {
					writeShort(bout, 4);
					writeInt(bout, (int)avs[i]);
					break;
				}
				case 7: {
					writeShort(bout, 8);
					long val = (long)avs[i];
					writeInt(bout, (int)(val & 0xFFFFFFFF));
					writeInt(bout, (int)((val >> 32) & 0xFFFFFFFF));
					break;
				}
				case 8:
				case 10: {
					writeShort(bout, ((byte[])avs[i]).length);
					bout.write((byte[])avs[i]);
					break;
				}
			}
		}

		writeInt(bout, 0);
		bout.close();

		byte[] avBytes = bout.toByteArray();

		// Layout: two 4-byte ints, the 8-byte time, the 8-byte client challenge, four zero bytes,
		// the AV list and four more zero bytes.
		byte[] blobBuffer = packFields(
			0x00000101, 0,
			time,
			clientChallenge, 0,
			avBytes, 0
		);

		// The server challenge was read and is written little-endian, so its bytes pass through
		// unchanged. The 16-byte MAC is prefixed to the blob to form the response.
		byte[] ntChallengeResponse = hmacMD5.doFinal(packFields(serverChallenge, blobBuffer));
		ntChallengeResponse = packFields(ntChallengeResponse, blobBuffer);

		hmacMD5.reset();

		// 16-byte MAC over both challenges, followed by the client challenge: 24 bytes in all.
		byte[] lmChallengeResponse = hmacMD5.doFinal(packFields(serverChallenge, clientChallenge));
		lmChallengeResponse = packFields(lmChallengeResponse, clientChallenge);

		byte[] domainBytes = domain.getBytes(StandardCharsets.UTF_16LE);
		byte[] userNameBytes = userName.getBytes(StandardCharsets.UTF_16LE);
		byte[] workstationBytes = "WORKSTATION".getBytes(StandardCharsets.UTF_16LE);

		// AUTHENTICATE message: signature, type 3, field descriptors, flags, payload
		int offset = 0x40;
		return packFields(
			22609615381091406L,
			3,
			(short)lmChallengeResponse.length, (short)lmChallengeResponse.length,
			offset, (short)ntChallengeResponse.length, (short)ntChallengeResponse.length, offset += lmChallengeResponse.length,
			(short)domainBytes.length, (short)domainBytes.length, offset += ntChallengeResponse.length,
			(short)userNameBytes.length, (short)userNameBytes.length, offset += domainBytes.length,
			(short)workstationBytes.length, (short)workstationBytes.length, offset += userNameBytes.length,
			(long)0,
			557573,
			lmChallengeResponse,
			ntChallengeResponse,
			domainBytes,
			userNameBytes,
			workstationBytes
		);
	}

	/**
	 * Caching is off, and automatic redirects are off so that handleRedirect controls them.
	 * Nothing is sent here; sendRequest applies the method, timeouts and headers before each send.
	 */
	public final void openConnection(String url) throws IOException {
		URL connectTo = new URL(url);
		connection = (HttpURLConnection)connectTo.openConnection();
		connection.setDefaultUseCaches(false);
		connection.setUseCaches(false);
		connection.setInstanceFollowRedirects(false);
		connection.setDoInput(true);
	}

	/**
	 * Adds nothing without a user name or a chosen method. Basic encodes "user:password" with the
	 * platform default charset. For the other bits, the first round sends NEGOTIATE and a round
	 * with a stored context sends AUTHENTICATE. Negotiate is named whenever an 0x84 bit is set. A
	 * failure is printed, and the request goes out without the header.
	 */
	public final void applyAuthHeader(Object[] authParam) {
		if (userName == null || userName.isEmpty() || authState == 0)
			return;

		String password = this.password != null ? this.password : "";
		if (authState == 1) {
			connection.addRequestProperty("Authorization", "Basic " + Base64.encodeToString((userName + ":" + password).getBytes(), Base64.NO_WRAP));
		}
		else if ((authState & 0xCC) != 0) {
			String scheme = (authState & 0x84) != 0 ? "Negotiate" : "NTLM";
			try {
				byte[] negotiate = null;

				if (authParam[0] == null) {
					// NEGOTIATE message: signature, type 1, flags, empty domain and workstation
					negotiate = packFields(
						22609615381091406L,
						1,
						557575,
						(long)0,
						(long)0
					);
				}
				else {
					negotiate = createNtlmAuthenticate((NtlmContext)authParam[0]);
				}

				String arg = Base64.encodeToString(negotiate, Base64.NO_WRAP);
				connection.addRequestProperty("Authorization", scheme + " " + arg);
			}
			catch (Exception exc) {
				exc.printStackTrace();
			}
		}
	}

	/**
	 * Returns null and changes nothing for non-HTTPS connections. The cache key is an MD5 over the
	 * certificate, alias, both flags and the two certificate lists; null certificate and alias are
	 * left out. Lookup, creation and the expiry sweep share one lock, so concurrent requests with
	 * equal settings build a single context. sendRequest passes its ignoreNoServerCerts argument
	 * as checkCert.
	 */
	public final SslCacheEntry createSslSocketFactory(byte[] selectedCertificate, String selectedAlias, boolean demoMode, boolean checkCert, byte[][] trustedCerts, byte[][] pinnedCerts) throws Exception {
		SslCacheEntry cacheEntry = null;
		if (connection instanceof HttpsURLConnection) {
			String hash = null;
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			if (selectedCertificate != null)
				md5.update(selectedCertificate);

			if (selectedAlias != null)
				md5.update(selectedAlias.getBytes(StandardCharsets.UTF_8));

			md5.update((byte)(demoMode ? 1 : 0));
			md5.update((byte)(checkCert ? 1 : 0));

			// Trusted, then pinned certificates; a zero byte opens each list, so a certificate
			// given as trusted and the same one given as pinned make different keys.
			for (byte[][] certs : new byte[][][] { trustedCerts, pinnedCerts }) {
				md5.update((byte)0);
				if (certs != null) {
					for (byte[] cert : certs) {
						if (cert != null)
							md5.update(cert);
					}
				}
			}

			hash = Base64.encodeToString(md5.digest(), Base64.NO_WRAP);

			synchronized (sslContextCache) {
				cacheEntry = (SslCacheEntry)sslContextCache.get(hash);
				if (cacheEntry == null) {
					cacheEntry = new SslCacheEntry();

					if (!(trustedCerts != null || checkCert)) {
						cacheEntry.hostnameVerifier = defaultHostnameVerifier;
					}

					SSLContext sslContext = SSLContext.getInstance("TLS");

					// The cache entry goes to the key manager; sendRequest writes the active
					// native handle into that entry for the length of a request.
					ClientKeyManager keyManager = new ClientKeyManager(selectedCertificate, selectedAlias, demoMode, cacheEntry);
					ChainTrustManager trustManager = new ChainTrustManager(pinnedCerts, trustedCerts, trustedCerts != null || checkCert, keyManager.keyStore);

					sslContext.init(
						new KeyManager[] { keyManager },
						new TrustManager[] { trustManager },
						null
					);
					cacheEntry.socketFactory = sslContext.getSocketFactory();

					sslContextCache.put(hash, cacheEntry);
				}

				// The entry just used has an age of 0, so the sweep never drops it; any other
				// entry unused for over 30 minutes is removed.
				long t = System.currentTimeMillis();
				cacheEntry.lastUsed = t;

				Iterator<HashMap.Entry<String, SslCacheEntry>> cache = sslContextCache.entrySet().iterator();
				while (cache.hasNext()) {
					if (t - cache.next().getValue().lastUsed > 1800000) {
						cache.remove();
					}
				}
			}

			HttpsURLConnection secureConnection = (HttpsURLConnection)this.connection;
			if (cacheEntry.hostnameVerifier != null) {
				secureConnection.setHostnameVerifier(cacheEntry.hostnameVerifier);
			}
			secureConnection.setSSLSocketFactory(cacheEntry.socketFactory);
		}

		return cacheEntry;
	}

	/**
	 * Runs every loop round, because each reconnect yields a fresh connection with none of these
	 * settings. A timeout of 0 becomes 1,000,000 ms, about 16.7 minutes.
	 */
	public final void applyRequestSettings() throws ProtocolException {
		connection.setRequestMethod(requestMethod);
		connection.setConnectTimeout(timeout > 0 ? timeout : 1000000);
		connection.setReadTimeout(timeout > 0 ? timeout : 1000000);

		if (!requestHeaders.isEmpty()) {
			for (int i = 0; i < requestHeaders.size(); i += 2) {
				connection.addRequestProperty((String)requestHeaders.get(i), (String)requestHeaders.get(i + 1));
			}
		}
	}

	/**
	 * Each value is sent as a separate "Key: value" line, so a repeated header produces several
	 * calls.
	 */
	public final void readResponseHeaders() {
		Map<String, List<String>> headers = connection.getHeaderFields();
		if (headers.isEmpty()) {
			return;
		}

		for (String key : headers.keySet()) {
			List<String> headerList = headers.get(key);
			// The status line is listed under a null key; it is no header.
			if (key == null || headerList == null)
				continue;

			for (String value : headerList) {
				String header = key + ": " + value;
				NativeAddResponseHeader(nativeHandle, header);
			}
		}
	}

	/**
	 * For non-2xx codes a failing input stream falls back to the error stream, and a 2xx failure
	 * is rethrown. Chunks of up to 10000 bytes go to NativeWriteResult. Once it returns false,
	 * reading continues to the end but nothing more is forwarded.
	 */
	public final void readResponseBody(int responseCode) throws IOException {
		String contentLength = connection.getHeaderField("Content-Length");
		String connectionHeader = connection.getHeaderField("Connection");

		InputStream in = null;

		try {
			try {
				in = connection.getInputStream();
			}
			catch (IOException innerException) {
				if (responseCode < 200 || responseCode >= 300) {
					in = connection.getErrorStream();
				}
				else {
					throw innerException;
				}
			}

			if (in == null)
				return;

			boolean result = true;
			try {
				synchronized (monitor) {
					do {
						int bytesRead = in.read(buffer, 0, 10000);
						if (bytesRead == -1)
							break;

						if (result) {
							result = NativeWriteResult(nativeHandle, buffer, bytesRead);
						}
					}
					while (true);
				}
			}
			catch (java.net.ProtocolException exc) {
				// With "Connection: close", a ProtocolException ends the body without an error,
				// and a single 0x02 byte is written if the native side is still accepting data.
				if (!"close".equals(connectionHeader)) {
					throw exc;
				}

				if (result) {
					buffer[0] = 0x02;
					NativeWriteResult(nativeHandle, buffer, 1);
				}
			}
		}
		finally {
			if (in != null) {
				try {
					in.close();
				}
				catch (IOException exc) {}
			}
		}
	}

	/**
	 * Skips when there is no body or output is off. The stream is copied through the shared buffer
	 * under monitor, and try-with-resources closes the output stream.
	 */
	public final void writeRequestBody() throws IOException {
		if (bodyStream == null || !connection.getDoOutput())
			return;

		try (OutputStream out = connection.getOutputStream()) {
			synchronized (monitor) {
				do {
					int bytesRead = bodyStream.read(buffer);
					if (bytesRead == -1)
						break;

					out.write(buffer, 0, bytesRead);
				}
				while (true);

				out.flush();
			}
		}
	}

	/**
	 * Each round sends the request and then resends after an auth challenge, a redirect or an I/O
	 * failure. An IOException other than a connect or timeout failure reconnects without draining:
	 * three retries are made, and a fourth failure is thrown. Every error reaches NativeError
	 * through handleException.
	 */
	public void sendRequest(byte[] certData, String certAlias, boolean demoMode, boolean ignoreNoServerCerts, byte[][] trustedCerts, byte[][] pinnedCerts) {
		if (connection == null)
			return;

		SslCacheEntry sslCache = null;

		try {
			Object[] authParam = new Object[1];
			int reconnectCounter = 0;

			do {
				applyRequestSettings();
				applyAuthHeader(authParam);
				sslCache = createSslSocketFactory(certData, certAlias, demoMode, ignoreNoServerCerts, trustedCerts, pinnedCerts);

				if (sslCache != null)
					sslCache.activeNative = nativeHandle;

				writeRequestBody();

				int responseCode = -1;

				try {
					// The first status read sends the request and waits for the reply.
					responseCode = connection.getResponseCode();
				}
				catch (ConnectException socketException) {
					throw socketException;
				}
				catch (SocketTimeoutException socketException) {
					throw socketException;
				}
				catch (IOException exc) {
					if (reconnectCounter == 3) {
						throw exc;
					}
					else {
						reconnectCounter++;
						reconnect(connection.getURL().toString(), false);
						continue;
					}
				}

				// An auth resend keeps the retry count and authParam.
				if (handleAuthChallenge(authParam)) {
					continue;
				}

				if (!handleRedirect()) {
					// Returns the status already read; the request is not sent again.
					responseCode = connection.getResponseCode();

					NativeResultStatus(nativeHandle, responseCode);
					readResponseHeaders();
					readResponseBody(responseCode);
					break;
				}

				// a redirect starts over with fresh authentication and retry state
				authParam = new Object[1];
				reconnectCounter = 0;
			}
			while (true);
		}
		catch (Exception exc) {
			handleException(exc);
		}
		finally {
			// the cached SSL entry must no longer refer to this request's native object
			if (sslCache != null)
				sslCache.activeNative = 0;

			// Always disconnects and clears connection, so a second sendRequest on this instance
			// returns at once.
			HttpURLConnection oldConnection = connection;
			if (oldConnection != null) {
				oldConnection.disconnect();
				connection = null;
			}
		}
	}

	/**
	 * A nonzero authState sends the Authorization header on the first request instead of waiting
	 * for a 401.
	 */
	public void setAuth(int authMethods, int authState, String userName, String password) {
		this.authMethods = authMethods;
		this.authState = authState;
		this.userName = userName;
		this.password = password;
	}

	/**
	 * Default 0 follows no redirects.
	 */
	public void setRedirectsNum(int redirectsNum) {
		this.redirectsLeft = redirectsNum;
	}

	/**
	 * In milliseconds; see applyRequestSettings for the zero case.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Null data leaves the request without a body. Bodies of 1024 bytes or more use fixed-length
	 * streaming, which sends that exact Content-Length; smaller ones are buffered by
	 * HttpURLConnection.
	 */
	public void setBody(byte[] data) {
		if (connection == null)
			return;

		if (data != null) {
			bodyStream = new ByteArrayInputStream(data);
			connection.setDoOutput(true);

			long size = data.length;
			if (size >= 1024)
				connection.setFixedLengthStreamingMode(size);
		}
	}

	/**
	 * With fixed-length streaming, size must equal the bytes the stream yields, because
	 * HttpURLConnection rejects a mismatch.
	 */
	public void setBodyFromFile(NativeFileInputStream in, long size) {
		if (connection == null)
			return;

		bodyStream = in;
		connection.setDoOutput(true);

		if (size >= 1024)
			connection.setFixedLengthStreamingMode(size);
	}

	/**
	 * Static factory with the same effect as the constructor, including its error reporting.
	 */
	public static HTTPConnectionImpl create(long native_, String url, String method) {
		return new HTTPConnectionImpl(native_, url, method);
	}
}
