package com.e1c.mobile.engine;

import com.android.internal.org.bouncycastle.crypto.digests.MD4Digest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The engine stand-in's side of the native methods of the network classes (HTTP requests, files
 * the engine sends as request bodies, WebSockets). Each call is recorded; a response body goes to
 * the handle's written bytes, and the engine's answers come from the handle's results:
 * "certificate" (the index NativeChooseClientCertificate picks) and "file" (the bytes of a file).
 */
public final class ShadowNetwork {

    private ShadowNetwork() { }

    @Implements(className = "com.e1c.mobile.HTTPConnectionImpl")
    public static class Http {
        @Implementation protected static void NativeError(long handle, String error, int code) { Engine.record("NativeError", handle, error, code); }
        @Implementation protected static void NativeResultStatus(long handle, int status) { Engine.record("NativeResultStatus", handle, status); }
        @Implementation protected static void NativeSetEffectiveAuth(long handle, int auth) { Engine.record("NativeSetEffectiveAuth", handle, auth); }
        @Implementation protected static void NativeAddResponseHeader(long handle, String header) { Engine.record("NativeAddResponseHeader", handle, header); }

        @Implementation
        protected static boolean NativeWriteResult(long handle, byte[] buffer, int size) {
            Engine.handle(handle).written.write(buffer, 0, size);
            return true;
        }

        @Implementation
        protected static int NativeChooseClientCertificate(long handle, byte[][] certificates) {
            Engine.record("NativeChooseClientCertificate", handle, certificates);
            Object chosen = Engine.handle(handle).results.get("certificate");
            return chosen != null ? (Integer) chosen : -1;
        }

        @Implementation
        protected static void NativeCalcMD4(byte[] password, byte[] hash) {
            MD4Digest md4 = new MD4Digest();
            md4.update(password, 0, password.length);
            md4.doFinal(hash, 0);
        }
    }

    @Implements(className = "com.e1c.mobile.NativeFileInputStream")
    public static class FileInput {
        @Implementation
        protected static int NativeRead(long handle, byte[] buffer, int offset, int count) {
            Engine.Handle file = Engine.handle(handle);
            byte[] data = (byte[]) file.results.get("file");
            int position = (Integer) file.results.getOrDefault("position", 0);
            int read = Math.min(count, data.length - position);
            if (read <= 0)
                return 0;
            System.arraycopy(data, position, buffer, offset, read);
            file.results.put("position", position + read);
            return read;
        }

        @Implementation
        protected static long NativeGetFileSize(long handle) {
            return ((byte[]) Engine.handle(handle).results.get("file")).length;
        }

        @Implementation
        protected static void NativeJump(long handle, long offset) {
            Engine.handle(handle).results.put("position", (int) offset);
        }
    }

    @Implements(className = "com.e1c.mobile.WebSocketClientConnection")
    public static class WebSocket {
        @Implementation protected static void NativeOnWebSocketOnOpenEvent(long handle) { Engine.record("NativeOnWebSocketOnOpenEvent", handle); }
        @Implementation protected static void NativeOnWebSocketOnMessageEvent(long handle, String message) { Engine.record("NativeOnWebSocketOnMessageEvent", handle, message); }
        @Implementation protected static void NativeOnWebSocketOnBinaryMessageEvent(long handle, byte[] data) { Engine.record("NativeOnWebSocketOnBinaryMessageEvent", handle, data); }
        @Implementation protected static void NativeOnWebSocketClose(long handle, String message) { Engine.record("NativeOnWebSocketClose", handle, message); }
        @Implementation protected static void NativeOnWebSocketError(long handle, String message) { Engine.record("NativeOnWebSocketError", handle, message); }
    }
}
