/*
 * Holds app-wide constants and helpers: asset page locations, drawing widths, stream and window
 * sizes, storage paths built from a cache root that depends on the Android version, a locale
 * check, and a device identifier made by hashing three device-derived strings. Static fields are
 * set in textual order when the class loads, so several paths and pixel sizes are fixed at that
 * moment.
 */
package com.lanlefen.usbfusion.common;

import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.lanlefen.usbfusion.CustomApplication;

import java.security.MessageDigest;
import java.util.Locale;

public class Common {
    public static final String ASSETS_FILE_PATH = "file:///android_asset/";
    public static final String ASSETS_HELP_PATH_ZH = ASSETS_FILE_PATH + "help document_zh/";
    public static final String ASSETS_HELP_PATH = ASSETS_FILE_PATH + "help document_zh/";
    public static final String ASSETS_SERVICE_CH_PATH = ASSETS_FILE_PATH + "service-zh.html";
    public static final String ASSETS_SERVICE_EN_PATH = ASSETS_FILE_PATH + "service-en.html";
    public static final String ASSETS_PRIVACY_CH_PATH = ASSETS_FILE_PATH + "privacy-zh.html";
    public static final String ASSETS_PRIVACY_EN_PATH = ASSETS_FILE_PATH + "privacy-en.html";
    public static final String ASSETS_LICENSE_CH_PATH = ASSETS_FILE_PATH + "app-eula_zh.html";
    public static final String ASSETS_LICENSE_EN_PATH = ASSETS_FILE_PATH + "app-eula_en.html";

    public static final String ASSETS_WARRANTY_CH_PATH = ASSETS_FILE_PATH + "Warranty_zh.html";
    public static final String ASSETS_WARRANTY_EN_PATH = ASSETS_FILE_PATH + "Warranty_en.html";

    public static String PACKEGE_NAME = "usbpfusion";
    public static String PACKEGE_DOMAIN = "com.lanlefen.usbfusion";
    public static String HELP_HOST_CN = "http://cn.help.example/onlinehelp/usbpresenter/2.4.1/index.html";
    public static String HELP_HOST_EN = "http://www.help.example/onlinehelp/usbpresenter/2.4.1/index.html";
    public static int PROGRAME_SRT_PORT = 9112;

    public static int INK_PERMANENT = 0x00;
    public static int INK_TEMPORARY = 0x01;

    /**
     * These are converted from dp once at class load, so the pixel sizes follow the display
     * density in effect at that time.
     */
    public static int TEXT_SIZE_SMALL = SizeUtils.dp2px(30);
    public static int TEXT_SIZE_NORMAL = SizeUtils.dp2px(35);
    public static int TEXT_SIZE_LARGE = SizeUtils.dp2px(40);

    public static String SCENE_TYPE_PRESET = "preset";
    public static String SCENE_TYPE_HDMI = "hdmi";
    public static String SCENE_TYPE_CAMERA = "on-site";
    public static String SCENE_TYPE_COMPOSE = "compose";

    /**
     * The root is chosen once at class load through the application context. API 29 and above use
     * the app's external files directory, and older versions use the external cache directory.
     * Every cache, media and PDF path below is built on this root.
     */
    public static String CACHE_PATH = isAndroidQ() ? CustomApplication.getContext().getExternalFilesDir(null).getAbsolutePath()
            : CustomApplication.getContext().getExternalCacheDir().getAbsolutePath();

    public static String getNoteThumbPath(String username, int page) {
        // For user "u" and page 3, this gives CACHE_PATH + "/cache/u/NoteThumb/3.png".
        return Common.CACHE_PATH + "/cache/" + username + "/NoteThumb/" + page + ".png";
    }

    public static String getPdfPath() {
        // The timestamp has minute precision, so two PDFs made within the same minute get the same
        // path.
        return CACHE_PATH + "/Pdf/新文档" +
                    TimeUtils.getNowString(TimeUtils.getSafeDateFormat("yyyy.MM.dd HH:mm")) + ".pdf";
    }

    public static String getHttpFileDir(String user) {
        // Below API 29 the user argument is ignored, and every user shares one folder under the
        // public Pictures directory. From API 29 each user gets a media folder under the cache
        // root.
        if (!isAndroidQ()) {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Usb Fusion";
        } else {
            return CACHE_PATH + "/media/" + user;
        }
    }

