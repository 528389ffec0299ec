/*
 * Two-argument function type combining a T and a U into a V.
 */
package com.lanlefen.usbfusion.controller.interfaces;

public interface BiFunction<T,U,V>{
    V apply(T t,U u);
}
