/*
 * Holds one Robolectric shadow per app class as nested classes, and the outer class is neither a
 * shadow nor instantiable. Each shadowed method only passes its name and its arguments, in order,
 * to Engine.record.
 */
package com.e1c.mobile.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The engine stand-in's side of the native methods of the system-service classes (SMS log,
 * Bluetooth search, biometrics, notifications, geofences, phone calls): each call is recorded.
 */
public final class ShadowSystemServices {

    private ShadowSystemServices() { }

    @Implements(className = "com.e1c.mobile.SMSLogImpl")
    public static class SmsLog {
        @Implementation
        protected static void addRecordToResult(long builder, String recipient, long date, long dateSent, String body, int box, int read) {
            Engine.record("addRecordToResult", builder, recipient, date, dateSent, body, box, read);
        }

        @Implementation
        protected static void addMMSRecord(long builder, String id, String[] recipients, long date, long dateSent, String body, int box, int read) {
            Engine.record("addMMSRecord", builder, id, recipients, date, dateSent, body, box, read);
        }

        @Implementation
        protected static void addMMSAttachment(long builder, String mediaType, byte[] data) {
            Engine.record("addMMSAttachment", builder, mediaType, data);
        }
    }

    @Implements(className = "com.e1c.mobile.BluetoothScanner")
    public static class Bluetooth {
        @Implementation protected static void NativeOnDeviceFound(String name, String address) { Engine.record("NativeOnDeviceFound", name, address); }
        @Implementation protected static void NativeOnDiscoveryFinished() { Engine.record("NativeOnDiscoveryFinished"); }
    }

    @Implements(className = "com.e1c.mobile.Biometrics")
    public static class Biometrics {
        @Implementation protected static void reportResult(int code, String text, long handle) { Engine.record("reportResult", code, text, handle); }
        @Implementation protected static void reportDecryptResult(int code, String text, long handle) { Engine.record("reportDecryptResult", code, text, handle); }
    }

    @Implements(className = "com.e1c.mobile.common.NotificationUtils")
    public static class Notifications {
        @Implementation
        protected static void NativeProcessNotification(String title, String message, String data, String from, boolean isPopup, boolean hasVibration) {
            Engine.record("NativeProcessNotification", title, message, data, from, isPopup, hasVibration);
        }
    }

    @Implements(className = "com.e1c.mobile.google.GeofenceTools")
    public static class Geofences {
        @Implementation protected static void NativeOnOperationFinished(long id, boolean success) { Engine.record("NativeOnOperationFinished", id, success); }
    }

    @Implements(className = "com.e1c.mobile.TelephonyToolsImpl")
    public static class Telephony {
        @Implementation
        protected static void notifyCallState(long handle, String number, long time, int state, int retries) {
            Engine.record("notifyCallState", handle, number, time, state, retries);
        }
    }
}
