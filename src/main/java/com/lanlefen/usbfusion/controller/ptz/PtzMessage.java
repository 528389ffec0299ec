/*
 * Gson-serialized model of one camera control command: a top-level "ptz" object with a protocol
 * type, a command name and four sections for pan/tilt, zoom, focus and preset. build creates all
 * four sections up front, so the JSON carries every section with default values even when cmd
 * names only one of them. The lazy getters instead create a section only when first asked for,
 * which lets a message made with the plain constructor be filled safely. Cmd and ProtocolType hold
 * the string values used for cmd and protocol_type.
 */
package com.lanlefen.usbfusion.controller.ptz;

import com.google.gson.annotations.SerializedName;

public class PtzMessage {
    @SerializedName("ptz")
    public Ptz ptz;

    /**
     * Goes through getPtz, so it also works on a message whose ptz is still null.
     */
    public void setCmd(String cmd) {
        getPtz().cmd = cmd;
    }

    public Ptz getPtz() {
        if (ptz == null) {
            ptz = new Ptz();
        }
        return ptz;
    }

    /**
     * Fills fields directly rather than through the getters, so the result never has a null
     * section.
     */
    public static PtzMessage build(String protocol, String cmd) {
        PtzMessage msg = new PtzMessage();

        Ptz ptz = new Ptz();

        ptz.protocolType = protocol;
        ptz.cmd = cmd;

        PanTilt panTilt = new PanTilt();
        Zoom zoom = new Zoom();
        Focus focus = new Focus();
        Preset preset = new Preset();
        ptz.panTilt = panTilt;
        ptz.zoom = zoom;
        ptz.focus = focus;
        ptz.preset = preset;

        msg.ptz = ptz;
        return msg;
    }

    /**
     * Defaults to visca_udp; for example build("zoom") gives protocol_type "visca_udp" and cmd
     * "zoom".
     */
    public static PtzMessage build(String cmd) {
        return build(ProtocolType.VISCA_UDP, cmd);
    }

    public static class Ptz {
        @SerializedName("protocol_type")
        public String protocolType;

        @SerializedName("cmd")
        public String cmd;

        @SerializedName("pan_tilt")
        public PanTilt panTilt;

        @SerializedName("zoom")
        public Zoom zoom;

        @SerializedName("preset")
        public Preset preset;

        @SerializedName("focus")
        public Focus focus;

        public PanTilt getPanTilt() {
            if (panTilt == null) {
                panTilt = new PanTilt();
            }
            return panTilt;
        }

        public Zoom getZoom() {
            if (zoom == null) {
                zoom = new Zoom();
            }
            return zoom;
        }

        public Preset getPreset() {
            if (preset == null) {
                preset = new Preset();
            }
            return preset;
        }

        public Focus getFocus() {
            if (focus == null) {
                focus = new Focus();
            }
            return focus;
        }
    }

    public static class PanTilt {
        @SerializedName("absolute")
        public boolean isAbsolute;
        @SerializedName("pan")
        public float pan;
        @SerializedName("tilt")
        public float tilt;
    }

    public static class Zoom {
        @SerializedName("absolute")
        public boolean isAbsolute;
        @SerializedName("speed")
        public float speed;


    }

    public static class Focus {
        @SerializedName("auto")
        public boolean isAuto;
        @SerializedName("absolute")
        public boolean isAbsolute;
        @SerializedName("value")
        public float value;
        /**
         * This key is camelCase, unlike the snake_case keys elsewhere in the message.
         */
        @SerializedName("autoPrior")
        public boolean autoPrior;
    }

    public static class Preset {
        @SerializedName("store")
        public boolean isStore;
        /**
         * A float, so an integer preset id such as 3 is serialized as 3.0.
         */
        @SerializedName("index")
        public float index;
        /**
         * Defaults to 1.0, so a Preset created by build or a getter already carries speed 1.0.
         */
        @SerializedName("speed")
        public float speed = 1.0f;
    }

    public interface Cmd {
        String PAN_TILT = "pan_tilt";
        String ZOOM = "zoom";
        String FOCUS = "focus";
        String PRESET = "preset";
    }

    public interface ProtocolType {
        String VISCA_UDP = "visca_udp";
        String NDI = "ndi";
    }
}
