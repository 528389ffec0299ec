package com.lanlefen.usbfusion.controller;

import android.os.Handler;
import android.os.Looper;

import com.lanlefen.usbfusion.utils.Log;
import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.download.SimpleDownloadListener;
import com.yanzhenjie.nohttp.error.StorageSpaceNotEnoughError;
import com.yanzhenjie.nohttp.error.URLError;
import com.yanzhenjie.nohttp.error.UnKnownHostError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP transfers with the device: multipart upload of a source file, and a download queue for
 * album items. Downloads run one after another; a file is written as "&lt;name&gt;.nohttp" and
 * renamed when complete, and the listener is called on the main thread.
 */
public class HttpManager {
    private static final String TAG = "HttpManager";
    private static final HttpManager INSTANCE = new HttpManager();
    private static final int TIMEOUT_MS = 10 * 1000;
    private static final long PROGRESS_INTERVAL_MS = 200;

    /** Reply of the upload; status 0 = OK, 29 = device storage full. */
    public static class UploadResponse {
        public int status;
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mDownloadExecutor = Executors.newSingleThreadExecutor();
    /** Downloads queued before this generation are cancelled. */
    private volatile int mDownloadGeneration;
    private volatile HttpURLConnection mUploadConnection;

    private HttpManager() {
    }

    public static HttpManager getInstance() {
        return INSTANCE;
    }

    /**
     * POSTs extraParams (may be null) and the file as multipart/form-data and returns the reply
     * body. cancelUpload() from another thread breaks the transfer with an IOException.
     */
    public String uploadForm(Map<String, String> extraParams, String field, InputStream in, long size,
                             String fileName, String mimeType, String url) throws IOException {
        if (in == null) {
            throw new IOException("no input for " + fileName);
        }
        String boundary = "----boundary" + System.currentTimeMillis();
        StringBuilder head = new StringBuilder();
        if (extraParams != null) {
            for (Map.Entry<String, String> e : extraParams.entrySet()) {
                head.append("--").append(boundary).append("\r\n")
                        .append("Content-Disposition: form-data; name=\"").append(e.getKey()).append("\"\r\n\r\n")
                        .append(e.getValue()).append("\r\n");
            }
        }
        head.append("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"").append(field)
                .append("\"; filename=\"").append(fileName).append("\"\r\n")
                .append("Content-Type: ").append(mimeType != null ? mimeType : "application/octet-stream")
                .append("\r\n\r\n");
        byte[] headBytes = head.toString().getBytes(StandardCharsets.UTF_8);
        byte[] tailBytes = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        mUploadConnection = conn;
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            if (size > 0) {
                conn.setFixedLengthStreamingMode(headBytes.length + size + tailBytes.length);
            } else {
                conn.setChunkedStreamingMode(0);
            }
            try (OutputStream out = conn.getOutputStream()) {
                out.write(headBytes);
                byte[] buffer = new byte[64 * 1024];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                out.write(tailBytes);
            } finally {
                in.close();
            }
            int code = conn.getResponseCode();
            InputStream body = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            return body == null ? null : readAll(body);
        } finally {
            mUploadConnection = null;
            conn.disconnect();
        }
    }

    public void cancelUpload() {
        HttpURLConnection conn = mUploadConnection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    /**
     * Queues a download of url to dir/fileName; what identifies it in the listener calls.
     */
    public void downLoad(int what, String url, String dir, String fileName, SimpleDownloadListener listener) {
        final int generation = mDownloadGeneration;
        mDownloadExecutor.execute(() -> download(generation, what, url, dir, fileName, listener));
    }

    /**
     * Stops the running download and every queued one; each reports onCancel.
     */
    public void cancelDownLoad() {
        mDownloadGeneration++;
    }

    private boolean cancelled(int generation) {
        return generation != mDownloadGeneration;
    }

    private void download(int generation, int what, String url, String dir, String fileName,
                          SimpleDownloadListener listener) {
        if (cancelled(generation)) {
            mMainHandler.post(() -> listener.onCancel(what));
            return;
        }
        HttpURLConnection conn = null;
        File target = new File(dir, fileName);
        File temp = new File(dir, fileName + ".nohttp");
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Download failed, response code " + code + " for " + url);
            }
            long total = conn.getContentLengthLong();
            Headers headers = new Headers();
            for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
                if (e.getKey() == null) {
                    continue;
                }
                for (String value : e.getValue()) {
                    headers.add(e.getKey(), value);
                }
            }
            File folder = new File(dir);
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            if (total > 0 && folder.getUsableSpace() < total) {
                throw new StorageSpaceNotEnoughError("not enough space for " + fileName);
            }
            final long allCount = total;
            mMainHandler.post(() -> listener.onStart(what, false, 0, headers, allCount));

            long count = 0;
            long start = System.currentTimeMillis();
            long lastReport = 0;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[64 * 1024];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    if (cancelled(generation)) {
                        break;
                    }
                    out.write(buffer, 0, len);
                    count += len;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        reportProgress(listener, what, count, total, now - start);
                    }
                }
            }
            if (cancelled(generation)) {
                temp.delete();
                mMainHandler.post(() -> listener.onCancel(what));
                return;
            }
            reportProgress(listener, what, count, total, System.currentTimeMillis() - start);
            if (target.exists()) {
                target.delete();
            }
            if (!temp.renameTo(target)) {
                throw new IOException("cannot rename " + temp);
            }
            String path = target.getAbsolutePath();
            mMainHandler.post(() -> listener.onFinish(what, path));
        } catch (UnknownHostException e) {
            postError(listener, what, new UnKnownHostError(e.getMessage()));
        } catch (MalformedURLException e) {
            postError(listener, what, new URLError(e.getMessage()));
        } catch (Exception e) {
            postError(listener, what, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void reportProgress(SimpleDownloadListener listener, int what, long count, long total, long elapsedMs) {
        int progress = total > 0 ? (int) (count * 100 / total) : 0;
        long speed = elapsedMs > 0 ? count * 1000 / elapsedMs : 0;
        mMainHandler.post(() -> listener.onProgress(what, progress, count, speed));
    }

    private void postError(SimpleDownloadListener listener, int what, Exception e) {
        Log.d(TAG, "download " + what + " failed: " + e);
        mMainHandler.post(() -> listener.onDownloadError(what, e));
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream body = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = body.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        }
    }
}
