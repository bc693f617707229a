/*
 * Builds and posts notifications and, on Android 8 and later, keeps one notification channel per
 * channel type and sound. getChannelId builds a stable base id. That base id is the key in the
 * "notifications" preferences under which the id actually registered with the system is stored.
 * getOrCreateChannel replaces a channel under a fresh "_v_" id when its name, sound or vibration
 * has to change. showNotification finds the channel through that mapping, or uses builder defaults
 * on older versions, then applies icons and text, trims the active notifications and posts. The
 * same preferences also hold the channel setup version and the push token data.
 */
package com.e1c.mobile.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

import com.e1c.mobile.EnumValues;
import com.e1c.mobile.R;
import com.e1c.mobile.videocalls.CallNotifications;

import java.util.Arrays;
import java.util.Objects;
import java.util.Random;

/**
 * Holds only static members and is used without instances.
 */
public class NotificationUtils {

    /**
     * Looks up the registered id for the base id, falling back to the base id itself, and reads
     * the existing channel's name, sound, attributes and vibration. It then works out the wanted
     * values and does one of three things: creates the channel, returns the existing one
     * unchanged, or deletes it and creates a replacement under a new id saved back under the base
     * key. The app cannot change an existing channel's sound or vibration, which is why a new id
     * is needed.
     */
    public static NotificationChannel getOrCreateChannel(Context context, NotificationManager notificationManager, int channelType, String sound) {
        SharedPreferences notificationPreferences = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        SharedPreferences preferences = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        // Until a channel has been recreated there is no mapping, so the base id is used, e.g.
        // type 3 gives "1c_mobile_channel_ecscalls".
        String channelId = preferences.getString(getChannelId(channelType, sound), getChannelId(channelType, sound));
        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
        String channelName = context.getString(R.string.channel_default);
        String overwritingChannelName;
        Uri oldSoundUri = null;
        AudioAttributes oldAudioAttr = null;
        long[] oldPattern = null;
        long[] newPattern;

        if (channel != null) {
            // The stored name, not the localized default, is kept so the comparison below can tell
            // when the wanted name has changed, for example after a locale switch.
            channelName = channel.getName().toString();
            oldSoundUri = channel.getSound();
            oldAudioAttr = channel.getAudioAttributes();
            oldPattern = channel.getVibrationPattern();
        }

        Uri soundURI = getSoundUri(channelType, context, sound);
        AudioAttributes audioAttributes = null;
        // Attributes exist only together with a sound, so a silent channel gets null for both.
        if (soundURI != null)
            audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build();

        // Messages and calls get fixed localized names; other types keep the existing name or the
        // default string.
        if (channelType == 2) {
            overwritingChannelName = context.getString(R.string.channel_messages);
            // Reusing the old array makes the later vibration comparison equal, so message and
            // default channels are never recreated because of vibration.
            newPattern = oldPattern;
        } else if (channelType == 3) {
            overwritingChannelName = context.getString(R.string.channel_calls);
            // Alternates 500 ms off and 1000 ms on five times, 7500 ms in all.
            long[] vibrationPattern = {500, 1000, 500, 1000, 500, 1000, 500, 1000, 500, 1000};
            newPattern = vibrationPattern;
        } else {
            overwritingChannelName = channelName;
            newPattern = oldPattern;
        }

        if (channel == null) {
            //channel doesn't exist
            channel = CallNotifications.createDefaultChannel(channelId, overwritingChannelName);
            // When soundURI is null the attributes are null too, so the channel is created silent.
            channel.setSound(soundURI, soundURI != null ? (audioAttributes != null ? audioAttributes : new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build()) : audioAttributes);
            if (newPattern != null)
                channel.setVibrationPattern(newPattern);
            CallNotifications.enableChannelVibration(channel);
            notificationManager.createNotificationChannel(channel);
            return channel;
        } else {
            //channel exists already and should be reused or overwritten
            boolean shouldCreateNewChannel = false;
            // For messages and calls only the name decides, because their sounds are fixed assets.
            // For other types a differing stored sound or attribute set forces recreation.
            if (channelType == 2 || channelType == 3) {

                if ((!Objects.equals(channelName, overwritingChannelName))) {
                    shouldCreateNewChannel = true;

                }
            } else {
                if ((!Objects.equals(oldSoundUri, soundURI) || !Objects.equals(oldAudioAttr, audioAttributes))) {

                    shouldCreateNewChannel = true;

                }

            }
            // Only call channels can differ here, when the stored pattern is not the fixed one
            // above.
            if ((!Arrays.equals(oldPattern, newPattern))) {
                shouldCreateNewChannel = true;

            }
            if (shouldCreateNewChannel) {
                // The old id is removed before the replacement is registered under a new id.
                notificationManager.deleteNotificationChannel(channelId);
                String newChannelId = getChannelId(channelType, sound);
                // Gives e.g. "1c_mobile_channel_ecscalls_v_1073741825"; the random suffix makes
                // each replacement id new.
                newChannelId += "_v_" + generateNotificationId();
                SharedPreferences.Editor editor = notificationPreferences.edit();
                // The base id stays the key, so later lookups here and in showNotification find
                // the replacement.
                editor.putString(getChannelId(channelType, sound), newChannelId);
                editor.apply();

                channel = CallNotifications.createDefaultChannel(newChannelId, overwritingChannelName);
                channel.setSound(soundURI, soundURI != null ? (audioAttributes != null ? audioAttributes : new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build()) : audioAttributes);
                if (newPattern != null)
                    channel.setVibrationPattern(newPattern);
                CallNotifications.enableChannelVibration(channel);
                notificationManager.createNotificationChannel(channel);
                return channel;
            }
        }
        // Reached when nothing changed; the existing channel is returned untouched.
        return channel;
    }

