/*
 * Shows a non-cancelable dialog that explains a permission request, with Allow and Deny buttons
 * wired to DialogClickListener codes 1 and 0.
 */
package com.e1c.mobile;

import android.app.AlertDialog;

public final class PermissionRequestRunnable implements Runnable {
    public final BooleanResultConsumer callback;
    /**
     * Key under which this request sits in App.pendingPermissionRequests; the deny path removes
     * it.
     */
    public final ConsumerHolder key;
    public final String message;
    public final long nativeRequestId;
    public final String[] permissions;
    public final int requestCode;

    public PermissionRequestRunnable(String message, String[] permissions, int requestCode, long nativeRequestId, ConsumerHolder key, BooleanResultConsumer callback) {
        this.message = message;
        this.permissions = permissions;
        this.requestCode = requestCode;
        this.nativeRequestId = nativeRequestId;
        this.key = key;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Non-cancelable, so back presses and outside taps cannot close it without a choice.
        new AlertDialog.Builder(App.sActivity).setTitle(Utils.NativeLoadString("IDS_PERMISSION_TITLE2")).setMessage(message).setPositiveButton(Utils.NativeLoadString("IDS_ALLOW"), new DialogClickListener(this, 1)).setNegativeButton(Utils.NativeLoadString("IDS_DENY"), new DialogClickListener(this, 0)).setCancelable(false).create().show();
    }
}
