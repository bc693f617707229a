/*
 * Foreground service for an active screen share. It builds a soundless notification with the
 * screen-sharing texts and the app icons, and starts itself in the foreground with it.
 */
package com.e1c.mobile.videocalls;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Build;

import com.e1c.mobile.ApiCompat;
import com.e1c.mobile.R;
import com.e1c.mobile.common.NotificationUtils;

public class VoIPScreenSharingService extends VoIPForegroundService {

    /**
     * A fixed ID, so repeated startForeground calls replace the one notification instead of adding
     * another.
     */
    private final static int SCREEN_SHARING_NOTIFICATION = 0x70000004;

    private Notification buildScreenNotification() {
        String text = this.getString(R.string.NotificationActiveScreen);
        String subText = this.getString(R.string.NotificationActiveScreenDetail);

        /* Create builder */
        Notification.Builder builder = new Notification.Builder(this)
                .setContentTitle(text)
                .setContentText(subText)
                .setSound(null, null);

        // The channel is made here too: the media tools may not have made it yet.
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager.class).createNotificationChannel(ApiCompat.createChannel());
            ApiCompat.applyChannel(builder);
        }
        else
            builder.setPriority(Notification.PRIORITY_LOW);

        NotificationUtils.applyIcons(this, builder);

        return builder.build();
    }

    public void startForeground() {
        this.startForeground(SCREEN_SHARING_NOTIFICATION, this.buildScreenNotification());
    }

}
