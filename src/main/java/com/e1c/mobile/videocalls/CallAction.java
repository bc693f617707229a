package com.e1c.mobile.videocalls;

/**
 * Ordinals follow declaration order, so reordering constants changes any ordinal-based lookup.
 */
public enum CallAction {
	/** End the call. */
	eEndCall,

	/** Answer the call. */
	eAnswerCall,

	/** Decline the call. */
	eDeclineCall,

	/** Default action. */
	eDefault,
}
