/*
 * Holds a message type and a key configuration that maps five buttons to scene values plus a show
 * id, with a field-by-field comparison of that configuration.
 */
package com.lanlefen.usbfusion.controller.response;

public class KeyConfigNotifyData {

    public int type;
    public KeyInfo info = new KeyInfo();

    /**
     * Compares only the info fields, not type, and returns false for a null argument or null info.
     * It overloads rather than overrides Object.equals, so collections and equals(Object) callers
     * do not use it.
     */
    public boolean equals(KeyConfigNotifyData data) {
        return data != null && data.info != null &&
                info.sceneOfButton1 == data.info.sceneOfButton1 &&
                info.sceneOfButton2 == data.info.sceneOfButton2 &&
                info.sceneOfButton3 == data.info.sceneOfButton3 &&
                info.sceneOfButton4 == data.info.sceneOfButton4 &&
                info.sceneOfButton5 == data.info.sceneOfButton5 &&
                info.showId == data.info.showId;
    }

    public static class KeyInfo {
        /**
         * Defaults map button N to scene N, so a fresh instance holds 1 through 5 with showId 0.
         */
        public int sceneOfButton1 = 1;
        public int sceneOfButton2 = 2;
        public int sceneOfButton3 = 3;
        public int sceneOfButton4 = 4;
        public int sceneOfButton5 = 5;
        public int showId;
    }
}
