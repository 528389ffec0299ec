/*
 * Stands in for URLError of NoHttp (com.yanzhenjie.nohttp), which no registry reachable here serves.
 * Written from this app's call sites: only the members it calls.
 */
package com.yanzhenjie.nohttp.error;

/**
 * Download error: the download URL is malformed.
 */
public class URLError extends Exception {
    public URLError(String message) {
        super(message);
    }
}
