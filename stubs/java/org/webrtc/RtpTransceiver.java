package org.webrtc;

import java.util.List;

/* Stand-in for the WebRTC Android SDK (org.webrtc), which no registry here serves for a JVM: plain, in-process. */
public class RtpTransceiver {
    public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE }

    public static final class RtpTransceiverInit {
        final RtpTransceiverDirection direction;
        final List<String> streamIds;
        final List<RtpParameters.Encoding> sendEncodings;

        public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds, List<RtpParameters.Encoding> sendEncodings) {
            this.direction = direction;
            this.streamIds = streamIds;
            this.sendEncodings = sendEncodings;
        }
    }

    private final RtpSender sender;
    final RtpTransceiverDirection direction;

    RtpTransceiver(MediaStreamTrack track, RtpTransceiverInit init) {
        sender = new RtpSender(track);
        RtpParameters parameters = new RtpParameters();
        // An empty sendEncodings leaves the sender with no encodings here, while the SDK gives it
        // one default encoding.
        parameters.encodings.addAll(init.sendEncodings);
        sender.setParameters(parameters);
        direction = init.direction;
    }

    public RtpSender getSender() { return sender; }
}
