/*
 * Runs submitted tasks on a pool of threads named by a given prefix plus a counter. The
 * no-argument constructor sizes the pool to the processor count and names its threads "global".
 */
package com.lanlefen.usbfusion.observer;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread pool with named threads and an unbounded queue.
 */
public class ThreadExecutor extends ThreadPoolExecutor {
    private static final int KEEP_ALIVE_SECONDS = 30;

    /**
     * One thread per processor, named "global".
     */
    public ThreadExecutor() {
        this(Runtime.getRuntime().availableProcessors(), Runtime.getRuntime().availableProcessors(), "global");
    }

    public ThreadExecutor(int corePoolSize, int maximumPoolSize, String threadName) {
        // The queue is unbounded, so tasks beyond the running threads wait in it and the pool
        // holds at most corePoolSize threads.
        super(corePoolSize, maximumPoolSize, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory(threadName));
    }

    private static class NamedThreadFactory implements ThreadFactory {
        private final AtomicInteger mCount = new AtomicInteger(1);
        private final String mName;

        NamedThreadFactory(String name) {
            mName = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            // The counter is per factory and starts at 1, giving names such as "global-1",
            // "global-2".
            return new Thread(r, mName + "-" + mCount.getAndIncrement());
        }
    }
}
