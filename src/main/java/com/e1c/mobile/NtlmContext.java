package com.e1c.mobile;

/**
 * The state of one NTLM handshake between the passes of a request.
 */
public final class NtlmContext {
    /** The target information of the server's challenge. */
    public NtlmAvPairs avPairs;
    /** The server's challenge: the 8 bytes after the flags. */
    public long serverChallenge;
}