    public static Uri getSoundUri(int channelType, Context context, String sound) {
        Uri soundUri;
        if (channelType == 2)
            soundUri = Uri.parse("content://" + context.getPackageName() + ".soundasset/platform_sounds/newMessage.wav.mp3");
        else if (channelType == 3) {
            soundUri = Uri.parse("content://" + context.getPackageName() + ".soundasset/platform_sounds/ringin.wav.mp3");

        } else {
            if (sound == null) {
                soundUri = null; // Silent
            } else {
                if (sound.compareTo("default") == 0) {
                    soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                } else {
                    soundUri = Uri.parse("content://" + context.getPackageName() + ".soundasset/sounds/" + sound);
                }
            }
        }
        return soundUri;
    }

    /**
     * Builds the base id from a prefix plus the lowercased type word for types 1 to 3, then a
     * sound suffix for every type except 2 and 3. Type 1 with "bell.mp3" gives
     * "1c_mobile_channel_default_bell.mp3" and type 1 with "default" gives
     * "1c_mobile_channel_default". A null sound gives "1c_mobile_channel_silent". A type outside 1
     * to 3 gets no type word, so type 0 with "default" gives "1c_mobile_channel_".
     */
    public static String getChannelId(int channelType, String sound) {
        String channelId = "1c_mobile_channel_";
        switch (channelType) {
            case 1:
                channelId += "Default".toLowerCase();
                break;
            case 2:
                channelId += "EcsMessages".toLowerCase();
                break;
            case 3:
                channelId += "EcsCalls".toLowerCase();
                break;
        }
        // Message and call channels ignore the sound, so each has a single id.
        if (channelType == 2 || channelType == 3) {
        } else {
            if (sound == null) {
                channelId = "1c_mobile_channel_silent"; // Silent
            } else {
                if (sound.compareTo("default") != 0) {
                    channelId += "_" + sound;
                }
            }
        }
        return channelId;
    }

    /** One generator for all ids, so ids made in the same millisecond differ too. */
    public static final Random idGenerator = new Random();

    /**
     * Scales a float in [0, 1) to the int range, truncates it and adds 1, so the result is at
     * least 1; 0.5 gives 1073741825.
     */
    public static int generateNotificationId() {
        // Positive value up to the maximum integer
        return (int) (idGenerator.nextFloat() * Integer.MAX_VALUE) + 1;
    }

    public static native void NativeProcessNotification(String title, String message, String data, String from, boolean isPopup, boolean hasVibration);

