package com.lanlefen.usbfusion.ux.Controller;

import android.app.Activity;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.model.EditorMessage;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.TouchGestureDetector;

import org.greenrobot.eventbus.EventBus;

/**
 * Scene-editor gestures on the preview. The controller sets the touch target before each event.
 * Dragging on the divider of a side-by-side scene moves it. Dragging a layer moves the floating
 * PiP window, or pans the source inside any other layer's window. Pinching scales the PiP window,
 * or zooms the source inside the window. Each change is sent to the device at once.
 */
public class EditorGestureHelper extends TouchGestureDetector.OnTouchGestureListener {

    /**
     * Called after a drag has moved the divider.
     */
    public interface OnDividerChanged {
        void onChanged();
    }

    private final Activity mActivity;
    private Rect mPreviewRect;
    private int mTouchDownLayerType = GestureHelper.TOUCH_TYPE_NONE;
    private SceneProtocol.LayerInfo mSelectedLayer;
    private int mLayerId;
    private OnDividerChanged mOnDividerChanged;

    public EditorGestureHelper(Activity activity) {
        mActivity = activity;
    }

    /**
     * Layer 1 of a picture-in-picture scene (template 0) floats over layer 0.
     */
    public static boolean isPipFloatLayer(SceneProtocol.SceneInfo scene, int layerId) {
        return scene != null && scene.getTemplate() == 0 && layerId == 1;
    }

    /**
     * Side-by-side scenes use template 1.
     */
    public static boolean isSBSScene(SceneProtocol.SceneInfo scene) {
        return scene != null && scene.getTemplate() == 1;
    }

    public void setPreviewRect(Rect rect) {
        mPreviewRect = rect;
    }

    public void setTouchDownLayerType(int layerType) {
        mTouchDownLayerType = layerType;
    }

    public void setSelectedLayer(SceneProtocol.LayerInfo layer) {
        mSelectedLayer = layer;
    }

    public void setLayerId(int layerId) {
        mLayerId = layerId;
    }

    public void setOnDividerChangeListener(OnDividerChanged onDividerChanged) {
        mOnDividerChanged = onDividerChanged;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        SceneProtocol.SceneInfo scene = MainManager.getInstance().getSceneManager().getCurrentScene();
        if (scene == null || mPreviewRect == null || mPreviewRect.isEmpty()) {
            return false;
        }
        // GestureDetector gives last minus current; the model wants the finger's movement.
        float moveX = -distanceX;
        float moveY = -distanceY;
        if (mTouchDownLayerType == GestureHelper.TOUCH_TYPE_DIVIDER && isSBSScene(scene)) {
            moveDivider(scene, moveX);
            return true;
        }
        if (mTouchDownLayerType != GestureHelper.TOUCH_TYPE_LAYER || mSelectedLayer == null) {
            return false;
        }
        int sceneId = MainManager.getInstance().getSceneManager().getCurrentSceneId();
        if (isPipFloatLayer(scene, mLayerId)) {
            // moveWindow works in pixels of the 1920x1080 canvas.
            float canvasX = mPreviewRect.width() / 1920.0F;
            float canvasY = mPreviewRect.height() / 1080.0F;
            float[] reach = SceneInfoHelper.moveWindow(mSelectedLayer, moveX / canvasX, moveY / canvasY, mPreviewRect);
            if (reach[0] != 0 || reach[1] != 0) {
                MainManager.getInstance().requestUpdateScene(4, sceneId, mLayerId, null);
                // The layer overlay follows by the movement actually applied, in screen pixels.
                EventBus.getDefault().post(new EditorMessage.MovementEvent(reach[0] * canvasX, reach[1] * canvasY));
            }
        } else {
            // The source is panned by pixels of the layer's window on screen.
            Rect windowRect = SceneInfoHelper.calWindowRect(mPreviewRect, mSelectedLayer.getWindow());
            if (windowRect.isEmpty()) {
                return false;
            }
            SceneInfoHelper.moveSrcWindow(mSelectedLayer, moveX, moveY, windowRect);
            MainManager.getInstance().requestUpdateScene(8, sceneId, mLayerId, null);
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return mTouchDownLayerType == GestureHelper.TOUCH_TYPE_LAYER && mSelectedLayer != null
                && mPreviewRect != null;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (mSelectedLayer == null || mPreviewRect == null) {
            return false;
        }
        SceneProtocol.SceneInfo scene = MainManager.getInstance().getSceneManager().getCurrentScene();
        int sceneId = MainManager.getInstance().getSceneManager().getCurrentSceneId();
        float factor = detector.getScaleFactor();
        if (isPipFloatLayer(scene, mLayerId)) {
            SceneInfoHelper.scaleFloatWindow(mSelectedLayer.getWindow(), mSelectedLayer.getWindow().getCenter(), mPreviewRect, factor);
            MainManager.getInstance().requestUpdateScene(4, sceneId, mLayerId, null);
        } else {
            SceneInfoHelper.scaleSrcWindow(mSelectedLayer, mSelectedLayer.getSrcWindow().getCenter(), mPreviewRect, factor);
            SceneInfoHelper.boundWindow(mSelectedLayer);
            MainViewHelper.showTextToast(mActivity, Math.round(SceneInfoHelper.getScale(mSelectedLayer) * 100) + "%");
            MainManager.getInstance().requestUpdateScene(8, sceneId, mLayerId, null);
        }
        return true;
    }

    /**
     * Same rule as the divider handle: the drag is taken in millionths of the preview width and
     * the divider is kept within 1/16..15/16 of it; the layers move by what the divider moved.
     */
    private void moveDivider(SceneProtocol.SceneInfo scene, float moveX) {
        SceneProtocol.DividerInfo divider = scene.getDividerLine();
        if (divider == null) {
            return;
        }
        int min = Math.round(1000000 * 0.0625f);
        int max = Math.round(1000000 * 0.9375f);
        int move = Math.round(moveX / mPreviewRect.width() * 1000000);
        int position = divider.x1 + move;
        // Clamped only in the direction of the motion.
        if (move < 0 && position < min) {
            position = min;
        } else if (move > 0 && position > max) {
            position = max;
        }
        int delta = position - divider.x1;
        if (delta == 0) {
            return;
        }
        divider.x1 = position;
        divider.x2 = position;
        SceneInfoHelper.moveDivider(scene, delta);
        MainManager.getInstance().getCommandManager().requestUpdateDivider(scene.getId(), scene);
        if (mOnDividerChanged != null) {
            mOnDividerChanged.onChanged();
        }
    }
}
