package org.webrtc;

/* Stand-in for the WebRTC Android SDK (org.webrtc), which no registry here serves for a JVM: plain, in-process. */
public class RtpSender {
    private final MediaStreamTrack track;
    private RtpParameters parameters = new RtpParameters();

    RtpSender(MediaStreamTrack track) {
        this.track = track;
        parameters.encodings.add(new RtpParameters.Encoding(null, true, null));
    }

    public MediaStreamTrack track() { return track; }

    /** A copy: changes apply through setParameters. */
    public RtpParameters getParameters() {
        RtpParameters copy = new RtpParameters();
        for (RtpParameters.Encoding e : parameters.encodings) {
            RtpParameters.Encoding c = new RtpParameters.Encoding(e.rid, e.active, e.scaleResolutionDownBy);
            c.maxBitrateBps = e.maxBitrateBps;
            copy.encodings.add(c);
        }
        return copy;
    }

    /**
     * Any parameters are accepted and kept as passed, and true is always returned, unlike the SDK,
     * which returns false for invalid ones.
     */
    public boolean setParameters(RtpParameters parameters) {
        this.parameters = parameters;
        return true;
    }
}
