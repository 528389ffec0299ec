/*
 * Runs the OpenGL mixing pipeline's threads: one cache thread that owns the shared EGL context,
 * one preview mixer session, and a pool of thumbnail mixer sessions, each driven by its own
 * HandlerThread. startCache must run first, because both start methods do nothing while
 * shareContext is null, and stopCache clears it again. Thumbnail sessions move between
 * usedMixerPool and notUsedMixerPool, so stopped threads stay alive and are reused by
 * obtainThumbMixer until clearThumbMixer destroys them. Each running session adds to shared
 * per-source use counters when it is configured and subtracts the same amounts when it is stopped.
 * Most other methods only queue messages to the session handlers, which do the GL work on their
 * own threads.
 */
package com.lanlefen.usbfusion.controller;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.media.ImageReader;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.Mixer.CacheThreadCallback;
import com.lanlefen.usbfusion.controller.Mixer.MixerThreadCallback;
import com.lanlefen.usbfusion.controller.Mixer.ThumbMixerThreadCallback;
import com.lanlefen.usbfusion.core.composer.TextureHelper;
import com.lanlefen.usbfusion.core.utils.GenericFuture;
import com.lanlefen.usbfusion.interfaces.CaptureScreenCallback;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.Assertions;
import com.lanlefen.usbfusion.utils.FPSHelper;
import com.lanlefen.usbfusion.utils.FileLogUtils;
import com.lanlefen.usbfusion.utils.Log;

import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * As a Receiver, handleReceive forwards scene frame-timestamp notifications to every running
 * thumbnail session.
 */
public class OpenglMixer implements Receiver {
    public static final String TAG = "OpenglMixer";
    public static final boolean DEBUG = false;
    /**
     * Slot ids for input sources; getSurfaceTexture matches them against SurfaceTextureItem.id.
     */
    public static final int SURFACE_TEXTURE_ITEM_ID_PROGRAM = 0;
    public static final int SURFACE_TEXTURE_ITEM_ID_HDMI = 1;
    public static final int SURFACE_TEXTURE_ITEM_ID_HDMI_CAMERA = 2;
    public static final int SURFACE_TEXTURE_ITEM_ID_USB_CAMERA = 3;
    public static final int SURFACE_TEXTURE_ITEM_ID_SCREEN_MIRRORING = 4;
    public static final int SURFACE_TEXTURE_ITEM_ID_IMAGE = 5;

    /**
     * Sessions that are currently drawing; stopThumbMixer moves them to the tail of
     * notUsedMixerPool instead of ending their threads.
     */
    private LinkedList<MixerSession> usedMixerPool = new LinkedList<>();
    /**
     * Idle sessions whose threads are still alive; obtainThumbMixer reuses them, and
     * clearThumbMixer is the only method here that ends their threads.
     */
    private LinkedList<MixerSession> notUsedMixerPool = new LinkedList<>();
    /**
     * At most one preview session exists; startPreviewMixer creates it only while this is null,
     * and stopPreviewMixer sets it back to null.
     */
    private MixerSession mPreviewMixerSession = null;
    /**
     * Filled only by startCache from the cache thread's reply and cleared by stopCache; every new
     * mixer thread receives it in its callback.
     */
    private EGLContext shareContext;
    public HandlerThread cacheTexturesThread;
    public Handler cacheTexturesThreadHandler;
    /**
     * Last frame rate passed to startPreviewMixer, scaled by 1000 in the same way
     * configMixerSession uses it (1000 * 15 for 15).
     */
    public int fpsx1000;

    /**
     * Payload of the cache-resize message; updateSourceCachePool always sets poolsize to 3.
     */
    public static class UpdateCacheSizeObj {
        public int id;
        public int width;
        public int height;
        public int poolsize;
    }

    /**
     * One input source: its SurfaceTexture and external texture id, plus a pool of cached textures
     * and the timing state kept for that source.
     */
    public static class SurfaceTextureItem {

        public FPSHelper debugMissFrameFps;
        public SurfaceTexture surfaceTexture;
        public int extTexId;

        public TextureHelper.CacheTexture lastCacheTexture;

        // 最后一针模拟帧时间戳，相对于整个缓存池的第一帧
        public long lastDrawTimeStamp;

        // 上一帧最后一针真实时间戳
        public long lastDrawRemoteTimeStamp;

        // 上一帧真实绘制时间
        public long lastDrawTime;
        public long timeDelta;
        public int id;
        public TextureHelper.CacheTexturePool cacheTexturePool;

        public long sysTimeDeltaPeriod;
        public long sysTimeDeltaUs;
        public long renderDelayUs;


        public boolean renderStarted;
        public long drawCount;
        public long cacheCount;
        // 第一帧的时间戳
        public long beginPtsNs;
        public long beginDelta;
        public float[] transformMatrix;

        public int cacheWidth;
        public int cacheHeight;
        public int cachePoolSize;

        //usb摄像头没有时间戳，要用接收到的系统时间算进度
        public long lastCacheLocalPts;
        public long lastCacheSysTime;

        //debug
        public String name;

        /**
         * Most fields start at -1 to mean "not known yet"; a cache size of -1 never matches real
         * dimensions, so the first resetCachePool call always builds a pool.
         */
        public SurfaceTextureItem(SurfaceTexture surfaceTexture, int extTexId) {
            this.timeDelta = -1;
            this.transformMatrix = new float[16];

            this.cacheWidth = -1;
            this.cacheHeight = -1;
            this.cachePoolSize = -1;
            this.lastCacheLocalPts = -1;
            this.lastCacheSysTime = -1;
            this.name = "Default";
            this.lastDrawTimeStamp = -1;
            this.lastDrawRemoteTimeStamp = -1;
            this.lastDrawTime = -1;
            this.sysTimeDeltaPeriod = 0;
            this.sysTimeDeltaUs = -1;
            this.renderDelayUs = 0;
            this.renderStarted = false;
            this.drawCount = 0;
            this.cacheCount = 0;
            this.beginPtsNs = -1;
            this.beginDelta = -1;
            this.debugMissFrameFps = new FPSHelper("DropFrameFPS");

            this.surfaceTexture = surfaceTexture;
            this.extTexId = extTexId;
            // The drop-frame FPS helper computes its rate over windows of 60 frames.
            debugMissFrameFps.setCalcFrameCount(60);
        }

