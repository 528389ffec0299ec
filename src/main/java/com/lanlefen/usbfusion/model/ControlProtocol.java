/*
 * Defines the numeric vocabulary and parameter slots of a control message: a category code, a
 * message code within that category, and public fields that carry whichever arguments that message
 * needs. Message codes restart at 0 in every category, so a msg value means something only
 * together with the control category it was sent under. The nested CtrlResponse and
 * NotifyBoardMode types hold data flowing the other way, and CtrlResponse results use the
 * RESPONSE_RESULT constants. Nothing here checks values, so any int or char can be stored in any
 * field.
 */
package com.lanlefen.usbfusion.model;

public class ControlProtocol
{
    /**
     * Category codes 0 to 7 go in control, and the category decides which CONTROL_MSG group below
     * is used to read msg.
     */
    public static final int CONTROL_MESSAGE_SCENE = 0;
    public static final int CONTROL_MESSAGE_AUDIO = 1;
    public static final int CONTROL_MESSAGE_VIDEO = 2;
    public static final int CONTROL_MESSAGE_BGM = 3;
    public static final int CONTROL_MESSAGE_CAMERA = 4;
    public static final int CONTROL_MESSAGE_GESTURE = 5;
    public static final int CONTROL_MESSAGE_EDITOR = 6;
    public static final int CONTROL_MESSAGE_SRT = 7;

    public int control;

    /**
     * Read msg against the group of the current category: msg 0 is SWITCH_SCENE under category 0,
     * VIDEO_PLAY under category 2 and CAMERA_OPEN under category 4.
     */
    public int msg;
    public int sceneId;
    public static final int CONTROL_MSG_SCENE_SWITCH_SCENE = 0;

    /**
     * Page up and page down take 8 and 9 although they are declared before 1 to 7. Together with
     * 10 to 12, the scene group covers 0 to 12 with no value used twice, so a new scene code needs
     * 13 or higher.
     */
    public static final int CONTROL_MSG_SCENE_PAGE_UP = 8;
    public static final int CONTROL_MSG_SCENE_PAGE_DOWN = 9;

    public static final int CONTROL_MSG_SCENE_ENTER_BOARD = 1;
    public static final int CONTROL_MSG_SCENE_QUIT_BOARD = 2;
    public static final int CONTROL_MSG_SCENE_ENABLE_FTB = 3;
    public static final int CONTROL_MSG_SCENE_DISABLE_FTB = 4;

    public static final int CONTROL_MSG_SCENE_START_RECORD = 5;
    public static final int CONTROL_MSG_SCENE_STOP_RECORD = 6;
    public static final int CONTROL_MSG_SCENE_SNAPSHOT = 7;
    public static final int CONTROL_MSG_START_THUMB_STREAM = 10;
    public static final int CONTROL_MSG_STOP_THUMB_STREAM = 11;
    public static final int CONTROL_MSG_GET_PIC_THUMB = 12;

    /**
     * Board, play-mode, quality, compose and gravity codes are chars holding small numbers, not
     * digit characters: SCENE_BOARD_TYPE_BLACK is char value 1, so comparing a field with '1'
     * (value 49) would not match.
     */
    public static final char SCENE_BOARD_TYPE_WHITE = 0;
    public static final char SCENE_BOARD_TYPE_BLACK = 1;
    public static final char SCENE_BOARD_TYPE_TRANSPARENT = 2;
    public char boardType;

    public char sceneType;

    public static final char VIDEO_PLAY_MODE_NORMAL = 0;
    public static final char VIDEO_PLAY_MODE_LOOP = 1;
    public static final char VIDEO_PLAY_MODE_NEXT_SCENE = 2;
    //video
    public static final int CONTROL_MSG_VIDEO_PLAY = 0;
    public static final int CONTROL_MSG_VIDEO_PAUSE = 1;
    public static final int CONTROL_MSG_VIDEO_SEEK = 2;
    public static final int CONTROL_MSG_VIDEO_PLAY_MODE = 3;
    public char version; // control protocol version
    /**
     * Boxed Byte array, so each element can be null, and it cannot be passed where a byte[] is
     * expected without copying it element by element.
     */
    public Byte[] cover;

    public int videoId;
    public char playState;

    public char playMode;
    public int progress;

    //bgm
    public static final int CONTROL_MSG_BGM_SET_PLAY_STATE = 0;
    public static final char BGM_STATE_PAUSE = 0;
    public static final char BGM_STATE_PLAY = 1;
    public static final int CONTROL_MSG_BGM_SET_CURRENT = 1;
    public int musicId;

