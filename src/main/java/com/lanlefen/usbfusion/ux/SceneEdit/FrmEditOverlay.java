/*
 * Shows a marker view over the GL preview for one layer of the current scene, but only when that
 * layer's source type is 0. The constructor gets the view and its background from MainViewHelper
 * for the given template and layer. attach checks the current scene, stores the rect, surface and
 * parent, and then doAttach lays the view out through SceneInfoHelper.layoutOverlay.
 * replaceOverlay reuses that stored geometry to swap in a new view when the template changes, so
 * attach must have stored a rect first. While attached, movement events shift the view, but only
 * for layer 1 of template 0.
 */
package com.lanlefen.usbfusion.ux.SceneEdit;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.LogUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.model.EditorMessage;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.Assertions;
import com.lanlefen.usbfusion.ux.Controller.MainViewHelper;
import com.lanlefen.usbfusion.ux.Controller.SceneInfoHelper;
import com.lanlefen.usbfusion.ux.Controller.SelectedLayerHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FrmEditOverlay extends FrmEditSelector {

    private int mTemplate;
    private int mLayerId;
    /**
     * True from the type-0 branch of attach until detach; onMovementEvent acts only while it is
     * set.
     */
    private boolean mAttaching = false;
    /**
     * Reused buffer, so every call to getGlobalVisibleRect returns this same instance and
     * overwrites what an earlier caller received.
     */
    private Rect mGlobalVisibleRect = new Rect();
    /**
     * Taken from whichever selector view is current and handed to the base class through
     * getBackgroundDrawable; replaceOverlay refreshes it whenever it swaps the view.
     */
    private Drawable mBgDrawable;

    public FrmEditOverlay(Activity activty, int template, int layerId) {
        super(activty);
        mSelector = MainViewHelper.getLayerOverlay(mActivity, template, layerId);
        mTemplate = template;
        mLayerId = layerId;
        mBgDrawable = mSelector.getBackground();
    }

    @Override
    protected View getOverlay() {
        TextView tvName = new TextView(mActivity);
        tvName.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.bg_border_f2f2f2_c7c7c7_1));
        tvName.setText("1");
        tvName.setTextSize(40);
        tvName.setTextColor(ColorUtils.string2Int("#9d9d9d"));
        tvName.setGravity(Gravity.CENTER);
        return tvName;
    }

    @Override
    protected void doAttach() {
        LogUtils.d("FrmEditOverlay doAttach 1 " + " LayerId=" + mLayerId + " rect width=" + mRect.width() + " height=" + mRect.height());
        SceneProtocol.SceneInfo sceneInfo = MainManager.getInstance().getSceneManager().getCurrentScene();
        SceneProtocol.LayerInfo layerInfo = sceneInfo.getLayerList().get(mLayerId);
        // For template 2 only layer 0 gets laid out; any higher layer returns before layoutOverlay
        // runs.
        if (sceneInfo.getTemplate() == 2){
            if (mLayerId >= 1){
                return;
            }
        }
        if (layerInfo == null){
            return;
        }

        LogUtils.d("FrmEditOverlay doAttach 2 " + " LayerId=" + mLayerId);
        // Reads mRect, mGLSurfaceView and mParent, which attach stores just before calling
        // doAttach.
        SceneInfoHelper.layoutOverlay(mSelector, mRect, layerInfo, mLayerId, sceneInfo.getTemplate(), mGLSurfaceView, mParent);

    }

    @Override
    public void attach(Rect rect, GLSurfaceView glSurfaceView, ViewGroup parent) {
        SceneProtocol.SceneInfo sceneInfo = MainManager.getInstance().getSceneManager().getCurrentScene();
        if (sceneInfo == null){
            return;
        }
        // An out-of-range layer index returns before anything is stored, so mRect keeps any
        // earlier value.
        if (mLayerId >= sceneInfo.getLayerList().size()){
            return;
        }
        SceneProtocol.LayerInfo layerInfo = sceneInfo.getLayerList().get(mLayerId);
        if (layerInfo == null){
            return;
        }

        // Layers of any other source type are left unattached, and mAttaching is not changed.
        if (layerInfo.getSourceType() == 0){
            LogUtils.d("FrmEditOverlay attach rect width=" + rect.width() + " height=" + rect.height());
            mRect = rect;
            mGLSurfaceView = glSurfaceView;
            mParent = parent;
            doAttach();
            mAttaching = true;
        }

    }

    @Override
    public boolean detach(ViewGroup parent) {
        // Cleared before the base detach so movement events stop moving the view as it leaves its
        // parent.
        mAttaching = false;
        return super.detach(parent);
    }

    public void replaceOverlay(int template){
        SceneProtocol.SceneInfo sceneInfo = MainManager.getInstance().getSceneManager().getCurrentScene();
        if(sceneInfo == null){
            Assertions.checkState(false);
            return;
        }
        // mRect is null until attach has run its type-0 branch, so there is no geometry to
        // reattach with yet.
        if (mRect == null){
            return;
        }
        if (mLayerId >= sceneInfo.getLayerList().size()){
            return;
        }
        SceneProtocol.LayerInfo layerInfo = sceneInfo.getLayerList().get(mLayerId);
        if (layerInfo == null) {
            Assertions.checkState(false);
            return;
        }

        // With the same template nothing changes; with a different one the old view is detached, a
        // new one is built and attached with the saved rect, surface and parent, and only then is
        // mTemplate recorded. A layer that is no longer type 0 is just detached, and mTemplate
        // stays as it was.
        if (layerInfo.getSourceType() == 0){
            if (mTemplate != template) {
                detach(mParent);
                mSelector = MainViewHelper.getLayerOverlay(mActivity, template, mLayerId);
                mBgDrawable = mSelector.getBackground();
                attach(mRect, mGLSurfaceView, mParent);
                mTemplate = template;
            }
        }else {
            detach(mParent);
        }
    }

    public Rect getGlobalVisibleRect(){
        mSelector.getGlobalVisibleRect(mGlobalVisibleRect);
        return mGlobalVisibleRect;
    }

    @Override
    protected boolean supportRotate() {
        return false;
    }

    @Override
    protected Drawable getBackgroundDrawable() {
        return mBgDrawable;
    }

    public void setSelected(boolean isSelect){
        mSelector.setSelected(isSelect);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMovementEvent(EditorMessage.MovementEvent event) {
        LogUtils.d("onRotationEvent offsetX=" + event.offsetX + " offsetY=" + event.offsetY);
        // Only layer 1 of template 0 follows drags, and only while attached and while the selected
        // layer's source type is 0; for example, offsetX 5 and offsetY -3 move the view 5 px right
        // and 3 px up from where it is.
        boolean is2Overlay = mTemplate == 0 && mLayerId == 1;
        if (mAttaching && is2Overlay &&
                SelectedLayerHelper.getInstance().getSelectedLayer().getSourceType() == 0) {
            mSelector.setX(mSelector.getX() + event.offsetX);
            mSelector.setY(mSelector.getY() + event.offsetY);
        }
    }
}
