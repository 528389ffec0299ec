/*
 * Renders a scene thumbnail on the mixer thread by compositing a background and up to two source
 * layers through stencil masks. handleMessage stores shared state that drawItems reads on the next
 * frame: the scene, the effect timestamp, the changed source id and the mirror delay start.
 * drawItems holds the mixer's source-cache lock, draws the background, then branches on scene type
 * and template, choosing a source item per layer with getSuitableTextureItem and a frame with
 * getSuitableFrame. Picture and PDF sources are uploaded from bitmaps into two per-layer texture
 * slots, while other sources come from the base class's texture pools. handleMixerThreadCreate
 * must run before any drawing, and handleMixerThreadDestroy frees the textures while the GL
 * context is still current.
 */
package com.lanlefen.usbfusion.controller.Mixer;

import android.graphics.Bitmap;
import android.opengl.EGLContext;
import android.opengl.GLES30;
import android.opengl.GLUtils;
import android.os.Message;
import android.util.Log;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.controller.OpenglMixer;
import com.lanlefen.usbfusion.controller.OpenglMixer.MixerSession;
import com.lanlefen.usbfusion.controller.OpenglMixer.SurfaceTextureItem;
import com.lanlefen.usbfusion.controller.PdfWorkAround;
import com.lanlefen.usbfusion.controller.SceneManager;
import com.lanlefen.usbfusion.core.composer.TextureHelper;
import com.lanlefen.usbfusion.core.composer.TextureHelper.CacheTexture;
import com.lanlefen.usbfusion.core.gles.FullFrameRect;
import com.lanlefen.usbfusion.core.gles.Texture2dProgram;
import com.lanlefen.usbfusion.core.utils.GenericFuture;
import com.lanlefen.usbfusion.model.OpenGLCoordInfo;
import com.lanlefen.usbfusion.model.SceneProtocol.LayerInfo;
import com.lanlefen.usbfusion.model.SceneProtocol.SceneInfo;
import com.lanlefen.usbfusion.model.SceneProtocol.WindowInfo;
import com.lanlefen.usbfusion.utils.Assertions;
import com.lanlefen.usbfusion.utils.Logger;
import com.lanlefen.usbfusion.utils.UIHelper;

/**
 * handleMessage issues GL deletes when picture resources change, so it needs the thread where the
 * mixer's GL context is current, just like the draw and frame-selection callbacks. None of the
 * fields below is synchronized.
 */
public class ThumbMixerThreadCallback extends MixerThreadCallback {

    // hw
    private FullFrameRect mixerFanFrame;
    /**
     * Both frames are built in handleMixerThreadCreate and are null until then. The stencil frame
     * writes a layer's mask from its template geometry, and the fan frame then draws the texture
     * through that mask.
     */
    private FullFrameRect mixerStencilFrame;

    // scene
    private SceneInfo sceneInfo;
    /**
     * Cached copy of sceneInfo.getType(). The constructor and message 5 set it together with
     * sceneInfo, so the two always match.
     */
    private int sceneType;

    // ext data
    private TextureHelper.CacheTexture[] mImageCacheTexs = new TextureHelper.CacheTexture[2]; // for Picture sources, support multi layers
    /**
     * Both arrays are indexed by mLayerId and hold the source id and PDF page that
     * mImageCacheTexs[i] was built from. getSuitableFrame compares the current layer against them
     * to decide whether it must upload a new bitmap.
     */
    private int[] mImageSourceId = new int[2]; // 0: none
    /**
     * Holds the page last uploaded for a type 13 layer. Message 101 sets every entry to -1, so any
     * current page differs from it and the slot reloads.
     */
    private int[] mPdfPosition = new int[2]; // -1: none

    /**
     * Records the picture id behind mBgLayerCacheTex. Each background upload clears the other key,
     * so a switch between picture and colour always rebuilds the texture.
     */
    private int mBgLayerSourceId = 0;
    /**
     * Records the RGBA colour behind mBgLayerCacheTex, as read from the layer. A matching value
     * skips the upload.
     */
    private int mBgLayerColor = 0; // 0: no color
    /**
     * Single background texture reused across frames. drawBgLayer replaces it only when the colour
     * or picture id changes.
     */
    private CacheTexture mBgLayerCacheTex;
    /**
     * Program effect time in milliseconds, compared with SurfaceTexture timestamps after those are
     * converted from nanoseconds. Program frames count as current only relative to this value.
     */
    private long mEffectPts;
    /**
     * Source id whose picture thumbnail must be reloaded. It is set by
     * MSG_MIXER_CHANGED_SOURCE_THUMB, consumed by getSuitableFrame and reset to 0 after a
     * successful upload.
     */
    private int mChangedSourceId;

