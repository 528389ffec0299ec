/*
 * Turns touch gestures on the main view into actions on one video control overlay, which is
 * created on first use and added to the parent so it fills it. The gesture listener checks the
 * current scene's type and template, the frozen state and whether the scene has a video layer,
 * then calls the overlay's touch, scroll or toggle handlers. hidden() and show() share the mHidden
 * and mShowBeforeHidden flags, so a show only brings back an overlay that was visible at the first
 * hide. Received commands go to the overlay only once it exists.
 */
package com.lanlefen.usbfusion.ux.MainView;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.blankj.utilcode.util.LogUtils;
import com.lanlefen.usbfusion.MainActivity;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.controller.SceneManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.Logger;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.Controller.FrmMainController;
import com.lanlefen.usbfusion.ux.Controller.GestureHelper;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmVideoControlView;

public class VideoControlManager implements Receiver {

    private static final String TAG = "VideoControlManager";
    private Activity mActivity;
    private ViewGroup mParent;
    private FrmVideoControlView mVideoControl;
    /**
     * Holds the overlay's visibility from the first hidden() call since the last show(); it starts
     * true so show() before any hide will display an existing overlay.
     */
    private boolean mShowBeforeHidden = true;
    private boolean mShowBeforeHidden2 = true;
    /**
     * True between a hidden() and the next show(), so repeated hides do not overwrite the saved
     * visibility with the already-hidden state.
     */
    private boolean mHidden = false;
    private FrmVideoControlView.OnHeightChangedListener mListener;
    private GestureHelper.SimpleGestureListener mSimpleGestureListener;

    public VideoControlManager(Activity activity, ViewGroup parent) {
        mActivity = activity;
        mParent = parent;
    }

