/*
 * Handles the two buttons of the all-files access dialog for one pending native permission
 * request, which requestId identifies.
 */
package com.e1c.mobile;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * The buttons of the all-files access dialog: kind 0 opens the system setting, whose answer comes
 * back under request code 9500; kind 1 refuses.
 */
public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final long requestId;
    public final int kind;

    public DialogButtonListener(long requestId, int kind) {
        this.requestId = requestId;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (kind == 0) {
            // The request is queued before the settings screen opens, so it can still be matched
            // when the answer under code 9500 comes back.
            App.pendingPermissionRequests.add(new TaskInfo(requestId));
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + App.sActivity.getPackageName()));
            App.sActivity.startActivityForResult(intent, 9500);
        } else {
            // Any kind other than 0 refuses: the flag is cleared and native code gets a negative
            // answer at once.
            App.storagePermissionGranted = false;
            App.NativeOnPermission(requestId, false);
        }
    }
}
