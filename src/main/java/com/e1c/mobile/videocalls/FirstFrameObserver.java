/*
 * Forwards the camera's first-frame event to the owning CallManager's onFirstFrame; other events
 * keep the adapter's behaviour.
 */
package com.e1c.mobile.videocalls;

import com.e1c.mobile.CameraEventsAdapter;

public final class FirstFrameObserver extends CameraEventsAdapter {
	public final CallManager session;

	public FirstFrameObserver(CallManager owner) {
		session = owner;
	}

	@Override
	public final void onFirstFrameAvailable() {
		session.onFirstFrame();
	}
}
