/*
 * Integer result codes from 0 to 9, where 0 means success and each other value names one failure,
 * as the comments on the constants say. The class holds only public static final int constants, so
 * callers read and compare them without creating an instance.
 */
package com.lanlefen.usbfusion.constant;

public class ResultCode {
    /**
     * 执行成功
     */
    public static final int RESULT_CODE_SUCCESS = 0;
    /**
     * 密码错误
     */
    public static final int RESULT_CODE_PASSWD_MISMATCH = 1;
    /**
     * 已经登录过了
     */
    public static final int RESULT_CODE_ALREADY_LOGGED = 2;
    /**
     * 接口不存在
     */
    public static final int RESULT_CODE_NO_THIS_CMD = 3;
    /**
     * 参数非法
     */
    public static final int RESULT_CODE_PARAMS_INVALID = 4;
    /**
     * 系统错误
     */
    public static final int RESULT_CODE_SYSTEM_ERROR = 5;
    /**
     * 录制文件大小超出限制
     */
    public static final int RESULT_CODE_RECORD_FILE_SIZE_LIMIT = 6;
    /**
     * 录制条目已经存在
     */
    public static final int RESULT_CODE_RECORD_ITEM_EXIST = 7;
    /**
     * 录制磁盘空间不足
     */
    public static final int RESULT_CODE_RECORD_DISK_SIZE_LIMIT = 8;
    /**
     * 解码失败
     */
    public static final int RESULT_CODE_DECORDING_ERROR = 9;
}
