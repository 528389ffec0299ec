package com.lanlefen.usbfusion.core.utils;

import java.util.concurrent.CountDownLatch;

/**
 * One-shot hand-off of a value between threads: get() blocks until setResult() has been called.
 * Later setResult() calls do not replace the first value.
 */
public class GenericFuture<T> {
    private final CountDownLatch mLatch = new CountDownLatch(1);
    private volatile T mResult;

    public GenericFuture() {
    }

    public synchronized void setResult(T result) {
        if (mLatch.getCount() == 0) {
            return;
        }
        mResult = result;
        mLatch.countDown();
    }

    public T get() throws InterruptedException {
        mLatch.await();
        return mResult;
    }
}
