/*
 * Handler for uncaught exceptions: it captures the stack trace as text, starts ErrorActivity with
 * it in a fresh task, then kills the current process.
 */
package com.e1c.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Handles exceptions that no thread caught: shows the stack trace on {@link ErrorActivity},
 * then ends the crashed process.
 */
final class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Context context;

    CrashHandler(Context context) {
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter stack = new StringWriter();
        ex.printStackTrace(new PrintWriter(stack));
        Intent intent = new Intent(context, ErrorActivity.class);
        // NEW_TASK is needed to start an activity from a context that is not an activity, and
        // CLEAR_TASK drops the old task's activities.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("stack", stack.toString());
        context.startActivity(intent);
        // The process is killed right after startActivity returns, so the error screen runs in a
        // new process.
        Process.killProcess(Process.myPid());
    }
}
