/*
 * Stands in for StorageSpaceNotEnoughError of NoHttp (com.yanzhenjie.nohttp), which no registry reachable here serves.
 * Written from this app's call sites: only the members it calls.
 */
package com.yanzhenjie.nohttp.error;

/**
 * Download error: the download folder has less free space than the file needs.
 */
public class StorageSpaceNotEnoughError extends Exception {
    public StorageSpaceNotEnoughError(String message) {
        super(message);
    }
}
