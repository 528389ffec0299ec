/*
 * Hashes a string with SHA-256 over its UTF-8 bytes and returns the digest as lower-case hex text.
 */
package com.lanlefen.usbfusion.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 digest of a string (UTF-8) as 64 lower-case hex characters.
 */
public final class SHA256 {

    private SHA256() {
    }

    public static String getSHA256(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking turns the signed byte into 0..255 and %02x pads it to two digits, so the
                // 32 digest bytes give 64 characters; byte 10 prints as 0a.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