    /**
     * Takes the scene directly instead of through a message, so drawItems has a scene and type
     * from the first frame. It also turns off the inherited FPS and delta debug output.
     */
    public ThumbMixerThreadCallback(EGLContext context, SceneInfo sceneInfo, MixerSession session, OpenglMixer openglMixer) {
        super(context, session, openglMixer);
        this.sceneInfo = sceneInfo;
        this.sceneType  = sceneInfo.getType();
        // debug
        mixerFPS.setLogToOut(false);
        mixerDelta.setOutput(false);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Every case falls out of the switch to super.handleMessage, so the base class still sees
        // each message, and its result is what the handler returns.
        switch (msg.what) {
            case 5: { // scene info changed
                // Message 5 carries an Object array with the new SceneInfo at index 1. Type and
                // scene are replaced together, and the cached image slots stay as they are;
                // getSuitableFrame reloads a slot when the new layer's source id differs.
                Object[] result = (Object[]) msg.obj;
                SceneInfo sceneInfo = (SceneInfo) result[1];
                this.sceneInfo = sceneInfo;
                this.sceneType = sceneInfo.getType();
                break;
            }
            case MSG_MIXER_START_VIDEO_PLAY: { // play video state
                MixerSession mixerSession = weakMixerSession.get();
                if (mixerSession != null) {
                    mixerSession.playVideo = (boolean) msg.obj;
                }
                break;
            }
            case MSG_MIXER_THREAD_EFFECT_FRAME_PTS: {
                // Accepted only when arg1 matches this thumbnail's scene id, so timestamps meant
                // for other scenes are ignored.
                int id = msg.arg1;
                long effectTimestamp = (long) msg.obj;
                LogUtils.d("CMD_SCENE_NOTIFY_EFFECTIVE_FRAME_TIMESTAMP handleMessage id=" + sceneInfo.getId());
                if (sceneInfo.getId() == id) {
                    mEffectPts = effectTimestamp;
                }
                break;
            }

            case MSG_MIXER_RESET_FRAME_TIMESTAMP: { // effect frame timestamp of the program source
                int id = msg.arg1;
                if (sceneInfo.getId() == id) {
                    OpenglMixer openglMixer = weakOpenglMixer.get();
                    if (openglMixer != null) {
                        // mEffectPts is changed only if the mixer currently holds an item with id
                        // 0. With no such item, the old value stays.
                        for (OpenglMixer.SurfaceTextureItem item : openglMixer.mSourceCacheItems) {
                            if (item.id == 0) {
                                mEffectPts = (long) msg.obj;
                            }
                        }
                    }
                }
                break;
            }
            case MSG_MIXER_CHANGED_SOURCE_THUMB: {
                // Any picture or PDF layer whose cached slot holds this id reloads on its next
                // getSuitableFrame call.
                mChangedSourceId = (int) msg.obj;
                break;
            }
            case 101: { // picture resources changed: drop cached image textures
                // Resetting the keys makes any layer whose source id differs from 0 reload its
                // bitmap on the next frame.
                for (int i = 0; i < 2; i++) {
                    mImageSourceId[i] = 0;
                    mPdfPosition[i] = -1;
                }
                // The slot objects stay in the array with texId set to 0. A later
                // releaseCacheTexture then deletes name 0, which GL silently ignores, so a second
                // delete is harmless.
                int[] textures = new int[1];
                for (TextureHelper.CacheTexture texture : mImageCacheTexs) {
                    if (texture != null) {
                        if (texture.acquireFence != -1) {
                            GLES30.glDeleteSync(texture.acquireFence);
                            texture.acquireFence = -1;
                        }
                        textures[0] = texture.texId;
                        GLES30.glDeleteTextures(1, textures, 0);
                        texture.texId = 0;
                    }
                }
            }
            break;
            case MSG_MIXER_THREAD_DELAY_MIRROR_FRAME: {
                MixerSession mixerSession = weakMixerSession.get();
                if (sceneInfo == null || mixerSession == null) {
                    break;
                }
                // Each screen-mirror layer (source type 9) resets mixer item 4, the item
                // getSuitableTextureItem uses for type 9. It also restarts the 400 ms window in
                // which getSuitableScreenMirrorFrame returns null.
                for (LayerInfo layerInfo : sceneInfo.getLayerList()) {
                    if (layerInfo.getSourceType() == 9) { // screen mirror
                        handleMixerResetItemStatus(4);
                        LogUtils.d("debug_thumb", "MSG_MIXER_THREAD_DELAY_MIRROR_FRAME");
                        mScreenMirrorBeginDelayPts = TimeUtils.getNowMills();
                    }
                }
                break;
            }
            case MSG_MIXER_THREAD_RESUME_MIRROR_FRAME: {
                MixerSession mixerSession = weakMixerSession.get();
                if (sceneInfo == null || mixerSession == null) {
                    break;
                }
                for (LayerInfo layerInfo : sceneInfo.getLayerList()) {
                    if (layerInfo.getSourceType() == 9) { // screen mirror
                        // Resuming only sets mixerWorking again. It does not clear
                        // mScreenMirrorBeginDelayPts, so any delay window already started still
                        // runs out on its own timer.
                        mixerSession.mixerWorking = true;
                        LogUtils.d("debug_thumb", "MSG_MIXER_THREAD_DELAY_MIRROR_FRAME");
                    }
                }
                break;
            }
            default:
                break;
        }
        return super.handleMessage(msg);
    }

