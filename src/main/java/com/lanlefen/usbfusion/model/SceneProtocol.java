/*
 * Defines the message vocabulary for talking to the media device about scenes, sources, notes,
 * albums, music and camera control. It holds integer command codes, change-type and edit-type flag
 * values, and plain request, response and notification classes whose field names match the JSON
 * keys that Gson maps, as the SerializedName annotations show. Responses extend ResponseHeader and
 * expose their nested info object through getters, some of which check that info is present first.
 * SceneInfo, LayerInfo, WindowInfo, DividerInfo and PtzBean form an editable scene model: a scene
 * holds layers, and each layer holds windows in millionth-unit fixed point plus an optional
 * camera-control bean. Their copy constructors, shallowCopy methods and typed equals methods let a
 * caller clone a scene, edit it and compare it with the device's copy.
 */
package com.lanlefen.usbfusion.model;

import android.graphics.PointF;
import android.graphics.Rect;
import android.text.TextUtils;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.StringUtils;
import com.google.gson.annotations.SerializedName;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.utils.ArrayUtils;
import com.lanlefen.usbfusion.utils.Assertions;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.Controller.SceneInfoHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Data;

/**
 * 场景制作相关协议
 */
public class SceneProtocol {
    /**
     * Codes from 1001 to 1031 cover streaming, scene switching, annotation, playback, music,
     * volume and preview encoding. They are plain int values with no enum, so two constants with
     * the same number could not be told apart by value.
     */
    public static final int CMD_SCENE_REQUEST_START_SRT = 1001;
    public static final int CMD_SCENE_REQUEST_STOP_SRT = 1002;
    public static final int CMD_SCENE_REQUEST_GET_SCENE_LIST = 1003;
    public static final int CMD_SCENE_REQUEST_SWITCH_SCENE = 1004;
    public static final int CMD_ANNOTATION_REQUEST_SWITCH_BOARD = 1005;
    public static final int CMD_ANNOTATION_NOTIFY = 1006;
    public static final int CMD_REQUEST_GET_DEVICE_STATUS = 1007;
    public static final int CMD_REQUEST_FORCE_I_FRAME = 1008;
    public static final int SCENE_REQEUST_GET_THUBM_PIC = 1009;
    public static final int CMD_AVPLAYER_REQUEST_CONTROL = 1010;
    public static final int CMD_AVPLAYER_REQUEST_SEEK = 1011;
    public static final int CMD_AVPLAYER_NOTIFY_STATUS = 1012;
    public static final int CMD_SCENE_REQUEST_SET_VIDEO_POLICY = 1013;
    public static final int CMD_MUSIC_REQUEST_GET_MUSIC_LIST = 1014;
    public static final int CMD_MUSIC_REQUEST_SWITCH_MUSIC = 1015;
    public static final int CMD_MUSIC_REQUEST_CONTROL = 1016;
    public static final int CMD_MUSIC_REQUEST_SEEK = 1017;
    public static final int CMD_MUSIC_REQUEST_SET_POLICY = 1018;
    public static final int CMD_MUSIC_NOTIFY_STATUS = 1019;
    public static final int CMD_MUSIC_REQUEST_NEXT = 1020;
    public static final int CMD_MUSIC_REQUEST_PREVIOUS = 1021;
    public static final int CMD_MUSIC_REQUEST_ADD = 1022;
    public static final int CMD_MUSIC_REQUEST_REMOVE = 1023;
    public static final int CMD_MUSIC_REQUEST_CHANGE_POSITION = 1024;
    public static final int CMD_REQUEST_FTB = 1025;
    public static final int CMD_VOLUME_REQUEST_UPDATE = 1026;
    public static final int CMD_VOLUME_REQUEST_UPDATE_DB_NOTIFY_SWITCH = 1027;
    public static final int CMD_VOLUME_NOTIFY_DB = 1028;
    public static final int CMD_REQUEST_SET_APP_PREVIEW_ENCODE_PARAM = 1029;
    public static final int CMD_REQUEST_CHANGE_APP_PREVIEW_ENCODE_LEVEL = 1030;
    public static final int CMD_SCENE_REQUEST_SET_VIDEO_PLAY_RANGE = 1031;
    /**
     * The selected-PTZ-source pair is numbered in reverse of its declaration order, with the
     * setter at 1080 and the getter at 1081. Both sit above the contiguous 1001–1031 run.
     */
    public static final int CMD_SCENE_GET_SELECTED_PTZ_SOURCE = 1081;
    public static final int CMD_SCENE_SET_SELECTED_PTZ_SOURCE = 1080;

    // 会议册
    public static final int CMD_ALBUM_REQUEST_GET_ITEMS = 40000;
    /**
     * Album codes run from 40000 to 40006. The recording notification at 40006 is declared before
     * the thumbnail notification at 40005, so declaration order is not numeric order.
     */
    public static final int CMD_ALBUM_REQUEST_REMOVE_ITEMS = 40001;
    public static final int CMD_ALBUM_REQUEST_START_RECORD = 40002;
    public static final int CMD_ALBUM_REQUEST_STOP_RECORD = 40003;// 录屏相关
    public static final int CMD_ALBUM_REQUEST_SCREENSHOT = 40004;
    public static final int CMD_ALBUM_RECORDING_NOTIFY = 40006;
    public static final int CMD_ALBUM_THUMBNAIL_CHANGED = 40005;

    // 场景
    public static final int CMD_SCENE_NOTIFY_CURRENT_CHANGED = 10005;
    /**
     * Scene codes run from 10000 to 10024, with notifications such as 10005, 10013, 10014, 10015,
     * 10017 and 10018 mixed in among the requests. Declaration order does not follow the numbers.
     */
    public static final int CMD_SCENE_NOTIFY_THUMBNAIL_CHANGE = 10013;
    public static final int CMD_SCENE_REQUEST_EDIT = 10004;
    public static final int CMD_SCENE_REQUEST_ENTER_SCENE_EDIT = 10000;
    public static final int CMD_SCENE_REQUEST_EXIT_SCENE_EDIT = 10001;
    public static final int CMD_SCENE_REQUEST_GET_EDIT_SCENE = 10002;  // 获取编辑中场景
    public static final int CMD_SCENE_REQUEST_RESET_EDIT_SCENE = 10003; // 重置编辑场景。
    public static final int CMD_SCENE_REQUEST_REMOVE_SCENE = 10006;  //删除指定场景
    public static final int CMD_SCENE_REQUEST_ENTER_LAYER_CROP = 10007; // 进入选源窗口编辑
    public static final int CMD_SCENE_REQUEST_EXIT_LAYER_CROP = 10008; //退出选源窗口编辑
    public static final int CMD_SCENE_REQUEST_RENAME = 10009; //  重命名场景
    public static final int CMD_SCENE_REQUEST_CHANGE_POSITION = 10010; // 更改场景位置
    public static final int CMD_SCENE_REQUEST_FROZEN = 10011; // 当前输入源画面冻结
    public static final int CMD_SCENE_REQUEST_COPY = 10012;   // 复制场景
    public static final int CMD_SCENE_NOTIFY_EFFECTIVE_FRAME_TIMESTAMP = 10014; //EffectiveFrameTimestamp
    public static final int CMD_SCENE_NOTIFY_MIXER_STATUS_CHANGED = 10015;
    public static final int CMD_SCENE_REQUEST_SET_PDF_POSITION = 10016;   // 更改PDF位置
    public static final int CMD_SCENE_NOTIFY_IMPORT_PDF_RESULT = 10017;   // 导入PDF返回结果
    public static final int CMD_SCENE_LAYER_CONGROL_NOTIFY = 10018;
    public static final int CMD_SCENE_REQUEST_UPDATE_LAYER = 10019;   // 更新图层
    public static final int CMD_SCENE_REQUEST_REMOTE_INPUT = 10020;
    public static final int CMD_SCENE_REQUEST_CREATE_SCENE_WITH_SOURCE = 10021; //创建带统一逻辑尺寸的同类型场景
    public static final int CMD_SCENE_REQUEST_CREATE_SCENE_WITH_EMPTY_WEBPAGE = 10022; //创建空网页场景
    public static final int CMD_SCENE_REQUEST_ENTER_VIDEO_RANGE_CONFIG = 10023; // 进入视频输入源的起止信息调节的流程
    public static final int CMD_SCENE_REQUEST_EXIT_VIDEO_RANGE_CONFIG = 10024; // 退出视频源的起止调节的流程

    // 资源
    public static final int CMD_SCENE_REQUEST_GET_SERVER_SOURCE_LIST = 20002;  // 获取资源列表
    /**
     * Resource codes use the 20000 range. Together with the block below they cover 20000 to 20012
     * with no gaps, declared out of numeric order.
     */
    public static final int CMD_SCENE_REQUEST_IMPORT_WEB_SOURCE = 20007; //增加网页资源
    public static final int CMD_SCENE_NOTIFY_IMPORT_WEB_SOURCE = 20009; //增加网页资源结果返回
    public static final int CMD_SCENE_REQUEST_EDIT_WEB_SOURCE = 20010; //编辑网页资源
    public static final int CMD_SCENE_REQUEST_DELETE_SOURCE = 20011; //删除源
    public static final int CMD_SCENE_REQUEST_FIND_SOURCE = 20001;                 //确认不需要导入的返回资源ID
    public static final int CMD_SCENE_REQUEST_CHECK_SOURCE_STATUS = 20012; //检查网页或者pdf导入结果

    /**
     * These six codes fill 20000, 20003–20006 and 20008, the numbers the block above does not use.
     */
    public static final int CMD_SCENE_REQUEST_GET_MUSIC_SOURCE_LIST = 20003;
    public static final int CMD_SCENE_REQUEST_GET_BG_LAYER_SOURCE_LIST = 20004;
    public static final int CMD_SCENE_REQUEST_IMPORT_SOURCE = 20000;     // 导入普通资源
    public static final int CMD_SCENE_REQUEST_IMPORT_BG_LAYER_SOURCE = 20005;     // 导入背景层资源。
    public static final int CMD_SCENE_REQUEST_GET_SERVER_SOURCE_BY_TYPE = 20008;
    public static final int CMD_SCENE_REQUEST_CANCEL_IMPORT_TASK = 20006;

    // 设备
    public static final int CMD_DEVICE_REQUEST_IBLOCK_SLEEPING = 60005;
    /**
     * Device codes use 60000–60005. The value 60003 in this range is taken by the annotation
     * primitive-set code declared just below.
     */
    public static final int CMD_DEVICE_NOTIFY_WEB_BROWSER_KEYBOARD_REQUESTED = 60004;
    public static final int CMD_DEVICE_REQUEST_INFO = 60002;
    public static final int CMD_DEVICE_NOTIFY_STATUS_CHANGED = 60001;
    public static final int CMD_APP_PASSWORD_CHANGED = 60000;

    // 新版画笔
    public static final int CMD_ANNOTATION_REQUEST_PRIMITIVE_SET = 60003;

