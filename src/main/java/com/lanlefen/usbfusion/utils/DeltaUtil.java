package com.lanlefen.usbfusion.utils;

/**
 * Debug helper beside FPSHelper: tracks the gap between successive timestamps and logs it, with
 * the smallest and largest gap seen, while output is on.
 */
public class DeltaUtil {
    private final String mName;
    private boolean mOutput = true;
    private long mLast = -1;
    private long mMinDelta = Long.MAX_VALUE;
    private long mMaxDelta = Long.MIN_VALUE;

    public DeltaUtil(String name) {
        mName = name;
    }

    public void setOutput(boolean output) {
        mOutput = output;
    }

    /**
     * @param value timestamp (e.g. pts in microseconds)
     * @param expectedDelta the gap expected between values; -1 when there is none to compare
     */
    public void update(long value, int expectedDelta) {
        if (mLast >= 0) {
            long delta = value - mLast;
            mMinDelta = Math.min(mMinDelta, delta);
            mMaxDelta = Math.max(mMaxDelta, delta);
            if (mOutput && (expectedDelta < 0 || delta != expectedDelta)) {
                Log.d("DeltaUtil", mName + " delta " + delta + " min " + mMinDelta + " max " + mMaxDelta);
            }
        }
        mLast = value;
    }
}
