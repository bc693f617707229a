/*
 * Holds the state of one video call session and turns local events into CallMessage objects for
 * the engine. prepareFactory and then prepareLocalStreams must run before startVideo, which feeds
 * camera frames into the video source they create; resumeVideo injects black frames into that same
 * source. Every notification goes through enqueue: capture-device changes, remote streams, peer
 * removal, and screen sharing start and stop. enqueue pairs the locked queue with a semaphore
 * permit. Remote video tracks are kept by call id in the SparseArray held in CertChainValidator's
 * validator field.
 */
package com.e1c.mobile.videocalls;

import android.util.SparseArray;

import com.e1c.mobile.App;
import com.e1c.mobile.CertChainValidator;
import com.e1c.mobile.MultimediaToolsImpl;
import com.e1c.mobile.VideoFrameSink;
import com.e1c.mobile.TiledFrameSink;
import com.e1c.mobile.VideoSourceCapturer;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Semaphore;

import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.EglBase;
import org.webrtc.JavaI420Buffer;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.Size;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * The call state behind RTCProcessImpl: the WebRTC factory, the local microphone, camera and
 * screen streams, the peer sessions, and the queue of events for the engine. As the sink of the
 * screen capture it reports when sharing starts and stops.
 */
public class CallManager implements VideoFrameSink {

    /** Events for the engine, read by RTCProcessImpl.receiveMessage; also the queue's lock. */
    public final Queue<CallMessage> messageQueue = new ArrayDeque<>();
    /**
     * Counts queued messages: enqueue releases one permit per message, so each permit a reader
     * acquires matches one message in the queue.
     */
    public final Semaphore messageSemaphore = new Semaphore(0);
    /**
     * -1 until set; it is the call id stamped on the capture-device messages sent by
     * updateCaptureDevice.
     */
    public int localPeerId = -1;
    /**
     * -1 until set; it is the call id stamped on the screen-sharing start and stop messages.
     */
    public int screenPeerId = -1;
    /**
     * Set from the engine's device lock in prepareLocalStreams; true only when the camera lock
     * succeeded.
     */
    public boolean videoActive;
    /**
     * Set from the engine's microphone lock in prepareLocalStreams; it also gates whether the
     * camera is tried.
     */
    public boolean audioActive;
    public PeerConnectionFactory factory;
    public AudioTrack audioTrack;
    public VideoSource videoSource;
    public VideoTrack videoTrack;
    public VideoCapturer capturer;
    /** 2 front camera, 3 back camera, 1 none. */
    public int captureDevice = 1;
    /**
     * Used for both camera capture and the black placeholder frames, so the two always match in
     * size.
     */
    public Size localSize = new Size(640, 480);
    /** While above 0, the muted camera track gets placeholder frames. */
    public int pendingVideoState;
    public ScreenCaptureConnection screenConnection;
    public TiledFrameSink trackHolder;
    public VideoTrack screenTrack;
    public VideoSourceCapturer screenSource;
    public final SparseArray peers = new SparseArray();

    /**
     * The queue is changed only under its own monitor. The permit is released after leaving that
     * monitor, so a reader woken by it can lock the queue without contending with this writer.
     */
    public void enqueue(CallMessage message) {
        synchronized (messageQueue) {
            messageQueue.add(message);
        }
        messageSemaphore.release();
    }

    /**
     * Only type and call id are set; every other field keeps CallMessage's defaults.
     */
    private CallMessage message(int type, int callId) {
        CallMessage message = new CallMessage();
        message.type = type;
        message.callId = callId;
        return message;
    }

    /** The factory, with the screen's capture connection and sink, once. */
    public void prepareFactory() {
        // The screen capture connection and the tiled sink are created together with the factory,
        // so both stay null until the first call.
        if (factory == null) {
            factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
            screenConnection = new ScreenCaptureConnection();
            trackHolder = new TiledFrameSink();
        }
    }

    /** The factory, the microphone and the camera track, each once, and only if the engine lets go of the device. */
    public void prepareLocalStreams() {
        prepareFactory();
        // A failed microphone lock leaves audioTrack null, so the lock is tried again on the next
        // call.
        if (audioTrack == null) {
            audioActive = MultimediaToolsImpl.NativeTryLockDevices(1, 0);
            if (audioActive)
                audioTrack = factory.createAudioTrack("audio", factory.createAudioSource(new MediaConstraints()));
        }
        // The camera is tried only while the microphone is held, so a denied microphone also
        // leaves video off.
        if (videoTrack == null && audioActive) {
            videoActive = MultimediaToolsImpl.NativeTryLockDevices(2, 0);
            if (videoActive) {
                videoSource = factory.createVideoSource(false);
                videoTrack = factory.createVideoTrack("camera", videoSource);
            }
        }
    }

