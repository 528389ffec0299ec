/*
 * Runs an OpenGL mixing loop from Handler messages. Messages create an EGL context shared with
 * another context, bind a preview window surface over a SurfaceTexture, redraw frames at a fixed
 * rate, resize surfaces and tear everything down. Each draw-frame message paces itself against a
 * start time and takes the newest usable cached texture of the id-0 source item under the mixer's
 * item lock. It draws that texture full screen, blits the result into an ImageReader when a
 * snapshot was requested, and posts the next draw-frame message while the session reports it is
 * working. Every GL call happens inside these handlers, so the create message must be handled
 * before any draw, resize or snapshot message, and destroy releases everything before quitting the
 * thread.
 */
package com.lanlefen.usbfusion.controller.Mixer;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.ImageReader;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.os.Handler;
import android.os.Message;
import android.util.Size;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.lanlefen.usbfusion.controller.OpenglMixer;
import com.lanlefen.usbfusion.core.composer.TextureHelper;
import com.lanlefen.usbfusion.core.gles.EglCore;
import com.lanlefen.usbfusion.core.gles.FullFrameRect;
import com.lanlefen.usbfusion.core.gles.GlUtil;
import com.lanlefen.usbfusion.core.gles.Texture2dProgram;
import com.lanlefen.usbfusion.core.gles.WindowSurface;
import com.lanlefen.usbfusion.core.utils.GenericFuture;
import com.lanlefen.usbfusion.core.utils.TimeCostUtil;
import com.lanlefen.usbfusion.core.utils.TimeUtil;
import com.lanlefen.usbfusion.utils.Assertions;
import com.lanlefen.usbfusion.utils.DeltaUtil;
import com.lanlefen.usbfusion.utils.FPSHelper;
import com.lanlefen.usbfusion.utils.FileLogUtils;

import java.lang.ref.WeakReference;

public class MixerThreadCallback implements Handler.Callback {
    public static final String TAG = "OpenglMixer";
    // 创建
    public static final int MSG_MIXER_THREAD_CREATE           = 0x0;
    // 销毁
    public static final int MSG_MIXER_THREAD_DESTROY          = 0x1;
    // 主要的画帧逻辑
    public static final int MSG_MIXER_THREAD_DRAW_FRAME      = 0x2;
    public static final int MSG_MIXER_THREAD_EFFECT_FRAME_PTS   = 0x3;
    public static final int MSG_MIXER_START_VIDEO_PLAY          = 0x4;
    public static final int MSG_MEXER_THREAD_RESET_PREVIEW = 0x5;
    public static final int MSG_MIXER_RESET_FRAME_TIMESTAMP = 0x6;
    public static final int MSG_MIXER_THREAD_DELAY_MIRROR_FRAME = 0x7;
    public static final int MSG_MIXER_THREAD_RESUME_MIRROR_FRAME = 0x8;
    public static final int MSG_MIXER_RESET_ITEM_STATUS = 0x9;
    /**
     * arg1 carries frames per second times 1000; see handleMixerResetFPS for the accepted range.
     */
    public static final int MSG_MIXER_RESET_FPS = 0x0a;
    public static final int MSG_MIXER_THREAD_RESIZE_MIXER_FRAME = 0x0b;
    public static final int MSG_MIXER_THREAD_PREVIEW_SIZE_CHANGED = 12;
    public static final int MSG_MIXER_TOGGLE_PREVIEW = 100;
    public static final int MSG_MIXER_PAUSE = 101;
    public static final int MSG_MIXER_CHANGED_SOURCE_THUMB = 102;

