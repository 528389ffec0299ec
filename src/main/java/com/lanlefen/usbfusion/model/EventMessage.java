/*
 * Groups small payload classes for application events: device status, role, lock, recording,
 * freeze, annotation, pan-tilt notification, upload progress and result, and video state. Each
 * object is built through a constructor and then read through public fields or a getter;
 * field-less classes signal by type alone. Where a class has several constructors, each one fills
 * a different subset of fields and leaves the rest at Java defaults, so the constructor used
 * decides which fields carry meaning.
 */
package com.lanlefen.usbfusion.model;

public class EventMessage {
    public static class DeviceStatusChanged {
        public int type;
        public int showId;
        public String response;

        /**
         * Sets showId and type only, and response stays null. The String constructor sets response
         * and type instead, leaving showId 0.
         */
        public DeviceStatusChanged(int showId, int type) {
            this.showId = showId;
            this.type = type;
        }

        public DeviceStatusChanged(String response, int type) {
            this.response = response;
            this.type = type;
        }

    }

    public static class ToastEvent {
        public String text;

        public ToastEvent(String text) {
            this.text = text;
        }
    }

    public static class CheckRoleEvent {
        public CheckRoleEvent() {
        }
    }

    public static class RecoveryRoleEvent {
        public int role;
        public RecoveryRoleEvent(int role) {
            this.role = role;
        }
    }

    public static class LockedEvent {
        public boolean isLocked;
        public LockedEvent(boolean isLocked) {
            this.isLocked = isLocked;
        }
    }

    public static class AnnotateEnableEvent {
        public boolean observerAnnotateEnable;

        public AnnotateEnableEvent (boolean observerAnnotateEnabled) {
            this.observerAnnotateEnable = observerAnnotateEnabled;
        }
    }

    public static class ClearPrimitiveEvent {
    }

    public static class ChangeFlashlightEvent {
    }

    public static class LogEvent {
        public String log;

        public LogEvent(String log) {
            this.log = log;
        }
    }

    public static class DeviceBusyStatus {

    }

    public static class RecordMessage {
        public boolean isRecording;
        public RecordMessage(boolean isRecording) {
            this.isRecording = isRecording;
        }
    }

    /**
     * isFreeze is private and has no setter, so the value passed in stays fixed for the object's
     * life and is read back through getFrozen.
     */
    public static class FreezeMessage {
        private boolean isFreeze;

        public FreezeMessage(boolean isFreeze) {
            this.isFreeze = isFreeze;
        }

        public boolean getFrozen() {
            return isFreeze;
        }
    }

    public static class AlbumChangedMessage {

    }

    public static class AnnotationChangedMessage {
        public int shapeType;
        public boolean isSendServerOn;

        public AnnotationChangedMessage(int shapeType, boolean isSendServerOn) {
            this.shapeType = shapeType;
            this.isSendServerOn = isSendServerOn;
        }
    }

    public static class WatcherSceneEditingDiffMessage {

    }

    public static class ToolBarChangedMessage {

    }

    /**
     * state is 0 for a no-argument instance, HIDE is 100, and state is public, so it can also be
     * changed after construction.
     */
    static public class HidUpdateMessage {
        public int state;

        public static final int HIDE = 100;

        public int getState() {
            return state;
        }

        public HidUpdateMessage(int state) {
            this.state = state;
        }

        public HidUpdateMessage() {
            this.state = 0;
        }
    }

    public static class PtzNotifyMessage {
        public int presetIndex;
        public boolean autoFocus;
        public int changedType;

        public static final int PRESET_CHANGED = 1;
        public static final int FOCUS_CHANGED = 2;

        /**
         * changedType is stored as given and is not checked against PRESET_CHANGED or
         * FOCUS_CHANGED. This constructor sets presetIndex and leaves autoFocus false; the other
         * sets autoFocus and leaves presetIndex 0.
         */
        public PtzNotifyMessage(int changedType, int presetIndex) {
            this.changedType = changedType;
            this.presetIndex = presetIndex;
        }

        public PtzNotifyMessage(int changedType, boolean autoFocus) {
            this.changedType = changedType;
            this.autoFocus = autoFocus;
        }
    }

    public static class SceneEditStateEvent {
        public boolean isSceneEditing;

        public SceneEditStateEvent(boolean isSceneEditing) {
            this.isSceneEditing = isSceneEditing;
        }
    }

    public static class LoginRoleChangedMessage {
        public int loginRole;

        public LoginRoleChangedMessage(int loginRole) {
            this.loginRole = loginRole;
        }
    }

    public static class LogOutMessage {
    }

    public static class DismissPopMessage {
    }

    public static class ObserverStatusMessage {
    }

    public static class FileUploadProcess {
        public long total;
        public long current;
        public int progress;

        /**
         * The overloads differ only in the type of the second argument, and Java picks the int one
         * whenever an int is passed: new FileUploadProcess(100L, 50) sets progress 50 and leaves
         * current 0, while new FileUploadProcess(100L, 50L) sets current 50 and leaves progress 0.
         */
        public FileUploadProcess(long total, long current) {
            this.total = total;
            this.current = current;
        }

        public FileUploadProcess(long total, int progress) {
            this.total = total;
            this.progress = progress;
        }
    }

    public static class FileUploadResult {
        public int requestCode;
        public ResourceProtocol.ResourceInfo source;
        public String md5;
        public String fileName;
        public String mimeType;
        public int result;

        /**
         * Result codes are -1 for failure, 0 for success and 1 to 6 for the specific outcomes
         * named below; result stores them without any check.
         */
        public static final int UPLOAD_FAILED = -1;
        public static final int UPLOAD_SUCCESS = 0;
        public static final int UPLOAD_EXIST_FILE = 1;
        public static final int UPLOAD_NO_SPACE = 2;
        public static final int UPLOAD_NOT_SUPPORT = 3;
        public static final int UPLOAD_NO_ACCESS = 4;
        public static final int UPLOAD_BAD_FILE = 5;
        public static final int UPLOAD_BUSY = 6;

        /**
         * Leaves source null, while the six-argument form also stores the ResourceInfo. In both
         * forms mimeType comes before result in the argument list.
         */
        public FileUploadResult(int requestCode, String md5, String fileName, String mimeType,int result) {
            this.requestCode = requestCode;
            this.md5 = md5;
            this.fileName = fileName;
            this.result = result;
            this.mimeType = mimeType;
        }

        public FileUploadResult(int requestCode, String md5, String fileName, String mimeType, ResourceProtocol.ResourceInfo source, int result) {
            this.requestCode = requestCode;
            this.md5 = md5;
            this.fileName = fileName;
            this.result = result;
            this.source = source;
            this.mimeType = mimeType;
        }
    }

    public static class VideoStateChangeEvent {
        public int sceneId;
        public int layerId;
        public boolean play;

        public VideoStateChangeEvent(int sceneId, int layerId, boolean play) {
            this.sceneId = sceneId;
            this.layerId = layerId;
            this.play = play;
        }
    }
}
