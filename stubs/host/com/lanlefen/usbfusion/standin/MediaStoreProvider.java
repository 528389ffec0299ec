/*
 * Keeps MediaStore rows in memory, each backed by a file in a temporary folder, and hands out that
 * file's streams through Robolectric's registered stream suppliers.
 */
package com.lanlefen.usbfusion.standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in (test host only): the phone's MediaStore, the provider of the authority "media". A row
 * is a set of columns and a file (_data) in a temporary folder, under its display name: insert gives the row's Uri (collection/id)
 * and its streams (ContentResolver.openOutputStream / openInputStream; Robolectric's resolver takes
 * them from its registered streams, not from a ParcelFileDescriptor); update, delete, query of a
 * row or of a collection with "column=?" terms joined by AND, and getType (the row's MIME type).
 */
public final class MediaStoreProvider extends ContentProvider {
    private static final String[] COLUMNS = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING,
            MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATA};

    private final Map<Long, ContentValues> mRows = new LinkedHashMap<>();
    private final Map<Long, Uri> mCollections = new LinkedHashMap<>();
    private final Map<Long, File> mFiles = new LinkedHashMap<>();
    private File mDir;
    private long mNextId = 1;

    @Override
    public boolean onCreate() {
        try {
            mDir = Files.createTempDirectory("mediastore").toFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        mDir.deleteOnExit();
        return true;
    }

    /** The row a Uri names (collection/id), or -1 for a collection. */
    private long rowOf(Uri uri) {
        try {
            long id = ContentUris.parseId(uri);
            return mRows.containsKey(id) ? id : -1;
        } catch (NumberFormatException | UnsupportedOperationException e) {
            return -1;
        }
    }

    @Override
    public synchronized Uri insert(Uri collection, ContentValues values) {
        long id = mNextId++;
        ContentValues row = new ContentValues(values);
        String name = row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        File f = new File(new File(mDir, String.valueOf(id)), name != null ? name : "file");
        f.getParentFile().mkdirs();
        row.put(MediaStore.MediaColumns._ID, id);
        row.put(MediaStore.MediaColumns.DATA, f.getPath());
        mRows.put(id, row);
        mCollections.put(id, collection);
        mFiles.put(id, f);
        Uri uri = ContentUris.withAppendedId(collection, id);
        shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(uri, () -> {
            try {
                return new FileOutputStream(f);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return f.isFile() && mRows.containsKey(id) ? new FileInputStream(f) : null;
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        return uri;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<Long> ids = select(uri, selection, selectionArgs);
        for (long id : ids) mRows.get(id).putAll(values);
        return ids.size();
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<Long> ids = select(uri, selection, selectionArgs);
        for (long id : ids) {
            mRows.remove(id);
            mCollections.remove(id);
            mFiles.remove(id).delete();
        }
        return ids.size();
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        // The stub never uses sortOrder and returns rows in insertion order, unlike the real
        // MediaStore, which sorts by the given clause.
        for (long id : select(uri, selection, selectionArgs)) {
            ContentValues row = mRows.get(id);
            Object[] values = new Object[columns.length];
            for (int n = 0; n < columns.length; n++) {
                values[n] = MediaStore.MediaColumns.SIZE.equals(columns[n]) ? mFiles.get(id).length() : row.get(columns[n]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized String getType(Uri uri) {
        long id = rowOf(uri);
        return id < 0 ? null : mRows.get(id).getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    /** The rows of a row Uri, or of a collection that meet the "column=?" terms (AND) of selection. */
    private List<Long> select(Uri uri, String selection, String[] args) {
        List<Long> out = new ArrayList<>();
        long row = rowOf(uri);
        // The stub reads only "column=?" terms joined by AND and compares each argument as a
        // string, unlike the real MediaStore, which takes any SQLite WHERE clause.
        String[] terms = selection == null || selection.trim().isEmpty() ? new String[0] : selection.split("(?i)\\s+AND\\s+");
        for (Map.Entry<Long, ContentValues> e : mRows.entrySet()) {
            if (row >= 0 ? e.getKey() != row : !uri.equals(mCollections.get(e.getKey()))) continue;
            boolean match = true;
            for (int n = 0; n < terms.length && match; n++) {
                String column = terms[n].replaceAll("[\\s()]", "").replace("=?", "");
                match = args[n].equals(String.valueOf(e.getValue().get(column)));
            }
            if (match) out.add(e.getKey());
        }
        return out;
    }
}
