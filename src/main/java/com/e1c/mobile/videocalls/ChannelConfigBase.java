/*
 * Template for registering a notification channel. register builds the base channel from id, name
 * and importance and turns badges off for quiet channels. It then lets the subclass adjust the
 * channel through configure and hands the result to NotificationManager.
 */
package com.e1c.mobile.videocalls;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * A notification channel of the calls (API 26): made with its name and importance, set up by the
 * subclass, then registered.
 */
public abstract class ChannelConfigBase {
    public final String id;
    public final String name;
    public final int importance;
    /** A quiet channel: no badge on the app icon. */
    public final boolean low;

    public ChannelConfigBase(String id, String name, int importance, boolean low) {
        this.id = id;
        this.name = name;
        this.importance = importance;
        this.low = low;
    }

    public abstract NotificationChannel configure(NotificationChannel channel);

    /**
     * Whatever configure returns is what gets registered, so a subclass must return a channel,
     * normally the one it was given. Registering an id that already exists does not create a
     * second channel.
     */
    public final void register(Context context) {
        NotificationChannel channel = CallNotifications.createNotificationChannel(id, name, importance);
        if (low)
            channel.setShowBadge(false);
        context.getSystemService(NotificationManager.class).createNotificationChannel(configure(channel));
    }
}
