package com.lanlefen.usbfusion.controller;

import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.download.DownloadQueue;
import com.yanzhenjie.nohttp.download.SimpleDownloadListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HTTP transfers with the device: multipart upload of a source file, and the NoHttp download
 * queue for album items.
 */
public class HttpManager {
    private static final HttpManager INSTANCE = new HttpManager();
    private static final int TIMEOUT_MS = 10 * 1000;

    /** Reply of the upload; status 0 = OK, 29 = device storage full. */
    public static class UploadResponse {
        public int status;
    }

    private final DownloadQueue mDownloadQueue = NoHttp.newDownloadQueue();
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
     * Queues a download of url to dir/fileName; what identifies it in the listener calls, which
     * come on the main thread. Downloads run one after another.
     */
    public void downLoad(int what, String url, String dir, String fileName, SimpleDownloadListener listener) {
        mDownloadQueue.add(what, NoHttp.createDownloadRequest(url, dir, fileName), listener);
    }

    /**
     * Stops the running download and every queued one; each reports onCancel.
     */
    public void cancelDownLoad() {
        mDownloadQueue.cancelAll();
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
