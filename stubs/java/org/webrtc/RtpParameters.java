package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/* Stand-in for the WebRTC Android SDK (org.webrtc), which no registry here serves for a JVM: plain, in-process. */
public class RtpParameters {
    public static class Encoding {
        public String rid;
        public boolean active;
        public Integer maxBitrateBps;
        public Double scaleResolutionDownBy;

        public Encoding(String rid, boolean active, Double scaleResolutionDownBy) {
            this.rid = rid;
            this.active = active;
            this.scaleResolutionDownBy = scaleResolutionDownBy;
        }
    }

    public final List<Encoding> encodings = new ArrayList<>();
}
