/*
 * Runnable that performs one deferred action chosen by kind, with target holding the object it
 * acts on. Kind 0 polls the call log every second for tracked calls. Kind 1 shows a library
 * failure dialog, and kinds 2 to 6 finish camera, recording and toolbar updates. Any other kind
 * marks a CallRecord as state 1 and reports it.
 */
package com.e1c.mobile;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.CallLog;

import java.util.Date;
import java.util.Iterator;

public final class TaskRunnable implements Runnable {
    public Object target;
    public final int kind;

    /**
     * Kind 7 falls to the default case, so target must be set to a CallRecord before run.
     */
    public TaskRunnable() {
        kind = 7;
    }

    public TaskRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0:
            TelephonyToolsImpl tools = (TelephonyToolsImpl)target;

            // Match each tracked call against the latest call log entry for its number
            Iterator<CallRecord> it = TelephonyToolsImpl.trackedCalls.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }

                CallRecord entry = it.next();

                int duration = -1;

                String phone = entry.number;

                String[] projection = new String[]{CallLog.Calls.DATE, CallLog.Calls.DURATION};

                Cursor cursor;
                // On API 30 and above, the sort and limit are passed as query arguments; older
                // versions put them into the sort order string.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Bundle args = new Bundle();
                    args.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, "(" + CallLog.Calls.NUMBER + "=?)");
                    args.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, new String[]{phone});
                    args.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{CallLog.Calls.DATE});
                    args.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
                    args.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);
                    cursor = ApiCompat.query(App.sActivity.getContentResolver(), CallLog.Calls.CONTENT_URI, projection, args);
                } else {
                    String selection = "("+CallLog.Calls.NUMBER+"=?)";

                    String manufacturer = Build.MANUFACTURER;
                    // On Samsung devices, the selection is narrowed to logtype '100' rows.
                    if (manufacturer.contains("samsung") || manufacturer.contains("Samsung")) {
                        selection += " AND logtype='100'";
                    }

                    cursor = App.sActivity.getContentResolver().query(CallLog.Calls.CONTENT_URI, projection,
                            selection, new String[]{phone}, CallLog.Calls.DATE+" DESC LIMIT 1");
                }
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // Example: a log date of 10500 ms against a tracked start of 10000 ms is
                        // 500 ms apart, more than the 400 ms tolerance, so duration stays -1.
                        long startTime = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
                        duration = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.DURATION));
                        // The log entry must belong to the tracked call
                        if (Math.abs(startTime - entry.startTime) > 400)
                            duration = -1;
                    } else {
                        duration = -1;
                    }
                    cursor.close();
                }

                if (duration != -1) {
                    entry.lastTime = new Date().getTime();
                    TelephonyToolsImpl.finishCall(entry);
                    // At most one call is finished per run; the others are checked on the next
                    // poll.
                    break;
                }
            }

            // The poll reschedules itself a second later whether or not a call finished.
            tools.handler.postDelayed(this, 1000);
            break;
        case 1:
            // The dialog's only button is wired to a DialogClickListener created with kind 2.
            new AlertDialog.Builder((App)target).setTitle(R.string.libs_failed_title).setMessage(R.string.libs_failed_message)
                    .setNegativeButton(R.string.libs_failed_exit, new DialogClickListener(this, 2)).create().show();
            break;
        case 2:
            CameraStateCallback stateCallback = ((CameraStateCallback)target);
            CameraNewImpl camera2 = stateCallback.camera;
            // Nothing is done until the camera device is open.
            if(camera2.cameraDevice != null) {
                CameraPreviewView textureView = stateCallback.camera.textureView;
                if (textureView.isAvailable()) {
                    // the texture may have been sized before the camera opened: size it again so
                    // the preview session is made now
                    textureView.transformSize = null;
                    textureView.configureTransform(textureView.viewWidth, textureView.viewHeight);
                }
            }
            break;
        case 3:
            CameraSessionCallback sessionCallback = (CameraSessionCallback)(target);
            CaptureActivity activity = sessionCallback.camera.activity;
            activity.isRecording = true;
            activity.mediaRecorder.start();
            activity.recordButton.setOnClickListener(activity);
            // The chronometer base is set to now, so it counts from the moment recording started.
            activity.recordChronometer.setBase(SystemClock.elapsedRealtime());
            activity.recordChronometer.start();
            break;
        case 4:
            final CameraOldImpl camera = (CameraOldImpl)target;
            // Passes the camera's current state to its callback.
            camera.callback.notifyState(camera.state);
            break;
        case 5:
            AnimationStateListener listener = (AnimationStateListener)target;
            listener.host.updateLayout();
            listener.host.updatePosition();
            break;
        case 6:
            FloatingToolbar toolbar = (FloatingToolbar)target;
            toolbar.updateLayout();
            toolbar.updatePosition();
            // The content is made fully opaque only after layout and position have been refreshed.
            toolbar.contentContainer.setAlpha(1f);
            break;
        default:
            CallRecord record = (CallRecord)target;
            // A zero-handle record or one already in state 1 is not reported again; otherwise its
            // state becomes 1 and is reported once.
            if (record.handle != 0) {
                if (record.state == 1) {
                    break;
                }

                record.state = 1;
                record.report();
            }

            // target is released after a zero-handle record or a report, but not on the state-1
            // early break.
            target = null;
        }
    }
}
