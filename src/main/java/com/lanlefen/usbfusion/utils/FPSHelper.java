/*
 * Measures average frames per second for a named source: the caller calls update() once per frame.
 * Each time a measurement window closes, the average over that window is stored, optionally logged
 * through Log.d, and returned until the next window closes. A window is either a fixed number of
 * frames or a minimum elapsed time, picked by whichever setter ran last.
 */
package com.lanlefen.usbfusion.utils;

public class FPSHelper
{
    private static final int DEFAULT_CALC_FRAME_COUNT = 300;
    private static final int DEFAULT_CALC_TIME_INTERVAL_MS = 10 * 1000;
    private static final boolean LOG_TO_OUT = true;

    private String mName;
    private long mFrameCount;
    private long mLastTimeNs;
    private float mLastFps;

    /**
     * False by default, so a new instance uses 10-second windows. Switching modes keeps the
     * current count and start time, so call reset() to start a fresh window.
     */
    private boolean useFrameCount = false;
    private int calcFrameCount = DEFAULT_CALC_FRAME_COUNT;
    private int calcTimeInterval = DEFAULT_CALC_TIME_INTERVAL_MS;

    private boolean isLogToOut = LOG_TO_OUT;

    public FPSHelper(String name)
    {
        mName = name;
        reset();
    }

    public void setCalcFrameCount(int frameCount)
    {
        useFrameCount = true;
        calcFrameCount = frameCount;
    }

    public void setCalcTimeInterval(int intervalMS)
    {
        useFrameCount = false;
        calcTimeInterval = intervalMS;
    }

    public void reset()
    {
        mFrameCount = 0;
        mLastTimeNs = System.nanoTime();
        // -1 marks that no window has closed yet, and update() and getFps() return it until one
        // does.
        mLastFps = -1.0f;
    }

    public void setLogToOut(boolean log)
    {
        isLogToOut = log;
    }

    public float update()
    {
        mFrameCount++;

        if (useFrameCount)
        {
            // The count is never reset in this mode, so the modulo closes a window every
            // calcFrameCount frames; a count of 0 makes it throw ArithmeticException. Example: 300
            // frames over 5,000,000,000 ns gives 1e9 * 300 / 5e9 = 60 fps.
            if (mFrameCount % calcFrameCount == 0)
            {
                long cur = System.nanoTime();
                long frames = calcFrameCount;
                mLastFps = 1000000000.0f * frames / (cur - mLastTimeNs);
                mLastTimeNs = System.nanoTime();
                if (isLogToOut)
                {
                    Log.d("FPSHelper", mName + " avg fps " + mLastFps);
                }
            }
        }
        else
        {
            long cur = System.nanoTime();
            // The interval converted to nanoseconds; the default 10000 ms becomes 1e10 ns.
            float ms = 1000000.0f * calcTimeInterval;
            if ((cur - mLastTimeNs) >= ms)
            {
                long frames = mFrameCount;
                mLastFps = 1000000000.0f * frames / (cur - mLastTimeNs);
                // The counter restarts here, so the next window counts only its own frames.
                mFrameCount = 0;
                mLastTimeNs = System.nanoTime();
                if (isLogToOut)
                {
                    Log.d("FPSHelper", mName + " avg fps " + mLastFps);
                }
            }
        }

        return mLastFps;
    }

    public float getFps()
    {
        return mLastFps;
    }
}
