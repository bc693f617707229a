/*
 * A dialog button listener that asks the main activity to request the stored permissions with the
 * stored request code, whichever button was clicked.
 */
package com.e1c.mobile;

import android.content.DialogInterface;

public final class PermissionRequestClickListener implements DialogInterface.OnClickListener {
    public final String[] permissions;
    public final int requestCode;

    public PermissionRequestClickListener(int requestCode, String[] permissions) {
        this.permissions = permissions;
        this.requestCode = requestCode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The result arrives later through the activity's permission-result callback, tagged with
        // this requestCode.
        App.sActivity.requestPermissions(permissions, requestCode);
    }
}
