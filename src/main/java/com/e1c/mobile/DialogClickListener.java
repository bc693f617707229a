/*
 * Handles a dialog button click, choosing the behaviour from the fixed code passed to the
 * constructor rather than from the clicked button. Codes 0 and 1 act on a
 * PermissionRequestRunnable; any other code finishes an App held by a TaskRunnable.
 */
package com.e1c.mobile;

import android.content.DialogInterface;
import android.content.SharedPreferences;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final Runnable action;
    public final int which;

    public DialogClickListener(Runnable action, int which) {
        this.which = which;
        this.action = action;

    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PermissionRequestRunnable request;
        // Codes: 0 denies, 1 allows, and anything else finishes the App activity held by a
        // TaskRunnable.
        switch (this.which) {
            case 0:
                request = (PermissionRequestRunnable) action;
                // Removes the stored entry for each requested permission, then reports refusal to
                // native code, drops the pending request and calls the optional callback with
                // false.
                SharedPreferences.Editor pref = App.sActivity.getSharedPreferences("prefs.dat", 0).edit();
                for (String permission : request.permissions) {
                    pref.remove(permission);
                }
                pref.commit();
                App.NativeOnPermission(request.nativeRequestId, false);
                App.pendingPermissionRequests.remove(request.key);
                if (request.callback != null) {
                    request.callback.accept(false);
                }
                return;
            case 1:
                request = (PermissionRequestRunnable) action;
                // Allow only starts the system permission request; its result arrives separately
                // under requestCode.
                App.sActivity.requestPermissions(request.permissions, request.requestCode);
                return;
            default:
                ((App) ((TaskRunnable) action).target).finish();
                return;
        }
    }
}
