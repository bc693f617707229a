/*
 * Gets the Firebase messaging token by blocking on a task and caches it in the "notifications"
 * preferences along with a marker of the token type. When fetching fails, the cached token is
 * returned only if the marker names the Google token. hasPushToken reads only the cache.
 */
package com.e1c.mobile.google;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import dispatch.TokenRunnable;

import tasks.TaskCompletionSource;

import taskutil.Tasks;

public class DevicePushTokenGetter {

    public static String getPushToken(Context context)  {
        String retVal;
        try {
            FirebaseMessaging messaging;
            // The instance is obtained while holding the class lock.
            synchronized (FirebaseMessaging.class) {
                messaging = FirebaseMessaging.getInstance(FirebaseApp.getInstance());
            }
            // Requests the token on the messaging executor and waits for the result
            TaskCompletionSource tokenSource = new TaskCompletionSource();
            messaging.initExecutor.execute(new TokenRunnable(messaging, 4, tokenSource));
            // Blocks the calling thread until the task completes; any exception along the way
            // leaves retVal null.
            retVal = (String) Tasks.await(tokenSource.task);
        } catch (Exception ex){
            retVal = null;
            ex.printStackTrace();
        }

        // An empty token is treated like a failure and not cached.
        if (retVal != null && !retVal.isEmpty()) {
            SharedPreferences prefs = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("googledevicepushtoken", retVal);
            editor.putString("actual_token_type", "googledevicepushtoken");
            editor.commit();
        } else {
            SharedPreferences prefs = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
            // Without a marker the Google type is assumed, so a token cached without the marker is
            // still returned.
            String type = prefs.getString("actual_token_type", "googledevicepushtoken");
            if (type.equals("googledevicepushtoken")) {
                retVal = prefs.getString("googledevicepushtoken", null);
            } else {
                retVal = null;
            }
        }
        return retVal;
    }

    /**
     * Checks the cache only, with no network request; a null or empty cached token gives false.
     */
    public static boolean hasPushToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        String type = prefs.getString("actual_token_type", "googledevicepushtoken");
        String token = null;
        if (type.equals("googledevicepushtoken")) {
            token = prefs.getString("googledevicepushtoken", null);
        }

        if (token != null && !token.isEmpty()) {
            return true;
        }
        return false;
    }

}
