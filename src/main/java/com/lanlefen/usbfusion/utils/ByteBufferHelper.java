package com.lanlefen.usbfusion.utils;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Reads fixed-width C string fields from native payloads.
 */
public final class ByteBufferHelper {

    private ByteBufferHelper() {
    }

    /**
     * Reads a field of exactly fieldLen bytes (the position always advances by fieldLen) and
     * decodes it up to the first NUL.
     */
    public static String getCStrAsString(ByteBuffer buffer, int fieldLen, String charset) {
        byte[] field = new byte[fieldLen];
        buffer.get(field);
        int len = 0;
        while (len < fieldLen && field[len] != 0) {
            len++;
        }
        return new String(field, 0, len, Charset.forName(charset));
    }
}
