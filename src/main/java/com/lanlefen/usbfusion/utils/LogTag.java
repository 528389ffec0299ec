/*
 * Holds shared tag strings, so separate logging call sites can use identical tags.
 */
package com.lanlefen.usbfusion.utils;

public class LogTag {
    public static final String PTZ_SETTING = "ptz_setting";
    public static final String ALBUM_PERFORMANCE = "album_performance";
    public static final String NOTIFY_STATE_CHANGE = "scene_notify";
    public static final String OBSERVER_LOGIN = "observer_login";
}
