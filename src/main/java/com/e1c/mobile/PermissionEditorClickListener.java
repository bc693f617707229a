/*
 * Dialog click listener that starts a vendor permission-editor activity for this app's package and
 * uid, then cancels the dialog.
 */
package com.e1c.mobile;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Opens the MIUI permission editor for this application, then cancels the dialog.
 */
public final class PermissionEditorClickListener implements DialogInterface.OnClickListener {

    public final App app;

    public PermissionEditorClickListener(App app) {
        this.app = app;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Build an explicit Intent targeting MIUI's PermissionsEditorActivity
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        // The component is set explicitly. If that package or activity is absent, startActivity
        // throws ActivityNotFoundException and the dialog is not cancelled.
        intent.setClassName("com.miui.securitycenter",
                "com.miui.permcenter.permissions.PermissionsEditorActivity");
        // The editor receives both this process's uid and the app's package name as extras.
        intent.putExtra("extra_package_uid", android.os.Process.myUid());
        intent.putExtra("extra_pkgname", app.getPackageName());
        // The editor starts in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(intent);

        // Cancelled only after startActivity returns normally.
        dialog.cancel();
    }
}
