/*
 * Mutable message record handed to CallManager.enqueue: type selects the kind of message and the
 * other fields carry its data. A new one has all three media states at 1, fresh settings and a
 * zero size.
 */
package com.e1c.mobile.videocalls;

public final class CallMessage {
    public int type;
    public int callId;
    public long timestamp;
    public String sdp;
    public String sdpMid;
    public int sdpMLineIndex;
    public int muteState;
    public int cameraState;
    public int screenState;
    public MediaSettings settings;
    public final FrameFormat size;

    public int reason;

    public boolean muted;
    public boolean speaker;
    public boolean video;
    public boolean screenShare;

    public CallMessage() {
        callId = 0;
        sdpMLineIndex = 0;

        timestamp = 0;

        muteState = 1;
        cameraState = 1;
        screenState = 1;

        settings = new MediaSettings();
        size = new FrameFormat();
    }
};
