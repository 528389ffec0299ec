package com.lanlefen.usbfusion.controller.async;

import java.util.concurrent.CompletableFuture;

/**
 * Promise of a task result. The result carries a code: 0 success, 1 exception, 2 timeout,
 * 3 cancelled. Only the first completion counts.
 */
public class Deferred<T> extends CompletableFuture<Deferred.Result<T>> {

    public static class Result<T> {
        public final int code;
        public final T value;

        public Result(int code, T value) {
            this.code = code;
            this.value = value;
        }
    }

    public boolean complete(int code, T value) {
        return complete(new Result<>(code, value));
    }
}
