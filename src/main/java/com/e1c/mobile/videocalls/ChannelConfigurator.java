package com.e1c.mobile.videocalls;

import android.app.NotificationChannel;
import android.media.AudioAttributes;
import android.media.AudioManager;

/**
 * Finishes a notification channel according to kind and always returns the same channel it was
 * given. Kind 0 gets ring-style audio attributes with no sound URI, no vibration, no lights and a
 * Do Not Disturb bypass. Kind 1 is made silent and still, and any other kind is left unchanged.
 */
public final class ChannelConfigurator extends ChannelConfigBase {

	public final int kind;

	public ChannelConfigurator(String id, String name, int importance, boolean low, int kind) {
		super(id, name, importance, low);
		this.kind = kind;
	}

	@Override
	public final NotificationChannel configure(NotificationChannel channel) {
		NotificationChannel channelRet = null;

		switch (kind) {
			case 0:
			AudioAttributes audioAttributes = new AudioAttributes.Builder()
			.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
			.setLegacyStreamType(AudioManager.STREAM_RING)
			.setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
			.build();
		// A failure here is swallowed so the remaining settings are still applied.
		try {
			CallNotifications.setChannelSoundAttributes(channel, audioAttributes);
		} catch (Exception exceptionIgnored) {
		}
			CallNotifications.disableChannelVibration(channel);

			CallNotifications.disableChannelLights(channel);

			CallNotifications.setChannelBypassDnd(channel);

			channelRet = channel;
			break;
		
		case 1:
			CallNotifications.clearChannelSound(channel);
			CallNotifications.disableChannelVibration(channel);
			channelRet = channel;			
			break;

		default:
			channelRet = channel;
			break;
		}

		return channelRet;
	}
}
