package com.lanlefen.usbfusion.standin;

import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

/**
 * Stand-in (test host only): the callback path of the native library. Every callback is queued
 * and handed to MainworkJNIBinder.JNICTJNativeNotify on the main looper after the native call
 * returns, one at a time, oldest first. Also builds the byte layouts the binder reads.
 */
final class NativeBus {
    private static final ScheduledExecutorService NETWORK = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "standin-network");
        t.setDaemon(true);
        return t;
    });
    private final ArrayDeque<Object[]> mQueue = new ArrayDeque<>();
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private BiConsumer<Integer, byte[]> mTarget;

    synchronized void target(BiConsumer<Integer, byte[]> target) {
        mTarget = target;
    }

    synchronized void clear() {
        mQueue.clear();
        mTarget = null;
    }

    synchronized void post(int code, byte[] data) {
        Object[] item = {code, data};
        if (Looper.myLooper() == Looper.getMainLooper()) {
            enqueue(item);
        } else {
            // A call made off the main thread is answered 100 ms later in real time (as over a
            // network), so the caller has queued its command before the answer arrives; a delay
            // on the looper's clock can pass at once while the test thread moves that clock on.
            NETWORK.schedule(() -> enqueue(item), 100, TimeUnit.MILLISECONDS);
        }
    }

    private synchronized void enqueue(Object[] item) {
        mQueue.add(item);
        mMain.post(this::deliverOne);
    }

    private void deliverOne() {
        Object[] next;
        BiConsumer<Integer, byte[]> target;
        synchronized (this) {
            next = mQueue.poll();
            target = mTarget;
        }
        if (next != null && target != null) {
            target.accept((Integer) next[0], (byte[]) next[1]);
        }
    }

    /** A response or notification: UTF-8 JSON, at least 13 bytes (shorter ones are dropped). */
    static byte[] json(String json) {
        StringBuilder s = new StringBuilder(json);
        while (s.length() < 13) s.append(' ');
        return s.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** SSDP online record: uuid in 80 bytes, ip in 48, extra JSON in 1024, each NUL-padded. */
    static byte[] ssdpOnline(String uuid, String ip, String extra) {
        ByteBuffer b = ByteBuffer.allocate(80 + 48 + 1024);
        cstr(b, uuid, 80);
        cstr(b, ip, 48);
        cstr(b, extra, 1024);
        return b.array();
    }

    static byte[] ssdpOffline(String uuid) {
        ByteBuffer b = ByteBuffer.allocate(80);
        cstr(b, uuid, 80);
        return b.array();
    }

    /** Request error: int16 command, int32 code, little-endian. */
    static byte[] requestError(int cmd, int code) {
        return ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).putShort((short) cmd).putInt(code).array();
    }

    /** SRT client event: the client id as a little-endian int32. */
    static byte[] clientId(int id) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(id).array();
    }

    private static void cstr(ByteBuffer b, String s, int width) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        int n = Math.min(bytes.length, width - 1);
        int start = b.position();
        b.put(bytes, 0, n);
        b.position(start + width);
    }
}
