/*
 * Writes email attachments to disk and opens the device's email compose flow.
 * createFileFromBinaryData saves a byte buffer under an attachments folder of the exchange
 * directory and returns its absolute path, or null. sendEmail turns readable file paths, such as
 * those returned paths, into content URIs through ExFileProvider. It fills a send intent with
 * recipients, subject, plain or HTML-derived text and those streams, then hands the intent to App
 * to launch.
 */
package com.e1c.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.text.Html;
import android.webkit.MimeTypeMap;

import androidx.core.text.HtmlCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

class MailToolsImpl {
    /**
     * Returns null on any IO error or when the resolved path would fall outside the attachments
     * folder; a file that already exists under the same name is overwritten from its start.
     */
    public static String createFileFromBinaryData(byte[] buffer, String fileName, String mimeType) {
        try {
            String exchangeDirectory = Utils.getExchangeDirectory() + "/attachments/";
            // The mkdirs result is not checked; if the folder is still missing, createNewFile
            // throws and the method returns null.
            new File(exchangeDirectory).mkdirs();
            if (fileName == null || fileName.isEmpty()) {
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                String extension = mime.getExtensionFromMimeType(mimeType);
                // The fallback name is the current epoch milliseconds, with the extension the MIME
                // map gives appended, e.g. a type mapping to "png" yields "<millis>.png"; an
                // unknown type leaves no dot.
                fileName = new Date().getTime() + "";
                if (extension != null && !extension.isEmpty()) {
                    fileName = fileName + "." + extension;
                }
            }
            String filePath = exchangeDirectory + fileName;
            File f = new File(filePath);
            // Canonical paths resolve ".." and symlinks, so a fileName such as "../x" lands
            // outside basePath and is refused; the trailing separator keeps a sibling folder like
            // "attachments2" from matching the prefix.
            String basePath = new File(exchangeDirectory).getCanonicalPath() + File.separator;
            if (!f.getCanonicalPath().startsWith(basePath)) {
                return null;
            }
            // An existing file is reused as is, since FileOutputStream opens without append and
            // truncates it.
            if (f.exists() || f.createNewFile()) {

                try (FileOutputStream writeFile = new FileOutputStream(f)) {
                    writeFile.write(buffer);
                }

                return f.getAbsolutePath();
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * attachments and body must be non-null because their length and emptiness are read directly;
     * to, cc and bcc go into the extras unchanged.
     */
    public static void sendEmail(String[] to, String[] cc, String[] bcc, String subject, String body, String htmlBody, String[] attachments, String chooserTitle) {
        Intent emailIntent;
        // Any non-empty array selects ACTION_SEND_MULTIPLE, even when every entry is then skipped
        // and EXTRA_STREAM is an empty list.
        if (attachments.length > 0) {
            emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            ArrayList<Parcelable> uriArray = new ArrayList<Parcelable>();
            for (String attachment : attachments) {
                if (attachment != null) {
                    File f = new File(attachment);
                    // Null, missing or unreadable paths are dropped without failing the send.
                    if (f.exists() && f.canRead()) {
                        Uri uri = ExFileProvider.resolveUri(App.sActivity, f.getAbsolutePath());
                        uriArray.add(uri);
                    }
                }
            }
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriArray);
        } else {
            emailIntent = new Intent(Intent.ACTION_SEND);
        }

        // Lets the receiving app read the content URIs placed in EXTRA_STREAM.
        emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // From Android M the selector restricts resolution to apps handling mailto:, while older
        // versions target email clients through the rfc822 MIME type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            emailIntent.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        } else {
            emailIntent.setType("message/rfc822");
        }

        emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
        emailIntent.putExtra(Intent.EXTRA_CC, cc);
        emailIntent.putExtra(Intent.EXTRA_BCC, bcc);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        CharSequence text = body;
        // The plain body wins; only an empty one is replaced by the rendered HTML, e.g. body ""
        // with htmlBody "<b>Hi</b>" gives the styled text "Hi".
        if (body.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                text = HtmlCompat.fromHtml(htmlBody, HtmlCompat.FROM_HTML_MODE_LEGACY);
            } else {
                text = Html.fromHtml(htmlBody);
            }
        }
        // EXTRA_TEXT is omitted when neither body yields any characters.
        if (text.length() > 0) {
            emailIntent.putExtra(Intent.EXTRA_TEXT, text);
        }
        if (htmlBody != null && htmlBody.length() > 0) {
            emailIntent.putExtra(Intent.EXTRA_HTML_TEXT, htmlBody);
        }

        // On Android 13 and later the intent is wrapped in a chooser titled chooserTitle; earlier
        // versions start it directly.
        Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                Intent.createChooser(emailIntent, chooserTitle) : emailIntent;

        App.startActivityForResultInternal(intent, true, 0);
    }
}
