package com.lanlefen.usbfusion.core.utils;

/**
 * Debug timing helper held by the mixer; the mixer makes no calls on it.
 */
public class TimeCostUtil {
}
