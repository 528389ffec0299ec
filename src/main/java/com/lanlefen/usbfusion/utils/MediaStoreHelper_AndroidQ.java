package com.lanlefen.usbfusion.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.blankj.utilcode.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MediaStore inserts for Android Q and later (scoped storage), where files are copied into the
 * shared collections instead of being written there directly; and the MD5 of a stream.
 */
public final class MediaStoreHelper_AndroidQ {
    private static final String TAG = "MediaStoreHelper_AndroidQ";

    private MediaStoreHelper_AndroidQ() {
    }

    /**
     * MD5 of everything in the stream, written in the given radix and padded with leading zeros to
     * the full width (32 characters for radix 16). Returns null for a null or unreadable stream.
     * The stream is read to its end and left open for the caller to close.
     */
    public static String getFileMD5s(InputStream in, int radix) {
        if (in == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            byte[] md5 = digest.digest();
            String text = new BigInteger(1, md5).toString(radix);
            byte[] max = new byte[md5.length];
            java.util.Arrays.fill(max, (byte) 0xff);
            int width = new BigInteger(1, max).toString(radix).length();
            StringBuilder sb = new StringBuilder();
            for (int i = text.length(); i < width; i++) {
                sb.append('0');
            }
            return sb.append(text).toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            Log.e(TAG, "getFileMD5s " + e);
            return null;
        }
    }

    /**
     * Copies the image into Pictures/&lt;app name&gt;. With deleteSource the private copy is
     * removed once it is in MediaStore. Returns the new content Uri, or null on failure.
     */
    public static Uri insertImage(String path, boolean deleteSource, Context context) {
        Uri uri = insert(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, path,
                Environment.DIRECTORY_PICTURES);
        if (uri != null && deleteSource) {
            new File(path).delete();
        }
        return uri;
    }

    /**
     * Copies the video into Pictures/&lt;app name&gt; (where older versions keep downloads too) and
     * removes the private copy.
     */
    public static boolean insertVideo(String path, Context context) {
        Uri uri = insert(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, path,
                Environment.DIRECTORY_PICTURES);
        if (uri != null) {
            new File(path).delete();
        }
        return uri != null;
    }

    /**
     * Copies the PDF into Download/&lt;app name&gt; so it can be shared; the caller deletes the Uri
     * when the share returns.
     */
    public static Uri insertPdf(String path, Context context) {
        return insert(context, MediaStore.Downloads.EXTERNAL_CONTENT_URI, path,
                Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * Whether an image or video with this display name is already in MediaStore.
     */
    public static boolean isMediaSourceExist(String displayName) {
        ContentResolver resolver = Utils.getApp().getContentResolver();
        return exists(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, displayName)
                || exists(resolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, displayName);
    }

    private static boolean exists(ContentResolver resolver, Uri collection, String displayName) {
        try (Cursor cursor = resolver.query(collection, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{displayName}, null)) {
            return cursor != null && cursor.getCount() > 0;
        } catch (RuntimeException e) {
            Log.e(TAG, "isMediaSourceExist " + e);
            return false;
        }
    }

    private static Uri insert(Context context, Uri collection, String path, String directory) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        String name = file.getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(name));
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/" + appName(context));
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        ContentResolver resolver = context.getContentResolver();
        Uri uri;
        try {
            uri = resolver.insert(collection, values);
        } catch (RuntimeException e) {
            Log.e(TAG, "insert " + e);
            return null;
        }
        if (uri == null) {
            return null;
        }
        try (InputStream in = new FileInputStream(file);
             OutputStream out = resolver.openOutputStream(uri)) {
            if (out == null) {
                throw new IOException("no output stream for " + uri);
            }
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "copy " + e);
            resolver.delete(uri, null, null);
            return null;
        }
        values.clear();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, values, null, null);
        return uri;
    }

    static String mimeTypeOf(String name) {
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(java.util.Locale.ROOT);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return mime != null ? mime : "application/octet-stream";
    }

    static String appName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
