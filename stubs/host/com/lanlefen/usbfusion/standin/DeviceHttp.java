package com.lanlefen.usbfusion.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in (test host only): the stand-in device's HTTP side on this machine (host and port from
 * the settings, see Device and host()): GET http://<address>/<path> serves album files, thumbnails, source
 * files and uploads; POST /mwapi/upload-source-file takes a multipart upload (field "file") and
 * answers {"status":0}. One server per test JVM, serving the current Device.
 */
final class DeviceHttp {
    private static HttpServer sServer;
    private static String sHost;

    private DeviceHttp() {
    }

    /**
     * The host the device serves on (bound at the first call): -Dstandin.host if set; otherwise
     * 127.0.0.1, or the next loopback address whose port is free when another test JVM on this
     * machine already serves there.
     */
    static synchronized String host(int port) {
        if (sHost != null) return sHost;
        String wanted = System.getProperty("standin.host");
        int tries = wanted != null ? 1 : 32;
        for (int n = 1; n <= tries && sServer == null; n++) {
            String host = wanted != null ? wanted : "127.0.0." + n;
            try {
                sServer = HttpServer.create(new InetSocketAddress(host, port), 0);
                sHost = host;
            } catch (IOException e) {
                if (n == tries) System.err.println("stand-in: device files not served on " + host + ":" + port + " (" + e + ")");
            }
        }
        if (sServer == null) {
            sHost = wanted != null ? wanted : "127.0.0.1";
            return sHost;
        }
        sServer.createContext("/", DeviceHttp::handle);
        sServer.start();
        return sHost;
    }

    private static void handle(HttpExchange x) throws IOException {
        byte[] body;
        int code = 200;
        if ("POST".equals(x.getRequestMethod()) && x.getRequestURI().getPath().equals("/mwapi/upload-source-file")) {
            byte[] in = x.getRequestBody().readAllBytes();
            String type = x.getRequestHeaders().getFirst("Content-Type");
            String boundary = type != null && type.contains("boundary=") ? type.substring(type.indexOf("boundary=") + 9) : null;
            String[] file = boundary == null ? new String[]{"upload", null} : part(in, boundary.replace("\"", ""));
            Device.get().upload(file[0], file[1] == null ? in : file[1].getBytes(StandardCharsets.ISO_8859_1));
            body = "{\"status\":0,\"message\":\"\"}".getBytes(StandardCharsets.UTF_8);
        } else {
            body = Device.get().file(x.getRequestURI().getPath().substring(1));
            if (body == null) {
                code = 404;
                body = new byte[0];
            }
        }
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    /** The file name and content (as ISO-8859-1 text) of the "file" part of a multipart body. */
    private static String[] part(byte[] in, String boundary) {
        String all = new String(in, StandardCharsets.ISO_8859_1);
        for (String p : all.split("--" + boundary)) {
            int head = p.indexOf("\r\n\r\n");
            if (head < 0 || !p.substring(0, head).contains("name=\"file\"")) continue;
            String headers = p.substring(0, head);
            int f = headers.indexOf("filename=\"");
            String name = f < 0 ? "upload" : headers.substring(f + 10, headers.indexOf('"', f + 10));
            String content = p.substring(head + 4);
            return new String[]{name, content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content};
        }
        return new String[]{"upload", null};
    }

    /** A w x h PNG filled with one colour (0xRRGGBB). */
    static byte[] png(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                byte[] row = new byte[1 + 3 * w];
                for (int i = 0; i < w; i++) {
                    row[1 + 3 * i] = (byte) (rgb >> 16);
                    row[2 + 3 * i] = (byte) (rgb >> 8);
                    row[3 + 3 * i] = (byte) rgb;
                }
                for (int j = 0; j < h; j++) z.write(row);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
