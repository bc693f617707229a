/*
 * Runs HTTPConnectionImpl and WebSocketClientConnection against local servers and checks what
 * reaches the engine. A small HTTP server on a loopback port answers one request per connection
 * from a fixed set of paths. It can echo the request, send a relative redirect, check Basic
 * authentication, or run a full NTLM exchange whose AUTHENTICATE message is verified field by
 * field, NTLMv2 proof and timestamp included. Each request has finished when sendRequest returns,
 * so its status, headers, body and errors are read from the engine right after. The WebSocket test
 * uses an echo server from the Java-WebSocket library instead.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.android.internal.org.bouncycastle.crypto.digests.MD4Digest;
import com.e1c.mobile.engine.Engine;
import com.e1c.mobile.engine.Launcher;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    /**
     * The server's fixed 8-byte challenge. ntlm recomputes the NTLMv2 proof with these same bytes.
     */
    static final byte[] SERVER_CHALLENGE = { 1, 2, 3, 4, 5, 6, 7, 8 };

    ServerSocket server;

    @Before
    public void start() throws Exception {
        Engine.reset();
        Launcher.start().get();
        // Port 0 lets the system pick a free port; the backlog is 50 and the socket is bound to
        // loopback only. url reads the port back.
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                // a failed check ends that connection without an answer, and the server goes on
                try (Socket client = server.accept()) {
                    serve(client);
                } catch (Throwable failed) {
                    // Once stop has closed the server, accept throws and the loop ends without
                    // printing.
                    if (!server.isClosed())
                        failed.printStackTrace();
                }
            }
        });
        // A daemon thread, so an accept that is still blocking cannot keep the JVM alive.
        accept.setDaemon(true);
        accept.start();
    }

    /** A plain HTTP/1.1 server: one request a connection, header names sent as written. */
    static void serve(Socket client) throws Exception {
        DataInputStream in = new DataInputStream(client.getInputStream());
        // The request line splits into the method, the path with its query, and the version.
        String[] request = in.readLine().split(" ");
        Map<String, String> headers = new HashMap<>();
        // Headers are read up to the blank line, with names lower-cased so lookups ignore the
        // client's case. The value is everything after the first colon, trimmed.
        for (String line = in.readLine(); !line.isEmpty(); line = in.readLine())
            headers.put(line.substring(0, line.indexOf(':')).toLowerCase(), line.substring(line.indexOf(':') + 1).trim());
        // The body is read exactly by Content-Length, and none is read when that header is
        // missing.
        byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
        in.readFully(body);
        String answer = answer(request[0], request[1], headers, new String(body, StandardCharsets.UTF_8));
        client.getOutputStream().write(answer.getBytes(StandardCharsets.UTF_8));
    }

    static String response(int status, String headers, String body) {
        // Content-Length counts chars, which equals bytes for the ASCII bodies used here.
        // Connection: close matches the one-request-per-connection server.
        return "HTTP/1.1 " + status + " S\r\n" + headers + "Content-Length: " + body.length() + "\r\nConnection: close\r\n\r\n" + body;
    }

    static String answer(String method, String path, Map<String, String> headers, String body) throws Exception {
        // The query is stripped before matching, so /ntlm?srv reaches the NTLM case while ntlm
        // still receives the full path.
        switch (path.replaceAll("\\?.*", "")) {
            case "/data":
                // Echoes the method, the Kind header and the body in a Seen header, for example
                // Seen: POST k hello.
                return response(200, "Seen: " + method + " " + headers.get("kind") + " " + body + "\r\n", "answer");
            case "/moved":
                // A relative Location, which resolves against /moved to /data.
                return response(302, "Location: data\r\n", "");
            case "/basic":
                // Accepts only the Basic credentials user:pwd; the challenge header is sent with
                // 200 and 401 alike.
                boolean known = ("Basic " + Base64.getEncoder().encodeToString("user:pwd".getBytes())).equals(headers.get("authorization"));
                return response(known ? 200 : 401, "WWW-Authenticate: Basic realm=\"test\"\r\n", "");
            case "/ntlm":
                return ntlm(path, headers.get("authorization"));
            default:
                return response(404, "", "");
        }
    }

    @After
    public void stop() throws Exception {
        // Closing the server also ends the accept thread.
        server.close();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getLocalPort() + path;
    }

    /**
     * Collects the response headers reported for one handle, each lower-cased whole, so Seen: POST
     * k hello is matched as seen: post k hello.
     */
    static List<String> headers(long handle) {
        List<String> headers = new ArrayList<>();
        for (Engine.Call call : Engine.calls("NativeAddResponseHeader"))
            if (call.args.get(0).equals(handle))
                headers.add(((String) call.args.get(1)).toLowerCase());
        return headers;
    }

    @Test
    public void aRequestBringsStatusHeadersAndBodyToTheEngine() {
        HTTPConnectionImpl connection = HTTPConnectionImpl.create(5, url("/data"), "POST");
        connection.addRequestHeader("Kind", "k");
        connection.setTimeout(5000);
        connection.setBody("hello".getBytes());
        connection.sendRequest(null, null, false, false, null, null);

        // Status, each header and the body arrive through separate engine calls, and the body
        // lands in handle 5's written bytes.
        assertEquals(Arrays.asList(5L, 200), Engine.last("NativeResultStatus").args);
        assertTrue(headers(5).contains("seen: post k hello"));
        assertEquals("answer", Engine.handle(5).written.toString());
        assertNull(Engine.last("NativeError"));
    }

    @Test
    public void theLastAllowedRelativeRedirectKeepsTheRequest() {
        // Handle 9 answers "file" with the bytes the body stream reads, and 5 of them are sent.
        Engine.handle(9).results.put("file", "filed".getBytes());
        HTTPConnectionImpl connection = HTTPConnectionImpl.create(6, url("/moved"), "PUT");
        connection.addRequestHeader("Kind", "k");
        // One redirect is allowed: the 302 is followed to /data, keeping the PUT method, the Kind
        // header and the body.
        connection.setRedirectsNum(1);
        connection.setBodyFromFile(new NativeFileInputStream(9), 5);
        connection.sendRequest(null, null, false, false, null, null);

        assertEquals(Arrays.asList(6L, 200), Engine.last("NativeResultStatus").args);
        assertTrue(headers(6).contains("seen: put k filed"));

        // with no redirects allowed the 302 itself is the answer
        HTTPConnectionImpl once = HTTPConnectionImpl.create(7, url("/moved"), "GET");
        once.sendRequest(null, null, false, false, null, null);
        assertEquals(Arrays.asList(7L, 302), Engine.last("NativeResultStatus").args);
    }

    @Test
    public void basicAuthenticationAnswersTheChallenge() {
        HTTPConnectionImpl connection = HTTPConnectionImpl.create(8, url("/basic"), "GET");
        connection.setAuth(1, 0, "user", "pwd");
        connection.sendRequest(null, null, false, false, null, null);
        // The scheme that answered the challenge is reported back to the engine as the same value
        // passed to setAuth.
        assertEquals(Arrays.asList(8L, 1), Engine.last("NativeSetEffectiveAuth").args);
        assertEquals(Arrays.asList(8L, 200), Engine.last("NativeResultStatus").args);

        HTTPConnectionImpl wrong = HTTPConnectionImpl.create(9, url("/basic"), "GET");
        wrong.setAuth(1, 0, "user", "other");
        wrong.sendRequest(null, null, false, false, null, null);
        // Wrong credentials leave the 401 as the final status.
        assertEquals(Arrays.asList(9L, 401), Engine.last("NativeResultStatus").args);
    }

    @Test
    public void ntlmLogsInWithAFreshTimestamp() {
        HTTPConnectionImpl connection = HTTPConnectionImpl.create(10, url("/ntlm?srv"), "GET");
        connection.setAuth(0x48, 0, "dom\\user", "pwd");
        connection.sendRequest(null, null, false, false, null, null);
        // The effective scheme is reported as the value that was asked for.
        assertEquals(Arrays.asList(10L, 0x48), Engine.last("NativeSetEffectiveAuth").args);
        assertEquals(Arrays.asList(10L, 200), Engine.last("NativeResultStatus").args);

        // no domain in the name and none from the server: an empty one, and no password at all
        HTTPConnectionImpl plain = HTTPConnectionImpl.create(11, url("/ntlm"), "GET");
        plain.setAuth(0x48, 0, "guest", null);
        plain.sendRequest(null, null, false, false, null, null);
        assertEquals(Arrays.asList(11L, 200), Engine.last("NativeResultStatus").args);
    }

    /** An NTLM server: challenge, then the AUTHENTICATE message's layout, NTLMv2 proof and time. */
    static String ntlm(String path, String auth) throws Exception {
        // Without an NTLM header the server asks for NTLM, which starts the handshake.
        if (auth == null || !auth.startsWith("NTLM "))
            return response(401, "WWW-Authenticate: NTLM\r\n", "");
        byte[] message = Base64.getDecoder().decode(auth.substring(5));
        ByteBuffer in = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("NTLMSSP\0", new String(message, 0, 8, StandardCharsets.US_ASCII));
        // Message type 1 is the client's negotiate, answered with a type 2 challenge.
        if (in.getInt(8) == 1) {
            // with a query the server names its domain in the target info
            byte[] domain = path.contains("?") ? "SRV".getBytes(StandardCharsets.UTF_16LE) : new byte[0];
            // Target info is the domain pair (2-byte id, 2-byte length, name) plus a 4-byte zero
            // terminator, or the terminator alone. SRV in UTF-16LE is 6 bytes, so 4 + 6 + 4 = 14.
            int info = domain.length > 0 ? 4 + domain.length + 4 : 4;
            // A fixed 48-byte header, then the target info; with SRV the message is 62 bytes.
            ByteBuffer challenge = ByteBuffer.allocate(48 + info).order(ByteOrder.LITTLE_ENDIAN);
            // Signature, type 2, an empty target name buffer, flags, the challenge and 8 reserved
            // bytes come first, then the target info's length twice and its offset 48.
            challenge.put("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII)).putInt(2).putLong(0).putInt(0x00800000).put(SERVER_CHALLENGE).putLong(0)
                    .putShort((short) info).putShort((short) info).putInt(48);
            if (domain.length > 0)
                challenge.putShort((short) 2).putShort((short) domain.length).put(domain);
            // Four zero bytes end the list of pairs.
            challenge.putInt(0);
            return response(401, "WWW-Authenticate: NTLM " + Base64.getEncoder().encodeToString(challenge.array()) + "\r\n", "");
        }
        // Anything else must be type 3, the AUTHENTICATE message.
        assertEquals(3, in.getInt(8));
        // Its field descriptors sit at offset 20 for the NT response, 28 for the domain, 36 for
        // the user and 44 for the workstation, and each is read by field.
        byte[] nt = field(message, 20);
        String domain = new String(field(message, 28), StandardCharsets.UTF_16LE);
        String user = new String(field(message, 36), StandardCharsets.UTF_16LE);
        assertEquals("WORKSTATION", new String(field(message, 44), StandardCharsets.UTF_16LE));
        // The NT response is a 16-byte proof followed by the blob that was hashed.
        byte[] blob = Arrays.copyOfRange(nt, 16, nt.length);
        ByteBuffer b = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN);
        // The blob opens with bytes 1, 1 and two zeros, read little-endian as 0x0101.
        assertEquals(0x0101, b.getInt(0));
        // the app's clock in the sandbox
        long now = (ShadowSystem.currentTimeMillis() + 11644473600000L) * 10000L;
        // The blob's timestamp at offset 8 must lie within an hour (3600 × 10^7 ticks) of the
        // sandbox clock, so a fixed or stale time fails.
        assertTrue("FILETIME of now", Math.abs(b.getLong(8) - now) < 3600L * 10000000L);

        // Only the first user has a password; the guest's proof must be built from an empty one.
        String password = user.equals("user") ? "pwd" : "";
        MD4Digest md4 = new MD4Digest();
        byte[] unicode = password.getBytes(StandardCharsets.UTF_16LE);
        byte[] hash = new byte[16];
        md4.update(unicode, 0, unicode.length);
        // The NT hash is MD4 of the UTF-16LE password.
        md4.doFinal(hash, 0);
        Mac hmac = Mac.getInstance("HmacMD5");
        hmac.init(new SecretKeySpec(hash, "HmacMD5"));
        // The key is re-initialised with HMAC-MD5 of the upper-cased user followed by the domain
        // as sent, so both must match what the client hashed.
        hmac.init(new SecretKeySpec(hmac.doFinal((user.toUpperCase() + domain).getBytes(StandardCharsets.UTF_16LE)), "HmacMD5"));
        hmac.update(SERVER_CHALLENGE);
        // The proof is HMAC-MD5 over the server challenge followed by the blob.
        byte[] proof = hmac.doFinal(blob);
        boolean valid = Arrays.equals(proof, Arrays.copyOf(nt, 16)) && (user.equals("user") ? domain.equals("DOM") : domain.isEmpty());
        return response(valid ? 200 : 401, "", "");
    }

    static byte[] field(byte[] message, int at) {
        ByteBuffer in = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
        // A descriptor holds a 2-byte length, a 2-byte maximum length that is skipped, and a
        // 4-byte offset into the message.
        int length = in.getShort(at), offset = in.getInt(at + 4);
        return Arrays.copyOfRange(message, offset, offset + length);
    }

    @Test
    public void failuresReachTheEngineWithTheirKind() throws Exception {
        int closedPort;
        // A port is taken and released at once, leaving one that nothing listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        HTTPConnectionImpl.create(12, "http://127.0.0.1:" + closedPort + "/", "GET").sendRequest(null, null, false, false, null, null);
        assertEquals(12L, Engine.last("NativeError").args.get(0));
        // Argument 2 of NativeError holds the kind of failure, 0x07 for this unreachable port.
        assertEquals(0x07, Engine.last("NativeError").args.get(2));

        // an error status without a body is an answer, not a failure
        Engine.reset();
        HTTPConnectionImpl.create(13, url("/missing"), "HEAD").sendRequest(null, null, false, false, null, null);
        assertEquals(Arrays.asList(13L, 404), Engine.last("NativeResultStatus").args);
        assertNull(Engine.last("NativeError"));
    }

    @Test
    public void clearingCookiesEmptiesTheWebViewStore() {
        CookieManager.getInstance().setCookie(url("/"), "session=1");
        HTTPConnectionImpl.clearCookies();
        assertNull(CookieManager.getInstance().getCookie(url("/")));
    }

    @Test
    public void aWebSocketCarriesTextBinaryAndTheServersClose() throws Exception {
        // Counted down in onStart, once the server is listening.
        java.util.concurrent.CountDownLatch listening = new java.util.concurrent.CountDownLatch(1);
        WebSocketServer echo = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override public void onOpen(WebSocket conn, ClientHandshake handshake) { }
            @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { }
            @Override public void onError(WebSocket conn, Exception ex) { }
            @Override public void onStart() { listening.countDown(); }
            // Binary frames are echoed unchanged. Text gets an "echo " prefix, and "bye" makes the
            // server close with code 1000 and reason "done".
            @Override public void onMessage(WebSocket conn, ByteBuffer message) { conn.send(message); }
            @Override public void onMessage(WebSocket conn, String message) {
                if (message.equals("bye"))
                    conn.close(1000, "done");
                else
                    conn.send("echo " + message);
            }
        };
        echo.start();
        // the port is known before the socket is bound; onStart comes once it listens
        assertTrue(listening.await(5, java.util.concurrent.TimeUnit.SECONDS));
        try {
            // Handle 21 ties the connection's events to the engine. The events arrive off the test
            // thread, hence the runUntil waits.
            WebSocketClientConnection client = WebSocketClientConnection.connect("ws://127.0.0.1:" + echo.getPort(), 21);
            assertTrue(Launcher.runUntil(() -> Engine.last("NativeOnWebSocketOnOpenEvent") != null, 5000));
            client.send("hi");
            assertTrue(Launcher.runUntil(() -> Engine.last("NativeOnWebSocketOnMessageEvent") != null, 5000));
            assertEquals(Arrays.asList(21L, "echo hi"), Engine.last("NativeOnWebSocketOnMessageEvent").args);
            client.send(new byte[] { 7, 8 });
            assertTrue(Launcher.runUntil(() -> Engine.last("NativeOnWebSocketOnBinaryMessageEvent") != null, 5000));
            assertArrayEquals(new byte[] { 7, 8 }, (byte[]) Engine.last("NativeOnWebSocketOnBinaryMessageEvent").args.get(1));

            client.send("bye");
            assertTrue(Launcher.runUntil(() -> Engine.last("NativeOnWebSocketClose") != null, 5000));
            assertEquals(Arrays.asList(21L, "done"), Engine.last("NativeOnWebSocketClose").args);
            // A send after the server's close fails and is reported as an error for handle 21.
            client.send("late");
            assertEquals(21L, Engine.last("NativeOnWebSocketError").args.get(0));
            client.close();
            // a socket error that comes after the close has no connection to report to
            int errors = Engine.calls("NativeOnWebSocketError").size();
            client.onError(new java.io.IOException("reset"));
            assertEquals(errors, Engine.calls("NativeOnWebSocketError").size());
        } finally {
            echo.stop();
        }
    }
}
