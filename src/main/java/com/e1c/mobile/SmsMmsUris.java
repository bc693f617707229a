package com.e1c.mobile;

import android.net.Uri;

/**
 * Content provider URIs for SMS and MMS messages.
 */
public abstract class SmsMmsUris {
    /** URI for querying simplified SMS messages. */
    public static final Uri SMS_URI = Uri.parse("content://sms?simple=true");

    /** Base URI for MMS messages. */
    public static final Uri MMS_URI = Uri.parse("content://mms");
}
