/*
 * Turns each incoming push message into a system notification, and a tap on it reopens App with
 * the message's fields as extras. When that intent is passed back to handleIntent, the fields go
 * to the engine marked as non-local.
 */
package com.e1c.mobile;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.e1c.mobile.common.NotificationUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Shows push messages as notifications; the one the user opens reaches the engine.
 */
public class PushNotificationService extends FirebaseMessagingService {

    /** Answers only once the engine's library is loaded; before that it throws. */
    public static native void NativeFake();

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        Intent intent = new Intent(this, App.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("text", data.get("text"));
        intent.putExtra("title", data.get("title"));
        intent.putExtra("base", data.get("base"));
        intent.putExtra("data", data.get("data"));
        // local false marks a push message; handleIntent ignores intents that lack this extra.
        intent.putExtra("local", false);
        int id = NotificationUtils.generateNotificationId();
        // The fresh id is used as the request code, so each notification keeps its own extras.
        // With one shared request code, FLAG_UPDATE_CURRENT would overwrite a single
        // PendingIntent. FLAG_IMMUTABLE is required from Android 12 on.
        PendingIntent tap = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationUtils.showNotification(this, data.get("text"), data.get("title"), data.get("sound"), 0,
                data.get("base"), tap, id, 1, data.get("data"), true);
    }

    /** The app was started from a notification: the engine hears which one. */
    public static void handleIntent(Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null)
            return;
        String text = extras.getString("text");
        // A non-empty text and the local extra are both required. A missing title, data or base
        // becomes an empty string.
        if (text != null && !text.isEmpty() && extras.get("local") != null) {
            NotificationUtils.NativeProcessNotification(extras.getString("title", ""), text, extras.getString("data", ""),
                    extras.getString("base", ""), extras.getBoolean("local"), true);
        }
    }

    public static void processIntent(Intent intent) {
        handleIntent(intent);
    }
}
