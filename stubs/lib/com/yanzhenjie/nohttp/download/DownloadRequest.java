/*
 * Stands in for DownloadRequest of NoHttp (com.yanzhenjie.nohttp), which no registry reachable here
 * serves. Written from this app's call sites: only the members it (and controller.HttpManager)
 * calls.
 */
package com.yanzhenjie.nohttp.download;

/**
 * What to download and where to put it; made by NoHttp.createDownloadRequest.
 */
public class DownloadRequest {

    final String url;
    final String fileFolder;
    final String fileName;
    volatile boolean canceled;

    public DownloadRequest(String url, String fileFolder, String fileName) {
        this.url = url;
        this.fileFolder = fileFolder;
        this.fileName = fileName;
    }
}
