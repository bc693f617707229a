package org.webrtc;

/* Stand-in for the WebRTC Android SDK (org.webrtc), which no registry here serves for a JVM: plain, in-process. */
public class SurfaceTextureHelper {
    public final String threadName;

    private SurfaceTextureHelper(String threadName) { this.threadName = threadName; }

    /**
     * No thread is started here, unlike the SDK.
     */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    public void dispose() { }
}
