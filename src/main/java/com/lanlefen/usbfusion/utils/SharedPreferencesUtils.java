/*
 * Reads and writes the app's settings in one private SharedPreferences file. Methods taking a
 * Context go through its application context, and the others use Utils.getApp(), so both kinds
 * reach the same file. Each setter writes through apply(): the new value is visible to the next
 * getter at once, while the disk write is queued in the background. Each getter returns a fixed
 * default when its key is absent: an empty string, 0, false, or true for the first-launch flag.
 */
package com.lanlefen.usbfusion.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.blankj.utilcode.util.Utils;
import com.lanlefen.usbfusion.model.AnnotationProtocol;

/**
 * Local settings kept in one SharedPreferences file: first launch, the last connection, recent
 * services, annotation and toolbar config, HID and PTZ panel settings. Objects arrive here as JSON
 * strings made by the callers with Gson.
 */
public final class SharedPreferencesUtils {
    /**
     * Renaming this file leaves settings saved under the old name unread, so every getter falls
     * back to its default.
     */
    private static final String PREFS_NAME = "usbfusion_settings";

    /**
     * These key strings are what is stored on disk; changing one loses the value saved under it.
     */
    private static final String KEY_FIRST_LAUNCH = "first_launch";
    private static final String KEY_LAST_CONNECT_SERVICE = "last_connect_service";
    private static final String KEY_LAST_IP = "last_connection_ip";
    private static final String KEY_LAST_PASSWORD = "last_connection_password";
    private static final String KEY_LAST_PORT = "last_connection_port";
    private static final String KEY_LAST_LOGIN_MODE = "last_connection_login_mode";
    private static final String KEY_LAST_SN = "last_connection_sn";
    private static final String KEY_LAST_UUID = "last_connection_uuid";
    private static final String KEY_RECENT_SERVICES = "recent_services";
    private static final String KEY_ANNOTATION_CONFIG = "annotation_config";
    private static final String KEY_CUSTOMIZE_TOOLBAR = "customize_toolbar";
    private static final String KEY_HID_CONTROL = "hid_control_result";
    private static final String KEY_PTZ_POSITION = "ptz_control_position";

    private SharedPreferencesUtils() {
    }

    private static SharedPreferences prefs(Context context) {
        // The same name and mode give the same file for every caller, whichever Context it passes
        // in.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences prefs() {
        return prefs(Utils.getApp());
    }

    public static boolean isFirstLaunch(Context context) {
        // True until recordFirstLaunch stores false; nothing here sets it back to true.
        return prefs(context).getBoolean(KEY_FIRST_LAUNCH, true);
    }

    public static void recordFirstLaunch(Context context) {
        prefs(context).edit().putBoolean(KEY_FIRST_LAUNCH, false).apply();
    }

    public static String getLastConnectService(Context context) {
        // An empty string means no service has been saved yet.
        return prefs(context).getString(KEY_LAST_CONNECT_SERVICE, "");
    }

    public static void setLastConnectService(Context context, String name) {
        prefs(context).edit().putString(KEY_LAST_CONNECT_SERVICE, name).apply();
    }

    /**
     * The password is kept as given (plain text), since a reconnect hashes it again.
     */
    public static void setLastConnection(String ip, String password, int port, int loginMode, String sn, Context context) {
        // One editor holds all five values, so they are applied together; the UUID is not part of
        // this write and is kept only by setLastConnectUUID.
        prefs(context).edit()
                .putString(KEY_LAST_IP, ip)
                .putString(KEY_LAST_PASSWORD, password)
                .putInt(KEY_LAST_PORT, port)
                .putInt(KEY_LAST_LOGIN_MODE, loginMode)
                .putString(KEY_LAST_SN, sn)
                .apply();
    }

    public static String getLastConnectionIp(Context context) {
        // An empty string means no connection has been saved yet.
        return prefs(context).getString(KEY_LAST_IP, "");
    }

    public static void setLastConnectionIp(Context context, String ip) {
        prefs(context).edit().putString(KEY_LAST_IP, ip).apply();
    }

    public static int getLastConnectionPort(Context context) {
        // 0 until setLastConnection has stored a port.
        return prefs(context).getInt(KEY_LAST_PORT, 0);
    }

    public static String getLastConnectionPassword(Context context) {
        return prefs(context).getString(KEY_LAST_PASSWORD, "");
    }

    /**
     * 0 = no password, 1 = password, 2 = pairing.
     */
    public static int getLastConnectionLoginMode(Context context) {
        return prefs(context).getInt(KEY_LAST_LOGIN_MODE, 0);
    }

    public static String getLastConnectionUUID(Context context) {
        return prefs(context).getString(KEY_LAST_UUID, "");
    }

    public static void setLastConnectUUID(Context context, String uuid) {
        // Kept apart from setLastConnection, so a new connection does not clear a UUID saved for
        // an earlier one.
        prefs(context).edit().putString(KEY_LAST_UUID, uuid).apply();
    }

    public static String getLastConnectionSn(Context context) {
        return prefs(context).getString(KEY_LAST_SN, "");
    }

    public static String getRecentServices(Context context) {
        // The caller's JSON list comes back as stored; an empty string means none has been saved.
        return prefs(context).getString(KEY_RECENT_SERVICES, "");
    }

    public static void setRecentServices(String json, Context context) {
        prefs(context).edit().putString(KEY_RECENT_SERVICES, json).apply();
    }

    /**
     * Until a config is saved, this is AnnotationStatus.DEFAULT_CONFIG.
     */
    public static String getAnnotationConfig() {
        return prefs().getString(KEY_ANNOTATION_CONFIG, AnnotationProtocol.AnnotationStatus.DEFAULT_CONFIG);
    }

    public static void setAnnotationConfig(String json) {
        prefs().edit().putString(KEY_ANNOTATION_CONFIG, json).apply();
    }

    public static String getCustomizeToolBar(Context context) {
        // An empty string means the toolbar has not been customised yet.
        return prefs(context).getString(KEY_CUSTOMIZE_TOOLBAR, "");
    }

    public static void setCustomizeToolBar(Context context, String json) {
        prefs(context).edit().putString(KEY_CUSTOMIZE_TOOLBAR, json).apply();
    }

    public static boolean getHidControlResult(Context context) {
        // False until a value has been saved.
        return prefs(context).getBoolean(KEY_HID_CONTROL, false);
    }

    public static void setHidControlResult(Context context, boolean show) {
        prefs(context).edit().putBoolean(KEY_HID_CONTROL, show).apply();
    }

    public static String getPtzControlPosition() {
        // An empty string means no PTZ panel position has been saved.
        return prefs().getString(KEY_PTZ_POSITION, "");
    }

    public static void setPtzControlPosition(String json) {
        prefs().edit().putString(KEY_PTZ_POSITION, json).apply();
    }
}
