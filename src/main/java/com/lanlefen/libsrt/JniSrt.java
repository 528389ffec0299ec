/*
 * Loads the native library mw_srt when the class is first initialized and exposes one shared
 * instance whose native methods refer to connections by plain int handles. The nested enums only
 * pair each constant with a fixed integer returned by getValue(). The native methods take bare
 * ints, so nothing ties those parameters to the enum types at compile time.
 */
package com.lanlefen.libsrt;

import java.io.IOException;

public class JniSrt {

    static {
        // If the library cannot be found, class initialization fails with UnsatisfiedLinkError,
        // and no method here, native or not, can then be used.
        System.loadLibrary("mw_srt");
    }

    enum State {
    }

    /**
     * SRT_MODE
     */
    public enum SrtMode {

        SRT_MODE_UNDEFINED(0),          /* Undefined, requires SRTO_CONNSTATUS socket option */
        SRT_MODE_CLIENT(1),             /* Mode for connecting to a listener socket */
        SRT_MODE_SERVER(2),             /* Mode for creating a listener socket */
        SRT_MODE_RENDEZVOUS(3);         /* Mode for initiating caller-listener at the same time */

        /**
         * Set only by the constructor and read through getValue(), so each constant keeps the code
         * it was declared with.
         */
        private int value;

        SrtMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * srt_property
     */
    public enum srtProperty {

        /* Original SRT options */
        SRT_PROP_UNDEFINED(0),
        SRT_PROP_MAX_CONNECTIONS(1),
        SRT_PROP_CONFIG_INTERVAL(2),
        SRT_PROP_INPUT_BANDWIDTH(3),
        SRT_PROP_ENABLE_PACKET_DROP(4),
        SRT_PROP_STREAM_ID(5),
        SRT_PROP_SEND_SYNC(6),
        SRT_PROP_LATENCY(7),
        SRT_PROP_RECEIVE(8),
        SRT_PROP_SENDER(9),
        SRT_PROP_BANDWIDTH_OVERHEAD(10),
        SRT_PROP_PASSPHRASE(11),
        SRT_PROP_PBKEYLEN(12),
        SRT_PROP_PACKET_FILTER(13),
        SRT_PROP_CONNECT_TIMEOUT(14),
        SRT_PROP_SEND_BUFFER_LENGTH(15),
        SRT_PROP_CONNECTION_BROKEN_TIMEOUT(16),

        /* Extra taggable properties */
        SRT_PROP_MEDIA_TYPE(17),
        SRT_PROP_VIDEO_NAL_TYPE(18);

        private int value;

        srtProperty(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * buffer flags
     */
    public enum BufferFlags {
        /**
         * Each flag is a distinct bit (1 and 2), so flags can be OR-ed together: a buffer with
         * both set carries the value 3.
         */
        SRT_BUFFER_FLAG_SYNC_BUFFER(1 << 0),
        SRT_BUFFER_FLAG_INCOMPLETE_BUFFER(1 << 1);

        private int value;

        BufferFlags(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * media type
     */
    public enum CodecType {
        /* Video */
        SRT_CODEC_H264(0),
        /**
         * Video codes sit at 0 and 1 while audio codes start at 40, so the two groups never
         * overlap.
         */
        SRT_CODEC_HEVC(1),
        /* Audio */
        SRT_CODEC_AAC(40),
        SRT_CODEC_AAC_ADTS(41),
        SRT_CODEC_AAC_LOAS(42),
        SRT_CODEC_AC3(43);

        private int value;

        CodecType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    // 私有变量
    private static JniSrt instance = null;

    /**
     * 获取JniSrt 实例
     */
    public static JniSrt getInstance() {
        // The outer check skips locking once the instance exists. The inner check, made while
        // holding the class lock, stops two threads that both saw null from each building an
        // instance.
        if (instance == null) {
            synchronized (JniSrt.class) {
                if (instance == null) {
                    instance = new JniSrt();
                }
            }
        }
        return instance;
    }

    /**
     * Private, so getInstance() is the only way to obtain an object.
     */
    private JniSrt() {
    }

    /** native methods **/
    public native int globalStartup();

    public native int globalCleanup();

    public native int create(int mode);

    /**
     * The handle passed here is an int, while every method of callback receives the socket as a
     * long.
     */
    public native int setCallback(int socket, callback cb);

    public native int destroy(int socket);

    public native int setPropertyInt(int socket, int id, int value);

    public native int setPropertyString(int socket, int id, String value);

    /**
     * Unlike the setters, which report through their int return, both property getters declare
     * IOException, so callers must handle failure as an exception.
     */
    public native int getPropertyInt(int socket, int id)
            throws IOException;

    public native String getPropertyString(int sock, int id)
            throws IOException;

    public native int clientBind(int sock, String addr, int port);

    public native int clientConnect(int sock, String host, int port, boolean blocked);

    public native int serverStart(int sock, String addr, int port);

    public native int serverStop(int sock);

    /**
     * length is passed separately from the array, so it may cover only a prefix of buffer.
     */
    public native int writeVideoFrame(int sock, byte[] buffer, int length, long pts);

    public native int writeAudioFrame(int sock, byte[] buffer, int length, long pts);

    public native int setVideoStream(int sock, int codec, int profile);

    public native int setAudioStream(int sock, int codec, int samplerate, int channel, int bits);

    /** inner class **/
    class StatusPerfmon {

    }
}