    protected WeakReference<OpenglMixer> weakOpenglMixer ;
    /**
     * Output size in pixels; starting at 1 keeps the positive-size checks passing until the create
     * message sets the real size.
     */
    private int showWidth = 1;
    private int showHeight = 1;
    protected WeakReference<OpenglMixer.MixerSession> weakMixerSession;
    private WindowSurface mixerPreviewWindowSurface;
    private EglCore elgCore;
    private boolean drawPreview = true;
    protected SurfaceTexture previewST;
    /**
     * Frames drawn since the last reset; when it is 0, the next draw restarts the pacing clock and
     * a screen-mirror item may re-anchor mBeginRemotePts.
     */
    protected int drawFrameCount = 0;
    /**
     * Frame interval in microseconds; 16666 matches 60 frames per second until the session's rate
     * replaces it.
     */
    private long fps_duration_us = 16666;
    /**
     * System.nanoTime in microseconds, captured on the first frame after a count reset; every
     * frame's schedule and presentation time are offsets from it.
     */
    private long mixerBeginTimeDeltaUs = 0;
    protected FPSHelper mixerFPS = new FPSHelper("MixerFPS");
    protected DeltaUtil mixerDelta = new DeltaUtil("MixerDelta");
    protected FullFrameRect mixerFullFrame;
    private TimeCostUtil timeCostUtil = new TimeCostUtil();
    private Size previewSize;
    private ImageReader imageReader = null;// 用于生成mixer截图
    private WindowSurface imageReaderWindowSurface = null; //生成截图使用
    private EGLContext shareContext;
    /**
     * Head-frame timestamp of the screen-mirror item when the mixer drew its first frame; later
     * mirror targets are offsets from it.
     */
    private long mBeginRemotePts; //传屏类型时使用

    /**
     * Keeps the mixer and the session only through weak references; handleMixerThreadCreate
     * reports failure through its future when either has already been collected.
     */
    public MixerThreadCallback(EGLContext shareContext, OpenglMixer.MixerSession weakMixerSession, OpenglMixer openglMixer) {
        this.weakOpenglMixer = new WeakReference<>(openglMixer);
        this.weakMixerSession = new WeakReference<>(weakMixerSession);
        this.shareContext = shareContext;
    }

    /**
     * Creates the snapshot ImageReader and its EGL window surface if absent, and recreates them
     * when the existing surface no longer matches showWidth x showHeight; needs elgCore, so it
     * only works after the create message has built it.
     */
    void initImageReader(){
        if(imageReaderWindowSurface != null && (imageReaderWindowSurface.getHeight() != showHeight || imageReaderWindowSurface.getWidth() != showWidth)){
            imageReader.close();
            imageReaderWindowSurface.release();
            imageReaderWindowSurface = null;
        }

        if(imageReaderWindowSurface == null) {
            // maxImages of 1 lets a consumer hold just one acquired image at a time.
            imageReader = ImageReader.newInstance(showWidth, showHeight, PixelFormat.RGBA_8888, 1);
            imageReaderWindowSurface = new WindowSurface(elgCore, imageReader.getSurface(), true);
        }
    }

