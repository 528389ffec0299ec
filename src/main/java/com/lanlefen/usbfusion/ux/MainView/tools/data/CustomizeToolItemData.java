/*
 * Holds one customizable tool entry: an id, the resIcId and resStringId ints, and a shown flag.
 */
package com.lanlefen.usbfusion.ux.MainView.tools.data;

public class CustomizeToolItemData {
    /**
     * The fields are package-private, so code in this package can read or write them without going
     * through the accessors.
     */
    int id;
    int resIcId;
    int resStringId;
    boolean isShown;

    /********************获取赋值相关*************************/

    public int getId() {
        return id;
    }

    public int getResIcId() {
        return resIcId;
    }

    public int getResStringId() {
        return resStringId;
    }

    public boolean isShown() {
        return isShown;
    }

    /**
     * Each setter returns this so an item can be built in one chained expression, e.g. new
     * CustomizeToolItemData().setId(1).setShown(true).
     */
    public CustomizeToolItemData setId(int id) {
        this.id = id;
        return this;
    }

    public CustomizeToolItemData setResIcId(int resIcId) {
        this.resIcId = resIcId;
        return this;
    }

    public CustomizeToolItemData setResStringId(int resStringId) {
        this.resStringId = resStringId;
        return this;
    }

    public CustomizeToolItemData setShown(boolean shown) {
        isShown = shown;
        return this;
    }
}
