package com.lanlefen.usbfusion.controller;

/**
 * FTP transfer hook in the file manager's lifecycle. Uploads go over HTTP (HttpManager) and no
 * FTP transfer is made, so there is no session to open or close.
 */
public class FtpUtil {
    private static final FtpUtil INSTANCE = new FtpUtil();

    private FtpUtil() {
    }

    public static FtpUtil getInstance() {
        return INSTANCE;
    }

    public void init() {
    }

    public void deInit() {
    }
}
