/*
 * Stands in for NoHttp (com.yanzhenjie.nohttp), which no registry reachable here serves. Written
 * from this app's call sites: only the members it (and controller.HttpManager) calls.
 */
package com.yanzhenjie.nohttp;

import android.content.Context;

import com.yanzhenjie.nohttp.download.DownloadQueue;
import com.yanzhenjie.nohttp.download.DownloadRequest;

/**
 * Entry point: builds download requests and the queue that runs them over HttpURLConnection.
 */
public final class NoHttp {

    private NoHttp() {
    }

    /**
     * Downloads here need no set-up (no cache or cookie store); the app's start-up call stays valid.
     */
    public static void initialize(Context context) {
    }

    /**
     * A queue that runs its downloads one after another on its own thread.
     */
    public static DownloadQueue newDownloadQueue() {
        return new DownloadQueue();
    }

    /**
     * A GET of url saved as fileFolder/fileName (an existing file of that name is replaced).
     */
    public static DownloadRequest createDownloadRequest(String url, String fileFolder, String fileName) {
        return new DownloadRequest(url, fileFolder, fileName);
    }
}
