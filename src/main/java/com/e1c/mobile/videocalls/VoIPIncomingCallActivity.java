/*
 * Shows an incoming call with the app's name and the caller's name from the launch intent, and
 * offers decline and answer buttons. Decline broadcasts the VoIPService decline action intent and
 * closes the task; answer starts the app's answer intent and finishes. A static reference tracks
 * the newest screen, and each new screen finishes the one before it.
 */
package com.e1c.mobile.videocalls;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.e1c.mobile.R;
import com.e1c.mobile.Utils;

public class VoIPIncomingCallActivity extends Activity {

	/**
	 * The newest screen created; onDestroy clears it only while it still points to that screen.
	 */
	private static VoIPIncomingCallActivity sSharedInstance;

	/**
	 * Without a VoIPService instance, neither decline nor answer does anything and the screen
	 * stays open.
	 */
	private void declineCall(View v) {
		VoIPService voIPService = VoIPService.getSharedInstance();
		if (voIPService != null) {
			this.sendBroadcast(voIPService.createActionIntent(CallAction.eDeclineCall));
			// finishAndRemoveTask also removes the task from recents, while answer below only
			// finishes.
			this.finishAndRemoveTask();
		}
	}

	private void answerCall(View v) {
		VoIPService voIPService = VoIPService.getSharedInstance();
		if (voIPService != null) {
			this.startActivity(voIPService.createAppActionIntent(CallAction.eAnswerCall));
			this.finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_incoming);

		/* Set application name on call screen */
		final TextView textView = (TextView)findViewById(R.id.incoming_info);
		String appName;
		ApplicationInfo appInfo = this.getApplicationInfo();
		// A label resource of 0 means the label is held as plain text in nonLocalizedLabel.
		if (appInfo.labelRes == 0) {
			appName = appInfo.nonLocalizedLabel.toString();
		}
		else {
			appName = this.getString(appInfo.labelRes);
		}
		textView.setText(appName);

		VoIPIncomingCallActivity prevActivity = sSharedInstance;
		if (prevActivity != null) {
			prevActivity.finish();
		}
		sSharedInstance = this;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// a screen that a newer one replaced leaves the newer one shared
		if (sSharedInstance == this)
			sSharedInstance = null;
	}

	@Override
	public void onStart() {
		Utils.logSimple("VoipIncomingCallActivity onStart");

		super.onStart();

		// The caller's name is read from the launch intent on each onStart; a missing extra shows
		// an empty name.
		Intent incomingIntent = this.getIntent();
		Bundle info = incomingIntent.getExtras();
		if (info != null) {
			String userName = info.getString("userName", "");
			((TextView)this.findViewById(R.id.incoming_name)).setText(userName);
			Utils.logTagged("->", userName);
		}

		/* Decline Button */
		ImageButton declineButton = (ImageButton)findViewById(R.id.call_signal_button_off);
		declineButton.setOnClickListener(new CallButtonListener(this, 0));

		/* Answer Button */
		ImageButton answerButton = (ImageButton)findViewById(R.id.call_signal_button_on);
		answerButton.setOnClickListener(new CallButtonListener(this, 1));
	}

	/**
	 * Static entry points that reach the private decline and answer handlers from other classes.
	 */
	public static void onDeclineClicked(VoIPIncomingCallActivity context, View v) {
		context.declineCall(v);
	}

	public static void onAnswerClicked(VoIPIncomingCallActivity context, View v) {
		context.answerCall(v);
	}

	/* Static */
	public static VoIPIncomingCallActivity getSharedInstance () {
		return sSharedInstance;
	}

}
