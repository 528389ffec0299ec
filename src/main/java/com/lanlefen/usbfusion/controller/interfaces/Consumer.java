/*
 * Single-method callback type that takes one value and returns nothing.
 */
package com.lanlefen.usbfusion.controller.interfaces;

public interface Consumer<T> {
    void accept(T t);
}
