/*
 * Static helpers for the app's Android layer: device, display and storage queries, asset and APK
 * extraction, building intents, URIs, bitmaps and locations, and time and locale values. Most
 * methods read the current activity from App.sActivity, so it has to be set before they run.
 * Several results are cached in static fields (cacheDirectory, deviceId, grantedPermissions, and
 * isLandscape through orientationResolved), so later calls reuse the first answer. fillDeviceInfo
 * gathers screen metrics and insets and hands them to native code through NativeFillDeviceInfo.
 * copyStream and closeQuietly are the shared copy and cleanup steps used by the asset and zip
 * extraction methods.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Address;
import android.location.Location;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.webkit.MimeTypeMap;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import dalvik.system.DexClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import metrics.WindowBoundsProvider;

public class Utils {

    /**
     * True only when Build.BRAND matches the literal exactly, case included. When set,
     * fillDeviceInfo derives the tablet flag and dpi from physical pixel density instead of the
     * configuration size bucket.
     */
    public static final boolean isAllwinnerDevice = "Allwinner".compareTo(Build.BRAND) == 0;

    // Shared instances reused by buildRoundRectPath
    public static final Path roundRectPath = new Path();
    /**
     * Every call to buildRoundRectPath resets and rebuilds these same two objects, so a path
     * returned earlier changes when the method is called again.
     */
    public static final RectF arcRect = new RectF();

    /**
     * Filled lazily by getCacheDirectory on its first call and never refreshed after that.
     */
    public static String cacheDirectory;
    /**
     * In-memory copy of the id persisted by getDeviceID; once set it is returned without reading
     * preferences again.
     */
    public static String deviceId;

    /**
     * Written only by printTime, and only while it is still zero, so it keeps the time of the
     * first call.
     */
    public static long startTimeMillis;

    // Used to hold the orientation of the app. Allows us to only make decisions as if
    // the orientation was measured once.
    public static boolean orientationResolved = false;

    /**
     * The first call fixes isLandscape from the real screen size seen at the given rotation, and
     * every later call reuses it. In effect isLandscape is true when the screen at rotation 0 is
     * at least as tall as it is wide. Example: a 1080x2400 screen reported at rotation 0 gives x
     * <= y, so isLandscape becomes true, and rotation 0 then maps to portrait.
     */
    public static int rotationForOrientation(int rotation) {

        if (!orientationResolved) {
            // Update the state of whether or not the app is landscape
            Point screenSize = new Point();
            // With no activity, screenSize stays 0x0 and both comparisons hold as equalities.
            // isLandscape therefore becomes true, and orientationResolved still locks that value
            // in for all later calls.
            if (App.sActivity != null) {
                App.sActivity.getWindowManager().getDefaultDisplay().getRealSize(screenSize);
            }
            isLandscape = ((rotation == 0 || rotation == 2) && screenSize.x <= screenSize.y) ||
                          ((rotation == 1 || rotation == 3) && screenSize.x >= screenSize.y);
            orientationResolved = true;
        }

        // When isLandscape is true the mapping is 0→portrait, 1→landscape, 2→reverse portrait,
        // 3→reverse landscape. Otherwise it is 0→landscape, 1→reverse portrait, 2→reverse landscape,
        // 3→portrait. Any other input gives -1.
        if (isLandscape) {
            if (rotation == 0) {
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else if (rotation == 1) {
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else if (rotation == 2) {
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            } else if (rotation == 3) {
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }
        } else {
            if (rotation == 0) {
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else if (rotation == 1) {
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            } else if (rotation == 2) {
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            } else if (rotation == 3) {
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        }

        // Reached only for rotation values outside 0..3.
        return -1; // Unknown orientation
    }

    /**
     * Runs ps for this process id and asks only for the %cpu column. The first output line is the
     * header, so the value is parsed from the second line. Float.parseFloat trims the padding, so
     * output "%CPU\n 3.5\n" gives 3.5. Any exec, read or parse failure, or output with fewer than
     * two lines, yields 0.
     */
    public static float appCpuTotalUsage() {
        String out = "";
        String command = "ps -p " + android.os.Process.myPid() + " -o %cpu";
        try {
            Process process = Runtime.getRuntime().exec(command);
            try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();) {
                copyStream(1024, process.getInputStream(), byteArrayOutputStream);
                out = new String(byteArrayOutputStream.toByteArray());
            } finally {
                // The child process is destroyed after its output has been read, whether or not
                // the copy succeeded.
                process.destroy();
            }
            if (!out.isEmpty()) {
                String[] split = out.split("\n");
                if (split.length >= 2) {
                    return Float.parseFloat(split[1]);
                }
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * Does nothing below API 30 or without an activity. Otherwise it opens the per-app
     * all-files-access settings screen for this package. If starting that intent throws, it opens
     * the general all-files-access list instead.
     */
    public static void askForManageExternalStoragePermission() {
        App activity = App.sActivity;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || activity == null) {
            return;
        }
        try {
            Uri uri = Uri.parse("package:" + activity.getPackageName());
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri));
        } catch (Exception ex) {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
        }
    }

    /**
     * Rounds rather than truncates. Example: density 2.75 and 16 dp give 44.0, which rounds to 44
     * px.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(context.getResources().getDisplayMetrics().density * dp);
    }

    // Builds a rounded rectangle into the shared path instance
    public static Path buildRoundRectPath(float left, float top, float right, float bottom, float radius) {
        // The outline starts at the top edge, just right of the top-left corner, and runs
        // counter-clockwise on screen: top-left arc, left edge, bottom-left arc, bottom edge,
        // bottom-right arc, right edge, top-right arc. Each arc uses a negative 90-degree sweep
        // inside a square of side 2*radius. Example: radius 8 on (0,0,100,50) uses 16x16 corner
        // boxes.
        float diameter = 2.0F * radius;
        Path path = roundRectPath;
        path.reset();
        path.moveTo(left + radius, top);
        RectF arc = arcRect;
        float arcBottom = top + diameter;
        arc.set(left, top, left + diameter, arcBottom);
        path.arcTo(arc, 270.0F, -90.0F);
        path.lineTo(left, bottom - radius);
        // Only the edges that change are moved, so the square slides from corner to corner.
        // arcBottom, saved earlier, restores the top row for the final top-right arc.
        arc.top = bottom - diameter;
        arc.bottom = bottom;
        path.arcTo(arc, 180.0F, -90.0F);
        path.lineTo(right - radius, bottom);
        arc.left = right - diameter;
        arc.right = right;
        path.arcTo(arc, 90.0F, -90.0F);
        path.lineTo(right, radius + top);
        arc.top = top;
        arc.bottom = arcBottom;
        path.arcTo(arc, 0.0F, -90.0F);
        path.close();
        return path;
    }

    /**
     * On API 29 and above, returns true only if the package's requested permissions include
     * MANAGE_EXTERNAL_STORAGE. This reads what the package declares, not whether the user granted
     * it. Below API 29 it always returns true.
     */
    public static boolean canUseExternalStorage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String[] permissions = {
                    "android.permission.MANAGE_EXTERNAL_STORAGE"
            };
            // The list is loaded once. If the activity is missing, the lookup throws, or nothing
            // is requested, it stays null, the method returns false, and the lookup is tried again
            // on the next call.
            if (App.sActivity != null && grantedPermissions == null) {
                try {
                    PackageInfo packageInfo = App.sActivity.getPackageManager().getPackageInfo(App.sActivity.getPackageName(), PackageManager.GET_PERMISSIONS);

                    if (packageInfo != null) {
                        String[] requestedPermissions = packageInfo.requestedPermissions;
                        if (requestedPermissions != null && requestedPermissions.length > 0) {
                            grantedPermissions = Arrays.asList(requestedPermissions);
                        }
                    }
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }

            return grantedPermissions != null && grantedPermissions.containsAll(Arrays.asList(permissions));
        }
        return true;
    }

    /**
     * Requested-permission names from the package info, or null until a lookup succeeds. Filled
     * only by canUseExternalStorage.
     */
    public static List grantedPermissions;

    /**
     * Picks the "logo" asset whose size best fits the screen, or returns null when none qualifies.
     * Each candidate is scaled up or down until it covers the screen in both dimensions. The score
     * is the larger of half the width overflow and the full height overflow, multiplied by how far
     * the scale is from 1. Example for 1080x1920: logo_720x1280 scales by 1.5 with no overflow and
     * scores 0; logo_1080x2400 scales by 1 with a height overflow of 480 and scores 480. The
     * lowest score wins, and on a tie the earlier asset stays.
     */
    public static String chooseSplash(double screenWidth, double screenHeight) {
        String[] assetFiles = Utils.getAssetList("logo");
        int count = assetFiles.length;

        String selectedAssetName = null;

        if (count > 0) {
            int[] splashWidth = new int[assetFiles.length];
            int[] splashHeight = new int[assetFiles.length];
            int selectedAsset = -1;

            for (int i = 0; i < count; ++i) {
                String assetName = assetFiles[i];
                // Only names of the form logo_<width>x<height>.png are scored. A part that is not
                // a number, or missing, zeroes the size, and the loop below skips it.
                if (!assetName.startsWith("logo_") || !assetName.endsWith(".png")) {
                    continue;
                }

                // Strips the 5-character "logo_" prefix and the 4-character ".png" suffix, so
                // "logo_720x1280.png" gives "720x1280". A name such as "logo_.png" gives an empty
                // string, which fails to parse and is zeroed.
                String resolution = assetName.substring(5, assetName.length() - 4);
                String[] wh = resolution.split("x");

                try {
                    splashWidth[i] = Integer.parseInt(wh[0]);
                    splashHeight[i] = Integer.parseInt(wh[1]);
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    splashWidth[i] = 0;
                    splashHeight[i] = 0;
                }
            }

            // This starting value never decides anything, because selectedAsset == -1 forces the
            // first valid candidate to be taken.
            double comparisonMetric = screenWidth;

            for (int i = 0; i < count; ++i) {
                if (splashWidth[i] <= 0 || splashHeight[i] <= 0)
                    continue;

                double relWidth = splashWidth[i];
                double relHeight = splashHeight[i];

                double relRatioWidth = screenWidth / relWidth;
                double relRatioHeight = screenHeight / relHeight;
                // Taking the larger ratio makes the scaled splash cover the screen in both
                // directions, so both overflows below are zero or positive.
                double relRatio = Math.max(relRatioWidth, relRatioHeight);

                relWidth *= relRatio;
                relHeight *= relRatio;

                // Find maximum residual within splash and screen area
                double fitMetric = Math.max((relWidth - screenWidth) / 2.0, (relHeight - screenHeight));
                // Apply scale deviation from native splash size
                fitMetric *= 1.0 + Math.abs(relRatio - 1.0);

                if (selectedAsset == -1 || fitMetric < comparisonMetric) {
                    comparisonMetric = fitMetric;
                    selectedAsset = i;
                }
            }

            // A folder with no logo_<width>x<height>.png leaves no choice.
            if (selectedAsset >= 0)
                selectedAssetName = "logo/" + assetFiles[selectedAsset];
        }

        return selectedAssetName;
    }

    /**
     * Deletes the contents of code_cache under the app data root, the same directory
     * loadJavaLibrary passes as the dex output location. Needs App.sActivity.
     */
    public static void clearJavaCache() {
        File dataRoot = App.sActivity.getFilesDir().getParentFile();
        File codeCacheDir = new File(dataRoot, "code_cache");
        Utils.deleteRecursively(codeCacheDir);
    }

    /**
     * Uses quality 95 on API 26 to 28 and 100 everywhere else. Android ignores the quality value
     * for PNG, so the difference only affects JPEG output.
     */
    public static boolean compressBitmap(Bitmap bitmap, boolean jpegFormat, OutputStream stream) {
        return bitmap.compress(
                jpegFormat ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG,
                Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT <= 28 ? 95 : 100,
                stream);
    }

    /**
     * The result takes its width and config from a. b is drawn into a box of a's width and b's
     * height placed just below a, so it is stretched when the widths differ. Example: a at 100x40
     * and b at 80x30 give a 100x70 bitmap with b stretched to 100 px wide.
     */
    public static Bitmap concatBitmap(Bitmap a, Bitmap b) {
        int width = a.getWidth();
        int height = a.getHeight() + b.getHeight();

        Bitmap c = Bitmap.createBitmap(width, height, a.getConfig());
        Canvas canvas = new Canvas(c);
        canvas.drawBitmap(a, new Matrix(), null);  // draw the first bitmap at the top
        canvas.drawBitmap(b, null, new Rect(0, a.getHeight(), a.getWidth(), a.getHeight() + b.getHeight()), null);

        return c;
    }

    /**
     * All three parts go to logcat at debug level under the fixed tag "consoleLog", joined by
     * single spaces. logTagged and logSimple pass empty strings for the parts they lack.
     */
    public static void consoleLog(String tag, String message, String details) {
        Log.d("consoleLog", tag + " " + message  + " " + details);
    }

    /**
     * Both directories are concatenated directly with baseName, so each must end with a separator.
     * Backslashes become slashes and double slashes are collapsed in one pass. Example: "/x//y/"
     * becomes "/x/y/", but "///" only becomes "//". Returns false if the folder cannot be created
     * or if opening or copying fails. Both streams are closed either way.
     */
    public static boolean copyAssetToFile(String baseName, String baseDir, String outDir) {
        InputStream inStream;
        OutputStream flStream;

        // Apply unix naming suited for android assets
        baseDir = baseDir.replace('\\', '/').replaceAll("//", "/");
        outDir = outDir.replace('\\', '/').replaceAll("//", "/");

        // Ensure that the destination folder exists
        File destination = new File(outDir);
        if (!destination.exists()) {
            if (!destination.mkdirs())
                return false;
        }

        inStream = null;
        flStream = null;

        try {
            inStream = App.sActivity.getAssets().open(baseDir + baseName);
            flStream = new FileOutputStream(outDir + baseName);

            copyStream(1024, inStream, flStream);

        } catch (Exception e) {
            return false;
        } finally {
            closeQuietly(inStream);
            closeQuietly(flStream);
        }

        return true;
    }

    /**
     * Looks for a split APK beside the base APK named after the primary ABI, with hyphens turned
     * into underscores; for example arm64-v8a gives split_config.arm64_v8a.apk. It copies the
     * first entry at lib/<abi>/<libName> to outDir + libName. Returns true only when that entry
     * was found and written. A missing split file throws, is printed, and yields false.
     */
    public static boolean copyNativeLibFromApk(String libName, String outDir) {
        outDir = outDir.replace('\\', '/').replaceAll("//", "/");
        File sourceDirFolder = new File(App.sActivity.getApplicationInfo().sourceDir).getParentFile();

        ZipInputStream zpStream = null;
        FileInputStream flStream;

        boolean result = false;

        try {

            String abi = Build.SUPPORTED_ABIS[0];
            String abiConfigName = "split_config." + abi.replace('-','_') + ".apk";

            File flFile = new File(sourceDirFolder, abiConfigName);

            flStream = new FileInputStream(flFile);
            zpStream = new ZipInputStream(flStream);

            // The entry path keeps the raw ABI name with its hyphens, unlike the split file name
            // above.
            String entryPath = "lib/" + Build.SUPPORTED_ABIS[0] + "/" + libName;
            ZipEntry zipEntry;

            while ((zipEntry = zpStream.getNextEntry()) != null) {
                if (zipEntry.isDirectory() || !entryPath.equals(zipEntry.getName())) {
                    continue;
                }
                try (OutputStream outputStream = new FileOutputStream(outDir + libName)) {
                    copyStream(1024, zpStream, outputStream);
                }
                result = true;
                break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the ZipInputStream also closes the FileInputStream it wraps.
            closeQuietly(zpStream);
        }
        return result;
    }

    public static Address createAddressData(
            String city,
            String state,
            String postalCode,
            String country,
            String street,
            String buildingNumber) {
        // Uses the default locale. Each argument is stored as given, including null.
        Address addressIns = new Address(Locale.getDefault());
        addressIns.setLocality(city);
        addressIns.setAdminArea(state);
        addressIns.setPostalCode(postalCode);
        addressIns.setCountryName(country);
        addressIns.setThoroughfare(street);
        addressIns.setSubThoroughfare(buildingNumber);
        return addressIns;
    }

    public static Bitmap createBitmap(InputStream ip) {
        return BitmapFactory.decodeStream(ip);
    }

    /**
     * action, packageName and className are dereferenced directly, so they must be non-null,
     * though they may be empty. dataUri, dataType, categories, extras, selector and clipData may
     * be null. A package together with a class sets an explicit component; a package alone only
     * limits which packages can resolve the intent.
     */
    public static Intent createIntent(String action,
                                      String dataUri,
                                      String packageName,
                                      String className,
                                      String[] categories,
                                      String dataType,
                                      Bundle extras,
                                      Intent selector,
                                      ClipData clipData) {
        Intent result = new Intent();
        if (!action.isEmpty()) {
            result.setAction(action);
        }
        if (!packageName.isEmpty()) {
            if(className.isEmpty()){
                result.setPackage(packageName);
            } else {
                result.setClassName(packageName, className);
            }
        }
        if (categories != null) {
            for (String category : categories) {
                result.addCategory(category);
            }
        }

        boolean setType = dataType != null && !dataType.isEmpty();
        boolean setDataUri = dataUri != null && !dataUri.isEmpty();

        // Intent.setData clears the type and setType clears the data, so setDataAndType is the
        // only way to keep both. A data string is first mapped through ExFileProvider.resolveUri.
        if(setType && setDataUri) {
            Uri resolvedUri = ExFileProvider.resolveUri(App.sActivity, dataUri);
            result.setDataAndType(resolvedUri, dataType);
        } else if (setType) {
            result.setType(dataType);
        } else if (setDataUri) {
            Uri resolvedUri = ExFileProvider.resolveUri(App.sActivity, dataUri);
            result.setData(resolvedUri);
        }

        if (clipData != null) {
            result.setClipData(clipData);
        }

        if (selector != null) {
            result.setSelector(selector);
        }

        // An empty bundle is skipped, so the intent gets no extras entry at all.
        if (extras != null && !extras.isEmpty()) {
            result.putExtras(extras);
        }

        return result;
    }

    // Creates a location instance with additional parameters
    public static Location createLocation(long time,
                                          double lat,
                                          double lng,
                                          double alt,
                                          float course,
                                          float speed,
                                          float hacc) {
        // Creates a location under the provider name "passive" and sets only the passed fields.
        // course becomes the bearing.
        Location returnLocation = new Location("passive");
        returnLocation.setTime(time);
        returnLocation.setLongitude(lng);
        returnLocation.setLatitude(lat);
        returnLocation.setAltitude(alt);
        returnLocation.setBearing(course);
        returnLocation.setSpeed(speed);
        returnLocation.setAccuracy(hacc);
        return returnLocation;
    }

    /**
     * Returns null for null input; otherwise a new mutable list holding the same element
     * references.
     */
    public static ArrayList<Parcelable> createParcelableArrayList(Parcelable[] items) {
        if (items != null) {
            return new ArrayList<>(Arrays.asList(items));
        }
        return null;
    }

    /**
     * Returns null for null input; otherwise a new mutable list of the same strings.
     */
    public static ArrayList<String> createStringArrayList(String[] items) {
        if (items != null) {
            return new ArrayList<>(Arrays.asList(items));
        }
        return null;
    }

    public static Uri createUri(String uriPath) {
        return ExFileProvider.resolveUri(App.sActivity, uriPath);
    }

    /**
     * Each string goes through plain Uri.parse, whereas createUriArrayList maps each path through
     * ExFileProvider.resolveUri. Returns null for null input.
     */
    public static Uri[] createUriArray(String[] paths) {
        Uri[] uris = null;

        if(paths != null){
            uris = new Uri[paths.length];
            for (int index = 0; index < paths.length; ++index) {
                String path = paths[index];
                uris[index] = Uri.parse(path);
            }
        }

        return uris;
    }
    public static ArrayList<Uri> createUriArrayList(String[] paths) {
        ArrayList<Uri> uris = null;

        if(paths != null){
            uris = new ArrayList<>(paths.length);
            for (int index = 0; index < paths.length; ++index) {
                String path = paths[index];
                uris.add(ExFileProvider.resolveUri(App.sActivity, path));
            }
        }

        return uris;
    }


    /**
     * Returns the full printed trace, including any cause chain, as a single string.
     */
    public static String stackTraceToString(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Copies until read returns -1, then flushes, and closes neither stream, so callers keep
     * ownership. On a ZipInputStream, -1 marks the end of the current entry, so exactly one entry
     * is copied.
     */
    public static void copyStream(int tmpBufferSize, InputStream inputStream, OutputStream outStream) throws IOException {
        byte[] tmpBuffer = new byte[tmpBufferSize];
        int count;
        while ((count = inputStream.read(tmpBuffer, 0, tmpBuffer.length)) != -1) {
            outStream.write(tmpBuffer, 0, count);
        }
        outStream.flush();
    }
    /**
     * Reads outDir/apkFileName and writes every .so entry under lib/<primary ABI>/ to outDir + its
     * bare file name, replacing any existing file. Subfolders are flattened, so
     * "lib/arm64-v8a/sub/a.so" lands as outDir + "a.so". A failed single write is printed and
     * skipped. The result is true once the archive has been read to its end.
     */
    public static boolean extractAllNativeLibsFromApk(String outDir, String apkFileName) {
        outDir = outDir.replace('\\', '/').replaceAll("//", "/");

        ZipInputStream zpStream = null;
        FileInputStream flStream;

        boolean result = false;

        try {

            File flFile = new File(outDir, apkFileName);

            flStream = new FileInputStream(flFile);
            zpStream = new ZipInputStream(flStream);

            String entryPrefix = "lib/" + Build.SUPPORTED_ABIS[0] + "/";
            ZipEntry zipEntry;

            while ((zipEntry = zpStream.getNextEntry()) != null) {
                if (zipEntry.isDirectory())
                    continue;

                String entryName = zipEntry.getName();

                if (!entryName.startsWith(entryPrefix) || !entryName.endsWith(".so")) {
                    continue;
                }

                String libName = new File(entryName).getName();
                // outDir must end with a separator here, while the File(outDir, apkFileName) call
                // above does not need one.
                String dstPath = outDir + libName;

                File libFile = new File(dstPath);
                if (libFile.exists()) {
                    libFile.delete();
                }

                try (OutputStream outputStream = new FileOutputStream(libFile)) {
                    copyStream(20*1024, zpStream, outputStream);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            result = true;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(zpStream);
        }
        return result;
    }

    /**
     * A null argument is ignored, and any IOException from close is swallowed.
     */
    public static void closeQuietly(Closeable closable) {
        if (closable != null) {
            try {
                closable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Needs App.sActivity. For devices matching the brand flag, the tablet test is a physical
     * diagonal of at least 7 inches. Example: 1280x800 px at 160 dpi on both axes is 8x5 inches, a
     * 9.43-inch diagonal, so a tablet. Other devices count as tablets when the configuration size
     * bucket is large or xlarge.
     */
    public static void fillDeviceInfo() {

        boolean isTablet;
        if (Utils.isAllwinnerDevice){
            Display display = App.sActivity.getWindowManager().getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
            float widthInches = displayMetrics.widthPixels / displayMetrics.xdpi;
            float heightInches = displayMetrics.heightPixels / displayMetrics.ydpi;
            double diagonalInches = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
            isTablet = diagonalInches >= 7.0;
        } else {
            isTablet = (App.sActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        }

        DisplayMetrics metrics = App.sActivity.getResources().getDisplayMetrics();

        // The cast applies to the sum and is followed by integer division. Example: xdpi 213.0 and
        // ydpi 214.5 give (int) 427.5 = 427, then 427 / 2 = 213.
        int densityDpi = Utils.isAllwinnerDevice ? (int) (metrics.xdpi + metrics.ydpi) / 2 : metrics.densityDpi;

        int orientation = App.getDeviceOrientation();

        Activity activity = App.sActivity;

        Insets realInsets;

        // Obtain [Real] insets
        View decorView = activity.getWindow().getDecorView();

        WindowInsetsCompat insetsHolder = ViewCompat.getRootWindowInsets(decorView);

        // Root insets are null when the decor view is not attached yet; all four values are then
        // zero.
        realInsets = insetsHolder != null ?
                insetsHolder.getInsets(WindowInsetsCompat.Type.systemBars())
                : Insets.NONE;

        Rect windowRectangle = WindowBoundsProvider.instance.computeMetrics(App.sActivity).getBounds();

        float refreshRate = activity.getWindowManager().getDefaultDisplay().getRefreshRate();

        // Width and height come from the window bounds reported by WindowBoundsProvider, and the
        // dpi is the value computed above.
        NativeFillDeviceInfo(
                windowRectangle.width(), // Supply [Real] dimensions
                windowRectangle.height(),
                densityDpi,
                orientation,
                isTablet,
                // Provide real insets, if available
                realInsets.left,
                realInsets.top,
                realInsets.right,
                realInsets.bottom,
                refreshRate);
    }

    /**
     * Throws IOException when the asset does not exist. Otherwise it returns available() from a
     * freshly opened stream as the size.
     */
    public static int findAsset(String path) throws IOException {
        InputStream inputStream = App.sActivity.getAssets().open(path);
        int sz = inputStream.available();
        inputStream.close();
        return sz;
    }

    /**
     * Recurses into directories but deletes only non-directory files. Every directory, including
     * file itself, is left in place. A missing path or an unlistable directory is skipped
     * silently.
     */
    public static void deleteRecursively(File file) {
        if (!file.exists())
            return;
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File inner : files) {
                    deleteRecursively(inner);
                }
            }
        } else {
            file.delete();
        }
    }

    public static final SecureRandom secureRandom = new SecureRandom();
    /**
     * Indexes 6 and 8 are written, so the buffer needs at least 9 bytes; a UUID uses 16. The high
     * nibble of byte 6 becomes 0100, and the top two bits of byte 8 become 10. Example: byte 6
     * 0xA7 becomes 0x47, and byte 8 0xF3 becomes 0xB3.
     */
    public static void generateGUID(byte[] buffer) {
        secureRandom.nextBytes(buffer);
        buffer[6] &= 0x0F;
        buffer[6] |= 0x40; // Version 4
        buffer[8] &= 0x3F;
        buffer[8] |= 0x80; // Variant 2
    }

    public static int getAndroidVersionCode() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * The parent of the files directory, which is the app's data root.
     */
    public static String getAppDirectory() {
        return App.sActivity.getFilesDir().getParentFile().getAbsolutePath();
    }

    /**
     * Returns an empty string when the package lookup throws NameNotFoundException.
     */
    public static String getAppNameFromPkgName() {
        String appName = "";
        try {
            final PackageManager pm = App.sActivity.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(App.sActivity.getPackageName(), PackageManager.GET_META_DATA);
            appName = (String) pm.getApplicationLabel(ai);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appName;
    }

    /**
     * A listing failure is reported as an empty array rather than an exception.
     */
    public static String[] getAssetList(String path) {
        try {
            return App.sActivity.getAssets().list(path);
        } catch (IOException e) {
            return new String[0];
        }
    }

    public static String getCacheDirectory() {
        if (cacheDirectory == null) {
            cacheDirectory = App.sActivity.getCacheDir().getAbsolutePath();
        }
        return cacheDirectory;
    }
    
    public static String getDataDirectory() {
        return App.sActivity.getFilesDir().getAbsolutePath();
    }
    
    /**
     * Locale.toString gives forms such as "en_US". Only the exact value "in_ID" is rewritten; "in"
     * with no country, or with another country, is returned unchanged.
     */
    public static String getDefaultLocale() {
        Locale current = Locale.getDefault();
        String localeName = current.toString();
        if (localeName.compareTo("in_ID") == 0) {
            /* Map the legacy Indonesian language code "in" to "id" */
            localeName = "id_ID";
        }
        return localeName;
    }

    public static String getDefaultTimeZoneID() {
        return java.util.TimeZone.getDefault().getID();
    }

    /**
     * The sysfs value is in kHz, so dividing by 1000 gives MHz. Example: 2803200 gives 2803. A
     * missing file or an unparsable value yields 0.
     */
    public static int getDeviceCpuMhzFrequency() {
        int mhz = 0;
        try (RandomAccessFile reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r")) {
            String line = reader.readLine();
            mhz = Integer.parseInt(line) / 1000;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mhz;
    }

    /**
     * Lookup order is the static field, then the "deviceID" key in "prefs.dat", then a new value.
     * The new value is the model name with spaces turned into underscores, an underscore, and
     * ANDROID_ID; for example "Pixel 7" gives "Pixel_7_<id>". commit() writes synchronously, so
     * the value is on disk before returning.
     */
    public static String getDeviceID() {
        if (deviceId == null) {
            Context context = App.sActivity;
            SharedPreferences bnd = context.getSharedPreferences("prefs.dat", Context.MODE_PRIVATE);
            deviceId = bnd.getString("deviceID", null);
            if (deviceId == null) {
                String prefix = Build.MODEL.replace(" ", "_") + "_";
                String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (androidId == null) {
                    StringBuilder sb = new StringBuilder();
                    UUID uuid = UUID.randomUUID();
                    long hi = uuid.getMostSignificantBits();
                    long lo = uuid.getLeastSignificantBits();
                    // Without ANDROID_ID, 32 hex digits are built from a random UUID, with each
                    // half emitted low byte first. Example: a high half of 0x0123456789ABCDEF
                    // gives "efcdab8967452301". Formatting a byte with %02x yields two unsigned
                    // digits even for negative values.
                    for (int i = 0; i < 8; ++i) {
                        sb.append(String.format("%02x", (byte)(0xFF & hi)));
                        hi >>= 8;
                    }
                    for (int i = 8; i < 16; ++i) {
                        sb.append(String.format("%02x", (byte)(0xFF & lo)));
                        lo >>= 8;
                    }
                    androidId = sb.toString();
                }
                deviceId = prefix + androidId;
                bnd.edit().putString("deviceID", deviceId).commit();
            }
        }
        return deviceId;
    }

    /**
     * Creates the public Documents folder if it is missing. Returns an empty string when it is
     * unavailable, whereas getDownloadsDirectory returns null in the same case.
     */
    public static String getDocumentsDirectory() {
        File externalDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        if (externalDir != null && (externalDir.exists() || externalDir.mkdirs())) {
            return externalDir.getAbsolutePath();
        }
        return "";
    }

    public static String getDownloadsDirectory() {
        File externalDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (externalDir != null && (externalDir.exists() || externalDir.mkdirs())) {
            return externalDir.getAbsolutePath();
        }
        return null;
    }

    /**
     * Prefers the app-specific external files folder and falls back to the internal files folder
     * when external storage is unavailable. Returns null only when there is no activity.
     */
    public static String getExchangeDirectory() {
        Context context = App.sActivity;
        if (context != null) {
            File externalDir = context.getExternalFilesDir(null);
            if (externalDir == null) {
                externalDir = context.getFilesDir();
            }
            return externalDir.getAbsolutePath();
        }

        return null;
    }

    /**
     * If the primary external storage is removable, its path is used; otherwise the
     * SECONDARY_STORAGE environment variable is read. Returns null unless the chosen path exists
     * on disk.
     */
    public static String getExternalStorageDirectory() {
        String mPath = null;

        if (Environment.isExternalStorageRemovable()) {
            mPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            mPath = System.getenv("SECONDARY_STORAGE");
        }

        return mPath != null && new File(mPath).exists()
                ? mPath
                : null;
    }

    public static String getGalleryDirectory() {
        return "content://gallery";
    }

    /**
     * Returns the primary external storage path only when it is not removable, which is the
     * inverse of the first branch in getExternalStorageDirectory.
     */
    public static String getInternalStorageDirectory() {
        if (!Environment.isExternalStorageRemovable()) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        return null;
    }

    public static String getLibraryPath() {
        return App.sActivity.getApplicationInfo().nativeLibraryDir;
    }

    /**
     * Adds the current zone offset, DST included, to UTC milliseconds, so the result is local
     * wall-clock time expressed as if it were UTC. Example: an offset of +3 h adds 10,800,000 ms.
     */
    public static long getLocalTimeMillis() {

        long nowMillis = System.currentTimeMillis();

        int offsetMillis = TimeZone.getDefault().getOffset(nowMillis);

        return nowMillis + offsetMillis;
    }

    public static String getMimeType(String url) {

        Uri uri = Uri.parse(url);
        String mimeType;

        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {

            ContentResolver cr = App.sActivity.getContentResolver();
            mimeType = cr.getType(uri);

        } else {

            String extension = MimeTypeMap.getFileExtensionFromUrl(url);

            mimeType = MimeTypeMap.getSingleton().
                    getMimeTypeFromExtension(extension.toLowerCase());
        }

        return mimeType;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getRecentDirectory() {
        return MediaStore.Files.getContentUri("external").toString();
    }

    /**
     * Offset from UTC in ms at this instant, DST included; getTimeZoneRawOffset gives the standard
     * offset without DST.
     */
    public static int getTimeZoneCurrentOffset() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis());
    }

    public static int getTimeZoneDSTSavings() {
        return TimeZone.getDefault().getDSTSavings();
    }

    public static int getTimeZoneRawOffset() {
        return TimeZone.getDefault().getRawOffset();
    }

    /**
     * Parses the first line of /proc/meminfo. Example: "MemTotal:  3809548 kB" is cut at " kB",
     * the last space-separated token 3809548 is taken, and times 1024 gives 3,900,977,152 bytes.
     * The 128,000,000 default is returned only when reading throws IOException.
     */
    public static long getTotalMemory() {

        long sz = 128*1000000;

        try{

            RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");

            String load = reader.readLine();
            String[] splitVau = load.split(" kB");

            String[] items = splitVau[0].split(" ");

            sz = Long.parseLong(items[items.length - 1]) * 1024;

            reader.close();

        } catch (IOException ignored) {
        }

        return sz;
    }

    /**
     * One-element array reused by getUsedMemory to pass its own pid, so no array is allocated per
     * call.
     */
    public static final int[] pidHolder = new int[] {0};

    public static long getUsedMemory() {
        ActivityManager activityManager = (ActivityManager) App.sActivity.getSystemService(Context.ACTIVITY_SERVICE);
        int pid = android.os.Process.myPid();
        pidHolder[0] = pid;
        Debug.MemoryInfo[] memInfoArray = activityManager.getProcessMemoryInfo(pidHolder);

        // getTotalPss is in kB. It is cast to long before the multiply, so values above 2,097,152
        // kB do not overflow int.
        return 1024 * (long)memInfoArray[0].getTotalPss();
    }

    public static void logTagged(String tag, String str) {
        consoleLog(tag, str, "");
    }

    /**
     * Produces yyyyMMdd_HHmmss in the default zone using Locale.US digits. %02d is only a minimum
     * width, so the year keeps all its digits. Calendar months start at 0, hence the +1.
     * createCacheFile uses this for file names, so two calls within the same second produce the
     * same name.
     */
    public static String currentTimestamp() {

        final Calendar c = Calendar.getInstance();
        String yearStr = String.format(Locale.US, "%02d", c.get(Calendar.YEAR));

        String mnthStr = String.format(Locale.US, "%02d", c.get(Calendar.MONTH) + 1);
        String daysStr = String.format(Locale.US, "%02d", c.get(Calendar.DAY_OF_MONTH));

        String hourStr = String.format(Locale.US, "%02d", c.get(Calendar.HOUR_OF_DAY));
        String minuStr = String.format(Locale.US, "%02d", c.get(Calendar.MINUTE));
        String secoStr = String.format(Locale.US, "%02d", c.get(Calendar.SECOND));

        return yearStr + mnthStr + daysStr + "_" + hourStr + minuStr + secoStr;
    }

    public static boolean isDaylightTime() {
        return TimeZone.getDefault().inDaylightTime(new Date());
    }

    /**
     * Compares the screen-size bucket constant, 1 to 4, with twice the core count. Example: with 2
     * cores only the xlarge bucket (4) returns true; with 4 or more cores the result is always
     * false.
     */
    public static boolean isDeviceSlow() {
        return (App.sActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= (Runtime.getRuntime().availableProcessors() * 2);
    }

    /**
     * Below API 30 there is no all-files-access state to check, so true is returned.
     */
    public static boolean isExternalStorageManager() {

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return true;

        return Environment.isExternalStorageManager();
    }

    public static void logSimple(String str) {
        consoleLog(str, "", "");
    }

    /**
     * String forms of the external MediaStore content URIs for images, video and audio.
     */
    static final String sImageLibPath = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();
    static final String sVideoLibPath = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString();
    static final String sAudioLibPath = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString();

    /**
     * Creates a file named with the current timestamp plus extensionName inside cache/baseDir, so
     * the extension must include its dot, as in ".jpg". A file that already exists under that name
     * is returned as is. Returns null when the folder or file cannot be created, or on
     * IOException.
     */
    public static File createCacheFile(String baseDir, String extensionName) {

        File fileResult = null;

        try {

            File dir = new File(getCacheDirectory() +"/"+baseDir);

            if (dir.exists() || dir.mkdirs()) {

                dir.setReadable(true, false);
                dir.setExecutable(true, false);
                dir.setWritable(true, false);

                String fileName = Utils.currentTimestamp() + extensionName;

                File file = new File(dir, fileName);

                file.setReadable(true, false);
                file.setExecutable(true, false);
                file.setWritable(true, false);

                if (file.exists() || file.createNewFile()) {
                    fileResult = file;
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return fileResult;
    }

    /**
     * Sizes the buffer from available() and fills it with a single read. Returns null on any
     * failure, including a missing asset.
     */
    public static byte[] loadAsset(String path) {

        InputStream ip = null;
        byte[] buffer = null;

        try {
            ip = App.sActivity.getAssets().open(path);
            int size = ip.available();
            byte[] data = new byte[size];
            // Ignore result
            // noinspection ResultOfMethodCallIgnored
            ip.read(data);
            buffer = data;
        } catch (Exception ignored) {
        } finally {
            closeQuietly(ip);
        }

        return buffer;
    }

    /**
     * First asks the content provider for the MediaStore orientation column. If that query throws
     * or returns no cursor, the EXIF Orientation tag is read instead: 3 maps to 180, 6 to 90, 8 to
     * 270, and anything else to 0. A cursor with no rows leaves the angle at 0. Returns null on
     * any exception.
     */
    public static Bitmap loadBitmapWithRotation(String filePath) {

        InputStream in = null;

        try {
            Uri uri = Uri.parse(filePath);
            ContentResolver cr = App.sActivity.getContentResolver();

            int angle = 0;
            int orientation;

            //region ROTATION BLOCK

            Cursor cursor = null;
            try {
                cursor = cr.query(uri,
                        new String[] { MediaStore.Images.ImageColumns.ORIENTATION },
                        null, null, null);
            } catch (Exception ignored) {
            }

            if (cursor != null) {
                if (cursor.moveToFirst())
                    angle = cursor.getInt(0);
                cursor.close();
            } else {
                in = cr.openInputStream(uri);
                ExifInterface exifIn = new ExifInterface(in);
                String tag = exifIn.getAttribute("Orientation");
                orientation = 1;
                if (tag != null) {
                    try {
                        orientation = Integer.parseInt(tag);
                    } catch (NumberFormatException ignored) {
                    }
                }
                in.close();
                switch (orientation) {
                    case 3:
                        angle = 180;
                        break;
                    case 6:
                        angle = 90;
                        break;
                    case 8:
                        angle = 270;
                        break;
                }
            }

            //endregion

            in = cr.openInputStream(uri);

            // The EXIF pass closed its own stream, so decoding reads from the new stream opened
            // just above.
            Bitmap bitmap = BitmapFactory.decodeStream(in);

            if(angle != 0) {
                Matrix rotMat = new Matrix();
                rotMat.setRotate(angle);
                return Bitmap.createBitmap(
                        bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(),
                        rotMat, false);
            }

            return bitmap;
        } catch (Exception ignored) {
        } finally {
            // Closes the decode stream, or the EXIF stream if an exception came before it was
            // closed.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }

        return null;
    }

    /**
     * Ensures code_cache exists for optimized dex output and marks an existing dex file read-only,
     * since recent Android releases refuse to load writable dex files dynamically. The path folder
     * also serves as the native library search path, and the app class loader is the parent.
     */
    public static DexClassLoader loadJavaLibrary(String path, String fileName) {
        File fileTarget;
        File dataRoot = App.sActivity.getFilesDir().getParentFile();
        File codeCacheDir;
        codeCacheDir = new File(dataRoot, "code_cache");
        if (!codeCacheDir.exists()) {
            // noinspection ResultOfMethodCallIgnored
            codeCacheDir.mkdirs();
        }

        String dexPath = SharedHelpers.concat(path, fileName);
        fileTarget = new File(dexPath);

        if (fileTarget.exists()) {
            fileTarget.setReadOnly();
        }

        return new DexClassLoader(
                dexPath,
                codeCacheDir.getAbsolutePath(),
                path,
                App.sActivity.getClassLoader());
    }

    /**
     * Returns null when the resolver cannot open the URI. The caller owns and must close a
     * non-null stream.
     */
    public static InputStream openFileInputStream(String filePath) {
        Uri uri = Uri.parse(filePath);
        InputStream ip = null;

        try {
            ContentResolver cr = App.sActivity.getContentResolver();
            ip = cr.openInputStream(uri);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ip;
    }

    /**
     * Only the first call has an effect: it stores the current time in startTimeMillis.
     */
    public static void printTime() {

        long sourceTime = System.currentTimeMillis();

        if (Utils.startTimeMillis == 0)
            Utils.startTimeMillis = sourceTime;
    }

    /**
     * Removes content from external storage
     *
     * @param filePath Filepath
     * @return Status
     */
    public static boolean removeContent(String filePath) {
        // Before API 29, first tries to map the URI to a file path through the DATA column and
        // delete that file. The content-resolver row is deleted afterwards. The result is true
        // only when the file step did not fail and at least one row was deleted. On API 29 and
        // above, only the resolver delete runs.
        Uri imageUri = Uri.parse(filePath);
        String realPath = null;

        // Try to resolve path using media scanner
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Uri imageContentUri = Uri.parse(filePath);
            Context context = App.sActivity;
            boolean resolved = false;

            String[] proj = new String[1];
            proj[0] = MediaStore.MediaColumns.DATA;

            try {
                // Separate branch for documents from media library
                String authority = imageContentUri.getHost();
                if (authority != null && authority.contains("com.android.providers.media")) {

                    // 1. Resolve URI to get media data
                    String id = DocumentsContract.getDocumentId(imageContentUri).split(":")[1];

                    String sel = MediaStore.Images.Media._ID + "=?";

                    Cursor cursor = context.getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, sel, new String[]{ id }, null);

                    if (cursor != null){

                        if(cursor.moveToFirst()) {
                            int column_index = cursor.getColumnIndex(proj[0]);
                            if(column_index != -1)
                                realPath = cursor.getString(column_index);
                        }

                        cursor.close();
                    }

                    // Marked resolved even when the cursor is empty or null, which skips the
                    // fallback query. Only an exception leaves resolved false.
                    resolved = true;
                }
            } catch (Exception ignored) {
                // Skip cursor exception (possible improper content URI) and fall back to a plain query
            }

            if (!resolved) {
                // Use query method to resolve other media
                try{
                    Cursor cursor = context.getContentResolver().query(imageContentUri, proj, null, null, null);
                    if (cursor != null){
                        if(cursor.moveToFirst()) {
                            int column_index = cursor.getColumnIndex(proj[0]);
                            if(column_index != -1)
                                realPath = cursor.getString(column_index);
                        }

                        try {
                            cursor.close();
                        } catch (Exception ignored) {
                        }
                    }
                } catch (Exception ignored){}
            }
        }

        // Delete the resolved file
        boolean deleteState = true;
        if (realPath != null){
            File file = new File(realPath);
            if (file.exists()) {
                deleteState = file.delete();
            }
        }

        // Use content resolver to delete file
        if (deleteState){
            ContentResolver cr = App.sActivity.getContentResolver();
            deleteState = cr.delete(imageUri, null, null) > 0;
        }

        return deleteState;
    }
    /**
     * Asks the media scanner to index the path asynchronously, with no MIME type and no completion
     * callback.
     */
    public static void scanContent(String filePath) {
        // Request media scanner service to process the file to Android media library
        MediaScannerConnection.scanFile(App.sActivity, new String[]{ filePath }, null, null);
    }

    public static native String NativeLoadString(String key);

    public static Bitmap createBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Starts true and is overwritten once by rotationForOrientation.
     */
    public static boolean isLandscape = true;

    /**
     * Receives the values gathered by fillDeviceInfo: window size, dpi, orientation, tablet flag,
     * system-bar insets and refresh rate.
     */
    public static native void NativeFillDeviceInfo(
            int width,
            int height,
            int dpi,
            int orientation,
            boolean isTablet,
            int safeLeft,
            int safeTop,
            int safeRight,
            int safeBottom,
            float frequency);

    public static Bitmap createBitmap(
            int[] pixels,
            int width,
            int height) {
        // pixels must hold at least width*height ARGB colors in row-major order.
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
