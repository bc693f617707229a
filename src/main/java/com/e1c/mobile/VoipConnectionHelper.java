/*
 * Sets the self-managed property, replacing any properties set before.
 */
package com.e1c.mobile;

import android.telecom.Connection;

public abstract class VoipConnectionHelper {
    public static void applyVoipProperties(VoipConnection conn) {
        conn.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
    }
}
