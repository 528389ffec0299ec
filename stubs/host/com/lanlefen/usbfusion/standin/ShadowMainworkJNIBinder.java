/*
 * A Robolectric shadow that sends the binder's discovery, login, request, event and SRT natives to
 * the shared Device (Device.get()), whose init takes the binder's JNICTJNativeNotify as its
 * callback. SRT frames come from SrtStream by handle. The annotation natives draw nothing and only
 * count strokes: down, moves and up push one stroke and clear the redo stack, undo and redo move
 * strokes between the two stacks, and init, clean or new primitives clear both. Layer quads map
 * windows given in millionths to GL coordinates. Base64 uses java.util, cuts the output to
 * destLen, and a failed decode gives 0.
 */
package com.lanlefen.usbfusion.standin;

import com.lanlefen.usbfusion.MainworkJNIBinder;
import com.lanlefen.usbfusion.core.VideoFrameInfo;
import com.lanlefen.usbfusion.model.AnnotationProtocol;
import com.lanlefen.usbfusion.model.OpenGLCoordInfo;
import com.lanlefen.usbfusion.model.SceneProtocol;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Base64;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in (test host only) for the native library "usb-presenter-jni" behind MainworkJNIBinder:
 * a Robolectric shadow whose natives act as the library would. Discovery, login, requests and SRT
 * go to the stand-in Device, whose callbacks reach JNICTJNativeNotify on the main looper after
 * the call returns. The local annotation engine keeps a stroke count with undo/redo; it draws
 * nothing. Base64 is done here. Started SRT clients receive the device's stream (SrtStream).
 */
@Implements(value = MainworkJNIBinder.class, isInAndroidSdk = false)
public class ShadowMainworkJNIBinder {
    /** Finished strokes (undo stack) and undone ones (redo stack), each a touch count. */
    private final ArrayDeque<Integer> mStrokes = new ArrayDeque<>();
    private final ArrayDeque<Integer> mUndone = new ArrayDeque<>();
    private int mTouches = -1;
    private final SrtStream mSrt = new SrtStream();

    @Implementation
    protected static void __staticInitializer__() {
        // the libraries are this shadow: nothing to load
    }

    @Implementation
    protected void JNIJTCInit(Object context) {
        MainworkJNIBinder binder = (MainworkJNIBinder) context;
        Device.get().init(binder::JNICTJNativeNotify);
    }

    @Implementation
    protected void JNIJTCDeInit() {
        mSrt.clear();
        Device.get().deInit();
    }

    @Implementation
    protected void JNIJTCCreateSSDPClient() {
        Device.get().openSsdp(true);
    }

    @Implementation
    protected void JNIJTCReleaseSSDPClient() {
        Device.get().openSsdp(false);
    }

    @Implementation
    protected void JNIJTCSearchSSDPServer() {
        Device.get().search();
    }

    @Implementation
    protected void JNIJTCInvaildSSDPServer(String ip) {
        Device.get().probe(ip);
    }

    @Implementation
    protected void JNIJTCSendRequest(int cmd, String json, int length) {
        Device.get().request(cmd, json);
    }

    @Implementation
    protected void JNIJTCSendEvent(int cmd, String json, int length) {
        Device.get().event(cmd, json);
    }

    @Implementation
    protected void JNIJTCLoginWithPW(String ip, String password, int port, String sn, String clientId) {
        Device.get().login(ip, port, password, clientId);
    }

    @Implementation
    protected void JNIJTCLoginWithNoPW(String ip, int port, String sn, String clientId) {
        Device.get().login(ip, port, null, clientId);
    }

    @Implementation
    protected void JNIJTCLogout() {
        Device.get().logout();
    }

    @Implementation
    protected int JNIJTCCreateSrtClient(String ip, int port) {
        return Device.get().createSrtClient(ip, port);
    }

    @Implementation
    protected void JNIJTCDestroySrtClient(int handle) {
        mSrt.stop(handle);
        Device.get().destroySrtClient(handle);
    }

    @Implementation
    protected int JNIJTCGetSrtStream(int handle, ByteBuffer buffer, VideoFrameInfo frameInfo) {
        return mSrt.next(handle, buffer, frameInfo);
    }

    @Implementation
    protected void JNIJTCStartSrtStream(int handle) {
        mSrt.start(handle, Device.get());
    }

    @Implementation
    protected void JNIJTCStopSrtStream(int handle) {
    }

    @Implementation
    protected void JNIJTCReconnectSrtStream(int handle) {
    }

    // ---- local annotation engine ----

    @Implementation
    protected void JNIJTCInitAnnotation(int width, int height, String fontPath) {
        clear();
    }

    @Implementation
    protected void JNIJTCDeInitAnnotation() {
        clear();
    }

    @Implementation
    protected void JNIJTCAnnotationResize(int width, int height) {
    }

    @Implementation
    protected void JNIJTCAnnotationDraw() {
    }

