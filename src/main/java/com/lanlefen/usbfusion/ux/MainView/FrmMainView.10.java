package com.lanlefen.usbfusion.ux.MainView;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.lanlefen.usbfusion.MainActivity;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.AnnotationManager;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.controller.ObserverManager;
import com.lanlefen.usbfusion.controller.SceneManager;
import com.lanlefen.usbfusion.core.composer.PreviewManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.AnnotationBuilder;
import com.lanlefen.usbfusion.model.AnnotationProtocol;
import com.lanlefen.usbfusion.model.EventMessage;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.observer.Dispatcher;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.Log;
import com.lanlefen.usbfusion.utils.Logger;
import com.lanlefen.usbfusion.utils.SharedPreferencesUtils;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmCameraControlBar;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmMovedEditTextView;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmVideoControlView;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmWBControlView;
import com.lanlefen.usbfusion.ux.MainView.Component.VolumeMeterBar;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmPainterSettingPopup;
import com.lanlefen.usbfusion.ux.Note.Component.FrmNoteShortcut;
import com.lanlefen.usbfusion.ux.Utils.MovedRelativeLayout;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * main preview screen; the handler posts messages back to this object as its Handler.Callback, on
 * the thread that created the frame
 */
public class FrmMainView extends FrameHelper.AbsFrameEx implements Receiver, Handler.Callback, Dispatcher.Observer {

    /**
     * created with this as callback, so removeMessages/sendEmptyMessageDelayed below all go
     * through the same queue
     */
    private Handler mHandler = new Handler(this);

    private RelativeLayout mLayoutBackground;
    private MovedRelativeLayout mLayoutMain;

    private GLSurfaceView mGLSurfaceView;

    private int marginRight;

    private VolumeMeterBar mVolumeMeterBar;

    private FrmHeaderToolbar mFrmHeaderToolbar;
    private FrmSideToolbar mFrmSideToolbar;
    private FrmBottomToolbar mFrmBottomToolbar;
    private FrmWBControlView mFrmWBControlView;
    private FrmMovedEditTextView mFrmMovedEditTextView;
    private FrmCameraControlBar mFrmCameraControlBar;
    private FrmPainterSettingPopup mFrmPainterSettingPopup;
    private FrmNoteShortcut mFrmNoteShortcut;
    private PreviewManager mPreviewManager;

    private VideoControlManager mVideoControlManager;

    private boolean mNeedInitSrtClient = true;
    private boolean mLogoutStart = false;

    private int inkStyle = 0;
    private int inkDuration = 0;

    private Rect mPreviewRect = new Rect();

    private boolean mNoteEmptyScrollList = false;

