/*
 * Wraps one WebRTC peer connection, built with Unified Plan SDP from the given ICE servers, and
 * reports its changes to CallManager as queued CallMessages. Message 26 is sent when a frame
 * source is attached, 27 when it is detached and 25 when the data channel opens or closes.
 * PeerObserver feeds connection events back into this object. A local video track goes out either
 * as three simulcast layers or through one sender that applyBitrate tunes from bitrateLevel.
 * dispose releases the connection last.
 */
package com.e1c.mobile.videocalls;

import android.util.SparseArray;

import com.e1c.mobile.CertChainValidator;
import com.e1c.mobile.EnumValues;
import com.e1c.mobile.ExecutorHolder;
import com.e1c.mobile.FrameHolder;
import com.e1c.mobile.FrameSenderTask;
import com.e1c.mobile.TiledFrameSender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import org.webrtc.DataChannel;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.VideoTrack;

/**
 * One peer connection per call ID. The ID also keys this call's entry in the shared frame-holder
 * registry.
 */
public final class PeerConnectionSession implements PeerSession {
    public final int callId;
    public final PeerConnection connection;

    /**
     * Set by PeerObserver when the remote side adds a stream, and cleared when it is removed.
     */
    public MediaStream remoteStream;
    /**
     * Assigned only by the non-simulcast branch of attachTrack; while it is null, applyBitrate
     * does nothing.
     */
    public RtpSender sender;
    public final CallManager callbacks;
    public boolean simulcast;

    public int preferredLevel;
    /**
     * Read by applyBitrate: a value of 1 deactivates the encodings, and its mapped case label
     * picks the bitrate cap.
     */
    public int bitrateLevel;

    public FrameFormat stats;
    public final FrameFormat sharedStats;

    public long timestamp;
    public double ratio;

    public boolean paused;
    public boolean connected;
    /** The peer talked at the last look at the statistics. */
    public boolean talking;

    public MediaSettings encoderSettings;
    /**
     * May stay null; onCallingChanged and dispose check it, and dispose sets it back to null.
     */
    public TiledFrameSender dataChannelHandler;

    public PeerConnectionSession(
            int callIdRef,
            CallManager callbacksRef,
            ArrayList iceServersRef,
            PeerConnectionFactory peerConnectionFactory
    ) {
        preferredLevel = 3;
        bitrateLevel = 3;

        paused = false;
        connected = false;

        timestamp = 0;
        ratio = 0.;

        encoderSettings = new MediaSettings();
        stats = new FrameFormat();
        sharedStats = new FrameFormat();

        callId = callIdRef;
        callbacks = callbacksRef;

        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        // A null list gives a configuration with no ICE servers. Otherwise each element must be an
        // IceServerConfig, or the cast in the loop throws ClassCastException.
        if (iceServersRef != null) {
            for (IceServerConfig nextServer : (ArrayList<IceServerConfig>) iceServersRef) {
                PeerConnection.IceServer tryIceServer = PeerConnection.IceServer.builder(nextServer.url)
                    .setUsername(nextServer.username)
                    .setPassword(nextServer.credential)
                    .createIceServer();
                iceServers.add(tryIceServer);
            }
        }

        PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(iceServers);
        configuration.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;

        PeerConnection.Observer observer = new PeerObserver(this);
        connection = peerConnectionFactory.createPeerConnection(configuration, observer);
    }

    public void attachSource(FrameHolder sender) {
        CallManager callbacksRef = callbacks;
        // The registry is a SparseArray shared by all sessions; detach and a FAILED connection
        // state remove this call's entry again.
        SparseArray holders = (SparseArray) CertChainValidator.getInstance().factory;
        // Replaces any source already registered for this call ID. Message 26 carries the source
        // width and height, with its dpi in reason.
        holders.put(callId, sender);
        CallMessage messageRef = new CallMessage();
        messageRef.type = 26;
        messageRef.callId = callId;
        messageRef.timestamp = callId;
        FrameFormat size = messageRef.size;
        size.width = sender.meta.width;
        size.height = sender.meta.height;
        messageRef.reason = sender.meta.dpi;
        callbacksRef.enqueue(messageRef);
    }

