/*
 * Any kind other than 10 is taken as the lock-screen prompt. In that case target must be an App
 * activity and value the message text.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;

/**
 * A task for the UI thread: kind 10 shows a bitmap on a view, kind 11 asks once to let the app show
 * on MIUI's lock screen.
 */
public final class SetBitmapTask implements Runnable {
    public final Object target;
    public final int kind;
    public final Object value;

    public SetBitmapTask(Object target, int kind, Object value) {
        this.target = target;
        this.kind = kind;
        this.value = value;
    }

    @Override
    public void run() {
        if (kind == 10) {
            ((UIView) target).setContentImage((Bitmap) value);
            return;
        }
        Activity activity = (Activity) target;
        // The flag is written before the dialog appears, so it stays set even if the user
        // dismisses the dialog without choosing.
        activity.getSharedPreferences("MiuiHelper", 0).edit().putBoolean("SettingsShown", true).apply();
        new AlertDialog.Builder(activity)
            .setMessage((String) value)
            .setPositiveButton(Utils.NativeLoadString("IDS_SETTINGS"), new PermissionEditorClickListener((App) activity))
            .setNegativeButton(Utils.NativeLoadString("IDS_CANCEL"), new NoOpClickListener())
            .create().show();
    }
}
