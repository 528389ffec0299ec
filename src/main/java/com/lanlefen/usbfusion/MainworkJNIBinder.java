/*
 * Bridges Java and native libraries that load when the class initialises. Its native methods cover
 * SSDP discovery, presenter login, requests and events, annotation, SRT streams and Base64. Native
 * code calls back through JNICTJNativeNotify with a command code and a byte payload. That code
 * turns each payload into a message object and posts it on the default EventBus, so consumers
 * subscribe to events and do not call back here. The three SSDP wrappers hand their native calls
 * to the UI thread.
 */
package com.lanlefen.usbfusion;

import com.blankj.utilcode.util.ThreadUtils;
import com.lanlefen.usbfusion.core.VideoFrameInfo;
import com.lanlefen.usbfusion.model.AnnotationProtocol;
import com.lanlefen.usbfusion.model.JNIMessage;
import com.lanlefen.usbfusion.model.OpenGLCoordInfo;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.ByteBufferHelper;
import com.lanlefen.usbfusion.utils.FileLogUtils;
import com.lanlefen.usbfusion.utils.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.greenrobot.eventbus.EventBus;

public class MainworkJNIBinder {

    private final static String TAG = "MainworkJNIBinder";

    public native void JNIJTCInit(Object context);

    public native void JNIJTCDeInit();

    public native void JNIJTCCreateSSDPClient();

    public native void JNIJTCReleaseSSDPClient();

    public native void JNIJTCSearchSSDPServer();

    public native void JNIJTCInvaildSSDPServer(String server);

    public native void JNIJTCSendRequest(int cmd, String json, int length);

    public native void JNIJTCSendEvent(int cmd, String json, int length);

    public native void JNIJTCSetPrimitiveSet(byte responseData[], int length);

    public native void JNIJTCHandleAnnotationTouch(int action, int x, int y);

    public native void JNIJTCHandleAnnotationTouchWithParams(String params);

    public native void JNIJTCHandleAnnotationTouchWithPen(int action, int x, int y, int pressure, long duration);

    public native void JNIJTCDoAnnotationOperate(int operate);

    public native void JNIJTCAnnotationDraw();

    public native void JNIJTCLoginWithPW(String ip, String password, int port, String sn, String clientId);

    public native void JNIJTCLoginWithNoPW(String ip, int port, String sn, String clientId);

    public native void JNIJTCLogout();

    public native void JNIJTCGetLayerCoordInfo(SceneProtocol.WindowInfo window, SceneProtocol.WindowInfo srcWindow,
                                               SceneProtocol.WindowInfo cropWindow, int rotation, int flip,
                                               int layerIndex, boolean isAnnotationUp, OpenGLCoordInfo coordInfo);

    public native void JNIJTCAnnotationResize(int screenWidth, int screenHeight);


    public native int JNIJTCCreateSrtClient(String ip, int port);

    public native void JNIJTCDestroySrtClient(int handle);

    public native int JNIJTCGetSrtStream(int handle, ByteBuffer buffer, VideoFrameInfo frameinfo);


    public native void JNIJTCStartSrtStream(int handle);

    public native void JNIJTCStopSrtStream(int handle);

    public native void JNIJTCReconnectSrtStream(int handle);

    /**************************************************
     * Annotation gestures interface
     **********************************/
    public native void JNIJTCInitAnnotation(int width, int height, String fontPath);

    public native void JNIJTCDeInitAnnotation();

    public native void JNIJTCSetAnnotationShape(int shape);

    public native void JNIJTCUpdateAnnotationText(int id, int x, int y, int top, int right, int bottom, byte[] queueEvent);

    public native void JNIJTCSetAnnotationProperty(int propertyType, AnnotationProtocol.Annotation.PropertyData data);

    public native void JNIJTCClearPrimitives();

    public native void JNIJTCSyncAnnotationConfig(AnnotationProtocol.AnnotationStatus status);

    public native boolean JNIJTCAoCanUndo();

    public native boolean JNIJTCAoCanRedo();


    public void InitJNI() {
        // The binder instance itself is the context passed to the native init.
        JNIJTCInit(this);
    }

    public void UnInitJNI() {
        JNIJTCDeInit();
    }

    public void createSSDPClient() {
        // Sending the call through the UI thread puts create, release and search in one ordered
        // place, matching MainActivity's timer callback, which also runs there.
        ThreadUtils.runOnUiThread(()->{
            JNIJTCCreateSSDPClient();
        });

    }

    public void releaseSSDPClient() {
        ThreadUtils.runOnUiThread(()->{
            JNIJTCReleaseSSDPClient();
        });
    }

    public void doSSDPSearch() {
        ThreadUtils.runOnUiThread(()->{
            JNIJTCSearchSSDPServer();
        });
    }