    public void attachTrack(VideoTrack videoTrack, boolean simulcastRef) {
        simulcast = simulcastRef;
        if (simulcast) {
            // Each encoding gets a rid, an active flag and a scale-down factor. For a 1280x720
            // track, h stays 1280x720, m is 640x360 and l is 160x90.
            RtpParameters.Encoding highQuality = new RtpParameters.Encoding("h", true, 1.);
            RtpParameters.Encoding mediumQuality = new RtpParameters.Encoding("m", true, 2.);
            RtpParameters.Encoding lowQuality = new RtpParameters.Encoding("l", true, 8.);
            highQuality.maxBitrateBps = 1000000;
            mediumQuality.maxBitrateBps = 330000;
            lowQuality.maxBitrateBps = 130000;

            List<RtpParameters.Encoding> encodings = new ArrayList<>();
            encodings.add(lowQuality);
            encodings.add(mediumQuality);
            encodings.add(highQuality);

            final String streamId = "stream";
            // The transceiver is send-only and its sender is not stored, so sender keeps its
            // previous value; applyBitrate skips simulcast sessions anyway.
            connection.addTransceiver(
                videoTrack,
                new RtpTransceiver.RtpTransceiverInit(
                    RtpTransceiver.RtpTransceiverDirection.SEND_ONLY,
                    Collections.singletonList(streamId),
                    encodings
                )
            );
        } else {
            final String streamId = "stream";
            // The returned sender is kept so applyBitrate can change its encodings later.
            sender = connection.addTrack(videoTrack, Collections.singletonList(streamId));
        }
    }

    public void detach() {
        // Undoes attachSource by removing the registry entry, then queuing message 27; it queues
        // the message even when no source was attached.
        CallManager callbacksRef = callbacks;
        SparseArray holders = (SparseArray) CertChainValidator.getInstance().factory;
        holders.remove(callId);
        CallMessage messageRef = new CallMessage();
        messageRef.type = 27;
        messageRef.callId = callId;
        callbacksRef.enqueue(messageRef);
    }

    /** The desktop channel opened or closed: its sender takes frames only while it is open. */
    public void onCallingChanged() {
        TiledFrameSender handler = dataChannelHandler;
        if (handler == null)
            return;
        // Ready only when a channel is set and its state is OPEN; a missing channel counts as
        // closed.
        boolean open = handler.dataChannel != null && handler.dataChannel.state() == DataChannel.State.OPEN;
        handler.ready = open;
        if (handler.listener != null) {
            if (!open)
                handler.listener.sessions.remove(handler);
            else if (!handler.listener.sessions.contains(handler)) {
                // a viewer who joins while the screen is shared gets it from the next frame on
                handler.started = !handler.listener.paused;
                handler.listener.sessions.add(handler);
            }
        }
        // Message 25 is queued on every call, even if the open state did not change, with video
        // carrying that state.
        CallMessage messageRef = new CallMessage();
        messageRef.type = 25;
        messageRef.callId = callId;
        messageRef.video = open;
        callbacks.enqueue(messageRef);
    }

    /** The viewer closed the shared screen. */
    public void reset() {
        detach();
    }

    public void dispose() {
        TiledFrameSender handler = dataChannelHandler;
        // The handler's channel is cleared before the connection is disposed. The follow-up
        // FrameSenderTask with mode 1 runs on the shared callback executor, not on this thread.
        if (handler != null) {
            handler.setDataChannel(null);
            if (handler.listener != null) {
                if (handler.dataChannel != null) {
                    Executor runner = ExecutorHolder.callbackExecutor;
                    FrameSenderTask tryTask = new FrameSenderTask(handler, 1);
                    runner.execute(tryTask);
                }
            }
        }

        if (connection != null) {
            connection.dispose();
        }

        dataChannelHandler = null;
    }

    public void applyBitrate() {
        if (sender != null && !simulcast) {
            int level = bitrateLevel;
            int target = 1;
            // Activity comes from the raw level while the bitrate comes from its mapped case
            // label: a level of 1 turns every encoding off.
            boolean status = level != 1;
            switch (BitrateLevelMap.map[EnumValues.ordinal(level)]) {
                case 1 : {
                } break;

                case 2 : {
                    target = 130;
                } break;

                case 3 : {
                    target = 1000;
                } break;

                default : {
                    target = 330;
                } break;
            }

            // Case 1 keeps target at 1, giving 1000 bps; case 2 gives 130000, case 3 gives 1000000
            // and any other label 330000 bps.
            target *= 1000;
            // Without a track nothing is changed. getParameters returns a copy, so edits take
            // effect only through setParameters.
            if (sender.track() != null) {
                RtpParameters parameters = sender.getParameters();
                for (RtpParameters.Encoding encoding : parameters.encodings) {
                    encoding.active = status;
                    encoding.maxBitrateBps = target;
                }

                sender.setParameters(parameters);
            }
        }
    }
}