    void unInitImageReader(){
        if(imageReader != null){
            imageReader.close();
        }
        if(imageReaderWindowSurface != null){
            imageReaderWindowSurface.release();
            imageReaderWindowSurface = null;
        }
    }
    // 生成截图
    void checkSnapShotStatusFromWindowSurface(){
        // Consumes a one-shot snapshot request from the session. The image-reader surface is the
        // draw target and the preview surface the read source: it clears to red, blits the preview
        // framebuffer scaled to the reader size with linear filtering, swaps, and completes the
        // mixer's future with the reader.
        if(weakMixerSession.get().requestSnapShot && mixerPreviewWindowSurface != null){
            // Cleared first, so each request produces a single capture.
            weakMixerSession.get().requestSnapShot = false;
            LogUtils.d("debug_snapshot w="+imageReaderWindowSurface.getWidth()+",h="+imageReaderWindowSurface.getHeight());
            imageReaderWindowSurface.makeCurrentReadFrom(mixerPreviewWindowSurface);
            GLES20.glViewport(0, 0, imageReaderWindowSurface.getWidth(), imageReaderWindowSurface.getHeight());
            GLES20.glClearColor(1.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GlUtil.checkGlError("checkSnapShotStatusFromWindowSurface before glBlitFramebuffer");
            // Source rectangle is the whole preview surface; when sizes differ, glBlitFramebuffer
            // scales it, e.g. 1920x1080 blitted into 960x540 halves both axes.
            int[] coveredRect = {0, 0, mixerPreviewWindowSurface.getWidth(), mixerPreviewWindowSurface.getHeight()};
            GLES30.glBlitFramebuffer(
                    coveredRect[0],
                    coveredRect[1],
                    coveredRect[2],
                    coveredRect[3],
                    0, 0, imageReaderWindowSurface.getWidth(), imageReaderWindowSurface.getHeight(),
                    GLES30.GL_COLOR_BUFFER_BIT,
                    GLES30.GL_LINEAR);
            GlUtil.checkGlError("checkSnapShotStatusFromWindowSurface glBlitFramebuffer");
            // Swapping queues the blitted frame into the ImageReader's surface, which is what
            // makes an image available to the reader.
            imageReaderWindowSurface.swapBuffers();
            weakOpenglMixer.get().imageReaderGenericFuture.setResult(imageReader);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Dispatches on msg.what; returning false lets the Handler also run its own handleMessage,
        // as Android does for callbacks that do not claim the message.
        OpenglMixer windowMixer = weakOpenglMixer.get();
        OpenglMixer.MixerSession mixerSession = weakMixerSession.get();
        switch (msg.what){
            case MSG_MIXER_THREAD_CREATE:
            {
                // Create payload: obj is {GenericFuture<Boolean>, SurfaceTexture}, and arg1/arg2
                // are the initial output width and height.
                Object[] objs = (Object[]) msg.obj;
                GenericFuture<Boolean> future = (GenericFuture<Boolean>) objs[0];
                previewST = (SurfaceTexture) objs[1];
                FileLogUtils.getInstance().logMessage("debug_mixer", "startMixer surfaceTexture=" + previewST);
                handleMixerThreadCreate(future, msg.arg1, msg.arg2);
            }
            break;
            case MSG_MIXER_THREAD_DESTROY:
            {
                FileLogUtils.getInstance().logMessage("debug_mixer", "stopMixer surfaceTexture=" + previewST);
                handleMixerThreadDestroy();
                // Quitting comes after the release so GL objects are freed while this thread still
                // holds the EGL context.
                mixerSession.mixerThread.quit();
            }
            break;
            case MSG_MIXER_THREAD_DRAW_FRAME:
            {
                handleMixerDrawFrame();
            }
            break;
            case MSG_MIXER_RESET_ITEM_STATUS:
                //重置item状态
                handleMixerResetItemStatus(msg.arg1);
                break;
            case MSG_MIXER_RESET_FPS:
                //重置帧率
                handleMixerResetFPS(msg.arg1);
                break;
            case MSG_MIXER_THREAD_PREVIEW_SIZE_CHANGED:
                handleMixerPreviewSizeChanged(msg.arg1, msg.arg2);
                break;
            case MSG_MEXER_THREAD_RESET_PREVIEW:
            {
                Object[] objs = (Object[]) msg.obj;
                SurfaceTexture newPreviewST = (SurfaceTexture) objs[0];
                resetPreviewSurfaceTexture(newPreviewST);
            }
            break;
            case MSG_MIXER_THREAD_RESIZE_MIXER_FRAME:{
                // Only a real size change rebuilds the snapshot reader and the preview surface, so
                // repeated identical sizes cost nothing.
                if(showWidth != msg.arg1 || showHeight != msg.arg2) {
                    showWidth = msg.arg1;
                    showHeight = msg.arg2;
                    initImageReader();
                    resetPreviewAndThumbListSurfaceIfNeeded();
                }
            }
            break;
            case MSG_MIXER_TOGGLE_PREVIEW:
                // arg1 == 1 turns preview drawing on; any other value turns it off, which also
                // stops snapshots and presentation in renderToPreviewAndNotifyEncoder.
                drawPreview = msg.arg1 == 1;
                break;
            case MSG_MIXER_PAUSE:{
                // Completes at once: since the handler processes messages in order, a caller
                // waiting on this future learns that every message queued before it has been
                // handled.
                GenericFuture<Boolean> future = (GenericFuture<Boolean>) msg.obj;
                future.setResult(true);
            }
            break;
            default:
                LogUtils.e("MixerThreadCallback get error msg:" + msg.what);
                break;
        }
        return false;
    }

    /**
     * Requires a positive output size and a preview size already recorded by a
     * preview-size-changed message; the preview surface then follows the output size, whatever the
     * recorded preview size is.
     */
    private void resetPreviewAndThumbListSurfaceIfNeeded(){
        Assertions.checkState(showWidth > 0 && showHeight > 0);
        Assertions.checkState(previewSize != null && previewSize.getWidth() > 0 && previewSize.getHeight() > 0);
        if(previewSize.getWidth() * previewSize.getHeight() > showWidth * showHeight){
            resizePreviewSurfaceIfNeeded(showWidth, showHeight);
        }else{
            resizePreviewSurfaceIfNeeded(showWidth, showHeight);
        }
    }

    /**
     * Records the new preview size and resizes; an unchanged size returns early.
     */
    private void handleMixerPreviewSizeChanged(int width, int height) {
        Assertions.checkState(width > 0 && height > 0);
        Assertions.checkState(showWidth > 0 && showHeight > 0);

        if(previewSize != null && previewSize.getWidth() == width && previewSize.getHeight() == height){
            return;
        }
        previewSize = new Size(width, height);
        resetPreviewAndThumbListSurfaceIfNeeded();
    }

    /**
     * Swaps the SurfaceTexture the preview renders into. The same object is a no-op; otherwise the
     * old window surface is released and nulled so resizePreviewSurfaceIfNeeded builds a fresh
     * one. Passing null leaves no preview surface, so drawing stops until a texture is set again.
     */
    private void resetPreviewSurfaceTexture(SurfaceTexture newPreviewST) {
        FileLogUtils.getInstance().logMessage("debug_mixer", "Test Preview resetPreviewSurfaceTexture newPreviewST " + newPreviewST + " previewST " + previewST);
        if (previewST == newPreviewST) {
            return;
        }

        if (mixerPreviewWindowSurface != null) {
            mixerPreviewWindowSurface.release();
            mixerPreviewWindowSurface = null;
        }
        previewST = newPreviewST;
        resizePreviewSurfaceIfNeeded(showWidth, showHeight);
    }

    /**
     * Rebuilds the preview window surface at the target size unless it already matches. The
     * SurfaceTexture's default buffer size is set first so the new surface has that size; the
     * surface is then made current, leaving the preview as the EGL target for following GL calls.
     */
    private void resizePreviewSurfaceIfNeeded(int targetWidth, int targetHeight){
        Assertions.checkState(targetWidth > 0 && targetHeight > 0);

        if (previewST == null) {
            return;
        }

        if (mixerPreviewWindowSurface != null &&
                mixerPreviewWindowSurface.getWidth() == targetWidth &&
                mixerPreviewWindowSurface.getHeight() == targetHeight) {
            return;
        }
        if (mixerPreviewWindowSurface != null) {
            mixerPreviewWindowSurface.release();
        }
        previewST.setDefaultBufferSize(
                targetWidth,
                targetHeight);
        mixerPreviewWindowSurface = new WindowSurface(elgCore, previewST);
        mixerPreviewWindowSurface.makeCurrent();
    }

    private void resetMixerParam() {
        drawFrameCount = 0;
    }

    /**
     * Resets the first cached item whose id matches: timing deltas go back to -1, and
     * renderStarted becomes false so the frame pickers return null again until a frame is queued.
     * The texture pool's used state is also reset. Holds the same item lock as drawItems.
     */
    public void handleMixerResetItemStatus(int id) {
        OpenglMixer windowMixer = weakOpenglMixer.get();
        if (windowMixer == null) {
            return;
        }
        synchronized (windowMixer.mSourceCacheItemsLock) {
            for (OpenglMixer.SurfaceTextureItem item : windowMixer.mSourceCacheItems) {
                if (item.id != id) {
                    continue;
                }
                item.beginDelta = -1;
                item.timeDelta = -1;
                item.renderStarted = false;
                if (item.cacheTexturePool != null) {
                    item.cacheTexturePool.usedReset(0);
                }
                break;
            }
        }
    }

    /**
     * fps is frames per second times 1000, accepted from 1 to 60000; e.g. 30000 gives
     * 1,000,000,000 / 30000 = 33333 us per frame. Out-of-range values keep the old interval, but
     * the frame count still resets, restarting the pacing clock.
     */
    public void handleMixerResetFPS(int fps) {
        if (fps > 0 && fps <= 60 * 1000){
            fps_duration_us = (long)(1000 * 1000 * 1000) / fps;
        }
        drawFrameCount = 0;
    }

    /**
     * Builds GL state in order: an EGL core sharing shareContext, then the preview surface (made
     * current, when a SurfaceTexture was supplied), then the full-screen texture drawer, then the
     * snapshot reader. The future gets false if the mixer or the session is gone, and true once
     * everything is built.
     */
    protected void handleMixerThreadCreate(GenericFuture<Boolean> future, int width, int height) {
        OpenglMixer windowMixer = weakOpenglMixer.get();
        if (windowMixer == null) {
            future.setResult(false);
            return;
        }

        OpenglMixer.MixerSession mixerSession = weakMixerSession.get();
        if (mixerSession == null) {
            future.setResult(false);
            return;
        }
        this.showWidth = width;
        this.showHeight = height;
        // fpsx1000 is frames per second times 1000, so 25000 yields 40000 us per frame.
        this.fps_duration_us = (long)(1000 *1000* 1000) / mixerSession.fpsx1000;
        LogUtils.d("handleMixerThreadCreate shareContext="+ shareContext);
        // EglCore flags: recordable | try GLES3
        elgCore = new EglCore(shareContext, 3);
        resizePreviewSurfaceIfNeeded(showWidth, showHeight);
        mixerFullFrame = new FullFrameRect(
                new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D),
                TextureHelper.drawable2dFullScreen);
        initImageReader();
        future.setResult(true);
    }

    /**
     * Releases the drawer and the surfaces before the EGL core they were made from, nulling each
     * so a repeated destroy skips them.
     */
    protected void handleMixerThreadDestroy() {
        if (mixerFullFrame != null) {
            mixerFullFrame.release(true);
            mixerFullFrame = null;
        }
        if (mixerPreviewWindowSurface != null) {
            mixerPreviewWindowSurface.release();
            mixerPreviewWindowSurface = null;
        }
        unInitImageReader();
        if (elgCore != null) {
            elgCore.release();
            elgCore = null;
        }
    }

    /**
     * Paces frames on a fixed schedule: frame n is due n * fps_duration_us after the time captured
     * on frame 0. With 33333 us per frame, frame 3 is due at 99999 us; at 95000 us elapsed it
     * sleeps 4999 / 1000 = 4 ms. Late frames are drawn at once without sleeping, so the loop
     * catches up rather than skipping.
     */
    protected void handleMixerDrawFrame(){
        long needDrawPts = 0;
        if(drawFrameCount == 0){
            mixerBeginTimeDeltaUs = (System.nanoTime() / 1000);
        }else {
            long needWaitTime = 0;
            long nano_us_now = (System.nanoTime() / 1000) - mixerBeginTimeDeltaUs;
            needDrawPts = drawFrameCount * fps_duration_us;
            needWaitTime = needDrawPts - nano_us_now;
            // Waits of 1 ms or less are skipped because Thread.sleep takes whole milliseconds.
            if (needWaitTime > 1000) {
                try {
                    Thread.sleep(needWaitTime / 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        long beginDraw = System.nanoTime();
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClearStencil(0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);

        // Passes the scheduled offset, not the measured time, so presentation timestamps advance
        // by exactly one interval per frame.
        renderToPreviewAndNotifyEncoder(needDrawPts);
        drawFrameCount ++;
        mixerFPS.update();
        OpenglMixer openglMixer = weakOpenglMixer.get();
        OpenglMixer.MixerSession mixerSession = weakMixerSession.get();
        if (mixerSession.mixerWorking) {
            // Removing before sending keeps at most one pending draw message, and the loop ends
            // once mixerWorking turns false.
            mixerSession.mixerThreadHandler.removeMessages(MSG_MIXER_THREAD_DRAW_FRAME);
            mixerSession.mixerThreadHandler.sendEmptyMessage(MSG_MIXER_THREAD_DRAW_FRAME);
        }
        long timespan = (System.nanoTime() - beginDraw)/1000;
        // Logs only frames slower than 16 ms while the session is still working.
        if (timespan > 1000*16 && mixerSession.mixerWorking) {
            LogUtils.d("Mixer loop Draw count " + drawFrameCount + " time cost us " + timespan + " drawType: " + "");
        }
    }

    /**
     * Draws only the source item with id 0, full screen, holding the mixer's item lock so other
     * holders of that lock cannot change the list during the draw. The argument is the frame's
     * scheduled offset in microseconds. An item without a usable frame is skipped, leaving the
     * cleared background.
     */
    protected void drawItems(long nano_diff_us){
        long nano_diff_ns = nano_diff_us;
        long nano_us_begin = System.nanoTime();
        OpenglMixer windowMixer = weakOpenglMixer.get();
        if (windowMixer == null) {
            return;
        }
        synchronized (windowMixer.mSourceCacheItemsLock) {
            for (OpenglMixer.SurfaceTextureItem item : windowMixer.mSourceCacheItems) {
                if(item.id == 0){
                    TextureHelper.CacheTexture cacheTexture = getSuitableFrame(item, nano_diff_ns);
                    if(cacheTexture == null){
                        continue;
                    }
                    // Copies the SurfaceTexture's current texture transform into the cached
                    // texture's matrix just before drawing, so sampling uses up-to-date
                    // orientation and cropping.
                    item.surfaceTexture.getTransformMatrix(cacheTexture.mat);
                    mixerFullFrame.drawFrame(cacheTexture.texId, cacheTexture.mat, TextureHelper.drawable2dFullScreen);
                }
            }
        }
        long timeSpan = (System.nanoTime() - nano_us_begin) / 1000;
    }

    /**
     * Returns a cached texture to the item's pool. A fence is inserted after the GL commands
     * issued so far, letting whoever reuses the texture wait until the GPU has finished with it,
     * and the use count is zeroed; a null texture is ignored.
     */
    protected void backToCacheFreePool(OpenglMixer.SurfaceTextureItem item, TextureHelper.CacheTexture cacheTexture) {

        if (cacheTexture == null) {
            return;
        }

        cacheTexture.releaseFence = GLES30.glFenceSync(GLES30.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);

        cacheTexture.useCount = 0;
        item.cacheTexturePool.enqueuNotUsed(cacheTexture);

        OpenglMixer windowMixer = weakOpenglMixer.get();
        if (windowMixer == null) {
            return;
        }

    }

    /**
     * Returns null while the item has never rendered and its used queue is empty. After that it
     * marks renderStarted and defers to getDrawFrame, which falls back to the last drawn texture
     * when nothing new is queued.
     */
    protected TextureHelper.CacheTexture getSuitableHDMIFrame(OpenglMixer.SurfaceTextureItem item, long nano_diff_ns){
       TextureHelper.CacheTexture textureHelper = item.cacheTexturePool.peekFirstUsed();
        if(textureHelper == null && !item.renderStarted){
            return null;
        }
        item.drawCount ++;
        long usedTime = textureHelper != null ? textureHelper.timestampNs / 1000 : 0;
        int id = item.id + 0;
        item.renderStarted = true;
        return getDrawFrame(item, 0, nano_diff_ns + mixerBeginTimeDeltaUs);
    }

    /**
     * Uses the same start gate as the HDMI path. On the mixer's first frame, a nonzero head
     * timestamp becomes mBeginRemotePts; the target passed on is that start plus the frame offset.
     */
    protected TextureHelper.CacheTexture getSuitableScreenMirrorFrame(OpenglMixer.SurfaceTextureItem item, long nano_diff_ns){
        TextureHelper.CacheTexture textureHelper = item.cacheTexturePool.peekFirstUsed();
        if(textureHelper == null && !item.renderStarted){
            return null;
        }
        if(drawFrameCount == 0 && textureHelper != null && textureHelper.timestampNs != 0) {
            mBeginRemotePts = textureHelper.timestampNs;
        }
        item.renderStarted = true;
        return getDrawFrame(item, mBeginRemotePts + nano_diff_ns, nano_diff_ns + mixerBeginTimeDeltaUs);
    }

    /**
     * Draws the head of the used queue only if its timestamp is newer than the last one drawn;
     * stale heads are handed back to the free pool one at a time. Dropping stops after 1000 ms,
     * when the session stops working, or when dequeueNotUsed yields nothing. Example: last drawn
     * 100, queued 100 then 133: 100 is dropped, and 133 is drawn and becomes the new last. Without
     * a fresh frame, the last drawn texture is reused, and null comes back when the item has none.
     */
    protected TextureHelper.CacheTexture getDrawFrame(OpenglMixer.SurfaceTextureItem item, long targetPTS, long nano_diff_ns){
        OpenglMixer windowMixer = weakOpenglMixer.get();
        TextureHelper.CacheTexture usedFrameTexture = item.cacheTexturePool.peekFirstUsed();
        if (usedFrameTexture != null) {
            // Counts how often this head texture has been handed out; backToCacheFreePool resets
            // it to 0.
            usedFrameTexture.useCount ++;

            final long now_ms = TimeUtils.getNowMills();
            while (usedFrameTexture != null && usedFrameTexture.timestampNs <= item.lastDrawTimeStamp
                    && weakMixerSession.get().mixerWorking &&  (TimeUtils.getNowMills() - now_ms) <= 1000) {
                TextureHelper.CacheTexture aheadFrame = item.cacheTexturePool.dequeueNotUsed();
                if(aheadFrame != null) {
                    backToCacheFreePool(item, aheadFrame);
                }else{
                    usedFrameTexture = null;
                    break;
                }
                usedFrameTexture = item.cacheTexturePool.peekFirstUsed();
            }

            if (usedFrameTexture != null) {
                item.lastDrawTimeStamp = usedFrameTexture.timestampNs;
                item.lastDrawRemoteTimeStamp = usedFrameTexture.remoteTimestampNs;
                item.lastCacheTexture = usedFrameTexture;
            } else {
                usedFrameTexture = item.lastCacheTexture;
            }
        }else {
            long dropCount = item.cacheTexturePool.getDropFrameCount();
            usedFrameTexture = item.lastCacheTexture;
        }

        if(usedFrameTexture == null){
            LogUtils.d("", "getDrawFrame error!!!! " + item.toString());
            return null;
        }

        return usedFrameTexture;
    }

    /**
     * Chooses the frame picker by item id: 4 takes the screen-mirror path, while 0, 1, 2, 3 and 5
     * take the HDMI path. Any other id, or an item without a texture pool, gets null.
     */
    protected TextureHelper.CacheTexture getSuitableFrame(OpenglMixer.SurfaceTextureItem item, long nano_diff_ns) {
        if (item.cacheTexturePool == null) {
            return null;
        }
        TextureHelper.CacheTexture result = null;
        if (item.id == 1) {
            result = getSuitableHDMIFrame(item, nano_diff_ns);
        } else if(item.id == 4) {
            result = getSuitableScreenMirrorFrame(item, nano_diff_ns);
        } else if (item.id == 2) {
            result = getSuitableHDMIFrame(item, nano_diff_ns);
        } else if(item.id == 3){
            result = getSuitableHDMIFrame(item, nano_diff_ns);
        } else if(item.id == 0){
            result = getSuitableHDMIFrame(item, nano_diff_ns);
        }
        else if (item.id == 5) {
            result = getSuitableHDMIFrame(item, nano_diff_ns);
        }
        return result;
    }

    /**
     * Turns the scheduled offset back into an absolute presentation time in nanoseconds on the
     * System.nanoTime clock: start 5,000,000 us plus offset 33,333 us gives 5,033,333,000 ns.
     * Drawing, snapshot and presentation happen only while a preview surface exists and preview
     * drawing is on.
     */
    private void renderToPreviewAndNotifyEncoder(long nano_us_diff) {
        long beginDrawItem = System.nanoTime();
        long timestampNs = (mixerBeginTimeDeltaUs + nano_us_diff )  * 1000;
        if (mixerPreviewWindowSurface != null && drawPreview) {
            mixerPreviewWindowSurface.makeCurrent();
            drawItems(nano_us_diff);
            // Runs after the items are drawn and before swapBuffers, so a snapshot captures this
            // frame's content from the preview surface.
            checkSnapShotStatusFromWindowSurface();
            // The presentation time must be set before the swap that submits the frame.
            mixerPreviewWindowSurface.setPresentationTime(timestampNs);
            if (!mixerPreviewWindowSurface.swapBuffers()) {
                LogUtils.dTag(TAG, "mPreviewWindowSurface.swapBuffers failed, no encode");
            }
        }

        long nowNs = System.nanoTime();
        long timecost = nowNs - beginDrawItem;
        long remoteTimeUs = (mixerBeginTimeDeltaUs + nano_us_diff);
        long targetPtsDiff = Math.abs((remoteTimeUs - TimeUtil.now_us()) / 1000);

    }
}