    // Callback from native code
    public void JNICTJNativeNotify(int nCmd, byte[] data) {
        switch (nCmd) {
            case JNIMessage.EV_SSDP_CLIENT_SERVICE_ONLINE:
                onServiceOnline(data);
                break;
            case JNIMessage.EV_SSDP_CLIENT_SERVICE_OFFLINE:
                onServiceOffline(data);
                break;
            case JNIMessage.EV_SSDP_CLIENT_NETWORK_CHANGED:
            case JNIMessage.EV_PRESENTER_SERVER_NOTIFY:
                break;
            case JNIMessage.EV_SSDP_CLIENT_REMOVE_ALL_SERVICE:
                onRemoveAllService();
                break;
            case JNIMessage.EV_PRESENTER_LOGIN_SUCCESS:
                onLoginSuccess(data);
                break;
            case JNIMessage.EV_PRESENTER_LOGIN_ERROR:
                onLoginError(data);
                break;
            case JNIMessage.EV_PRESENTER_REQUEST_RESPONSE:
                onRequestResponse(nCmd, data);
                break;
            case JNIMessage.EV_PRESENTER_REQUEST_ERROR:
                onRequestError(data);
                break;
            case JNIMessage.EV_SRT_ON_CONNECT:
            case JNIMessage.EV_SRT_ON_DISCONNECT:
            case JNIMessage.EV_SRT_ON_CONNECT_REJECT:
            case JNIMessage.EV_SRT_ON_NEW_STREAM:
            case JNIMessage.EV_SRT_ON_MEDIA_DATA:
            case JNIMessage.EV_SRT_ON_INCOMPLETE_DATA:
                {
                    // SRT client events carry the client handle as a little-endian int
                    JNIMessage.SrtClientEvent clientEvent = new JNIMessage.SrtClientEvent();
                    clientEvent.type = nCmd;
                    // The payload must hold at least 4 bytes, or getInt throws
                    // BufferUnderflowException.
                    clientEvent.handler = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    EventBus.getDefault().post(clientEvent);
                }
                break;
            case JNIMessage.EV_PRINT_LOG:
                // The log text is decoded with the platform default charset.
                FileLogUtils.getInstance().logMessage("debug_connect", new String(data));
                break;
            default:
                if (nCmd >= 1001) {
                    onRequestResponse(nCmd, data);
                } else if (nCmd <= -1001) {
                    onServerNotify(nCmd, data);
                }
                break;
        }
    }

    private void onServiceOnline(byte[] data) {
        // A null payload posts nothing.
        if (data != null) {
            JNIMessage.SSDPServiceOnlineInfo serviceOnlineInfo = new JNIMessage.SSDPServiceOnlineInfo();
            serviceOnlineInfo.read(ByteBuffer.wrap(data));
            EventBus.getDefault().post(serviceOnlineInfo);
        }
    }

    private void onServiceOffline(byte[] data) {
        if (data != null) {
            JNIMessage.SSDPServiceOfflineInfo serviceOfflineInfo = new JNIMessage.SSDPServiceOfflineInfo();
            serviceOfflineInfo.read(ByteBuffer.wrap(data));
            EventBus.getDefault().post(serviceOfflineInfo);
        }
    }

    /**
     * No payload is read; the empty event alone tells subscribers to clear their service list.
     */
    private void onRemoveAllService() {
        JNIMessage.SSDPRemoveAllServiceInfo removeAllServiceInfo = new JNIMessage.SSDPRemoveAllServiceInfo();
        EventBus.getDefault().post(removeAllServiceInfo);
    }

    private void onLoginSuccess(byte[] data) {
        // The payload is ignored; success carries no details.
        JNIMessage.DeviceLoginStatus loginStatus = new JNIMessage.DeviceLoginStatus(true);
        EventBus.getDefault().post(loginStatus);
    }

    private void onLoginError(byte[] data) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // The whole payload is read as a C string in UTF-8, and the result becomes the error
        // detail.
        String detailInfo = ByteBufferHelper.getCStrAsString(byteBuffer, data.length, "UTF-8");
        JNIMessage.DeviceLoginStatus loginStatus = new JNIMessage.DeviceLoginStatus(false, detailInfo);
        EventBus.getDefault().post(loginStatus);
    }

    private void onServerNotify(int cmd, byte[] data) {
        JNIMessage.ServerNotify serverNotify = new JNIMessage.ServerNotify();
        // The sign is flipped, so native code -1005 is posted as cmd 1005, a positive command id.
        serverNotify.cmd = -cmd;
        serverNotify.json = new String(data);
        EventBus.getDefault().post(serverNotify);
    }

    private void onRequestResponse(int cmd, byte[] data) {
        // Payloads of 12 bytes or fewer are dropped. Longer payloads are converted whole,
        // including those first 12 bytes.
        int prefix = 12;
        if (data.length <= prefix) {
            return;
        }
        JNIMessage.Response response = new JNIMessage.Response();
        response.cmd = cmd;
        response.json = new String(data);
        // Posted sticky, so a subscriber that registers later still receives the most recent
        // Response.
        EventBus.getDefault().postSticky(response);
    }

    private StringBuilder mResponseJsonBuilder = new StringBuilder();

    private void onRequestError(byte[] data) {
        JNIMessage.RequestError requestError = new JNIMessage.RequestError();
        requestError.read(ByteBuffer.wrap(data));
        Log.e("debug_Request", " onRequestError cmd=" + (int) requestError.cmd + " code=" + requestError.code);
        EventBus.getDefault().post(requestError);
    }

    // Base64 encoding and decoding
    public native int JNIJTCEncodeBase64Data(byte[] src, int srcLen, byte[] dest, int destLen);

    public native int JNIJTCDecodeBase64Data(byte[] src, int srcLen, byte[] dest, int destLen);

    public native long JNIJTCGetNowMs();

    static {
        // Both libraries load when the class is initialised, before any native method can run. A
        // missing library throws UnsatisfiedLinkError at that point.
        System.loadLibrary("usb-presenter-jni");
        System.loadLibrary("mw_srt");
    }
}
