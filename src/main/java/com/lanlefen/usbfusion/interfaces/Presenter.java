package com.lanlefen.usbfusion.interfaces;

/**
 * Marker for presenters.
 */
public interface Presenter {
}
