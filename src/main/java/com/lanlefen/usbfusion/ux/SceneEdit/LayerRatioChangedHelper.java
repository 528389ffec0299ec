/*
 * After resources may have changed size, brings a scene's layers back in line with their
 * resources. It first snapshots each layer's source id, type, size and list position, then for
 * layers of source type 3, 4, 5 or 9 compares that size with every resource whose id matches. On a
 * mismatch it copies the resource size into the live layer, resets crop, flip and rotation,
 * recomputes the window and sends one update command for that layer.
 */
package com.lanlefen.usbfusion.ux.SceneEdit;

import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.model.ResourceProtocol;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.ux.Controller.SceneInfoHelper;

import java.util.ArrayList;
import java.util.List;

public class LayerRatioChangedHelper {


  /**
   * Snapshot of one layer; index is its position in the scene's layer list, used to fetch the live
   * layer and as the layer index in the update command.
   */
  public static class LayerSession {
    int index;
    int layerSourceType;
    int layerSourceId;
    int layerWidth;
    int layerHeight;
  }

  //图层比例改变
  public static void handleLayerRatioChange(SceneProtocol.SceneInfo sceneInfo) {
    if (sceneInfo == null) return;
    List<LayerSession> layerSessionList = new ArrayList<>();
    for (SceneProtocol.LayerInfo layer : sceneInfo.getLayerList()) {
      LayerSession layerSession = new LayerSession();
      layerSession.layerSourceId = layer.getSourceId();
      layerSession.layerSourceType = layer.getSourceType();
      layerSession.layerWidth = layer.getSourceWidth();
      layerSession.layerHeight = layer.getSourceHeight();
      layerSession.index = sceneInfo.getLayerList().indexOf(layer);
      layerSessionList.add(layerSession);
    }

    for (LayerSession layerSession : layerSessionList) {
      // Layers of any other source type are left untouched.
      if (layerSession.layerSourceType != 3 &&
          layerSession.layerSourceType != 4 &&
          layerSession.layerSourceType != 9 &&
          layerSession.layerSourceType != 5
      ) continue;
      for (ResourceProtocol.ResourceInfo resource : MainManager.getInstance().getResourceManager().getResourceList()) {
        if (resource.getId() == layerSession.layerSourceId) {
          // Same width and height means nothing to do.
          if ((resource.getHeight() == layerSession.layerHeight) && (resource.getWidth() == layerSession.layerWidth)) {
          } else {
            SceneProtocol.LayerInfo changLayer = sceneInfo.getLayerList().get(layerSession.index);
            changLayer.setSourceWidth(resource.getWidth());
            changLayer.setSourceHeight(resource.getHeight());
            changLayer.setCropWindow(SceneInfoHelper.getDefaultCropWindow());//恢复默认crop
            changLayer.setFlip((char) 0);//重设翻转参数
            changLayer.setRotation((char) 0);//重设旋转参数
            // For template 0 in a type 3 scene, the layer at index 1 is not centered; a default
            // layer built from the resource is passed with it to SceneInfoHelper.replaceWindow.
            if (sceneInfo.getTemplate() == 0 && sceneInfo.getType() == 3 && layerSession.index == 1) {
              SceneProtocol.LayerInfo newBottomLayer = SceneInfoHelper.getDefaultLayer(resource);
              SceneInfoHelper.replaceWindow(newBottomLayer, changLayer);
            } else {
              SceneInfoHelper.centerSrcWindow(changLayer, false);//图片类型的改变比例后，置换为fit类型
              // Type 9 layers are centered but not switched to fit.
              if (changLayer.getSourceType() == 3
                  || changLayer.getSourceType() == 4
                  || changLayer.getSourceType() == 5) {
                SceneInfoHelper.changeWindowToFit(changLayer);
              }
            }
            // Sent once per changed layer, after all local changes are applied.
            MainManager.getInstance().getCommandManager().requestUpdateLayer(sceneInfo.getId(), layerSession.index, changLayer);
          }
        }
      }
    }
  }
}
