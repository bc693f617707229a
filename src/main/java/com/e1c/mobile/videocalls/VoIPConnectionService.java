/*
 * Telecom connection service that gives the framework the Connection from the shared VoIPService's
 * getConnection and reports creation failures back to that service. Each callback logs its name
 * first. When no VoIPService instance exists, creation returns null and failures are only logged.
 */
package com.e1c.mobile.videocalls;

import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;

import com.e1c.mobile.Utils;

public class VoIPConnectionService extends ConnectionService {

	@Override
	public void onCreate() {
		Utils.logSimple("VoIPConnectionService.onCreate");

        super.onCreate();
    }

	@Override
	public Connection onCreateIncomingConnection(PhoneAccountHandle account, ConnectionRequest request) {
		Utils.logSimple("VoIPConnectionService.onCreateIncomingConnection");

		VoIPService voIPService = VoIPService.getSharedInstance();
		if (voIPService != null) {
			// Incoming and outgoing requests get the same getConnection result, and neither the
			// account nor the request is read.
			return voIPService.getConnection();
		}
		return null;
    }

	@Override
	public void onCreateIncomingConnectionFailed(PhoneAccountHandle account, ConnectionRequest request) {
		Utils.logTagged("VoIPConnectionService.onCreateIncomingConnectionFailed", request.toString());

		VoIPService voIPService = VoIPService.getSharedInstance();
		if (voIPService != null) {
			// Incoming and outgoing failures both end in failConnection; only the incoming one
			// logs the request.
			voIPService.failConnection();
		}
	}

	@Override
	public Connection onCreateOutgoingConnection(PhoneAccountHandle account, ConnectionRequest request) {
		Utils.logSimple("VoIPConnectionService.onCreateOutgoingConnection");

		VoIPService voIPService = VoIPService.getSharedInstance();
		if (voIPService != null) {
			return voIPService.getConnection();
		}
		return null;
	}

	@Override
	public void onCreateOutgoingConnectionFailed(PhoneAccountHandle account, ConnectionRequest request) {
		Utils.logSimple("VoIPConnectionService.onCreateOutgoingConnectionFailed");

		VoIPService voIPService = VoIPService.getSharedInstance();
		if (voIPService != null) {
			voIPService.failConnection();
		}
    }

	@Override
	public void onDestroy() {
		Utils.logSimple("VoIPConnectionService.onDestroy");
        super.onDestroy();
	}

}
