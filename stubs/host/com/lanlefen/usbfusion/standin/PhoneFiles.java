package com.lanlefen.usbfusion.standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * Stand-in (test host only) for the phone's storage as its file picker hands files to an app:
 * content://com.lanlefen.usbfusion.standin.files/<name>, a provider that reports each file's
 * display name, size and MIME type and opens its bytes for reading.
 */
public final class PhoneFiles extends ContentProvider {
    static final String AUTHORITY = "com.lanlefen.usbfusion.standin.files";
    private static final Map<String, Object[]> FILES = new HashMap<>();

    /** Puts a file on the phone and gives the content: URI a picker returns for it. */
    public static synchronized Uri add(String name, String mimeType, byte[] content) throws IOException {
        File file = Files.createTempFile("phone", name).toFile();
        file.deleteOnExit();
        Files.write(file.toPath(), content);
        FILES.put(name, new Object[]{file, mimeType});
        Robolectric.setupContentProvider(PhoneFiles.class, AUTHORITY);
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(name).build();
    }

    private static synchronized Object[] file(Uri uri) throws FileNotFoundException {
        Object[] f = FILES.get(uri.getLastPathSegment());
        if (f == null) throw new FileNotFoundException(uri.toString());
        return f;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        try {
            c.addRow(new Object[]{uri.getLastPathSegment(), ((File) file(uri)[0]).length()});
        } catch (FileNotFoundException e) {
            return null;
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        try {
            return (String) file(uri)[1];
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open((File) file(uri)[0], ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
