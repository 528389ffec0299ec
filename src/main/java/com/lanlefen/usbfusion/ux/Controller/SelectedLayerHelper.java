/*
 * Keeps one process-wide copy of the editor's selection: the selected layer, its id, the
 * touch-down layer type and a preview rect. Setters store values as given and getters return them
 * unchecked. Until set, the layer and rect are null and both ints are 0.
 */
package com.lanlefen.usbfusion.ux.Controller;

import android.graphics.Rect;

import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.model.SceneProtocol;

public class SelectedLayerHelper {
    private SceneProtocol.LayerInfo mSelectedLayer;
    private int mTouchDownLayerType;
    private Rect mRect;
    private int mLayerId;

    private SelectedLayerHelper() {}

    private static class SelectedLayerHelperHolder {
        private static final SelectedLayerHelper INSTANCE = new SelectedLayerHelper();
    }

    public static SelectedLayerHelper getInstance() {
        return SelectedLayerHelperHolder.INSTANCE;
    }


    public void setPreviewRect(Rect rect) {
        mRect = rect;
    }

    public void setSelectedLayer(SceneProtocol.LayerInfo layer) {
        mSelectedLayer = layer;
    }

    public void setTouchDownLayerType(int layerType) {
        mTouchDownLayerType = layerType;
    }

    public void setLayerId(int id) {
        mLayerId = id;
    }


    public int getLayerId() {
        return mLayerId;
    }

    /**
     * The && short-circuits, so with no selected layer the scene is not queried. Once a layer is
     * selected, getCurrentScene must return a scene.
     */
    public boolean isPipFloat() {
        return mSelectedLayer != null && MainManager.getInstance().getSceneManager().getCurrentScene().getTemplate() == 0 && mLayerId == 1;
    }


    public SceneProtocol.LayerInfo getSelectedLayer() {
        return mSelectedLayer;
    }

    public int getTouchDownLayerType() {
        return mTouchDownLayerType;
    }

    public Rect getPreviewRect() {
        return mRect;
    }
}
