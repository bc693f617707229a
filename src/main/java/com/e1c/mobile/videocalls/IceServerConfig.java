package com.e1c.mobile.videocalls;

/**
 * One ICE server's URL and login, read by PeerConnectionSession.
 */
public final class IceServerConfig {
    public String url;
    public String username;
    public String credential;
}
