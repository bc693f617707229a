/*
 * Each shadowed callback only records its name and arguments with Engine.record.
 */
package com.e1c.mobile.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The engine stand-in's side of VideoCalls: what the user does with a call is recorded. */
@Implements(className = "com.e1c.mobile.videocalls.VideoCalls")
public class ShadowVideoCalls {
    @Implementation protected static void onAnswerCall(String callID) { Engine.record("onAnswerCall", callID); }
    @Implementation protected static void onEndCall(String callID) { Engine.record("onEndCall", callID); }
    @Implementation protected static void onMicroEnabled(String callID, boolean state) { Engine.record("onMicroEnabled", callID, state); }
    @Implementation protected static void onStartCall(String callID) { Engine.record("onStartCall", callID); }
    @Implementation protected static void onTryConnectEcs(String callID) { Engine.record("onTryConnectEcs", callID); }
}
