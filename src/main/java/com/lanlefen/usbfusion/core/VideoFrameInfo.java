/*
 * Holds one frame's size, pts, receive time and key-frame unit lengths, filled by native code.
 */
package com.lanlefen.usbfusion.core;

public class VideoFrameInfo {
    public int size;

    public long pts;
    /**
     * 接收到的时间
     */
    public long recvTime;

    public int idr;

    public int idrLen;
    public int spsLen;
    public int ppsLen;

    public long localPts;
}