    private void updateHeaderBar() {
        SceneProtocol.SceneInfo sceneInfo =  MainManager.getInstance().getSceneManager().
                getCurrentScene();
        if (sceneInfo == null) {
            Logger.d("FrmMainView", "current scene is null");
            return;
        }

        int id = MainManager.getInstance().getSceneManager().getCurrentSceneId();
        List<SceneProtocol.SceneInfo> list = MainManager.getInstance().getSceneManager().getCurrentSceneList();
        if (list == null) return;

        int index = -1;
        int currentIndex = -1;
        // if ids repeat, the last match wins, and indexOf gives the first equal element
        for (SceneProtocol.SceneInfo scene : list) {
            if (scene.getId() == id) {
                currentIndex = MainManager.getInstance().getSceneManager().getCurrentSceneList().indexOf(scene);
            }
        }
        Logger.d("add_convert", "updateHeaderBar currentSceneId=" + id + " exist=" + currentIndex+ " scene type=" + sceneInfo.getType());
        // a scene id below 100 is treated as a blank scene here; an id not found in the current
        // list falls into the same branch
        if (currentIndex == -1 || id < 100) {
            if (sceneInfo.getId() < 100 || id < 100) {
                mFrmHeaderToolbar.setTitle(null);
                mFrmHeaderToolbar.convertBlankScene(true);
                if(!isFullScreen()) {
                    mFrmHeaderToolbar.convertNoteSceneMode(0);
                }
                mFrmSideToolbar.switchDataType(false);
            }
            mFrmSideToolbar.updateCurrentSelected();
            mFrmHeaderToolbar.setEnable(6, false);
            mFrmBottomToolbar.enableBackground(true);
            mFrmBottomToolbar.show();

            if (MainManager.getInstance().getShowManager().getCurrentShowInfo() != null) {
                mFrmHeaderToolbar.setSubscribe(MainManager.getInstance().getShowManager().getCurrentShowInfo().name);
            }
            if(sceneInfo.getId() >= 100 && id >= 100) {
                if (MainManager.getInstance().getSceneManager().isFTBEnable()) {
                    mFrmBottomToolbar.hidden();
                    mFrmHeaderToolbar.setSelected(7, true);
                } else {
                    mFrmBottomToolbar.show();
                }
            } else {
                mFrmHeaderToolbar.setEnable(6, false);
            }
        } else {
            if(sceneInfo.getType() == 4) {
                List<SceneProtocol.SceneInfo> infos = MainManager.getInstance().getSceneManager().getNoteSceneList();
                for (SceneProtocol.SceneInfo scene : infos) {
                    if (scene.getId() == sceneInfo.getId()) {
                        index = infos.indexOf(scene);
                    }
                }
                // index is zero-based, so the third of five note scenes shows as 3 and 5; an
                // unmatched scene shows as 0
                mFrmHeaderToolbar.setTitle(String.format(Locale.getDefault(),
                        mActivity.getString(R.string.title_note_scene), (index+1), infos.size()));
                if (MainManager.getInstance().getShowManager().getCurrentShowInfo() != null) {
                    mFrmHeaderToolbar.setSubscribe(MainManager.getInstance().getShowManager().getCurrentShowInfo().name);
                }
                // posted so it runs on the toolbar's queue after pending layout; the note scene
                // needs at least one layer or get(0) throws
                mFrmBottomToolbar.getViewGroup().post(() -> {
                    mFrmBottomToolbar.enableBackground(sceneInfo.getLayerList().get(0).getGivenBg() != 1);
                });

            } else {
                List<SceneProtocol.SceneInfo> infos = null;
                infos = MainManager.getInstance().getSceneManager().getSceneList();
                for (SceneProtocol.SceneInfo scene : infos) {
                    if (scene.getId() == id) {
                        index = infos.indexOf(scene);
                    }
                }
                mFrmHeaderToolbar.setTitle(sceneInfo.hasName()? sceneInfo.getName() :
                        String.format(Locale.getDefault(), mActivity.getString(R.string.scene_default_name), (index+1)));
                if (MainManager.getInstance().getShowManager().getCurrentShowInfo() != null) {
                    mFrmHeaderToolbar.setSubscribe(MainManager.getInstance().getShowManager().getCurrentShowInfo().name);
                }
                mFrmBottomToolbar.enableBackground(true);
            }
            // same rule as above: ids below 100 are blank scenes
            mFrmHeaderToolbar.convertBlankScene(sceneInfo.getId() < 100 ? true : false);
            if(!isFullScreen()) {
                mFrmHeaderToolbar.convertNoteSceneMode(sceneInfo.getType());
            }
            Log.d("add_convert", "updateHeaderBar switchDataType scene:" + sceneInfo);
            if (sceneInfo.getId() >= 100) {
                mFrmSideToolbar.switchDataType(sceneInfo.getType() == 4 ? true : false);

                // one-shot flag, cleared so the side bar scrolls to the current item only once
                if(mNoteEmptyScrollList) {
                    mFrmSideToolbar.scrollToCurrent();
                    mNoteEmptyScrollList = false;
                }
            }

            if(sceneInfo.getId() >= 100) {
                if (MainManager.getInstance().getSceneManager().isFTBEnable()) {
                    mFrmBottomToolbar.hidden();
                    mFrmHeaderToolbar.setSelected(7, true);
                } else {
                    mFrmBottomToolbar.show();
                }
            } else {
                mFrmHeaderToolbar.setEnable(6, false);
                // scene id 0 also hides the bottom bar, unlike other blank ids
                if(sceneInfo.getId() == 0) {
                    mFrmBottomToolbar.hidden();
                }
            }
        }

        // while recording, item 3 takes the place of item 4 in the right section; otherwise item 3
        // is removed
        if (MainManager.getInstance().getSceneManager().isRecording()) {
            mFrmHeaderToolbar.removeRightSectionItem(4);
            mFrmHeaderToolbar.addRightSectionItem(3);
            mFrmHeaderToolbar.setSelected(3, true);
            mFrmHeaderToolbar.updateRecordState(true);
        } else {
            mFrmHeaderToolbar.updateRecordState(false);
            mFrmHeaderToolbar.removeRightSectionItem(3);
            mFrmHeaderToolbar.setSelected(3, false);
        }

        mVolumeMeterBar.update();
    }

