package com.lanlefen.libsrt;

import java.nio.ByteBuffer;

/**
 * Implemented by the app and registered per socket with JniSrt.setCallback. Sockets arrive here as
 * long, while JniSrt takes them as int.
 */
public interface callback {
    //callback -- When caller connect
    void onConnected(long sock, String srcIp, int srcPort);
    //callback -- When connection disconnect, include client disconnect and server stop
    void onDisconnected(long sock, String srcIp, int srcPort);
    //calllback -- When connect request reject
    void onConnectReject(long sock, String srcIp, int srcPort, String reason);
    //callback -- When server receive video stream or audio stream
    void onMediaData(long sock, ByteBuffer buffer, long pts, long flags);
    //callback -- When new audio stream come
    void onNewAudioStream(long sock, int codec, int samplerate, int channel, int bits, byte[] extra);
    //callback -- When new video stream come
    void onNewVideoStream(long sock, int codec, int profile);
    //callback -- When buffer start dropped
    void onBufferDroppedStart();
    //callback -- When buffer stop dropped
    void onBufferDroppedStop();
}
