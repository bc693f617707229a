/*
 * Connects a JSON text protocol to a WebRTC call engine held in one CallManager. sendMessage
 * parses an incoming JSON command and turns its "type" string into a numeric code. That code is
 * remapped through CallStateMaps and dispatched to stream, peer-connection, screen-capture, mute,
 * device and stats handling, all of which changes callState. Results and events go back as
 * CallMessage objects queued on callState. receiveMessage blocks until one is queued and
 * serialises it to a JSON string for the caller. The two directions share only callState, so they
 * can run on different threads.
 */
package com.e1c.mobile.videocalls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.Surface;

import com.e1c.mobile.App;
import com.e1c.mobile.ChannelBuffer;
import com.e1c.mobile.CertChainValidator;
import com.e1c.mobile.EnumValues;
import com.e1c.mobile.ExecutorHolder;
import com.e1c.mobile.MultimediaToolsImpl;
import com.e1c.mobile.SendBufferTask;
import com.e1c.mobile.ShortCommandTask;
import com.e1c.mobile.TiledFrameSender;
import com.e1c.mobile.VideoSourceCapturer;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SessionDescription;
import org.webrtc.Size;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Its state is the callState field, and its static helpers are shared by both directions. Each
 * instance drives its own CallManager, so commands sent to one instance only produce events read
 * from that same instance.
 */
public class RTCProcessImpl{

    /**
     * Shared by both directions: sendMessage changes its streams and peers and queues CallMessages
     * on it, while receiveMessage drains its messageQueue and waits on its messageSemaphore.
     */
    public final CallManager callState = new CallManager();

    /**
     * Maps a media status code through CallStateMaps.fiveValueMap. Any mapped value other than 1
     * to 4 is reported as "notFound".
     */
    public static String describeMediaStatus(int i) {
        switch (CallStateMaps.fiveValueMap[EnumValues.ordinal(i)]) {
            case 1:
                return "busy";
            case 2:
                return "Error";
            case 3:
                return "unknown";
            case 4:
                return "acquired";
            default:
                return "notFound";
        }
    }

