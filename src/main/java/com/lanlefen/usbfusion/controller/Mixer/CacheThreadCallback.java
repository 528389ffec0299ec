/*
 * Runs as the Handler callback of a dedicated cache thread and owns that thread's EGL context.
 * Messages drive its lifetime: create sets up the EGL core, a tiny offscreen surface, an
 * external-texture renderer and a framebuffer helper. It then adds six SurfaceTexture source items
 * to the mixer's shared list and returns the current EGL context through a future. Resize and
 * pool-destroy messages change the items' cache pools, and destroy releases everything and quits
 * the thread. Each new frame on an item's SurfaceTexture is drawn into that item's cache texture
 * pool. The mixer is held weakly, and its lock guards the item list.
 */
package com.lanlefen.usbfusion.controller.Mixer;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.lanlefen.usbfusion.controller.AutoPreviewQualityDetector;
import com.lanlefen.usbfusion.controller.OpenglMixer;
import com.lanlefen.usbfusion.core.FBOHelper;
import com.lanlefen.usbfusion.core.composer.TextureHelper;
import com.lanlefen.usbfusion.core.gles.EglCore;
import com.lanlefen.usbfusion.core.gles.FullFrameRect;
import com.lanlefen.usbfusion.core.gles.OffscreenSurface;
import com.lanlefen.usbfusion.core.gles.Texture2dProgram;
import com.lanlefen.usbfusion.core.utils.GenericFuture;
import com.lanlefen.usbfusion.core.utils.TimeUtil;
import com.lanlefen.usbfusion.utils.Assertions;
import com.lanlefen.usbfusion.utils.Log;

import java.lang.ref.WeakReference;

public class CacheThreadCallback implements Handler.Callback, SurfaceTexture.OnFrameAvailableListener {

    /**
     * GL objects created in handleCacheThreadCreate and freed in handleCacheThreadDestroy, both on
     * the cache thread whose context they use.
     */
    private FullFrameRect cacheExtFullFrame;
    private OffscreenSurface cacheOffscreenSurface;
    private EglCore elgCore;
    private FBOHelper fboHelper;

    public static final int MSG_CACHE_THREAD_CREATE = 0;
    public static final int MSG_CACHE_THREAD_DESTROY = 1;
    public static final int MSG_CACHE_RESZIE_CACHE_TEXTURE = 3;
    public static final int MSG_CACHE_DESTROY_CACHE_POOL = 4;
    /**
     * Weak so this callback does not keep the mixer alive; most handlers return early when it is
     * gone.
     */
    private WeakReference<OpenglMixer> weakOpenglMixer;

    public CacheThreadCallback(OpenglMixer mixer) {
        this.weakOpenglMixer = new WeakReference<>(mixer);
    }

    @Override
    public boolean handleMessage(Message msg) {
        OpenglMixer openglMixer = weakOpenglMixer.get();
        // Only logged here; each case decides for itself how to cope with a missing mixer.
        if (openglMixer == null) {
            Log.w("OpenglMixer", "CacheThreadCallback mixer is null");
        }

        switch (msg.what) {
            case MSG_CACHE_THREAD_CREATE:
                // arg1 and arg2 carry the width and height used for every source surface and the
                // framebuffer.
                handleCacheThreadCreate((GenericFuture<EGLContext>) msg.obj, msg.arg1, msg.arg2);
                break;
            case MSG_CACHE_THREAD_DESTROY:
                handleCacheThreadDestroy();

                // Ends the thread's loop through the mixer's thread object, or through this
                // thread's looper when the mixer is gone.
                if (openglMixer != null) {
                    openglMixer.cacheTexturesThread.quit();
                } else {
                    Looper.myLooper().quit();
                }
                break;
            case MSG_CACHE_DESTROY_CACHE_POOL:
                if (openglMixer == null) {
                    break;
                }
                // Frees only the pool of the item whose id equals arg1; the item stays in the
                // list.
                synchronized (openglMixer.mSourceCacheItemsLock) {
                    for (OpenglMixer.SurfaceTextureItem item : openglMixer.mSourceCacheItems) {
                        if (item.id == msg.arg1) {
                            item.destroyCachePool();
                            break;
                        }
                    }
                }
                break;
            case MSG_CACHE_RESZIE_CACHE_TEXTURE:
                handleCacheItemResize((OpenglMixer.UpdateCacheSizeObj) msg.obj);
                break;
            default:
                LogUtils.e("CacheThreadCallback get error msg!");
                break;
        }
        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }

