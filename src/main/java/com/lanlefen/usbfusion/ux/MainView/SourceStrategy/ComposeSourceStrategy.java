/*
 * Drives the preview tiles of scenes through their lifecycle callbacks, choosing per scene between
 * two delegate strategies and its own composed-preview path. Scenes with template 2 are routed by
 * the source type of their first layer to either the HDMI or the preset delegate. Other scenes get
 * duration or page text, thumbnail requests and a TextureView fed by the OpenGL mixer's thumb
 * renderer. Each TextureView is tracked in a session map, so a rebound holder reuses its
 * TexturePreview instead of creating another. Playback state is shared across all holders:
 * onVideoPlay records the playing scene, holder and progress bar, handleReceive updates that bar
 * and restarts playback after a scene switch, and onDestroy clears it only for the holder that was
 * playing.
 */
package com.lanlefen.usbfusion.ux.MainView.SourceStrategy;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.controller.SceneManager;
import com.lanlefen.usbfusion.core.composer.TexturePreview;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.Assertions;
import com.lanlefen.usbfusion.utils.Logger;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.MainView.Model.ScenePreviewHolder;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ComposeSourceStrategy implements SourceStrategy<SceneProtocol.SceneInfo> {
    private static final String TAG = "ComposeSourceStrategy";
    /**
     * Sessions keyed by SourceSession instances, which use identity equality, so lookups scan the
     * entries and compare the textureView reference; insertion order is kept for the hide and
     * expand loops.
     */
    private LinkedHashMap<SourceSession, TexturePreview> mGLSurfacePreviewSession = new LinkedHashMap<>();
    private PresetSourceStrategy presetSourceStrategy = new PresetSourceStrategy();
    private HdmiSourceStrategy hdmiSourceStrategy = new HdmiSourceStrategy();

    /**
     * Progress bar of the holder that last started playback through onVideoPlay; handleReceive
     * writes status progress into it, so only one bar updates at a time.
     */
    private ProgressBar mGlobalProgressBar;
    /**
     * Value written to mSceneId when playback stops or the playing holder is destroyed;
     * handleReceive restarts playback only when the current scene id equals mSceneId.
     */
    private static final int SCENE_ID_NULL = -10000;
    /**
     * Id of the scene whose video was started by onVideoPlay; compared against the current scene
     * id when a switch-scene command arrives.
     */
    private int mSceneId;

    /**
     * One-shot flag: set when onVideoPlay starts playback and consumed by the next switch-scene
     * command, so playback is restarted at most once per start.
     */
    private boolean resumeVideo = false;
    /**
     * Weak reference to the playing holder, so the strategy does not keep a recycled holder alive;
     * onDestroy compares it by identity to decide whether to clear the shared state.
     */
    private WeakReference<ScenePreviewHolder> previewHolder;

    /**
     * Template 2 scenes need at least one layer, since the first layer's source type picks the
     * delegate. For source types 1 and 14 a picture thumbnail of that layer is requested first,
     * and for 13 a PDF thumbnail at its stored position, before the HDMI delegate takes over;
     * every other type goes to the preset delegate. Other templates build the composed preview
     * below.
     */
    @Override
    public void onCreate(SceneProtocol.SceneInfo sceneInfo, Receiver receiver, ScenePreviewHolder scenePreviewHolder) {
        if (sceneInfo.getTemplate() == 2) {
            int sourceType = sceneInfo.getLayerList().get(0).getSourceType();
            if (sourceType == 3 ||
                    sourceType == 5 ||
                    sourceType == 4 ||
                    sourceType == 9 ||
                    sourceType == 1 ||
                    sourceType == 13 ||
                    sourceType == 14) {
                LogUtils.d(TAG, "ComposeSourceStrategy onCreate 1" + scenePreviewHolder);
                if (sourceType == 1 || sourceType == 14) {
                    MainManager.getInstance().requestPicThumb(sceneInfo.getLayerList().get(0).getSourceId(), 0, true, null);
                } else if (sourceType == 13){
                    MainManager.getInstance().requestPdfThumb(sceneInfo.getLayerList().get(0).getSourceId(), sceneInfo.getLayerList().get(0).getPdfPosition(), true, null);
                }
                hdmiSourceStrategy.onCreate(sceneInfo, receiver, scenePreviewHolder);
            } else {
                presetSourceStrategy.onCreate(sceneInfo, receiver, scenePreviewHolder);
                LogUtils.d(TAG, "ComposeSourceStrategy onCreate 2" + scenePreviewHolder);
            }
        } else {
            // Composed path: clear what a previous scene left in a reused holder (add-new overlay,
            // preview bitmap, time label, mirror icon) before filling it for this scene.
            LogUtils.d(TAG, "ComposeSourceStrategy onCreate 3" + scenePreviewHolder);
            ((RelativeLayout) scenePreviewHolder.getView(R.id.layoutAddNew)).setVisibility(View.GONE);
            ((ImageView) scenePreviewHolder.getView(R.id.ivPreview)).setImageBitmap(null);
            TextView tv = (TextView) scenePreviewHolder.getView(R.id.tvTime);

            tv.setVisibility(View.GONE);
            ImageView ivScreenMirror = (ImageView) scenePreviewHolder.getView(R.id.ivScreenMirror);
            ivScreenMirror.setVisibility(View.GONE);

            //for video
            SceneProtocol.LayerInfo videoLayerInfo = SceneManager.findLayer(sceneInfo, 2);
            // A zero source id counts as no source. Duration falls back to the full source
            // duration when both range ends are zero; otherwise it is the trimmed span, e.g. start
            // 2000 and end 12000 give 10000, shown via formatTime(10) after dividing by 1000 and
            // rounding.
            if (videoLayerInfo != null && videoLayerInfo.getSourceId() != 0) {
                long rangeStart = videoLayerInfo.getVideoRangeStart();
                long rangeEnd = videoLayerInfo.getVideoRangeEnd();
                long rangeDuration = (rangeStart == 0 && rangeEnd == 0 ? videoLayerInfo.getSourceDuration() : (rangeEnd - rangeStart));
                //for debug
                Logger.d(TAG, "side_tool_debug", "sceneInfo name:" + sceneInfo.getName() + " rangeStart =" + rangeStart + "  rangeEnd =" + rangeEnd + " rangeDuration=" + rangeDuration);
                tv.setText(UIHelper.formatTime(Math.round(rangeDuration / 1000f)));
                tv.setVisibility(View.VISIBLE);
            }


            //for pdf
            SceneProtocol.LayerInfo pdfLayerInfo = SceneManager.findLayer(sceneInfo, 13);
            // The position is divided by 100 with integer division and 1 is added before the text
            // is joined, so position 250 with 10 pages shows "3/10". When both a type-2 and a PDF
            // layer exist, this text replaces the duration because it is set second.
            if (pdfLayerInfo != null && pdfLayerInfo.getSourceId() != 0){
                int pdfPosition = pdfLayerInfo.getPdfPosition();
                tv.setText(pdfPosition / 100 + 1 + "/" + pdfLayerInfo.getSourceTotalPageNumber());
                tv.setVisibility(View.VISIBLE);
            }

            // The label stays visible only when a type-2 or PDF layer with a nonzero source id set
            // its text above; otherwise it is hidden again.
            if ((videoLayerInfo != null && videoLayerInfo.getSourceId() != 0) || (pdfLayerInfo != null && pdfLayerInfo.getSourceId() != 0)) {
            } else {
                tv.setVisibility(View.GONE);
            }

            //for pic thumb
            List<SceneProtocol.LayerInfo> layerList = sceneInfo.getLayerList();
            // Requests thumbnails for every layer: types 1, 2 and 14 get a picture thumbnail at
            // index 0, type 13 a PDF thumbnail at its stored position, and other types nothing.
            for (SceneProtocol.LayerInfo layerInfo : layerList){
                if (layerInfo.getSourceType() == 1 || layerInfo.getSourceType() == 2 || layerInfo.getSourceType() == 14) {
                    //pic thumb used to preview video cover
                    MainManager.getInstance().requestPicThumb(layerInfo.getSourceId(), 0, true, null);
                } else if (layerInfo.getSourceType() == 13){
                    MainManager.getInstance().requestPdfThumb(layerInfo.getSourceId(), layerInfo.getPdfPosition(), true, null);
                }
            }

            SceneProtocol.LayerInfo bgLayerInfo = sceneInfo.getBgLayer();
            // The background layer comes from getBgLayer rather than the loop above; only type 11
            // requests a thumbnail.
            if (bgLayerInfo != null && bgLayerInfo.getSourceType() == 11) {
                MainManager.getInstance().requestPicThumb(bgLayerInfo.getSourceId(), 0, true, null);
            }

            SourceSession sessionKey = new SourceSession();
            sessionKey.sceneInfo = sceneInfo;
            sessionKey.textureView = (TextureView) scenePreviewHolder.getView(R.id.glSurfaceView);
            // Without a TextureView in this holder there is nothing to render into, so no session
            // is created or reused.
            if (sessionKey.textureView == null) {
                return;
            }
            TexturePreview glSurfacePreview = null;
            // A holder rebound to another scene keeps its TextureView, so the existing session is
            // found by view reference and its scene replaced, avoiding a second TexturePreview on
            // the same view.
            for (Map.Entry<SourceSession, TexturePreview> entry : mGLSurfacePreviewSession.entrySet()) {
                if (entry.getKey().textureView == sessionKey.textureView) {
                    entry.getKey().sceneInfo = sceneInfo;
                    glSurfacePreview = entry.getValue();
                    break;
                }
            }
            if (glSurfacePreview != null) {
                // Reuse case: the surface already exists, so the thumb mixer is obtained again at
                // once for the new scene with the same 480x270 size and 30000 argument as on
                // creation.
                MainManager.getInstance().getOpenglMixer().obtainThumbMixer(glSurfacePreview.getSurfaceTexture(), 480, 270, 30000, sceneInfo);
            } else {
                LogUtils.d(TAG, "ComposeSourceStrategy new GLSurfacePreview " + scenePreviewHolder);
                sessionKey.textureView.setVisibility(View.VISIBLE);
                // New case: the mixer can only be attached once the SurfaceTexture exists, so that
                // happens in surfaceCreated. The callback keeps the sceneInfo of this call, even
                // if the session is later rebound to another scene.
                glSurfacePreview = new TexturePreview(sessionKey.textureView, new TexturePreview.Callback() {
                    @Override
                    public void surfaceCreated(SurfaceTexture surfaceTexture) {
                        MainManager.getInstance().getOpenglMixer().obtainThumbMixer(surfaceTexture, 480, 270, 30000, sceneInfo);
                        SceneProtocol.LayerInfo videoInfo = SceneManager.findLayer(sceneInfo, 2);
                        if(videoInfo != null) {
                            int current_id = MainManager.getInstance().getSceneManager().getCurrentSceneId();
                            // Playback starts here only when the scene has a type-2 layer, is the
                            // scene manager's current scene and has a nonzero id; false is passed
                            // here, whereas onVideoPlay and handleReceive pass true.
                            if (current_id == sceneInfo.getId() && (sceneInfo.getId() != 0)) {
                                MainManager.getInstance().getOpenglMixer().startVideoPlay(surfaceTexture, false);
                            }
                        }
                    }

                    @Override
                    public void surfaceDestroyed(Surface surface) {
                        LogUtils.d("GLSurfacePreview surfaceDestroyed");
                    }

                    @Override
                    public void surfaceSizeChanged(int width, int height) {
                        LogUtils.d("GLSurfacePreview surfaceSizeChanged w=" + width + " h" + height);
                    }
                });
                // The holder keeps the preview so onPause, onDestroy, onVideoPlay and
                // handleReceive can reach its SurfaceTexture without scanning the session map.
                scenePreviewHolder.setTexturePreview(glSurfacePreview);
                mGLSurfacePreviewSession.put(sessionKey, glSurfacePreview);
            }
        }
    }

    /**
     * Hiding applies to both delegates and to every tracked session, not just this holder's: all
     * views are hidden, their flags reset and each thumb mixer paused; onExpand is the counterpart
     * that resumes them all.
     */
    @Override
    public void onHidden(SceneProtocol.SceneInfo sceneInfo, ScenePreviewHolder scenePreviewHolder) {
        hdmiSourceStrategy.onHidden(sceneInfo, scenePreviewHolder);
        presetSourceStrategy.onHidden(sceneInfo, scenePreviewHolder);
        LogUtils.d(TAG, "ComposeSourceStrategy onHidden " + scenePreviewHolder);
        for (Map.Entry<SourceSession, TexturePreview> entry : mGLSurfacePreviewSession.entrySet()) {
            SourceSession sessionKey = entry.getKey();
            TexturePreview glSurfacePreview = entry.getValue();
            sessionKey.textureView.setVisibility(View.GONE);
            sessionKey.surfaceCreated = false;
            sessionKey.mixerStarted = false;
            MainManager.getInstance().getOpenglMixer().pauseThumbMixer(glSurfacePreview.getSurfaceTexture());
        }
    }

    @Override
    public void onPause(SceneProtocol.SceneInfo sceneInfo, ScenePreviewHolder scenePreviewHolder) {
        // The same source type set as onCreate, so a template 2 scene reaches the same delegate
        // across create, pause, resume and destroy; at least one layer is required.
        if (sceneInfo != null && sceneInfo.getTemplate() == 2) {
            int sourceType = sceneInfo.getLayerList().get(0).getSourceType();
            if (sourceType == 3 ||
                    sourceType == 5 ||
                    sourceType == 4 ||
                    sourceType == 1 ||
                    sourceType == 9 ||
                    sourceType == 13 ||
                    sourceType == 14) {
                hdmiSourceStrategy.onPause(sceneInfo, scenePreviewHolder);
            } else {
                presetSourceStrategy.onPause(sceneInfo, scenePreviewHolder);
            }
        }
        // Video stop runs for every template, using whatever TexturePreview the holder holds;
        // holders without one are skipped.
        TexturePreview glSurfacePreview = scenePreviewHolder.getTexturePreview();
        if (glSurfacePreview != null) {
            MainManager.getInstance().getOpenglMixer().stopVideoPlay(glSurfacePreview.getSurfaceTexture());
        }
    }

    @Override
    public void onResume(SceneProtocol.SceneInfo sceneInfo, ScenePreviewHolder scenePreviewHolder) {
        // Only template 2 scenes are handled here; for composed scenes the thumb mixer is resumed
        // by onExpand and playback by onVideoPlay or handleReceive.
        if (sceneInfo != null && sceneInfo.getTemplate() == 2) {
            int sourceType = sceneInfo.getLayerList().get(0).getSourceType();
            if (sourceType == 3 ||
                    sourceType == 5 ||
                    sourceType == 4 ||
                    sourceType == 1 ||
                    sourceType == 9 ||
                    sourceType == 13 ||
                    sourceType == 14) {
                hdmiSourceStrategy.onResume(sceneInfo, scenePreviewHolder);
            } else {
                presetSourceStrategy.onResume(sceneInfo, scenePreviewHolder);
            }
        }
    }

    @Override
    public void onDestroy(SceneProtocol.SceneInfo sceneInfo, ScenePreviewHolder scenePreviewHolder) {
        // This is reset first so that the 1004 branch in handleReceive no longer matches this
        // scene after it is destroyed. It and the progress bar are shared, so only the playing
        // holder clears them.
        boolean playingHere = previewHolder != null && previewHolder.get() == scenePreviewHolder;
        if (playingHere) {
            mSceneId = SCENE_ID_NULL;
        }
        // The template 2 path of onCreate adds no session, so after the delegate cleanup only the
        // holder's preview reference is dropped.
        if (sceneInfo != null && sceneInfo.getTemplate() == 2) {
            int sourceType = sceneInfo.getLayerList().get(0).getSourceType();
            if (sourceType == 3 ||
                    sourceType == 5 ||
                    sourceType == 4 ||
                    sourceType == 1 ||
                    sourceType == 9 ||
                    sourceType == 13 ||
                    sourceType == 14) {
                hdmiSourceStrategy.onDestroy(sceneInfo, scenePreviewHolder);
            } else {
                presetSourceStrategy.onDestroy(sceneInfo, scenePreviewHolder);
            }
            scenePreviewHolder.setTexturePreview(null);
            return;
        }
        LogUtils.d(TAG, "ComposeSourceStrategy onDestroy " + scenePreviewHolder);
        TextureView textureView = (TextureView) scenePreviewHolder.getView(R.id.glSurfaceView);

        //remove ProgressBar reference
        if (playingHere) {
            mGlobalProgressBar = null;
        }

        // Removal must go through the iterator while looping; each matching session's mixer is
        // stopped and its view hidden before the entry is dropped, since nothing else references
        // that session afterwards.
        Iterator<Map.Entry<SourceSession, TexturePreview>> iterator = mGLSurfacePreviewSession.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<SourceSession, TexturePreview> entry = iterator.next();
            SourceSession sessionKey = entry.getKey();
            TexturePreview glSurfacePreview = entry.getValue();
            TextureView textureView_ = sessionKey.textureView;
            if (textureView == sessionKey.textureView) {

                MainManager.getInstance().getOpenglMixer().stopThumbMixer(glSurfacePreview.getSurfaceTexture());
                textureView_.setVisibility(View.GONE);
                iterator.remove();
            }
        }
        // Playback is stopped separately because the holder's TexturePreview is tracked apart from
        // the map; the holder is then released and its preview cleared, so a later onCreate on
        // this view builds a new session.
        TexturePreview glSurfacePreview = scenePreviewHolder.getTexturePreview();
        if (glSurfacePreview != null) {
            MainManager.getInstance().getOpenglMixer().stopVideoPlay(glSurfacePreview.getSurfaceTexture());
        }
        scenePreviewHolder.releaseAnim();
        scenePreviewHolder.destroy();
        scenePreviewHolder.setTexturePreview(null);
    }

    /**
     * Like onHidden, this acts on every session: each view becomes visible and its thumb mixer is
     * resumed; the logged cost covers only that single resume call.
     */
    @Override
    public void onExpand(SceneProtocol.SceneInfo sceneInfo, ScenePreviewHolder scenePreviewHolder) {
        presetSourceStrategy.onExpand(sceneInfo, scenePreviewHolder);
        hdmiSourceStrategy.onExpand(sceneInfo, scenePreviewHolder);
        for (Map.Entry<SourceSession, TexturePreview> entry : mGLSurfacePreviewSession.entrySet()) {
            SourceSession sessionKey = entry.getKey();
            TexturePreview glSurfacePreview = entry.getValue();
            long nowMills = TimeUtils.getNowMills();
            sessionKey.textureView.setVisibility(View.VISIBLE);
            MainManager.getInstance().getOpenglMixer().resumeThumbMixer(glSurfacePreview.getSurfaceTexture());
            LogUtils.d(TAG, "ComposeSourceStrategy onExpand" + scenePreviewHolder + " cost time=" + (TimeUtils.getNowMills() - nowMills));
        }
    }

    @Override
    public void onVideoPlay(SceneProtocol.SceneInfo sceneInfo, ScenePreviewHolder scenePreviewHolder, boolean isPlay) {
        Logger.d(TAG,"onVideoPlay sceneInfo.getTemplate " + sceneInfo.getTemplate() + " isPlay:" +isPlay);
        // Template 2 playback goes only to the preset delegate, even when onCreate sent the scene
        // to the HDMI delegate.
        if (sceneInfo.getTemplate() == 2) {
            presetSourceStrategy.onVideoPlay(sceneInfo, scenePreviewHolder, isPlay);
            return;
        }
        TextView tv = (TextView) scenePreviewHolder.getView(R.id.tvTime);
        SceneProtocol.LayerInfo videoLayerInfo = SceneManager.findLayer(sceneInfo, 2);
        // Unlike onCreate, the label is shown whenever a type-2 layer exists, whatever its source
        // id, and PDF pages are not considered.
        if (videoLayerInfo != null){
            long rangeStart = videoLayerInfo.getVideoRangeStart();
            long rangeEnd = videoLayerInfo.getVideoRangeEnd();
            //当用户没有设置截取的时候，时间就是视频的长度；否则就是用户截取的时间点之间的时间
            long rangeDuration = (rangeStart == 0 && rangeEnd == 0 ? videoLayerInfo.getSourceDuration() : (rangeEnd - rangeStart));
            tv.setText(UIHelper.formatTime(Math.round(rangeDuration / 1000f)));
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.GONE);
        }
        // Only scene type 3 with a type-2 layer changes shared playback state. Starting records
        // the scene id, holder and bar, resets the bar to 0 and arms resumeVideo; a later start
        // from another holder replaces all of these, and the earlier bar stops receiving updates.
        if (sceneInfo.getType() == 3) {
            if (videoLayerInfo != null) {
                if (isPlay) {
                    mSceneId = sceneInfo.getId();
                    ProgressBar progressBar = (ProgressBar) scenePreviewHolder.getView(R.id.progress);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(0);
                    mGlobalProgressBar = progressBar;
                    resumeVideo = true;
                    previewHolder = new WeakReference<>(scenePreviewHolder);

                    TexturePreview glSurfacePreview = scenePreviewHolder.getTexturePreview();
                    Logger.d(TAG,"preview is null  " + (glSurfacePreview == null));
                    if (glSurfacePreview != null) {
                        MainManager.getInstance().getOpenglMixer().startVideoPlay(glSurfacePreview.getSurfaceTexture(), true);
                        LogUtils.d("VideoSourceStrategy onVideoPlay " + glSurfacePreview.getSurfaceTexture());
                    }
                } else {
                    // Stopping disarms the restart and resets mSceneId, so a following
                    // switch-scene command does not restart this scene.
                    mSceneId = SCENE_ID_NULL;
                    resumeVideo = false;
                    ProgressBar progressBar = (ProgressBar) scenePreviewHolder.getView(R.id.progress);
                    progressBar.setVisibility(View.GONE);
                    TexturePreview glSurfacePreview = scenePreviewHolder.getTexturePreview();
                    if (glSurfacePreview != null) {
                        MainManager.getInstance().getOpenglMixer().stopVideoPlay(glSurfacePreview.getSurfaceTexture());
                    }
                }
            }
        }
    }

    @Override
    public void handleReceive(int cmd, String response, Command command) {
        // The preset delegate receives every command first, whatever this strategy then does with
        // it.
        presetSourceStrategy.handleReceive(cmd, response, command);

        if (cmd == SceneProtocol.CMD_AVPLAYER_NOTIFY_STATUS) {
            // The percentage goes only to the bar registered by the last playing holder; after
            // that holder is destroyed the reference is null and the update is dropped.
            int _transformProgress = transformProgress(response);
            Logger.d("debug_compose_progress","VideoSourceStrategy handleReceive progress=" + _transformProgress);
            ProgressBar progressBar = mGlobalProgressBar;
            if (progressBar != null) {
                progressBar.setProgress(_transformProgress);
            }
        } else if (cmd == SceneProtocol.CMD_SCENE_REQUEST_SWITCH_SCENE) {
            // A switch-scene command restarts playback once, and only when the now current scene
            // is the one onVideoPlay started. The holder's scene is re-read and re-checked for
            // type 3 and a type-2 layer because the holder may have been rebound, and a released
            // SurfaceTexture is skipped.
            if (resumeVideo) {
                resumeVideo = false;
                LogUtils.d("ComposeSourceStrategy handleReceive CMD_SCENE_REQUEST_SWITCH_SCENE 0");
                int current_id = MainManager.getInstance().getSceneManager().getCurrentSceneId();
                if (current_id == mSceneId) {
                    ScenePreviewHolder scenePreviewHolder = previewHolder.get();
                    if (scenePreviewHolder != null) {
                        SceneProtocol.SceneInfo sceneInfo = scenePreviewHolder.getSceneInfo();
                        if (sceneInfo.getType() == 3) {
                            SceneProtocol.LayerInfo videoLayerInfo = SceneManager.findLayer(sceneInfo, 2);
                            if (videoLayerInfo != null) {
                                TexturePreview glSurfacePreview = scenePreviewHolder.getTexturePreview();
                                if (glSurfacePreview != null){
                                    if (!glSurfacePreview.getSurfaceTexture().isReleased()) {
                                        LogUtils.d("ComposeSourceStrategy handleReceive CMD_SCENE_REQUEST_SWITCH_SCENE 1 isReleased=" + glSurfacePreview.getSurfaceTexture().isReleased());
                                        MainManager.getInstance().getOpenglMixer().startVideoPlay(glSurfacePreview.getSurfaceTexture(), true);
                                    }
                                }
                            }
                        }
                    } else {
                        // Reached when the weakly held holder has been collected while a restart
                        // was armed.
                        Assertions.checkState(false, "SurfaceTexture isReleased");
                    }
                }
            }
        }

    }

    /**
     * Parses the status JSON as an array and turns its progress into a percentage of the trimmed
     * range. Progress is read as a fraction of 1000000 of the source duration: duration 20000,
     * progress 500000 and range 4000 to 16000 give position 10000, 6000 played of 12000, so 50 is
     * returned. Each element overwrites the result, so only the last counts, and an empty array
     * gives 0.
     */
    private int transformProgress(String response) {
        float _transformProgress = 0f;
        SceneProtocol.NotifyVideoStatus[] notifyVideoStatuses = GsonUtils.fromJson(response, GsonUtils.getArrayType(SceneProtocol.NotifyVideoStatus.class));

        for (SceneProtocol.NotifyVideoStatus notifyVideoStatus : notifyVideoStatuses) {
            Logger.d(TAG,"debug_compose_progress","VideoSourceStrategy handleReceive response:"+response);

            int sourceDuration = notifyVideoStatus.sourceDuration;
            float playStart = (sourceDuration * (notifyVideoStatus.progress / 1000000f));
            Logger.d(TAG,"debug_compose_progress","VideoSourceStrategy handleReceive playStart:"+playStart);

            long rangeStart = notifyVideoStatus.videoRangeStart;
            long rangeEnd = notifyVideoStatus.videoRangeEnd;

            //根据是否有设置截取的时间来计算视频的播放区间长度。
            long rangeDuration = (rangeStart == 0 && rangeEnd == 0 ? sourceDuration : (rangeEnd - rangeStart));
            Logger.d(TAG,"debug_compose_progress","VideoSourceStrategy handleReceive rangeDuration:"+rangeDuration);

            // Positions before the range start are clamped to zero played instead of a negative
            // value.
            float alreadyPlayed = Math.max(playStart - rangeStart,0);
            Logger.d(TAG,"debug_compose_progress","VideoSourceStrategy handleReceive alreadyPlayed:"+alreadyPlayed);

            _transformProgress = alreadyPlayed / rangeDuration;
            Logger.d(TAG,"debug_compose_progress","VideoSourceStrategy handleReceive transProgress=" + _transformProgress);
        }
        // The fraction is multiplied by 100 and truncated, so 0.499 gives 49.
        return (int) (_transformProgress * 100);
    }

    /**
     * Session key holding the TextureView that identifies a tile and the scene last bound to it;
     * equality is by reference, so a key is only found by scanning. The two flags are reset in
     * onHidden.
     */
    private static class SourceSession {
        public boolean surfaceCreated;
        public boolean mixerStarted;
        public TextureView textureView;
        public SceneProtocol.SceneInfo sceneInfo;
    }
}
