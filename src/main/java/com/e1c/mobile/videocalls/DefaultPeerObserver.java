package com.e1c.mobile.videocalls;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

/**
 * Gives seven PeerConnection.Observer callbacks empty final bodies, so every subclass ignores
 * those events and cannot override them. The remaining callbacks, such as the stream, candidate
 * and data channel events, are left to subclasses like PeerObserver.
 */
public abstract class DefaultPeerObserver implements PeerConnection.Observer {
    @Override
    public final void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) { }

    @Override
    public final void onIceCandidatesRemoved(IceCandidate[] iceCandidates) { }

    @Override
    public final void onIceConnectionChange(PeerConnection.IceConnectionState newState) { }

    @Override
    public final void onIceConnectionReceivingChange(boolean receiving) { }

    @Override
    public final void onIceGatheringChange(PeerConnection.IceGatheringState newState) { }

    @Override
    public final void onRenegotiationNeeded() { }

    @Override
    public final void onSignalingChange(PeerConnection.SignalingState newState) { }
}
