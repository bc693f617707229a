package org.webrtc;

import java.nio.ByteBuffer;

/* Stand-in for the WebRTC Android SDK (org.webrtc), which no registry here serves for a JVM: plain, in-process. */
public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        public int id = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);
        void onStateChange();
        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final String label;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;
    /** The channel of the other peer connection, once the two are connected. */
    DataChannel peer;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() { return label; }
    public State state() { return state; }
    public void registerObserver(Observer observer) { this.observer = observer; }
    public void unregisterObserver() { observer = null; }

    /** The bytes reach the other side's observer, on the signaling thread, while the channel is open. */
    public boolean send(Buffer buffer) {
        DataChannel other = peer;
        if (state != State.OPEN || other == null)
            return false;
        // The bytes are copied to a channel in this process; nothing is buffered, so
        // onBufferedAmountChange never fires.
        ByteBuffer source = buffer.data.duplicate();
        ByteBuffer copy = ByteBuffer.allocate(source.remaining());
        copy.put(source).flip();
        Buffer message = new Buffer(copy, buffer.binary);
        PeerConnection.signaling.execute(() -> {
            Observer o = other.observer;
            if (other.state == State.OPEN && o != null)
                o.onMessage(message);
        });
        return true;
    }

    /**
     * Unlike WebRTC, the observer hears this on the caller's thread, so close reports CLOSED at
     * once.
     */
    void setState(State newState) {
        if (state == newState)
            return;
        state = newState;
        Observer o = observer;
        if (o != null)
            o.onStateChange();
    }

    public void close() {
        DataChannel other = peer;
        setState(State.CLOSED);
        if (other != null && other.state != State.CLOSED)
            PeerConnection.signaling.execute(() -> other.setState(State.CLOSED));
    }

    public void dispose() { observer = null; }
}
