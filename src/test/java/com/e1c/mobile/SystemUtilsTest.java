/*
 * Checks the Utils helpers the engine calls: the device id, which is kept in preferences; time
 * zone and memory queries; app directories; assets and the choice of splash image; bitmaps that
 * follow their EXIF orientation; and factories for intents, URIs, locations and GUIDs. It also
 * checks that ExFileProvider gives other apps query, read and delete access to app files through
 * content URIs, and that it still answers when no App activity exists. Native graphics mode makes
 * bitmaps and JPEG encoding produce real pixels.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.e1c.mobile.engine.Engine;
import com.e1c.mobile.engine.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SystemUtilsTest {

    App app;

    @Before
    public void start() throws Exception {
        Engine.reset();
        app = Launcher.start().get();
    }

    @Test
    public void deviceQueriesAndPaths() {
        // Clearing the cached static id before the second call makes that call read the id back
        // from storage, so the two calls agree only if the id was saved to "prefs.dat" under
        // "deviceID".
        Utils.deviceId = null;
        String id = Utils.getDeviceID();
        Utils.deviceId = null;
        assertEquals(id, Utils.getDeviceID());
        assertEquals(id, app.getSharedPreferences("prefs.dat", 0).getString("deviceID", null));
        assertEquals(TimeZone.getDefault().getID(), Utils.getDefaultTimeZoneID());
        assertEquals(TimeZone.getDefault().getRawOffset(), Utils.getTimeZoneRawOffset());
        assertTrue(Utils.getTotalMemory() > 0);
        assertTrue(new File(Utils.getCacheDirectory()).isDirectory());
        assertTrue(new File(Utils.getDataDirectory()).isDirectory());
    }

    @Test
    public void assetsAndTheSplashChoice() throws Exception {
        // On a 1080x1920 screen the expected choice is the 540x960 logo.
        String logo = Utils.chooseSplash(1080, 1920);
        assertEquals("logo/logo_540x960.png", logo);
        byte[] bytes = Utils.loadAsset(logo);
        // findAsset is expected to return the asset's size in bytes.
        assertEquals(bytes.length, Utils.findAsset(logo));
        assertTrue(Arrays.asList(Utils.getAssetList("logo")).contains("logo_540x960.png"));
        File out = new File(app.getCacheDir(), "copied");
        // Both directory arguments end in "/". The test never creates "copied", so the copy must
        // create the target directory itself.
        assertTrue(Utils.copyAssetToFile("logo_540x960.png", "logo/", out.getPath() + "/"));
        assertEquals(bytes.length, new File(out, "logo_540x960.png").length());
    }

    @Test
    public void bitmapsHonourTheExifTurn() throws Exception {
        // A 6x4 bitmap that is wider than it is tall, so a quarter turn shows up as swapped sides.
        int[] pixels = new int[6 * 4];
        Arrays.fill(pixels, Color.RED);
        Bitmap wide = Utils.createBitmap(pixels, 6, 4);
        File photo = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            assertTrue(Utils.compressBitmap(wide, true, out));
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        // EXIF orientation 6 means the picture must be turned a quarter turn clockwise to show
        // upright, so the loaded 6x4 image has to come back as 4x6.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        // The photo is passed as a file URI string, not as a plain path.
        Bitmap turned = Utils.loadBitmapWithRotation(Uri.fromFile(photo).toString());
        assertEquals(4, turned.getWidth());
        assertEquals(6, turned.getHeight());
    }

    @Test
    public void factoriesForTheEngine() {
        android.content.Intent intent = Utils.createIntent("android.intent.action.VIEW", "https://x.test/a", "com.x", "",
                new String[] { "android.intent.category.BROWSABLE" }, "", null, null, null);
        assertEquals("https://x.test/a", intent.getDataString());
        assertEquals("com.x", intent.getPackage());
        assertTrue(intent.hasCategory("android.intent.category.BROWSABLE"));
        // Each string is parsed into its own Uri, giving one entry per input.
        assertEquals(2, Utils.createUriArray(new String[] { "a:1", "b:2" }).length);
        Location location = Utils.createLocation(5, 55.7, 37.6, 120, 90, 3, 10);
        assertEquals(55.7, location.getLatitude(), 0);
        assertEquals(37.6, location.getLongitude(), 0);
        byte[] guid = new byte[16];
        Utils.generateGUID(guid);
        // Byte 6 carries the version nibble 4 of a random GUID, and byte 8 has its two top bits
        // set to binary 10.
        assertEquals(0x40, guid[6] & 0xF0);
        assertEquals(0x80, guid[8] & 0xC0);
    }

    @Test
    public void appFilesAreOpenedByOtherAppsThroughTheProvider() throws Exception {
        File file = new File(app.getFilesDir(), "report.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("twelve bytes".getBytes());
        }
        // A file under the files directory maps to the "files" path of the provider's authority,
        // followed by its file name.
        Uri uri = ExFileProvider.resolveUri(app, file.getPath());
        assertEquals("content://com.e1c.mobile.fileprovider/files/report.txt", uri.toString());
        // The resolver is used as another app would use it, so every step below goes through
        // ExFileProvider.
        ContentResolver other = app.getContentResolver();
        try (Cursor cursor = other.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("report.txt", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // "twelve bytes" is 12 bytes in the default charset, so the size column must be 12.
            assertEquals(12, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (ParcelFileDescriptor fd = other.openFileDescriptor(uri, "r");
             FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            Utils.copyStream(64, in, read);
            assertEquals("twelve bytes", read.toString());
        }
        // Deleting through the provider reports one row and removes the real file.
        assertEquals(1, other.delete(uri, null, null));
        assertTrue(!file.exists());
    }

    @Test
    public void theProviderServesWithoutApp() {
        // Clearing the static authority and activity forces the provider to take its authority
        // from the ProviderInfo it is created with.
        ExFileProvider.authority = null;
        App.sActivity = null;
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.e1c.mobile.fileprovider";
        info.grantUriPermissions = true;
        ExFileProvider provider = Robolectric.buildContentProvider(ExFileProvider.class).create(info).get();
        assertEquals("com.e1c.mobile.fileprovider", ExFileProvider.getAuthority());
        // The "o" parameter is a percent-encoded content URI of an authority that nothing serves;
        // getType must return null for it and not fail.
        assertNull(provider.getType(Uri.parse("content://com.e1c.mobile.fileprovider/external/x?o=content%3A%2F%2Fz%2F1")));
    }
}
