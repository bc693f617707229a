/*
 * Builds one ClipData from whichever content is given, sets it as the primary clip, and marks it
 * sensitive when asked.
 */
package com.e1c.mobile;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ClipDescription;
import android.content.Context;
import android.net.Uri;
import android.os.PersistableBundle;

/**
 * Writes to the system clipboard.
 */
public final class Clipboard {

    /**
     * Puts one clip on the clipboard: HTML with its plain text when {@code html} is given, a URI
     * when {@code uri} is given, else the plain {@code text}. A sensitive clip is marked so that
     * the system does not show its content.
     */
    public static void setContent(Context context, String type, String label, String text, String html, Uri uri, boolean sensitive) {
        ClipData clip;
        // When both html and uri are given, html wins and uri is ignored; with HTML, text is the
        // plain fallback stored alongside it.
        if (html != null)
            clip = ClipData.newHtmlText(label, text, html);
        else if (uri != null)
            clip = ClipData.newRawUri(label, uri);
        else
            clip = ClipData.newPlainText(label, text);
        if (sensitive) {
            PersistableBundle extras = new PersistableBundle();
            // The sensitive flag goes in the description's extras, replacing any extras it had.
            extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
            clip.getDescription().setExtras(extras);
        }
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(clip);
    }
}
