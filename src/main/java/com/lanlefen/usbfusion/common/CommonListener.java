/*
 * A generic callback that receives one value of type T.
 */
package com.lanlefen.usbfusion.common;

public interface CommonListener<T> {
    void call(T arg);
}