    // 笔记
    public static final int CMD_NOTE_REQUEST_ENTER_EDIT = 30001;
    /**
     * Note codes run from 30001 to 30009. The note background-source code declared below takes
     * 30000 in the same range.
     */
    public static final int CMD_NOTE_REQUEST_EXIT_EDIT = 30002;
    public static final int CMD_NOTE_REQUEST_GET_ANNOTATION_CONFIG = 30003;
    public static final int CMD_NOTE_REQUEST_GET_THUMBNAIL = 30004;
    public static final int CMD_NOTE_REQUEST_IMPORT_BG_SOURCE = 30005;
    public static final int CMD_NOTE_REQUEST_PRELOADING = 30006;
    public static final int CMD_NOTE_REQUEST_ADD = 30007;
    public static final int CMD_NOTE_NOTIFY_THUMBNAIL_CHANGED = 30008;
    public static final int CMD_NOTE_SAVE_CURRENT = 30009;

    // 笔记资源
    public static final int CMD_NOTE_REQUEST_GET_BG_SOURCES = 30000;

    // OSD
    public static final int CMD_OSD_REQUEST_GET_OSD_LIST = 61000;    // 获取OSD list
    /**
     * OSD codes are 61000 and 61001. FTB scene listing is at 61100 and switching to an operator at
     * 62000.
     */
    public static final int CMD_OSD_REQUEST_SET_OSD = 61001;         // 设置OSD。

    public static final int CMD_OSD_REQUEST_GET_FTB_SCENES_LIST = 61100;             // 获取FTB的场景列表

    public static final int CMD_OSD_REQUEST_CHANGE_TO_OPERATOR = 62000; //切换会场
    // 飞控：
    public static final int CMD_HID_REQUEST_ACTION = 31000;

    /**
     * The HID and PTZ codes 31000–31002 sit just above the note range, which tops out at 30009.
     */
    public static final int CMD_PTZ_REQUEST_CONTROL_DEVICE = 31001; // 控制PTZ。
    public static final int CMD_PTZ_REQUEST_SET_PTZ_BEAN = 31002; // 设置PTZ

    // 放映器
    public static final int CMD_SHOW_REQUEST_GET_LIST = 50000;
    /**
     * Show codes run from 50000 to 50004 in declaration order.
     */
    public static final int CMD_SHOW_REQUEST_ADD = 50001;
    public static final int CMD_SHOW_REQUEST_REMOVE = 50002;
    public static final int CMD_SHOW_REQUEST_RENAME = 50003;
    public static final int CMD_SHOW_REQUEST_SWITCH = 50004;

    //布局
    public static final int SCENE_TYPE_PRESUPPOSITION = 0;
    /**
     * Scene types run from 0 to 5. SceneInfo.hasName treats COMPUTER and ONSITE scenes as always
     * named, whatever their name field holds.
     */
    public static final int SCENE_TYPE_COMPUTER = 1;
    public static final int SCENE_TYPE_ONSITE = 2;
    public static final int SCENE_TYPE_COMPOSE = 3;
    public static final int SCENE_TYPE_NOTE = 4;
    public static final int SCENE_TYPE_OSD = 5;

    /**
     * 0x00000038 is 56 in decimal, well below every other command code in this class.
     */
    public static final int SCENE_REQEUST_GET_SOURCE_LIST = 0x00000038;

    /**
     * Source types defined here are 6, 7 and 9 to 14. No constant in this class names 8 or any
     * value below 6.
     */
    public static final int SOURCE_TYPE_OSD = 10;
    public static final int SOURCE_TYPE_SCREEN_MIRRORING = 9;
    public static final int SOURCE_TYPE_BG = 7;
    public static final int SOURCE_TYPE_MUSIC = 6;
    public static final int SOURCE_TYPE_LAYER_BG = 11;
    public static final int SOURCE_TYPE_COLOR = 12;
    public static final int SOURCE_TYPE_PDF = 13;
    public static final int SOURCE_TYPE_WEB = 14;

    /**
     * SRT stream ids from 0 to 4 are the values carried in RequestForceIFrame.srtId and
     * SrtStatus.srtId.
     */
    public static final int SRT_ID_PROGRAM = 0;
    public static final int SRT_ID_HDMI = 1;
    public static final int SRT_ID_HDMI_CAMERA = 2;
    public static final int SRT_ID_USB_CAMERA = 3;
    public static final int SRT_ID_SCREEN_MIRRORING = 4;

    public static final int SCENE_EVENT_SWITCH_SCENE = 2;
    public static final int SCENE_EVENT_ADD_SCENE = 3;
    public static final int SCENE_EVENT_REMOVE_SCENE = 4;

    /**
     * Layer edit flags are single bits inside the low byte covered by SCENE_EDIT_TYPE_LAYER_MASK.
     * For example, 0x04 | 0x08 gives an editType of 0x0C, and 0x0C & 0xFF keeps both bits. A
     * scene-level flag such as 0x400 masked with 0xFF gives 0.
     */
    public static final int SCENE_EDIT_TYPE_LAYER_MASK = 0xFF;
    public static final int SCENE_EDIT_TYPE_LAYER_SOURCE = 0x02;
    public static final int SCENE_EDIT_TYPE_LAYER_WINDOW = 0x04;
    public static final int SCENE_EDIT_TYPE_LAYER_SRC_WINDOW = 0x08;
    public static final int SCENE_EDIT_TYPE_LAYER_FRAME = 0x10;
    public static final int SCENE_EDIT_TYPE_LAYER_FLIP = 0x20;
    public static final int SCENE_EDIT_TYPE_LAYER_ROTATION = 0x40;
    public static final int SCENE_EDIT_TYPE_CROP_WINDOW = 0x80;
    /**
     * SCENE_EDIT_TYPE_MASK 0xFF00 covers the scene-level flags 0x200, 0x400, 0x800, 0x1000, 0x2000
     * and 0x4000. SCENE_EDIT_TYPE_BG_LAYER_SOURCE, at 0x00020000, lies outside both masks, so
     * masking an editType with either mask drops it.
     */
    public static final int SCENE_EDIT_TYPE_MASK = 0xFF00;
    public static final int SCENE_EDIT_TYPE_DIVIDER = 0x1000;
    public static final int SCENE_EDIT_TYPE_NAME = 0x400;// 编辑场景名
    public static final int SCENE_EDIT_TYPE_SCENE_GFX = 0x2000;
    public static final int SCENE_EDIT_TYPE_EXCHANGE_LAYER_POSITION = 0x200;
    public static final int SCENE_EDIT_TYPE_TEMPLATE = 0x0800;
    public static final int SCENE_EDIT_TYPE_BG_LAYER_SOURCE = 0x00020000;
    public static final int SCENE_EDIT_TYPE_SET_PTZ = 0x00004000;

    /**
     * In decimal 0x27 is 39 and 0x30 is 48. These are middleware status values, separate from the
     * DEVICE_CHANGED_TYPE series.
     */
    public static final int MW_STATUS_MISMATCH = 0x27;      // mediaserver与app版本不匹配
    public static final int MW_STATUS_INFO_CHANGED = 0x30;  // mediaserver配置有变化
    /**
     * Most change types are single powers of two, from 2 (1<<1) up to 1<<30, so several could be
     * ORed into one long. For example, 2048 is 1<<11 and 16384 is 1<<14. No constant here uses
     * 1024 (1<<10).
     */
    public static final long DEVICE_CHANGED_TYPE_PRESENTATION_LIST = 2;                       //课件列表
    public static final long DEVICE_CHANGED_TYPE_PRESENTATION_CURRENT = 4;                    //当前课件
    public static final long DEVICE_CHANGED_TYPE_SCENE_LIST = 8;                              //场景列表
    public static final long DEVICE_CHANGED_TYPE_SCENE_CURRENT = 16;                          //当前场景  0已经切换的不通知
    public static final long DEVICE_CHANGED_TYPE_SOURCE_LIST = 32;                            //资源列表
    public static final long DEVICE_CHANGED_TYPE_ALBUM_LIST = 64;                             //会议册列表
    public static final long DEVICE_CHANGED_TYPE_BGM_LIST = 128;                              //BGM列表
    public static final long DEVICE_CHANGED_TYPE_BGM_STATUS = 256;                            //BGM状态
    public static final long DEVICE_CHANGED_TYPE_FTB = 512;                                   //FTB
    public static final long DEVICE_CHANGED_TYPE_SRT_PORT = 2048;                             //srt 流的端口
    public static final long DEVICE_CHANGED_TYPE_FTP_PORT = 4096;                             //ftp 端口
    public static final long DEVICE_CHANGED_TYPE_CONTROL_PORT = 8192;                         //控制端口
    public static final long DEVICE_CHANGED_TYPE_VOLUME_SETTING = 16384;                      // 音量调节是否可用等信息
    public static final long DEVICE_CHANGED_TYPE_LAST_SCENE = 32768;                          //主要使用 lastNoteId  默认是0 切出后的笔记ID
    public static final long DEVICE_CHANGED_TYPE_SOURCE_ADD = 65536;                          //源列表有增加
    public static final long DEVICE_CHANGED_TYPE_SOURCE_REMOVE = 131072;                      //源列表有移除
    public static final long DEVICE_CHANGED_TYPE_SOURCE_RENAME = 262144;                      //源列表有重命名
    public static final long DEVICE_CHANGED_TYPE_NO_MORE_SPACE = 524288;                      //空间不够
    public static final long DEVICE_CHANGED_TYPE_DEVICE_NAME = 1048576;                       //设备名称改变
    /**
     * These five-through-eight-style values are not single bits. 1<<20 | 1 equals 1048577, one
     * above DEVICE_NAME at 1048576, and the series continues to 1<<20 | 8 at 1048584. All of them
     * share bit 20 with DEVICE_NAME and differ only in the low bits. The shifts are int
     * expressions widened to long, which stays positive up to 1<<30.
     */
    public static final long DEVICE_CHANGED_TYPE_APP_PREVIEW_ENCODEMODE = 1<<20 | 1;          //手机预览编码格式改变
    public static final long DEVICE_CHANGED_TYPE_SLEEP = 1<<20 | 2;
    public static final long DEVICE_CHANGED_TYPE_SCENE_OF_BUTTON_CONFIG = 1<<20 | 3;          //内置快捷键场景配置改变also 手机预览
    public static final long DEVICE_CHANGED_TYPE_SCREENCAST_CONFIG = 1<<20 | 4;          //增强模式配置改变
    public static final long DEVICE_CHANGED_TYPE_FREEZE = 1<<20 | 5;          //聚焦/冻结状态改变
    public static final long DEVICE_CHANGED_TYPE_PTZ_CALL_PRESET = 1<<20 | 6;                //aop发通知，app跟别人用同一ptz调用预设时状态改变
    public static final long DEVICE_CHANGED_TYPE_PTZ_FOCUS_CHANGED = 1<<20 | 7;                //焦距变信息改变
    public static final long DEVICE_CHANGED_TYPE_SCENE_EDIT = 1<<20 | 8;                //场景编辑相关
    /**
     * In bit terms, 0x00400000 is 1<<22, 0x00800000 is 1<<23, 0x01000000 is 1<<24, 0x02000000 is
     * 1<<25, 0x4000000 is 1<<26, 0x08000000 is 1<<27, 0x10000000 is 1<<28, and 536870912 is 1<<29.
     */
    public static final long DEVICE_CHANGED_TYPE_OSD_LIST = 0x01000000;                       //OSD列表改变
    public static final long DEVICE_CHANGED_TYPE_CURRENT_OSD = 0x02000000;                    //当前OSD
    public static final long DEVICE_CHANGED_TYPE_WEB_BROWSER = 0x4000000;
    public static final long DEVICE_CHANGED_TYPE_SOURCE_SIZE = 0x00800000;                       //上传成功后的源ID NEW
    public static final long DEVICE_CHANGED_TYPE_SOURCE_THUMB = 0x08000000;                   //源的缩略图更改(更新时使用) New
    public static final long DEVICE_CHANGED_TYPE_DEFAULT_NOTE_BG = 0x00400000;                //笔记默认背景改变
    public static final long DEVICE_CHANGED_TYPE_PDF_STATUS = 0x10000000;                     //PDF 初始转化状态
    public static final long DEVICE_CHANGED_TYPE_SCENE_LIST_SOURCE_ADDED_CONFIG = 536870912;
    public static final long DEVICE_CHANGED_TYPE_DEVICE_WORKING_STATUS = 1<<30;                //设备是否可以投屏状态
    /**
     * 1<<21 is 2097152. The annotation-status and observer-status codes add 1 and 2 to it, giving
     * 2097153 and 2097154, so all three share bit 21.
     */
    public static final long DEVICE_CHANGED_TYPE_ANNOTATION_PRIMITIVE_SET = 1<<21;                //画笔
    public static final long DEVICE_CHANGED_TYPE_OBSERVER_STATUS = 1<<21 | 2;                //观察者信息
    public static final long DEVICE_CHANGED_TYPE_ANNOTATION_STATUS = 1<<21 | 1;                //画笔状态(用于通知其他客户端操作源ID等)


