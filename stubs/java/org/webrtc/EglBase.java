package org.webrtc;

/* Stand-in for the WebRTC Android SDK (org.webrtc), which no registry here serves for a JVM: plain, in-process. */
public class EglBase {
    /** A rendering context that views and capturers share. */
    public static class Context {
    }

    private Context context = new Context();

    /**
     * No EGL context is made; release only drops the marker object.
     */
    public static EglBase create() { return new EglBase(); }

    public Context getEglBaseContext() { return context; }

    public void release() { context = null; }
}
