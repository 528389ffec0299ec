/*
 * Routes each lifecycle call for a preset scene to one of five delegate strategies, chosen by the
 * source type code of the scene's first layer. Create and destroy cover the picture, PDF, video
 * and web codes plus the four codes sent to the HDMI delegate; create also prefetches a background
 * thumbnail. Expand, pause, resume and hide go only to the HDMI and video delegates, and play goes
 * only to video. One delegate of each kind is kept per instance of this class and reused for every
 * holder it serves.
 */
package com.lanlefen.usbfusion.ux.MainView.SourceStrategy;

import com.blankj.utilcode.util.LogUtils;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.SceneProtocol.LayerInfo;
import com.lanlefen.usbfusion.model.SceneProtocol.SceneInfo;
import com.lanlefen.usbfusion.ux.MainView.Model.ScenePreviewHolder;

public class PresetSourceStrategy implements SourceStrategy<SceneInfo>
{
	private PicSourceStrategy picSourceStrategy = new PicSourceStrategy();
	private PdfSourceStrategy pdfSourceStrategy = new PdfSourceStrategy();
	/**
	 * Protected rather than private so a subclass can swap in its own video delegate; the other
	 * delegates are fixed.
	 */
	protected VideoSourceStrategy videoSourceStrategy = new VideoSourceStrategy();
	private HdmiSourceStrategy hdmiSourceStrategy = new HdmiSourceStrategy();
	private WebSourceStrategy webSourceStrategy = new WebSourceStrategy();

	@Override
	public void onCreate(SceneInfo sceneInfo, Receiver receiver, ScenePreviewHolder holder) {
		LogUtils.d("PresetSourceStrategy onCreate");
		// Assumes at least one layer; a code that matches none of the branches below creates
		// nothing.
		LayerInfo layerInfo = sceneInfo.getLayerList().get(0);
		if (layerInfo.getSourceType() == 1) {
			picSourceStrategy.onCreate(sceneInfo,receiver,holder);
		} else if (layerInfo.getSourceType() == 13) {
			pdfSourceStrategy.onCreate(sceneInfo,receiver,holder);
		} else if (layerInfo.getSourceType() == 2) {
			videoSourceStrategy.onCreate(sceneInfo,receiver,holder);
		} else if (layerInfo.getSourceType() == 14) {
			webSourceStrategy.onCreate(sceneInfo,receiver,holder);
		} else if (layerInfo.getSourceType() == 3 
			|| layerInfo.getSourceType() == 5 
			|| layerInfo.getSourceType() == 4 
			|| layerInfo.getSourceType() == 9) {
			hdmiSourceStrategy.onCreate(sceneInfo, receiver, holder);
		}
		// A background layer with code 11 has its thumbnail requested with a null receiver, so the
		// result is not handled in this class.
		if (sceneInfo.getBgLayer() != null && sceneInfo.getBgLayer().getSourceType() == 11) {
			MainManager.getInstance().requestPicThumb(sceneInfo.getBgLayer().getSourceId(),0,true,null);
		}
	}

	@Override
	public void onDestroy(SceneInfo sceneInfo, ScenePreviewHolder holder) {
		// The delegate is chosen from the scene stored on the holder rather than the sceneInfo
		// argument, and nothing happens when the holder has no scene.
		if (holder.getSceneInfo() == null)
			return;
		LayerInfo layerInfo = holder.getSceneInfo().getLayerList().get(0);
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

	@Override
	public void onExpand(SceneInfo sceneInfo, ScenePreviewHolder holder) {
		if (holder.getSceneInfo() == null)
			return;
		LayerInfo layerInfo = holder.getSceneInfo().getLayerList().get(0);
		// Only the HDMI-group and video delegates react to expand; pause, resume and hide repeat
		// the same dispatch.
		if (layerInfo.getSourceType() == 3 
			|| layerInfo.getSourceType() == 5 
			|| layerInfo.getSourceType() == 4
			|| layerInfo.getSourceType() == 9) {
			hdmiSourceStrategy.onExpand(sceneInfo, holder);
		} else if (layerInfo.getSourceType() == 2) {
			videoSourceStrategy.onExpand(sceneInfo, holder);
		} 
	}

	@Override
	public void onPause(SceneInfo sceneInfo, ScenePreviewHolder holder) {
		if (holder.getSceneInfo() == null)
			return;
		LayerInfo layerInfo = holder.getSceneInfo().getLayerList().get(0);
		if (layerInfo.getSourceType() == 3 
			|| layerInfo.getSourceType() == 5 
			|| layerInfo.getSourceType() == 4
			|| layerInfo.getSourceType() == 9) {
			hdmiSourceStrategy.onPause(sceneInfo, holder);
		} else if (layerInfo.getSourceType() == 2) {
			videoSourceStrategy.onPause(sceneInfo, holder);
		} 
	}

	@Override
	public void onResume(SceneInfo sceneInfo, ScenePreviewHolder holder) {
		if (holder.getSceneInfo() == null)
			return;
		LayerInfo layerInfo = holder.getSceneInfo().getLayerList().get(0);
		if (layerInfo.getSourceType() == 3 
			|| layerInfo.getSourceType() == 5 
			|| layerInfo.getSourceType() == 4
			|| layerInfo.getSourceType() == 9) {
			hdmiSourceStrategy.onResume(sceneInfo, holder);
		} else if (layerInfo.getSourceType() == 2) {
			videoSourceStrategy.onResume(sceneInfo, holder);
		}
	}

	@Override
	public void onHidden(SceneInfo sceneInfo, ScenePreviewHolder holder) {
		if (holder.getSceneInfo() == null)
			return;
		LayerInfo layerInfo = holder.getSceneInfo().getLayerList().get(0);
		if (layerInfo.getSourceType() == 3 
			|| layerInfo.getSourceType() == 5 
			|| layerInfo.getSourceType() == 4
			|| layerInfo.getSourceType() == 9) {
			hdmiSourceStrategy.onHidden(sceneInfo, holder);
		} else if (layerInfo.getSourceType() == 2) {
			videoSourceStrategy.onHidden(sceneInfo, holder);
		}
	}

	@Override
	public void onVideoPlay(SceneInfo sceneInfo, ScenePreviewHolder holder, boolean play) {
		// Unlike the other hooks, this reads the argument scene rather than the holder's scene,
		// and it has no null guard.
		LayerInfo layerInfo = sceneInfo.getLayerList().get(0);
		if (layerInfo.getSourceType() == 2) {
			videoSourceStrategy.onVideoPlay(sceneInfo, holder, play);
		}
	}

	@Override
	public void handleReceive(int cmd, String response, Command command) {
		// Each reply is forwarded to four delegates; the HDMI delegate does not receive it.
		picSourceStrategy.handleReceive(cmd, response, command);
		pdfSourceStrategy.handleReceive(cmd, response,command);
		videoSourceStrategy.handleReceive(cmd, response,command);
		webSourceStrategy.handleReceive(cmd, response,command);
	}
}
