package com.e1c.mobile.videocalls;

public enum CallEvent {
	/** An incoming call has been reported. */
	INCOMING_REPORTED("IncomingReported"),

	/** An incoming call has arrived via an Android push. */
	INCOMING_ANDROID_PUSH("IncomingAndroidPush"),
	
	/** The Answer button has been pressed. */
	INCOMING_ANSWER_PRESSED("IncomingAnswerPressed"),
	
	/** The Decline button has been pressed. */
	INCOMING_DECLINE_PRESSED("IncomingDeclinePressed"),
	
	/** Call end has been initiated. */
	END_STARTED("EndStarted"),
	
	/** A call is in progress. */
	CALL_IN_PROGRESS("CallInProgress"),
	
	NOT_FOUND("NotFound");

	/**
	 * toString returns this text, so renaming a constant does not change what it prints.
	 */
	public final String text;
	
	private CallEvent(final String text) {
		this.text = text;
	}

	@Override
	public final String toString() {
		return text;
	}
};