    public FrmVideoControlView getSuitableVideoControl(int index) {

        // The same overlay instance is returned on every call. The event handler and the stored
        // height listener are attached only at creation, which is why onHeightChanged also applies
        // a new listener to an existing overlay.
        if (mVideoControl == null) {
            mVideoControl = new FrmVideoControlView(mActivity);

            mVideoControl.onEvent(getMainController());
            mVideoControl.onHeightChanged(mListener);

            // MATCH_PARENT in both directions makes the overlay cover the whole parent.
            mParent.addView(mVideoControl.getViewGroup(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        }
        Logger.d("debug_gesture", TAG, "getSuitableVideoControl ret mVideoControl");
        return mVideoControl;

    }

    public void onHeightChanged(FrmVideoControlView.OnHeightChangedListener listener) {
        Logger.d("debug_gesture", TAG, "onHeightChanged.");
        // The listener is kept so an overlay created later still receives it in
        // getSuitableVideoControl.
        mListener = listener;

        if (mVideoControl != null) {
            Logger.d("debug_gesture", TAG, "mVideoControl onHeightChanged.");
            mVideoControl.onHeightChanged(mListener);
        }

    }

    public void hidden() {
        if (mVideoControl != null) {
            // The visibility at the first hide since the last show is remembered so show() restores
            // only a control that was visible; before any hide it counts as visible.
            if (!mHidden) {
                mShowBeforeHidden = UIHelper.isVisible(mVideoControl.getViewGroup());
                mHidden = true;
            }
            mVideoControl.hidden();
        }

    }

    public void show() {
        // Clearing the flag lets the next hidden() record fresh visibility. If the overlay was
        // already invisible at that first hide, it stays hidden here.
        mHidden = false;
        if (mVideoControl != null && mShowBeforeHidden) {
            mVideoControl.show();
        }

    }

    private FrmMainView getMainView() {
        // This cast and the two below need the activity passed to the constructor to be a
        // MainActivity; any other activity throws ClassCastException.
        return ((MainActivity) mActivity).getMainView();
    }

    private FrmMainController getMainController() {
        return ((MainActivity) mActivity).getMainController();
    }

    private GestureHelper getGestureHelper() {
        return ((MainActivity) mActivity).getMainController().getGestureHelper();
    }


    public GestureHelper.SimpleGestureListener getVideoGestureListener() {
        // Built once and cached, so every caller shares the same listener and its callbacks always
        // use the current scene state.
        if (mSimpleGestureListener == null)
            mSimpleGestureListener = new GestureHelper.SimpleGestureListener() {

                @Override
                public void onDrag(int index) {

                }

                @Override
                public void onTouchDown(int index) {

                    SceneProtocol.SceneInfo scene = MainManager.getInstance().getSceneManager().getCurrentScene();

                    // Touch-down is handled only while the main view is visible and a scene is
                    // loaded.
                    if (UIHelper.isVisible(getMainView().getViewGroup()) && scene != null) {

                        // layer type 2 is the video layer
                        SceneProtocol.LayerInfo currentLayer = SceneManager.findLayer(scene, 2);

                        if (currentLayer == null) {

                            LogUtils.d("debug_video_ctrl onTouchDown there is no video Layer.");
                            return;
                        }

                        Logger.d(TAG, "debug_gesture", "onTouchDown scene.getType() " + scene.getType());

                        // For example, scene type 3, gesture index 1 and not frozen gives the
                        // overlay the global rect and touched layer, creating the overlay if
                        // needed. Index 0 or a frozen scene does nothing.
                        if ((scene.getType() == 0 || scene.getType() == 3)
                                && index == 1 &&
                                !MainManager.getInstance().getSceneManager().isFrozen()
                        ) {

                            FrmVideoControlView videoControl = getSuitableVideoControl(getGestureHelper().getTouchLayerIndex());
                            videoControl.handleTouchDown(getGestureHelper().getGlobalRect(), getGestureHelper().getTouchedLayer());

                        } else if (scene.getType() == 3 && scene.getTemplate() == 0
                                && index == 1 && !MainManager.getInstance().getSceneManager().isFrozen()
                        ) {

                            FrmVideoControlView videoControl = getSuitableVideoControl(getGestureHelper().getTouchLayerIndex());
                            videoControl.handleTouchDown(getGestureHelper().getGlobalRect(), getGestureHelper().getTouchedLayer());

                        }

                    }
                }


                @Override
                public void onTouchUp(int index) {

                    Logger.d(TAG, "debug_gesture", "onTouchUp");

                    // Unlike touch-down, there is no check on scene type, frozen state or index
                    // here, so any touch-up in a scene with a video layer reaches the overlay and
                    // creates it if it does not yet exist.
                    SceneProtocol.LayerInfo currentLayer = SceneManager.findLayer(MainManager.getInstance().getSceneManager().getCurrentScene(), 2);

                    if (currentLayer == null) {
                        LogUtils.d("debug_video_ctrl onTouchUp there is no video Layer.");
                        return;
                    }

                    FrmVideoControlView videoControl = getSuitableVideoControl(getGestureHelper().getTouchLayerIndex());
                    videoControl.handleTouchUp();
                }

                @Override
                public void onScroll(int areaFlag, MotionEvent motionDown, MotionEvent motionMove, float distanceX, float distanceY) {

                    float x = motionDown.getRawX();

                    Logger.d(TAG, "debug_gesture", "onScroll");

                    // A scroll that starts at a raw x less than the side toolbar's width belongs
                    // to the toolbar and is ignored.
                    if (x < FrmSideToolbar.getWidth()) {
                        return;
                    }

                    final SceneProtocol.SceneInfo currentScene = MainManager.getInstance().getSceneManager().getCurrentScene();
                    SceneProtocol.LayerInfo touchedLayer = getGestureHelper().getTouchedLayer();


                    if (currentScene == null || touchedLayer == null) {
                        return;
                    }

                    SceneProtocol.LayerInfo currentLayer = SceneManager.findLayer(currentScene, 2);

                    if (currentLayer == null) {

                        LogUtils.d("debug_video_ctrl onScroll there is no video Layer.");
                        return;
                    }


                    final int template = currentScene.getTemplate();
                    int touchIndex = getGestureHelper().getTouchLayerIndex();

                    Logger.d(TAG, "debug_gesture", "onScroll " + "template " + template + " touchIndex: " + touchIndex);

                    // With template 0 only the layer at touch index 0 may be scrolled; for
                    // example, touch index 1 returns here.
                    if (template == 0 && touchIndex != 0) {
                        return;
                    }

                    SceneProtocol.LayerInfo videoLayer = SceneManager.findLayer(currentScene, 2);

                    // areaFlag must be 1 as well as the scene being type 0 or 3 and not frozen.
                    // The touched layer, not the video layer found above, is handed to the
                    // overlay.
                    if ((currentScene.getType() == 0 || currentScene.getType() == 3)
                            && !MainManager.getInstance().getSceneManager().isFrozen() &&
                            areaFlag == 1 && videoLayer != null) {

                        FrmVideoControlView videoControl = getSuitableVideoControl(getGestureHelper().getTouchLayerIndex());
                        videoControl.handleScroll(touchedLayer, motionDown, motionMove, distanceX, distanceY);

                    }

                }

                @Override
                public void onClick(MotionEvent motionDown, int areaFlag) {

                    SceneProtocol.SceneInfo currentScene = MainManager.getInstance().getSceneManager().getCurrentScene();

                    SceneProtocol.LayerInfo touchedLayer = getGestureHelper().getTouchedLayer();

                    if (currentScene == null || touchedLayer == null) {
                        return;
                    }


                    SceneProtocol.LayerInfo currentLayer = SceneManager.findLayer(currentScene, 2);


                    if (currentLayer == null) {

                        LogUtils.d("debug_video_ctrl onClick there is no video Layer.");
                        return;
                    }

                    Logger.d(TAG, "debug_gesture", "onClick " + "layerType=" + areaFlag + " scene type=" + currentScene.getType());

                    if (((currentScene.getType() == 0)
                            || (currentScene.getType() == 3))
                            && areaFlag == 1
                            && !MainManager.getInstance().getSceneManager().isFrozen()) {

                        // In template 1 a touched layer whose window float width is below 0.3, for
                        // example 0.25, does not toggle the overlay, while 0.3 or more does.
                        if (currentScene.getTemplate() == 1 &&
                                (getGestureHelper().getTouchedLayer().getWindow().getFloatWidth() < 0.3f)) {
                            return;
                        }

                        FrmVideoControlView videoControl = getSuitableVideoControl(getGestureHelper().getTouchLayerIndex());
                        // A single tap flips the overlay between shown and hidden instead of
                        // always showing it.
                        videoControl.toggleVideoControl();
                    }
                }

                @Override
                public void onDoubleTap(int areaFlag) {

                    SceneProtocol.SceneInfo currentScene = MainManager.getInstance().getSceneManager().getCurrentScene();

                    if (currentScene == null) {
                        return;
                    }

                    Logger.d(TAG, "debug_gesture", "onDoubleTap");

                    SceneProtocol.LayerInfo currentLayer = SceneManager.findLayer(currentScene, 2);

                    if (currentLayer == null) {

                        LogUtils.d("debug_video_ctrl onTouchUp there is no video Layer.");
                        return;
                    }


                    // The template check binds only to type 3: type 0 passes with any template,
                    // and type 3 passes only with template 2.
                    if ((
                            (currentScene.getType() == 0)
                                    || (currentScene.getType() == 3
                                    && currentScene.getTemplate() == 2)
                    )
                            && !MainManager.getInstance().getSceneManager().isFrozen()
                            && areaFlag == 1) {

                        getGestureHelper().getTouchedLayer().getSourceType();

                    }

                }
            };

        return mSimpleGestureListener;
    }

    @Override
    public void handleReceive(int cmd, String data, Command command) {
        // Commands that arrive before the first gesture creates the overlay are dropped, not
        // queued.
        if (mVideoControl != null)
            mVideoControl.handleReceive(cmd, data, command);
    }
}
