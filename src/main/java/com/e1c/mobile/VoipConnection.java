/*
 * A Telecom Connection for VoIP calls that logs each callback. It forwards disconnect and
 * incoming-call UI requests to the shared VoIPService when one exists. The constructor marks the
 * audio mode as VoIP and, on API 26 or later, marks the connection self-managed through
 * VoipConnectionHelper.
 */
package com.e1c.mobile;

import android.os.Build;
import android.telecom.Connection;

import com.e1c.mobile.videocalls.VoIPService;

public final class VoipConnection extends Connection {
    public VoipConnection() {
        Utils.logSimple("VoIPConnection.VoIPConnection()");
        this.setAudioModeIsVoip(true);

        // PROPERTY_SELF_MANAGED exists only from API 26 (O).
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            VoipConnectionHelper.applyVoipProperties(this);
        }
    }

    @Override
    public void onAnswer() {
        Utils.logSimple("VoIPConnection.onAnswer()");
        super.onAnswer();
    }

    @Override
    public void onDisconnect() {
        Utils.logSimple("VoIPConnection.onDisconnect()");
        super.onDisconnect();
        VoIPService voip;
        // With no shared service there is no one else to notify.
        if((voip = VoIPService.getSharedInstance()) != null)
            voip.onDisconnectCallFromConnection();
    }

    @Override
    public void onMuteStateChanged(boolean isMuted) {
        Utils.logTagged("VoIPConnection.onMuteStateChanged()", isMuted ? "muted" : "not muted");
        super.onMuteStateChanged(isMuted);
    }

    @Override
    public void onShowIncomingCallUi() {
        Utils.logSimple("VoIPConnection.onShowIncomingCallUi");
        VoIPService voip;
        if((voip = VoIPService.getSharedInstance()) != null)
            voip.showIncomingCallUI();
    }

    @Override
    public void onSilence() {
        Utils.logSimple("VoIPConnection.onSilence()");
        // Connection.onSilence exists only from API 29 (Q), so older devices just log the call.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            super.onSilence();
    }
}
