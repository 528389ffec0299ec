/*
 * Shows a SurfaceTexture-fed external texture full screen in a GLSurfaceView and draws an
 * annotation layer over it. The constructor sets up the view and installs SurfaceRenderer. On the
 * GL thread, the renderer creates the texture, hands it to the Callback so a producer can feed
 * frames, and redraws each time a frame arrives. Methods called from other threads only set fields
 * on the renderer: mStop, mPrimitiveSet and the clear flags. onDrawFrame acts on those fields
 * during the next frame, so annotation setup, teardown, primitive updates and clears all run on
 * the GL thread, and the event-bus subscribers only turn clear events into flags.
 */
package com.lanlefen.usbfusion.core.composer;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.view.Surface;

import com.blankj.utilcode.util.LogUtils;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.core.gles.FullFrameRect;
import com.lanlefen.usbfusion.core.gles.Texture2dProgram;
import com.lanlefen.usbfusion.model.EventMessage;
import com.lanlefen.usbfusion.utils.Logger;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GLSurfacePreview {
    private static final boolean RENDERMODECONTINUOUSLY = false;
    private Surface mVideoSurface;
    private GLSurfaceView mGLSurfaceView;
    private GLSurfacePreview.SurfaceRenderer mGLSurfaceRenderer;
    public static final String TAG = "GLPreview";

    public GLSurfacePreview(GLSurfaceView view, GLSurfacePreview.Callback callback) {
        this.mGLSurfaceView = view;
        try {
            // GLSurfaceView throws IllegalStateException here if a renderer was already set; the
            // exception is ignored so construction carries on with the version already in place.
            this.mGLSurfaceView.setEGLContextClientVersion(3);
        } catch (IllegalStateException e) {
        }
        // The config chooser and holder format must be set before setRenderer, which starts the GL
        // thread; they ask for 8 bits per colour and alpha channel, a 16-bit depth buffer and a
        // translucent surface.
        this.mGLSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        this.mGLSurfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
        this.mGLSurfaceRenderer = new GLSurfacePreview.SurfaceRenderer(callback, this.mGLSurfaceView);
        this.mGLSurfaceView.setRenderer(this.mGLSurfaceRenderer);
        // Registration lets onClearPrimitive and onChangeFlashlight receive events;
        // PreviewManager.deInit is what unregisters it.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    public void setZOrderOverlay(boolean onTop) {
        this.mGLSurfaceView.setZOrderMediaOverlay(onTop);
    }

    public GLSurfaceView getGLSurfaceView() {
        return this.mGLSurfaceView;
    }

    public SurfaceTexture getSurfaceTexture() {
        return this.mGLSurfaceRenderer.getSurfaceTexture();
    }

    public void onPause() {
        LogUtils.d(TAG + " onPause");
        this.mGLSurfaceView.onPause();
    }

    public void onResume() {
        LogUtils.d(TAG + " onResume");
        this.mGLSurfaceView.onResume();
    }

    public void destroy() {

        Logger.d("debug_annotation", "GLPreview", "AnnotationManager mStopAnnotation true");
        // Only flags the renderer; the annotation teardown itself happens inside the next
        // onDrawFrame, and requestRender makes sure that frame is drawn even if no new video frame
        // arrives.
        this.mGLSurfaceRenderer.mStop = true;
        this.mGLSurfaceView.requestRender();
    }

    public void resumeAnnotation() {
        LogUtils.d("AnnotationManager mStopAnnotation true");
        // Clearing mStop lets the next frame initialise the annotation manager again at the
        // current preview size.
        this.mGLSurfaceRenderer.mStop = false;
    }

    public void setPrimitives(byte[] mPrimitiveSet) {
        com.lanlefen.usbfusion.utils.Log.d("debug_primitive", "set mPrimitiveSet on UI Thread");
        // Locks the renderer, the same monitor onDrawFrame uses when it takes the set; if a set is
        // stored twice before a frame, the second replaces the first and only the latest is
        // applied.
        synchronized (this.mGLSurfaceRenderer) {
            this.mGLSurfaceRenderer.mPrimitiveSet = mPrimitiveSet;
        }
    }

    public void setAnnotationCallback(AnnotationCallback annotationCallback) {
        this.mGLSurfaceRenderer.setAnnotationCallback(annotationCallback);
    }

    /**
     * Runs on the GLSurfaceView's GL thread; the view is held weakly so the frame listener does
     * not keep it alive.
     */
    private static class SurfaceRenderer implements GLSurfaceView.Renderer {
        private WeakReference<GLSurfaceView> mWeakRefView;
        private Texture2dProgram mFullFrameProgram;
        private FullFrameRect mFullFrameRect;
        private int mPreviewExtID;
        private SurfaceTexture mPreviewST;
        /**
         * Defaults until onSurfaceChanged reports the real surface size; they size both the
         * viewport and the annotation manager.
         */
        private int mPreviewWidth = 1280;
        private int mPreviewHeight = 720;
        private int mThumbListHeight = -1;
        private final float[] mPreviewSTMatrix = new float[16];
        private final float[] mThumbListSTMatrix = new float[16];
        private final float[] mScaleMatrix = new float[16];
        private boolean mPreviewUpdate;
        private byte[] mPrimitiveSet;
        private Callback mCallback;
        private AnnotationCallback mAnnotationCallback;

        public SurfaceRenderer(GLSurfacePreview.Callback callback, GLSurfaceView GlSurfaceView) {
            this.mCallback = callback;
            mWeakRefView = new WeakReference<>(GlSurfaceView);
        }

        public SurfaceTexture getSurfaceTexture() {
            return this.mPreviewST;
        }

        public void setAnnotationCallback(AnnotationCallback annotationCallback) {
            this.mAnnotationCallback = annotationCallback;
        }

        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            LogUtils.d(TAG + " mGLSurfaceView onSurfaceCreated()");
            // Builds the external-texture program and quad, then the texture the SurfaceTexture
            // writes into; this has to happen here because each needs the GL context that is
            // current only on this thread.
            this.mFullFrameProgram = new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT);
            this.mFullFrameRect = new FullFrameRect(this.mFullFrameProgram, TextureHelper.drawable2dFullScreen);
            this.mPreviewExtID = this.mFullFrameRect.createTextureObject();
            this.mPreviewST = new SurfaceTexture(this.mPreviewExtID);
            // The callback receives the SurfaceTexture only once it exists, so a producer cannot
            // feed frames before surfaceCreated.
            mCallback.surfaceCreated(mPreviewST);
            com.lanlefen.usbfusion.utils.Log.d("debug_annotation", "AnnotationManager onSurfaceCreated gl=" + gl);
            this.mPreviewST.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                // Called on whatever thread the producer delivers frames from; it only marks an
                // update and asks for a redraw, leaving updateTexImage to the GL thread.
                public void onFrameAvailable(SurfaceTexture st) {
                    SurfaceRenderer.this.mPreviewUpdate = true;
                    if (mWeakRefView.get() != null) {
                        mWeakRefView.get().requestRender();
                    }
                }
            });
            // A fresh surface starts with annotation running, whatever an earlier destroy set.
            mStop = false;
        }

        /**
         * Set by destroy, resumeAnnotation and onSurfaceChanged, and read in onDrawFrame; while it
         * is true, every frame still draws the video but skips all annotation work.
         */
        public boolean mStop;

        public void onSurfaceChanged(GL10 gl, int width, int height) {
            LogUtils.d(TAG + " mGLSurfaceView onSurfaceChanged() 1 w: " + width + " h: " + height);
            mCallback.surfaceSizeChanged(width, height);
            GLES20.glViewport(0, 0, width, height);
            com.lanlefen.usbfusion.utils.Log.d("debug_annotation", "AnnotationManager onSurfaceChanged() gl=" + gl);
            this.mPreviewWidth = width;
            this.mPreviewHeight = height;
            // An initialised annotation manager is resized to the new surface; otherwise
            // annotation is stopped here, so onDrawFrame will not initialise it until
            // resumeAnnotation clears mStop.
            if (MainManager.getInstance().getAnnotationManager().hasInit()) {
                MainManager.getInstance().getAnnotationManager().reSize(width, height);
            } else {
                mStop = true;
            }
        }

        /**
         * mFlagClear asks for one clear on the next frame and mFlagLocalClear picks the local
         * variant. Both are reset after the clear, and a local flag raised without a clear request
         * stays set until the next clear, which then becomes local.
         */
        public boolean mFlagClear;
        public boolean mFlagLocalClear;

        public void onDrawFrame(GL10 gl) {
            GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
            GLES20.glClear(16384);
            GLES20.glDisable(3042);
            GLES20.glViewport(0, 0, this.mPreviewWidth, this.mPreviewHeight);
            // Latches the newest producer frame into mPreviewExtID; this must run on this thread,
            // where the texture's context is current.
            this.mPreviewST.updateTexImage();
            this.mPreviewST.getTransformMatrix(this.mPreviewSTMatrix);
            float[] xy = new float[]{1.0F, 1.0F};
            Matrix.setIdentityM(this.mScaleMatrix, 0);
            // With xy = {1, 1} this builds a scale of (1, -1, 1), flipping the quad vertically: a
            // vertex at y = 0.5 lands at y = -0.5.
            Matrix.scaleM(this.mScaleMatrix, 0, xy[0], -xy[1], 1.0F);
            this.mFullFrameRect.drawFrameWithMvp(this.mPreviewExtID, this.mScaleMatrix, TextureHelper.drawable2dFullScreen);

            // onDeInit comes before deInit only when the manager was initialised, while
            // onDeInitEnd is sent on every stopped frame, so a listener can receive it more than
            // once.
            if (mStop) {
                if (MainManager.getInstance().getAnnotationManager().hasInit()) {
                    if (mAnnotationCallback != null) {
                        mAnnotationCallback.onDeInit();
                    }
                    MainManager.getInstance().getAnnotationManager().deInit();
                }
                if (mAnnotationCallback != null) {
                    mAnnotationCallback.onDeInitEnd();
                }
                return;
            }

            // Initialisation is lazy and happens on the GL thread at the current preview size,
            // after any resize from onSurfaceChanged.
            if (!MainManager.getInstance().getAnnotationManager().hasInit()) {
                MainManager.getInstance().getAnnotationManager().init(mPreviewWidth, mPreviewHeight);
                LogUtils.d("onDrawFrame init AnnotationManager " + mPreviewST + " mPreviewWidth=" + mPreviewWidth +
                        " mPreviewHeight=" + mPreviewHeight);
            }
            byte[] primitiveSet;
            // Takes the pending set and nulls it under the same lock as setPrimitives, so each set
            // reaches the annotation manager once.
            synchronized (this) {
                primitiveSet = mPrimitiveSet;
                mPrimitiveSet = null;
            }
            if (primitiveSet != null) {
                MainManager.getInstance().getAnnotationManager().setPrimitiveSet(primitiveSet);
                com.lanlefen.usbfusion.utils.Log.d("debug_primitive", "after mPrimitiveSet=" + primitiveSet);
            }

            if (mFlagClear) {
                // A local clear only calls the native clear; a full clear also posts an
                // AnnotationChangedMessage before clearing.
                if (mFlagLocalClear) {
                    com.lanlefen.usbfusion.utils.Log.d("debug_primitive", "clearPrimitive local");
                    MainManager.getInstance().getMainworkJNIBinder().JNIJTCClearPrimitives();
                } else {
                    com.lanlefen.usbfusion.utils.Log.d("debug_primitive", "clearPrimitive all");
                    EventBus.getDefault().post(new EventMessage.AnnotationChangedMessage(3, true));
                    MainManager.getInstance().getMainworkJNIBinder().JNIJTCClearPrimitives();
                }
                mFlagClear = false;
                mFlagLocalClear = false;
            }

            // Annotation drawing comes last so it lands on top of the video quad drawn above.
            if (MainManager.getInstance().getAnnotationManager().isDrawOn()) {
                MainManager.getInstance().getAnnotationManager().draw();
            }
        }
    }

    /**
     * Runs on the main thread and only raises the flag; the renderer does the clear on its next
     * frame.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClearPrimitive(EventMessage.ClearPrimitiveEvent messageEvent) {
        com.lanlefen.usbfusion.utils.Log.d("debug_primitive", "onClearPrimitiveEvent");
        this.mGLSurfaceRenderer.mFlagClear = true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeFlashlight(EventMessage.ChangeFlashlightEvent messageEvent) {
        com.lanlefen.usbfusion.utils.Log.d("debug_primitive", "onChangeFlashlightEvent");
        // Raises only the local flag, which makes the next handled clear request a local one; on
        // its own it clears nothing.
        this.mGLSurfaceRenderer.mFlagLocalClear = true;
    }

    /**
     * The renderer invokes surfaceCreated and surfaceSizeChanged on the GL thread.
     */
    public interface Callback {
        void surfaceCreated(SurfaceTexture surfaceTexture);

        void surfaceDestroyed(Surface videoSurface);

        void surfaceSizeChanged(int width, int height);
    }

    /**
     * Invoked on the GL thread from onDrawFrame while annotation is stopped.
     */
    public interface AnnotationCallback {
        void onDeInit();

        void onDeInitEnd();
    }
}
