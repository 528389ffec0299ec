/*
 * Routes each lifecycle callback of a preset scene card to one of five type-specific strategies,
 * chosen by the source type of the scene's first layer. onCreate and onVideoPlay choose from the
 * sceneInfo argument. onDestroy, onExpand, onPause, onResume and onHidden choose from the scene
 * the holder currently holds, but still pass the sceneInfo argument through unchanged, so
 * HdmiSourceStrategy.onDestroy can still see a null argument. The five delegates are created once
 * per instance and are its only state. handleReceive fans each reply out to four of them.
 */
package com.lanlefen.usbfusion.ux.MainView.SourceStrategy;

import com.blankj.utilcode.util.LogUtils;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.ux.MainView.Model.ScenePreviewHolder;

public class MediaFilePresetSourceStrategy implements SourceStrategy<SceneProtocol.SceneInfo> {

    /**
     * One delegate per source kind, shared by every card this instance serves.
     */
    private PicSourceStrategy picSourceStrategy = new PicSourceStrategy();
    private PdfSourceStrategy pdfSourceStrategy = new PdfSourceStrategy();
    private MediaVideoStrategy videoSourceStrategy = new MediaVideoStrategy();
    private HdmiSourceStrategy hdmiSourceStrategy = new HdmiSourceStrategy();
    private WebSourceStrategy webSourceStrategy = new WebSourceStrategy();

    /**
     * Layer 0 must exist. A first-layer type other than 1, 2, 3, 4, 5, 9, 13 or 14 gets no
     * delegate, so this method leaves that card's views untouched.
     */
    @Override
    public void onCreate(SceneProtocol.SceneInfo sceneInfo, Receiver lister, ScenePreviewHolder holder) {

        LogUtils.d("PresetSourceStrategy onCreate");

        SceneProtocol.LayerInfo layerInfo = sceneInfo.getLayerList().get(0);
        if (layerInfo.getSourceType() == 1) {
            picSourceStrategy.onCreate(sceneInfo, lister, holder);
        } else if (layerInfo.getSourceType() == 13) {
            pdfSourceStrategy.onCreate(sceneInfo, lister, holder);
        } else if (layerInfo.getSourceType() == 2) {
            videoSourceStrategy.onCreate(sceneInfo, lister, holder);
        } else if (layerInfo.getSourceType() == 14) {
            webSourceStrategy.onCreate(sceneInfo, lister, holder);
        } else if (layerInfo.getSourceType() == 3
                || layerInfo.getSourceType() == 5
                || layerInfo.getSourceType() == 4
                || layerInfo.getSourceType() == 9) {
            hdmiSourceStrategy.onCreate(sceneInfo, lister, holder);
        }

        // Runs for every type, after the delegate, and passes no receiver, so the thumbnail is
        // only requested here, not applied.
        if (sceneInfo.getBgLayer() != null && sceneInfo.getBgLayer().getSourceType() == 11) {
            MainManager.getInstance().requestPicThumb(sceneInfo.getBgLayer().getSourceId(), 0, true, null);
        }
    }

    /**
     * Chooses from holder.getSceneInfo() rather than the argument, so a holder with no scene gets
     * no delegate cleanup at all, including HdmiSourceStrategy releasing its texture preview.
     */
    @Override
    public void onDestroy(SceneProtocol.SceneInfo sceneInfo, ScenePreviewHolder holder) {
        if (holder.getSceneInfo() != null) {
            SceneProtocol.LayerInfo layerInfo = holder.getSceneInfo().getLayerList().get(0);
            if (layerInfo.getSourceType() == 3
                    || layerInfo.getSourceType() == 5
                    || layerInfo.getSourceType() == 4
                    || layerInfo.getSourceType() == 9) {
                hdmiSourceStrategy.onDestroy(sceneInfo, holder);
            } else if (layerInfo.getSourceType() == 2) {
                videoSourceStrategy.onDestroy(sceneInfo, holder);
            } else if (layerInfo.getSourceType() == 1) {
                picSourceStrategy.onDestroy(sceneInfo, holder);
            } else if (layerInfo.getSourceType() == 13) {
                pdfSourceStrategy.onDestroy(sceneInfo, holder);
            } else if (layerInfo.getSourceType() == 14) {
                webSourceStrategy.onDestroy(sceneInfo, holder);
            }
        }
    }

