/*
 * Keeps a GL renderer name and a build fingerprint in a private SharedPreferences file.
 * readPreferences loads both into the public fields. Callers then change the fields, and
 * writePreferences stores both back.
 */
package com.lanlefen.usbfusion.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Caches the GL renderer name together with the build fingerprint it was probed on.
 */
public class GlPreferences {
    private static final String PREF_NAME = "GlPreferences";
    private static final String FINGERPRINT_PREF_STRING = "Fingerprint";
    private static final String GL_RENDERER_PREF_STRING = "Renderer";

    private final SharedPreferences prefs;
    public String glRenderer;
    public String savedFingerprint;

    private GlPreferences(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static GlPreferences readPreferences(Context context) {
        // MODE_PRIVATE keeps the file to this app.
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        GlPreferences glPrefs = new GlPreferences(prefs);
        glPrefs.savedFingerprint = prefs.getString(FINGERPRINT_PREF_STRING, "");
        glPrefs.glRenderer = prefs.getString(GL_RENDERER_PREF_STRING, "");
        return glPrefs;
    }

    public boolean writePreferences() {
        // commit() writes at once and returns whether the write succeeded, so callers can check
        // the boolean.
        return prefs.edit()
                .putString(FINGERPRINT_PREF_STRING, savedFingerprint)
                .putString(GL_RENDERER_PREF_STRING, glRenderer)
                .commit();
    }
}
