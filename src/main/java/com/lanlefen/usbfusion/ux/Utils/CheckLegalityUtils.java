package com.lanlefen.usbfusion.ux.Utils;

import java.util.regex.Pattern;

/**
 * Checks of what the user typed.
 */
public final class CheckLegalityUtils {

    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    private CheckLegalityUtils() {
    }

    /**
     * True for a dotted IPv4 address of four numbers 0..255 without leading zeros, e.g.
     * "192.168.1.20"; false for null.
     */
    public static boolean isIP(String ip) {
        return ip != null && IPV4.matcher(ip).matches();
    }
}
