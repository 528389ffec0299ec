package com.lanlefen.usbfusion.ux;

import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.ux.Controller.SelectedLayerHelper;

/**
 * The video play policy and play range of the selected video layer while they are edited. The
 * "current" objects hold the values the layer had when editing began; the "temp" objects start as
 * a copy and take the user's changes. The objects are kept and refilled, never replaced.
 */
public final class VideoPolicyMemoryCache {
    private static final SceneProtocol.RequestVideoPolicy sCurrentVideoPolicy = new SceneProtocol.RequestVideoPolicy();
    private static final SceneProtocol.RequestVideoPolicy sTempVideoPolicy = new SceneProtocol.RequestVideoPolicy();
    private static final SceneProtocol.RequestSetVideoPlayRange sCurrentPlayRange = new SceneProtocol.RequestSetVideoPlayRange();
    private static final SceneProtocol.RequestSetVideoPlayRange sTempPlayRange = new SceneProtocol.RequestSetVideoPlayRange();
    /**
     * Full length of the source in ms.
     */
    private static long sRealDuration;

    private VideoPolicyMemoryCache() {
    }

    /**
     * Reads policy and range from the selected layer of the current scene into the current
     * objects and copies them into the temp ones. A range of 0 to 0 means untrimmed, so it is
     * taken as the whole source. Without a current scene or a selected layer nothing changes.
     */
    public static void syncCurrentVideoPolicy() {
        SceneProtocol.SceneInfo scene = MainManager.getInstance().getSceneManager().getCurrentScene();
        SceneProtocol.LayerInfo layer = SelectedLayerHelper.getInstance().getSelectedLayer();
        if (scene == null || layer == null) {
            return;
        }
        int layerId = SelectedLayerHelper.getInstance().getLayerId();
        sRealDuration = layer.getSourceDuration();

        sCurrentVideoPolicy.sceneId = scene.getId();
        sCurrentVideoPolicy.layerId = layerId;
        sCurrentVideoPolicy.sourceId = layer.getSourceId();
        sCurrentVideoPolicy.videoPolicy = layer.getVideoPolicy();
        sCurrentVideoPolicy.videoPolicyIn = layer.getVideoPolicyIn();
        sCurrentVideoPolicy.videoPolicyOut = layer.getVideoPolicyOut();
        sCurrentVideoPolicy.videoPolicyNextScene = layer.getVideoPolicyNextScene();

        sCurrentPlayRange.sceneId = scene.getId();
        sCurrentPlayRange.layerId = layerId;
        sCurrentPlayRange.sourceId = layer.getSourceId();
        sCurrentPlayRange.videoRangeStart = layer.getVideoRangeStart();
        sCurrentPlayRange.videoRangeEnd = layer.getVideoRangeEnd();
        if (sCurrentPlayRange.videoRangeStart == 0 && sCurrentPlayRange.videoRangeEnd == 0) {
            sCurrentPlayRange.videoRangeEnd = sRealDuration;
        }

        sTempVideoPolicy.sceneId = sCurrentVideoPolicy.sceneId;
        sTempVideoPolicy.layerId = sCurrentVideoPolicy.layerId;
        sTempVideoPolicy.sourceId = sCurrentVideoPolicy.sourceId;
        sTempVideoPolicy.videoPolicy = sCurrentVideoPolicy.videoPolicy;
        sTempVideoPolicy.videoPolicyIn = sCurrentVideoPolicy.videoPolicyIn;
        sTempVideoPolicy.videoPolicyOut = sCurrentVideoPolicy.videoPolicyOut;
        sTempVideoPolicy.videoPolicyNextScene = sCurrentVideoPolicy.videoPolicyNextScene;

        sTempPlayRange.sceneId = sCurrentPlayRange.sceneId;
        sTempPlayRange.layerId = sCurrentPlayRange.layerId;
        sTempPlayRange.sourceId = sCurrentPlayRange.sourceId;
        sTempPlayRange.videoRangeStart = sCurrentPlayRange.videoRangeStart;
        sTempPlayRange.videoRangeEnd = sCurrentPlayRange.videoRangeEnd;
    }

    public static SceneProtocol.RequestVideoPolicy getCurrentVideoPolicy() {
        return sCurrentVideoPolicy;
    }

    public static SceneProtocol.RequestVideoPolicy getTempVideoPolicy() {
        return sTempVideoPolicy;
    }

    public static SceneProtocol.RequestSetVideoPlayRange getCurrentPlayRange() {
        return sCurrentPlayRange;
    }

    public static SceneProtocol.RequestSetVideoPlayRange getTempPlayRange() {
        return sTempPlayRange;
    }

    public static long getRealDuration() {
        return sRealDuration;
    }
}
