/*
 * Static bridge between native code and the Android call service. Its public methods forward
 * actions to native on* callbacks, but only while App.sActivity exists. Several private methods
 * pass work on to VoIPService or its shared instance and do nothing when no instance exists.
 * callStates maps each call ID to its CallEvent and decides whether the activity shows over the
 * lock screen.
 */
package com.e1c.mobile.videocalls;

import android.content.Intent;
import android.os.Build;

import com.e1c.mobile.App;
import com.e1c.mobile.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class VideoCalls {

	/**
	 * Raw map from call ID to CallEvent; setCallState removes an entry rather than storing null.
	 */
	public static final HashMap callStates = new HashMap();

	/**
	 * Returns a new array of the current IDs, in the map's unspecified order.
	 */
	private static String[] getCalls() {
		return (String[])callStates.keySet().toArray(new String[0]);
	}

	private static native void onAnswerCall(String callID);

	private static native void onEndCall(String callID);

	private static native void onMicroEnabled(String callID, boolean state);

	private static native void onStartCall(String callID);

	private static native void onTryConnectEcs(String callID);

	public static void processAnswerIntent(Intent intent) {
		VoIPService voIPService = VoIPService.getSharedInstance();
		if (voIPService != null) {
			voIPService.processAnswerIntent(intent);
		}
	}

	public static void answerCall(String callID) {
		if (App.sActivity != null) {
			VideoCalls.onAnswerCall(callID);
		}
	}

	private static void endCall(String callID,String reason) {
		Utils.consoleLog("VideoCalls.endCall", callID, reason);
		VoIPService.endCall(callID, reason);
	}

	/**
	 * Never fails for an unknown ID, because lookupCallState falls back to NOT_FOUND.
	 */
	private static String getCallState(String callID) {
		return VideoCalls.lookupCallState(callID).text;
	}

	public static void hangUp(String callID) {
		if (App.sActivity != null) {
			VideoCalls.onEndCall(callID);
		}
	}

	/**
	 * A missing ID and a stored null both give NOT_FOUND, so callers always get a non-null value.
	 */
	public static CallEvent lookupCallState(String callID) {
		if (callStates.containsKey(callID)) {
			CallEvent state = (CallEvent)callStates.get(callID);
			if (state != null) {
				return state;
			}
		}
		return CallEvent.NOT_FOUND;
	}

	private static void reportCallConnected(String callID) {
		Utils.logTagged("VideoCalls.reportCallConnected", callID);
		VoIPService voIPService = VoIPService.getSharedInstance();
		if (voIPService != null) {
			voIPService.reportCallConnected(callID);
		}
	}

	private static void reportCallConnectingStarted(String callID) {
		Utils.logTagged("VideoCalls.reportCallConnectingStarted", callID);
		VoIPService voIPService = VoIPService.getSharedInstance();
		if (voIPService != null) {
			voIPService.reportCallConnectingStarted(callID);
		}
	}

	/**
	 * Only a call in INCOMING_REPORTED moves to CALL_IN_PROGRESS; an answer in any other state,
	 * NOT_FOUND included, changes nothing.
	 */
	private static void reportIncomingCallAnswer(String callID) {
		Utils.logTagged("VideoCalls.reportIncomingCallAnswer", callID);
		if (VideoCalls.lookupCallState(callID).equals(CallEvent.INCOMING_REPORTED)) {
			VideoCalls.setCallState(callID, CallEvent.CALL_IN_PROGRESS);
		}
	}

	/**
	 * Removes the call only when its state is INCOMING_DECLINE_PRESSED; other states are left as
	 * they are.
	 */
	private static void reportIncomingCallDecline(String callID) {
		Utils.logTagged("VideoCalls.reportIncomingCallDecline", callID);
		if (VideoCalls.lookupCallState(callID).equals(CallEvent.INCOMING_DECLINE_PRESSED)) {
			VideoCalls.setCallState(callID, null);
		}
	}

	private static void reportNewIncomingCall(String callID,String number) {
		Utils.consoleLog("VideoCalls.reportNewIncomingCall", callID, number);
		VoIPService.reportNewIncomingCall(App.sActivity, callID, number);
	}

	/**
	 * Updates the map first. Then, if an activity exists, it scans the entries: one call in
	 * INCOMING_ANSWER_PRESSED, CALL_IN_PROGRESS or INCOMING_REPORTED keeps the activity over the
	 * lock screen. Example: removing the last in-progress call leaves no match, so
	 * setShowWhenLocked(false) is called on API 27 and above.
	 */
	public static void setCallState(String callID, CallEvent state) {
		Utils.consoleLog("VideoCalls setCallState", callID, state == null ? "NULL" : state.text);
		HashMap hashMap = callStates;
		if (state != null) {
			hashMap.put(callID, state);
		} else {
			hashMap.remove(callID);
		}
		if (App.sActivity != null) {
			boolean active = false;
			Iterator iterator = hashMap.entrySet().iterator();
			while (iterator.hasNext()) {
				CallEvent entry = (CallEvent)((Map.Entry)iterator.next()).getValue();
				if ((entry.equals(CallEvent.INCOMING_ANSWER_PRESSED)) || (entry.equals(CallEvent.CALL_IN_PROGRESS)) || (entry.equals(CallEvent.INCOMING_REPORTED))) {
					active = true;
					break;
				}
			}
			Utils.logTagged("SET SHOW WHEN LOCK", active ? "TRUE" : "FALSE");
			if (Build.VERSION.SDK_INT >= 27) {
				App.sActivity.setShowWhenLocked(active);
			}
		}
	}

	private static void setAudioState(boolean active) {
		VoIPService voIPService = VoIPService.getSharedInstance();
		if (voIPService != null) {
			voIPService.setAudioState(active);
		}
	}

	/**
	 * Unlike the public methods, this calls native code without checking App.sActivity.
	 */
	private static void setMicroEnabled(String callID, boolean state) {
		VideoCalls.onMicroEnabled(callID, state);
	}

	public static void startCall(String callID) {
		if (App.sActivity != null) {
			VideoCalls.onStartCall(callID);
		}
	}

	private static void startOutgoingCall(String callID,String number) {
		Utils.consoleLog("VideoCalls.startOutgoingCall", callID, number);
		VoIPService.startOutgoingCall(App.sActivity, callID, number);
	}

	public static void tryConnectEcs(String callID) {
		if (App.sActivity != null) {
			VideoCalls.onTryConnectEcs(callID);
		}
	}

	private static void updateCallerInfo(String callID,String userName) {
		Utils.consoleLog("VideoCalls.updateCallerInfo", callID, userName);
		VoIPService voIPService = VoIPService.getSharedInstance();
		if (voIPService != null) {
			voIPService.updateCallerInfo(callID, userName);
		}
	}

}
