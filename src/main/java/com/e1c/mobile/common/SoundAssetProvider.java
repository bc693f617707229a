/*
 * A read-only provider that answers only openAssetFile, mapping the URI's path onto the app's
 * assets. Every query, insert, delete and update returns null or 0.
 */
package com.e1c.mobile.common;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves the app's sound assets for reading, so that the system can play the sounds NotificationUtils
 * gives notification channels: content://<package>.soundasset/platform_sounds/... and .../sounds/...
 */
public final class SoundAssetProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            // The leading slash is dropped, so /sounds/a.ogg opens the asset sounds/a.ogg. openFd
            // only works for assets that are stored uncompressed.
            return getContext().getAssets().openFd(uri.getPath().substring(1));
        } catch (IOException e) {
            // A missing or unopenable asset becomes a FileNotFoundException, the type
            // ContentProvider callers expect.
            throw new FileNotFoundException(uri.toString());
        }
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
