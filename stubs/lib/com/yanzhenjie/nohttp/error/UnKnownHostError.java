/*
 * Stands in for UnKnownHostError of NoHttp (com.yanzhenjie.nohttp), which no registry reachable here serves.
 * Written from this app's call sites: only the members it calls.
 */
package com.yanzhenjie.nohttp.error;

/**
 * Download error: the download URL's host could not be resolved.
 */
public class UnKnownHostError extends Exception {
    public UnKnownHostError(String message) {
        super(message);
    }
}
