package com.lanlefen.usbfusion.ux.Gallery.model;

import android.net.Uri;

import java.util.Objects;

/**
 * One image or video of the device album. Paths are relative to the device's web root; callers
 * put "http://<device ip>/" in front of them. duration is in ms, length in bytes and the create
 * date in seconds.
 */
public class MediaItem {
    public long id;
    public String mimeType;
    public Uri uri;
    public long duration;
    public long length;
    private String name;
    private String filePath;
    private String thumbnailPath;
    private int width;
    private int height;
    private long createDate;

    /**
     * Reads the row the cursor is on.
     */
    public static MediaItem valueOf(SourceCursor cursor) {
        MediaItem item = new MediaItem();
        item.id = cursor.getLong(cursor.getColumnIndexOrThrow(SourceCursor.COLUMN_ID));
        item.name = cursor.getString(cursor.getColumnIndexOrThrow(SourceCursor.COLUMN_NAME));
        item.mimeType = cursor.getString(cursor.getColumnIndexOrThrow(SourceCursor.COLUMN_MIME_TYPE));
        String uri = cursor.getString(cursor.getColumnIndexOrThrow(SourceCursor.COLUMN_URI));
        item.uri = uri == null ? null : Uri.parse(uri);
        item.filePath = cursor.getString(cursor.getColumnIndexOrThrow(SourceCursor.COLUMN_FILE_PATH));
        item.thumbnailPath = cursor.getString(cursor.getColumnIndexOrThrow(SourceCursor.COLUMN_THUMB_PATH));
        item.width = cursor.getInt(cursor.getColumnIndexOrThrow(SourceCursor.COLUMN_WIDTH));
        item.height = cursor.getInt(cursor.getColumnIndexOrThrow(SourceCursor.COLUMN_HEIGHT));
        item.duration = cursor.getLong(cursor.getColumnIndexOrThrow(SourceCursor.COLUMN_DURATION));
        item.length = cursor.getLong(cursor.getColumnIndexOrThrow(SourceCursor.COLUMN_SIZE));
        item.createDate = cursor.getLong(cursor.getColumnIndexOrThrow(SourceCursor.COLUMN_CREATE_TIME));
        return item;
    }

    public static boolean isImage(String mimeType) {
        return mimeType != null && mimeType.startsWith("image/");
    }

    public static boolean isVideo(String mimeType) {
        return mimeType != null && mimeType.startsWith("video/");
    }

    public boolean isImage() {
        return isImage(mimeType);
    }

    public boolean isVideo() {
        return isVideo(mimeType);
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public Uri getUri() {
        return uri;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * The file's path on the device.
     */
    public String getOriginalPath() {
        return filePath;
    }

    public String getThumbnailSmallPath() {
        return thumbnailPath;
    }

    /**
     * The address the file is downloaded from, for a device at ip.
     */
    public String getFileUri(String ip) {
        return String.format("http://%s/%s", ip, filePath);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public long getDuration() {
        return duration;
    }

    public long getLength() {
        return length;
    }

    public long getCreateDate() {
        return createDate;
    }

    /**
     * Equal when every field read from the device is equal, so an item the device changed counts
     * as a different item.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MediaItem)) {
            return false;
        }
        MediaItem other = (MediaItem) obj;
        return id == other.id && duration == other.duration && length == other.length
                && width == other.width && height == other.height && createDate == other.createDate
                && Objects.equals(mimeType, other.mimeType) && Objects.equals(name, other.name)
                && Objects.equals(filePath, other.filePath) && Objects.equals(thumbnailPath, other.thumbnailPath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, mimeType, name, filePath, thumbnailPath, duration, length, createDate);
    }
}