        /**
         * Rebuilds the pool only if none exists or if width, height or size changed. For example,
         * calling it twice with 1920, 1080, 3 builds once; then calling it with 1280, 720, 3
         * destroys the old pool and builds a new one.
         */
        public void resetCachePool(int w, int h, int poolSize) {
            if (cacheTexturePool == null ||
                    this.cacheWidth != w ||
                    this.cacheHeight != h ||
                    poolSize != this.cachePoolSize) {
                // Destroying first hands lastCacheTexture back to the old pool and frees that pool
                // before the fields take the new size.
                destroyCachePool();
                LogUtils.d("", "resetCachePool size " + poolSize + " w " + w + " h " + h + " id " + id);
                this.cacheWidth = w;
                this.cacheHeight = h;
                this.cachePoolSize = poolSize;
                cacheTexturePool = new TextureHelper.CacheTexturePool(poolSize, w, h);
            }
        }

        /**
         * Returns the last held texture to the pool's free queue before destroyPool runs, so the
         * pool holds it again at that point; both references are nulled so a second call has
         * nothing to undo.
         */
        public void destroyCachePool() {
            if (lastCacheTexture != null) {
                // 最后一张纹理缓存，需要要放到空队列里
                cacheTexturePool.enqueuNotUsed(lastCacheTexture);
                lastCacheTexture = null;
            }

            if (cacheTexturePool != null) {
                cacheTexturePool.destroyPool();
                cacheTexturePool = null;
            }

            LogUtils.d("", "destroyCachePool");
        }

        /**
         * Frees the cache pool first, then the SurfaceTexture, then the external GL texture;
         * glDeleteTextures needs a current GL context on the calling thread.
         */
        public void destroy() {

            destroyCachePool();
            LogUtils.d("debug_release", "SurfaceTextureItem destroy surfaceTexture=" + surfaceTexture);
            if (surfaceTexture != null) {
                surfaceTexture.release();
                surfaceTexture = null;
            }
            // GL never generates texture name 0, so a value above 0 means a texture is still
            // owned; resetting it to 0 and nulling surfaceTexture makes a repeated destroy a
            // no-op.
            if (extTexId > 0) {
                int[] buf = new int[1];
                buf[0] = extTexId;
                GLES20.glDeleteTextures(1, buf, 0);
                extTexId = 0;
            }
        }

        @Override
        public String toString() {
            // With a pool this prints, for example, "1920x1080 3 pool not use:2 used:1"; without
            // one it prints only the size and pool size.
            return cacheTexturePool != null
                    ? String.format("%dx%d %d pool not use:%d used:%d", cacheWidth, cacheHeight, cachePoolSize,
                    cacheTexturePool.notUsedSize(), cacheTexturePool.usedSize())
                    : String.format("%dx%d %d", cacheWidth, cacheHeight, cachePoolSize);
        }
    }

    /**
     * All sources that feed the mixers; reads here hold mSourceCacheItemsLock.
     */
    public LinkedList<SurfaceTextureItem> mSourceCacheItems = new LinkedList<>();

    // 同步锁，同步mSourceCacheItems
    public final Object mSourceCacheItemsLock = new Object();

    /**
     * Shared counts of how many running sessions use each source kind. They are atomic because
     * mixer threads and callers can read them while other threads change them.
     */
    private volatile AtomicInteger useHdmiCount = new AtomicInteger(0);
    private volatile AtomicInteger useHDMICameraCount = new AtomicInteger(0);
    private volatile AtomicInteger useUSBCameraCount = new AtomicInteger(0);
    private volatile AtomicInteger useProgramCount = new AtomicInteger(0);

    // 记录当前的帧时间戳
    public AbstractMap.SimpleEntry<Integer, Long> frameEntry;

    /**
     * A mixer render thread, its handler and its target surface. The has* fields record how much
     * this session added to each shared counter, so stopping it can subtract exactly that amount.
     * mixerWorking is volatile because it is written from calling threads while the session object
     * is also handed to the mixer callback.
     */
    public static class MixerSession {
        public Handler mixerThreadHandler;
        public volatile boolean mixerWorking; //false=stopped
        public boolean playVideo = false;
        public HandlerThread mixerThread;
        public SurfaceTexture surfaceTexture;
        public int hasHdmi;
        public int hasCamera;
        public int hasUSBCamera;
        public int hasProgram;
        public boolean requestSnapShot = false;
        public int fpsx1000;
    }

    /**
     * Shuts down the cache thread, then the preview session, then every thumbnail session, whether
     * running or idle.
     */
    public void destroy() {
        stopCache();
        stopPreviewMixer();
        clearThumbMixer();
    }

    /**
     * Searches linearly under the lock and returns the first item with a matching id; if nothing
     * matches, checkState(false) is reached before the null return.
     */
    public SurfaceTexture getSurfaceTexture(int texTargetId) {
        synchronized (mSourceCacheItemsLock) {
            for (SurfaceTextureItem v : mSourceCacheItems) {
                if (v.id == texTargetId) {
                    Assertions.checkState(v.surfaceTexture != null);
                    LogUtils.d("getSurfaceTexture", "get surfaceTexture " + v.surfaceTexture);
                    return v.surfaceTexture;
                }
            }
        }
        Assertions.checkState(false);
        return null;
    }