    private void updateCameraLayer() {
        MainManager.getInstance().getSceneManager().isEditing();

        mFrmCameraControlBar.hidden();

    }

    /**
     * any of editing, FTB or watcher role hides all video controls before the other checks run
     */
    private void updateVideoLayer() {
        if (MainManager.getInstance().getSceneManager().isEditing()
                || MainManager.getInstance().getSceneManager().isFTBEnable()
                || ObserverManager.getInstance().isWatcher()) {
            mVideoControlManager.hidden();
            return;
        }
        // in annotation mode the controls are left as they are, neither shown nor hidden
        if(inAnnotationMode()) {
            return;
        }

        SceneProtocol.SceneInfo sceneInfo = MainManager.getInstance().getSceneManager().getEditScene();
        if (sceneInfo == null) {
            LogUtils.d("debug_video_ctrl get error scene");
            mVideoControlManager.hidden();
            return;
        }
        if (sceneInfo.getId() < 100) {
            mVideoControlManager.hidden();
            return;
        }
        if (SceneManager.findLayer(sceneInfo, 2) == null) {
            LogUtils.d("debug_video_ctrl there is no video Layer.");
            mVideoControlManager.hidden();
            return;
        }
        if (MainManager.getInstance().getSceneManager().isFrozen()) {
            mVideoControlManager.hidden();
            return;
        }
        mVideoControlManager.show();
        LogUtils.d("debug_video_ctrl updateVideoLayer scene=" + sceneInfo);
        for (SceneProtocol.LayerInfo layerInfo : sceneInfo.getLayerList()) {
            int layerIndex = sceneInfo.getLayerList().indexOf(layerInfo);

            // only video layers get a control
            if (layerInfo.getSourceType() != 2) {
                continue;
            }

            // layerIndex is the position in the full layer list, not a count of video layers, so
            // it also picks the control slot
            locateVideoController(layerInfo, sceneInfo.getTemplate(), layerIndex, false, 0);

        }
    }

