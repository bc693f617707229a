/*
 * Runnable for the UI thread that builds a modal AlertDialog over App.sActivity, so that activity
 * must exist when it runs. The dialog shows a title loaded from the engine with the given message.
 * Its only button hands requestCode and permissions to PermissionRequestClickListener, which asks
 * for them.
 */
package permissions;

import android.app.AlertDialog;

import com.e1c.mobile.App;
import com.e1c.mobile.PermissionRequestClickListener;
import com.e1c.mobile.Utils;

/**
 * Explains why the app asks for permissions, then asks; the answer reaches
 * App.onRequestPermissionsResult under the request code.
 */
public final class RationaleDialogTask implements Runnable {
    public final int requestCode;
    public final String message;
    public final String[] permissions;

    public RationaleDialogTask(int requestCode, String message, String[] permissions) {
        this.requestCode = requestCode;
        this.message = message;
        this.permissions = permissions;
    }

    @Override
    public void run() {
        // Not cancelable, so back or a tap outside cannot dismiss the dialog; it closes only
        // through OK.
        new AlertDialog.Builder(App.sActivity)
            .setTitle(Utils.NativeLoadString("IDS_PERMISSION_TITLE2"))
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, new PermissionRequestClickListener(requestCode, permissions))
            .setCancelable(false)
            .create().show();
    }
}