    /**
     * Applies notification icons
     *
     * @param context Notifications parent context
     * @param builder Notification builder
     */
    public static void applyIcons(Context context, Notification.Builder builder) {
        //Setting icon if was set in file
        int resId = context.getResources().getIdentifier("pushlargeicon", "drawable", context.getPackageName());
        // getIdentifier returns 0 when no drawable of that name is packaged.
        if (resId != 0) {
            Bitmap iconbm = BitmapFactory.decodeResource(context.getResources(), resId);
            builder.setLargeIcon(iconbm);
        }
        //Setting small icon if was set in file
        resId = context.getResources().getIdentifier("pushsmallicon", "drawable", context.getPackageName());
        if (resId != 0) {
            builder.setSmallIcon(resId);
        } else {
            resId = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());
            if (resId != 0) {
                builder.setSmallIcon(resId);
            }
        }
    }

    /**
     * Posts one notification under notificationID. On Android 8 and later the channel comes from
     * the preferences mapping; on earlier versions the sound, priority and defaults are set on the
     * builder directly.
     */
    public static void showNotification(Context context, String content, String title, String sound, int badge, String messageid, PendingIntent pendingIntent, int notificationID, int channelType, String addInfo, boolean hasVibration) {
        Notification.Builder builder;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //Filling channels if it's required
                SharedPreferences sharedPreferences = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
                float multichannelSupportedVersion = 18;
                // Runs until version 18 is stored. It creates channels with the default sound for
                // every type from EnumValues.values(3), and commit writes the marker synchronously
                // before posting continues.
                if (sharedPreferences.getFloat("notificationchannelversion", 0) < multichannelSupportedVersion) {
                    int types[] = EnumValues.values(3);
                    for (int type : types) {
                        NotificationUtils.getOrCreateChannel(context, notificationManager, type, "default");
                    }

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putFloat("notificationchannelversion", multichannelSupportedVersion);
                    editor.commit();
                }
            }

            SharedPreferences sharedPreferences = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
            // Same mapping lookup as getOrCreateChannel. An existing channel is used as it is,
            // without the recreation checks, and only a missing one goes through
            // getOrCreateChannel.
            String channelId = sharedPreferences.getString(getChannelId(channelType, sound), getChannelId(channelType, sound));
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
            if (notificationChannel == null)
                notificationChannel = getOrCreateChannel(context, notificationManager, channelType, sound);

            builder = CallNotifications.createNotificationBuilder(context, notificationChannel.getId());
        } else {
            builder = new Notification.Builder(context);
            // A null or empty sound leaves the sound unset and the priority unchanged.
            if (sound != null && !sound.isEmpty()) {
                if (sound.compareTo("default") == 0) {
                    builder.setDefaults(Notification.DEFAULT_ALL);
                } else {
                    Uri soundUri = getSoundUri(channelType, context, sound);
                    builder.setSound(soundUri);
                }
                builder.setPriority(Notification.PRIORITY_HIGH);
            }
            // setDefaults replaces whatever defaults were set above, so the default sound is
            // given again with vibrate and lights, or lights alone.
            builder.setDefaults((hasVibration ? Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS : Notification.DEFAULT_LIGHTS)
                    | ("default".equals(sound) ? Notification.DEFAULT_SOUND : 0));
        }


        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
        applyIcons(context, builder);

        // With a null title neither the expanded nor the collapsed title is set.
        if (title != null) {
            bigTextStyle.setBigContentTitle(title);
            builder.setContentTitle(title);
        }

        bigTextStyle.bigText(content);
        builder.setContentText(content);

        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }

        // A badge of 0 or less leaves the number unset.
        if (badge > 0)
            builder.setNumber(badge);
        builder.setStyle(bigTextStyle);
        builder.setAutoCancel(true);
        builder.setTicker(content);
        builder.setShowWhen(true);

        // Extras and trimming run only on Android 6 and later, where getActiveNotifications is
        // available.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Bundle bundle = new Bundle();
            if (addInfo != null && !addInfo.isEmpty())
                bundle.putString("data", addInfo);
            // messageid is stored under "base" even when it is null; "data" is added only when
            // non-empty.
            bundle.putString("base", messageid);
            builder.setExtras(bundle);
            //close old notifications
            try {
                StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
                // Cancels the first length minus 48 entries of the array: with 50 active, entries
                // 0 and 1 go, leaving 48 before the new one is posted. Any exception stops the
                // trimming silently.
                for (int i = 0; i < activeNotifications.length - 48; i++) {
                    notificationManager.cancel(activeNotifications[i].getTag(), activeNotifications[i].getId());
                }
            } catch (Exception e) {
            }
        }
        // Posting under an id already shown replaces that notification.
        notificationManager.notify(notificationID, builder.build());
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag");
            // The timed acquire releases the wake lock by itself after 5000 ms; any failure here
            // is ignored.
            wl.acquire(5000);
        } catch (Exception e) {
        }
    }
}
