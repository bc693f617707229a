package com.e1c.mobile.videocalls;

/**
 * Marker interface with no methods, implemented by PeerConnectionSession.
 */
public interface PeerSession {
}
