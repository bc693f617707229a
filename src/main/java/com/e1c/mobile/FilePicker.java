/*
 * Starts a system file or folder picker from the main activity and reports back to native code
 * through one pending handle. show stores the handle, then launches ACTION_GET_CONTENT with
 * request code 7000 or ACTION_OPEN_DOCUMENT_TREE with request code 8000. It reports error 1 at
 * once when no activity handles the intent or the mode is unknown. deliverResult forwards an error
 * code and clears the handle.
 */
package com.e1c.mobile;

import android.content.Intent;

public class FilePicker {

    /**
     * Native handle of the picker awaiting a result, where 0 means none. A new show overwrites it.
     */
    public static long pendingCallback = 0;
    public static int pickerMode = 1;

    public static void deliverResult(int errorCode) {
        long nativeHandle = FilePicker.pendingCallback;
        if(nativeHandle != 0) {
            // The handle is cleared after the callback, so a repeated deliverResult does nothing.
            NativeOnResult(nativeHandle, errorCode);
            FilePicker.pendingCallback = 0;
        }
    }

    public static void show(long nativeHandle, String mimeTypes, boolean allowMultiple, int mode) {
        final App mainActivity = App.sActivity;
        pendingCallback = nativeHandle;
        pickerMode = 1;
        Intent intent;
        switch(mode) {
            case 0:
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                if(!mimeTypes.isEmpty()) {
                    String[] mimes = mimeTypes.split(";");
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimes);
                }
                if(intent.resolveActivity(mainActivity.getPackageManager()) != null)
                    mainActivity.startActivityForResult(intent, 7000);
                else
                    deliverResult(1);
                break;
            case 1:
            // Modes 1 and 2 both open a folder tree picker, ignoring mimeTypes and allowMultiple.
            case 2:
                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                if(intent.resolveActivity(mainActivity.getPackageManager()) != null)
                    mainActivity.startActivityForResult(intent, 8000);
                else
                    deliverResult(1);
                break;
            default:
                deliverResult(1);
                break;
        }
    }

    public static native void NativeOnResult(long nativeHandle, int errorCode);
    public static native void NativeAddPickedFile(long nativeHandle, String path);
    public static native void NativeSetPickedDirectory(long nativeHandle, String path);
}
