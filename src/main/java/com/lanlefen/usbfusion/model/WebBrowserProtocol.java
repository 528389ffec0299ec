/*
 * Constants and the request shape for driving a web page shown on one layer of one scene: an
 * action code, pointer coordinates, a scale factor and a scale mode.
 */
package com.lanlefen.usbfusion.model;

public class WebBrowserProtocol {

    public static final int WEB_CONTROL_ACTION_TYPE_NONE = 0;
    public static final int WEB_CONTROL_ACTION_TYPE_TOUCH_DOWN = 1;
    public static final int WEB_CONTROL_ACTION_TYPE_TOUCH_MOVE = 2;
    public static final int WEB_CONTROL_ACTION_TYPE_TOUCH_UP = 3;
    public static final int WEB_CONTROL_ACTION_TYPE_TOUCH_CANCEL = 4;
    public static final int WEB_CONTROL_ACTION_TYPE_SCALE = 5;
    public static final int WEB_CONTROL_ACTION_TYPE_GO_BACK = 6;
    public static final int WEB_CONTROL_ACTION_TYPE_GO_FORWARD = 7;
    public static final int WEB_CONTROL_ACTION_TYPE_RELOAD = 8;
    /**
     * RELOAD (8) and RESET (9) extend the codes listed beside WebBrowserRequest.actionType.
     */
    public static final int WEB_CONTROL_ACTION_TYPE_RESET = 9;


    /**
     * Codes for WebBrowserRequest.scaleMode.
     */
    public static final int SCALE_MODE_AUTO = 0;
    public static final int SCALE_MODE_PAGE_ACTUAL = 1;
    public static final int SCALE_MODE_PAGE_FIT = 2;
    public static final int SCALE_MODE_PAGE_WIDTH = 3;

    /**
     * x and y apply to the touch actions, and scale and scaleMode to the scale action; the request
     * carries every field whatever the action is.
     */
    public static class WebBrowserRequest {
        public int sceneId;
        public int layerId;
        public int actionType;  // 操作类型 0-无 1-鼠标按下 2-鼠标移动  3-鼠标抬起 4-鼠标取消 5-改变缩放倍数 6-后退 7-前进
        public int x;				//鼠标X坐标
        public int y;				//鼠标Y坐标
        public int scale;            //缩放倍数
        public int scaleMode;        //缩放模式    0-自动缩放 1-页面原始大小  2-缩放网页充满网页 3,宽度适应
    }
}
