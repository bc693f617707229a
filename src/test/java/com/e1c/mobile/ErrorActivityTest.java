/*
 * Checks that an exception escaping any thread opens ErrorActivity with its stack trace. It then
 * checks the screen's buttons: detail shows the trace, copy puts it on the clipboard, and exit
 * closes the screen.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrorActivityTest {

    @Test
    public void uncaughtExceptionShowsStackThatCanBeCopied() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The application must be E1cApplication, since it reacts to the uncaught exception.
        assertTrue(app instanceof E1cApplication);
        Thread thread = new Thread(() -> { throw new IllegalStateException("boom on a worker"); });
        thread.start();
        // Joining ensures the thread has died and its exception has been handled before the
        // started intent is read.
        thread.join();

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), intent.getComponent().getClassName());
        String stack = intent.getStringExtra("stack");
        // The trace text begins with the exception's class and message.
        assertTrue(stack, stack.startsWith("java.lang.IllegalStateException: boom on a worker"));

        ErrorActivity activity = Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
        TextView text = activity.findViewById(R.id.errorTextView);
        View copy = activity.findViewById(R.id.errorButtonCopy);
        // At first only an apology shows, and the copy button stays hidden until details are asked
        // for.
        assertEquals(app.getString(R.string.IDS_WE_REALLY_SORRY), text.getText().toString());
        assertEquals(View.GONE, copy.getVisibility());

        activity.findViewById(R.id.errorButtonDetail).performClick();
        assertEquals(stack, text.getText().toString());
        assertEquals(View.VISIBLE, copy.getVisibility());

        copy.performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(stack, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        activity.findViewById(R.id.errorButtonExit).performClick();
        assertTrue(activity.isFinishing());
    }
}