    /**
     * Queues a reset to idle sessions as well as running ones, so a reused session also starts
     * from reset item state.
     */
    public void resetItemStatus() {
        for (MixerSession s : usedMixerPool) {
            s.mixerThreadHandler.obtainMessage(MixerThreadCallback.MSG_MIXER_RESET_ITEM_STATUS).sendToTarget();
        }

        for (MixerSession s : notUsedMixerPool) {
            s.mixerThreadHandler.obtainMessage(MixerThreadCallback.MSG_MIXER_RESET_ITEM_STATUS).sendToTarget();
        }
    }


    /**
     * Does nothing while the cache thread exists, so a second call ignores its size arguments.
     * Otherwise it starts the thread, sends the create message with w and h, and takes the shared
     * EGL context back through the future.
     */
    public void startCache(int w, int h) {
        if (cacheTexturesThread == null) {
            cacheTexturesThread = new HandlerThread("CacheThread", android.os.Process.THREAD_PRIORITY_AUDIO);
            cacheTexturesThread.start();
            cacheTexturesThreadHandler = new Handler(cacheTexturesThread.getLooper(), new CacheThreadCallback(this));
            GenericFuture<EGLContext> shareCtxReturned = new GenericFuture<>();
            // 初始化缓存线程，返回共享的EGLContext
            Message.obtain(cacheTexturesThreadHandler, CacheThreadCallback.MSG_CACHE_THREAD_CREATE, w, h, shareCtxReturned).sendToTarget();

            try {
                shareContext = shareCtxReturned.get();
            } catch (InterruptedException ie) {
                // Interruption becomes a RuntimeException, so the caller never returns normally
                // with shareContext still unset.
                throw new RuntimeException("Failed to init CacheThread", ie);
            }
        }
    }

