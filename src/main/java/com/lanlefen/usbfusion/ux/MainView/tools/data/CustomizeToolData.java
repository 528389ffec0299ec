/*
 * Holds the list of customizable tool items as a plain mutable container; the list reference is
 * stored and returned as given, with no copying or null checks.
 */
package com.lanlefen.usbfusion.ux.MainView.tools.data;

import java.util.List;

public class CustomizeToolData {
    private List<CustomizeToolItemData> toolDataList;

    /********************获取赋值相关*************************/

    public void setToolDataList(List<CustomizeToolItemData> toolDataList) {
        this.toolDataList = toolDataList;
    }

    public List<CustomizeToolItemData> getToolDataList() {
        return toolDataList;
    }
}
