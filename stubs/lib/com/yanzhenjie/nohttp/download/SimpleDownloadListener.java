/*
 * Stands in for SimpleDownloadListener of NoHttp (com.yanzhenjie.nohttp), which no registry
 * reachable here serves. Written from this app's call sites: only the members it calls.
 */
package com.yanzhenjie.nohttp.download;

import com.yanzhenjie.nohttp.Headers;

/**
 * Callbacks of one download; what is the id it was queued with. Each does nothing unless
 * overridden.
 */
public abstract class SimpleDownloadListener {

    /**
     * The server answered; allCount is the file size in bytes, -1 when the server does not tell it.
     * isResume and rangeSize tell whether, and from which byte, an earlier partial file is continued.
     */
    public void onStart(int what, boolean isResume, long rangeSize, Headers headers, long allCount) {
    }

    /**
     * progress in percent, fileCount bytes received so far, speed in bytes per second.
     */
    public void onProgress(int what, int progress, long fileCount, long speed) {
    }

    public void onFinish(int what, String filePath) {
    }

    public void onDownloadError(int what, Exception exception) {
    }

    public void onCancel(int what) {
    }
}