    /** Captures from the front (2) or back (3) camera and tells the engine which one it is. */
    public void startVideo(int device) {
        Camera1Enumerator cameras = new Camera1Enumerator(false);
        String chosen = null;
        // If several cameras match, the last one listed wins. With no match, captureDevice falls
        // back to 1 and no capturer starts.
        for (String name : cameras.getDeviceNames())
            if (device == 2 ? cameras.isFrontFacing(name) : cameras.isBackFacing(name))
                chosen = name;
        captureDevice = chosen == null ? 1 : device;
        if (chosen != null) {
            capturer = cameras.createCapturer(chosen, new FirstFrameObserver(this));
            // The EGL context for the capture thread's SurfaceTextureHelper comes from the object
            // stored in CertChainValidator's anchors field.
            EglBase egl = (EglBase) CertChainValidator.getInstance().anchors;
            // Frames go to videoSource's observer, so prepareLocalStreams must have created
            // videoSource first; otherwise this line throws NullPointerException.
            capturer.initialize(SurfaceTextureHelper.create("CaptureThread", egl.getEglBaseContext()),
                    App.sActivity.getApplicationContext(), videoSource.getCapturerObserver());
            capturer.startCapture(localSize.width, localSize.height, 30);
        }
        // The engine is told the resulting device even when no camera matched, so it receives 1 in
        // that case.
        updateCaptureDevice();
    }

    public void stopVideo() {
        // The capturer is stopped but kept, so the field stays non-null afterwards. An interrupted
        // stop is only printed.
        if (capturer != null) {
            try {
                capturer.stopCapture();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /** While the camera is muted, its track gets a black frame in place of the last picture. */
    public void resumeVideo() {
        // Each call uses up one pending placeholder. With a count of zero or less, or with no
        // video source, the call does nothing.
        if (pendingVideoState <= 0 || videoSource == null)
            return;
        pendingVideoState--;
        // Y=16 with U=V=128 is black in limited-range YUV. At 640x480 that means 307200 luma bytes
        // and 76800 bytes in each chroma plane.
        JavaI420Buffer black = JavaI420Buffer.allocate(localSize.width, localSize.height);
        fill(black.getDataY(), (byte) 16);
        fill(black.getDataU(), (byte) 128);
        fill(black.getDataV(), (byte) 128);
        // Rotation 0, timestamped with the current System.nanoTime so the frame sits on the
        // capture timeline.
        videoSource.getCapturerObserver().onFrameCaptured(new VideoFrame(black, 0, System.nanoTime()));
    }

    /**
     * Writes from the plane's current position up to its limit, advancing the position as it goes.
     */
    private static void fill(ByteBuffer plane, byte value) {
        while (plane.hasRemaining())
            plane.put(value);
    }

    public void updateCaptureDevice() {
        // Type 35 for the local peer, with the capture device code 1, 2 or 3 carried in muteState.
        CallMessage message = message(35, localPeerId);
        message.muteState = captureDevice;
        enqueue(message);
    }

    public void removePeer(int peerId) {
        // Only notifies the engine; unlike releaseSession, this leaves the call's entry in the
        // renderer map alone.
        enqueue(message(22, peerId));
    }

    /** A peer's stream arrived: its video is registered under the call id for the renderer views. */
    public void addRemoteStream(int callId, MediaStream stream, int width, int height) {
        CallMessage message = message(21, callId);
        // The call id is also carried in the timestamp field.
        message.timestamp = callId;
        // Only the first video track is registered. A stream without video leaves any earlier
        // entry for this call id in place.
        if (!stream.videoTracks.isEmpty())
            ((SparseArray) CertChainValidator.getInstance().validator).put(callId, stream.videoTracks.get(0));
        // Each state is 5 when the stream has tracks of that kind and 2 otherwise. Audio decides
        // cameraState and video decides screenState, so a video-only stream gives cameraState 2
        // and screenState 5.
        message.cameraState = stream.audioTracks.isEmpty() ? 2 : 5;
        message.screenState = stream.videoTracks.isEmpty() ? 2 : 5;
        message.size.width = width;
        message.size.height = height;
        enqueue(message);
    }

    /**
     * Drops the call's track from the renderer map, then sends the same type 22 message that
     * removePeer sends.
     */
    public void releaseSession(int callId) {
        ((SparseArray) CertChainValidator.getInstance().validator).remove(callId);
        enqueue(message(22, callId));
    }

    /** The camera delivered its first picture. */
    public void onFirstFrame() {
        // Sends the capture device again once real frames are flowing.
        updateCaptureDevice();
    }

    /** Screen sharing started. */
    @Override
    public void onStart() {
        // Start and stop both use type 24 on screenPeerId and differ only in the video flag, which
        // only start sets.
        CallMessage message = message(24, screenPeerId);
        message.video = true;
        enqueue(message);
    }

    /** Screen sharing stopped. */
    @Override
    public void onStop() {
        enqueue(message(24, screenPeerId));
    }

    /** Only the start and stop of sharing matter here. */
    @Override
    public void onFrame(VideoFrame frame) {
    }
}
