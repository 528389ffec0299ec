/*
 * Pairs a display name with an integer resource id. Both are set in the constructor and only read
 * afterwards.
 */
package com.lanlefen.usbfusion.ux.MainView.bean;

public class VideoPolicyItem {
    private String name;

    public String getName() {
        return name;
    }

    public int getResId() {
        return resId;
    }

    private int resId;

    public VideoPolicyItem(String name, int resId) {
        this.name = name;
        this.resId = resId;
    }
}
