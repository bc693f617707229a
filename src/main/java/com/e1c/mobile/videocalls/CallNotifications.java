/*
 * Static one-line wrappers around Android setters for notification channels, notification
 * builders, job conditions and telecom audio routes. Callers such as ChannelConfigurator configure
 * a channel through them. Each method acts only on the object passed in and keeps no state of its
 * own. The class is abstract and has only static members, so it is used without instances.
 */
package com.e1c.mobile.videocalls;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.content.Context;
import android.media.AudioAttributes;
import android.telecom.CallAudioState;
import android.telecom.Connection;

public abstract class CallNotifications {
	

	public static void enableChannelVibration(NotificationChannel channel) {
		channel.enableVibration(true);
	}

	public static void disableChannelVibration(NotificationChannel channel) {
		channel.enableVibration(false);
	}

	public static void prepareChannels() {

		
	}

	/**
	 * Notifications built this way go to the channel with this fixed ID, so a channel with that ID
	 * has to exist for them to show.
	 */
	public static void setCallChannelId(Notification.Builder builder) {
		builder.setChannelId("1c_inc_call_channel");
	}

	/**
	 * A null sound URI leaves the channel silent while still recording the given audio attributes.
	 */
	public static void setChannelSoundAttributes(NotificationChannel channel, AudioAttributes audioAttributes) {
		channel.setSound(null, audioAttributes);
	}

	public static void clearChannelSound(NotificationChannel channel) {
		channel.setSound(null, null);
	}

	public static void requireBatteryNotLow(JobInfo.Builder builder, boolean state) {
		builder.setRequiresBatteryNotLow(state);
	}

	/**
	 * The four route methods differ only in the CallAudioState route they request from telecom.
	 */
	public static void routeAudioToEarpiece(Connection connection) {
		connection.setAudioRoute(CallAudioState.ROUTE_EARPIECE);
	};

	public static void routeAudioToSpeaker(Connection connection) {
		connection.setAudioRoute(CallAudioState.ROUTE_SPEAKER);
	};

	public static void routeAudioToBluetooth(Connection connection) {
		connection.setAudioRoute(CallAudioState.ROUTE_BLUETOOTH);
	};

	public static void routeAudioToWiredHeadset(Connection connection) {
		connection.setAudioRoute(CallAudioState.ROUTE_WIRED_HEADSET);
	};

	public static void disableChannelLights(NotificationChannel channel) {
		channel.enableLights(false);
	}

	public static void requireStorageNotLow(JobInfo.Builder builder, boolean state) {
		builder.setRequiresStorageNotLow(state);
	}

	public static void setChannelBypassDnd(NotificationChannel channel) {
		channel.setBypassDnd(true);
	}
	
	public static Notification.Builder createNotificationBuilder(final Context context, final String id) {
		return new Notification.Builder(context, id);
	}

	public static NotificationChannel createNotificationChannel(final String id, final CharSequence channelName, final int importance) {
		return new NotificationChannel(id, channelName, importance);
	}

	/**
	 * Creates a NotificationChannel with the given ID and name and high importance.
	 * 
	 * @param channelId The channel ID.
	 * @param channelName The channel name.
	 * @return The new NotificationChannel.
	 */
	public static NotificationChannel createDefaultChannel(final String channelId, final String channelName) {
		// High importance lets the notification make a sound and appear as a heads-up.
		return new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
	}
}
