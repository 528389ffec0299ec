package com.lanlefen.usbfusion.ux.Gallery.util;

/**
 * MIME types used by the app; toString() gives the MIME name. The belongTo* checks go by the
 * top-level type and are null-safe (ContentResolver.getType may return null).
 */
public enum MimeType {
    PNG("image/png");

    private final String mMimeTypeName;

    MimeType(String mimeTypeName) {
        mMimeTypeName = mimeTypeName;
    }

    @Override
    public String toString() {
        return mMimeTypeName;
    }

    public static boolean belongToImage(String mimeType) {
        return mimeType != null && mimeType.startsWith("image/");
    }

    public static boolean belongToVideo(String mimeType) {
        return mimeType != null && mimeType.startsWith("video/");
    }

    public static boolean belongToAudio(String mimeType) {
        return mimeType != null && mimeType.startsWith("audio/");
    }
}
