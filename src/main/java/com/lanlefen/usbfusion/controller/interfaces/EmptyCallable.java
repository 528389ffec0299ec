/*
 * Callable that does no work and always yields null.
 */
package com.lanlefen.usbfusion.controller.interfaces;

import java.util.concurrent.Callable;

public class EmptyCallable<T> implements Callable<T> {
    @Override
    public T call() throws Exception {
        return null;
    }
}