    /**
     * Builds IceServerConfig entries from a JSON array of server objects, keeping their order. An
     * empty array gives an empty list, and the result is stored as the ice server list in
     * sendMessage.
     */
    public static ArrayList parseIceServers(JSONArray jsonArray) {
        ArrayList iceServers = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject optJSONObject = jsonArray.optJSONObject(i);
            // An element is skipped silently if it is not an object or lacks any of "url",
            // "username" or "password". The "password" value is stored in the credential field.
            if (optJSONObject != null && optJSONObject.has("url") && optJSONObject.has("username") && optJSONObject.has("password")) {
                IceServerConfig iceServerConfig = new IceServerConfig();
                iceServerConfig.url = optJSONObject.optString("url");
                iceServerConfig.username = optJSONObject.optString("username");
                iceServerConfig.credential = optJSONObject.optString("password");
                iceServers.add(iceServerConfig);
            }
        }
        return iceServers;
    }

    /**
     * Turns a profile word into a numeric level: "off" becomes 1, "low" 2 and "high" 4. Any other
     * string, including an empty one, falls back to 3, the same value sendMessage starts with when
     * no profile key is sent.
     */
    public static int parseVideoProfile(String str) {
        switch (str) {
            case "low":
                return 2;
            case "off":
                return 1;
            case "high":
                return 4;
            default:
                return 3;
        }
    }

    /**
     * Blocks the calling thread until callState has a queued CallMessage, then returns it as a
     * JSON string. Exactly one message is consumed per call, in queue order.
     */
    public String receiveMessage() {
        CallManager callManager = this.callState;
        String messageType = null;

        // Block until a message is queued
        CallMessage callMessage;
        // The queue is checked under its own lock before each wait. A message queued between the
        // check and acquire() is still seen on the next pass, and a spare semaphore permit only
        // causes one extra empty check.
        while (true) {
            synchronized (callManager.messageQueue) {
                if (!callManager.messageQueue.isEmpty()) {
                    callMessage = (CallMessage) callManager.messageQueue.poll();
                    break;
                }
            }
            try {
                // An interrupt is printed and the loop goes on waiting, so this method cannot be
                // cancelled by interrupting its thread.
                callManager.messageSemaphore.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The object is built field by field. If put throws part way through, the keys already
        // added are still returned.
        JSONObject jsonObject = new JSONObject();
        try {
            // The switch runs on the mapped code from CallStateMaps.thirtySixValueMap, not on the raw
            // message type. A code with no case produces "{}".
            switch (CallStateMaps.thirtySixValueMap[EnumValues.ordinal(callMessage.type)]) {
                case 19:
                    messageType = "onSDPOffer";
                    jsonObject.put("type", messageType);
                    jsonObject.put("peerId", callMessage.callId);
                    jsonObject.put("sdp", callMessage.sdp);
                    break;
                case 20:
                    messageType = "onSDPAnswer";
                    jsonObject.put("type", messageType);
                    jsonObject.put("peerId", callMessage.callId);
                    jsonObject.put("sdp", callMessage.sdp);
                    break;
                case 21:
                    messageType = "onIceCandidate";
                    jsonObject.put("type", messageType);
                    jsonObject.put("peerId", callMessage.callId);
                    jsonObject.put("sdp", callMessage.sdp);
                    jsonObject.put("sdpMid", callMessage.sdpMid);
                    jsonObject.put("sdpMLineIndex", callMessage.sdpMLineIndex);
                    break;
                case 22:
                    messageType = "onNewMediaStream";
                    jsonObject.put("type", messageType);
                    jsonObject.put("peerId", callMessage.callId);
                    break;
                case 23:
                    messageType = "onChangeMediaStream";
                    jsonObject.put("type", messageType);
                    jsonObject.put("peerId", callMessage.callId);
                    jsonObject.put("videoTrack", callMessage.timestamp);
                    jsonObject.put("micStatus", describeMediaStatus(callMessage.cameraState));
                    jsonObject.put("webcamStatus", describeMediaStatus(callMessage.screenState));
                    jsonObject.put("width", callMessage.size.width);
                    jsonObject.put("height", callMessage.size.height);
                    break;
                case 24:
                    messageType = "onCloseMediaStream";
                    jsonObject.put("type", messageType);
                    jsonObject.put("peerId", callMessage.callId);
                    break;
                case 25:
                    messageType = "onMediaStreamFailure";
                    jsonObject.put("type", messageType);
                    jsonObject.put("peerId", callMessage.callId);
                    break;
                case 26:
                    messageType = "onLocalScreenSharing";
                    jsonObject.put("type", messageType);
                    jsonObject.put("peerId", callMessage.callId);
                    jsonObject.put("enabled", callMessage.video);
                    break;
                case 27:
                    messageType = "onRemoteScreenSharing";
                    jsonObject.put("type", messageType);
                    jsonObject.put("peerId", callMessage.callId);
                    jsonObject.put("enabled", callMessage.video);
                    break;
                case 28:
                    messageType = "onOpenScreen";
                    jsonObject.put("type", messageType);
                    jsonObject.put("peerId", callMessage.callId);
                    jsonObject.put("videoTrack", callMessage.timestamp);
                    jsonObject.put("width", callMessage.size.width);
                    jsonObject.put("height", callMessage.size.height);
                    jsonObject.put("dpi", callMessage.reason);
                    break;
                case 29:
                    messageType = "onCloseScreen";
                    jsonObject.put("type", messageType);
                    jsonObject.put("peerId", callMessage.callId);
                    break;
                case 30:
                    messageType = "onMute";
                    jsonObject.put("type", messageType);
                    jsonObject.put("peerId", callMessage.callId);
                    jsonObject.put("video", callMessage.muted);
                    jsonObject.put("audio", callMessage.speaker);
                    break;
                case 31:
                    messageType = "onMediaInfoChanged";
                    jsonObject.put("type", messageType);
                    jsonObject.put("peerId", callMessage.callId);
                    jsonObject.put("width", callMessage.size.width);
                    jsonObject.put("height", callMessage.size.height);
                    jsonObject.put("frameRate", callMessage.size.fps);
                    jsonObject.put("defaultProfile", callMessage.size.flipped);
                    break;
                case 32:
                    messageType = "onVideoQualityChanged";
                    jsonObject.put("type", messageType);
                    jsonObject.put("peerId", callMessage.callId);
                    // "quality" is added only when the mapped mode is 1, 2 or 3, but "stalled" is
                    // always added. Any other mode therefore yields an object with type, peerId
                    // and stalled only.
                    switch (CallStateMaps.otherThreeValueMap[EnumValues.ordinal(callMessage.settings.mode)]) {
                        case 1:
                            jsonObject.put("quality", "good");
                            break;
                        case 2:
                            jsonObject.put("quality", "average");
                            break;
                        case 3:
                            jsonObject.put("quality", "bad");
                            break;
                        default:
                            break;
                    }
                    jsonObject.put("stalled", callMessage.settings.enabled);
                    break;
                case 33:
                    messageType = "onShutdown";
                    jsonObject.put("type", messageType);
                    break;
                case 34:
                    messageType = "onChangeCaptureDevice";
                    jsonObject.put("type", messageType);
                    jsonObject.put("peerId", callMessage.callId);
                    // A mapped value other than 1 to 3 leaves "captureDevice" out of the event
                    // entirely, rather than sending "none".
                    switch (CallStateMaps.threeValueMap[EnumValues.ordinal(callMessage.muteState)]) {
                        case 1:
                            jsonObject.put("captureDevice", "frontCamera");
                            break;
                        case 2:
                            jsonObject.put("captureDevice", "backCamera");
                            break;
                        case 3:
                            jsonObject.put("captureDevice", "none");
                            break;
                        default:
                            break;
                    }
                    break;
                case 35:
                    messageType = "onPeerTalking";
                    jsonObject.put("type", messageType);
                    jsonObject.put("peerId", callMessage.callId);
                    jsonObject.put("isTalking", callMessage.screenShare);
                    break;
                default:
                    break;
            }

        } catch (JSONException e) {
            // The error is only printed. The caller still receives whatever the object held when
            // the exception was thrown.
            e.printStackTrace();
        }


        // A message whose mapped code matches no case serialises to "{}" and is still consumed
        // from the queue.
        return jsonObject.toString();
    }

    /**
     * Parses one JSON command and applies it to callState. Replies and events are queued for
     * receiveMessage rather than returned. Parsing and dispatch run on the calling thread, while
     * the slow work of cases 6 and 7 is handed to ExecutorHolder.workerExecutor.
     */
    public void sendMessage(String message) {

        String sdp = null;
        int peerId = 0;
        int localPeerId = 0;
        SessionDescription sd;
        ArrayList iceServers = null;
        // These values are used when a key is absent. Both video profiles start at 3, the fallback
        // of parseVideoProfile, and captureDevice and connType start at 1.
        int inVideoProfile = 3;
        int outVideoProfile = 3;
        int captureDevice = 1;
        int connType = 1;
        int sdpMLineIndex = 0;

        FrameFormat format = new FrameFormat();
        boolean useSimulcast = false;
        String sdpMid = null;
        boolean audio = false;
        boolean video = false;
        int messageType = 0;
        JSONObject jsonObject;
        try {
            // Malformed JSON throws here before messageType is set, so the catch below leaves it
            // at 0 and nothing is dispatched.
            jsonObject = new JSONObject(message);
            if (jsonObject.has("type")) {
                String messageTypeStr = jsonObject.getString("type");
                // Each command word gets a code from 1 to 19. An unknown word throws while
                // messageType is still 0, so the message is dropped.
                switch (messageTypeStr) {
                    case "setMediaProfile": {
                        messageType = 15;
                        break;
                    }
                    case "closeScreenStream": {
                        messageType = 7;
                        break;
                    }
                    case "setSDPAnswer": {
                        messageType = 12;
                        break;
                    }
                    case "closeMediaStream": {
                        messageType = 5;
                        break;
                    }
                    case "setProximityState": {
                        messageType = 18;
                        break;
                    }
                    case "setCaptureDevice": {
                        messageType = 17;
                        break;
                    }
                    case "startScreenSharing": {
                        messageType = 8;
                        break;
                    }
                    case "setSDPOffer": {
                        messageType = 11;
                        break;
                    }
                    case "setMediaInfo": {
                        messageType = 14;
                        break;
                    }
                    case "shutdown": {
                        messageType = 16;
                        break;
                    }
                    case "mute": {
                        messageType = 10;
                        break;
                    }
                    case "stopScreenSharing": {
                        messageType = 9;
                        break;
                    }
                    case "connect": {
                        messageType = 3;
                        break;
                    }
                    case "makeScreenStream": {
                        messageType = 2;
                        break;
                    }
                    case "receive": {
                        messageType = 4;
                        break;
                    }
                    case "makeLocalStream": {
                        messageType = 1;
                        break;
                    }
                    case "setIceCandidate": {
                        messageType = 13;
                        break;
                    }
                    case "openScreenStream": {
                        messageType = 6;
                        break;
                    }
                    case "updatePeersStats": {
                        messageType = 19;
                        break;
                    }
                    // The exception text names the bad type. It is printed by the catch below
                    // rather than reaching the caller.
                    default: {
                        throw new IllegalStateException("Deserialize message: Unexpected message type: message.type = " + messageTypeStr);
                    }
                }
                // Every field is optional and read only if present. A key of the wrong JSON type
                // throws after messageType is already set, so dispatch still runs with the fields
                // read before it and defaults for the rest.
                if (jsonObject.has("peerId")) {
                    peerId = jsonObject.getInt("peerId");
                }
                if (jsonObject.has("localPeerId")) {
                    localPeerId = jsonObject.getInt("localPeerId");
                }
                if (jsonObject.has("sdp")) {
                    sdp = jsonObject.getString("sdp");
                }
                if (jsonObject.has("sdpMid")) {
                    sdpMid = jsonObject.getString("sdpMid");
                }
                if (jsonObject.has("sdpMLineIndex")) {
                    sdpMLineIndex = jsonObject.getInt("sdpMLineIndex");
                }
                if (jsonObject.has("video")) {
                    video = jsonObject.getBoolean("video");
                }
                if (jsonObject.has("audio")) {
                    audio = jsonObject.getBoolean("audio");
                }


                // Width, height, frameRate and defaultProfile fill one FrameFormat. Case 14 stores
                // it only if width, height and frame rate are all non-zero.
                if (jsonObject.has("width")) {
                    format.width = jsonObject.getInt("width");
                }
                if (jsonObject.has("height")) {
                    format.height = jsonObject.getInt("height");
                }
                if (jsonObject.has("frameRate")) {
                    format.fps = jsonObject.getInt("frameRate");
                }
                if (jsonObject.has("defaultProfile")) {
                    format.flipped = jsonObject.getBoolean("defaultProfile");
                }
                // Only the two video profiles are kept. Case 15 passes them to the peer session.
                if (jsonObject.has("inVideoProfile")) {
                    inVideoProfile = parseVideoProfile(jsonObject.getString("inVideoProfile"));
                }
                if (jsonObject.has("outVideoProfile")) {
                    outVideoProfile = parseVideoProfile(jsonObject.getString("outVideoProfile"));
                }
                // Audio profiles are parsed for validation only
                if (jsonObject.has("inAudioProfile")) {
                    parseVideoProfile(jsonObject.getString("inAudioProfile"));
                }
                if (jsonObject.has("outAudioProfile")) {
                    parseVideoProfile(jsonObject.getString("outAudioProfile"));
                }
                // Only "backCamera" (3) and "frontCamera" (2) are recognised. Any other string
                // sets 1, as if the key were absent.
                if (jsonObject.has("captureDevice")) {
                    String captureDeviceStr = jsonObject.getString("captureDevice");
                    switch (captureDeviceStr) {
                        case "backCamera":
                            captureDevice = 3;
                            break;
                        case "frontCamera":
                            captureDevice = 2;
                            break;
                        default:
                            captureDevice = 1;
                    }
                }
                // Without this key iceServers stays null and is passed to PeerConnectionSession as
                // null.
                if (jsonObject.has("iceServers")) {
                    iceServers = parseIceServers(jsonObject.getJSONArray("iceServers"));
                }

                if (jsonObject.has("proximityState")) {
                    jsonObject.getBoolean("proximityState");
                }
                // The wire value is shifted up by one: 0 becomes 1, 1 becomes 2, 2 becomes 3 and 3
                // becomes 4. Case 3/4 below treats 3 (wire 2) as having no local media and 4 (wire
                // 3) as using a "desktop" data channel.
                if (jsonObject.has("connType")) {
                    int connTypeInt = jsonObject.getInt("connType");
                    switch (connTypeInt) {
                        case 0:
                            connType = 1;
                            break;
                        case 1:
                            connType = 2;
                            break;
                        case 2:
                            connType = 3;
                            break;
                        case 3:
                            connType = 4;
                            break;
                        default:
                            throw new IllegalStateException("Deserialize message: Unexpected connectionType = " + connTypeInt);
                    }
                }
                if (jsonObject.has("useSimulcast")) {
                    useSimulcast = jsonObject.getBoolean("useSimulcast");
                }


            } else {
                // An object without "type" throws here, so messageType stays 0 and nothing is
                // dispatched.
                throw new Exception("deserialize");
            }
        } catch (Exception e) {
            // Every parse failure ends here and is only printed. If the type was already
            // recognised, the command still runs below with the values parsed so far.
            System.out.println("Deserialize exception in " + message);
        }
        // A message without a known type has nothing to dispatch.
        if (messageType == 0)
            return;



        // The command code is remapped through the same thirtySixValueMap that receiveMessage
        // uses. The case labels below are mapped values, not the codes set in the parse switch.
        int msg_type = CallStateMaps.thirtySixValueMap[EnumValues.ordinal(messageType)];
        CallManager callManager = this.callState;
        // Every branch reads or changes callState. Replies come back only through enqueue, never
        // as a return value.
        switch (msg_type) {
            // Sets up the local camera and microphone stream under peerId. A reply is queued
            // first, then a second message saying which local tracks exist.
            case 1:
                callManager.localPeerId = peerId;
                callManager.prepareLocalStreams();
                CallMessage joinedReply = new CallMessage();
                joinedReply.type = 20;
                joinedReply.callId = peerId;
                callManager.enqueue(joinedReply);
                // startVideo is called with device 2, the value the parse switch gives
                // "frontCamera", so an active camera starts on that device here.
                if (callManager.videoActive) {
                    callManager.startVideo(2);
                }
                CallMessage streamsReply = new CallMessage();
                streamsReply.type = 21;
                streamsReply.callId = peerId;
                // With video active, the camera track is registered in the shared validator
                // SparseArray under peerId, and the reply carries screenState 5 and the local
                // capture size. Otherwise screenState is 2 and the size stays unset.
                if (callManager.videoActive) {
                    streamsReply.timestamp = peerId;
                    VideoTrack videoTrack = callManager.videoTrack;
                    CertChainValidator trackRegistry = CertChainValidator.getInstance();
                    ((SparseArray) trackRegistry.validator).put(peerId, videoTrack);
                    streamsReply.screenState = 5;
                    FrameFormat replySize = streamsReply.size;
                    replySize.width = callManager.localSize.width;
                    replySize.height = callManager.localSize.height;
                } else {
                    streamsReply.screenState = 2;
                }
                // cameraState is 5 when an audio track exists and 2 when it does not, using the
                // same pair of codes as screenState above.
                streamsReply.cameraState = callManager.audioTrack == null ? 2 : 5;
                callManager.enqueue(streamsReply);
                break;
            // Records peerId as the screen stream and, if a screen connection exists, adds
            // callManager and its trackHolder to it. It then creates a "screen" video track fed by
            // a VideoSourceCapturer. The reply is queued even when there is no screen connection.
            case 2:
                callManager.screenPeerId = peerId;
                ScreenCaptureConnection screenConnection = callManager.screenConnection;
                // With no screen connection, screenTrack and screenSource stay null. Case 3/4 then
                // attaches nothing for this stream, and mute only skips it.
                if (screenConnection != null) {
                    screenConnection.add(callManager);
                    screenConnection.add(callManager.trackHolder);
                    PeerConnectionFactory peerConnectionFactory = callManager.factory;
                    VideoSource createVideoSource = peerConnectionFactory.createVideoSource(true);
                    callManager.screenTrack = peerConnectionFactory.createVideoTrack("screen", createVideoSource);
                    VideoSourceCapturer videoSourceCapturer = new VideoSourceCapturer(createVideoSource);
                    callManager.screenSource = videoSourceCapturer;
                    screenConnection.add(videoSourceCapturer);
                }
                // The screen stream reply is queued whether or not a screen connection existed.
                CallMessage screenReply = new CallMessage();
                screenReply.type = 20;
                screenReply.callId = peerId;
                callManager.enqueue(screenReply);
                break;
            // Shared by "receive" and "connect", which differ only in whether this side creates
            // the offer.
            case 3:
            case 4:
                // a receive-only connection has no local streams, but its session needs the factory
                callManager.prepareFactory();
                // Each remote peerId gets its own session built on the shared factory and the
                // parsed ICE servers.
                PeerConnectionSession peerSession = new PeerConnectionSession(peerId, callManager, iceServers, callManager.factory);
                PeerConnection pc = peerSession.connection;
                // connType 3 (wire value 2) skips local media. Otherwise localPeerId chooses
                // whether the camera and microphone or the screen track is sent on this
                // connection.
                if (connType != 3) {
                    callManager.prepareLocalStreams();
                    // For the camera stream the audio track is added directly under stream id
                    // "stream", and the video track goes through attachTrack with the useSimulcast
                    // flag. A localPeerId matching neither stored id adds no tracks.
                    if (localPeerId == callManager.localPeerId) {
                        pc.addTrack(callManager.audioTrack, Collections.singletonList("stream"));
                        VideoTrack localVideoTrack = callManager.videoTrack;
                        if (localVideoTrack != null) {
                            peerSession.attachTrack(localVideoTrack, useSimulcast);
                        }
                    } else if (localPeerId == callManager.screenPeerId) {
                        VideoTrack newMediaStream = callManager.screenTrack;
                        if (newMediaStream != null) {
                            peerSession.attachTrack(newMediaStream, useSimulcast);
                        }
                    }
                }
                // The session is stored before the reply and offer, so later setSDPAnswer or
                // setIceCandidate commands for this peerId can find it.
                callManager.peers.put(peerId, peerSession);
                CallMessage connectReply = new CallMessage();
                connectReply.type = 20;
                connectReply.callId = peerId;
                callManager.enqueue(connectReply);
                // Only the "connect" side initiates the offer
                boolean initiator = messageType == 3;
                // Mode 4 (wire value 3) gets a TiledFrameSender on the shared trackHolder. Only
                // the initiator opens the "desktop" channel, so the other side has no channel set
                // here.
                if (connType == 4) {
                    peerSession.dataChannelHandler = new TiledFrameSender(peerSession, callManager.trackHolder);
                    if (initiator) {
                        peerSession.dataChannelHandler.setDataChannel(pc.createDataChannel("desktop", new DataChannel.Init()));
                    }
                }
                // The offer callback is built with 0, while case 11 builds its answer callback
                // with 1.
                if (initiator) {
                    pc.createOffer(new CreateDescriptionCallback(peerSession, 0), new MediaConstraints());
                    break;
                }
                break;
            // Closes one stream or peer. The local camera and microphone peer releases its tracks
            // and unlocks devices, the screen peer stops capture and detaches its sinks, and any
            // other id disposes its peer session.
            case 5:
                if (peerId == callManager.localPeerId) {
                    callManager.localPeerId = -1;
                    // Teardown runs only when audio was active, and video is nested inside it.
                    // Video is stopped and device 2 unlocked before the audio track is dropped and
                    // device 1 unlocked.
                    if (callManager.audioActive) {
                        callManager.audioActive = false;
                        if (callManager.videoActive) {
                            callManager.videoActive = false;
                            callManager.stopVideo();
                            callManager.capturer = null;
                            callManager.videoTrack = null;
                            MultimediaToolsImpl.NativeUnlockDevices(2);
                        }
                        callManager.audioTrack = null;
                        MultimediaToolsImpl.NativeUnlockDevices(1);
                    }
                } else if (peerId == callManager.screenPeerId) {
                    callManager.screenPeerId = -1;
                    ScreenCaptureConnection closedScreen = callManager.screenConnection;
                    if (closedScreen != null) {
                        closedScreen.stopScreenCapture();
                        closedScreen.detachTrack(callManager);
                        closedScreen.detachTrack(callManager.trackHolder);
                        callManager.screenTrack = null;
                        closedScreen.detachTrack(callManager.screenSource);
                        callManager.screenSource = null;
                    }
                } else {
                    // An unknown peerId finds no session, so the close skips disposal but still
                    // runs the registry cleanup below.
                    SparseArray peersList = callManager.peers;
                    PeerSession removedSession = (PeerSession) peersList.get(peerId);
                    if (removedSession != null) {
                        ((PeerConnectionSession) removedSession).dispose();
                        peersList.remove(peerId);
                    }
                }
                ((SparseArray) CertChainValidator.getInstance().validator).remove(peerId);
                ((SparseArray) CertChainValidator.getInstance().factory).remove(peerId);
                // The registry removals and removePeer run for every close, whichever branch
                // matched above.
                callManager.removePeer(peerId);
                break;
            // Sends the pending header buffer of this peer's data channel on the worker executor,
            // keeping the dispatching thread free. It does nothing for an unknown peer or one
            // without a data channel handler.
            case 6:
                PeerSession headerSession = (PeerSession) callManager.peers.get(peerId);
                if (headerSession == null) {
                    break;
                }
                TiledFrameSender dataChannelHandler = ((PeerConnectionSession) headerSession).dataChannelHandler;
                if (dataChannelHandler != null) {
                    // The frame id is read now, when the task is queued, and not when it runs.
                    ChannelBuffer channelBuffer = dataChannelHandler.pendingHeader;
                    short frameId = channelBuffer.frameId;
                    ExecutorHolder.workerExecutor.execute(new SendBufferTask(dataChannelHandler, channelBuffer, frameId));
                    break;
                }
                break;
            // Queues a short command carrying the handler's current sizeX on the worker executor.
            // It does nothing if the peer or its data channel handler is missing.
            case 7:
                PeerSession commandSession = (PeerSession) callManager.peers.get(peerId);
                if (commandSession == null) {
                    break;
                }
                TiledFrameSender commandHandler = ((PeerConnectionSession) commandSession).dataChannelHandler;
                if (commandHandler != null) {
                    short sizeX = commandHandler.sizeX;
                    ExecutorHolder.workerExecutor.execute(new ShortCommandTask(commandHandler, sizeX));
                    break;
                }
                break;
            // Asks the user for screen-capture permission. On success it builds a
            // ScreenCapturerAndroid, records the capture size for the current rotation and binds
            // VoIPScreenSharingService.
            case 8:
                ScreenCaptureConnection sharedScreen = callManager.screenConnection;
                // getClass() on a null screen connection throws NullPointerException before the
                // permission intent is launched.
                sharedScreen.getClass();
                MediaProjectionManager mediaProjectionManager = (MediaProjectionManager)
                        App.sActivity.getApplication().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                Intent createScreenCaptureIntent = mediaProjectionManager.createScreenCaptureIntent();
                // The result is read from App.screenCaptureResultCode and App.screenCaptureData
                // right after this call returns.
                App.startActivityForResultInternal(createScreenCaptureIntent, true, 9000);
                // Any result but RESULT_OK leaves screen capture unstarted with no event queued.
                Intent projectionData = App.screenCaptureResultCode == Activity.RESULT_OK ? App.screenCaptureData : null;
                if (projectionData != null) {
                    // ProjectionStopCallback is given to the capturer here. Frames go to a
                    // CaptureFrameListener on the "CaptureThread" helper, which uses the shared
                    // EGL context held in anchors.
                    sharedScreen.capturer = new ScreenCapturerAndroid(projectionData, new ProjectionStopCallback());
                    SurfaceTextureHelper create = SurfaceTextureHelper.create("CaptureThread",
                            ((EglBase) CertChainValidator.getInstance().anchors).getEglBaseContext());
                    Context applicationContext = App.sActivity.getApplicationContext();
                    sharedScreen.capturer.initialize(create, applicationContext, new listeners.CaptureFrameListener(13, sharedScreen));
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    Display defaultDisplay = App.sActivity.getWindowManager().getDefaultDisplay();
                    defaultDisplay.getMetrics(displayMetrics);
                    // ROTATION_90 and ROTATION_270 swap the metrics into captureSize. For example,
                    // widthPixels 1080 and heightPixels 2340 at ROTATION_90 give Size(2340, 1080),
                    // and at ROTATION_0 they give Size(1080, 2340).
                    int rotation = defaultDisplay.getRotation();
                    int width = displayMetrics.widthPixels;
                    int height = displayMetrics.heightPixels;
                    if (rotation != Surface.ROTATION_90) {
                        if (rotation != Surface.ROTATION_270) {
                            sharedScreen.captureSize = new Size(width, height);
                        } else {
                            sharedScreen.captureSize = new Size(height, width);
                        }
                    } else {
                        sharedScreen.captureSize = new Size(height, width);
                    }
                    // Binding with BIND_AUTO_CREATE starts the service if needed. The connection
                    // callback object is sharedScreen.serviceConnection.
                    Intent serviceIntent = new Intent(applicationContext, VoIPScreenSharingService.class);
                    applicationContext.bindService(serviceIntent, sharedScreen.serviceConnection, Context.BIND_AUTO_CREATE);
                    break;
                }
                break;
            // Stops screen capture without detaching sinks or clearing screenPeerId. Those steps
            // happen only when the screen stream is closed in case 5.
            case 9:
                if (callManager.screenConnection != null)
                    callManager.screenConnection.stopScreenCapture();
                break;
            // The flags mean "mute": true turns the matching track off. The local peer handles
            // audio and camera, and the screen peer only its video track.
            case 10: {
                if (peerId == callManager.localPeerId) {
                    // a stream made without the microphone has no audio track
                    if (callManager.audioTrack != null)
                        callManager.audioTrack.setEnabled(!audio);
                    // Muting video disables the track, stops the camera and sets pendingVideoState
                    // to 2 before resumeVideo. Unmuting restarts capture on the stored device with
                    // pendingVideoState -1, unless that device is 1.
                    if (callManager.videoActive) {
                        callManager.videoTrack.setEnabled(!video);
                        if (video) {
                            callManager.stopVideo();
                            callManager.pendingVideoState = 2;
                            callManager.resumeVideo();
                        } else {
                            int dev = callManager.captureDevice;
                            if (dev != 1) {
                                callManager.pendingVideoState = -1;
                                callManager.startVideo(dev);
                            }
                        }
                    }
                } else if (peerId == callManager.screenPeerId) {
                    VideoTrack screenTrack = callManager.screenTrack;
                    if (screenTrack != null) {
                        screenTrack.setEnabled(!video);
                    }
                }
                // The event is queued for any peerId, matched or not. speaker and muted carry the
                // audio and video flags that receiveMessage reads into the "audio" and "video"
                // keys.
                CallMessage muteEvent = new CallMessage();
                muteEvent.type = 28;
                muteEvent.callId = peerId;
                muteEvent.speaker = audio;
                muteEvent.muted = video;
                callManager.enqueue(muteEvent);
            }
            break;
            // Applies a remote offer and then starts an answer on the same connection. An unknown
            // peerId is ignored.
            case 11:
                PeerSession offerSession = (PeerSession) callManager.peers.get(peerId);
                if (offerSession == null) {
                    break;
                }
                sd = new SessionDescription(SessionDescription.Type.OFFER, sdp);
                PeerConnectionSession peerConnectionSession = (PeerConnectionSession) offerSession;
                sdp.SetSdpObserver setSdpObserver = new sdp.SetSdpObserver();
                PeerConnection offerConnection = peerConnectionSession.connection;
                offerConnection.setRemoteDescription(setSdpObserver, sd);
                // createAnswer is called right after setRemoteDescription. The answer callback
                // gets 1 where the offer path in case 3/4 uses 0.
                offerConnection.createAnswer(new CreateDescriptionCallback(peerConnectionSession, 1), new MediaConstraints());
                break;
            // Completes an exchange this side started with createOffer by setting the remote
            // answer. An unknown peerId is ignored.
            case 12:
                PeerSession answerSession = (PeerSession) callManager.peers.get(peerId);
                if (answerSession == null) {
                    break;
                }
                sd = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
                PeerConnectionSession answeredSession = (PeerConnectionSession) answerSession;
                answeredSession.connection.setRemoteDescription(new sdp.SetSdpObserver(), sd);
                break;
            // Adds a remote ICE candidate to a known peer. An unknown peerId is ignored.
            case 13:
                PeerSession candidateSession = (PeerSession) callManager.peers.get(peerId);
                if (candidateSession == null) {
                    break;
                }
                // The "sdp" key carries the candidate line, and sdpMid and sdpMLineIndex keep
                // their defaults of null and 0 when absent.
                IceCandidate iceCandidate = new IceCandidate(sdpMid, sdpMLineIndex, sdp);
                ((PeerConnectionSession) candidateSession).connection.addIceCandidate(iceCandidate);
                break;
            // Stores the parsed format as the session's stats on a known peer.
            case 14:
                PeerSession statsSession = (PeerSession) callManager.peers.get(peerId);
                if (statsSession == null) {
                    break;
                }
                PeerConnectionSession statsConnection = (PeerConnectionSession) statsSession;
                // Any zero field discards the whole format. For example, width 640, height 0 and
                // frameRate 30 leaves the previous stats unchanged.
                if (!(format.width == 0 || format.height == 0 || format.fps == 0)) {
                    statsConnection.stats = format;
                }
                break;
            // Sets the in and out levels from parseVideoProfile on a known peer, so absent keys
            // apply level 3. applyBitrate runs only after both are set.
            case 15:
                PeerSession profileSession = (PeerSession) callManager.peers.get(peerId);
                if (profileSession == null) {
                    break;
                }
                PeerConnectionSession profileConnection = (PeerConnectionSession) profileSession;
                profileConnection.preferredLevel = inVideoProfile;
                profileConnection.bitrateLevel = outVideoProfile;
                profileConnection.applyBitrate();
                break;
            // Clears both track registries and releases the shared EglBase, then disposes every
            // peer session. The shutdown event is queued last.
            case 16:
                CertChainValidator registries = CertChainValidator.getInstance();
                ((SparseArray) registries.validator).clear();
                ((SparseArray) registries.factory).clear();
                ((EglBase) registries.anchors).release();
                // anchors is left null after release, and case 8 reads it for its EGL context.
                registries.anchors = null;
                // Sessions are disposed while iterating and the map is cleared only afterwards, so
                // removing entries does not shift keyAt indexes during the loop.
                for (int i = 0; i < callManager.peers.size(); i++) {
                    ((PeerConnectionSession) ((PeerSession) callManager.peers.get(callManager.peers.keyAt(i)))).dispose();
                }
                callManager.peers.clear();
                // This event is queued after every peer is disposed, so a reader sees it after
                // teardown is done.
                CallMessage closedEvent = new CallMessage();
                closedEvent.type = 34;
                callManager.enqueue(closedEvent);
                break;
            // Changes the camera device. If video is active and the device differs, capture
            // restarts on the new device and the branch ends early.
            case 17:
                if (callManager.videoActive) {
                    int cd = callManager.captureDevice;
                    // Restarting the camera here skips updateCaptureDevice, which otherwise runs
                    // for inactive video or an unchanged device.
                    if (cd != captureDevice) {
                        callManager.stopVideo();
                        callManager.startVideo(captureDevice);
                        break;
                    }
                }
                callManager.updateCaptureDevice();
                break;
            // Runs periodic upkeep: requests stats from every peer, records the current display
            // rotation for screen capture, and resumes a camera track left disabled while a resume
            // is pending.
            case 18:
                // Each getStats result goes to a StatsCallback bound to its session, so results
                // are matched back to the right peer.
                for (int i = 0; i < callManager.peers.size(); i++) {
                    PeerConnectionSession session = (PeerConnectionSession) ((PeerSession) callManager.peers.get(callManager.peers.keyAt(i)));
                    session.connection.getStats(new callbacks.StatsCallback(9, session));
                }
                ScreenCaptureConnection screen = callManager.screenConnection;
                if (screen != null) {
                    // With no captureSize, that is when capture was never set up, captureId is
                    // reset to -1. Otherwise it follows the current display rotation.
                    if (screen.captureSize == null) {
                        screen.captureId = -1;
                    } else {
                        int rotation = App.sActivity.getWindowManager().getDefaultDisplay().getRotation();
                        if (screen.captureId != rotation) {
                            screen.captureId = rotation;
                        }
                    }
                }
                if (callManager.videoActive) {
                    VideoTrack cameraTrack = callManager.videoTrack;
                    // A camera track is resumed only if it exists, is disabled and has
                    // pendingVideoState above 0. Mute sets that state to 2 and unmute sets it to
                    // -1.
                    if (cameraTrack != null && !cameraTrack.enabled() && callManager.pendingVideoState > 0) {
                        callManager.resumeVideo();
                        break;
                    }
                }
                break;
        }
    }
}