    /**
     * Sends the destroy message, then joins the cache thread; the handler, thread and context are
     * cleared only after join returns.
     */
    public void stopCache() {
        if (cacheTexturesThread != null) {
            cacheTexturesThreadHandler.sendEmptyMessage(CacheThreadCallback.MSG_CACHE_THREAD_DESTROY);
            try {
                cacheTexturesThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            cacheTexturesThreadHandler = null;
            cacheTexturesThread = null;
            shareContext = null;
        }
    }


    /**
     * Ignored when the cache thread is not running; otherwise it queues a resize for source id to
     * w by h with a pool of 3 textures.
     */
    public void updateSourceCachePool(int id, int w, int h) {
        LogUtils.d("", "updateSourceCachePool source! size " + w + " height " + h + " id " + id);
        if (cacheTexturesThread != null) {
            UpdateCacheSizeObj obj = new UpdateCacheSizeObj();
            obj.id = id;
            obj.width = w;
            obj.height = h;
            obj.poolsize = 3;
            cacheTexturesThreadHandler.obtainMessage(CacheThreadCallback.MSG_CACHE_RESZIE_CACHE_TEXTURE, 0, 0, obj)
                    .sendToTarget();
        }
    }

    /**
     * 开启预览混音器
     */
    public boolean startPreviewMixer(SurfaceTexture surfaceTexture, int w, int h, int fpsx1000) {
        // Has three cases: with a context and no session it creates a new one; with a session and
        // a different surface it retargets the existing thread; otherwise it returns false.
        if (shareContext != null && mPreviewMixerSession == null) {
            Log.d(TAG, "startPreviewMixer 1 surfaceTexture=" + surfaceTexture);
            this.fpsx1000 = fpsx1000;
            GenericFuture<Boolean> outFutures = new GenericFuture<>();

            mPreviewMixerSession = new MixerSession();
            mPreviewMixerSession.fpsx1000 = fpsx1000;
            mPreviewMixerSession.surfaceTexture = surfaceTexture;
            mPreviewMixerSession.mixerThread = new HandlerThread("MixerThread", android.os.Process.THREAD_PRIORITY_AUDIO);
            mPreviewMixerSession.mixerThread.start();

            // Marks the preview as using the program source once; stopPreviewMixer subtracts
            // exactly this one use.
            mPreviewMixerSession.hasProgram = 1;
            addProgramUseCount();

            MixerThreadCallback handlerCallback = new MixerThreadCallback(shareContext, mPreviewMixerSession, this);
            mPreviewMixerSession.mixerThreadHandler = new Handler(mPreviewMixerSession.mixerThread.getLooper(), handlerCallback);

            // arg1 and arg2 carry the size, and obj carries the reply future together with the
            // output surface.
            Message.obtain(mPreviewMixerSession.mixerThreadHandler, MixerThreadCallback.MSG_MIXER_THREAD_CREATE, w, h, new Object[]{outFutures, surfaceTexture}).sendToTarget();

            try {

                // If creation reports false, mixerWorking stays false and no draw is queued, but
                // the method still returns true.
                Boolean bSuc = outFutures.get();
                if (bSuc) {
                    mPreviewMixerSession.mixerWorking = true;
                    mPreviewMixerSession.mixerThreadHandler.sendEmptyMessage(MixerThreadCallback.MSG_MIXER_THREAD_DRAW_FRAME);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else if (mPreviewMixerSession != null && mPreviewMixerSession.mixerThreadHandler != null && mPreviewMixerSession.surfaceTexture != surfaceTexture) {
            Log.d(TAG, "startPreviewMixer 2 surfaceTexture=" + surfaceTexture + " old st=" + mPreviewMixerSession.surfaceTexture);

            Object[] objs = new Object[2];
            objs[0] = surfaceTexture;
            objs[1] = null;
            mPreviewMixerSession.surfaceTexture = surfaceTexture;
            mPreviewMixerSession.mixerThreadHandler.obtainMessage(MixerThreadCallback.MSG_MEXER_THREAD_RESET_PREVIEW, objs).sendToTarget();
        } else {
            // Reached when there is no shared context yet, or when the same surface is already in
            // use.
            if (mPreviewMixerSession != null) {
                Log.d(TAG, "startPreviewMixer 3 surfaceTexture=" + surfaceTexture + " old st=" + mPreviewMixerSession.surfaceTexture);
            }
            return false;
        }
        return true;
    }

    /**
     * 结束预览混音器
     */
    public void stopPreviewMixer() {

        // Clears the working flag and drops queued draw messages before queueing destroy, so
        // destroy is the next message the thread handles; join then waits for the thread to end.
        if (mPreviewMixerSession != null) {
            Log.d(TAG, "stopPreviewMixer");
            mPreviewMixerSession.mixerThread.interrupt();
            mPreviewMixerSession.mixerWorking = false;
            mPreviewMixerSession.mixerThreadHandler.removeMessages(MixerThreadCallback.MSG_MIXER_THREAD_DRAW_FRAME);
            mPreviewMixerSession.mixerThreadHandler.sendEmptyMessage(MixerThreadCallback.MSG_MIXER_THREAD_DESTROY);

            try {
                mPreviewMixerSession.mixerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Balances the addProgramUseCount made in startPreviewMixer.
            subtractProgramUseCount();

            mPreviewMixerSession.mixerThreadHandler = null;
            mPreviewMixerSession.mixerThread = null;
            mPreviewMixerSession = null;
        }
    }

    /**
     * 暂停预览混音器
     */
    public void pausePreviewMixer() {
        if (mPreviewMixerSession != null) {
            // Only clears the flag; queued messages stay in place, which is why resumePreviewMixer
            // queues a fresh draw message.
            mPreviewMixerSession.mixerWorking = false;
        }
    }

    /**
     * 恢复预览混音器
     */
    public void resumePreviewMixer() {
        if (mPreviewMixerSession != null) {
            mPreviewMixerSession.mixerWorking = true;
            mPreviewMixerSession.mixerThreadHandler.sendEmptyMessage(MixerThreadCallback.MSG_MIXER_THREAD_DRAW_FRAME);
        }
    }

    /**
     * 设置预览宽高
     */
    public void resetPreviewSize(int width, int height) {
        // Ignored when no preview session is running; the new size goes as arg1 and arg2.
        if(mPreviewMixerSession != null && mPreviewMixerSession.mixerThreadHandler != null) {
            Message.obtain(mPreviewMixerSession.mixerThreadHandler, MixerThreadCallback.MSG_MIXER_THREAD_PREVIEW_SIZE_CHANGED, width, height).sendToTarget();
        }
    }

    /**
     * captureScreen creates this future, and its worker thread waits through it for an
     * ImageReader. While it is non-null, further captures are refused; it returns to null when the
     * capture ends.
     */
    public GenericFuture<ImageReader> imageReaderGenericFuture=null;
    public boolean captureScreen(CaptureScreenCallback callback){
        // A capture needs a working preview session and no capture already in progress.
        if(mPreviewMixerSession != null && mPreviewMixerSession.mixerWorking && imageReaderGenericFuture==null){
            imageReaderGenericFuture = new GenericFuture<>();
            // Raises the snapshot request on the preview session, then waits for the reader on a
            // separate thread so the caller returns at once.
            mPreviewMixerSession.requestSnapShot = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ImageReader imageReader = null;
                    try {
                        imageReader = imageReaderGenericFuture.get();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Image image = imageReader.acquireLatestImage();

                    if (image != null) {
                        int width = image.getWidth();
                        int height = image.getHeight();
                        final Image.Plane[] planes = image.getPlanes();
                        final ByteBuffer buffer = planes[0].getBuffer();
                        //每个像素的间距
                        int pixelStride = planes[0].getPixelStride();
                        //总的间距
                        int rowStride = planes[0].getRowStride();
                        // Rows can be longer than the visible pixels. For example, width 1280,
                        // pixelStride 4 and rowStride 5376 give 256 padding bytes, so the bitmap
                        // is 1280 + 64 = 1344 pixels wide and copyPixelsFromBuffer takes each
                        // padded row whole.
                        int rowPadding = rowStride - pixelStride * width;
                        Bitmap mScreenBitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
                        mScreenBitmap.copyPixelsFromBuffer(buffer);
                        mScreenBitmap.setHasAlpha(false);
                        // Closing the image returns its buffer to the reader before the bitmap
                        // goes to the callback.
                        image.close();
                        if(callback!=null)
                        callback.onDone(mScreenBitmap);
                    }
                    // Also reached when no image was available, so a failed capture still lets the
                    // next one start.
                    imageReaderGenericFuture = null;
                }
            }).start();
            return true;
        }
        return false;
    }

    /**
     * 开启一个混音器
     */
    public void obtainThumbMixer(SurfaceTexture surfaceTexture, int w, int h, int fpsx1000, SceneProtocol.SceneInfo sceneInfo) {
        // When an idle session exists, it reuses that session's thread by retargeting it;
        // otherwise it starts a new thread, and only in that case are w and h used.
        int notUsePoolSize = notUsedMixerPool.size();
        if (notUsePoolSize != 0) {
            boolean isUsePoolContain = false;
            for (MixerSession mixerSession : usedMixerPool) {
                if (mixerSession.surfaceTexture == surfaceTexture) {
                    isUsePoolContain = true;
                    break;
                }
            }
            if (isUsePoolContain) {
                FileLogUtils.getInstance().logMessage("debug_mixer","obtain a using surfaceTexture:" + surfaceTexture);
                // stopThumbMixer moves that session into the idle pool, so the search below finds
                // it and gives the same surface back to it.
                this.stopThumbMixer(surfaceTexture);
            }
            MixerSession targetMixer = null;

            // Prefers the idle session that last drew to this surface, which keeps the thread and
            // the surface paired.
            for (Iterator<MixerSession> iterator = notUsedMixerPool.listIterator(); iterator.hasNext(); ) {
                MixerSession mixer = iterator.next();
                if (mixer.surfaceTexture == surfaceTexture) {
                    iterator.remove();
                    targetMixer = mixer;
                    break;
                }
            }
            if (targetMixer == null) {
                // poll takes the head, and stopped sessions are offered at the tail, so this picks
                // the session that has been idle longest.
                targetMixer = notUsedMixerPool.poll();
            }

            if (targetMixer != null) {
                Object[] objs = new Object[2];
                objs[0] = surfaceTexture;
                objs[1] = sceneInfo;
                targetMixer.fpsx1000 = fpsx1000;
                // configMixerSession overwrites the fpsx1000 just set with 10000 or 15000, so
                // MSG_MIXER_RESET_FPS sends the configured rate, not the argument.
                configMixerSession(targetMixer, sceneInfo);

                targetMixer.surfaceTexture = surfaceTexture;
                // The handler processes these in order: retarget the surface with the scene, reset
                // the rate, reset item state, then start drawing.
                targetMixer.mixerThreadHandler.obtainMessage(MixerThreadCallback.MSG_MEXER_THREAD_RESET_PREVIEW, objs).sendToTarget();
                targetMixer.mixerThreadHandler.obtainMessage(MixerThreadCallback.MSG_MIXER_RESET_FPS, targetMixer.fpsx1000, 0).sendToTarget();
                targetMixer.mixerThreadHandler.obtainMessage(MixerThreadCallback.MSG_MIXER_RESET_ITEM_STATUS, targetMixer.fpsx1000, 0).sendToTarget();
                targetMixer.playVideo = false;
                targetMixer.mixerWorking = true;
                targetMixer.mixerThreadHandler.sendEmptyMessage(MixerThreadCallback.MSG_MIXER_THREAD_DRAW_FRAME);

                usedMixerPool.offer(targetMixer);
                FileLogUtils.getInstance().logMessage("debug_mixer","obtainThumbMixer surfaceTexture:" + surfaceTexture + " mixer:" + targetMixer + " sceneInfo:" + sceneInfo + " usedMixerPool size:" + usedMixerPool.size() + " notUsedPoolSize:" + notUsedMixerPool.size());
            }
        } else {
            boolean isUsePoolContain = false;
            for (MixerSession mixerSession : usedMixerPool) {
                if (mixerSession.surfaceTexture == surfaceTexture) {
                    isUsePoolContain = true;
                    break;
                }
            }
            if (isUsePoolContain) {
                FileLogUtils.getInstance().logMessage("debug_mixer", "start a using surfaceTexture:" + surfaceTexture);
                this.stopThumbMixer(surfaceTexture);
            }
            this.startThumbMixer(surfaceTexture, w, h, fpsx1000, sceneInfo);
            FileLogUtils.getInstance().logMessage("debug_mixer", "startMixer usedMixerPool size:" + usedMixerPool.size() + " notUsedPoolSize:" + notUsedMixerPool.size() + " surfaceTexture=" + surfaceTexture);
        }
    }

    /**
     * Counts the layers of each source type, sets the session's rate and adds to the shared use
     * counters. The rate starts at 10000 and becomes 15000 once any counted layer of type 2 to 5
     * is not excluded. For example, a type-0 scene with layers of source types 2 and 7 gives
     * fpsx1000 15000 and programCount 1.
     */
    private void configMixerSession(MixerSession session,SceneProtocol.SceneInfo sceneInfo) {
        session.fpsx1000 = 1000 * 10;
        int cameraCount = 0;
        int usbCameraCount = 0;
        int hdmiCount = 0;
        int programCount = 0;

        for (SceneProtocol.LayerInfo layerInfo : sceneInfo.getLayerList()) {
            // indexOf gives the first equal element's position, so index matches this layer's
            // position as long as no earlier layer is equal to it.
            int index = sceneInfo.getLayerList().indexOf(layerInfo);
            boolean isExcludePublishPos=false;
            boolean isExcludePreviewPos;
            // In type-3 scenes that are not template 2, every layer is counted but none raises the
            // rate, so it stays at 10000.
            isExcludePublishPos= sceneInfo.getType() == 3 && sceneInfo.getTemplate() != 2;
            // In type-3 scenes with template 2, the layer at position 1 is skipped completely: it
            // is neither counted nor allowed to change the rate.
            isExcludePreviewPos= sceneInfo.getType() == 3 && sceneInfo.getTemplate() == 2 && index==1;
            if(isExcludePreviewPos)continue;
            switch (layerInfo.getSourceType()) {
                case 2:
                    if(!isExcludePublishPos)session.fpsx1000 = 1000 * 15;
                    programCount ++;
                    break;
                case 3:
                    if(!isExcludePublishPos)session.fpsx1000 = 1000 * 15;
                    hdmiCount ++;
                    break;
                case 4:
                    if(!isExcludePublishPos)session.fpsx1000 = 1000 * 15;
                    cameraCount++;
                    break;
                case 5:
                    if(!isExcludePublishPos)session.fpsx1000 = 1000 * 15;
                    usbCameraCount ++;
                    break;
                default:
                    break;
            }

        }
        // These are set before the switch so the stop methods can subtract them later; case 1
        // replaces hasHdmi with 1.
        session.hasCamera = cameraCount;
        session.hasUSBCamera = usbCameraCount;
        session.hasHdmi = hdmiCount;
        session.hasProgram = programCount;

        // 按场景类型累加各个源的使用计数
        switch (sceneInfo.getType()) {
            // The per-layer totals are stored in the has* fields above, and the stop methods
            // subtract exactly those. Accumulation depends on the scene type. Type 0 adds program,
            // HDMI and each camera kind once per layer. Type 1 adds a single HDMI use whatever
            // the layers are and sets hasHdmi to 1. Type 2 adds each camera kind once per layer.
            // Type 3 adds once per layer for every kind. Other types add nothing.
            case 0:

                for (int i = 0; i < programCount; i++) {
                    addProgramUseCount();
                }
                    for (int i = 0; i < usbCameraCount; i++) {
                        addCameraUseCount(5);
                    }
                    for (int i = 0; i < cameraCount; i++) {
                        addCameraUseCount(4);
                    }


                for (int j = 0; j < hdmiCount; j++) {
                    addHdmiUseCount();
                }
                break;
            case 1:
                session.hasHdmi = 1;
                addHdmiUseCount();
                break;
            case 2:
                for (int i = 0; i < usbCameraCount; i++) {
                    addCameraUseCount(5);
                }
                for (int i = 0; i < cameraCount; i++) {
                    addCameraUseCount(4);
                }
                break;
            case 3:
                for (int i = 0; i < usbCameraCount; i++) {
                    addCameraUseCount(5);
                }
                for (int i = 0; i < cameraCount; i++) {
                    addCameraUseCount(4);
                }
                for (int j = 0; j < hdmiCount; j++) {
                    addHdmiUseCount();
                }
                for (int j = 0; j < programCount; j++) {
                    addProgramUseCount();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 开启一个混音器
     */
    public void startThumbMixer(SurfaceTexture surfaceTexture, int w, int h, int fpsx1000, SceneProtocol.SceneInfo sceneInfo) {
        // A null scene is ignored; without a shared context nothing is started, and only the two
        // log lines are written.
        if (sceneInfo == null) {
            return;
        }
        FileLogUtils.getInstance().logMessage("debug_mixer","startMixer 1");
        if (shareContext != null) {
            GenericFuture<Boolean> outFutures = new GenericFuture<>();
            MixerSession session = new MixerSession();
            // configMixerSession overwrites this value right away.
            session.fpsx1000 = fpsx1000;
            configMixerSession(session, sceneInfo);
            session.surfaceTexture = surfaceTexture;
            session.mixerThread = new HandlerThread("MixerThread", android.os.Process.THREAD_PRIORITY_AUDIO);
            session.mixerThread.start();

            // Thumbnail sessions use ThumbMixerThreadCallback with the scene info, but their
            // messages use the MixerThreadCallback codes.
            ThumbMixerThreadCallback handlerCallback = new ThumbMixerThreadCallback(shareContext,sceneInfo, session, this);
            session.mixerThreadHandler = new Handler(session.mixerThread.getLooper(), handlerCallback);

            Message.obtain(session.mixerThreadHandler, MixerThreadCallback.MSG_MIXER_THREAD_CREATE, w, h, new Object[]{outFutures, surfaceTexture}).sendToTarget();

            try {

                Boolean bSuc = outFutures.get();
                if (bSuc) {
                    session.playVideo=false;
                    session.mixerWorking = true;
                    session.mixerThreadHandler.sendEmptyMessage(MixerThreadCallback.MSG_MIXER_THREAD_DRAW_FRAME);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The session joins the running pool even if creation returned false or the wait was
            // interrupted.
            usedMixerPool.offer(session);
        }
        FileLogUtils.getInstance().logMessage("debug_mixer","startMixer 2");
    }

    /**
     * 销毁所有休眠的混音器
     */
    public void clearThumbMixer() {
        // Running sessions first move to the idle pool, which subtracts their counts; then each
        // idle thread is shut down in the same order stopPreviewMixer uses and removed from the
        // list.
        stopThumbMixer();
        ListIterator<MixerSession> listIterator = notUsedMixerPool.listIterator();
        while (listIterator.hasNext()) {
            MixerSession mixerSession = listIterator.next();
            mixerSession.mixerThread.interrupt();
            mixerSession.mixerWorking = false;
            mixerSession.mixerThreadHandler.removeMessages(MixerThreadCallback.MSG_MIXER_THREAD_DRAW_FRAME);
            mixerSession.mixerThreadHandler.sendEmptyMessage(MixerThreadCallback.MSG_MIXER_THREAD_DESTROY);
            try {
                mixerSession.mixerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mixerSession.mixerThreadHandler = null;
            mixerSession.mixerThread = null;
            listIterator.remove();
        }
    }

    /**
     * 停止所有正在运行的混音器
     */
    public void stopThumbMixer() {
        // Moves every running session to the idle pool without a pause message or join, so their
        // threads stay alive with mixerWorking false.
        ListIterator<MixerSession> usedListIterator = usedMixerPool.listIterator();
        while (usedListIterator.hasNext()) {
            MixerSession mixerSession = usedListIterator.next();
            usedListIterator.remove();

            // The post-decrement loop subtracts the value once per unit and leaves the field at
            // -1. For example, hasHdmi 2 subtracts twice and ends at -1; configMixerSession
            // assigns new counts whenever the session is reused.
            while (mixerSession.hasHdmi-- > 0) {
                subtractHdmiUseCount();
            }

            while (mixerSession.hasCamera-- > 0) {
                subtractCameraUseCount(4);
            }

            while (mixerSession.hasUSBCamera-- > 0) {
                subtractCameraUseCount(5);
            }

            while (mixerSession.hasProgram-- > 0) {
                subtractProgramUseCount();
            }
            mixerSession.mixerWorking = false;
            notUsedMixerPool.offer(mixerSession);
        }
    }

    /**
     * 暂停所有正在运行的混音器
     */
    public void pauseThumbMixer() {
        // Only clears the flags; resumeThumbMixer queues a new draw message for each session.
        Iterator<MixerSession> iterator = usedMixerPool.iterator();
        while (iterator.hasNext()) {
            MixerSession next = iterator.next();
            next.mixerWorking = false;
        }
    }

    /**
     * 恢复所有正在运行的混音器
     */
    public void resumeThumbMixer() {
        Iterator<MixerSession> iterator = usedMixerPool.iterator();
        while (iterator.hasNext()) {
            MixerSession next = iterator.next();
            next.mixerWorking = true;
            next.mixerThreadHandler.sendEmptyMessage(MixerThreadCallback.MSG_MIXER_THREAD_DRAW_FRAME);
        }
    }

    /**
     * 设置改变的源id
     */
    public void setThumbChangedSourceId(int changedSourceId) {
        // The id goes as the message obj, autoboxed to Integer, to every running session.
        ListIterator<MixerSession> usedListIterator = usedMixerPool.listIterator();
        while (usedListIterator.hasNext()) {
            MixerSession session = usedListIterator.next();
            session.mixerThreadHandler.obtainMessage(MixerThreadCallback.MSG_MIXER_CHANGED_SOURCE_THUMB, changedSourceId).sendToTarget();
        }
    }

    /**
     * 停止指定表面纹理混音器
     */
    public void stopThumbMixer(SurfaceTexture surfaceTexture) {
        // Stops only the first running session bound to this surface, subtracting its counts and
        // moving it to the idle pool with its thread still alive.
        ListIterator<MixerSession> usedListIterator = usedMixerPool.listIterator();
        while (usedListIterator.hasNext()) {
            MixerSession mixerSession = usedListIterator.next();
            if (mixerSession.surfaceTexture == surfaceTexture) {
                usedListIterator.remove();

                while (mixerSession.hasHdmi-- > 0) {
                    subtractHdmiUseCount();
                }

                while (mixerSession.hasCamera-- > 0) {
                    subtractCameraUseCount(4);
                }

                while (mixerSession.hasUSBCamera-- > 0) {
                    subtractCameraUseCount(5);
                }

                while (mixerSession.hasProgram-- > 0) {
                    subtractProgramUseCount();
                }

                mixerSession.mixerWorking = false;
                mixerSession.playVideo=false;
                mixerSession.mixerThread.interrupt();
                GenericFuture<Boolean> future = new GenericFuture<>();
                // 等待混音线程释放窗口表面
                mixerSession.mixerThreadHandler.obtainMessage(MixerThreadCallback.MSG_MIXER_PAUSE, future).sendToTarget();
                try {
                    // Blocks the caller until the mixer thread completes the future.
                    future.get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The pause has already been handled, so any draw queued before it has run; this
                // drops draws queued after it.
                mixerSession.mixerThreadHandler.removeMessages(MixerThreadCallback.MSG_MIXER_THREAD_DRAW_FRAME);

                notUsedMixerPool.offer(mixerSession);
                break;
            }
        }
        // Logged whether or not a session matched.
        Log.d(TAG, "stopMixer SurfaceTexture=" + surfaceTexture + " usedMixerPool size:" + usedMixerPool.size() + " notUsedPoolSize:" + notUsedMixerPool.size());

    }

    public void resetFrameTimeStamp(int index) {

        Iterator<MixerSession> iterator = usedMixerPool.iterator();
        while (iterator.hasNext()) {
            MixerSession next = iterator.next();
            // The source index goes as arg1 and a fixed Long goes as obj, to every running
            // session.
            next.mixerThreadHandler.obtainMessage(MixerThreadCallback.MSG_MIXER_RESET_FRAME_TIMESTAMP, index, 0, Long.valueOf(4611686018427387903L)).sendToTarget();
        }

    }

    public void startVideoPlay(SurfaceTexture surfaceTexture, boolean isLoop) {
        Iterator<MixerSession> iterator = usedMixerPool.iterator();
        while (iterator.hasNext()) {
            MixerSession next = iterator.next();
            if(next.surfaceTexture==surfaceTexture){
                LogUtils.d("OpenglMixerstartVideoPlay success");

                // Only the first running session bound to the surface gets the start flag true;
                // isLoop is not sent.
                next.mixerThreadHandler.obtainMessage(MixerThreadCallback.MSG_MIXER_START_VIDEO_PLAY,true).sendToTarget();
                break;
            }
        }

    }

    public void stopVideoPlay(SurfaceTexture surfaceTexture) {
        Iterator<MixerSession> iterator = usedMixerPool.iterator();
        while (iterator.hasNext()) {
            MixerSession next = iterator.next();
            if(next.surfaceTexture==surfaceTexture){
                LogUtils.d("OpenglMixerstopVideoPlay success");

                // Uses the same message code as startVideoPlay, with false as its payload.
                next.mixerThreadHandler.obtainMessage(MixerThreadCallback.MSG_MIXER_START_VIDEO_PLAY,false).sendToTarget();
                break;
            }
        }
    }

    /**
     * 暂停指定表面纹理混音器
     */
    public void pauseThumbMixer(SurfaceTexture surfaceTexture) {
        Iterator<MixerSession> iterator = usedMixerPool.iterator();
        while (iterator.hasNext()) {
            MixerSession next = iterator.next();
            // Only the first matching session is paused, and only by clearing its flag.
            if (next.surfaceTexture == surfaceTexture) {
                next.mixerWorking = false;
                break;
            }
        }
    }

    /**
     * 恢复指定表面纹理混音器
     */
    public void resumeThumbMixer(SurfaceTexture surfaceTexture) {
        // A null surface is ignored here, while the other per-surface methods compare it as given.
        if (surfaceTexture == null) {
            return;
        }
        Iterator<MixerSession> iterator = usedMixerPool.iterator();
        while (iterator.hasNext()) {
            MixerSession next = iterator.next();
            if (next.surfaceTexture == surfaceTexture) {
                next.mixerWorking = true;
                // Queues a draw so the matching session starts drawing again after being paused.
                next.mixerThreadHandler.sendEmptyMessage(MixerThreadCallback.MSG_MIXER_THREAD_DRAW_FRAME);
                break;
            }
        }
    }

    public void handleScreenMirroringChanged() {
        Iterator<MixerSession> iterator = usedMixerPool.iterator();
        while (iterator.hasNext()) {
            MixerSession next = iterator.next();
            // Tells every running session that screen mirroring changed; idle sessions receive
            // nothing.
            next.mixerThreadHandler.obtainMessage(MixerThreadCallback.MSG_MIXER_THREAD_DELAY_MIRROR_FRAME).sendToTarget();
        }
    }

    public void addCameraUseCount(int sourceType) {
        // Source type 4 counts as HDMI camera and 5 as USB camera, matching the layer types in
        // configMixerSession; any other value is ignored.
        switch (sourceType) {
            case 4:
                useHDMICameraCount.getAndIncrement();
                Log.d("debug_count", "addHDMICameraUseCount " + useHDMICameraCount);
                break;
            case 5:
                useUSBCameraCount.getAndIncrement();
                Log.d("debug_count", "addUSBCameraUseCount " + useUSBCameraCount);
                break;
            default:
                break;
        }
    }

    public void subtractCameraUseCount(int sourceType) {
        switch (sourceType) {
            case 4:
                useHDMICameraCount.getAndDecrement();
                break;
            case 5:
                useUSBCameraCount.getAndDecrement();
                break;
            default:
                // Unlike addCameraUseCount, any type other than 4 or 5 fails the argument check.
                Assertions.checkArgument(false);
                break;
        }
        Log.d("debug_count", "subtractCameraUseCount " + useHDMICameraCount);
    }

    public int getCameraUseCount(int sourceType) {
        int count = 0;

        // Returns 0 for any other type unless checkArgument(false) throws first.
        switch (sourceType) {
            case 4:
                count = useHDMICameraCount.get();
                break;
            case 5:
                count = useUSBCameraCount.get();
                break;
            default:
                Assertions.checkArgument(false);
                break;
        }

        return count;
    }

    /**
     * Called once per HDMI layer by configMixerSession, and once per type-1 scene.
     */
    public void addHdmiUseCount() {
        this.useHdmiCount.getAndIncrement();
        Log.d("debug_count", "addHdmiUseCount " + useHdmiCount);
    }

    public void subtractHdmiUseCount() {
        this.useHdmiCount.getAndDecrement();
        Log.d("debug_count", "subtractHdmiUseCount " + useHdmiCount);
    }

    public int getHdmiUseCount() {
        return this.useHdmiCount.get();
    }

    /**
     * Called by startPreviewMixer and by configMixerSession for program layers.
     */
    public void addProgramUseCount() {
        this.useProgramCount.getAndIncrement();
        Log.d("debug_count", "addProgramUseCount " + useProgramCount);
    }

    public void subtractProgramUseCount() {
        this.useProgramCount.getAndDecrement();
        Log.d("debug_count", "subtractProgramUseCount " + useProgramCount);
    }

    public int getProgramUseCount() {
        return this.useProgramCount.get();
    }

    @Override
    public void handleReceive(int api, String response, Command command) {
        // Only two APIs are handled, and both messages go only to running sessions.
        switch (api) {
            case SceneProtocol.CMD_SCENE_NOTIFY_EFFECTIVE_FRAME_TIMESTAMP:
                // A response that Gson parses to null is ignored and frameEntry is left unchanged.
                SceneProtocol.NotifyFramePts notifyFramePts = GsonUtils.fromJson(response, SceneProtocol.NotifyFramePts.class);
                if (notifyFramePts != null) {
                    LogUtils.d("CMD_SCENE_NOTIFY_EFFECTIVE_FRAME_TIMESTAMP" + " currentID=" + notifyFramePts.currentID + " currentTimeMs=" + notifyFramePts.currentTimeMs);
                    // Stored so CMD_SCENE_NOTIFY_CURRENT_CHANGED can resend the same pair later.
                    frameEntry = new AbstractMap.SimpleEntry<>(notifyFramePts.currentID, notifyFramePts.currentTimeMs);
                    Iterator<MixerSession> iterator = usedMixerPool.iterator();
                    while (iterator.hasNext()) {
                        MixerSession next = iterator.next();
                        // The source id goes as arg1 and the time in ms as a Long obj.
                        next.mixerThreadHandler.obtainMessage(MixerThreadCallback.MSG_MIXER_THREAD_EFFECT_FRAME_PTS, notifyFramePts.currentID, 0, Long.valueOf(notifyFramePts.currentTimeMs)).sendToTarget();
                    }
                }
                break;
            case SceneProtocol.CMD_SCENE_NOTIFY_CURRENT_CHANGED:
                // Before any timestamp notification has arrived, a current-changed event sends
                // nothing.
                if(frameEntry!=null){
                    Iterator<MixerSession> iterator = usedMixerPool.iterator();
                    while (iterator.hasNext()) {
                        MixerSession next = iterator.next();
                        next.mixerThreadHandler.obtainMessage(MixerThreadCallback.MSG_MIXER_THREAD_EFFECT_FRAME_PTS, frameEntry.getKey(), 0, frameEntry.getValue()).sendToTarget();
                    }
                }
                break;
            default:
                break;
        }
    }
}