    // 设备热点等信息改变
    public static class NotifyDeviceStatusListChanged {
        /**
         * The info array holds the top-level NotifyInfo type, so each element carries only a
         * currentShowId.
         */
        public int type;
        public NotifyInfo[] info;
    }

    public static class NotifyDeviceStatusType {
        public int type;
    }

    public static class NotifyDeviceStatusChanged {
        public int type;
        public NotifyInfo info;
    }

    public static class NotifyPasswordChanged {
        public int needPassword;
        public int passwordChanged;
        public int pairingModeChanged;
        /**
         * These flags arrive as ints rather than booleans. Callers compare them with numbers, and
         * pairingMode uses the two values listed beside it.
         */
        public int pairingMode;// 1 : App First  2 : PC First
    }

    public static class NotifyInfo {
        /**
         * Shared by NotifyDeviceStatusListChanged and NotifyDeviceStatusChanged.
         * NotifyDeviceShowChanged declares its own nested type with the same name and field.
         */
        public int currentShowId;
    }

    public static class NotifyDeviceShowChanged {
        public int type;
        public NotifyInfo info;

        /**
         * Inside NotifyDeviceShowChanged, the simple name NotifyInfo resolves to this nested class
         * rather than the outer SceneProtocol.NotifyInfo.
         */
        public static class NotifyInfo {
            public int currentShowId;
        }
    }

    public interface SourceId {
        /**
         * The ids defined are 1, 2, 3 and 5. No constant here names 4.
         */
        int SCENE_HDMI1 = 0x00000001;// HDMI1
        int SCENE_HDMI2 = 0x00000002;// HDMI2
        int SCENE_WEBCAM = 0x00000003;// 摄像头
        int SCENE_CAST = 0x00000005;// 镜像
    }

    public static class SceneGfxInfo {
        /**
         * There is no no-argument constructor, so code that builds one in Java must pass an id.
         * SceneInfo uses 0 as its default id.
         */
        public SceneGfxInfo(int sceneGfxId) {
            this.sceneGfxId = sceneGfxId;
        }

        public int sceneGfxId;

        @Override
        public String toString() {
            return "SceneGfxInfo{" +
                    "sceneGfxId=" + sceneGfxId +
                    '}';
        }
    }

    public static class AudioInfo {
        public int muted;
        public int type;
        public int volume;
    }

    public static class DeviceInfo {
        /**
         * The disk sizes below are ints in megabytes, so 2048 means 2 GB.
         */
        public String firmwareVersion;// 固件版本
        public String hardwareVersion;// 硬件版本
        public String serialNumber;// 序列号
        public String deviceName;// 设备名称

        public int diskFreeSize;// 单位：MB
        public int diskTotalSize;// 单位：MB
    }

    public static class RequestDeviceInfo {
    }

    public static class ResponseDeviceInfo extends ResponseHeader {
        ResponseInfo info;

        /**
         * Returns the nested info as a DeviceInfo, since ResponseInfo adds nothing to that type.
         * The result is null when the response had no info object.
         */
        public DeviceInfo getDeviceInfo() {
            return info;
        }

        public static class ResponseInfo extends DeviceInfo {
        }
    }

    public static class ObserverStatus {
        /**
         * The flags are real booleans here, unlike the int 0/1 flags used by most other classes in
         * this file.
         */
        public boolean observerLocked;                  //观察者入口是否锁定
        public boolean observerAnnotateEnable;          //观察者可标注
        public int observerCount;                       //观察者数量
        public int onlineClientCount;                   //在线客户端数量
        public String operatorClientId;               //操作者ClientID

        @Override
        public String toString() {
            return "ObserverStatus{" +
                    "observerAnnotateEnable=" + observerAnnotateEnable +
                    ", observerCount=" + observerCount +
                    ", observerLocked=" + observerLocked +
                    ", onlineClientCount=" + onlineClientCount +
                    ", operatorClientId='" + operatorClientId + '\'' +
                    '}';
        }
    }

    public static class RecordStatus {
        public int recording;
        public String scheduleRecordStartTime;
        public String scheduleRecordEndTime;
        public long startTimestamp;//定时录制开始时间。
        public long endstartTimestamp;//定时录制结束时间
        public int startCountDown;//定时录制开始倒计时
        public int endCountDown;//定时录制结束倒计时。
        public int lastRecordError;
        public long timeRecording;
        public long timeRemaining;
        /**
         * Uses the RECORD_STATE_* values declared below, which run from 0 to 4.
         */
        public int recordState;

        public static final int RECORD_STATE_STOPPED = 0;             //!\brief 未进行录制(非定时录制状态、非录制状态(在该状态下，可以查看改)。
        public static final int RECORD_STATE_RECORDING = 1;
        public static final int RECORD_STATE_SCHEDULED_REOCRDING = 2;        //!\brief 定时录制状态
        public static final int RECORD_STATE_WAITTING = 3;
        public static final int RECORD_STATE_PASSED = 4;                 //过期状态
    }

    // 主动同虚拟设备完成关联、建立链接后获取虚拟设备的信息
    public static class ResponseGetDeviceStatus extends ResponseHeader {
        /**
         * Holds the device snapshot fetched after connecting. Every getter reads the nested info
         * object, and most also reach into info.sceneStatus.
         */
        ResponseInfo info;

        public int getCurrentSceneID() {
            // Both info and sceneStatus pass through Assertions.checkNotNull before the id is
            // read, so a missing section is reported at this point rather than as a bare null
            // dereference.
            Assertions.checkNotNull(info);
            Assertions.checkNotNull(info.sceneStatus);
            return info.sceneStatus.currentID;
        }

        public int getOSDId() {
            Assertions.checkNotNull(info);
            return info.osdId;
        }

        public ResponseInfo.SceneStatus getSceneStatus() {
            Assertions.checkNotNull(info);
            return info.sceneStatus;
        }

        public ResponseInfo.WebBrowser getWebBrowser() {
            Assertions.checkNotNull(info);
            return info.webBrowser;
        }


        public ResponseInfo.PdfConfig getPdfConfig() {
            Assertions.checkNotNull(info);
            return info.pdfConfig;
        }


        public String getFirmwareVersion() {
            Assertions.checkNotNull(info);
            return info.firmwareVersion;
        }

        public ObserverStatus getObserverStatus() {
            // From here on, several getters read info without the Assertions check. A response
            // with no info object throws NullPointerException from them, and the is* flag getters
            // also need sceneStatus to be present.
            return info.observerStatus;
        }

        public int getEncodeMode() {
            return info.encodeMode;
        }

        public boolean isSceneEditing() {
            // The device sends these flags as ints, and only the value 1 counts as true. Both 0
            // and an absent field, which Java leaves at 0, give false.
            return info.sceneStatus.editing == 1;
        }

        public boolean isSceneCropping() {
            return info.sceneStatus.cropping == 1;
        }

        public boolean isVideoRangeSetting() {
            return info.sceneStatus.videoRangeSetting == 1;
        }

        public boolean isFrozen() {
            return info.sceneStatus.isFrozen == 1;
        }

        public boolean isNoteEditing() {
            return info.sceneStatus.noteEditing == 1;
        }

        public int getSceneCroppingLayerId() {
            // Returns the stored id whether or not isSceneCropping() is true. Callers should check
            // the cropping flag first.
            return info.sceneStatus.croppingLayerId;
        }

        public int getLastSceneId() {
            return info.sceneStatus.lastSceneId;
        }

        public int getLastNoteId() {
            return info.sceneStatus.lastNoteId;
        }

        public int getDefaultNoteBgId() {
            return info.sceneStatus.defaultNoteBgId;
        }

        public List<ResponseInfo.SrtStatus> getSrtStatus() {
            Assertions.checkNotNull(info);
            return info.srtStatus;
        }

        public ResponseInfo.MusicStatus getMusicStatus() {
            Assertions.checkNotNull(info);
            return info.musicStatus;
        }

        public AnnotationProtocol.AnnotationStatus getAnnotationStatus() {
            Assertions.checkNotNull(info);
            return info.annotationStatus;
        }

        public RecordStatus getRecordStatus() {
            return info.recordStatus;
        }

        public int getFTBEnable() {
            return info.ftbEnable;
        }

        public int getWorkingStatus() {
            return info.deviceWorkingStatus;
        }

        @Override
        public String toString() {
            int i;
            StringBuilder stringBuilder = new StringBuilder("CurrentSceneID=");
            // Goes through getCurrentSceneID, so the same presence checks apply. After that,
            // srtStatus, musicStatus and annotationStatus must all be non-null or the summary
            // throws.
            stringBuilder.append(getCurrentSceneID());


            stringBuilder.append(" srtStatus:").append('\n');
            List<ResponseInfo.SrtStatus> srtStatusList = getSrtStatus();

            // Writes one line per SRT stream, then one line for music status. The Number fields
            // print through their own toString.
            for (i = 0; i < srtStatusList.size(); i++) {
                ResponseInfo.SrtStatus srtStatus = srtStatusList.get(i);
                stringBuilder.append(" srdId:" + srtStatus.srtId
                        + " stoped:" + srtStatus.stoped
                        + " port:" + srtStatus.port).append('\n');

            }
            stringBuilder.append("MusicStatus:")
                    .append(" currentMusicId=").append(getMusicStatus().currentMusicId)
                    .append(" progress=").append(getMusicStatus().progress)
                    .append(" status=").append(getMusicStatus().status)
                    .append(" duration=").append(getMusicStatus().duration)
                    .append(" policy=").append(getMusicStatus().policy)
                    .append('\n');

            stringBuilder.append(getAnnotationStatus().toString());

            return stringBuilder.toString();
        }

