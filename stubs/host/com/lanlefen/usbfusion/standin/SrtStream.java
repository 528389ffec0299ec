package com.lanlefen.usbfusion.standin;

import com.lanlefen.usbfusion.core.VideoFrameInfo;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in (test host only): the device's output on the SRT clients the app started. Each started
 * client receives an H.264 elementary stream at 25 frames a second while the device's session
 * lasts, as a live source does: a key frame first and then every 50 frames (SPS, PPS and IDR
 * units back to back, each with a 4-byte start code), P-frames between, pts (ms) rising by 40
 * per frame; frames not fetched in time are skipped. The units carry a few bytes of slice data
 * only, no picture: HDMIHackDecoder needs their layout, not their content.
 */
final class SrtStream {
    private static final int FRAME_MS = 40;
    private static final int GOP = 50;
    private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x28, (byte) 0xda, 0x01, (byte) 0xe0, 0x08, (byte) 0x9f, (byte) 0x96};
    private static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};
    private static final byte[] IDR = {0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x00, 0x33, (byte) 0xff};
    private static final byte[] P = {0, 0, 0, 1, 0x41, (byte) 0x9a, 0x02, 0x04, 0x40};

    /** A started client: its device, the stream's start time and the last frame sent (-1: none). */
    private static final class Client {
        final Device device;
        final long start = System.currentTimeMillis();
        long last = -1;

        Client(Device device) {
            this.device = device;
        }
    }

    private final Map<Integer, Client> mClients = new HashMap<>();

    synchronized void start(int client, Device device) {
        if (!mClients.containsKey(client)) mClients.put(client, new Client(device));
    }

    synchronized void stop(int client) {
        mClients.remove(client);
    }

    synchronized void clear() {
        mClients.clear();
    }

    /** Writes the client's next due frame to buffer [0, size) and info; -1 when none is due. */
    int next(int client, ByteBuffer buffer, VideoFrameInfo info) {
        Client c;
        synchronized (this) {
            c = mClients.get(client);
        }
        if (c == null || !c.device.isLoggedIn()) return -1;
        long now = System.currentTimeMillis();
        long n = (now - c.start) / FRAME_MS;
        if (n <= c.last) return -1;
        boolean key = c.last < 0 || n / GOP > c.last / GOP;
        c.last = n;
        int size = 0;
        for (byte[] unit : key ? new byte[][]{SPS, PPS, IDR} : new byte[][]{P}) {
            for (byte b : unit) buffer.put(size++, b);
        }
        info.size = size;
        info.pts = (n + 1) * FRAME_MS;
        info.recvTime = now;
        info.idr = key ? 1 : 0;
        info.spsLen = key ? SPS.length : 0;
        info.ppsLen = key ? PPS.length : 0;
        info.idrLen = key ? IDR.length : 0;
        return size;
    }
}
