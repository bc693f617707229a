/*
 * Robolectric tests of App's requests to the system and to other apps. They cover runtime
 * permissions with their rationale and settings flows, opening URLs, starting apps for a result
 * (blocking and asynchronous), reading returned extras, sharing, media and document pickers, and
 * downloads. Each test starts a fresh activity with a cleared Engine recorder and answers the
 * system through the ShadowActivity. It then checks which native callbacks arrive and with which
 * arguments. answer() replies to the most recent start-for-result, and withUris() builds a
 * multi-select reply.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.MimeTypeMap;

import com.e1c.mobile.engine.Engine;
import com.e1c.mobile.engine.Launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppRequestsTest {

    App app;
    ShadowActivity shadow;

    @Before
    public void start() throws Exception {
        Engine.reset();
        app = Launcher.start().get();
        shadow = shadowOf(app);
    }

    /**
     * Takes the next activity started for a result, delivers the given code and data to it, then
     * lets posted work run before the caller asserts.
     */
    private void answer(int resultCode, Intent data) throws Exception {
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(started.intent, resultCode, data);
        Launcher.runUntil(() -> true, 0);
    }

    /**
     * The first URI opens the ClipData with an empty label and the rest are added as items, so at
     * least one URI is required.
     */
    private static Intent withUris(String... uris) {
        Intent data = new Intent();
        ClipData clip = ClipData.newRawUri("", Uri.parse(uris[0]));
        for (int i = 1; i < uris.length; i++)
            clip.addItem(new ClipData.Item(Uri.parse(uris[i])));
        data.setClipData(clip);
        return data;
    }

    @Test
    public void permissionAnswersReachTheEngine() {
        // With camera already granted, the request answers true at once.
        shadow.grantPermissions("android.permission.CAMERA");
        assertTrue(App.requestCameraPermission(5));

        // Microphone is not granted, so the call returns false and asks with code 12346. The
        // granted answer then reaches the engine with token 6 and is stored in prefs.dat under the
        // permission's name.
        assertFalse(App.requestMicrophonePermission(6));
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertEquals(12346, asked.requestCode);
        app.onRequestPermissionsResult(12346, asked.requestedPermissions, new int[] { 0 });
        assertEquals(Arrays.asList(6L, true), Engine.last("NativeOnPermission").args);
        assertTrue(app.getSharedPreferences("prefs.dat", 0).contains("android.permission.RECORD_AUDIO"));

        // Contacts asks for three permissions; refusing all three (-1 each) reports false for
        // token 8.
        assertFalse(App.requestContactsPermission(8));
        asked = shadow.getLastRequestedPermission();
        app.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { -1, -1, -1 });
        assertEquals(Arrays.asList(8L, false), Engine.last("NativeOnPermission").args);

        // background location once the foreground is granted: a refusal is reported as one
        shadow.grantPermissions("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_LOCATION_EXTRA_COMMANDS");
        // With foreground location granted, background location is asked alone with code 12350,
        // and its single refusal reports false for token 11.
        assertFalse(App.requestBackgroundGeolocationPermission(11));
        asked = shadow.getLastRequestedPermission();
        assertEquals(12350, asked.requestCode);
        app.onRequestPermissionsResult(12350, asked.requestedPermissions, new int[] { -1 });
        assertEquals(Arrays.asList(11L, false), Engine.last("NativeOnPermission").args);
    }

    @Test
    public void everyPermissionAskedForIsDeclared() throws Exception {
        // The permissions the package declares in its manifest.
        List<String> declared = Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowEnvironment.addExternalDir(new File(app.getCacheDir(), "storage").getPath());
        int asked = 0;
        ShadowActivity.PermissionsRequest previous = null;
        // Calls every public static method named request…Permission or request…Permissions with
        // token 40, adding an empty string when the method takes two arguments.
        for (Method request : App.class.getMethods()) {
            if (!request.getName().matches("request\\w+Permissions?") || !Modifier.isStatic(request.getModifiers()))
                continue;
            if (request.getParameterCount() == 1)
                request.invoke(null, 40L);
            else
                request.invoke(null, 40L, "");
            ShadowActivity.PermissionsRequest system = shadow.getLastRequestedPermission();
            // A request answered without a system prompt leaves the last request unchanged, so it
            // is skipped instead of being checked twice.
            if (system == previous)
                continue;
            asked++;
            for (String permission : system.requestedPermissions)
                assertTrue(request.getName() + " asks for " + permission, declared.contains(permission));
            previous = system;
        }
        // Requiring more than ten distinct prompts catches a name filter that matches too little.
        assertTrue(asked > 10);
    }

    @Test
    public void aRationaleIsShownBeforeAsking() throws Exception {
        // With a camera rationale due, the request returns false and shows a dialog whose message
        // is the IDS key. The system is asked, with code 12345, only after the positive button.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale("android.permission.CAMERA", true);
        assertFalse(App.requestCameraPermission(9));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("IDS_PERMISSION_REQUEST_CAMERA", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.runUntil(() -> true, 0);
        assertEquals(12345, shadow.getLastRequestedPermission().requestCode);
    }

    @Test
    public void allFilesAccessGoesThroughSettings() throws Exception {
        ShadowEnvironment.addExternalDir(new File(app.getCacheDir(), "storage").getPath());
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // With all-files access denied in app ops, the request goes through a dialog to the system
        // settings screen, started for a result with code 9500. Allowing access in app ops before
        // that result returns reports true for token 10.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertFalse(App.requestExternalStoragePermission(10));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.runUntil(() -> true, 0);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.intent.getAction());
        assertEquals(9500, settings.requestCode);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList(10L, true), Engine.last("NativeOnPermission").args);

        // once refused in the settings, a new request answers no at once
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // The finally block sets App.storagePermissionGranted back to true, so later tests do not
        // start refused.
        try {
            App.requestExternalStoragePermission(11);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Launcher.runUntil(() -> true, 0);
            shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
            assertEquals(Arrays.asList(11L, false), Engine.last("NativeOnPermission").args);
            // After the refusal in settings, a new request must return false at once and report
            // false for token 12.
            assertFalse(App.requestExternalStoragePermission(12));
            assertEquals(Arrays.asList(12L, false), Engine.last("NativeOnPermission").args);
        } finally {
            App.storagePermissionGranted = true;
        }
    }

    @Test
    public void urlsOpenOtherAppsAndTheirResultsReturn() throws Exception {
        // A tel URL opens as ACTION_DIAL for a result, and RESULT_OK returns to the engine with
        // token 77 through NativeSetProcessResult.
        assertTrue(App.openURLWithType("tel:+100", "tel", 77));
        ShadowActivity.IntentForResult dial = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_DIAL, dial.intent.getAction());
        shadow.receiveResult(dial.intent, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList(77L, Activity.RESULT_OK), Engine.last("NativeSetProcessResult").args);

        // Registering pdf lets the type come from the file extension. The file URL must become a
        // content URI carrying that type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        File doc = new File(app.getFilesDir(), "doc.pdf");
        assertTrue(App.openURLWithType("file://" + doc.getPath(), "file", 78));
        Intent view = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
    }

    @Test
    public void aWaitingStartBlocksUntilTheResultAndTheEngineReadsIt() throws Exception {
        // The blocking start holds its calling thread, so it runs on a separate thread while the
        // test thread answers; -99 marks that no result has been stored yet.
        int[] result = { -99 };
        Thread engine = new Thread(() -> result[0] = App.startDeviceApplication(new Intent("com.x.ACTION"), true));
        engine.start();
        // The engine thread must still be waiting once its intent has been started.
        assertTrue(Launcher.runUntil(() -> shadow.peekNextStartedActivityForResult() != null, 5000));
        assertTrue(engine.isAlive());
        Intent data = new Intent().setData(Uri.parse("content://x/1")).putExtra("k", "v").putExtra("n", 3);
        // Result code 5 must come back as the return value, and the data URI and extras must stay
        // readable afterwards.
        answer(5, data);
        engine.join(5000);
        assertEquals(5, result[0]);
        assertEquals("content://x/1", App.getActivityResultData());
        Bundle extras = App.getActivityResultExtrasData();
        // Bundle key order is not fixed, so the keys are sorted before comparing.
        String[] keys = App.getElementsKeys(extras);
        Arrays.sort(keys);
        assertArrayEquals(new String[] { "k", "n" }, keys);
        assertEquals(3, App.getElementValue(extras, "n"));
        // An Integer extra has type code 4 and a String extra has 8.
        assertEquals(4, App.getElementTypeCode(App.getElementValue(extras, "n")));
        assertEquals(8, App.getElementTypeCode(App.getElementValue(extras, "k")));

        // The asynchronous start does not wait. Its result reaches NativeOnActivityResult with the
        // token, the success flag, the code and the data URI first.
        App.startDeviceApplicationAsync(new Intent("com.x.OTHER"), 99);
        answer(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://x/2")));
        Engine.Call async = Engine.last("NativeOnActivityResult");
        assertEquals(Arrays.asList(99L, true, Activity.RESULT_OK, "content://x/2"), async.args.subList(0, 4));
    }

    @Test
    public void aWaitingStartThatFindsNoAppReturnsAtOnce() throws Exception {
        // checkActivities makes an intent nobody handles fail to start, so the blocking start must
        // return 0 at once and set App.intentStartFailed.
        shadowOf(app.getApplication()).checkActivities(true);
        int[] result = { -99 };
        Thread engine = new Thread(() -> result[0] = App.startDeviceApplication(new Intent("com.x.NOBODY"), true));
        engine.start();
        assertTrue(Launcher.runUntil(() -> !engine.isAlive(), 5000));
        assertEquals(0, result[0]);
        assertTrue(App.intentStartFailed);
    }

    @Test
    public void elementTypeCodesOfEmptyContainers() {
        // An empty list and an empty Parcelable array both give -1, while a list holding one Uri
        // gives 41.
        assertEquals(-1, App.getElementTypeCode(new java.util.ArrayList<>()));
        assertEquals(-1, App.getElementTypeCode(new android.os.Parcelable[0]));
        assertEquals(41, App.getElementTypeCode(new java.util.ArrayList<>(Arrays.asList(Uri.parse("a:b")))));
    }

    @Test
    public void sharingTextAndAFileOfAnUnknownKind() throws Exception {
        // An empty file whose extension has no known MIME type.
        File file = new File(app.getFilesDir(), "notes.qqq");
        new FileOutputStream(file).close();
        assertTrue(App.shareData(new String[] { "hello", file.getPath() }, new boolean[] { true, false }, "", "Share it"));
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("*/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.e1c.mobile.fileprovider/files/notes.qqq", stream.toString());
    }

    @Test
    public void picturesPickedReachTheEngineEachThenClose() throws Exception {
        // Each picked URI must reach the engine, the second as a file-provider external URI, and
        // the picker must then close with token 31 and status 0.
        App.showImageAndVideoPicker(31, true);
        answer(Activity.RESULT_OK, withUris("content://media/1", "content://media/2"));
        assertEquals(2, Engine.calls("NativeVisualPickerAddPickedFile").size());
        assertTrue(((String) Engine.last("NativeVisualPickerAddPickedFile").args.get(1)).startsWith("content://com.e1c.mobile.fileprovider/external/2"));
        assertEquals(Arrays.asList(31L, 0), Engine.last("NativeVisualPickerOnClose").args);
    }

    /**
     * Registers a documents activity handling GET_CONTENT for any type and OPEN_DOCUMENT_TREE, so
     * FilePicker's intents have a target.
     */
    private void documentsApp() {
        ComponentName picker = new ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(picker);
        IntentFilter content = new IntentFilter(Intent.ACTION_GET_CONTENT);
        content.addCategory(Intent.CATEGORY_DEFAULT);
        content.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            content.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(picker, content);
        IntentFilter tree = new IntentFilter(Intent.ACTION_OPEN_DOCUMENT_TREE);
        tree.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(picker, tree);
    }

    @Test
    public void filesAndAFolderPickedReachTheEngine() throws Exception {
        documentsApp();
        // Mode 0 with multiple selection gives one NativeAddPickedFile per URI, then result 0 for
        // token 41.
        FilePicker.show(41, "", true, 0);
        answer(Activity.RESULT_OK, withUris("content://docs/a", "content://docs/b"));
        assertEquals(2, Engine.calls("NativeAddPickedFile").size());
        assertEquals(Arrays.asList(41L, 0), Engine.last("NativeOnResult").args);

        // Mode 1 picks a folder: the tree URI is passed back unchanged before result 0.
        FilePicker.show(42, "", false, 1);
        answer(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/tree/x")));
        assertEquals(Arrays.asList(42L, "content://docs/tree/x"), Engine.last("NativeSetPickedDirectory").args);
        assertEquals(Arrays.asList(42L, 0), Engine.last("NativeOnResult").args);

        // A cancelled pick with two semicolon-separated types reports status 1 for token 43.
        FilePicker.show(43, "image/png;application/pdf", false, 0);
        answer(Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(43L, 1), Engine.last("NativeOnResult").args);
    }

    @Test
    public void aFinishedDownloadReachesTheEngine() throws Exception {
        File target = new File(app.getCacheDir(), "f.bin");
        // The download must be queued with DownloadManager under a non-negative id.
        long id = App.downloadFileWithUrl("http://127.0.0.1/f.bin", target.getPath());
        assertTrue(id >= 0);
        DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(android.content.Context.DOWNLOAD_SERVICE)).getRequest(id);
        assertNotNull(request);
        // The completion broadcast for that id must reach the engine and leave App.downloadIds
        // empty.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Launcher.runUntil(() -> Engine.last("NativeDownloadTaskComplete") != null, 1000);
        assertEquals(Arrays.asList(id), Engine.last("NativeDownloadTaskComplete").args);
        assertTrue(App.downloadIds.isEmpty());
    }
}