    private void handleCacheThreadCreate(GenericFuture<EGLContext> future, int w, int h) {
        OpenglMixer openglMixer = weakOpenglMixer.get();

        // The 10x10 offscreen surface is only there so the context can be made current on this
        // thread; frames go to the framebuffer helper, not to it.
        elgCore = new EglCore(null, 3);
        cacheOffscreenSurface = new OffscreenSurface(elgCore, 10, 10);
        cacheOffscreenSurface.makeCurrent();

        cacheExtFullFrame = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT), TextureHelper.drawable2dFullScreen);

        this.fboHelper = new FBOHelper();
        // One framebuffer at the source size, reused when caching every item's frames.
        fboHelper.prepareFrameBuffer(w, h, false);
        synchronized (openglMixer.mSourceCacheItemsLock) {
            // Items are added in a fixed order, ids 1, 2, 3, 0, 4 with pool size 3 and then id 5
            // with pool size 1.
            OpenglMixer.SurfaceTextureItem hdmiItem = createSurfaceTextureItem(w, h, 3, 1);
            hdmiItem.name = "HDMI";
            openglMixer.mSourceCacheItems.add(hdmiItem);

            OpenglMixer.SurfaceTextureItem hdmiCameraItem = createSurfaceTextureItem(w, h, 3, 2);
            hdmiCameraItem.name = "HDMI Camera";
            openglMixer.mSourceCacheItems.add(hdmiCameraItem);

            OpenglMixer.SurfaceTextureItem usbCameraItem = createSurfaceTextureItem(w, h, 3, 3);
            usbCameraItem.name = "USB Camera";
            openglMixer.mSourceCacheItems.add(usbCameraItem);

            OpenglMixer.SurfaceTextureItem programItem = createSurfaceTextureItem(w, h, 3, 0);
            programItem.name = "Program";
            openglMixer.mSourceCacheItems.add(programItem);

            OpenglMixer.SurfaceTextureItem screenMirringItem = createSurfaceTextureItem(w, h, 3, 4);
            screenMirringItem.name = "SCREEN_MIRRORING";
            openglMixer.mSourceCacheItems.add(screenMirringItem);

            OpenglMixer.SurfaceTextureItem imageItem = createSurfaceTextureItem(w, h, 1, 5);
            imageItem.name = "Image";
            openglMixer.mSourceCacheItems.add(imageItem);

        }
        // Set last, so whoever waits on the future finds all six items already in the list.
        future.setResult(EGL14.eglGetCurrentContext());
    }

    private void handleCacheItemResize(OpenglMixer.UpdateCacheSizeObj updateCacheSizeObj) {
        OpenglMixer openglMixer = weakOpenglMixer.get();
        if (openglMixer == null) {
            Assertions.checkState(false);
        }
        synchronized (openglMixer.mSourceCacheItemsLock) {
            // Example: a resize for id 3 resets item 3 and also item 5 with the same width, height
            // and pool size; a resize for id 0 resets only item 0.
            for (OpenglMixer.SurfaceTextureItem item : openglMixer.mSourceCacheItems) {
                // Any non-program resize also resizes the image item (id 5)
                if (item.id == updateCacheSizeObj.id || (containImageCache(updateCacheSizeObj.id) && item.id == 5)) {
                    Log.d("ITEM_ID_IMAGE","item.id =" + item.id);
                    item.resetCachePool(updateCacheSizeObj.width, updateCacheSizeObj.height, updateCacheSizeObj.poolsize);
                }
            }
        };
    }

    /**
     * Destroys every item and empties the shared list under the lock, then releases the GL
     * objects, keeping the EGL core for last so its context is alive while the others are
     * released.
     */
    private void handleCacheThreadDestroy() {
        OpenglMixer openglMixer = weakOpenglMixer.get();
        if (openglMixer != null) {
            synchronized (openglMixer.mSourceCacheItemsLock) {
                for (OpenglMixer.SurfaceTextureItem item : openglMixer.mSourceCacheItems) {
                    item.destroy();
                }
                openglMixer.mSourceCacheItems.clear();
            }
        }

        // Each field is nulled after release, so a second destroy skips it.
        if (fboHelper != null) {
            fboHelper.destroy();
            fboHelper = null;
        }

        if (cacheExtFullFrame != null) {
            cacheExtFullFrame.release(true);
            cacheExtFullFrame = null;
        }

        if (cacheOffscreenSurface != null) {
            cacheOffscreenSurface.release();
            cacheOffscreenSurface = null;
        }

        if (elgCore != null) {
            elgCore.release();
            elgCore = null;
        }
    }

    /**
     * Makes an external texture and a SurfaceTexture over it at w by h, with this class listening
     * for its frames; the cache size starts at -1 by -1 until a resize sets it, and the transform
     * starts as identity.
     */
    private OpenglMixer.SurfaceTextureItem createSurfaceTextureItem(int w, int h, int poolsize, int id) {
        int texid = cacheExtFullFrame.createTextureObject();
        SurfaceTexture surfaceTexture = new SurfaceTexture(texid);
        surfaceTexture.setDefaultBufferSize(w, h);
        surfaceTexture.setOnFrameAvailableListener(this);

        OpenglMixer.SurfaceTextureItem inputItemInput = new OpenglMixer.SurfaceTextureItem(surfaceTexture, texid);
        inputItemInput.cacheWidth = -1;
        inputItemInput.cacheHeight = -1;
        inputItemInput.cachePoolSize = poolsize;
        inputItemInput.id = id;
        Matrix.setIdentityM(inputItemInput.transformMatrix, 0);
        LogUtils.d("createSurfaceTextureItem", "width " + w + " height " + h + " poolsize " + poolsize + " surfaceTexture " + surfaceTexture
        + " id " + id);
        return inputItemInput;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        OpenglMixer openglMixer = weakOpenglMixer.get();
        if (openglMixer == null) {
            return;
        }
        TimeUtils.getNowMills();
        // Matches the SurfaceTexture by identity; the first matching item is cached and the loop
        // stops.
        for (OpenglMixer.SurfaceTextureItem item : openglMixer.mSourceCacheItems) {
            if (item.surfaceTexture == surfaceTexture) {
                CacheFrame(item);
                // Program frames (id 0) also feed the preview quality detector, with the
                // nanosecond timestamp divided by 1000 into microseconds.
                if (item.id == 0) {
                    AutoPreviewQualityDetector.getInstance().update(item.surfaceTexture.getTimestamp() / (long) 1000, -1);
                }
                break;
            }
        }
    }


    /**
     * Returns early when there is no mixer, no item or no pool, in which case the new frame is not
     * latched.
     */
    void CacheFrame(final OpenglMixer.SurfaceTextureItem item) {

        OpenglMixer openglMixer = weakOpenglMixer.get();
        if (openglMixer == null) {
            return;
        }

        if (item == null) {
            return;
        }

        if (item.cacheTexturePool == null) {
            return;
        }

        // updateTexImage latches the newest frame into the external texture and must run before
        // the matrix and timestamp are read, since both describe the latched frame.
        item.surfaceTexture.updateTexImage();
        item.surfaceTexture.getTransformMatrix(item.transformMatrix);
        long timestamp = item.surfaceTexture.getTimestamp();
        FBOHelper.DebugInfo debugInfo = new FBOHelper.DebugInfo();
        debugInfo.name = item.name;
        fboHelper.cacheTexture(cacheExtFullFrame, TextureHelper.drawable2dFullScreen, timestamp, timestamp, 0, item.extTexId, item.cacheWidth, item.cacheHeight, 0, item.cacheTexturePool, debugInfo);

        // The first cached frame's timestamp becomes beginPtsNs; later frames only advance the
        // count and the last-cache times.
        if (item.cacheCount == 0) {
            item.beginPtsNs = timestamp;
        }
        item.cacheCount++;
        item.lastCacheLocalPts = timestamp;
        item.lastCacheSysTime = TimeUtil.now_ms();
    }

    /**
     * True for every id other than 0, including 5 itself, where item 5 matches both clauses but is
     * reset once.
     */
    private boolean containImageCache(int id) {
        return (id != 0);
    }
}
