package com.lanlefen.usbfusion.ux.Gallery.model;

import android.database.MatrixCursor;

import com.lanlefen.usbfusion.model.ResourceProtocol;
import com.lanlefen.usbfusion.utils.UIHelper;

/**
 * Rows of the device album, one per album item, in the order the device lists them. MediaItem
 * reads a row back with valueOf.
 */
public class SourceCursor extends MatrixCursor {
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_MIME_TYPE = "mime_type";
    public static final String COLUMN_URI = "uri";
    public static final String COLUMN_FILE_PATH = "file_path";
    public static final String COLUMN_THUMB_PATH = "thumb_path";
    public static final String COLUMN_WIDTH = "width";
    public static final String COLUMN_HEIGHT = "height";
    public static final String COLUMN_DURATION = "duration";
    public static final String COLUMN_SIZE = "size";
    public static final String COLUMN_CREATE_TIME = "create_time";

    private static final String[] COLUMNS = {
            COLUMN_ID, COLUMN_NAME, COLUMN_MIME_TYPE, COLUMN_URI, COLUMN_FILE_PATH, COLUMN_THUMB_PATH,
            COLUMN_WIDTH, COLUMN_HEIGHT, COLUMN_DURATION, COLUMN_SIZE, COLUMN_CREATE_TIME};

    public SourceCursor() {
        super(COLUMNS);
    }

    /**
     * uri is where the device serves the file. The MIME type follows the file's extension; a file
     * that is neither a supported image nor video gets an empty type.
     */
    public void addItem(ResourceProtocol.ResourceInfo info, String uri) {
        addRow(new Object[]{
                (long) info.getId(), info.getName(), getMimeType(info.getFilePath()), uri,
                info.getFilePath(), info.getThumbPath(), info.getWidth(), info.getHeight(),
                info.getDuration(), info.getSize(), info.getCreateTime()});
    }

    /**
     * For example "album/a.JPG" gives image/jpeg and "album/b.mp4" gives video/mp4.
     */
    private static String getMimeType(String path) {
        if (path == null || path.lastIndexOf('.') < 0) {
            return "";
        }
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        if (UIHelper.supportImage(path)) {
            return "image/" + ("jpg".equals(ext) ? "jpeg" : ext);
        }
        if (UIHelper.supportVideo(path)) {
            return "video/" + ("mov".equals(ext) ? "quicktime" : "mkv".equals(ext) ? "x-matroska" : ext);
        }
        return "";
    }
}
