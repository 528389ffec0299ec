/*
 * Resolves content and file URIs to filesystem paths, and reads display-name and size metadata
 * through the ContentResolver. getPath dispatches on the URI. Documents from the external-storage,
 * downloads and media providers are parsed by document id and mapped either to a path string or to
 * a _data query run by getDataColumn. Other content URIs go straight to that query, and file URIs
 * return their own path. Removable volumes come from a reflective StorageManager scan, stored in
 * one static list shared by both getUsbPaths methods.
 */
package com.lanlefen.usbfusion.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.blankj.utilcode.util.LogUtils;
import com.lanlefen.usbfusion.common.Common;

import java.util.ArrayList;
import java.util.List;

public class MediaFileHelper {
    /**
     * Returned by reference, so a later refresh clears and refills any list a caller still holds.
     */
    private static List<String> mUsbPaths = new ArrayList<>();

    /**
     * 获取文件路径
     */
    public static String getPath(Context context, Uri uri) {
        // Document URIs whose authority contains com.google skip provider parsing. Being content
        // URIs, they go to the plain _data query below. A document URI from any other unlisted
        // provider reaches the final return null.
        if (DocumentsContract.isDocumentUri(context, uri) &&
                (uri.getAuthority() != null && !uri.getAuthority().contains("com.google"))) {
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // The id must contain a colon, because split[1] is read directly.
                final String[] split = docId.split(":");
                final String type = split[0];
                LogUtils.d("getPath() docId: " + docId + ", split: " + split.length + ", type: " + type);

                // Example: primary:DCIM/a.jpg maps to the external storage directory plus
                // /DCIM/a.jpg.
                if ("primary".equalsIgnoreCase(type)) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                } else {
                    // Any other volume id maps to the first mounted removable path, whatever the
                    // id. With 1234-ABCD:Movies/x.mp4 and no such path, the result is the relative
                    // string storage/1234-ABCD/Movies/x.mp4. This call also refreshes the shared
                    // list.
                    List<String> paths = getUsbPaths(context);
                    if (paths != null && paths.size() > 0) {
                        return paths.get(0) + "/" + split[1];
                    } else {
                        return "storage/" + docId.replace(":", "/");
                    }
                }
            } else if (isDownloadsDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                LogUtils.d("getPath() docId: " + docId + " uri:" + uri.toString());
                // raw:/
                String[] spilt = docId.split(":");
                // A colon-free id is queried only when it is all digits, such as 42. Any other
                // single-part id falls through to return null.
                if (spilt.length == 1) {
                    boolean isNum = TextUtils.isDigitsOnly(docId);
                    if (isNum) {
                        return getDataColumn(context, uri, null, null);
                    }
                } else if (spilt.length == 2) {
                    String type = spilt[0];
                    // A raw prefix returns the text after the colon as the path.
                    if ("raw".equals(type)) {
                        return spilt[1];
                    } else if ("msf".equals(type)) {
                        // For msf, a non-numeric suffix is returned as the path. A numeric suffix
                        // is looked up by _id in the Downloads table only when Common.isAndroidQ()
                        // is true; otherwise the code falls through to return null.
                        boolean isNum = TextUtils.isDigitsOnly(spilt[1]);
                        if (!isNum) {
                            return spilt[1];
                        }
                        if (Common.isAndroidQ()) {
                            return getDataColumn(context, MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                                    MediaStore.Downloads._ID + "=?", new String[]{spilt[1]});
                        }
                    } else if (Common.isAndroidQ()) {
                        // Any other two-part prefix gets the same Downloads lookup and returns
                        // null when Common.isAndroidQ() is false. Ids with more than one colon
                        // match no branch and end as null.
                        Uri contentUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                        String selection = MediaStore.Downloads._ID + "=?";
                        return getDataColumn(context, contentUri, selection, new String[]{spilt[1]});
                    } else {
                        return null;
                    }

                }
            } else if (isMediaDocument(uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                String[] spilt = docId.split(":");
                String type = spilt[0];
                Uri contentUri = null;
                // Example: image:55 queries the Images table for _id 55.
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    // Unknown types query the document URI itself, unless Common.isAndroidQ() is
                    // true, in which case the Downloads table is used.
                    if (!Common.isAndroidQ()) {
                        return getDataColumn(context, uri, null, null);
                    }
                    contentUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                }
                // The Audio _ID constant holds the shared _id column name, so it matches every
                // table chosen above.
                String selection = MediaStore.Audio.Media._ID + "=?";
                return getDataColumn(context, contentUri, selection, new String[]{spilt[1]});
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }

        return null;
    }

    /**
     * 从uri获取名字
     */
    public static String getNameFromContentUri(Context context, Uri uri) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(uri, null, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

            // The result of moveToFirst is not checked, so the URI must yield at least one row
            // that has a display name column.
            cursor.moveToFirst();

            return cursor.getString(nameIndex);
        } finally {
            cursor.close();
        }
    }

    /**
     * 获取文档文件大小
     */
    public static long getSizeFromContentUri(Context context, Uri uri) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(uri, null, null, null, null);
        // A null cursor gives 0; otherwise, as with the name lookup, the first row must exist.
        if (cursor != null) {
            try {
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                cursor.moveToFirst();
                return cursor.getLong(sizeIndex);
            } finally {
                cursor.close();
            }
        }

        return 0;
    }

    /**
     * 获取可用的USB全路径
     */
    public static List<String> getUsbPaths() {
        return mUsbPaths;
    }

    /**
     * 获取可用的USB全路径
     */
    public static List<String> getUsbPaths(Context context) {
        // Cleared first, so volumes that are no longer mounted drop out of the result.
        mUsbPaths.clear();
        try {
            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            // getVolumePaths and getVolumeState are reached by reflection. If a lookup or a call
            // throws, the exception is printed and the list keeps only the paths added before the
            // failure.
            String[] paths = (String[]) StorageManager.class.getMethod("getVolumePaths").invoke(storageManager);
            for (String path : paths) {
                String state = (String) StorageManager.class.getMethod("getVolumeState", String.class).invoke(storageManager, path);
                // Keeps mounted volumes whose path lacks emulated, for example /storage/1234-ABCD
                // but not /storage/emulated/0.
                if (!path.contains("emulated")) {
                    if (Environment.MEDIA_MOUNTED.equals(state)) {
                        mUsbPaths.add(path);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mUsbPaths;
    }

    /**
     * 通过输入uri获取physical path
     *
     * @param context       参数上下文
     * @param uri           参数uri
     * @param selection     参数选择条件
     * @param selectionArgs 参数选择条件的参数
     * @return 返回physical path
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {column};
        try {
            // Only the _data column is requested. The result is null for a null or empty cursor or
            // a missing column, and the finally block closes the cursor on every return path.
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(column);
                if (columnIndex == -1) {
                    return null;
                }
                LogUtils.d("Uri getDataString: " + cursor.getString(columnIndex));
                return cursor.getString(columnIndex);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Whether the Uri authority is ExternalStorageProvider.
     *
     * @param uri The Uri to check.
     * @return Whether the Uri authority is ExternalStorageProvider.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * Whether the Uri authority is DownloadsProvider.
     *
     * @param uri The Uri to check.
     * @return Whether the Uri authority is DownloadsProvider.
     */
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * Whether the Uri authority is MediaProvider.
     *
     * @param uri The Uri to check.
     * @return Whether the Uri authority is MediaProvider.
     */
    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

}
