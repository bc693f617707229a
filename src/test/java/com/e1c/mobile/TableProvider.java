/*
 * A content provider for tests that serves rows and files the test puts in static maps beforehand.
 * Everything is keyed by authority plus path, so one class registered under several authorities
 * serves all of them, and the maps are shared by every instance and every test. Tests call clear
 * in setup, declare a table, add rows, and then let the code under test query or open URIs.
 */
package com.e1c.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A provider of another app for the tests: tables of rows by path, a "column=value" selection,
 * and files by path.
 */
public class TableProvider extends ContentProvider {
    /**
     * Maps the "authority/path" key to its column names, its rows in insertion order, and the file
     * that openFile returns.
     */
    public static final Map<String, String[]> columns = new HashMap<>();
    public static final Map<String, List<Object[]>> rows = new HashMap<>();
    public static final Map<String, File> files = new HashMap<>();

    public static void clear() {
        columns.clear();
        rows.clear();
        files.clear();
    }

    /**
     * Declaring a table again replaces its columns and discards its earlier rows.
     */
    public static void table(String path, String... names) {
        columns.put(path, names);
        rows.put(path, new ArrayList<>());
    }

    /**
     * Values must follow the column order declared for the path; a path with no declared table
     * throws NullPointerException.
     */
    public static void row(String path, Object... values) {
        rows.get(path).add(values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String path = uri.getAuthority() + uri.getPath();
        String[] names = columns.get(path);
        // An undeclared path returns a null cursor.
        if (names == null)
            return null;
        String column = null, value = null;
        if (selection != null) {
            // Only a single equality is understood: brackets are removed and the text is split at
            // "=". For example "(msg_id=?)" with args {"7"} gives column msg_id and value "7", and
            // a literal such as "mid=7" also works. Selections using AND or other operators are
            // not parsed.
            String[] parts = selection.replace("(", "").replace(")", "").split("=");
            column = parts[0].trim();
            value = parts[1].trim().equals("?") ? args[0] : parts[1].trim();
        }
        MatrixCursor cursor = new MatrixCursor(names);
        for (Object[] row : rows.get(path)) {
            // Cells are compared through String.valueOf, so the number 7 and the string "7" both
            // match "7", and a null cell matches only "null". Projection and sortOrder are
            // ignored.
            if (column != null && !String.valueOf(row[java.util.Arrays.asList(names).indexOf(column)]).equals(value))
                continue;
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = files.get(uri.getAuthority() + uri.getPath());
        if (file == null)
            throw new FileNotFoundException(uri.toString());
        // The file is always opened read-only, whatever mode is asked for.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