    /**
     * template 0 with layer index 1 is the floating picture-in-picture window; template 1 is side
     * by side; other templates span the preview with marginRight on both sides
     */
    private void locateVideoController(SceneProtocol.LayerInfo layerInfo,
                                       int template,
                                       int layerIndex,
                                       boolean selected,
                                       int dragMode) {
        boolean isPipFloat = false;
        if (template == 0 && layerIndex == 1) {
            isPipFloat = true;
        }

        Logger.d("debug_gesture", "FrmMainView", "debug_locateVideoController isPipFloat :" + isPipFloat);
        FrmVideoControlView videoControlView = mVideoControlManager.getSuitableVideoControl(layerIndex);
        if (layerInfo != null) {
            if (!isPipFloat) {
                if (template == 1) {
                    Logger.d("debug_gesture", "FrmMainView", "!isPipFloat template EDITOR_COMPOSE_TYPE_SBS");
                    mGLSurfaceView.getGlobalVisibleRect(mPreviewRect);
                    // window values are fractions of the preview; with floatX 0.5, floatWidth 0.5
                    // and a 1000 px preview, left is 500 and right is 0
                    int right = Math.round((1 - layerInfo.getWindow().getFloatX() - layerInfo.getWindow().getFloatWidth()) * mPreviewRect.width());
                    int left = Math.round(layerInfo.getWindow().getFloatX() * mPreviewRect.width());
                    videoControlView.setOffset(left, right);
                    LogUtils.d("debug_video_ctrl !isPipFloat SBS");
                    videoControlView.setScale(layerInfo.getWindow().getFloatWidth());
                } else {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoControlView.getViewGroup().getLayoutParams();
                    layoutParams.rightMargin = marginRight;
                    layoutParams.leftMargin = marginRight;
                    layoutParams.bottomMargin = 0;
                    layoutParams.topMargin = 0;
                    videoControlView.setOffset(0, 0);
                    videoControlView.setScale(1);

                    LogUtils.d("debug_video_ctrl !isPipFloat PIP");
                }
                Logger.d("debug_gesture", "FrmMainView", "!isPipFloat template != EDITOR_COMPOSE_TYPE_SBS");
                videoControlView.updateData(layerInfo, layerIndex);
                videoControlView.getViewGroup().requestLayout();
                videoControlView.show(selected);
                // drag mode 2 aborts the drag and clears the dragging state; every other value,
                // including the 0 passed from updateVideoLayer, sets dragging
                if (dragMode == 2) {
                    videoControlView.handleDragAbort();
                }
                videoControlView.setDragging(dragMode != 2);

            } else {
                Logger.d("debug_gesture", "FrmMainView", "isPipFloat start to calc location.");
                mGLSurfaceView.getGlobalVisibleRect(mPreviewRect);
                int right = Math.round((1 - layerInfo.getWindow().getFloatX() - layerInfo.getWindow().getFloatWidth()) * mPreviewRect.width());
                int left = Math.round(layerInfo.getWindow().getFloatX() * mPreviewRect.width());
                // bottom is measured from the screen bottom: with floatY 0.1, preview height 600,
                // screen height 1080 and preview bottom 900, it is 60 + 180 plus 4 dp
                int bottom = Math.round(layerInfo.getWindow().getFloatY() * mPreviewRect.height()) +
                        (UIHelper.getScreenHeight(mActivity) - mPreviewRect.bottom) + SizeUtils.dp2px(4);
                int top = Math.round((1 - layerInfo.getWindow().getFloatY() - layerInfo.getWindow().getFloatHeight()) * mPreviewRect.height());
                Logger.d("debug_gesture", "FrmMainView", "offsetRight " + right);
                Logger.d("debug_gesture", "FrmMainView", "offsetLeft " + left);
                Logger.d("debug_gesture", "FrmMainView", "offsetBottom " + bottom);
                Logger.d("debug_gesture", "FrmMainView", "offsetTop " + top);
                // at 90 or 270 degrees the window turns around its center, so its width and height
                // swap on screen
                if (layerInfo.getRotation() % 180 != 0) {
                    Logger.d("debug_gesture", "FrmMainView", "recalculate Upper, lower, left and right spacing.");
                    int xPos = Math.round(layerInfo.getWindow().getFloatX() * mPreviewRect.width());
                    int yPos = Math.round(layerInfo.getWindow().getFloatY() * mPreviewRect.height());

                    int windowWidth = Math.round(layerInfo.getWindow().getFloatWidth() * mPreviewRect.width());
                    int windowHeight = Math.round(layerInfo.getWindow().getFloatHeight() * mPreviewRect.height());

                    // a rotated window swaps its width and height around its center
                    right = mPreviewRect.width() - (xPos + windowWidth / 2) - windowHeight / 2;
                    bottom = yPos + windowHeight / 2 - windowWidth / 2 + (UIHelper.getScreenHeight(mActivity) - mPreviewRect.bottom) + SizeUtils.dp2px(4);
                    mPreviewRect.height();
                    left = (xPos + windowWidth / 2) - windowHeight / 2;
                }
                LogUtils.d("debug_video_ctrl isPipFloat offsetBottom=" + bottom);
                videoControlView.setOffset(left, right);
                videoControlView.updateData(layerInfo, layerIndex);
                videoControlView.getViewGroup().requestLayout();
                videoControlView.show(selected);
                // a floating window always uses scale 1, unlike the side-by-side case
                videoControlView.setScale(1);
            }
        } else {
            videoControlView.hidden();
            LogUtils.d("debug_video_ctrl hidden 2");
        }
    }