        public static class ResponseInfo {
            /**
             * Fields are private, but Java lets the enclosing ResponseGetDeviceStatus read them,
             * which is how its getters reach them.
             */
            private ObserverStatus observerStatus;
            private int deviceWorkingStatus;
            private String hardwareVersion;// 硬件版本
            private String serialNumber;// 序列号
            private String deviceName;// 设备名称
            private int encodeMode;
            private String firmwareVersion;// 固件版本
            public AnnotationProtocol.AnnotationStatus annotationStatus;
            private WebBrowser webBrowser;
            private RecordStatus recordStatus;
            private MusicStatus musicStatus;
            private PdfConfig pdfConfig;
            ArrayList<SrtStatus> srtStatus;
            SceneStatus sceneStatus;
            private int ftbEnable;
            public int osdId;                                      // 当前OSD Id

            public static class MusicStatus {
                /**
                 * These are declared as Number rather than int, so callers must convert with
                 * intValue() or longValue() before doing arithmetic.
                 */
                public Number currentMusicId;
                public Number progress;
                public Number status;
                public Number duration;
                public Number policy;
            }

            public static class PdfConfig {
                public int sceneId;
                public int layerId;
                public int pdfPosition;
                public int pdfScale;
                public int pdfScrollLocation;
                public int sourceTotalPageNumber;
                public int pdfScaleMode;
            }

            public static class WebBrowser {
                public int currentScale;
                public int canGoBack;
                public int canGoForward;
            }

            /**
             * The stoped field is an int flag. Its name is used as it stands because it matches
             * the field key.
             */
            public static class SrtStatus {
                public int srtId;
                public int stoped;
                public int port;
            }

            public static class SceneStatus {
                public int currentID;
                public int editing;
                public int cropping;
                public int croppingLayerId;
                public int defaultNoteBgId;
                public int lastSceneId;
                public int lastNoteId;
                public int noteEditing;
                public int isFrozen;

                public int sceneOfButton1;// 内置的快捷键场景配置
                public int sceneOfButton2;// 注意：按键1，2是配置出去自定义的按键，负责讲台的内置场景。
                public int sceneOfButton3;// 按键3到5，是选源快捷键。
                public int sceneOfButton4;
                public int sceneOfButton5;

                public int videoRangeSetting;//视频调节 状态
                public int videoRangeSettingLayerId;// 视频调节对应图层id

                /**
                 * The sceneOfButton fields and the video-range fields are filled from the same
                 * sceneStatus object. Only the video-range pair has getters.
                 */
                public int getVideoRangeSetting() {
                    return videoRangeSetting;
                }

                public int getVideoRangeSettingLayerId() {
                    return videoRangeSettingLayerId;
                }

            }
        }
    }

    // 网络请求(向服务端请求开启SRT)
    public static class ResponseGetSrtStream extends ResponseHeader {
        /**
         * Package-private, and reached only through getPort. getPort throws NullPointerException
         * when the reply carried no info.
         */
        ResponseInfo info;

        public int getPort() {
            return info.port;
        }

        public static class ResponseInfo {
            private int port;
        }
    }

    // 请求I帧
    public static class RequestForceIFrame {
        /**
         * Uses the SRT_ID_* values 0 to 4 declared above.
         */
        public int srtId;// SRT流标识符
    }

    public static class ResponseResourceThumb extends ResponseHeader {
        /**
         * getData and getStatus dereference both info and info.thumbnail, so both must be present.
         * getSourceId and getPdfPosition only need info.
         */
        public ResponseInfo info;

        public String getData() {
            return info.thumbnail.data;
        }
        public int getStatus() {
            return info.thumbnail.status;
        }

        public int getSourceId() {
            return info.sourceId;
        }

        public int getPdfPosition() {
            return info.pdfPosition;
        }

        public String getKey() {
            // Builds a cache key from the device serial number, the word "source", the source id
            // and a fixed "-0". For example, source 12 gives the serial followed by "source12-0".
            return MainManager.getInstance().getDeviceInfoManager().getDeviceSN() + "source" + info.sourceId + "-" + 0;
        }

        public String getCoverKey() {
            // Uses the same pattern as getKey with "cover" in place of "source", so the cover and
            // source thumbnails of one id never share a key.
            return MainManager.getInstance().getDeviceInfoManager().getDeviceSN() + "cover" + info.sourceId + "-" + 0;
        }

        @Override
        public String toString() {
            // Appends the whole thumbnail data string, so the log line grows with the image
            // payload.
            return "result=" + result + " message=" + message + " sourceId=" + info.sourceId + "" +
                    " encoding=" + info.thumbnail.encoding + " data=" + getData();
        }

        public static class ResponseInfo {
            public int sourceId;
            public int pdfPosition;
            public Thumbnail thumbnail;
            public int showId;
        }

        public static class Thumbnail {
            public String data;
            public String encoding;
            public int status;
        }

    }

    /**
     * 请求获取
     */
    public static class RequestWebHomeThumb {
        /**
         * The homePage int selects which web thumbnail is asked for. Only sourceId identifies the
         * page.
         */
        public int sourceId;
        public int homePage;
    }

    public static class RequestPdfThumb {
        public int sourceId;
        /**
         * The unit is 0.01%, so 5000 asks for the frame at half of the media length.
         */
        public int mediaProgress;// 单位：0.01%
        public int pdfPosition;
        public int showId;// PDF的文件的id。
    }

    /**
     * Carries the same fields as RequestPdfThumb but without showId.
     */
    public static class RequestResourceThumb {
        public int sourceId;
        public int mediaProgress;// 单位：0.01%
        public int pdfPosition;
    }


    public static class NotifyVideoStatus {
        public int sourceId;// 关联的 sourceId
        public int sourceDuration;// 时长，单位：毫秒ms
        /**
         * The unit is 0.01%, so a progress of 2500 with a sourceDuration of 60000 ms is the 15000
         * ms point.
         */
        public int progress;// 进度百分率，单位：0.01%
        public int playStatus;
        public int layerId;
        public long videoRangeStart;
        public long videoRangeEnd;
    }

    @Data
    public static class RequestVideoPolicy {
        public int sceneId;

        public int layerId;

        public int sourceId;

        public int videoPolicy;

        public int videoPolicyIn;

        public int videoPolicyOut;

        public int videoPolicyNextScene;
    }

    // 设置视频播放起止范围
    @Data
    public static class RequestSetVideoPlayRange {
        public int sceneId, layerId;
        public int sourceId;// 关联的 sourceId
        public long videoRangeStart;
        public long videoRangeEnd;

    }



    public static class ResponseVideoPolicy extends ResponseHeader {
    }

    public static class RequestSeekVideo {
        public int layerId;// 目前暂无用，传0
        public int sourceId;// 目前暂无用，传0
        /**
         * For example, 10000 seeks to the end and 2500 to a quarter of the way through.
         */
        public int progress;// 单位：0.01%，范围：0~10000
    }

    public static class RequestSetVideoState {
        public int layerId;// 目前暂无用，传0
        public int sourceId;// 目前暂无用，传0
        public int status;// 视频/音频的状态，VideoPlayStatus::type_enum
    }

    public static class RequestVolumeUpdate {
        /**
         * The scene, layer and audio type together pick the channel. volume carries the new level.
         */
        public int sceneId;
        public int layerId;
        public int audioType;
        public int muted;//本地不用
        public int volume;
    }

    public static class ResponseCopyScene extends ResponseHeader {
        public ResponseInfo info;

        /**
         * Inherits every SceneInfo field, so the copied scene arrives already parsed as a full
         * scene model.
         */
        public static class ResponseInfo extends SceneProtocol.SceneInfo {
        }
    }

    public static class RequestCopyScene {
        public int sceneId;
        public int sceneType;
        /**
         * The sceneType and name apply to the new copy. sceneId picks the scene to copy.
         */
        public String name;
    }

    public static class RequestFTB {
        public int ftbEnable;
    }

    public static class NotifyDeviceControlChanged {
        public NotifyInfo info;
        public int type;

        public static class NotifyInfo {
            /**
             * SerializedName maps the hyphenated JSON key "control-port" onto this field, because
             * a Java identifier cannot contain a hyphen.
             */
            @SerializedName("control-port")
            public int port;
        }
    }

    public static class NotifyDeviceVolumeSetting {
        /**
         * One AudioInfo per channel, in the same shape as the audio lists in scene responses.
         */
        public AudioInfo[] info;
        public int type;
    }

    public static class NotifyDeviceFTB {
        public NotifyInfo info;
        public int type;

        public static class NotifyInfo {
            public int ftbEnable;
        }
    }

    public static class NotifyDeviceLastScene {
        public NotifyInfo info;
        public int type;

        public static class NotifyInfo {
            public int lastSceneId;
            /**
             * The companion constant above notes that lastNoteId defaults to 0.
             */
            public int lastNoteId;
        }
    }

    //关闭编辑
    public static class RequestExitSceneEdit {
        public int sceneId;// 场景Id
        /**
         * Any other value, including the default 0, does not mean apply.
         */
        public int apply;// 1 : 应用
    }

    public static class NotifySceneListChanged {
        public NotifyInfo info;
        public int type;

        public static class NotifyInfo {
            /**
             * Carries the whole scene and audio lists rather than a difference, so receivers can
             * replace their copies outright.
             */
            public List<SceneInfo> sceneList;
            public List<AudioInfo> audioList;
        }
    }

    public static class NotifySourceListChanged {
        public NotifyInfo info;
        public int type;

        public static class NotifyInfo {
            /**
             * A type field appears at both the outer and the info level. They are separate values.
             */
            public int type;
        }
    }

    public static class NotifyDeviceDefaultNoteBgChanged {
        public NotifyInfo info;
        public int type;

        public static class NotifyInfo {
            /**
             * showId scopes the default note background id.
             */
            public int defaultNoteBgId;
            public int showId;
        }
    }

    public static class NotifySourceRemoved {
        public NotifyInfo info;
        public int type;

        public static class NotifyInfo {
            /**
             * Holds the id of the removed source only.
             */
            public int id;
        }
    }

    public static class NotifyFramePts {
        /**
         * currentTimeMs is a long in milliseconds paired with the scene id it belongs to.
         */
        public int currentID;
        public long currentTimeMs;
    }


    // 新增场景
    public static class RequsetAddScene {
        public int sourceId;
        /**
         * The type here is a String, while SceneInfo stores its scene type as an int.
         */
        public String type;
        public String name;
        public int template;
    }

    public static class ResponseScene {
        /**
         * Does not extend ResponseHeader. Its message is an int and its result a String, the
         * reverse of the header's field types, and all three fields are package-private.
         */
        int message;
        String result;
        int sceneId;
    }

    // 删除场景
    public static class RequestRemoveScene {
        public int sceneId;
        public int showId;
    }

    // 删除多个场景
    public static class RequestRemoveScenes {
        /**
         * Several scene ids travel in one String, and the format is set by whoever fills it.
         */
        public String sceneIds;
        public int showId;
    }

    // 选中景场景
    public static class RequestSwitchScene {
        public int id;
    }

    public static class RequestGetSceneList {
        /**
         * Paging parameters go with a String type filter.
         */
        public int pageIndex;
        public int pageSize;
        public String type;
    }

