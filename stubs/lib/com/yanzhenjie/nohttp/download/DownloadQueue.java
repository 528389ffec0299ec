/*
 * Stands in for DownloadQueue of NoHttp (com.yanzhenjie.nohttp), which no registry reachable here
 * serves. Written from this app's call sites: only the members it (and controller.HttpManager)
 * calls.
 */
package com.yanzhenjie.nohttp.download;

import android.os.Handler;
import android.os.Looper;

import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.error.StorageSpaceNotEnoughError;
import com.yanzhenjie.nohttp.error.URLError;
import com.yanzhenjie.nohttp.error.UnKnownHostError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs downloads one at a time, in the order they were added, on a thread of its own, and reports
 * to each download's listener on the main thread. The file is written as "name.nohttp" and renamed
 * to its name when complete; a canceled or failed download leaves that partial file behind.
 */
public class DownloadQueue {

    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 30_000;
    /**
     * Suffix of the file while it is being written.
     */
    private static final String TEMP_SUFFIX = ".nohttp";

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "nohttp-download");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<DownloadRequest> mRequests = new ArrayList<>();
    private volatile HttpURLConnection mConnection;

    public void add(final int what, final DownloadRequest request, final SimpleDownloadListener listener) {
        synchronized (mRequests) {
            mRequests.add(request);
        }
        mExecutor.execute(() -> {
            try {
                download(what, request, listener);
            } finally {
                synchronized (mRequests) {
                    mRequests.remove(request);
                }
            }
        });
    }

    /**
     * Cancels the running download and every waiting one; each reports onCancel.
     */
    public void cancelAll() {
        synchronized (mRequests) {
            for (DownloadRequest request : mRequests) {
                request.canceled = true;
            }
        }
        HttpURLConnection connection = mConnection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    private void download(int what, DownloadRequest request, SimpleDownloadListener listener) {
        if (request.canceled) {
            mMainHandler.post(() -> listener.onCancel(what));
            return;
        }
        HttpURLConnection connection = null;
        try {
            try {
                connection = (HttpURLConnection) new URL(request.url).openConnection();
            } catch (MalformedURLException e) {
                throw new URLError("bad download URL: " + request.url, e);
            }
            mConnection = connection;
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            int code;
            try {
                code = connection.getResponseCode();
            } catch (UnknownHostException e) {
                throw new UnKnownHostError("unknown host in " + request.url, e);
            }
            if (code >= 400) {
                throw new IOException("server responded " + code + " to " + request.url);
            }
            long allCount = connection.getContentLengthLong();
            File folder = new File(request.fileFolder);
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("cannot create folder " + folder);
            }
            if (allCount > folder.getUsableSpace()) {
                throw new StorageSpaceNotEnoughError(allCount + " bytes do not fit in " + folder, null);
            }
            Headers headers = new Headers(connection.getHeaderFields());
            mMainHandler.post(() -> listener.onStart(what, false, 0, headers, allCount));

            File temp = new File(folder, request.fileName + TEMP_SUFFIX);
            long startTime = System.currentTimeMillis();
            long fileCount = 0;
            int lastProgress = -1;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int n;
                while (!request.canceled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    fileCount += n;
                    int progress = allCount > 0 ? (int) (fileCount * 100 / allCount) : 0;
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        long elapsed = Math.max(1, System.currentTimeMillis() - startTime);
                        long count = fileCount;
                        long speed = fileCount * 1000 / elapsed;
                        mMainHandler.post(() -> listener.onProgress(what, progress, count, speed));
                    }
                }
            }
            if (request.canceled) {
                mMainHandler.post(() -> listener.onCancel(what));
                return;
            }
            File target = new File(folder, request.fileName);
            if ((target.exists() && !target.delete()) || !temp.renameTo(target)) {
                throw new IOException("cannot move " + temp + " to " + target);
            }
            String filePath = target.getAbsolutePath();
            mMainHandler.post(() -> listener.onFinish(what, filePath));
        } catch (Exception e) {
            if (request.canceled) {
                mMainHandler.post(() -> listener.onCancel(what));
            } else {
                mMainHandler.post(() -> listener.onDownloadError(what, e));
            }
        } finally {
            mConnection = null;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
