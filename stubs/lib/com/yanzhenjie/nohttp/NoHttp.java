/*
 * Stands in for NoHttp (com.yanzhenjie.nohttp), which no registry reachable here serves. Written
 * from this app's call sites: only the members it calls. The downloads themselves run in
 * controller.HttpManager over HttpURLConnection, reporting through download.SimpleDownloadListener.
 */
package com.yanzhenjie.nohttp;

import android.content.Context;

/**
 * Library entry point.
 */
public final class NoHttp {

    private NoHttp() {
    }

    /**
     * Downloads here need no set-up (no cache or cookie store); the app's start-up call stays valid.
     */
    public static void initialize(Context context) {
    }
}
