/*
 * Listener that is called with an int event code and an untyped Object payload.
 */
package com.lanlefen.usbfusion.interfaces;

public interface IOnEventListener {
    void onEvent(int event, Object object);
}
