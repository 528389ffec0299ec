/*
 * Wraps a GLSurfacePreview for callers: it forwards lifecycle and annotation calls, records when
 * the renderer's SurfaceTexture exists, and turns incoming primitive-set messages into decoded
 * bytes for the renderer. Surface callbacks pass through an inner Callback that notes creation
 * before calling the caller's own callback. handleReceive is the entry point for protocol
 * messages.
 */
package com.lanlefen.usbfusion.core.composer;

import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.text.TextUtils;
import android.view.Surface;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.AnnotationProtocol;
import com.lanlefen.usbfusion.model.SceneProtocol;

import org.greenrobot.eventbus.EventBus;

public class PreviewManager implements android.graphics.SurfaceTexture.OnFrameAvailableListener, Receiver {
    public static final String TAG = "PreviewManager";

    private boolean mSurfaceCreated = false;
    private GLSurfacePreview glSurfacePreview;
    private SurfaceTexture surfaceTexture;

    public PreviewManager(GLSurfaceView glSurfaceView, GLSurfacePreview.Callback callback) {

        // The inner callback runs on the GL thread and records the texture before handing it on,
        // so isSurfaceCreated already returns true when the caller's surfaceCreated runs.
        glSurfacePreview = new GLSurfacePreview(glSurfaceView, new GLSurfacePreview.Callback() {
            @Override
            public void surfaceCreated(SurfaceTexture surfaceTexture) {
                mSurfaceCreated = true;
                PreviewManager.this.surfaceTexture = surfaceTexture;
                callback.surfaceCreated(surfaceTexture);
            }

            @Override
            public void surfaceDestroyed(Surface videoSurface) {
                callback.surfaceDestroyed(videoSurface);
            }

            @Override
            public void surfaceSizeChanged(int width, int height) {
                callback.surfaceSizeChanged(width, height);
            }
        });
    }

    /**
     * Like stopAnnotation, only the annotation layer stops, and the preview keeps rendering. The
     * preview also leaves the event bus, as nothing uses it after this.
     */
    public void deInit() {
        glSurfacePreview.destroy();
        EventBus.getDefault().unregister(glSurfacePreview);
    }

    public void pause() {
        glSurfacePreview.onPause();
    }

    public void resume() {
        glSurfacePreview.onResume();
    }


    /**
     * Unlike deInit, this keeps the event-bus registration, so resumeAnnotation can restart
     * annotation later.
     */
    public void stopAnnotation() {
        glSurfacePreview.destroy();
    }

    public void resumeAnnotation() {
        glSurfacePreview.resumeAnnotation();
    }


    public void setAnnotationCallback(GLSurfacePreview.AnnotationCallback annotationCallback) {
        glSurfacePreview.setAnnotationCallback(annotationCallback);
    }

    public boolean isSurfaceCreated() {
        return mSurfaceCreated;
    }

    /**
     * Null until the renderer's onSurfaceCreated has run.
     */
    public SurfaceTexture getSurfaceTexture() {
        return glSurfacePreview.getSurfaceTexture();
    }


    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
    }


    public void syncAoPrimitiveSet(String message) {
        // The message is JSON; a null parse result or empty data ends the call without touching
        // the renderer.
        AnnotationProtocol.ResponseAoPrimitiveSet response = GsonUtils.fromJson(message, AnnotationProtocol.ResponseAoPrimitiveSet.class);
        if (response != null) {
            int maxSize = TextUtils.isEmpty(response.getData()) ? 0 : response.getData().length();
            if (maxSize == 0 || TextUtils.isEmpty(response.getData())) {
                return;
            }
            // The buffer gets the encoded length, which is enough because Base64 turns every 4
            // characters into at most 3 bytes; for example, 8 characters fill at most 6 bytes and
            // the rest stays zero.
            byte[] mPrimitiveSet = new byte[maxSize];

            TimeUtils.getNowMills();
            MainManager.getInstance().getMainworkJNIBinder().JNIJTCDecodeBase64Data(response.getData().getBytes(), maxSize, mPrimitiveSet, maxSize);
            // Hands the bytes over for the GL thread to apply on its next frame.
            glSurfacePreview.setPrimitives(mPrimitiveSet);

        }
    }


    @Override
    public void handleReceive(int msgId, String message, Command command) {
        // Only the primitive-set request is acted on; any other id is ignored.
        switch (msgId) {
            case SceneProtocol.CMD_ANNOTATION_REQUEST_PRIMITIVE_SET:
                syncAoPrimitiveSet(message);
                break;
        }
    }
}
