/*
 * Bridges a native calendar event, addressed by a handle, to Java through static native calls.
 * Getters read one field each. Setters write one field along with a global key string.
 * getRecurrenceFromInt turns the integer recurrence code used by getRecurrence and setRecurrence
 * into an iCalendar RRULE frequency string.
 */
package com.e1c.mobile;

class EventImpl {
    public static native String getSubject(long nativeHandle);
    public static native String getLocation(long nativeHandle);
    public static native String getDescription(long nativeHandle);
    public static native boolean getAllDay(long nativeHandle);
    public static native long getStartDate(long nativeHandle);
    public static native long getEndDate(long nativeHandle);
    public static native String[] getAttendees(long nativeHandle);
    public static native String getOrganizer(long nativeHandle);
    public static native int[] getReminders(long nativeHandle);
    public static native int getRecurrence(long nativeHandle);
    public static native String getTimeZone(long nativeHandle);

    /**
     * Each setter takes the new value plus nativeGlobalKey, which this class passes to native code
     * unchanged.
     */
    public static native void setSubject(long nativeHandle, String value, String nativeGlobalKey);
    public static native void setLocation(long nativeHandle, String value, String nativeGlobalKey);
    public static native void setDescription(long nativeHandle, String value, String nativeGlobalKey);
    public static native void setAllDay(long nativeHandle, boolean value, String nativeGlobalKey);
    public static native void setStartDate(long nativeHandle, long value, String nativeGlobalKey);
    public static native void setEndDate(long nativeHandle, long value, String nativeGlobalKey);
    /**
     * Sets only the global key, with no field value.
     */
    public static native void setGlobalKey(long nativeHandle, String nativeGlobalKey);
    public static native void setAttendees(long nativeHandle, String[] value, String nativeGlobalKey);
    public static native void setOrganizer(long nativeHandle, String value, String nativeGlobalKey);
    public static native void setReminders(long nativeHandle, int[] value, String nativeGlobalKey);
    public static native void setRecurrence(long nativeHandle, int value, String nativeGlobalKey);
    public static native void setTimeZone(long nativeHandle, String value, String nativeGlobalKey);

    /**
     * Codes 1 to 4 give daily, weekly, monthly and yearly. Any other value, including 0 and
     * negatives, returns null, meaning no rule. For example, getRecurrence returning 3 maps to
     * FREQ=MONTHLY.
     */
    static public String getRecurrenceFromInt(int value) {
        String recurrence = null;
        switch(value) {
            case 1:
                recurrence = "FREQ=DAILY";
                break;
            case 2:
                recurrence = "FREQ=WEEKLY";
                break;
            case 3:
                recurrence = "FREQ=MONTHLY";
                break;
            case 4:
                recurrence = "FREQ=YEARLY";
                break;
        }
        return recurrence;
    }
}
