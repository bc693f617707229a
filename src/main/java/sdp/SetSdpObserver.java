/*
 * Gives WebRTC session-description calls a default callback target. Subclasses override only the
 * success hooks they need. Every create or set failure is logged as a warning under the RTC tag,
 * with the error text appended.
 */
package sdp;

import android.util.Log;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Hears how a session description was made or set; failures are logged, the rest is for subclasses.
 */
public class SetSdpObserver implements SdpObserver {

    @Override
    public void onCreateSuccess(SessionDescription description) {
    }

    @Override
    public void onSetSuccess() {
    }

    @Override
    public void onCreateFailure(String error) {
        Log.w("RTC", "Session description not created: " + error);
    }

    @Override
    public void onSetFailure(String error) {
        Log.w("RTC", "Session description not set: " + error);
    }
}
