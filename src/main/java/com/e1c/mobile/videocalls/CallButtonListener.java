package com.e1c.mobile.videocalls;

import android.view.View;

/** The CallButtonListener listens for clicks on the call buttons, and
 *  delegates them to VoIPIncomingCallActivity.
 */
public final class CallButtonListener implements View.OnClickListener {
	
	/** A reference to the enclosing instance. */
	public final VoIPIncomingCallActivity calle;
	
	/**
	 * The index of the method to be called.
	 */
	public final int methodIndex;
	
	/**
	 * Constructs a CallButtonListener.
	 *
	 * @param calleInstance The enclosing instance.
	 * @param methodIndex The index of the method to be called later, when the user
	 *                    presses a call button.
	 */
	public CallButtonListener(VoIPIncomingCallActivity calleInstance, int methodIndex) {
		this.methodIndex = methodIndex;
		this.calle = calleInstance;
	}
	
	/**
	 * Forwards a button click to VoIPIncomingCallActivity.
	 *
	 * @param viewButton A click on this View instance will be forwarded to
	 *                  VoIPIncomingCallActivity.
	 */
	@Override
	public final void onClick(View viewButton) {
		// Only index 0 declines. Every other value, including negative ones, answers the call, so
		// a wrong index silently answers instead of failing.
		switch (this.methodIndex) {
		case 0:
			VoIPIncomingCallActivity.onDeclineClicked(calle, viewButton);
			break;
		default:
			VoIPIncomingCallActivity.onAnswerClicked(calle, viewButton);
			break;
		}
	}
}
