package com.e1c.mobile.videocalls;

import com.e1c.mobile.Utils;

import org.webrtc.Size;
import org.webrtc.VideoCapturer;

/**
 * Applies one step to a foreground service, chosen by kind. Kind 0 treats payload as a VoIPService
 * and promotes the service with the call notification built from it. Any other kind treats the
 * service as a VoIPScreenSharingService and payload as a ScreenCaptureConnection. It starts that
 * service in the foreground, then starts capture at the connection's size.
 */
public final class ForegroundServiceAction extends ServiceAction {

	private static final int CALL_NOTIFICATION_ID = 1879048194;

	public final int kind;
	public final Object payload;

	public ForegroundServiceAction(int kind, Object payload) {
		this.kind = kind;
		this.payload = payload;
	}

	@Override
	public final void apply(VoIPForegroundService service) {
		switch (kind) {
			case 0:
				Utils.logSimple("ONGOING service is connected");
				service.startForeground(
					CALL_NOTIFICATION_ID,
					VoIPService.createNotification((VoIPService) payload)
				);
				break;
			default:
				VoIPScreenSharingService screenService = (VoIPScreenSharingService) service;
				if (screenService != null) {
					screenService.startForeground();
					ScreenCaptureConnection connection = (ScreenCaptureConnection) payload; 
					VideoCapturer capturer = connection.capturer;
					Size size = connection.captureSize;
					capturer.startCapture(size.width, size.height, 0);
				}
				break;
		}
	}
}
