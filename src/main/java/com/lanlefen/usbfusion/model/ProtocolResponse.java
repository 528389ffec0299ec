/*
 * Generic reply: a numeric result code and a message, with no behaviour.
 */
package com.lanlefen.usbfusion.model;

public class ProtocolResponse {
    public int result;
    public String message;
}