    public static class ResponseGetSceneList extends ResponseHeader {
        /**
         * Package-private, so outside code reaches the scene and audio lists only through the
         * getters. The getters return the lists themselves, not copies.
         */
        ResponseInfo info;

        public List<SceneInfo> getSceneList() {
            return info.sceneList;
        }

        public List<AudioInfo> getOutputAudioList() {
            return info.audioList;
        }

        @Override
        public String toString() {
            StringBuilder stringBuilder = new StringBuilder();
            // Labels each scene with indexOf, which uses identity because SceneInfo does not
            // override equals(Object). The label is therefore its position in the list. audioList
            // prints only its size, and 0 when it is null.
            for (SceneInfo sceneInfo : info.sceneList) {
                stringBuilder.append("scene").append(info.sceneList.indexOf(sceneInfo)).append(": ")
                        .append(sceneInfo.toString()).append('\n');
            }
            stringBuilder.append("audioList: ").append(info.audioList == null ? 0 : info.audioList.size())
                    .append('\n');
            return stringBuilder.toString();
        }

        public static class ResponseInfo {
            private List<AudioInfo> audioList;
            private String message;
            private int pageIndex;
            private int result;
            private List<SceneInfo> sceneList;
            private int totalCount;
        }
    }

    // 重命名场景
    public static class RequestRenameScene {
        public int sceneId;
        public String name;
        public int showId;
    }

    public static class RequestChangePosition {
        public int sceneId;
        public int position;
    }

    public static class NotifyRecording {
        /**
         * Carries a subset of the RecordStatus fields, with the same names and types.
         */
        public int recording;
        public long timeRecording;
        public long timeRemaining;
        public int lastRecordError;
    }

    public static class NotifySceneCurrentChanged {
        public int currentID;
    }

    // 修改场景，用于增加图层。
    public static class RequestUpdateCreateScene {
        /**
         * Its info is an empty SceneInfo built up front, so callers can fill it through the
         * SceneInfo setters without a null check.
         */
        public int sceneId;
        public int editType;
        public int layerId;

        public RequestInfo info = new RequestInfo();

        public static class RequestInfo extends SceneInfo {
        }
    }

    // 修改场景
    public static class RequestSceneEdit {
        public int sceneId;// 场景Id
        public int editType;
        public int layerId;
        /**
         * This RequestInfo is not a SceneInfo. It carries only the parts an edit sends, and its
         * name field is an int.
         */
        public RequestInfo info = new RequestInfo();

        public static class RequestInfo {
            public List<LayerInfo> layerList;// 图层列表
            public DividerInfo dividerLine;// 分割线
            public int template;// 样式
            public int name;

            public int sceneGfxId;
        }
    }

    // 修改视频图层，配置云台
    public static class RequestPtzInfo {
        /**
         * The no-argument form leaves info null. The other form stores the given bean as is,
         * without cloning.
         */
        public int sceneId;

        public int layerId;

        public int editType;

        public PtzBean info;

        public RequestPtzInfo(PtzBean info) {
            this.info = info;
        }

        public RequestPtzInfo() {
        }
    }
    // 修改场景,仅用于调整场景窗口，源窗口，裁剪窗口以及增加或移除图层
    public static class RequestLayerEdit {
        /**
         * Used for window, source-window and crop edits, and for adding or removing layers.
         */
        public int sceneId;
        public int editType;
        public int layerId;

        public RequestInfo info;

        public RequestLayerEdit(LayerInfo info) {
            // Wraps the layer through the LayerInfo copy constructor, so the request holds a deep
            // copy. The given layer must have non-null window, srcWindow, cropWindow and frame.
            this.info = new RequestInfo(info);
        }

        public static class RequestInfo extends LayerInfo {
            public RequestInfo(LayerInfo info) {
                super(info);
            }
        }
    }

    // 重置编辑
    public static class RequestResetEditScene {
        public int sceneId;// 场景Id
    }

    public static class ResponseEditScene extends ResponseHeader {
        /**
         * A layer edit replies with the single affected layer, not the whole scene.
         */
        public LayerInfo info;
    }

    public static class ResponseGetEditScene extends ResponseHeader {
        /**
         * Returns the whole scene being edited, for comparing with a local copy through
         * SceneInfo.equals.
         */
        public SceneInfo info;
    }

    // 获取编辑场景
    public static class RequestGetEditScene {
    }

    // 退出图层编辑
    public static class RequestExitLayerCrop {
        public int sceneId;
        public int layerId;
    }

    // 进入图层编辑
    public static class RequestEnterLayerCrop {
        public int sceneId;
        public int layerId;
    }

    // 进入场景编辑
    public static class RequestEnterSceneEdit {
        public int sceneId;// 场景ID。
        public int template;// 样式
    }

    // 网络请求回复的基类
    public static class ResponseHeader {
        /**
         * The status field is separate from result. Only result decides isSuccess.
         */
        public int status;
        public int result;   // 0 Success, 1 error or state disabled
        public String message;

        public boolean isSuccess() {
            // Any nonzero result, not only 1, makes this return false.
            return result == 0;
        }
    }

    /**
     * Layer types run from 0 to 5.
     */
    public static final int LAYER_TYPE_DEFAULT = 0;// 图层源
    public static final int LAYER_TYPE_IMAGE = 1;// 图片
    public static final int LAYER_TYPE_VIDEO = 2;// 视频
    public static final int LAYER_TYPE_COMPUTER = 3;// 计算机
    public static final int LAYER_TYPE_HDMI_CAMERA = 4;// HDMI高拍仪
    public static final int LAYER_TYPE_USB_CAMERA = 5;// USB高拍仪

    /**
     * These values match the flip field comment on LayerInfo: 0 keeps the image, 1 flips left to
     * right and 2 flips top to bottom.
     */
    public static final int LAYER_FLIP_TYPE_DEFAULT = 0;// 不翻转
    public static final int LAYER_FLIP_TYPE_HORIZONTAL = 1;
    public static final int LAYER_FLIP_TYPE_VERTICAL = 2;

    public static class SceneInfo {
        /**
         * These fields are private and mapped by name from the device's scene JSON. Several
         * getters fill a missing divider or GFX info with a default when read.
         */
        private int id;// 场景Id
        private String name;// 场景名称
        private int type;// 场景类型。
        private int template;// 模板样式

        private List<LayerInfo> layerList;// 图层列表
        private DividerInfo dividerLine;// 分割线
        private LayerInfo bgLayer;// 背景图层
        private List<AudioInfo> audioList;
        private SceneGfxInfo sceneGfxInfo;

        /**
         * Neither copyFrom nor equals touches this field, so it must be set again on copies.
         */
        private long videoDuration;//视频最长短为最大值的场景对应的视频输入源 时长

        public void setVideoDuration(long videoDuration) {
            this.videoDuration = videoDuration;
        }


        public long getVideoDuration() {
            return videoDuration;
        }

        public SceneInfo() {
        }

        @Override
        public String toString() {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("SceneInfo id=" + id + " name=" + name + " type=" + type
                    + " SceneGfxInfo=" + sceneGfxInfo + " template" + template).append('\n');
            // ArrayUtils.isEmpty skips the layer loop when the list is null or empty. A null
            // audioList prints the text "audioList null" instead of audio lines.
            if (!ArrayUtils.isEmpty(layerList))
                for (int i = 0; i < layerList.size(); i++) {
                    LayerInfo layerInfo = layerList.get(i);
                    stringBuilder.append("layer").append(layerList.indexOf(layerInfo)).append(": ").append(layerInfo.toString())
                            .append('\n');
                }
            if (audioList != null)
                for (int j = 0; j < audioList.size(); j++) {
                    stringBuilder
                            .append("audioType:").append(audioList.get(j).type).append('\n');
                }
            else {
                stringBuilder
                        .append("audioList null");
            }

            return stringBuilder.toString();
        }

        /**
         * Takes a SceneInfo parameter, so it overloads equals(Object) rather than replacing it.
         * The caller's static type picks which one runs. It needs cmpdata non-null and this
         * scene's name and dividerLine non-null.
         */
        public boolean equals(SceneInfo cmpdata) {
            if (id == cmpdata.id && name.equals(cmpdata.name) && type == cmpdata.type
                    && template == cmpdata.template
                    && dividerLine.equals(cmpdata.dividerLine)) {
                // The background layer is checked only when this scene has one. If this bgLayer is
                // null, any bgLayer on cmpdata is ignored, so a scene without a background still
                // matches one that has a background.
                if (bgLayer != null && !bgLayer.equals(cmpdata.bgLayer))
                    return false;

                if (equalsLayerList(cmpdata) && equalsGfxInfo(cmpdata))
                    return true;
                return false;
            } else {
                return false;
            }
        }

        /**
         * Two scenes without GFX info count as equal here. If only one has it they differ, and
         * otherwise only sceneGfxId is compared.
         */
        private boolean equalsGfxInfo(SceneInfo cmpdata) {
            if (cmpdata == null)
                return false;
            if (sceneGfxInfo == null && cmpdata.sceneGfxInfo == null)
                return true;
            if (sceneGfxInfo == null || cmpdata.sceneGfxInfo == null) {
                return false;
            }
            return sceneGfxInfo.sceneGfxId == cmpdata.sceneGfxInfo.sceneGfxId;
        }

