/*
 * Generic task whose run method takes no arguments and returns a value of type T.
 */
package com.lanlefen.usbfusion.interfaces;

public interface TRunnable<T> {
    T run();
}