    /**
     * the note shortcut is removed while editing; the update is skipped if the current scene's id
     * no longer matches the current scene id
     */
    public void updateNoteScene() {
        LogUtils.d("updateNoteScene sceneInfo 0");
        if(MainManager.getInstance().getSceneManager().isEditing()) {
            mFrmNoteShortcut.removeFromParent();
            return;
        }
        LogUtils.d("updateNoteScene sceneInfo 1");

        SceneProtocol.SceneInfo sceneInfo = MainManager.getInstance().getSceneManager()
                .getCurrentScene();
        if(sceneInfo == null) {
            return;
        }
        if(MainManager.getInstance().getSceneManager().getCurrentSceneId() != sceneInfo.getId()) {
            return;
        }
        LogUtils.d("updateNoteScene sceneInfo=" + sceneInfo.toString());

        if(sceneInfo.getType() == 4) {
            // the shortcut appears only in full screen and only for the operator role
            if(isFullScreen() && ObserverManager.getInstance().isOperator()) {
                mFrmNoteShortcut.addToParent(mLayoutMain);
                mFrmNoteShortcut.update();
            } else {
                mFrmNoteShortcut.removeFromParent();
            }
            mFrmBottomToolbar.convertNoteMode();
            MainManager.getInstance().getAnnotationManager().convertNoteMode(true);
        } else {
            mFrmNoteShortcut.removeFromParent();
            mFrmBottomToolbar.cancelNoteMode();
            AnnotationManager annotationManager = MainManager.getInstance().getAnnotationManager();
            // leaving note mode restores the ink style and duration held in inkStyle and
            // inkDuration
            annotationManager.getCurrentStatus().inkStyle = inkStyle;
            annotationManager.getCurrentStatus().inkDuration = inkDuration;
            annotationManager.convertNoteMode(false);
        }
    }

    /**
     * debounced: each call drops the pending message 1 and reposts it one second later, so calls
     * less than a second apart yield one message
     */
    public void handleDisconnect() {
        mHandler.removeMessages(1);
        mHandler.sendEmptyMessageDelayed(1, 1000L);
    }

    public void logout() {
        ObserverManager.getInstance().setCurrentRole(0);
        // a pending disconnect message is dropped so it cannot fire in the middle of logout
        mHandler.removeMessages(1);
        mLogoutStart = true;
        Log.d("debug_annotation", "logout start ");
        // annotation and SRT stop first, then the mixers, then commands are cleared before the
        // manager logs out and scene info is dropped
        mPreviewManager.stopAnnotation();
        MainManager.getInstance().getSrtManger().stopSrt(true);
        MainManager.getInstance().getOpenglMixer().clearThumbMixer();
        Log.d("debug_annotation", "logout 1");
        MainManager.getInstance().getOpenglMixer().stopPreviewMixer();
        Log.d("debug_annotation", "logout 2");
        MainManager.getInstance().getCommandManager().clearCommands();
        MainManager.getInstance().getOpenglMixer().stopCache();
        MainManager.getInstance().logout();
        MainManager.getInstance().getSceneManager().clearSceneInfo();
        MainManager.getInstance().getServiceListManager().logoutFromCurrent(
                SharedPreferencesUtils.getLastConnectionUUID(mActivity));
        ((MainActivity) mActivity).startDiscoveryView();
        EventBus.getDefault().post(new EventMessage.LogOutMessage());
        // the next session sets up the SRT client again
        mNeedInitSrtClient = true;
        mLogoutStart = false;
        Log.d("debug_annotation", "logout end");

    }

    /**
     * only board 1 reverses the edit text colours; 0 and any other value keep them normal
     */
    private void adaptBoardColor(int board) {
        if(board == 0) {
            mFrmMovedEditTextView.reserveColor(false);
        } else if (board == 1) {
            mFrmMovedEditTextView.reserveColor(true);
        } else {
            mFrmMovedEditTextView.reserveColor(false);
        }
        mFrmPainterSettingPopup.adaptBoardColor(board);
    }