    /**
     * Only types 3, 4, 5, 9 and 2 react to expand, pause, resume and hide; cards of types 1, 13
     * and 14 are never forwarded these four callbacks.
     */
    @Override
    public void onExpand(SceneProtocol.SceneInfo sceneInfo, ScenePreviewHolder holder) {

        if (holder.getSceneInfo() != null) {
            SceneProtocol.LayerInfo layerInfo = holder.getSceneInfo().getLayerList().get(0);
            if (layerInfo.getSourceType() == 3
                    || layerInfo.getSourceType() == 5
                    || layerInfo.getSourceType() == 4
                    || layerInfo.getSourceType() == 9) {
                hdmiSourceStrategy.onExpand(sceneInfo, holder);
            } else if (layerInfo.getSourceType() == 2) {
                videoSourceStrategy.onExpand(sceneInfo, holder);
            }
        }
    }

    /**
     * For types 3, 4, 5 and 9 this stops video play and the thumbnail mixer on the holder's
     * surface.
     */
    @Override
    public void onPause(SceneProtocol.SceneInfo sceneInfo, ScenePreviewHolder holder) {

        if (holder.getSceneInfo() != null) {
            SceneProtocol.LayerInfo layerInfo = holder.getSceneInfo().getLayerList().get(0);
            if (layerInfo.getSourceType() == 3
                    || layerInfo.getSourceType() == 5
                    || layerInfo.getSourceType() == 4
                    || layerInfo.getSourceType() == 9) {
                hdmiSourceStrategy.onPause(sceneInfo, holder);
            } else if (layerInfo.getSourceType() == 2) {
                videoSourceStrategy.onPause(sceneInfo, holder);
            }
        }
    }

    /**
     * Pairs with onPause: for types 3, 4, 5 and 9 this rebinds the thumbnail mixer that onPause
     * stopped.
     */
    @Override
    public void onResume(SceneProtocol.SceneInfo sceneInfo, ScenePreviewHolder holder) {
        if (holder.getSceneInfo() != null) {
            SceneProtocol.LayerInfo layerInfo = holder.getSceneInfo().getLayerList().get(0);
            if (layerInfo.getSourceType() == 3
                    || layerInfo.getSourceType() == 5
                    || layerInfo.getSourceType() == 4
                    || layerInfo.getSourceType() == 9) {
                hdmiSourceStrategy.onResume(sceneInfo, holder);
            } else if (layerInfo.getSourceType() == 2) {
                videoSourceStrategy.onResume(sceneInfo, holder);
            }
        }
    }

    /**
     * Pairs with onExpand: HdmiSourceStrategy pauses its mixer here, and onExpand resumes it.
     */
    @Override
    public void onHidden(SceneProtocol.SceneInfo sceneInfo, ScenePreviewHolder holder) {
        if (holder.getSceneInfo() != null) {
            SceneProtocol.LayerInfo layerInfo = holder.getSceneInfo().getLayerList().get(0);
            if (layerInfo.getSourceType() == 3
                    || layerInfo.getSourceType() == 5
                    || layerInfo.getSourceType() == 4
                    || layerInfo.getSourceType() == 9) {
                hdmiSourceStrategy.onHidden(sceneInfo, holder);
            } else if (layerInfo.getSourceType() == 2) {
                videoSourceStrategy.onHidden(sceneInfo, holder);
            }
        }
    }

    /**
     * Reads layer 0 from the info argument, which must be non-null, and forwards only for type 2.
     */
    @Override
    public void onVideoPlay(SceneProtocol.SceneInfo info, ScenePreviewHolder holder, boolean isPlay) {
        SceneProtocol.LayerInfo layerInfo = info.getLayerList().get(0);
        if (layerInfo.getSourceType() == 2) {
            videoSourceStrategy.onVideoPlay(info, holder, isPlay);
        }
    }

    /**
     * Every reply goes to the picture, document, video and web delegates without any check of cmd
     * here; HdmiSourceStrategy is not called.
     */
    @Override
    public void handleReceive(int cmd, String response, Command command) {
        picSourceStrategy.handleReceive(cmd, response, command);
        pdfSourceStrategy.handleReceive(cmd, response, command);
        videoSourceStrategy.handleReceive(cmd, response, command);
        webSourceStrategy.handleReceive(cmd, response, command);
    }
}