    public static String getHttpFilePath(String user) {
        // Makes the same choice as getHttpFileDir but adds a trailing slash, so a file name can be
        // appended directly.
        if (!isAndroidQ()) {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Usb Fusion/";
        }  else {
            return CACHE_PATH + "/media/" + user +"/";
        }
    }

    public final static String LASER_ASSETE_PATH = "laser_pointer.png";
    /**
     * CACHE_PATH is referenced by its qualified name. That would still compile if these lines sat
     * above its declaration, but it would then read null, so they must stay after it.
     */
    public final static String LASER_SOURCE_FILE = Common.CACHE_PATH + "/" + LASER_ASSETE_PATH;
    public final static String LASER_SOURCE_PATH = Common.CACHE_PATH + "/";

    public final static int ARROW_WIDTH_1       = 1;
    public final static int ARROW_WIDTH_2     = 2;
    public final static int ARROW_WIDTH_3       = 3;
    public final static int ARROW_WIDTH_4     = 4;

    public final static int FRAME_WIDTH_1       = 4;
    public final static int FRAME_WIDTH_2       = 8;
    public final static int FRAME_WIDTH_3       = 24;

    public final static int DIVIDER_WIDTH_1     = 2;
    public final static int DIVIDER_WIDTH_2     = 4;
    public final static int DIVIDER_WIDTH_3     = 8;

    public final static int LINE_WIDTH_1        = 2;
    public final static int LINE_WIDTH_2        = 8;
    public final static int LINE_WIDTH_3        = 12;
    public final static int LINE_WIDTH_4        = 16;

    public final static int ERASER_WIDTH_1      = 34;
    public final static int ERASER_WIDTH_2      = 46;
    public final static int ERASER_WIDTH_3      = 56;
    public final static int ERASER_WIDTH_4      = 78;

    public final static int HIGHLIGHT_WIDTH_1   = 20;
    public final static int HIGHLIGHT_WIDTH_2   = 25;
    public final static int HIGHLIGHT_WIDTH_3   = 30;
    public final static int HIGHLIGHT_WIDTH_4   = 35;

    public final static int THUMB_STREAM_FPS_1000 = 30000;
    public final static int THUMB_STREAM_WIDTH  = 480;
    public final static int THUMB_STREAM_HEIGHT = 270;

    public final static int SERVER_WINDOW_WIDTH = 1920;
    public final static int SERVER_WINDOW_HEIGHT = 1080;

    /**
     * Holds the same million-fold scale twice, once as a float and once as an int.
     */
    public final static float WINDOW_SCALE = 1000000f;
    public final static int FLOAT_SCALE_UNIT = 1000000;

    public static boolean isAndroidQ() {
        if (Build.VERSION.SDK_INT >= 29) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isZh() {
        // Both country CN and language zh are required, so zh_TW, or zh with no country, returns
        // false and the English assets are used.
        if ((Locale.getDefault().getCountry().equalsIgnoreCase("cn")) && (Locale.getDefault().getLanguage().equalsIgnoreCase("zh"))) {
            return true;
        }

        return false;
    }

    public static String getUniqueId() {
        String androidId = getAndroidId();
        String serialNumber = getSerialNumber();
        String uniquePsuedoId = getUniquePsuedoId();
        // String concatenation turns a null part into the text "null", so the hash is still
        // computed when a part is missing.
        return md5(androidId + serialNumber + uniquePsuedoId);
    }

    private static String md5(String st) {
        MessageDigest md;
        try {
            // If the MD5 algorithm is unavailable, the method returns an empty string instead of a
            // hash.
            md = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        md.update(st.getBytes());
        final byte[] digest = md.digest();
        final StringBuilder sb = new StringBuilder();
        int b;
        for (int index = 0; index < digest.length; index++) {
            // Masking gives the byte's unsigned value from 0 to 255. The zero padding below keeps
            // two hex digits per byte, so 0x0a becomes "0a" and a successful digest yields 32
            // lowercase hex characters.
            b = digest[index] & 0xFF;
            if (b < 0x10) {
                sb.append("0");
            }

            sb.append(Integer.toHexString(b));
        }

        return sb.toString();
    }

    private static String getAndroidId() {
        return Settings.System.getString(CustomApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static String getSerialNumber() {
        return Build.SERIAL;
    }

    private static String getUniquePsuedoId() {
        // Builds "35" followed by 13 digits, each the last digit of one build field's length. For
        // example, a 12-character field contributes 2, so the result is 15 characters long.
        return "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) +
                (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) +
                (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) +
                (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) +
                (Build.USER.length() % 10);
    }
}