    @Implementation
    protected void JNIJTCHandleAnnotationTouchWithParams(String params) {
        touch(Json.i(Json.parse(params), "action_type"));
    }

    @Implementation
    protected void JNIJTCHandleAnnotationTouch(int action, int x, int y) {
        touch(action);
    }

    @Implementation
    protected void JNIJTCHandleAnnotationTouchWithPen(int action, int x, int y, int pressure, long duration) {
        touch(action);
    }

    /** Touch action of the annotation protocol: 0 down, 1 move, 2 up, 3 cancel. */
    private synchronized void touch(int action) {
        if (action == 0) {
            mTouches = 1;
        } else if (mTouches >= 0 && action == 1) {
            mTouches++;
        } else if (mTouches >= 0 && action == 2) {
            mStrokes.push(mTouches + 1);
            mUndone.clear();
            mTouches = -1;
        } else {
            mTouches = -1;
        }
    }

    /** 0 undo, 1 redo, 2 clean. */
    @Implementation
    protected synchronized void JNIJTCDoAnnotationOperate(int operate) {
        if (operate == 0 && !mStrokes.isEmpty()) {
            mUndone.push(mStrokes.pop());
        } else if (operate == 1 && !mUndone.isEmpty()) {
            mStrokes.push(mUndone.pop());
        } else if (operate == 2) {
            clear();
        }
    }

    @Implementation
    protected synchronized void JNIJTCSetPrimitiveSet(byte[] data, int length) {
        clear();
    }

    @Implementation
    protected synchronized void JNIJTCClearPrimitives() {
        clear();
    }

    private synchronized void clear() {
        mStrokes.clear();
        mUndone.clear();
        mTouches = -1;
    }

    @Implementation
    protected synchronized boolean JNIJTCAoCanUndo() {
        return !mStrokes.isEmpty();
    }

    @Implementation
    protected synchronized boolean JNIJTCAoCanRedo() {
        return !mUndone.isEmpty();
    }

    @Implementation
    protected void JNIJTCSetAnnotationShape(int shape) {
    }

    @Implementation
    protected void JNIJTCUpdateAnnotationText(int id, int x, int y, int top, int right, int bottom, byte[] queueEvent) {
    }

    @Implementation
    protected void JNIJTCSetAnnotationProperty(int editId, AnnotationProtocol.Annotation.PropertyData data) {
    }

    @Implementation
    protected void JNIJTCSyncAnnotationConfig(AnnotationProtocol.AnnotationStatus status) {
    }

    /**
     * Quads for drawing a layer: vertices of its window in GL coordinates (y up), texture
     * coordinates of its source window; the template quad is the window with the whole texture.
     */
    @Implementation
    protected void JNIJTCGetLayerCoordInfo(SceneProtocol.WindowInfo window, SceneProtocol.WindowInfo srcWindow,
                                           SceneProtocol.WindowInfo cropWindow, int rotation, int flip,
                                           int layerIndex, boolean annotationUp, OpenGLCoordInfo out) {
        quad(out.templateVertexCoord, window, true);
        quad(out.srcVertexCoord, window, true);
        quad(out.templateTextureCoord, null, false);
        quad(out.srcTextureCoord, srcWindow, false);
        out.stencilDepth = layerIndex + 1;
    }

    private static void quad(float[] q, SceneProtocol.WindowInfo w, boolean vertex) {
        float x0 = w == null ? 0 : w.x / 1e6f, y0 = w == null ? 0 : w.y / 1e6f;
        float x1 = w == null ? 1 : (w.x + w.width) / 1e6f, y1 = w == null ? 1 : (w.y + w.height) / 1e6f;
        float[] xs = {x0, x1, x0, x1};
        float[] ys = {y1, y1, y0, y0};
        for (int n = 0; n < 4; n++) {
            q[2 * n] = vertex ? xs[n] * 2 - 1 : xs[n];
            q[2 * n + 1] = vertex ? 1 - ys[n] * 2 : 1 - ys[n];
        }
    }

    // ---- Base64 ----

    @Implementation
    protected int JNIJTCEncodeBase64Data(byte[] src, int srcLen, byte[] dest, int destLen) {
        byte[] out = Base64.getEncoder().encode(java.util.Arrays.copyOf(src, srcLen));
        int n = Math.min(out.length, destLen);
        System.arraycopy(out, 0, dest, 0, n);
        return n;
    }

    @Implementation
    protected int JNIJTCDecodeBase64Data(byte[] src, int srcLen, byte[] dest, int destLen) {
        byte[] out;
        try {
            out = Base64.getMimeDecoder().decode(java.util.Arrays.copyOf(src, srcLen));
        } catch (IllegalArgumentException e) {
            return 0;
        }
        int n = Math.min(out.length, destLen);
        System.arraycopy(out, 0, dest, 0, n);
        return n;
    }

    @Implementation
    protected long JNIJTCGetNowMs() {
        return System.currentTimeMillis();
    }
}
