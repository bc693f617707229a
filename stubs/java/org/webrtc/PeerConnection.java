package org.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/* Stand-in for the WebRTC Android SDK (org.webrtc), which no registry here serves for a JVM: plain, in-process. */
/**
 * Connections live in this process only. The SDP text lists the connection's tracks, transceivers
 * and data channels, and its session id names the connection; once two connections have set each
 * other's descriptions they are connected: each hears of the other's media stream and data
 * channels, frames of the sending tracks reach the receiving ones, and the channels open. ICE
 * candidates name 127.0.0.1. Observers are called on one signaling thread.
 */
public class PeerConnection {

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public static class IceServer {
        public final String url, username, password;

        IceServer(String url, String username, String password) {
            this.url = url;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) { return new Builder(url); }

        public static class Builder {
            private final String url;
            private String username = "", password = "";

            Builder(String url) { this.url = url; }
            public Builder setUsername(String username) { this.username = username; return this; }
            public Builder setPassword(String password) { this.password = password; return this; }
            public IceServer createIceServer() { return new IceServer(url, username, password); }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) { }
        default void onConnectionChange(PeerConnectionState newState) { }
    }

    static final ExecutorService signaling = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "signaling");
        thread.setDaemon(true);
        return thread;
    });
    private static final AtomicLong sessionIds = new AtomicLong(4000);
    private static final Map<String, PeerConnection> live = new ConcurrentHashMap<>();

    /** Frames of a sending track, counted, on their way to the other side's track. */
    static final class Link implements VideoSink {
        final VideoTrack from;
        final VideoTrack to;
        long frames, bytes;
        int width, height;

        Link(VideoTrack from, VideoTrack to) {
            this.from = from;
            this.to = to;
        }

        @Override
        public synchronized void onFrame(VideoFrame frame) {
            frames++;
            width = frame.getRotatedWidth();
            height = frame.getRotatedHeight();
            bytes += (long) width * height * 3 / 2;
            to.onFrame(frame);
        }
    }

    private final Observer observer;
    private final String sessionId = Long.toString(sessionIds.incrementAndGet());
    private final List<MediaStreamTrack> tracks = new ArrayList<>();
    private final List<DataChannel> channels = new ArrayList<>();
    private final List<Link> inbound = new ArrayList<>();
    /** The other side's microphone tracks; the microphone stand-in hears sound while its track is on. */
    private final List<MediaStreamTrack> inboundAudio = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription local, remote;
    private PeerConnection other;
    private PeerConnectionState state = PeerConnectionState.NEW;

    /**
     * The configuration, ICE servers and SDP semantics included, is ignored; WebRTC would use it
     * to reach other hosts.
     */
    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.observer = observer;
        live.put(sessionId, this);
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        tracks.add(track);
        return new RtpSender(track);
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
        tracks.add(track);
        return new RtpTransceiver(track, init);
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(label);
        channels.add(channel);
        return channel;
    }

    /** The session text: this connection's id, then a media section per track and one for data. */
    private String describe() {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(sessionId).append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        int mid = 0;
        for (MediaStreamTrack track : tracks) {
            sdp.append("m=").append(track.kind()).append(" 9 UDP/TLS/RTP/SAVPF ").append(track.kind().equals("audio") ? "111" : "96")
                    .append("\r\nc=IN IP4 127.0.0.1\r\na=mid:").append(mid++).append("\r\na=msid:stream ").append(track.id()).append("\r\n");
        }
        if (!channels.isEmpty())
            sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 127.0.0.1\r\na=mid:").append(mid++).append("\r\n");
        return sdp.toString();
    }

    private static String sessionOf(SessionDescription description) {
        for (String line : description.description.split("\r\n"))
            if (line.startsWith("o=- "))
                return line.split(" ")[1];
        return null;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        // Constraints are ignored and an offer never fails; its text lists this side's tracks, not
        // negotiated codecs.
        signaling.execute(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe())));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signaling.execute(() -> {
            if (remote == null || remote.type != SessionDescription.Type.OFFER)
                sdpObserver.onCreateFailure("no remote offer");
            else
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe()));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        signaling.execute(() -> {
            local = description;
            sdpObserver.onSetSuccess();
            // Unlike WebRTC, one host candidate per media section goes out at once, with no
            // gathering-state or signaling-state callbacks.
            int index = 0;
            for (String line : description.description.split("\r\n"))
                if (line.startsWith("m="))
                    observer.onIceCandidate(new IceCandidate(Integer.toString(index), index++,
                            "candidate:1 1 udp 2122260223 127.0.0.1 " + (50000 + Integer.parseInt(sessionId) % 10000) + " typ host"));
            connectIfPaired();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        signaling.execute(() -> {
            // Only a description whose session id names a connection of this process is accepted,
            // where WebRTC takes any valid SDP.
            PeerConnection peer = live.get(String.valueOf(sessionOf(description)));
            if (peer == null) {
                sdpObserver.onSetFailure("unknown session");
                return;
            }
            remote = description;
            other = peer;
            sdpObserver.onSetSuccess();
            connectIfPaired();
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        // Candidates are only stored and connecting does not depend on them, unlike WebRTC, where
        // ICE checks them.
        synchronized (remoteCandidates) {
            remoteCandidates.add(candidate);
        }
        return true;
    }

    /** Both sides know each other's description: they connect. */
    private void connectIfPaired() {
        PeerConnection peer = other;
        if (state != PeerConnectionState.NEW || local == null || remote == null || peer == null
                || peer.other != this || peer.local == null || peer.remote == null || peer.state != PeerConnectionState.NEW)
            return;
        // Both sides become connected at once, without the ICE and signaling callbacks WebRTC
        // sends first.
        state = PeerConnectionState.CONNECTED;
        peer.state = PeerConnectionState.CONNECTED;
        for (DataChannel mine : channels)
            pairChannel(mine, peer);
        for (DataChannel theirs : peer.channels)
            if (theirs.peer == null)
                peer.pairChannel(theirs, this);
        peer.receiveMedia(this);
        receiveMedia(peer);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
        peer.observer.onConnectionChange(PeerConnectionState.CONNECTED);
    }

    /** The other side gets its end of this side's channel, and both open. */
    private void pairChannel(DataChannel mine, PeerConnection peer) {
        DataChannel theirs = new DataChannel(mine.label());
        peer.channels.add(theirs);
        mine.peer = theirs;
        theirs.peer = mine;
        peer.observer.onDataChannel(theirs);
        mine.setState(DataChannel.State.OPEN);
        theirs.setState(DataChannel.State.OPEN);
    }

    /** The sender's tracks arrive here as one remote stream. */
    private void receiveMedia(PeerConnection sender) {
        MediaStream stream = new MediaStream("stream");
        for (MediaStreamTrack track : sender.tracks) {
            if (track instanceof VideoTrack) {
                VideoTrack received = new VideoTrack("remote-" + track.id());
                Link link = new Link((VideoTrack) track, received);
                ((VideoTrack) track).addSink(link);
                inbound.add(link);
                stream.videoTracks.add(received);
            } else {
                inboundAudio.add(track);
                stream.audioTracks.add(new AudioTrack("remote-" + track.id()));
            }
        }
        // onAddStream is called under either SDP semantics, whereas WebRTC calls it only for Plan
        // B and reports tracks through onAddTrack.
        if (!stream.videoTracks.isEmpty() || !stream.audioTracks.isEmpty())
            observer.onAddStream(stream);
    }

    /** Counts of the video received: frames, bytes and the last frame's size. */
    public void getStats(RTCStatsCollectorCallback callback) {
        signaling.execute(() -> {
            // Only counts kept in this process are reported; audioLevel is 1 while the sending
            // track is enabled and 0 otherwise, not a measured level.
            long now = System.currentTimeMillis() * 1000;
            Map<String, RTCStats> stats = new HashMap<>();
            int n = 0;
            for (Link link : inbound) {
                Map<String, Object> members = new HashMap<>();
                synchronized (link) {
                    members.put("kind", "video");
                    members.put("framesReceived", link.frames);
                    members.put("bytesReceived", link.bytes);
                    members.put("frameWidth", link.width);
                    members.put("frameHeight", link.height);
                }
                String id = "IT" + n++;
                stats.put(id, new RTCStats(now, "inbound-rtp", id, members));
            }
            for (MediaStreamTrack track : inboundAudio) {
                Map<String, Object> members = new HashMap<>();
                members.put("kind", "audio");
                members.put("audioLevel", track.enabled() ? 1.0 : 0.0);
                String id = "IT" + n++;
                stats.put(id, new RTCStats(now, "inbound-rtp", id, members));
            }
            callback.onStatsDelivered(new RTCStatsReport(now, stats));
        });
    }

    public PeerConnectionState connectionState() { return state; }

    public void dispose() {
        state = PeerConnectionState.CLOSED;
        live.remove(sessionId);
        for (Link link : inbound)
            link.from.removeSink(link);
        for (DataChannel channel : channels)
            channel.close();
    }
}