    public Bitmap getBlurSnapShotBitmap() {
        mView.setDrawingCacheEnabled(true);
        // createBitmap builds a new bitmap from the cache, so the result stays usable after the
        // cache is turned off
        Bitmap bitmap = Bitmap.createBitmap(mView.getDrawingCache());
        mView.setDrawingCacheEnabled(false);
        return bitmap;
    }

    /**
     * a touch outside the visible edit box confirms the text; a touch inside it, or a hidden box,
     * does nothing
     */
    public void commitEditText(MotionEvent event) {
        Rect rec = new Rect();
        mFrmMovedEditTextView.getViewGroup().getGlobalVisibleRect(rec);
        // raw event coordinates and the global visible rect are both in screen coordinates
        if (!UIHelper.isVisible(mFrmMovedEditTextView.getViewGroup())
                || rec.contains((int) event.getRawX(), (int) event.getRawY())) {
            return;
        }

        mFrmMovedEditTextView.confirm();
    }

    /**
     * FTB or editing always turns annotation mode off, whatever the bottom toolbar says
     */
    public boolean inAnnotationMode() {
        return !MainManager.getInstance().getSceneManager().isFTBEnable()
                && !MainManager.getInstance().getSceneManager().isEditing()
                && (mFrmBottomToolbar.inAnnotationMode());
    }

    public boolean inAnnotationMode(MotionEvent event) {
        boolean stylus = false;
        SceneProtocol.SceneInfo sceneInfo =  MainManager.getInstance().getSceneManager().
                getCurrentScene();
        if (sceneInfo != null) {
            sceneInfo.getType();
        }
        // a stylus on the last pointer counts as annotation even when the bottom toolbar is not in
        // annotation mode
        if(event.getToolType(event.getPointerCount()-1) == MotionEvent.TOOL_TYPE_STYLUS) {
            stylus = true;
        }
        return !MainManager.getInstance().getSceneManager().isFTBEnable()
                && !MainManager.getInstance().getSceneManager().isEditing()
                && (mFrmBottomToolbar.inAnnotationMode() || stylus);
    }

    public boolean isSideBarVisible() {
        return UIHelper.isVisible(mFrmSideToolbar.getViewGroup());
    }

    /**
     * full screen means the background has no left margin
     */
    public boolean isFullScreen() {
        return ((RelativeLayout.LayoutParams) mLayoutBackground.getLayoutParams()).leftMargin == 0;
    }

    public boolean isMovedEditTextVisible() {
        return UIHelper.isVisible(mFrmMovedEditTextView.getViewGroup());
    }

    /**
     * shape type 8 is reset to -1 before the annotations are cleaned; an open board is left with
     * mode 2 and normal colours
     */
    private void cancelAnnotationMode() {
        if (MainManager.getInstance().getAnnotationManager().getCurrentShapeType() == 8) {
            MainManager.getInstance().notifyAnnotation(
                    AnnotationBuilder.builder(2)
                            .shapeType(-1).build(), true);
        }
        MainManager.getInstance().notifyAnnotation(
                AnnotationBuilder.builder(3)
                        .operateType(AnnotationProtocol.ANNOTATION_OPERATION_TYPE_CLEAN)
                        .build(), true);

        if (mFrmWBControlView.isVisible()) {
            MainManager.getInstance().notifyBoardMode(2);
            // board 2 takes the same colour path as board 0
            adaptBoardColor(2);
            mFrmWBControlView.hidden();
            mFrmBottomToolbar.cancelBoard();
        }
    }

    /**
     * same as cancelAnnotationMode but leaves the drawn annotations in place
     */
    private void cancelAnnotationModeNoClear() {
        if (MainManager.getInstance().getAnnotationManager().getCurrentShapeType() == 8) {
            MainManager.getInstance().notifyAnnotation(
                    AnnotationBuilder.builder(2)
                            .shapeType(-1).build(), true);
        }

        if (mFrmWBControlView.isVisible()) {
            MainManager.getInstance().notifyBoardMode(2);
            adaptBoardColor(2);
            mFrmWBControlView.hidden();
            mFrmBottomToolbar.cancelBoard();
        }
    }

    public void stopAnnotation() {
        mPreviewManager.stopAnnotation();
    }
}
