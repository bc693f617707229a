package com.e1c.mobile.videocalls;

import org.webrtc.SessionDescription;

import sdp.SetSdpObserver;

/**
 * When WebRTC finishes creating a session description, sets it as the local description on the
 * owning session's connection. It hands over a SetDescriptionCallback that keeps this callback and
 * the description. Mode 0 passes mode 0 on and any other mode passes 1, which later picks message
 * 29 or 30.
 */
public final class CreateDescriptionCallback extends SetSdpObserver {
    public final PeerConnectionSession session;

    public final int mode;

    public CreateDescriptionCallback(PeerConnectionSession owner, int modeRef) {
        mode = modeRef;
        session = owner;
    }

    @Override
    public void onCreateSuccess(SessionDescription description) {
        switch (mode) {
            case 0 : {
                SetSdpObserver observer = new SetDescriptionCallback(this, description, 0);
                session.connection.setLocalDescription(observer, description);
            } break;

            default : {
                SetSdpObserver observer = new SetDescriptionCallback(this, description, 1);
                session.connection.setLocalDescription(observer, description);
            } break;
        }
    }
}
