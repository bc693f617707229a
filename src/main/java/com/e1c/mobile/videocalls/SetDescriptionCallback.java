package com.e1c.mobile.videocalls;

import org.webrtc.SessionDescription;

import sdp.SetSdpObserver;

/**
 * Once a local description has been set, queues its SDP text for the same call on CallManager. It
 * sends message 29 when mode is 0 and message 30 for any other mode. creator must be a
 * CreateDescriptionCallback, since both branches cast it to reach the session.
 */
public final class SetDescriptionCallback extends SetSdpObserver {
    public final SetSdpObserver creator;
    public final SessionDescription description;

    public final int mode;

    public SetDescriptionCallback(
            SetSdpObserver creatorRef,
            SessionDescription descriptionRef,
            int modeRef
    ) {
        creator = creatorRef;
        description = descriptionRef;
        mode = modeRef;
    }

    @Override
    public void onSetSuccess() {
        // The branches differ only in message type; for example, a CreateDescriptionCallback in
        // mode 0 builds this with mode 0, so the SDP goes out as message 29.
        switch (mode) {
            case 0 : {
                PeerConnectionSession parent = ((CreateDescriptionCallback) creator).session;
                CallManager callbacksRef = parent.callbacks;
                CallMessage messageRef = new CallMessage();
                messageRef.type = 29;
                messageRef.callId = parent.callId;

                messageRef.sdp = description.description;
                callbacksRef.enqueue(messageRef);
            } break;

            default : {
                PeerConnectionSession parent = ((CreateDescriptionCallback) creator).session;
                CallManager callbacksRef = parent.callbacks;
                CallMessage messageRef = new CallMessage();
                messageRef.type = 30;
                messageRef.callId = parent.callId;

                messageRef.sdp = description.description;
                callbacksRef.enqueue(messageRef);
            } break;
        }
    }
}
