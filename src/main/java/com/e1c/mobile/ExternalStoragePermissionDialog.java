package com.e1c.mobile;

import android.app.AlertDialog;

/**
 * Shows a dialog, built from natively loaded strings, that asks for external storage permission.
 * The settings button and the cancel button both report to a DialogButtonListener with the same
 * requestId and codes 0 and 1. Because the dialog cannot be cancelled, only these buttons close
 * it.
 */
public final class ExternalStoragePermissionDialog implements Runnable {
	public final long requestId;
	
	public ExternalStoragePermissionDialog(long requestId) {
		this.requestId = requestId;
	}

	@Override
	public void run() {
		final String message = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_EXTERNAL_STORAGE");
		new AlertDialog.Builder(App.sActivity)
			.setTitle(Utils.NativeLoadString("IDS_PERMISSION_TITLE2"))
			.setMessage(message)
			.setPositiveButton(Utils.NativeLoadString("IDS_SETTINGS"), new DialogButtonListener(requestId, 0))
			.setNegativeButton(Utils.NativeLoadString("IDS_CANCEL"), new DialogButtonListener(requestId, 1))
			.setCancelable(false)
			.create().show(); 
		
	}

}
