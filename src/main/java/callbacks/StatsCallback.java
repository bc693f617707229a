/*
 * Turns each WebRTC stats report for one peer connection into call messages queued on the
 * session's callbacks. Inbound audio drives a talking flag (message 36), and inbound video drives
 * picture-size messages (32) and quality and stall messages (33). Each report is compared with the
 * values the session stored from the previous one, so a message is queued only when something
 * changed.
 */
package callbacks;

import com.e1c.mobile.videocalls.CallMessage;
import com.e1c.mobile.videocalls.PeerConnectionSession;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

/**
 * Kind 9: a peer's video statistics. A new picture size is reported as media info; the quality
 * (1 good, 2 average, 3 bad: the received picture against the size the engine expects) and
 * whether the picture stalled (no new frame since the last look) when they change; and whether the
 * peer talks (its audio level), when that changes.
 */
public final class StatsCallback implements RTCStatsCollectorCallback {
    public final int kind;
    public final PeerConnectionSession session;

    public StatsCallback(int kind, PeerConnectionSession session) {
        this.kind = kind;
        this.session = session;
    }

    /**
     * Stats members may be missing or of any boxed number type; a missing or non-numeric value
     * counts as 0, so an absent frame size reads as 0x0.
     */
    private static long number(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    @Override
    public void onStatsDelivered(RTCStatsReport report) {
        for (RTCStats stats : report.getStatsMap().values()) {
            if ("inbound-rtp".equals(stats.getType()) && "audio".equals(stats.getMembers().get("kind"))) {
                Object level = stats.getMembers().get("audioLevel");
                // A level above 0.01 counts as talking, and a missing level counts as silence; the
                // flag travels in the message's screenShare field.
                boolean talking = level instanceof Number && ((Number) level).doubleValue() > 0.01;
                if (talking != session.talking) {
                    session.talking = talking;
                    CallMessage peerTalking = new CallMessage();
                    peerTalking.type = 36;
                    peerTalking.callId = session.callId;
                    peerTalking.screenShare = talking;
                    session.callbacks.enqueue(peerTalking);
                }
            }
            // Everything below handles inbound video only; an inbound audio entry was already
            // handled above.
            if (!"inbound-rtp".equals(stats.getType()) || !"video".equals(stats.getMembers().get("kind")))
                continue;
            long frames = number(stats.getMembers().get("framesReceived"));
            int width = (int) number(stats.getMembers().get("frameWidth"));
            int height = (int) number(stats.getMembers().get("frameHeight"));

            // The session keeps the last reported size, so message 32 goes out once per new size
            // and carries the locally stored fps and flip state.
            if (width != session.sharedStats.width || height != session.sharedStats.height) {
                session.sharedStats.width = width;
                session.sharedStats.height = height;
                CallMessage info = new CallMessage();
                info.type = 32;
                info.callId = session.callId;
                info.size.width = width;
                info.size.height = height;
                info.size.fps = session.stats.fps;
                info.size.flipped = session.stats.flipped;
                session.callbacks.enqueue(info);
            }

            // A stall means the received frame count did not grow since the previous report;
            // connected is set only after this check, so a report seen while it is still false
            // never counts as stalled.
            boolean stalled = session.connected && frames == session.timestamp;
            session.connected = true;
            session.timestamp = frames;
            // Received area over the expected area from session.stats, multiplied in long: 640x360
            // against 1280x720 gives 0.25, quality 3; 960x540 gives 0.5625, quality 2; an expected
            // area of 0 forces ratio 1, quality 1.
            long expected = (long) session.stats.width * session.stats.height;
            session.ratio = expected == 0 ? 1 : (double) width * height / expected;
            int quality = session.ratio >= 0.75 ? 1 : session.ratio >= 0.3 ? 2 : 3;
            // Quality and stall state go out together in one message 33 whenever either differs
            // from the values last stored in encoderSettings.
            if (quality != session.encoderSettings.mode || stalled != session.encoderSettings.enabled) {
                session.encoderSettings.mode = quality;
                session.encoderSettings.enabled = stalled;
                CallMessage change = new CallMessage();
                change.type = 33;
                change.callId = session.callId;
                change.settings.mode = quality;
                change.settings.enabled = stalled;
                session.callbacks.enqueue(change);
            }
        }
    }
}
