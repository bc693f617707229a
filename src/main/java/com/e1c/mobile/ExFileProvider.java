package com.e1c.mobile;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves three kinds of Uri. "external" wrappers are forwarded to the Uri they carry. Uris
 * registered in fileMap are served from their File. Everything else falls to
 * FileProvider.
 */
public class ExFileProvider extends FileProvider {

    /**
     * Static and shared by the static helpers. It is set from the provider info by attachInfo, or
     * lazily by getAuthority.
     */
    public static String authority;
    /**
     * Columns returned by query when the caller passes a null projection.
     */
    public static final String[] DEFAULT_PROJECTION = new String[] {
            OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
    /**
     * Filled by resolveUri and never cleared in this class, so every mapped Uri stays resolvable
     * for the life of the process. Synchronized, as the provider reads it on binder threads.
     */
    public static final Map<Uri,File> fileMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * Returns null for other authorities, or when the first path segment is not external. For a
     * Uri built by toExternalUri, it parses back the wrapped Uri from the o query parameter.
     */
    public static Uri unwrapExternalUri(Uri uri) {
        if(!getAuthority().equals(uri.getAuthority()))
            return null;

        List<String> path = uri.getPathSegments();
        if(!path.get(0).equals("external"))
            return null;

        return Uri.parse(uri.getQueryParameter("o"));
    }

    // Normalizes the scheme of the Uri and resolves local file paths
    // to ContentProvider Uri as well
    public static Uri resolveUri(App context, String uriPath) {
        Uri newUri = Uri.parse(uriPath);
        String protocol = "";
        if(newUri.isAbsolute()) {
            // replace scheme (protocol) with all-lowercase variant
            protocol = newUri.getScheme();
            if(protocol != null) {
                protocol = protocol.toLowerCase(Locale.ROOT);
                if(!newUri.getScheme().equals(protocol)) {
                    newUri = newUri.buildUpon().scheme(protocol).build();
                }
            } else {
                protocol = "";
            }
        }

        // handle absolute file paths and references to
        // one of application directories (files, cache, docs)
        if("file".compareToIgnoreCase(protocol) == 0 || uriPath.startsWith("/")) {
            String existingPath = newUri.getPath();
            String _authority = getAuthority();

            // A missing decoded path, or one containing a NUL character, is replaced by the
            // still-encoded path, so the NUL never reaches File.
            if(existingPath == null || existingPath.indexOf(0) >= 0) {
                // fix uri's path
                existingPath = newUri.getEncodedPath();
                if(existingPath == null)
                    throw new IllegalArgumentException("Failed to resolve path for " + uriPath);
            }

            try {
                // Canonical paths resolve symlinks and .. segments, so the prefix checks below
                // compare real locations.
                String filesDirPath = context.getFilesDir().getCanonicalPath();
                String cacheDirPath = context.getCacheDir().getCanonicalPath();
                String docsDirPath = Utils.getExchangeDirectory();

                File file = new File(existingPath);
                String canonicalPath = file.getCanonicalPath();

                String ssaPath = null;
                if(canonicalPath.startsWith(filesDirPath)) {
                    ssaPath = "files" +
                            canonicalPath.substring(filesDirPath.length());
                } else if(canonicalPath.startsWith(cacheDirPath)) {
                    ssaPath = "cache" +
                            canonicalPath.substring(cacheDirPath.length());
                } else if(Build.VERSION.SDK_INT >= 24 && docsDirPath != null &&
                        canonicalPath.startsWith(docsDirPath))
                {
                    ssaPath = "docs" +
                            canonicalPath.substring(docsDirPath.length());
                }

                if(ssaPath != null) {
                    // build a content Uri served by this provider and remember its file
                    Uri.Builder builder = new Uri.Builder();
                    newUri = builder.scheme("content").authority(_authority).path(ssaPath).build();
                    // Recorded so delete, getType, openFile and query can find the File for this
                    // exact Uri.
                    fileMap.put(newUri, file);
                } else if(file.isFile() || file.isDirectory()) {
                    newUri = getUriForFile(context, _authority, file);
                }
            } catch(IOException e) {
                // The IOException becomes IllegalArgumentException, the same type used for an
                // unresolvable path.
                throw new IllegalArgumentException("Failed to resolve canonical path for " + existingPath);
            }
        }

        return newUri;
    }

    /**
     * Used before attachInfo has run. This fallback needs App.sActivity to be set.
     */
    public static String getAuthority() {
        if(authority == null)
            authority = App.sActivity.getApplicationContext().getPackageName() + ".fileprovider";

        return authority;
    }

    public static Uri toExternalUri(Uri hostedUri) {
        String authority = getAuthority();
        String[] pathSegments = hostedUri.getPath().split("/");
        return new Uri.Builder()
            .scheme("content").authority(authority)
            .appendPath("external").appendPath(pathSegments[pathSegments.length - 1])
            .appendQueryParameter("o", hostedUri.toString()).build();
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        // The provider's own authority, so it serves without App, as after a restart.
        authority = info.authority.split(";")[0];

        // Sanity check our security
        if(info.exported)
            throw new SecurityException("Provider must not be exported");

        if(!info.grantUriPermissions)
            throw new SecurityException("Provider must grant uri permissions");
    }

    @Override
    public boolean onCreate() {
        // Returns true with no setup, since the provider's state lives in the static fields.
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Wrapped external Uris are never deleted through this provider, so 0 rows are reported.
        Uri externalUri = unwrapExternalUri(uri);
        if(externalUri != null) {
            return 0;
        }

        File file = fileMap.get(uri);
        // Mapped files are deleted from disk, reporting 1 on success and 0 otherwise. The fileMap
        // entry is kept.
        if(file != null)
            return file.delete() ? 1 : 0;

        return super.delete(uri, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        Uri externalUri = unwrapExternalUri(uri);
        // Without a context, the wrapper falls through to the extension lookup on its own path,
        // which ends with the original's last segment.
        if(externalUri != null) {
            Context context = getContext();
            if(context != null) {
                ContentResolver resolver = context.getContentResolver();
                return resolver.getType(externalUri);
            }
        }

        String fileName = null;
        File file = fileMap.get(uri);
        if(file != null) {
            // fileName holds the extension here, the text after the last dot. A name with no dot
            // leaves it null.
            int dotPos = file.getName().lastIndexOf('.');
            if(dotPos >= 0)
                fileName = file.getName().substring(dotPos + 1);
        } else {
            // Try to guess extension by URI
            fileName = uri.getPath();
            if(fileName != null) {
                int lastDotPos = fileName.lastIndexOf('.');
                if(lastDotPos >= 0)
                    fileName = fileName.substring(lastDotPos + 1);
                else
                    fileName = null;
            }
        }

        if(fileName != null) {
            MimeTypeMap map = MimeTypeMap.getSingleton();
            String mime = map.getMimeTypeFromExtension(fileName);
            if(mime != null)
                return mime;
        }

        // Used when there is no extension or MimeTypeMap does not know it.
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return super.insert(uri, values);
    }

    @Override
    public ParcelFileDescriptor openFile(
            Uri uri, String mode) throws FileNotFoundException {
        Uri externalUri = unwrapExternalUri(uri);
        if(externalUri != null) {
            Context context = getContext();
            if(context != null) {
                ContentResolver resolver = context.getContentResolver();
                return resolver.openFileDescriptor(externalUri, mode);
            }
        }

        File file = fileMap.get(uri);
        if(file == null)
            return super.openFile(uri, mode);

        // Maps ContentResolver mode strings to ParcelFileDescriptor flags. Every mode except r
        // creates a missing file. w, wt and rwt truncate, wa appends, and rw keeps the existing
        // contents.
        final int modeBits;
        switch(mode) {
            case "r":
                modeBits = ParcelFileDescriptor.MODE_READ_ONLY;
                break;
            case "w":
            case "wt":
                modeBits = ParcelFileDescriptor.MODE_WRITE_ONLY
                        | ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_TRUNCATE;
                break;
            case "wa":
                modeBits = ParcelFileDescriptor.MODE_WRITE_ONLY
                        | ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_APPEND;
                break;
            case "rw":
                modeBits = ParcelFileDescriptor.MODE_READ_WRITE
                        | ParcelFileDescriptor.MODE_CREATE;
                break;
            case "rwt":
                modeBits = ParcelFileDescriptor.MODE_READ_WRITE
                        | ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_TRUNCATE;
                break;
            default:
                // Any other string, such as rwa, is rejected.
                throw new IllegalArgumentException("Invalid mode: " + mode);
        }

        return ParcelFileDescriptor.open(file, modeBits);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Uri externalUri = unwrapExternalUri(uri);
        if(externalUri != null) {
            Context context = getContext();
            if(context != null) {
                ContentResolver resolve = context.getContentResolver();
                Cursor c = resolve.query(externalUri, projection, selection, selectionArgs, sortOrder);
                // A null cursor from the wrapped provider falls through to the fileMap and
                // FileProvider handling for the wrapper Uri.
                if(c != null)
                    return c;
            }
        }

        File file = fileMap.get(uri);
        if(file == null)
            return super.query(uri, projection, selection, selectionArgs, sortOrder);

        if(projection == null)
            projection = DEFAULT_PROJECTION;

        // Use the projection to figure out which columns to return
        String[] cols = new String[projection.length];
        Object[] values = new Object[projection.length];
        int tempSize = 0;
        for (String col : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                cols[tempSize] = OpenableColumns.DISPLAY_NAME;
                values[tempSize++] = file.getName();
            } else if (OpenableColumns.SIZE.equals(col)) {
                cols[tempSize] = OpenableColumns.SIZE;
                // File.length gives 0 for a file that no longer exists.
                values[tempSize++] = file.length();
            }
        }

        // Truncate columns and values to the size of the result
        String[] sizedCols = new String[tempSize];
        System.arraycopy(cols, 0, sizedCols, 0, tempSize);
        Object[] sizedValues = new Object[tempSize];
        System.arraycopy(values, 0, sizedValues, 0, tempSize);

        // A single row holding the one file's values.
        MatrixCursor cursor = new MatrixCursor(sizedCols, 1);
        cursor.addRow(sizedValues);

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return super.update(uri, values, selection, selectionArgs);
    }
}
