/*
 * Gives the app two shared executors: a ThreadExecutor built when the class loads, and a second
 * ThreadExecutor built with (1, 1, "thumb") on the first getSingleThreadPool call and returned on
 * every later call.
 */
package com.lanlefen.usbfusion.executor;

import com.lanlefen.usbfusion.observer.ThreadExecutor;

import java.util.concurrent.ExecutorService;

public final class GlobalExecutor {
    private static final ThreadExecutor threadExecutor = new ThreadExecutor();

    public static ThreadExecutor getThreadExecutor() {
        return threadExecutor;
    }

    private static ExecutorService thumbExecutorService;

    public static ExecutorService getSingleThreadPool() {
        if (thumbExecutorService == null) {
            thumbExecutorService = new ThreadExecutor(1, 1, "thumb");
        }
        return thumbExecutorService;
    }
}
