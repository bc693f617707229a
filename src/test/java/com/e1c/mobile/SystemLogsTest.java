/*
 * Checks that SMS, MMS and call-log records read from content providers reach the engine with the
 * expected arguments, and that an email with HTML text and an attachment is handed to a mail
 * activity. Before each test the engine's recorded calls and TableProvider's static tables are
 * cleared, and then the app activity is launched. TableProvider is registered under the "sms",
 * "mms" and "call_log" authorities, so the code under test reads rows the test put there. Results
 * are read back through Engine.calls and Engine.last, which list the calls made in order.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;

import com.e1c.mobile.engine.Engine;
import com.e1c.mobile.engine.Launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SystemLogsTest {

    /**
     * The launched activity, used for its cache directory and as the shadow whose started
     * activities are inspected.
     */
    App app;

    @Before
    public void start() throws Exception {
        // Both resets are needed because Engine's call log and TableProvider's maps are static and
        // would otherwise keep data from earlier tests.
        Engine.reset();
        TableProvider.clear();
        app = Launcher.start().get();
    }

    @Test
    public void smsAndMmsReachTheEngine() throws Exception {
        Robolectric.setupContentProvider(TableProvider.class, "sms");
        Robolectric.setupContentProvider(TableProvider.class, "mms");
        TableProvider.table("sms", "address", "date", "date_sent", "body", "type", "read");
        // Values follow the column order given to table; the two rows hold the stored types 2 and
        // 5.
        TableProvider.row("sms", "+100", 2000L, 1900L, "sent one", 2, 1);
        TableProvider.row("sms", "+200", 1000L, 900L, "failed one", 5, 0);
        // The 11 is the request handle, and every record reports it back as its first argument
        // (11L).
        SMSLogImpl.doFindQuery(null, 11);
        assertEquals(2, Engine.calls("addRecordToResult").size());
        // Records keep the provider's row order, and the stored type 2 comes out as 5; the other
        // fields pass through unchanged.
        assertEquals(Arrays.asList(11L, "+100", 2000L, 1900L, "sent one", 5, 1), Engine.calls("addRecordToResult").get(0).args);
        // The second row's stored type 5 is expected to come out as 3.
        assertEquals(3, Engine.calls("addRecordToResult").get(1).args.get(5));

        File picture = new File(app.getCacheDir(), "part9"), text = new File(app.getCacheDir(), "part10");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[] { 1, 2, 3 });
        }
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("Line one\nLine two".getBytes("UTF-8"));
        }
        // The message has id 7. The part table holds inline text (part 8), an image kept in a file
        // (part 9) and text kept in a file (part 10).
        TableProvider.table("mms", "_id", "date", "date_sent", "msg_box", "read");
        TableProvider.row("mms", "7", 30L, 29L, 1, 1);
        TableProvider.table("mms/7/addr", "msg_id", "address");
        TableProvider.row("mms/7/addr", "7", "+300");
        TableProvider.table("mms/part", "_id", "mid", "ct", "_data", "text");
        TableProvider.row("mms/part", "8", "7", "text/plain", null, "hello");
        TableProvider.row("mms/part", "9", "7", "image/png", "/parts/9", null);
        TableProvider.row("mms/part", "10", "7", "text/plain", "/parts/10", null);
        TableProvider.files.put("mms/part/9", picture);
        TableProvider.files.put("mms/part/10", text);
        // 12 is the handle for this search, passed through as the handle argument of addMMSRecord.
        SMSLogImpl.findAllMMS(12);
        Engine.Call mms = Engine.last("addMMSRecord");
        assertEquals("7", mms.args.get(1));
        assertArrayEquals(new String[] { "+300" }, (String[]) mms.args.get(2));
        // The body joins the inline text "hello" and the text read from part 10's file, in part
        // order and with nothing between them.
        assertEquals("helloLine one\nLine two", mms.args.get(5));
        assertEquals(0, mms.args.get(6));

        // loadAttachments is private and static, so it is reached by reflection and invoked with a
        // null receiver, taking the message id as a String and the handle as a long.
        Method attachments = SMSLogImpl.class.getDeclaredMethod("loadAttachments", String.class, long.class);
        attachments.setAccessible(true);
        attachments.invoke(null, "7", 12L);
        // The last attachment reported is the PNG part, carrying the exact bytes of its file.
        assertEquals("image/png", Engine.last("addMMSAttachment").args.get(1));
        assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) Engine.last("addMMSAttachment").args.get(2));
    }

    @Test
    public void anEmailCarriesItsPartsToTheMailApp() throws Exception {
        // A name holding ".." yields null, so an attachment name can't lead outside the directory
        // where the file is written.
        assertNull(MailToolsImpl.createFileFromBinaryData(new byte[] { 1 }, "../outside.txt", "text/plain"));
        String attachment = MailToolsImpl.createFileFromBinaryData("data".getBytes(), "a.txt", "text/plain");
        assertTrue(new File(attachment).isFile());

        // The send runs on its own thread because the result of the mail activity is delivered
        // later from here; the join below then expects that thread to have finished.
        Thread engine = new Thread(() -> MailToolsImpl.sendEmail(new String[] { "to@x.test" }, new String[0], new String[0],
                "Subject", "", "<b>Bold</b> text", new String[] { attachment }, "Send"));
        engine.start();
        ShadowActivity shadow = shadowOf(app);
        // The main thread keeps running queued work for up to 5 s until the chooser for the mail
        // intent has been started.
        assertTrue(Launcher.runUntil(() -> shadow.peekNextStartedActivityForResult() != null, 5000));
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        // The started intent is a chooser, and the real send intent travels inside it as
        // EXTRA_INTENT.
        Intent mail = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertArrayEquals(new String[] { "to@x.test" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The HTML body is turned into plain text: "<b>Bold</b> text" becomes "Bold text".
        assertEquals("Bold text", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        ArrayList<Uri> streams = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The attachment path is passed on as a content URI, not as a file URI.
        assertEquals("content", streams.get(0).getScheme());
        // Delivering RESULT_OK ends the wait in sendEmail, and the join is limited to 5 s so a
        // hang fails the test instead of blocking it.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, null);
        engine.join(5000);
        assertTrue(!engine.isAlive());
    }

    @Test
    public void aTrackedCallEndsWhenItsLogEntryAppears() throws Exception {
        Robolectric.setupContentProvider(TableProvider.class, "call_log");
        TableProvider.table("call_log/calls", "number", "date", "duration");
        TelephonyToolsImpl telephony = new TelephonyToolsImpl();
        // 21 is the handle that notifyCallState reports back. makeCall starts an ACTION_CALL
        // activity and adds an entry to trackedCalls with its start time.
        telephony.makeCall(21, "+400");
        assertEquals(Intent.ACTION_CALL, shadowOf(app).getNextStartedActivity().getAction());
        long start = TelephonyToolsImpl.trackedCalls.get(0).startTime;
        // the newest entry, of another number, comes first
        TableProvider.row("call_log/calls", "+999", start + 5000, 10);
        // The matching entry is dated 100 ms after the call started and lasts 30.
        TableProvider.row("call_log/calls", "+400", start + 100, 30);
        // Moving the main looper clock ahead by 2 s runs any delayed check of the log that the
        // tracker scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList(21L, "+400"), Engine.last("notifyCallState").args.subList(0, 2));
        // The fourth argument of the report is expected to be 1.
        assertEquals(1, Engine.last("notifyCallState").args.get(3));
        // Once the call is matched to its log entry it is removed, so a second report can't come
        // from the same entry.
        assertTrue(TelephonyToolsImpl.trackedCalls.isEmpty());
        // Receivers registered by this instance are removed so they don't reach later tests.
        telephony.unregisterReceivers();
    }
}