        /**
         * Compares the two layer lists pair by pair in order. A null list on either side, even on
         * both, makes them unequal, and so does a different size. Any pair that fails
         * LayerInfo.equals ends the check with false.
         */
        public boolean equalsLayerList(SceneInfo cmpdata) {
            if (layerList == null || cmpdata.layerList == null) {
                return false;

            }

            if (layerList.size() != cmpdata.layerList.size()) {
                return false;
            }

            for (int i = 0; i < layerList.size(); i++) {
                LayerInfo layerInfo = layerList.get(i);
                LayerInfo otherLayerInfo = cmpdata.layerList.get(i);
                if (otherLayerInfo == null)
                    return false;

                if (!layerInfo.equals(otherLayerInfo)) {
                    return false;
                }
            }

            return true;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * A scene counts as named when its id is 0, when its type is ONSITE or COMPUTER, or when
         * TextUtils finds a non-empty name. Only other scene types with a null or empty name
         * return false.
         */
        public boolean hasName() {
            return id == 0 || type == SCENE_TYPE_ONSITE || type == SCENE_TYPE_COMPUTER || !TextUtils.isEmpty(name);
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        public void setTemplate(int template) {
            this.template = template;
        }

        public int getTemplate() {
            return template;
        }

        public DividerInfo getDividerLine() {
            // Creates and stores a default divider on first read, so this getter never returns
            // null. A default divider has width 0, which hasDivider treats as no divider.
            if (dividerLine == null) {
                setDividerLine(new DividerInfo());
            }

            return dividerLine;
        }

        public void setDividerLine(DividerInfo dividerLine) {
            this.dividerLine = dividerLine;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public List<LayerInfo> getLayerList() {
            return layerList;
        }

        public void setLayerList(List<LayerInfo> layerList) {
            this.layerList = layerList;
        }

        public List<AudioInfo> getAudioList() {
            return audioList;
        }

        public void setAudioList(List<AudioInfo> audioList) {
            this.audioList = audioList;
        }

        public boolean hasDivider() {
            // Does not create a default. A null divider or one with width 0 both mean there is no
            // divider.
            return dividerLine != null && dividerLine.width != 0;
        }

        public void setSceneGfxInfo(int sceneGfxId) {
            // Fills a default SceneGfxInfo with id 0 on first use and then overwrites its id, so
            // this works even when the scene had no GFX section.
            if (sceneGfxInfo == null) {
                sceneGfxInfo = getDefaultSceneGfxInfo();
            }
            sceneGfxInfo.sceneGfxId = sceneGfxId;
        }

        public SceneGfxInfo getSceneGfxInfo() {
            // Stores a default with id 0 when the scene has none, so a later toString or equals
            // sees that default rather than null.
            if (sceneGfxInfo == null) {
                sceneGfxInfo = getDefaultSceneGfxInfo();
            }
            return sceneGfxInfo;
        }

        /**
         * Deep-copies the scene for editing. The divider, background layer, every layer and the
         * GFX info are new objects, so later edits leave the source unchanged. The id, audioList,
         * videoDuration and the current bgLayer are not copied from a source that has no
         * background. Each source layer must have non-null window, srcWindow, cropWindow and
         * frame.
         */
        public void copyFrom(SceneInfo sceneInfo) {
            name = sceneInfo.name;
            type = sceneInfo.type;
            template = sceneInfo.template;

            // A null source divider gives a default divider, with y1 set to 0, y2 to 1000000 and
            // width 0.
            dividerLine = new DividerInfo(sceneInfo.dividerLine);


            if (sceneInfo.bgLayer != null) {
                bgLayer = new LayerInfo(sceneInfo.bgLayer);
            }

            // When the source has no layers, the copy gets two default layers of 1920 by 1080 with
            // null windows. Code that later reads their windows must set them first.
            layerList = new ArrayList<>();

            if (sceneInfo.layerList != null) {
                for (int i = 0; i < sceneInfo.layerList.size(); i++) {
                    layerList.add(new LayerInfo(sceneInfo.layerList.get(i)));
                }
            } else {
                layerList.add(new LayerInfo());
                layerList.add(new LayerInfo());
            }

            if (sceneInfo.sceneGfxInfo == null) {
                sceneGfxInfo = getDefaultSceneGfxInfo();
            } else {
                sceneGfxInfo = new SceneGfxInfo(sceneInfo.sceneGfxInfo.sceneGfxId);
            }
        }

        /**
         * Copies only the name, type and template. Layers, the divider and GFX info stay as they
         * were.
         */
        public void shallowCopy(SceneInfo sceneInfo) {
            name = sceneInfo.name;
            type = sceneInfo.type;
            template = sceneInfo.template;
        }

        public LayerInfo getBgLayer() {
            return bgLayer;
        }

        public void setBgLayer(LayerInfo bgLayer) {
            this.bgLayer = bgLayer;
        }

        public SceneGfxInfo getDefaultSceneGfxInfo() {
            // Returns a new instance each time, so scenes never share a default object.
            return new SceneGfxInfo(0);
        }
    }

    public static class DividerInfo {
        /**
         * Holds the line between two halves of a scene. Coordinates use the same millionth units
         * as WindowInfo.
         */
        public DividerInfo() {
        }

        public int x1;
        public int y1 = 0;
        public int x2;
        /**
         * 1000000 is the full extent in millionth units, so a default line runs from top to
         * bottom.
         */
        public int y2 = 1000000;
        public int width;
        public long color;

        /**
         * A null source leaves the field defaults in place, giving an empty divider instead of a
         * NullPointerException.
         */
        public DividerInfo(DividerInfo dividerInfo) {
            if (dividerInfo != null) {
                x1 = dividerInfo.x1;
                y1 = dividerInfo.y1;
                x2 = dividerInfo.x2;
                y2 = dividerInfo.y2;
                width = dividerInfo.width;
                color = dividerInfo.color;
            }
        }

        /**
         * Only x1 and x2 are compared. Dividers that differ in y, width or colour still count as
         * equal, and a null argument throws.
         */
        public boolean equals(DividerInfo dividerInfo) {
            return x1 == dividerInfo.x1 && x2 == dividerInfo.x2;
        }

        public boolean contains(float x, float y, Rect top_frame) {
            // The hit band is the line width plus 40, divided by 1920. For example, width 0 gives
            // 40/1920, about 0.0208, and half of that, about 0.0104, is passed on. x1 becomes 0.5
            // when it is 500000. Only x is tested, and y and top_frame are not read.
            float width_f = (width + 2 * 20) / 1920f;

            LogUtils.d("getLayerType 2 x =" + x + " x1=" + x1 / 1000000f + " width_f=" + width_f);
            if (UIHelper.contains_f_unit(x, x1 / 1000000f, width_f / 2)) {//分割线优先
                return true;
            }

            return false;
        }
    }

    /**
     * Describes one layer as the device reports it. It holds the source identity and size, windows
     * in millionth units, playback and PDF or web view state, and an optional PTZ bean.
     */
    public static class LayerInfo {
        private int sourceHeight;
        private int sourceWidth;
        /**
         * The default 1000000 means fully opaque. getAlpha turns it into a float in the range up
         * to 1.
         */
        private long alpha = 1000000;//图层填入背景之后如果希望背景透过来，需要设置图层alpha值起作用,范围为1-1000000。
        private long sourceId;                      //!\brief Source ID only for media source,SimpleSrcId for simple source
        private long sourceDuration;            // 资源时长，单位：毫秒ms
        private int sourceType;                     //!\brief Source Type,see mvSourceType for standard source.
        private int contentMode;                    //!\brief 窗口内源的缩放模式 see mvContentMode
        private int videoPolicy;                    //!\brief Video policy, VIDEO_PLAY_POLICY* define media policies.
        private WindowInfo window;//!\brief  显示窗口,范围为1-1000000。相对于设计UI时的窗口
        private WindowInfo srcWindow;               //!\brief 窗口在源中的位置，窗口的大小换成比例对应到源。
        private int rotation;                       //!\brief 旋转角度
        private int flip;                           //!\brief 翻转   0默认不翻转 1左右 2上下
        private CropWindowInfo cropWindow;                    //!\brief 选源窗口
        private int givenBg;
        private long sourceColor;                      //!\brief The color of the pure color source
        private int pdfPosition;                    //!\brief 当前源为PDF，则 为PDF的位置
        private int sourceTotalPageNumber;          // PDF的总页数
        private int pdfScaleValue;       //PDF缩放栏测量值。
        private FrameInfo frame;
        private int pdfScaleMode;
        private int webScaleValue;
        private int videoPolicyIn;
        private int videoPolicyNextScene;
        private int videoPolicyOut;
        private long videoRangeStart;//图层视频媒体播放入点 最好和 视频播放策略videoPolicy一起看
        private long videoRangeEnd;// 图层视频媒体播放的出点超出视频时长则播放不起来 需要校验
        private PtzBean ptzBean;

        public int getVideoPolicyIn() {
            return videoPolicyIn;
        }

        public void setVideoPolicyIn(int videoPolicyIn) {
            this.videoPolicyIn = videoPolicyIn;
        }

        public int getVideoPolicyNextScene() {
            return videoPolicyNextScene;
        }

        public void setVideoPolicyNextScene(int videoPolicyNextScene) {
            this.videoPolicyNextScene = videoPolicyNextScene;
        }

        public int getVideoPolicyOut() {
            return videoPolicyOut;
        }

        public void setVideoPolicyOut(int videoPolicyOut) {
            this.videoPolicyOut = videoPolicyOut;
        }

        public long getVideoRangeEnd() {
            return videoRangeEnd;
        }

        public void setVideoRangeEnd(long videoRangeEnd) {
            this.videoRangeEnd = videoRangeEnd;
        }

        public long getVideoRangeStart() {
            return videoRangeStart;
        }

        public void setVideoRangeStart(long videoRangeStart) {
            this.videoRangeStart = videoRangeStart;
        }

        /**
         * Defaults the source size to 1920 by 1080. The window fields stay null until they are
         * set.
         */
        public LayerInfo() {
            sourceHeight = 1080;
            sourceWidth = 1920;
        }

        /**
         * Deep copy. The window, srcWindow, cropWindow and frame are rebuilt through their copy
         * constructors, so all four must be non-null on the source or this throws.
         */
        public LayerInfo(LayerInfo layerInfo) {
            sourceId = layerInfo.sourceId;
            sourceDuration = layerInfo.sourceDuration;
            sourceType = layerInfo.sourceType;
            sourceHeight = layerInfo.sourceHeight;
            sourceWidth = layerInfo.sourceWidth;

            window = new WindowInfo(layerInfo.window);
            srcWindow = new WindowInfo(layerInfo.srcWindow);
            cropWindow = new CropWindowInfo(layerInfo.cropWindow);
            frame = new FrameInfo(layerInfo.frame);

            contentMode = layerInfo.contentMode;
            videoPolicy = layerInfo.videoPolicy;
            rotation = layerInfo.rotation;
            flip = layerInfo.flip;
            givenBg = layerInfo.givenBg;
            alpha = layerInfo.alpha;
            sourceColor = layerInfo.sourceColor;
            pdfPosition = layerInfo.pdfPosition;
            sourceTotalPageNumber = layerInfo.sourceTotalPageNumber;
            pdfScaleValue = layerInfo.pdfScaleValue;
            pdfScaleMode = layerInfo.pdfScaleMode;
            webScaleValue = layerInfo.webScaleValue;

            videoPolicyIn = layerInfo.videoPolicyIn;
            videoPolicyNextScene = layerInfo.videoPolicyNextScene;
            videoPolicyOut = layerInfo.videoPolicyOut;
            videoRangeStart = layerInfo.videoRangeStart;
            videoRangeEnd = layerInfo.videoRangeEnd;
            // The PTZ bean is cloned so edits to the copy stay separate. A missing bean is
            // replaced by the default from SceneInfoHelper, so copies always carry one.
            ptzBean = layerInfo.ptzBean == null ? SceneInfoHelper.getDefaultPtzBean() : layerInfo.ptzBean.clone();
        }


        /**
         * Copies the scalar fields only. The windows and frame stay as they were on this layer,
         * and the PTZ bean is shared by reference, so changing it through one layer changes it for
         * both.
         */
        public void shallowCopy(LayerInfo layerInfo) {
            sourceId = layerInfo.sourceId;
            sourceDuration = layerInfo.sourceDuration;
            sourceType = layerInfo.sourceType;
            sourceHeight = layerInfo.sourceHeight;
            sourceWidth = layerInfo.sourceWidth;
            contentMode = layerInfo.contentMode;
            videoPolicy = layerInfo.videoPolicy;
            rotation = layerInfo.rotation;
            flip = layerInfo.flip;
            givenBg = layerInfo.givenBg;
            alpha = layerInfo.alpha;
            sourceColor = layerInfo.sourceColor;
            pdfPosition = layerInfo.pdfPosition;

            sourceTotalPageNumber = layerInfo.sourceTotalPageNumber;
            pdfScaleValue = layerInfo.pdfScaleValue;
            pdfScaleMode = layerInfo.pdfScaleMode;
            webScaleValue = layerInfo.webScaleValue;

            videoPolicyIn = layerInfo.videoPolicyIn;
            videoPolicyNextScene = layerInfo.videoPolicyNextScene;
            videoPolicyOut = layerInfo.videoPolicyOut;
            videoRangeStart = layerInfo.videoRangeStart;
            videoRangeEnd = layerInfo.videoRangeEnd;
            ptzBean = layerInfo.ptzBean;
        }

        /**
         * Logs every call through LogUtils, then compares source identity and size, the three
         * windows, display modes, colour, pdfPosition, playback policies, range and PTZ bean.
         * Frame, page count and the PDF and web scale values are not compared. The windows must be
         * non-null on this layer.
         */
        public boolean equals(LayerInfo cmpdata) {
            LogUtils.d("LayerInfo equals pdfPosition=" + pdfPosition + " other=" + cmpdata.pdfPosition);
            return sourceId == cmpdata.sourceId
                    && sourceDuration == cmpdata.sourceDuration
                    && sourceType == cmpdata.sourceType
                    && sourceHeight == cmpdata.sourceHeight
                    && sourceWidth == cmpdata.sourceWidth
                    && window.equals(cmpdata.window)
                    && srcWindow.equals(cmpdata.srcWindow)
                    && cropWindow.equals(cmpdata.cropWindow)
                    && contentMode == cmpdata.contentMode
                    && videoPolicy == cmpdata.videoPolicy
                    && rotation == cmpdata.rotation
                    && flip == cmpdata.flip
                    && givenBg == cmpdata.givenBg
                    && alpha == cmpdata.alpha
                    && sourceColor == cmpdata.sourceColor
                    && pdfPosition == cmpdata.pdfPosition
                    && videoPolicyIn == cmpdata.videoPolicyIn
                    && videoPolicyOut == cmpdata.videoPolicyOut
                    && videoRangeEnd == cmpdata.videoRangeEnd
                    && videoRangeStart == cmpdata.videoRangeStart
                    && videoPolicyNextScene == cmpdata.videoPolicyNextScene
                    && equalPtzBean(ptzBean, cmpdata.ptzBean)
                    ;
        }

        /**
         * Both null counts as equal, and one null as different. Otherwise the fields are compared
         * one by one, starting with uuid.equals, so the first bean's uuid must be non-null.
         * cameraId is not part of the comparison.
         */
        private boolean equalPtzBean(PtzBean ptzBean1, PtzBean ptzBean2) {
            if (ptzBean1 == null && ptzBean2 == null) {
                return true;
            }

            if (ptzBean1 == null || ptzBean2 == null) {
                return false;
            }

            return ptzBean1.uuid.equals(ptzBean2.uuid)
                    && StringUtils.equals(ptzBean1.ptzIP, ptzBean2.ptzIP)
                    && ptzBean1.ptzPort == ptzBean2.ptzPort
                    && ptzBean1.ptzUdpMessageHeader == ptzBean2.ptzUdpMessageHeader
                    && ptzBean1.ptzInvertPan == ptzBean2.ptzInvertPan
                    && ptzBean1.ptzInvertTilt == ptzBean2.ptzInvertTilt
                    && ptzBean1.goPresetSwitchOn == ptzBean2.goPresetSwitchOn
                    && ptzBean1.presetIndex == ptzBean2.presetIndex
                    && ptzBean1.ptzUsing == ptzBean2.ptzUsing
                    ;
        }


        /**
         * sourceId is stored as a long but returned as an int cast, so values above
         * Integer.MAX_VALUE wrap. The setter only accepts an int.
         */
        public int getSourceId() {
            return (int) sourceId;
        }


        public void setSourceId(int sourceId) {
            this.sourceId = sourceId;
        }

        public WindowInfo getWindow() {
            return window;
        }

        public void setWindow(WindowInfo window) {
            this.window = window;
        }

        public FrameInfo getFrame() {
            return frame;
        }

        public void setFrame(FrameInfo frame) {
            this.frame = frame;
        }

        public int getContentMode() {
            return contentMode;
        }

        public void setContentMode(int contentMode) {
            this.contentMode = contentMode;
        }

        public int getSourceType() {
            return sourceType;
        }

        public void setSourceType(int sourceType) {
            this.sourceType = sourceType;
        }

        public long getSourceDuration() {
            return sourceDuration;
        }

        public void setSourceDuration(long sourceDuration) {
            this.sourceDuration = sourceDuration;
        }

        public int getVideoPolicy() {
            return videoPolicy;
        }

        public void setVideoPolicy(int videoPolicy) {
            this.videoPolicy = videoPolicy;
        }

        public WindowInfo getSrcWindow() {
            return srcWindow;
        }

        public void setSrcWindow(WindowInfo srcWindow) {
            this.srcWindow = srcWindow;
        }

        public int getRotation() {
            return rotation;
        }

        public void setRotation(int rotation) {
            this.rotation = rotation;
        }

        public int getFlip() {
            return flip;
        }

        public void setFlip(int flip) {
            this.flip = flip;
        }

        public int getSourceHeight() {
            return sourceHeight;
        }

        public void setSourceHeight(int sourceHeight) {
            this.sourceHeight = sourceHeight;
        }

        public int getSourceWidth() {
            return sourceWidth;
        }

        public void setSourceWidth(int sourceWidth) {
            this.sourceWidth = sourceWidth;
        }

        public CropWindowInfo getCropWindow() {
            return cropWindow;
        }

        public void setCropWindow(CropWindowInfo cropWindow) {
            this.cropWindow = cropWindow;
        }


        public int getGivenBg() {
            return givenBg;
        }

        public void setGivenBg(int givenBg) {
            this.givenBg = givenBg;
        }

        public float getAlpha() {
            // Scales the stored millionths to a float, so 1000000 gives 1.0 and 500000 gives 0.5.
            return alpha / 1000000f;
        }

        public PtzBean getPtzBean() {
            return ptzBean;
        }

        public void setPtzBean(PtzBean ptzBean) {
            this.ptzBean = ptzBean;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // Calls toString on window and srcWindow, so both must be set. pdfPosition is printed
            // twice.
            sb.append("sourceType=").append(sourceType)
                    .append(" sourceId=").append(this.sourceId)
                    .append(" sourceWidth=").append(this.sourceWidth)
                    .append(" sourceHeight=").append(this.sourceHeight)
                    .append(" rotation=").append(this.rotation)
                    .append(" pdfPosition=").append(this.pdfPosition)
                    .append(" window=").append(this.window.toString())
                    .append(" srcWindow=").append(this.srcWindow.toString())
                    .append(" pdfPosition=").append(this.pdfPosition)
                    .append(" pdfScaleValue=").append(this.pdfScaleValue)
                    .append(" pdfScaleMode=").append(this.pdfScaleMode)
                    .append(" webScaleValue=").append(this.webScaleValue)
                    .append(" videoPolicyIn=").append(this.videoPolicyIn)
                    .append(" videoPolicy=").append(this.videoPolicy)
                    .append(" videoPolicyNextScene=").append(this.videoPolicyNextScene)
                    .append(" videoPolicyOut=").append(this.videoPolicyOut)
                    .append(" videoRangeStart=").append(this.videoRangeStart)
                    .append(" videoRangeEnd=").append(this.videoRangeEnd)
                    .append(" ptzBean=").append(this.ptzBean)
            ;
            return sb.toString();
        }

        public long getSourceColor() {
            return sourceColor;
        }

        public void setSourceColor(long sourceColor) {
            this.sourceColor = sourceColor;
        }

        public int getPdfPosition() {
            return pdfPosition;
        }

        /**
         * Values of 100 and above are treated as hundreds: 300 gives 300/100 - 1 = 2 and 150 gives
         * 0. Values below 100, such as 7, are returned unchanged.
         */
        public int convertPdfPosition() {
            if (pdfPosition >= 100) {
                return pdfPosition / 100 - 1;
            } else {
                return pdfPosition;
            }
        }

        public void setPdfPosition(int position) {
            pdfPosition = position;
        }

        public int getSourceTotalPageNumber() {
            return sourceTotalPageNumber;
        }

        public void setSourceTotalPageNumber(int sourceTotalPageNumber) {
            this.sourceTotalPageNumber = sourceTotalPageNumber;
        }

        public int getPdfScaleMode() {
            return pdfScaleMode;
        }

        public int getPdfScaleValue() {
            return pdfScaleValue;
        }

        public int getWebScaleValue() {
            return webScaleValue;
        }
    }

    /**
     * Adds a type to the window rectangle. The typed equals overload also compares that type.
     */
    public static class CropWindowInfo extends WindowInfo {
        public CropWindowInfo() {
        }

        /**
         * The source must be non-null, because the super copy constructor and the type read both
         * dereference it.
         */
        public CropWindowInfo(CropWindowInfo cropWindow) {
            super(cropWindow);
            type = cropWindow.type;
        }

        private int type;

        public boolean equals(CropWindowInfo cropWindow) {
            return x == cropWindow.x
                    && y == cropWindow.y
                    && width == cropWindow.width
                    && height == cropWindow.height
                    && type == cropWindow.type;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }
    }

    /**
     * Holds a rectangle in fixed-point millionths. The getFloat* methods divide by 1000000, so x =
     * 250000 is 0.25 of the reference extent.
     */
    public static class WindowInfo {
        public int x;
        public int y;
        public int width;
        public int height;

        public WindowInfo() {

        }

        /**
         * The source must be non-null. All four ints are copied, so the new window is independent
         * of the old one.
         */
        public WindowInfo(WindowInfo window) {
            x = window.x;
            y = window.y;
            width = window.width;
            height = window.height;
        }

        /**
         * An overload that takes WindowInfo. A CropWindowInfo passed in is compared only on x, y,
         * width and height.
         */
        public boolean equals(WindowInfo window) {
            return x == window.x
                    && y == window.y
                    && width == window.width
                    && height == window.height;
        }

        public int getX() {
            return x;
        }

        public float getFloatX() {
            return x / 1000000f;
        }

        public void setX(int x) {
            this.x = x;
        }

        public int getY() {
            return y;
        }

        public float getFloatY() {
            return y / 1000000f;
        }

        public void setY(int y) {
            this.y = y;
        }

        public int getWidth() {
            return width;
        }

        public float getFloatWidth() {
            return width / 1000000f;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public float getFloatHeight() {
            return height / 1000000f;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public PointF getCenter() {
            // Works in raw millionth units. A window at x 250000 with width 500000 has its center
            // x at 500000.
            PointF pointF = new PointF();
            pointF.x = getX() + (getWidth() / 2f);
            pointF.y = getY() + (getHeight() / 2f);
            return pointF;
        }

        public PointF getFloatCenter() {
            // The same center in fractional units. The window above gives 0.25 + 0.5/2 = 0.5.
            PointF pointF = new PointF();
            pointF.x = getFloatX() + (getFloatWidth() / 2f);
            pointF.y = getFloatY() + (getFloatHeight() / 2f);
            return pointF;
        }

        public boolean contains(float x, float y) {
            // The test is strict on all four edges. With x 250000 and width 500000 the span is
            // 0.25 to 0.75, so 0.5 is inside while 0.25 and 0.75 are not. Pass coordinates as
            // fractions, not millionths.
            return x > getFloatX() && x < getFloatX() + getFloatWidth()
                    && y > getFloatY() && y < getFloatY() + getFloatHeight();
        }

        @Override
        public String toString() {
            return "window: x=" + x + " y=" + y + " width=" + width + " height=" + height;
        }
    }

    public static class FrameInfo {
        public int width;
        public long color;

        public FrameInfo() {
        }

        /**
         * The source must be non-null. Width and colour are copied.
         */
        public FrameInfo(FrameInfo frame) {
            this.width = frame.width;
            this.color = frame.color;
        }
    }


    /**
     * The argument is compared with command codes. Import (20000) and find (20001) map to
     * "sourceType", and every other value, including unknown ones, maps to "default".
     */
    public static String getSuitableBundleKey(int viewType) {
        switch (viewType) {
            case SceneProtocol.CMD_SCENE_REQUEST_IMPORT_SOURCE:
            case SceneProtocol.CMD_SCENE_REQUEST_FIND_SOURCE:
                return "sourceType";
            default:
                return "default";
        }
    }

    public static class RequestFindSource {
        public String md5;
        public long fileSize;
        public int sourceType;

    }

    /**
     * isFind and getSource both read info directly and throw NullPointerException when the reply
     * has none. find equal to 1 means an existing source was matched.
     */
    public static class ResponseFindSource extends ResponseHeader {

        ResponseInfo info;

        public boolean isFind() {
            return info.find == 1;
        }

        public ResourceProtocol.ResourceInfo getSource() {
            return info.source;
        }

        public static class ResponseInfo {
            int find;
            ResourceProtocol.ResourceInfo source;
        }
    }


    public static class RequestImportBgSource {
        public String fileName;
        public String md5;
    }


    public static class ToOperateRequest {

        public String clientId;
    }

    public static class ResponseImportBgSource extends ResponseHeader {
        /**
         * info is a ResourceInfo subclass, so getImportResource returns the parsed resource
         * itself, or null when it is absent.
         */
        ResponseInfo info;

        public ResourceProtocol.ResourceInfo getImportResource() {
            return info;
        }

        public static class ResponseInfo extends ResourceProtocol.ResourceInfo {
        }
    }

    public static class RequestImportSource {
        public String md5;
        public String fileName;
        public int sourceType;
    }

    public static class ResponseImportSource extends ResponseHeader {
        /**
         * The field is public, but its nested type is private. Outside code sees the value only as
         * ResourceProtocol.ResourceInfo through getResource.
         */
        public ResponseInfo info;

        public ResourceProtocol.ResourceInfo getResource() {
            return info;
        }

        private static class ResponseInfo extends ResourceProtocol.ResourceInfo {
        }
    }

    public static class ResponseImportMusic extends ResponseHeader {
        public ResponseInfo info;

        public ResourceProtocol.MusicInfo getResource() {
            return info;
        }

        private static class ResponseInfo extends ResourceProtocol.MusicInfo {
        }
    }

    public static class RequestGetServerSourceList {
    }

    public static class ResponseGetServerSourceList extends ResponseHeader {
    }


    public static class RequestNotePreloading {

        public String sceneIds;
    }

    public static class RequestStartRecord {

    }

    public static class RequestStopRecord {

    }

    public static class RequestScreenShot {
    }

    /**
     * Board modes run from 0 to 2.
     */
    public static final int BOARD_MODE_BLACK_BOARD_START = 0;// 启动黑板
    public static final int BOARD_MODE_WHITE_BOARD_START = 1;// 启动白板
    public static final int BOARD_MODE_TRANS_BOARD_START = 2;// 启动透明画板.

    //flag
    public static final int AUDIO_TYPE_OUTPUT_MASK = 0xFF;

    public static final int AUDIO_TYPE_OUTPUT_OUTPUT = 0x01;            //!\brief Audio output
    public static final int AUDIO_TYPE_OUTPUT_MONITOR = 0x02;           //!\brief Audio monitor
    public static final int AUDIO_TYPE_INPUT_MASK = 0xFF00;

    public static final int AUDIO_TYPE_INPUT_MIC = 0x0003;              //!\brief Mic Input
    public static final int AUDIO_TYPE_INPUT_BGM = 0x0004;              //!\brief Media source Input
    public static final int AUDIO_TYPE_INPUT_LINEIN = 0x0006;           //!\brief Line-In Input
    public static final int AUDIO_TYPE_INPUT_UAC = 0x0005;              //!\brief 面向视频会议 HDMIIN
    public static final int AUDIO_TYPE_INPUT_VIDEO = 0x0200;            //!\brief The audio bind to a video source
    public static final int AUDIO_TYPE_INPUT_COMPUTER = 0x0100;         //!\brief The audio bind to a computer source
    public static final int AUDIO_TYPE_INPUT_CAMERA_HDMI = 0x0300;      //!\brief The audio bind to a camera1 source
    public static final int AUDIO_TYPE_INPUT_CAMERA_USB = 0x0400;       //!\brief The audio bind to a camera2 source
    public static final int AUDIO_TYPE_INPUT_SCREEN_MIRRORING = 0x0600;      //!\brief The audio bind to a screen mirroring source
    public static final int AUDIO_TYPE_INPUT_WEB_BROWSER = 0x0700;     //!\brief The audio bind to a web browser source

    public static class ResponseSceneFrozen extends ResponseHeader {
        public ResponseInfo info;

        public static class ResponseInfo {
            /**
             * Reports the frozen state after the request, as an int.
             */
            public int currentSceneFrozen;
        }
    }

    public static class RequestSceneFrozen {
        public int sceneId;
    }


    public interface VideoPlayPolicy {
        /**
         * Stop, loop, switch scene, seek to start, switch to black and hidden are numbered 0 to 5.
         * They are the values carried in the videoPolicy fields.
         */
        public static final int VIDEO_PLAY_POLICY_STOP = 0;
        public static final int VIDEO_PLAY_POLICY_LOOP = 1;
        public static final int VIDEO_PLAY_POLICY_SWITCH_NEXT_SCENE = 2;
        public static final int VIDEO_PLAY_POLICY_SEEK_TO_START = 3;
        public static final int VIDEO_PLAY_POLICY_SWITCH_BLACK = 4;
        public static final int VIDEO_PLAY_HIDDEN = 5;
    }

    public interface VideoPolicyIn {
        /**
         * The in-policy values are 0 for auto and 1 for manual, carried in videoPolicyIn.
         */
        public static final int VIDEO_PLAY_POLICY_IN_AUTO = 0;
        public static final int VIDEO_PLAY_POLICY_IN_MANUAL = 1;
    }

    public interface VideoPolicyOut {
        /**
         * The out-policy values are 0 for keep and 1 for reset, carried in videoPolicyOut.
         */
        public static final int VIDEO_PLAY_POLICY_OUT_KEEP = 0;
        public static final int VIDEO_PLAY_POLICY_OUT_RESET = 1;
    }


    /**
     * A static, mutable class-wide list, so every user of SceneProtocol reads and replaces the
     * same instance. Nothing here initialises it, so it stays null until some caller assigns it.
     */
    public static List<NotifyVideoStatus> ResponseVideoStatus;

    /**
     * Holds one camera's control settings. Gson maps the fields by the names in SerializedName,
     * and the defaults shown apply when a key is absent.
     */
    public static class PtzBean implements Cloneable {

        @SerializedName(value = "ptzIP")
        private String ptzIP = "";

        @SerializedName(value = "cameraId")
        private int cameraId;

        @SerializedName(value = "ptzUsing")
        private boolean ptzUsing;//是否使用ptz

        @SerializedName(value = "ptzPort")
        private int ptzPort;

        @SerializedName(value = "uuid")
        protected String uuid;

        @SerializedName(value = "ptzUdpMessageHeader")
        private boolean ptzUdpMessageHeader;

        @SerializedName(value = "ptzInvertPan")
        private boolean ptzInvertPan;

        @SerializedName(value = "ptzInvertTilt")
        private boolean ptzInvertTilt;

        @SerializedName(value = "goPresetSwitchOn")
        private boolean goPresetSwitchOn;

        @SerializedName(value = "presetIndex")
        private int presetIndex = 1;

        public PtzBean() {
        }

        @Override
        public PtzBean clone() {
            try {
                return (PtzBean) super.clone();
            } catch (CloneNotSupportedException e) {
                return SceneInfoHelper.getDefaultPtzBean();
            }
        }

        public boolean isPtzUsing() {
            return ptzUsing;
        }

        public void setPtzUsing(boolean ptzUsing) {
            this.ptzUsing = ptzUsing;
        }

        public String getPtzIP() {
            return ptzIP;
        }

        public void setPtzIP(String ptzIP) {
            this.ptzIP = ptzIP;
        }

        public int getPtzPort() {
            return ptzPort;
        }

        public void setPtzPort(int ptzPort) {
            this.ptzPort = ptzPort;
        }

        public boolean isPtzUdpMessageHeader() {
            return ptzUdpMessageHeader;
        }

        public void setPtzUdpMessageHeader(boolean ptzUdpMessageHeader) {
            this.ptzUdpMessageHeader = ptzUdpMessageHeader;
        }

        public boolean isPtzInvertPan() {
            return ptzInvertPan;
        }

        public void setPtzInvertPan(boolean ptzInvertPan) {
            this.ptzInvertPan = ptzInvertPan;
        }

        public boolean isPtzInvertTilt() {
            return ptzInvertTilt;
        }

        public void setPtzInvertTilt(boolean ptzInvertTilt) {
            this.ptzInvertTilt = ptzInvertTilt;
        }

        public int getCameraId() {
            return cameraId;
        }

        public void setCameraId(int cameraId) {
            this.cameraId = cameraId;
        }

        public boolean isPresetSwitchOn() {
            return goPresetSwitchOn;
        }

        public void setPresetSwitchOn(boolean presetSwitchOn) {
            goPresetSwitchOn = presetSwitchOn;
        }


        public void setPresetIndex(int presetIndex) {
            this.presetIndex = presetIndex;
        }

        /**
         * Assigns a random UUID only when uuid is null or empty. Calling it again keeps the
         * existing id, so one bean keeps a single identity.
         */
        public void checkNonNullUuid() {
            if (TextUtils.isEmpty(uuid)) {
                uuid = UUID.randomUUID().toString();
            }
        }

        public int getPresetIndex() {
            return presetIndex;
        }

        private String composeIpPresetIndex(String ip, int presetIndex) {
            return ip + "_" + presetIndex;
        }

        public String getUuid() {
            return uuid;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }


        @Override
        public String toString() {
            // Prints every field, including ptzIP and the uuid.
            return "PtzBean{" +
                    "uuid='" + uuid + '\'' +
                    ", ptzUsing=" + ptzUsing +
                    ", ptzIP='" + ptzIP + '\'' +
                    ", ptzPort=" + ptzPort +
                    ", cameraId=" + cameraId +
                    ", ptzUdpMessageHeader=" + ptzUdpMessageHeader +
                    ", ptzInvertPan=" + ptzInvertPan +
                    ", ptzInvertTilt=" + ptzInvertTilt +
                    ", goPresetSwitchOn=" + goPresetSwitchOn +
                    ", presetIndex=" + presetIndex +
                    '}';
        }
    }
}
