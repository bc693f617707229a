/*
 * Forwards each received broadcast to the shared VoIPService's action handler and drops it when no
 * instance exists.
 */
package com.e1c.mobile.videocalls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class VoIPActionsReceiver extends BroadcastReceiver {

	@Override public void onReceive(final Context context, final Intent intent) {
		VoIPService voIPService = VoIPService.getSharedInstance();
		if (voIPService != null) {
			voIPService.handleVoIPAction(intent);
		}
	}

}
