/*
 * Plain data holder whose getters, setters, equals, hashCode and toString come from Lombok's
 * @Data.
 */
package com.lanlefen.usbfusion.ux.MainView.bottombar;

import lombok.Data;

@Data
public class TooBarItemData {


    private int id;

    private int icResId;

    private String name;
}
