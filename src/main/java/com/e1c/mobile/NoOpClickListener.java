/*
 * Dialog click listener whose onClick does nothing, so a button using it leaves only the dialog's
 * own default handling, such as an alert dialog closing after a button press.
 */
package com.e1c.mobile;

import android.content.DialogInterface;

/**
 * No-op implementation of {@code DialogInterface.OnClickListener}.
 * The {@code onClick} body is intentionally empty – this is the typical
 * default / no-op listener assigned when no action is needed.
 */
public final class NoOpClickListener implements DialogInterface.OnClickListener {

    public NoOpClickListener() {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
