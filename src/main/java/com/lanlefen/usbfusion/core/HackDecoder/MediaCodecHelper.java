package com.lanlefen.usbfusion.core.HackDecoder;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import com.lanlefen.usbfusion.utils.Log;

/**
 * Decoder choice and decoder options for MediaCodecDecoderRenderer. initialize records the GPU
 * the app runs on (the renderer string MainActivity reads from GL).
 */
public class MediaCodecHelper {
    private static final String TAG = "MediaCodecHelper";

    private static String sGlRenderer = "";

    private MediaCodecHelper() {
    }

    /**
     * Called once the GL renderer name is known (fetched or cached). May run on the GL thread.
     */
    public static synchronized void initialize(Context context, String glRenderer) {
        sGlRenderer = glRenderer != null ? glRenderer : "";
        Log.d(TAG, "initialize glRenderer=" + sGlRenderer + " sdk=" + Build.VERSION.SDK_INT);
    }

    /**
     * The first hardware decoder for mime, else the first decoder of any kind, else null.
     */
    static MediaCodecInfo findFirstDecoder(String mime) {
        MediaCodecInfo fallback = null;
        MediaCodecInfo[] infos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
        for (MediaCodecInfo info : infos) {
            if (info.isEncoder() || !supportsType(info, mime)) {
                continue;
            }
            if (!isSoftwareDecoder(info)) {
                return info;
            }
            if (fallback == null) {
                fallback = info;
            }
        }
        return fallback;
    }

    /**
     * Asks the decoder to output each frame as soon as it is decoded, where it says it can.
     */
    static void setDecoderLowLatencyOptions(MediaFormat format, MediaCodecInfo info, String mime) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && info != null) {
            MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(mime);
            if (caps != null && caps.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency)) {
                format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
            }
        }
    }

    private static boolean supportsType(MediaCodecInfo info, String mime) {
        for (String type : info.getSupportedTypes()) {
            if (type.equalsIgnoreCase(mime)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSoftwareDecoder(MediaCodecInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return info.isSoftwareOnly();
        }
        String name = info.getName().toLowerCase();
        return name.startsWith("omx.google.") || name.startsWith("c2.android.");
    }
}
