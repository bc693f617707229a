package com.e1c.mobile.videocalls;

import android.util.SparseArray;

import com.e1c.mobile.CertChainValidator;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

/**
 * Turns connection events for one PeerConnectionSession into CallManager calls and queued
 * messages. A remote stream is stored and reported, and ICE candidates go out as message 31. Data
 * channels go to the session's frame sender, and a closed or failed connection ends the call's
 * session.
 */
public final class PeerObserver extends DefaultPeerObserver {
    public final PeerConnectionSession session;

    public PeerObserver(PeerConnectionSession owner) {
        session = owner;
    }

    @Override
    public void onAddStream(MediaStream stream) {
        session.remoteStream = stream;

        session.callbacks.addRemoteStream(session.callId, stream, 0, 0);
    }

    @Override
    public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
        // On CONNECTED only the bitrate is applied; states other than CONNECTED, CLOSED and FAILED
        // are ignored.
        if (newState.equals(PeerConnection.PeerConnectionState.CONNECTED)) {
            session.applyBitrate();
        } else {
            if (newState.equals(PeerConnection.PeerConnectionState.CLOSED)) {
                // A closed connection and a removed remote stream both end the session through
                // releaseSession.
                session.callbacks.releaseSession(session.callId);
            } else if (newState.equals(PeerConnection.PeerConnectionState.FAILED)) {
                final CallManager callbacksRef = session.callbacks;
                CallMessage messageRef = new CallMessage();
                // Message 23 is queued only after this call's entries have left both shared
                // registries held by CertChainValidator.
                messageRef.type = 23;
                messageRef.callId = session.callId;
                ((SparseArray) CertChainValidator.getInstance().validator).remove(session.callId);
                ((SparseArray) CertChainValidator.getInstance().factory).remove(session.callId);
                callbacksRef.enqueue(messageRef);
            }
        }
    }

    @Override
    public void onDataChannel(DataChannel channel) {
        // A channel arriving while the session has no handler is dropped.
        if (session.dataChannelHandler != null) {
            session.dataChannelHandler.setDataChannel(channel);
        }
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        CallManager callbacksRef = session.callbacks;
        CallMessage messageRef = new CallMessage();
        messageRef.type = 31;
        messageRef.callId = session.callId;

        // The candidate's SDP line, media ID and m-line index are all copied so the candidate can
        // be rebuilt from the message.
        messageRef.sdp = candidate.sdp;
        messageRef.sdpMid = candidate.sdpMid;
        messageRef.sdpMLineIndex = candidate.sdpMLineIndex;
        callbacksRef.enqueue(messageRef);
    }
    
    @Override
    public void onRemoveStream(MediaStream stream) {
        session.remoteStream = null;

        session.callbacks.releaseSession(session.callId);
    }
}
