/*
 * Base response with a result code and message, where SUCCESS_CODE of zero marks success; the
 * fields are protected so subclasses can fill them.
 */
package com.lanlefen.usbfusion.controller.response;

public class Response {

    protected int result;
    protected String message;

    public static final int SUCCESS_CODE = 0;

    public String getMessage() {
        return message;
    }

    public int getResult() {
        return result;
    }
}
