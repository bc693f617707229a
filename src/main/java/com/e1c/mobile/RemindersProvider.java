/*
 * Holds the content URI of the Android calendar provider's reminders table.
 */
package com.e1c.mobile;

import android.net.Uri;

public abstract class RemindersProvider {
    public static final Uri REMINDERS_URI = Uri.parse("content://com.android.calendar/reminders");
}
