/*
 * One-argument function type mapping a T to a U.
 */
package com.lanlefen.usbfusion.controller.interfaces;

public interface Function<T,U> {
    U apply(T t);
}
