/*
 * Registers image and video files that already sit at a path in shared storage, so MediaStore
 * lists them. Each method builds a row from the file itself: name, MIME type, path and size. It
 * then inserts the row, logging rather than throwing when the insert fails. The image method also
 * stores width and height and hands back the new Uri.
 */
package com.lanlefen.usbfusion.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * MediaStore records for files written straight into shared storage (before Android Q).
 */
public final class MediaStoreHelper {
    private static final String TAG = "MediaStoreHelper";

    private MediaStoreHelper() {
    }

    /**
     * Adds the image file at path; a null title takes the file name and a dateTaken of 0 takes the
     * current time. Returns the new content Uri, or null on failure.
     */
    public static Uri addImageToMediaStore(ContentResolver resolver, String title, long dateTaken,
                                           String path, int width, int height) {
        File file = new File(path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title != null ? title : file.getName());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken != 0 ? dateTaken : System.currentTimeMillis());
        // The MIME type comes from the lowercased extension ("a.JPG" looks up "jpg"). An unknown
        // extension falls back to application/octet-stream.
        values.put(MediaStore.Images.Media.MIME_TYPE, MediaStoreHelper_AndroidQ.mimeTypeOf(file.getName()));
        // DATA holds the path, so the row points at the file where it is rather than copying it.
        values.put(MediaStore.Images.Media.DATA, path);
        // File.length() gives 0 for a missing file, so such a row is still inserted, with size 0.
        values.put(MediaStore.Images.Media.SIZE, file.length());
        values.put(MediaStore.Images.Media.WIDTH, width);
        values.put(MediaStore.Images.Media.HEIGHT, height);
        try {
            // A null result from insert passes straight to the caller, as does the null from the
            // catch.
            return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (RuntimeException e) {
            Log.e(TAG, "addImageToMediaStore " + e);
            return null;
        }
    }

    public static void addVideoToMediaStore(String path, ContentResolver resolver) {
        File file = new File(path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, file.getName());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        // Unlike images, the video's date taken is always the current time.
        values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Video.Media.MIME_TYPE, MediaStoreHelper_AndroidQ.mimeTypeOf(file.getName()));
        values.put(MediaStore.Video.Media.DATA, path);
        values.put(MediaStore.Video.Media.SIZE, file.length());
        try {
            // The returned Uri is dropped; a failed insert shows only in the log.
            resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        } catch (RuntimeException e) {
            Log.e(TAG, "addVideoToMediaStore " + e);
        }
    }
}
