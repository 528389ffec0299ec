/*
 * Wraps a single boolean flag for passing as a message object; the setter can change it after
 * construction.
 */
package com.lanlefen.usbfusion.ux.MainView.bean;

public class DisMissMessage {
    boolean disMiss;//是否关闭菜单

    public DisMissMessage(boolean disMiss) {
        this.disMiss = disMiss;
    }

    public boolean isDisMiss() {
        return disMiss;
    }

    public void setDisMiss(boolean disMiss) {
        this.disMiss = disMiss;
    }
}