    public static final int CONTROL_MSG_BGM_PLAY_MODE = 2;
    public static final char BGM_PLAY_MODE_ORDER = 0;
    public static final char BGM_PLAY_MODE_RANDOM = 1;
    public static final char BGM_PLAY_MODE_SINGLE_LOOP = 2;
    public static final char BGM_PLAY_MODE_LIST_LOOP = 3;

    public static final int CONTROL_MSG_BGM_SEEK = 3;

    public static final int CONTROL_MSG_BGM_NEXT = 4;
    public static final int CONTROL_MSG_BGM_PREV = 5;

    //camera
    public static final int CONTROL_MSG_CAMERA_OPEN = 0;
    public static final int CONTROL_MSG_CAMERA_CLOSE = 1;
    public static final int CONTROL_MSG_CAMERA_ZOOM = 2;

    public int zoom;
    public static final int CONTROL_MSG_CAMERA_QUALITY = 3;
    public static final char CAMERA_QUALITY_SUPER = 0;
    public static final char CAMERA_QUALITY_HIGH = 1;
    public static final char CAMERA_QUALITY_NORMAL = 2;
    public char quality;

    public static final int CONTROL_MSG_CAMERA_FPS = 4;
    public int fps;

    public static final int CONTROL_MSG_CAMERA_FLIP = 5;
    public char flip;

    //gesture
    public static final int CONTROL_MSG_GESTURE_EVENT_PIP_SWITCH = 0;
    public static final int CONTROL_MSG_GESTURE_EVENT_DRAG_LAYER = 1;
    public static final int CONTROL_MSG_GESTURE_EVENT_DRAG_DIVIDER = 2;
    public static final int CONTROL_MSG_GESTURE_EVENT_SCALE = 3;
    public static final int CONTROL_MSG_GESTURE_REQUEST_SYNC = 4;

    public SceneProtocol.DividerInfo divider;

    public static final char EDITOR_COMPOSE_TYPE_PIP = 0;
    public static final char EDITOR_COMPOSE_TYPE_SBS = 1;
    public static final char EDITOR_COMPOSE_TYPE_SINGLE = 2;
    public char composeType;

    public static final char EDITOR_LAYOUT_GRAVITY_NORMAL = 0;
    public static final char EDITOR_LAYOUT_GRAVITY_CENTER = 1;
    public char layoutGravity;
    public int layerId;

    //encode
    public static final int PREVIEW_ENCODE_MODE_SD = 0;
    public static final int PREVIEW_ENCODE_MODE_HD = 1;
    public static final int PREVIEW_ENCODE_MODE_AUTO = 2;
    public static final int PREVIEW_ENCODE_MODE_CUSTOM = 3;

    public int scale;

    //control/editor
    public static final int CONTROL_MSG_EDITOR_START = 0;
    public static final int CONTROL_MSG_EDITOR_SAVE = 1;
    public static final int CONTROL_MSG_EDITOR_CANCEL = 2;
    public static final int CONTROL_MSG_EDITOR_FILL_TARGET = 3;
    public static final int CONTROL_MSG_EDITOR_SET_COMPOSE_TYPE = 4;
    public static final int CONTROL_MSG_EDITOR_SET_LAYOUT_GRAVITY = 5;
    public static final int CONTROL_MSG_EDITOR_SET_DIVIDER = 6;
    public static final int CONTROL_MSG_EDITOR_SET_SELECTED_LAYER = 7;

    public SceneProtocol.FrameInfo frame;

    public static final int CONTROL_MSG_SRT_OPEN_STREAM = 0;
    public static final int CONTROL_MSG_SRT_CLOSE_STREAM = 1;

    /**
     * Its fields have package access only, so code outside com.lanlefen.usbfusion.model cannot
     * read them directly. result is a char while the RESPONSE_RESULT codes are ints; the char
     * widens to int in a comparison, so result == RESPONSE_RESULT_SUCCESS holds for value 1.
     */
    public static class CtrlResponse {
        int msg_type;
        char result;
        int control_type;
        SceneProtocol.DividerInfo divider;
        SceneProtocol.WindowInfo window;
        int layer_id;
    }

    //back ctrl response
    public static final int RESPONSE_RESULT_ERROR = 0;
    public static final int RESPONSE_RESULT_SUCCESS = 1;
    public static final int RESPONSE_RESULT_GESTURE_SYNC_LAYER = 2;
    public static final int RESPONSE_RESULT_GESTURE_SYNC_DIVIDER = 3;

    /**
     * Holds one board mode int behind accessors, and a new instance reports 0 until setBoardMode
     * is called.
     */
    public static class NotifyBoardMode{
        private int boardMode;

        public int getBoardMode() {
            return boardMode;
        }

        public void setBoardMode(int boardMode) {
            this.boardMode = boardMode;
        }
    }
}