    @Override
    protected void handleMixerDrawFrame() {
        super.handleMixerDrawFrame();
        // The clear runs after super.handleMixerDrawFrame returns: colour goes to opaque black and
        // stencil to 0, so the masks written in the next drawItems start empty.
        GLES30.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES30.glClearStencil(0x0);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_STENCIL_BUFFER_BIT);
    }

    @Override
    protected void handleMixerThreadCreate(GenericFuture<Boolean> future, int textureId, int sdkVersion) {
        super.handleMixerThreadCreate(future, textureId, sdkVersion);

        // Both programs need the GL context that super.handleMixerThreadCreate sets up, so they
        // are built only after that call.
        mixerFanFrame = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D), TextureHelper.drawable2dFullScreen);
        mixerStencilFrame = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D_STENCIL), TextureHelper.drawable2dFullScreen);
    }

    @Override
    protected void handleMixerThreadDestroy() {
        // Deletes every image slot texture together with its acquire fence, and the background
        // texture, while the mixer context is still current; super then releases the context.
        int[] textures = new int[1];
        for (TextureHelper.CacheTexture texture : mImageCacheTexs) {
            if (texture != null) {
                if (texture.acquireFence != -1) {
                    GLES30.glDeleteSync(texture.acquireFence);
                    texture.acquireFence = -1;
                }
                textures[0] = texture.texId;
                GLES30.glDeleteTextures(1, textures, 0);
            }
        }
        // The background texture is released with releaseCacheTexture. The image slots above are
        // deleted inline and keep their texId values.
        releaseCacheTexture(mBgLayerCacheTex);
        super.handleMixerThreadDestroy();
        LogUtils.d("debug_release", "handleMixerThreadDestroy previewST=" + previewST);
        // previewST is checked for null because this runs even if no preview SurfaceTexture was
        // ever set up.
        if (previewST != null) {
            previewST.release();
        }
    }

    /**
     * Deletes the acquire fence and the texture and zeroes texId. The release fence is not touched
     * here, so callers wait on and delete it first. A null texture is ignored.
     */
    private void releaseCacheTexture(TextureHelper.CacheTexture texture) {
        if (texture == null) {
            return;
        }
        if (texture.acquireFence != -1) {
            GLES30.glDeleteSync(texture.acquireFence);
            texture.acquireFence = -1;
        }
        GLES30.glDeleteTextures(1, new int[]{texture.texId}, 0);
        texture.texId = 0;
    }

    /**
     * Returns the program feed (item id 0) once its newest frame is at least 300 ms past
     * mEffectPts. Otherwise, or if either weak reference is gone, it returns null.
     */
    private OpenglMixer.SurfaceTextureItem getProgramTextureItem() {
        OpenglMixer openglMixer = weakOpenglMixer.get();
        if (openglMixer == null) {
            return null;
        }
        MixerSession mixerSession = weakMixerSession.get();
        if (mixerSession == null) {
            return null;
        }

        for (OpenglMixer.SurfaceTextureItem item : openglMixer.mSourceCacheItems) {
            if (item.id == 0) {
                // SurfaceTexture.getTimestamp is in nanoseconds, so two divisions by 1000 give
                // milliseconds. Example: 10,300,000,000 ns becomes 10,300 ms, which meets the
                // bound when mEffectPts is 10,000.
                long itemTS = item.surfaceTexture.getTimestamp() / 1000 / 1000;
                if (itemTS >= mEffectPts + 300) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Maps the layer's source type to the mixer item id that feeds it and returns the first
     * matching item in mSourceCacheItems order, or null. Types 3, 4, 5 and 9 map to items 1, 2, 3
     * and 4. Types 1, 13 and 14 map to item 5. Type 2 depends on scene type, template and
     * playVideo, and any other type yields null.
     */
    private OpenglMixer.SurfaceTextureItem getSuitableTextureItem(int layerIndex) {
        OpenglMixer openglMixer = weakOpenglMixer.get();
        if (openglMixer == null) {
            return null;
        }
        MixerSession mixerSession = weakMixerSession.get();
        if (mixerSession == null) {
            return null;
        }
        // layerIndex must be valid for the layer list; drawItems passes only 0 or 1.
        LayerInfo layerInfo = sceneInfo.getLayerList().get(layerIndex);
        Assertions.checkNotNull(layerInfo);
        OpenglMixer.SurfaceTextureItem ret = null;
        switch (layerInfo.getSourceType()) {
            case 2: {
                // For scene type 0, type 2 uses the program item 0 while video plays, once its
                // last cached local time reaches mEffectPts with no 300 ms margin. When video is
                // not playing, item 5 is used. While video plays and item 0 is not ready, item 5
                // is not chosen either, so the result is null.
                if (sceneType == 0) {
                    for (OpenglMixer.SurfaceTextureItem item : openglMixer.mSourceCacheItems) {
                        if (mixerSession.playVideo && item.id == 0) {
                            if (item.lastCacheLocalPts >= mEffectPts) {
                                ret = item;
                                break;
                            }
                        } else if (!mixerSession.playVideo && item.id == 5) {
                            ret = item;
                            break;
                        }
                    }
                } else if (sceneType == 3) {
                    // Template 2 applies the same 300 ms margin as getProgramTextureItem to item
                    // 0. Item 5 is the fallback: it is used when video is not playing, or while it
                    // plays but the program feed is not yet 300 ms past mEffectPts.
                    if (sceneInfo.getTemplate() == 2) {
                        for (OpenglMixer.SurfaceTextureItem item : openglMixer.mSourceCacheItems) {
                            if (mixerSession.playVideo && item.id == 0) {
                                long currentItemEffectTimestamp = item.surfaceTexture.getTimestamp() / 1000 / 1000;
                                if (currentItemEffectTimestamp >= mEffectPts + 300) {
                                    ret = item;
                                    break;
                                }
                            } else if (item.id == 5) {
                                // while the program video plays and is already effective, the black item is skipped
                                if (mixerSession.playVideo && getProgramTextureItem() != null) {
                                    continue;
                                }
                                ret = item;
                                break;
                            }
                        }
                    } else {
                        // Other templates of scene type 3 always show item 5 for type 2. Scene
                        // types 1 and 2 match no branch, so a type 2 layer returns null there.
                        for (OpenglMixer.SurfaceTextureItem item : openglMixer.mSourceCacheItems) {
                            if (item.id == 5) {
                                ret = item;
                                break;
                            }
                        }
                    }
                }
                break;
            }
            case 3: {
                for (OpenglMixer.SurfaceTextureItem item : openglMixer.mSourceCacheItems) {
                    if (item.id == 1) {
                        ret = item;
                        break;
                    }
                }
                break;
            }
            case 4: {
                for (OpenglMixer.SurfaceTextureItem item : openglMixer.mSourceCacheItems) {
                    if (item.id == 2) {
                        ret = item;
                        break;
                    }
                }
                break;
            }
            case 5: {
                for (OpenglMixer.SurfaceTextureItem item : openglMixer.mSourceCacheItems) {
                    if (item.id == 3) {
                        ret = item;
                        break;
                    }
                }
                break;
            }
            case 9: { // screen mirror
                for (OpenglMixer.SurfaceTextureItem item : openglMixer.mSourceCacheItems) {
                    if (item.id == 4) {
                        ret = item;
                        break;
                    }
                }
                break;
            }
            case 1:
            case 13:
            case 14: {
                for (OpenglMixer.SurfaceTextureItem item : openglMixer.mSourceCacheItems) {
                    if (item.id == 5) {
                        ret = item;
                        break;
                    }
                }
                break;
            }

        }
        return ret;
    }

    /**
     * Draws the background layer into stencil value 0x01 before any source layer. The texture is
     * rebuilt only when the colour (type 12) or picture id (type 11) changes. Any other source
     * type keeps and redraws the previous texture.
     */
    private void drawBgLayer() {
        LayerInfo layerInfo = sceneInfo.getBgLayer();
        if (layerInfo == null) {
            return;
        }


        if (layerInfo.getSourceType() == 12) { // color background
            int color = (int) layerInfo.getSourceColor();
            // Example: switching from colour 0xFF0000FF to 0x00FF00FF rebuilds the texture once;
            // later frames with the same colour skip straight to drawing.
            if (mBgLayerColor != color) {
                if (mBgLayerCacheTex != null && mBgLayerCacheTex.releaseFence != -1) {
                    long start = System.nanoTime();
                    // Waits up to 15,000,000 ns (15 ms) on the old texture's release fence. Flag 1
                    // is GL_SYNC_FLUSH_COMMANDS_BIT, which flushes pending commands so the wait
                    // can end. The fence is deleted whether or not it signalled.
                    GLES30.glClientWaitSync(mBgLayerCacheTex.releaseFence, 1, 15000000);
                    long end = System.nanoTime();
                    long delta = (end - start) / 1000 / 1000;

                    GLES30.glDeleteSync(mBgLayerCacheTex.releaseFence);
                    mBgLayerCacheTex.releaseFence = -1;
                }

                // The layer colour is RGBA and is converted to ARGB to fill a 480x270 Bitmap. If
                // no bitmap comes back, the old texture and colour key stay.
                Bitmap bitmap = UIHelper.getBitmap(480, 270, UIHelper.rgba2argb(color));
                if (bitmap != null) {
                    releaseCacheTexture(mBgLayerCacheTex);
                    int texId = TextureHelper.generate2dTex(480, 270);
                    // GLUtils.texImage2D writes into whatever texture is bound to GL_TEXTURE_2D
                    // and takes its size from the bitmap, so this relies on generate2dTex leaving
                    // the new texture bound.
                    GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bitmap, 0);
                    mBgLayerColor = color;
                    mBgLayerSourceId = 0;
                    mBgLayerCacheTex = new TextureHelper.CacheTexture(texId, -1, -1, -1);
                    // The fence is inserted right after the upload and stored as acquireFence, so
                    // it signals once the upload commands have finished on the GPU.
                    long fence = GLES30.glFenceSync(GLES30.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
                    mBgLayerCacheTex.acquireFence = fence;
                }
            }
        } else if (layerInfo.getSourceType() == 11) { // picture background
            // A picture background is keyed by source id alone; the thumbnail for that id is
            // fetched from the resource manager.
            if (mBgLayerSourceId != sceneInfo.getBgLayer().getSourceId()) {
                if (mBgLayerCacheTex != null && mBgLayerCacheTex.releaseFence != -1) {
                    long start = System.nanoTime();
                    GLES30.glClientWaitSync(mBgLayerCacheTex.releaseFence, 1, 15000000);
                    long end = System.nanoTime();
                    long delta = (end - start) / 1000 / 1000;

                    GLES30.glDeleteSync(mBgLayerCacheTex.releaseFence);
                    mBgLayerCacheTex.releaseFence = -1;
                }

                int sourceId = sceneInfo.getBgLayer().getSourceId();
                Bitmap bitmap = MainManager.getInstance().getResourceManager().findResourceThumb(sourceId);
                if (bitmap != null) {
                    releaseCacheTexture(mBgLayerCacheTex);
                    int texId = TextureHelper.generate2dTex(480, 270);
                    GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bitmap, 0);
                    mBgLayerSourceId = sourceId;
                    mBgLayerColor = 0;
                    mBgLayerCacheTex = new TextureHelper.CacheTexture(texId, -1, -1, -1);
                    long fence = GLES30.glFenceSync(GLES30.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
                    mBgLayerCacheTex.acquireFence = fence;
                }

            }
        }

        // The native call fills template coordinates for the stencil mask and source coordinates
        // for the textured draw from the window, source window, crop, rotation and flip. The
        // texture has no SurfaceTexture, so it is drawn with the vertical-flip matrix.
        if (mBgLayerCacheTex != null) {
            OpenGLCoordInfo openGLCoordInfo = new OpenGLCoordInfo();
            MainManager.getInstance().getMainworkJNIBinder().JNIJTCGetLayerCoordInfo(layerInfo.getWindow(),
                    layerInfo.getSrcWindow(), layerInfo.getCropWindow(), layerInfo.getRotation(), layerInfo.getFlip(),
                    0, true, openGLCoordInfo);
            mixerStencilFrame.drawStencilFrame(mBgLayerCacheTex.texId,
                    CacheTexture.unit_mat,
                    TextureHelper.getOverlayDrawable(openGLCoordInfo.templateVertexCoord, openGLCoordInfo.templateTextureCoord),
                    0x01);

            mixerFanFrame.drawFanFrame(mBgLayerCacheTex.texId,
                    CacheTexture.v_flip_mat,
                    TextureHelper.getOverlayDrawable(openGLCoordInfo.srcVertexCoord, openGLCoordInfo.srcTextureCoord));

            // closeStencil ends the masked pass opened by drawStencilFrame. Every draw in this
            // file keeps the order stencil, fan frame, close.
            mixerStencilFrame.closeStencil();
        }
    }

    /**
     * Selects the layer (0 or 1) that getSuitableFrame and getImageTexture work on. drawItems must
     * set it before each getSuitableFrame call, since those methods read it instead of taking a
     * parameter.
     */
    private int mLayerId = 0;

    @Override
    protected void drawItems(long presentationTimeUs) {

        long drawItemBeginNano = System.nanoTime();

        OpenglMixer openglMixer = weakOpenglMixer.get();
        if (openglMixer == null) {
            return;
        }

        // Reset each frame so a single-layer template and the program path work on slot 0.
        mLayerId  = 0;
        // The lock is held for the whole frame so that mSourceCacheItems cannot change while items
        // are chosen and drawn. Every early return below still releases it.
        synchronized (openglMixer.mSourceCacheItemsLock) {
            drawBgLayer();
            if (sceneType != 0) {
                // Other non-zero scene types draw only the background. These three read layers 0
                // and 1 by index, so the layer list must have at least two entries.
                if (sceneType == 1 || sceneType == 2 || sceneType == 3) {
                    LayerInfo layerInfo0 = sceneInfo.getLayerList().get(0);
                    LayerInfo layerInfo1 = sceneInfo.getLayerList().get(1);
                    Assertions.checkNotNull(layerInfo0);
                    Assertions.checkNotNull(layerInfo1);
                    int template = sceneInfo.getTemplate();
                    SurfaceTextureItem item = null;
                    // Template 0 asks the native call for per-layer stencil depths (true
                    // argument). Template 1 requests no depth and uses fixed stencil values 0x02
                    // and 0x03 for the two layers.
                    if (template == 0) {
                        MixerSession mixerSession = weakMixerSession.get();
                        mLayerId = 0;
                        // with a video layer, the playing program feed is drawn over the full window
                        if (SceneManager.findLayer(sceneInfo, 2) != null && mixerSession.playVideo) {
                            item = getProgramTextureItem();
                        }
                        Logger.d("OpenglMixer", "debug_slt_video", "pip programItem is null " + (item == null));
                        // When the program feed is ready, it replaces both layers: it is drawn
                        // once over the whole window in stencil 0x02, and the method returns
                        // without drawing layer 0 or 1.
                        if (item != null) {
                            OpenGLCoordInfo fullWindowCoordInfo = new OpenGLCoordInfo();
                            // full window
                            WindowInfo fullWindow = new WindowInfo();
                            // Window values are in millionths of the canvas, so 1000000 by 1000000
                            // at 0,0 covers all of it. Rotation and flip still come from layer 0.
                            fullWindow.setWidth(1000000);
                            fullWindow.setHeight(1000000);
                            fullWindow.setX(0);
                            fullWindow.setY(0);
                            MainManager.getInstance().getMainworkJNIBinder().JNIJTCGetLayerCoordInfo(fullWindow,
                                    fullWindow,
                                    fullWindow,
                                    layerInfo0.getRotation(),
                                    layerInfo0.getFlip(),
                                    mLayerId, false, fullWindowCoordInfo);
                            TextureHelper.CacheTexture programFrame = getSuitableFrame(item, presentationTimeUs);
                            if (programFrame != null) {
                                mixerStencilFrame.drawStencilFrame(programFrame.texId,
                                        CacheTexture.unit_mat,
                                        TextureHelper.getOverlayDrawable(fullWindowCoordInfo.templateVertexCoord, fullWindowCoordInfo.templateTextureCoord),
                                        0x02);

                                // The SurfaceTexture transform is copied into the frame's matrix
                                // right before the textured draw. The stencil pass before it uses
                                // the unit matrix, and item 5 is drawn with the vertical-flip
                                // matrix instead of this one.
                                item.surfaceTexture.getTransformMatrix(programFrame.mat);

                                mixerFanFrame.drawFanFrame(programFrame.texId,
                                        isReverseItem(item) ? CacheTexture.v_flip_mat : programFrame.mat,
                                        TextureHelper.getOverlayDrawable(fullWindowCoordInfo.srcVertexCoord, fullWindowCoordInfo.srcTextureCoord));

                                mixerStencilFrame.closeStencil();
                            }
                            return;
                        }
                        // A null item for layer 0 ends the frame, so layer 1 is not drawn either.
                        // A null frame only skips that layer's draw.
                        item = getSuitableTextureItem(0);
                        if (item == null) {
                            return;
                        }
                        mLayerId = 0;
                        OpenGLCoordInfo openGLCoordInfo = new OpenGLCoordInfo();
                        MainManager.getInstance().getMainworkJNIBinder().JNIJTCGetLayerCoordInfo(layerInfo0.getWindow(),
                                layerInfo0.getSrcWindow(), layerInfo0.getCropWindow(), layerInfo0.getRotation(), layerInfo0.getFlip(), mLayerId, true, openGLCoordInfo);
                        TextureHelper.CacheTexture cacheTexture = getSuitableFrame(item, presentationTimeUs);
                        if (cacheTexture != null) {
                            mixerStencilFrame.drawStencilFrame(cacheTexture.texId,
                                    CacheTexture.unit_mat,
                                    TextureHelper.getOverlayDrawable(openGLCoordInfo.templateVertexCoord, openGLCoordInfo.templateTextureCoord),
                                    openGLCoordInfo.stencilDepth);
                            item.surfaceTexture.getTransformMatrix(cacheTexture.mat);
                            mixerFanFrame.drawFanFrame(cacheTexture.texId,
                                    isReverseItem(item) ? CacheTexture.v_flip_mat : cacheTexture.mat,
                                    TextureHelper.getOverlayDrawable(openGLCoordInfo.srcVertexCoord, openGLCoordInfo.srcTextureCoord));
                            mixerStencilFrame.closeStencil();
                        }

                        // The same OpenGLCoordInfo object is filled again for layer 1. mLayerId is
                        // set to 1 only after the item lookup, because getSuitableTextureItem
                        // takes the index directly.
                        item = getSuitableTextureItem(1);
                        if (item == null) {
                            return;
                        }
                        mLayerId = 1;
                        MainManager.getInstance().getMainworkJNIBinder().JNIJTCGetLayerCoordInfo(layerInfo1.getWindow(),
                                layerInfo1.getSrcWindow(), layerInfo1.getCropWindow(), layerInfo1.getRotation(), layerInfo1.getFlip(), mLayerId, true, openGLCoordInfo);
                        cacheTexture = getSuitableFrame(item, presentationTimeUs);
                        if (cacheTexture != null) {
                            mixerStencilFrame.drawStencilFrame(cacheTexture.texId,
                                    CacheTexture.unit_mat,
                                    TextureHelper.getOverlayDrawable(openGLCoordInfo.templateVertexCoord, openGLCoordInfo.templateTextureCoord),
                                    openGLCoordInfo.stencilDepth);
                            item.surfaceTexture.getTransformMatrix(cacheTexture.mat);
                            mixerFanFrame.drawFanFrame(cacheTexture.texId,
                                    isReverseItem(item) ? CacheTexture.v_flip_mat : cacheTexture.mat,
                                    TextureHelper.getOverlayDrawable(openGLCoordInfo.srcVertexCoord, openGLCoordInfo.srcTextureCoord));
                            mixerStencilFrame.closeStencil();
                        }
                    } else if (sceneInfo.getTemplate() == 1) {
                        MixerSession mixerSession = weakMixerSession.get();
                        mLayerId = 0;
                        // with a video layer, the playing program feed is drawn over the full window
                        if (SceneManager.findLayer(sceneInfo, 2) != null && mixerSession.playVideo) {
                            item = getProgramTextureItem();
                        }
                        Logger.d("OpenglMixer", "debug_slt_video", "sbs programItem is null " + (item == null));
                        if (item != null) {
                            OpenGLCoordInfo fullWindowCoordInfo = new OpenGLCoordInfo();
                            // full window
                            WindowInfo fullWindow = new WindowInfo();
                            fullWindow.setWidth(1000000);
                            fullWindow.setHeight(1000000);
                            fullWindow.setX(0);
                            fullWindow.setY(0);
                            MainManager.getInstance().getMainworkJNIBinder().JNIJTCGetLayerCoordInfo(fullWindow,
                                    fullWindow,
                                    fullWindow,
                                    layerInfo0.getRotation(),
                                    layerInfo0.getFlip(),
                                    mLayerId, false, fullWindowCoordInfo);
                            TextureHelper.CacheTexture programFrame = getSuitableFrame(item, presentationTimeUs);
                            if (programFrame != null) {
                                mixerStencilFrame.drawStencilFrame(programFrame.texId,
                                        CacheTexture.unit_mat,
                                        TextureHelper.getOverlayDrawable(fullWindowCoordInfo.templateVertexCoord, fullWindowCoordInfo.templateTextureCoord),
                                        0x02);

                                item.surfaceTexture.getTransformMatrix(programFrame.mat);

                                mixerFanFrame.drawFanFrame(programFrame.texId,
                                        isReverseItem(item) ? CacheTexture.v_flip_mat : programFrame.mat,
                                        TextureHelper.getOverlayDrawable(fullWindowCoordInfo.srcVertexCoord, fullWindowCoordInfo.srcTextureCoord));

                                mixerStencilFrame.closeStencil();
                            }
                            return;
                        }
                        // Without the program override, template 1 draws layer 0 into stencil 0x02
                        // and layer 1 into stencil 0x03. mLayerId stays 0 from the line above for
                        // the first layer.
                        item = getSuitableTextureItem(0);
                        if (item == null) {
                            return;
                        }
                        OpenGLCoordInfo openGLCoordInfo = new OpenGLCoordInfo();
                        MainManager.getInstance().getMainworkJNIBinder().JNIJTCGetLayerCoordInfo(layerInfo0.getWindow(),
                                layerInfo0.getSrcWindow(), layerInfo0.getCropWindow(), layerInfo0.getRotation(), layerInfo0.getFlip(), mLayerId, false, openGLCoordInfo);
                        TextureHelper.CacheTexture cacheTexture = getSuitableFrame(item, presentationTimeUs);
                        if (cacheTexture != null) {
                            mixerStencilFrame.drawStencilFrame(cacheTexture.texId,
                                    CacheTexture.unit_mat,
                                    TextureHelper.getOverlayDrawable(openGLCoordInfo.templateVertexCoord, openGLCoordInfo.templateTextureCoord),
                                    0x02);
                            item.surfaceTexture.getTransformMatrix(cacheTexture.mat);
                            mixerFanFrame.drawFanFrame(cacheTexture.texId,
                                    isReverseItem(item) ? CacheTexture.v_flip_mat : cacheTexture.mat,
                                    TextureHelper.getOverlayDrawable(openGLCoordInfo.srcVertexCoord, openGLCoordInfo.srcTextureCoord));
                            mixerStencilFrame.closeStencil();
                        }

                        // STENCIL RIGHT
                        mLayerId = 1;
                        item = getSuitableTextureItem(1);
                        if (item == null) {
                            return;
                        }
                        MainManager.getInstance().getMainworkJNIBinder().JNIJTCGetLayerCoordInfo(layerInfo1.getWindow(),
                                layerInfo1.getSrcWindow(), layerInfo1.getCropWindow(), layerInfo1.getRotation(), layerInfo1.getFlip(), mLayerId, false, openGLCoordInfo);
                        cacheTexture = getSuitableFrame(item, presentationTimeUs);
                        if (cacheTexture != null) {
                            mixerStencilFrame.drawStencilFrame(cacheTexture.texId,
                                    CacheTexture.unit_mat,
                                    TextureHelper.getOverlayDrawable(openGLCoordInfo.templateVertexCoord, openGLCoordInfo.templateTextureCoord),
                                    0x03);
                            item.surfaceTexture.getTransformMatrix(cacheTexture.mat);
                            mixerFanFrame.drawFanFrame(cacheTexture.texId,
                                    isReverseItem(item) ? CacheTexture.v_flip_mat : cacheTexture.mat,
                                    TextureHelper.getOverlayDrawable(openGLCoordInfo.srcVertexCoord, openGLCoordInfo.srcTextureCoord));
                            mixerStencilFrame.closeStencil();
                        }
                    } else if (sceneInfo.getTemplate() == 2) {
                        // Template 2 draws only layer 0, and it returns early with no frame. When
                        // the cached image is a PDF with known page size, the layer's window is
                        // replaced by an aspect-fit window.
                        item = getSuitableTextureItem(0);
                        if (item == null) {
                            return;
                        }
                        TextureHelper.CacheTexture cacheTexture = getSuitableFrame(item, presentationTimeUs);
                        if (cacheTexture == null) {
                            return;
                        }
                        boolean contain = PdfWorkAround.getInstance().contain(mImageSourceId[mLayerId]);
                        PdfWorkAround.PdfWorkAroundInfo pdfInfo = PdfWorkAround.getInstance().getInfo(mImageSourceId[mLayerId]);
                        WindowInfo pdfWindow = new WindowInfo();
                        if (contain && pdfInfo != null) {
                            // keep the page aspect ratio at full height, centered horizontally on a 1920x1080 canvas
                            float width = (float) pdfInfo.getWidth() / pdfInfo.getHeight() * 1080.0f;
                            // Example: a 3:4 page gives width 0.75 × 1080 = 810 px, so the window
                            // is round(810/1920 × 1e6) = 421875 wide. X is round(1110/2/1920 ×
                            // 1e6) = 289063, which centres the page.
                            pdfWindow.setWidth(Math.round(width / 1920.0f * 1E06f));
                            pdfWindow.setHeight(Math.round(1E06f));
                            pdfWindow.setX(Math.round((1920.0f - width) / 2.0f / 1920.0f * 1E06f));
                            pdfWindow.setY(0);
                            LogUtils.d("debug_pdf window=" + pdfWindow.toString() + " origin window="
                                    + layerInfo0.getWindow().toString());
                        }
                        OpenGLCoordInfo openGLCoordInfo = new OpenGLCoordInfo();
                        // The program feed (item 0) is drawn with rotation and flip 0, so only
                        // other sources take the layer's rotation and flip. Stencil value 0x01 is
                        // fixed for this single layer.
                        MainManager.getInstance().getMainworkJNIBinder().JNIJTCGetLayerCoordInfo(
                                !contain || pdfInfo == null ? layerInfo0.getWindow() : pdfWindow,
                                layerInfo0.getSrcWindow(), layerInfo0.getCropWindow(),
                                item.id == 0 ? 0 : layerInfo0.getRotation(),
                                item.id == 0 ? 0 : layerInfo0.getFlip(), 0, false, openGLCoordInfo);
                        mixerStencilFrame.drawStencilFrame(cacheTexture.texId,
                                CacheTexture.unit_mat,
                                TextureHelper.getOverlayDrawable(openGLCoordInfo.templateVertexCoord, openGLCoordInfo.templateTextureCoord),
                                0x01);
                        item.surfaceTexture.getTransformMatrix(cacheTexture.mat);
                        mixerFanFrame.drawFanFrame(cacheTexture.texId,
                                isReverseItem(item) ? CacheTexture.v_flip_mat : cacheTexture.mat,
                                TextureHelper.getOverlayDrawable(openGLCoordInfo.srcVertexCoord, openGLCoordInfo.srcTextureCoord));
                        mixerStencilFrame.closeStencil();
                    }
                }
            } else if (sceneInfo.getTemplate() == 2) {
                // Scene type 0 with template 2 shows only layer 0, using the stencil depth
                // returned by the native call. A null item or frame draws nothing beyond the
                // background.
                SurfaceTextureItem item = getSuitableTextureItem(0);
                if (item != null) {
                    LayerInfo layerInfo0 = sceneInfo.getLayerList().get(0);
                    int sourceType = layerInfo0.getSourceType();
                    TextureHelper.CacheTexture cacheTexture = getSuitableFrame(item, presentationTimeUs);
                    if (cacheTexture == null) {
                        return;
                    }
                    OpenGLCoordInfo openGLCoordInfo = new OpenGLCoordInfo();
                    MainManager.getInstance().getMainworkJNIBinder().JNIJTCGetLayerCoordInfo(layerInfo0.getWindow(),
                            layerInfo0.getSrcWindow(), layerInfo0.getCropWindow(), layerInfo0.getRotation(),
                            layerInfo0.getFlip(), 0, false, openGLCoordInfo);
                    mixerStencilFrame.drawStencilFrame(cacheTexture.texId,
                            CacheTexture.unit_mat,
                            TextureHelper.getOverlayDrawable(openGLCoordInfo.templateVertexCoord, openGLCoordInfo.templateTextureCoord),
                            openGLCoordInfo.stencilDepth);
                    item.surfaceTexture.getTransformMatrix(cacheTexture.mat);
                    mixerFanFrame.drawFanFrame(cacheTexture.texId,
                            isReverseItem(item) ? CacheTexture.v_flip_mat : cacheTexture.mat,
                            TextureHelper.getOverlayDrawable(openGLCoordInfo.srcVertexCoord, openGLCoordInfo.srcTextureCoord));
                    mixerStencilFrame.closeStencil();
                }
            } else {
                // Scene type 0 with templates 0 or 1 draws two layers. Other templates draw only
                // the background, although both layers must still exist because they are read and
                // checked first.
                LayerInfo layerInfo0 = sceneInfo.getLayerList().get(0);
                LayerInfo layerInfo1 = sceneInfo.getLayerList().get(1);
                Assertions.checkNotNull(layerInfo0);
                Assertions.checkNotNull(layerInfo1);
                // Template 0 draws both layers with native stencil depths. A null item for layer 0
                // returns before layer 1 is tried.
                if (sceneInfo.getTemplate() == 0) {
                    SurfaceTextureItem item = getSuitableTextureItem(0);
                    if (item == null) {
                        return;
                    }
                    mLayerId = 0;
                    OpenGLCoordInfo openGLCoordInfo = new OpenGLCoordInfo();
                    MainManager.getInstance().getMainworkJNIBinder().JNIJTCGetLayerCoordInfo(layerInfo0.getWindow(),
                            layerInfo0.getSrcWindow(), layerInfo0.getCropWindow(), layerInfo0.getRotation(), layerInfo0.getFlip(), mLayerId, true, openGLCoordInfo);

                    TextureHelper.CacheTexture cacheTexture = getSuitableFrame(item, presentationTimeUs);
                    if (cacheTexture != null) {
                        mixerStencilFrame.drawStencilFrame(cacheTexture.texId,
                                CacheTexture.unit_mat,
                                TextureHelper.getOverlayDrawable(openGLCoordInfo.templateVertexCoord, openGLCoordInfo.templateTextureCoord),
                                openGLCoordInfo.stencilDepth);

                        item.surfaceTexture.getTransformMatrix(cacheTexture.mat);
                        mixerFanFrame.drawFanFrame(cacheTexture.texId,
                                isReverseItem(item) ? CacheTexture.v_flip_mat : cacheTexture.mat,
                                TextureHelper.getOverlayDrawable(openGLCoordInfo.srcVertexCoord, openGLCoordInfo.srcTextureCoord));
                        mixerStencilFrame.closeStencil();
                    }

                    // STENCIL RIGHT
                    item = getSuitableTextureItem(1);
                    if (item == null) {
                        return;
                    }
                    mLayerId = 1;
                    MainManager.getInstance().getMainworkJNIBinder().JNIJTCGetLayerCoordInfo(layerInfo1.getWindow(),
                            layerInfo1.getSrcWindow(), layerInfo1.getCropWindow(), layerInfo1.getRotation(), layerInfo1.getFlip(), mLayerId, true, openGLCoordInfo);
                    cacheTexture = getSuitableFrame(item, presentationTimeUs);
                    if (cacheTexture != null) {
                        mixerStencilFrame.drawStencilFrame(cacheTexture.texId,
                                CacheTexture.unit_mat,
                                TextureHelper.getOverlayDrawable(openGLCoordInfo.templateVertexCoord, openGLCoordInfo.templateTextureCoord),
                                openGLCoordInfo.stencilDepth);

                        item.surfaceTexture.getTransformMatrix(cacheTexture.mat);
                        mixerFanFrame.drawFanFrame(cacheTexture.texId,
                                isReverseItem(item) ? CacheTexture.v_flip_mat : cacheTexture.mat,
                                TextureHelper.getOverlayDrawable(openGLCoordInfo.srcVertexCoord, openGLCoordInfo.srcTextureCoord));

                        mixerStencilFrame.closeStencil();
                    }
                } else if (sceneInfo.getTemplate() == 1) {
                    // Template 1 uses fixed stencil values 0x01 for the left layer and 0x02 for
                    // the right one.
                    mLayerId = 0;
                    SurfaceTextureItem item = getSuitableTextureItem(0);
                    if (item == null) {
                        return;
                    }
                    OpenGLCoordInfo openGLCoordInfo = new OpenGLCoordInfo();
                    MainManager.getInstance().getMainworkJNIBinder().JNIJTCGetLayerCoordInfo(layerInfo0.getWindow(),
                            layerInfo0.getSrcWindow(), layerInfo0.getCropWindow(), layerInfo0.getRotation(),
                            layerInfo0.getFlip(), mLayerId, false, openGLCoordInfo);

                    TextureHelper.CacheTexture cacheTexture = getSuitableFrame(item, presentationTimeUs);
                    if (cacheTexture != null) {
                        mixerStencilFrame.drawStencilFrame(cacheTexture.texId,
                                CacheTexture.unit_mat,
                                TextureHelper.getOverlayDrawable(openGLCoordInfo.templateVertexCoord, openGLCoordInfo.templateTextureCoord),
                                0x01);

                        // For scene id 327 only, this logs the coord info and the matrix currently
                        // stored in the frame, read before getTransformMatrix refreshes it.
                        if (sceneInfo.getId() == 327) {
                            StringBuilder mv = new StringBuilder();
                            mv.append("glUniformMatrix4fv mvpMatrix: [");
                            for (float val : cacheTexture.mat) {
                                mv.append(val).append(" ");
                            }
                            mv.append("]");
                            LogUtils.d("GetLayerCoordInfo Left " + openGLCoordInfo.toString() + mv.toString());
                        }
                        item.surfaceTexture.getTransformMatrix(cacheTexture.mat);
                        mixerFanFrame.drawFanFrame(cacheTexture.texId,
                                isReverseItem(item) ? CacheTexture.v_flip_mat : cacheTexture.mat,
                                TextureHelper.getOverlayDrawable(openGLCoordInfo.srcVertexCoord,  openGLCoordInfo.srcTextureCoord));
                        mixerStencilFrame.closeStencil();
                    }

                    // STENCIL RIGHT
                    mLayerId = 1;
                    item = getSuitableTextureItem(1);
                    if (item == null) {
                        return;
                    }
                    MainManager.getInstance().getMainworkJNIBinder().JNIJTCGetLayerCoordInfo(layerInfo1.getWindow(),
                            layerInfo1.getSrcWindow(), layerInfo1.getCropWindow(),  layerInfo1.getRotation(),
                            layerInfo1.getFlip(), mLayerId, false, openGLCoordInfo);

                    cacheTexture = getSuitableFrame(item, presentationTimeUs);
                    if (cacheTexture != null) {
                        mixerStencilFrame.drawStencilFrame(cacheTexture.texId,
                                CacheTexture.unit_mat,
                                TextureHelper.getOverlayDrawable(openGLCoordInfo.templateVertexCoord, openGLCoordInfo.templateTextureCoord),
                                0x02);

                        if (sceneInfo.getId() == 327) {
                            StringBuilder mv = new StringBuilder();
                            mv.append("glUniformMatrix4fv mvpMatrix: [");
                            for (float val : cacheTexture.mat) {
                                mv.append(val).append(" ");
                            }
                            mv.append("]");
                            LogUtils.d("GetLayerCoordInfo Left " + openGLCoordInfo.toString() + mv.toString());
                        }
                        item.surfaceTexture.getTransformMatrix(cacheTexture.mat);
                        mixerFanFrame.drawFanFrame(cacheTexture.texId,
                                isReverseItem(item) ? CacheTexture.v_flip_mat : cacheTexture.mat,
                                TextureHelper.getOverlayDrawable(openGLCoordInfo.srcVertexCoord, openGLCoordInfo.srcTextureCoord));

                        mixerStencilFrame.closeStencil();
                    }
                }
            }
        }
        long drawItemEndNano = System.nanoTime();
        long costDrawNano = (drawItemEndNano - drawItemBeginNano) / 1000;
    }

    /**
     * Item 5 frames are bitmap uploads, not SurfaceTexture output, so they are drawn with the
     * vertical-flip matrix instead of the SurfaceTexture transform.
     */
    private boolean isReverseItem(OpenglMixer.SurfaceTextureItem item) {
        return item.id == 5;
    }


     /**
      * Wall-clock start, in milliseconds, of the mirror delay set by
      * MSG_MIXER_THREAD_DELAY_MIRROR_FRAME. It is 0 until that message arrives.
      */
     private long mScreenMirrorBeginDelayPts;

     @Override
     protected TextureHelper.CacheTexture getSuitableScreenMirrorFrame(OpenglMixer.SurfaceTextureItem item, long presentationTimeUs) {
         long now = TimeUtils.getNowMills();
         // Example: a delay started at 5,000 ms keeps returning null until 5,400 ms. With the
         // field still 0, the current time is far past 400, so frames pass through at once.
         if (now - mScreenMirrorBeginDelayPts < 400) {
             return null;
         }
         return super.getSuitableScreenMirrorFrame(item, presentationTimeUs);
     }

    /**
     * Takes the first used texture from the item's pool, counts its use and records its timestamps
     * as the item's last drawn frame. If the pool has nothing, it falls back to the last texture
     * drawn, so a stalled source repeats its last frame. It returns null only if nothing has ever
     * been drawn.
     */
    @Override
    protected TextureHelper.CacheTexture getDrawFrame(OpenglMixer.SurfaceTextureItem item, long localTimestamp, long remoteTimestamp) {
        OpenglMixer openglMixer = weakOpenglMixer.get();
        TextureHelper.CacheTexture ret = item.cacheTexturePool.peekFirstUsed();
        if (ret != null) {
            ret.useCount++;
            item.lastDrawTimeStamp = ret.timestampNs;
            item.lastDrawRemoteTimeStamp = ret.remoteTimestampNs;
            item.lastCacheTexture = ret;
        } else {
            // The drop count is read but not used; only the fallback to lastCacheTexture affects
            // the result.
            item.cacheTexturePool.getDropFrameCount();
            ret = item.lastCacheTexture;
        }
        if (ret == null) {
            LogUtils.d("", "getDrawFrame error!!!! " + item.toString());
            return null;
        }

        long duration = ret.timestampNs;
        return ret;
    }

    /**
     * Returns the image slot for the current mLayerId. It may be null, or hold texId 0 after
     * message 101.
     */
    private TextureHelper.CacheTexture getImageTexture() {
        return mImageCacheTexs[mLayerId];
    }

    /**
     * Item 5 serves picture and PDF layers from the per-layer bitmap slots, and every other item
     * goes to the base class's pool selection. A pool-less item returns null before either path.
     */
    @Override
    protected TextureHelper.CacheTexture getSuitableFrame(OpenglMixer.SurfaceTextureItem item, long presentationTimeUs) {
        TextureHelper.CacheTexturePool texturePool = item.cacheTexturePool;
        SceneInfo scene = null;
        if (texturePool == null) {
            return null;
        }

        if (item.id == 5) {
            int sourceId = sceneInfo.getLayerList().get(mLayerId).getSourceId();
            int layerSourceType = sceneInfo.getLayerList().get(mLayerId).getSourceType();
            // use for pdf frame switch
            if (MainManager.getInstance().getSceneManager() != null) {
                // The page is read from the scene manager's copy of this scene when one exists, so
                // page changes made there show up even if no scene-changed message has arrived.
                // Otherwise the local sceneInfo is used.
                scene = MainManager.getInstance().getSceneManager().getScene(sceneInfo.getId());
            }
            int pdfPosition = (scene == null ? sceneInfo : scene).getLayerList().get(mLayerId).getPdfPosition();
            // Because && binds tighter than ||, a reload happens on any of three conditions: the
            // source id changed; a type 13 or 14 slot holds the id named by the last
            // changed-thumbnail message; or a type 13 layer moved to another page. Example: with
            // mChangedSourceId 7 and slot 0 holding 7 for a type 14 layer, slot 0 reloads.
            if (mImageSourceId[mLayerId] != sourceId
                    || (layerSourceType==13 || layerSourceType==14) && mImageSourceId[mLayerId] == mChangedSourceId
                    || layerSourceType == 13 && mPdfPosition[mLayerId] != pdfPosition) {

                // Waits up to 15 ms for the old slot's release fence and deletes it before the old
                // texture is freed.
                if (getImageTexture() != null && getImageTexture().releaseFence != -1) {
                    long start = System.nanoTime();
                    GLES30.glClientWaitSync(getImageTexture().releaseFence, 1, 15000000);
                    long end = System.nanoTime();
                    long delta = (end - start) / 1000 / 1000;

                    GLES30.glDeleteSync(getImageTexture().releaseFence);
                    getImageTexture().releaseFence = -1;
                }

                Bitmap bitmap;
                // Only type 13 fetches a page-specific thumbnail; other types ignore pdfPosition,
                // and the page is logged only for tracing.
                if (layerSourceType == 13) {
                    bitmap = MainManager.getInstance().getResourceManager().findResourceThumb(sourceId, pdfPosition);
                    Log.d("ITEM_ID_PDF", "getSuitable PdfFrame 2 sourceId=" + sourceId + " pdfPosition=" + pdfPosition + " bitmap=" + bitmap);
                } else {
                    bitmap = MainManager.getInstance().getResourceManager().findResourceThumb(sourceId);
                    Log.d("ITEM_ID_IMG", "getSuitable PdfFrame 2 sourceId=" + sourceId + " pdfPosition=" + pdfPosition + " bitmap=" + bitmap);
                }
                // If no bitmap is found, the slot and its keys stay unchanged, so the old image
                // keeps showing and the same check runs again next frame.
                if (bitmap != null) {
                    releaseCacheTexture(getImageTexture());
                    int texId = TextureHelper.generate2dTex(480, 270);
                    GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bitmap, 0);

                    mImageSourceId[mLayerId] = sourceId;
                    // Clearing the changed id after one upload means another slot holding the same
                    // id will not reload for that message.
                    if (mChangedSourceId != 0) {
                        mChangedSourceId = 0;
                    }
                    mPdfPosition[mLayerId] = pdfPosition;

                    mImageCacheTexs[mLayerId] = new TextureHelper.CacheTexture(texId, -1, -1, -1);
                    long fence = GLES30.glFenceSync(GLES30.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
                    mImageCacheTexs[mLayerId].acquireFence = fence;
                }
            }
            // Returns the slot even if the reload did not happen, so the result may be the
            // previous image, a zero texture after message 101, or null.
            return mImageCacheTexs[mLayerId];
        }

        // For items other than 5, the base class picks the frame, which may lead to the overridden
        // getDrawFrame or getSuitableScreenMirrorFrame.
        return super.getSuitableFrame(item, presentationTimeUs);
    }

}
