/*
 * Routes the main screen's touch input and UI callbacks to the main view, to the gesture helpers
 * and to the command layer reached through the MainManager singleton. One lazily built touch
 * listener splits each event. Outside edit mode it sends annotation points, scaled to 0..1000000
 * of the preview rectangle. In edit mode it copies the hit-test results of GestureHelper into
 * SelectedLayerHelper and the editor helper, then feeds the editor detector. Editor, cropper and
 * compose callbacks read the selected layer from SelectedLayerHelper, change the layer or scene
 * locally, then request a device update. setupViewEvents must run to register the EventBus
 * subscribers and login listeners, and onDestroy unregisters them.
 */
package com.lanlefen.usbfusion.ux.Controller;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.lanlefen.usbfusion.MainActivity;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.DeviceConnectManager;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.controller.ObserverManager;
import com.lanlefen.usbfusion.controller.PermissionManager;
import com.lanlefen.usbfusion.controller.SSDPServiceListManager;
import com.lanlefen.usbfusion.dialog.SelectRoleDialog;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.AnnotationBuilder;
import com.lanlefen.usbfusion.model.AnnotationProtocol;
import com.lanlefen.usbfusion.model.AnnotationProtocol.AnnotationStatus;
import com.lanlefen.usbfusion.model.EditorMessage;
import com.lanlefen.usbfusion.model.EventMessage;
import com.lanlefen.usbfusion.model.JNIMessage;
import com.lanlefen.usbfusion.model.OnEventListener;
import com.lanlefen.usbfusion.model.SSDPServiceInfo;
import com.lanlefen.usbfusion.model.SceneProtocol.DividerInfo;
import com.lanlefen.usbfusion.model.SceneProtocol.LayerInfo;
import com.lanlefen.usbfusion.model.SceneProtocol.SceneInfo;
import com.lanlefen.usbfusion.utils.Assertions;
import com.lanlefen.usbfusion.utils.FileLogUtils;
import com.lanlefen.usbfusion.utils.Log;
import com.lanlefen.usbfusion.utils.Logger;
import com.lanlefen.usbfusion.utils.TouchGestureDetector;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.MainView.FrmMainView;

import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FrmMainController extends OnEventListener {
    private static final String TAG = "FrmMainController";
    /**
     * Built on the first call to getTouchListener and cached, so every caller gets the same
     * listener instance.
     */
    public View.OnTouchListener mOnTouchListener;
    private boolean mInAnnotationMode = false;
    private Activity mActivity;
    private GestureHelper mGestureHelper;
    private EditorGestureHelper mEditorGestureHelper;
    private AnnotationGestureHelper mAnnotationGestureHelper;
    private TouchGestureDetector mEditorGestureDetector;
    private FilePickerHelper mFilePickerHelper;
    private SelectRoleDialog mSelectRoleDialog;

    /**
     * Wires the helpers together: the editor detector wraps mEditorGestureHelper, so events fed to
     * the detector reach that helper and any listeners added later. EventBus registration is not
     * done here but in setupViewEvents.
     */
    public FrmMainController(Activity activity) {
        mActivity = activity;
        mGestureHelper = new GestureHelper(mActivity);
        mEditorGestureHelper = new EditorGestureHelper(mActivity);
        mAnnotationGestureHelper = new AnnotationGestureHelper();
        mEditorGestureDetector = new TouchGestureDetector(mActivity, mEditorGestureHelper);
        mFilePickerHelper = new FilePickerHelper(mActivity);
    }

    /**
     * Pairs with the register call in setupViewEvents; each setup should be matched by one
     * destroy.
     */
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Casts the activity, so the activity passed to the constructor must be a MainActivity or
     * these getters throw ClassCastException.
     */
    private FrmMainView getMainView() {
        return ((MainActivity) mActivity).getMainView();
    }

    private MainActivity getMainActivity() {
        return (MainActivity) mActivity;
    }


    public void startNoteEdit() {
        MainManager.getInstance().getSceneManager().startNoteEdit();
    }

    /**
     * With createNew the scene id is 0 and the template is 2; otherwise the current scene's id and
     * template are reused. The current scene is read before the branch, so it must exist even when
     * createNew is true.
     */
    public void startEditMode(boolean createNew) {
        SceneInfo scene = MainManager.getInstance().getSceneManager().getCurrentScene();
        LogUtils.d("startEditor template=" + scene.getTemplate());
        MainManager.getInstance().startSceneEdit(createNew ? 0 : scene.getId(), createNew ? 2 : scene.getTemplate(), getMainView());
    }

    /**
     * A null scene is ignored and no edit starts.
     */
    public void startEditMode(SceneInfo scene) {
        if (null != scene) {
            LogUtils.d("startEditor template=" + scene.getTemplate());
            MainManager.getInstance().startSceneEdit(scene.getId(), scene.getTemplate(), getMainView());
        }
    }


    /**
     * Always ends the edit of the current scene id; save is passed through to decide whether the
     * changes are kept.
     */
    public void cancelEditMode(boolean save) {
        int sceneId = MainManager.getInstance().getSceneManager().getCurrentSceneId();
        MainManager.getInstance().cancelSceneEdit(sceneId, save, getMainView());
    }

    public void setDividerChangedListener(EditorGestureHelper.OnDividerChanged onDividerChanged) {
        mEditorGestureHelper.setOnDividerChangeListener(onDividerChanged);
    }

    /**
     * On API 28 and below the storage permission is required. If it is missing, the picker opens
     * only from the grant callback, and a denial does nothing. On newer versions the picker opens
     * directly.
     */
    public void go2FilePicker(final int requestCode) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && !PermissionManager.getInstance().hasPermission("STORAGE")) {
            PermissionManager.getInstance().request("STORAGE", new PermissionUtils.SimpleCallback() {
                @Override
                public void onGranted() {
                    mFilePickerHelper.go2FilePicker(requestCode);
                }

                @Override
                public void onDenied() {
                }
            });
        } else {
            mFilePickerHelper.go2FilePicker(requestCode);
        }
    }

    public boolean inEditMode() {
        return MainManager.getInstance().getSceneManager().isEditing();
    }

    public void setInAnnotationMode(boolean annotationMode) {
        mInAnnotationMode = annotationMode;
    }

    public void addEditorGestureListener(TouchGestureDetector.IOnTouchGestureListener listener) {
        mEditorGestureDetector.addListener(listener);
    }

    public void removeEditorGestureListener(TouchGestureDetector.IOnTouchGestureListener listener) {
        mEditorGestureDetector.removeListener(listener);
    }

    public void addAnnotationGestureListener(TouchGestureDetector.OnTouchGestureListener listener) {
        mAnnotationGestureHelper.addListener(listener);
    }

    public void removeAnnotationGestureListener(TouchGestureDetector.OnTouchGestureListener listener) {
        mAnnotationGestureHelper.removeListener(listener);
    }

    /**
     * Together with dropCount this thins move events when motionDrop is N > 0: every (N+1)th move
     * is swallowed. For N = 2, the counter goes 0→1 (sent), 1→2 (sent), then 2 equals N and is
     * reset (dropped). With N = 0 no move is ever dropped.
     */
    private int motionDrop = 0;
    private int dropCount = 0;

    /**
     * Latched when a second pointer lands during annotation; while set, every event is swallowed
     * until the next ACTION_DOWN clears it.
     */
    private boolean mPointTouchDown = false;

    /**
     * Returns true for handled events. It returns false only in edit mode while cropping or for a
     * non-operator, so the view can handle those touches itself.
     */
    public View.OnTouchListener getTouchListener() {
        if (mOnTouchListener == null) {
            mOnTouchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Logger.d(TAG, "getTouchListener onTouch");
                    // Touches from a user who is neither operator nor annotation-enabled fall
                    // through to the final return true: they are consumed and nothing happens.
                    if (ObserverManager.getInstance().isOperator()
                            || ObserverManager.getInstance().isAnnotationEnable()) {
                        Rect previewRect = getMainView().getPreviewRect();
                        // Only the tool type of the last pointer is checked, so for a multi-touch
                        // event the stylus test reflects the most recent pointer.
                        boolean pointerIdPen = event.getToolType(event.getPointerCount() - 1) == MotionEvent.TOOL_TYPE_STYLUS;
                        boolean inAnnotationMode = getMainView().inAnnotationMode(event);
                        // When the config allows annotation by pen only, a finger touch is treated
                        // as not annotating even if the view reports annotation mode.
                        inAnnotationMode = inAnnotationMode & (!ConfigUtils.isAnnotationOnlyPen() || pointerIdPen);
                        // Raw screen coordinates are converted to a 0..1 fraction of the preview
                        // rectangle. For example, rawX 600 with left 100 and width 1000 gives 0.5.
                        // Touches outside the rectangle give values below 0 or above 1, which are
                        // clamped later.
                        float xOnScreenNoGrid = (event.getRawX() - previewRect.left) / previewRect.width();
                        float yOnScreenNoGrid = (event.getRawY() - previewRect.top) / previewRect.height();

                        // While annotating or while a movable edit text is shown, the layer
                        // gesture helper is reset so it does not carry a half-finished gesture.
                        // Otherwise it hit-tests this event against the layers, and the edit-mode
                        // branch below reads that result.
                        if (inAnnotationMode || getMainView().isMovedEditTextVisible()) {
                            if (inAnnotationMode) {
                                mAnnotationGestureHelper.handleMotionEvent(event);
                            }
                            mGestureHelper.resetStatus();

                        } else {
                            mGestureHelper.handleMotionEvent(previewRect, event);

                        }
                        if (!inEditMode()) {
                            // Stays '\0' for actions not listed, such as pointer down or up,
                            // because getAction still carries the pointer index bits.
                            char annotationAction = '\0';
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    // A new gesture clears the multi-pointer latch before the
                                    // check below, so the first finger's down is always sent.
                                    mPointTouchDown = false;
                                    annotationAction = AnnotationProtocol.ANNOTATION_ACTION_DOWN;
                                    break;
                                case MotionEvent.ACTION_UP:
                                    annotationAction = AnnotationProtocol.ANNOTATION_ACTION_UP;
                                    break;
                                case MotionEvent.ACTION_CANCEL:
                                    annotationAction = AnnotationProtocol.ANNOTATION_ACTION_CANCEL;
                                    break;
                                case MotionEvent.ACTION_MOVE:
                                    annotationAction = AnnotationProtocol.ANNOTATION_ACTION_MOVE;
                                    break;
                            }

                            if (mPointTouchDown) {
                                return true;
                            }
                            // A second finger is sent as an UP so the remote stroke ends cleanly.
                            // The latch then drops the rest of this gesture.
                            if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                                Log.d("debug_send", "MotionEvent.ACTION_POINTER_DOWN");
                                annotationAction = AnnotationProtocol.ANNOTATION_ACTION_UP;
                                mPointTouchDown = true;

                            }

                            if (event.getAction() == MotionEvent.ACTION_MOVE) {

                                //必须设置允许掉点的情况,否则不能取消
                                if (dropCount == motionDrop && motionDrop != 0) {
                                    dropCount = 0;
                                    return true;
                                } else {
                                    dropCount++;
                                }

                            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                // Down hides the side bar, and up commits any pending edit text.
                                // These side effects happen even when annotation points are not
                                // sent below.
                                getMainView().hiddenSideBar();
                            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                getMainView().commitEditText(event);
                            }


                            // Points are sent only in annotation mode while neither the note
                            // background selector nor the movable edit text is showing.
                            if (inAnnotationMode && !getMainView().getNoteBgSelector().hasParent() && !getMainView().isMovedEditTextVisible()) {
                                AnnotationStatus status = MainManager.getInstance().getAnnotationManager().getCurrentStatus();

                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    // When no shape type is selected (-1), a builder-2 message
                                    // with shape type 8 and the current touch params is sent ahead
                                    // of the first point.
                                    if (MainManager.getInstance().getAnnotationManager().getCurrentShapeType() == -1) {
                                        MainManager.getInstance().notifyAnnotation(AnnotationBuilder.builder(2)
                                                .fillTouchParams(status).shapeType(8).build(), true);
                                    }
                                }
                                // Coordinates are scaled to millionths and clamped to 0..1000000:
                                // 0.5 gives 500000, -0.1 gives 0 and 1.2 gives 1000000. Pressure
                                // is scaled the same way when stroke pressure is in use; otherwise
                                // it is fixed at 1000000.
                                MainManager.getInstance().notifyAnnotation(AnnotationBuilder.builder(0)
                                        .actionType(annotationAction)
                                        .x(Math.max(0, Math.min((int) (xOnScreenNoGrid * 1E06F), 1000000)))
                                        .y(Math.max(0, Math.min((int) (yOnScreenNoGrid * 1E06F), 1000000))).ts(TimeUtils.getNowMills())
                                        .fillTouchParams(status)
                                        .pressure(MainManager.getInstance().getAnnotationManager().isUseStroke() ? Math.round(event.getPressure() * 1E06F) : 1000000)
                                        .build(), true);
                            }
                        } else {
                            if (MainManager.getInstance().getSceneManager().isCropping()) {
                                return false;
                            }
                            if (!ObserverManager.getInstance().isOperator()) {
                                return false;
                            }
                            // The layer hit-tested by mGestureHelper for this same event is copied
                            // both into the shared SelectedLayerHelper, which the editor, cropper
                            // and compose callbacks read, and into the editor helper. Only then
                            // does the detector dispatch, so its listeners see the layer under
                            // this touch.
                            SelectedLayerHelper.getInstance().setPreviewRect(previewRect);
                            SelectedLayerHelper.getInstance().setTouchDownLayerType(mGestureHelper.getTouchDownLayerType());
                            SelectedLayerHelper.getInstance().setSelectedLayer(mGestureHelper.getTouchedLayer());
                            SelectedLayerHelper.getInstance().setLayerId(mGestureHelper.getTouchLayerIndex());
                            mEditorGestureHelper.setPreviewRect(previewRect);
                            mEditorGestureHelper.setTouchDownLayerType(mGestureHelper.getTouchDownLayerType());
                            mEditorGestureHelper.setSelectedLayer(mGestureHelper.getTouchedLayer());
                            mEditorGestureHelper.setLayerId(mGestureHelper.getTouchLayerIndex());
                            mEditorGestureDetector.onTouchEvent(event);
                        }
                    }
                    return true;
                }
            };
        }
        return mOnTouchListener;
    }

    @Override
    public void onEvent(int event, Object arg) {

    }

    @Override
    public void onHeaderBarEvent(int event, View view) {
        getMainView().handleHeaderBarEvent(event, view);
    }

    @Override
    public void onBottomBarEvent(int event, boolean options) {
        getMainView().handleBottomBarEvent(event, options);
    }

    @Override
    public void onSideBarEvent(int event, int param, int showId, SceneInfo scene) {
        boolean handle = getMainView().handleSideBarEvent(event, param, showId, scene);
        if (handle) {
            return;
        }
    }

    @Override
    public void onCameraControl(int event, int value) {
        getMainView().handleCameraCtrlEvent(event, value);
    }

    @Override
    public void onVideoControl(int event, int value) {
        getMainView().handleVideoControlEvent(event, value);
    }

    @Override
    public void onVideoPolicySelectEvent(int event, int value) {
    }

    @Override
    public void onPopupLayoutEvent(int event, Object layout) {
        getMainView().handlePopupEvent(event, layout);
    }

    @Override
    public void onTextInputEvent(int event) {
        getMainView().handleTextInputEvent(event);
    }

    @Override
    public void onMovedEditTextEvent(int event, Object view) {
        getMainView().handleMovedEditTextView(event, view);
    }

    @Override
    public void onHeaderAnnotation(int event, int value) {
        getMainView().handleHeaderAnnotation(event, value);
    }

    @Override
    public void onNoteShortcutEvent(int event, int value) {
        getMainView().handleNoteSceneShortcut(event, value);
    }

    /**
     * The main view handles the event first. The first switch then changes the selected layer and
     * sends the matching request, and the second switch drives the resize timer and always calls
     * afterEditorEvent. The scene, layer and layer id are read before the view handles the event.
     */
    @Override
    public void onSceneEditEvent(int event, int value) {
        LogUtils.d("onSceneEditEvent event=" + event);
        SceneInfo scene = MainManager.getInstance().getSceneManager().getCurrentScene();
        int sceneId = MainManager.getInstance().getSceneManager().getCurrentSceneId();
        LayerInfo layer = SelectedLayerHelper.getInstance().getSelectedLayer();
        int layerId = SelectedLayerHelper.getInstance().getLayerId();
        LogUtils.d("onSceneEditEvent layer=" + layer + " layerId=" + layerId);
        getMainView().handleEditorEvent(event, value);
        switch (event) {
            // Resizes the selected layer. value is a percent step added to the current percent
            // scale: scale 0.5 gives beginScale 50, and value 10 gives a factor of (10+50)/50 =
            // 1.2. Float layers scale their window, and the update type sent is 4. Other layers
            // scale the source window, show the new percent in a toast and are bounded, and the
            // update type sent is 8.
            case 106: {
                if (null == layer) {
                    return;
                }
                float beginScale = SceneInfoHelper.getScale(layer) * 100;
                float scale = (value + beginScale) / beginScale;
                LogUtils.d("onSceneEditEvent SCENE_EDIT_EVENT_SIZE_CHANGED scale=" + scale);
                int type;
                if (EditorGestureHelper.isPipFloatLayer(MainManager.getInstance().getSceneManager().getCurrentScene(),layerId)) {
                    SceneInfoHelper.scaleFloatWindow(layer.getWindow(), layer.getWindow().getCenter(), getMainView().getPreviewRect(), scale);
                    type = 4;
                } else {
                    SceneInfoHelper.scaleSrcWindow(layer, layer.getSrcWindow().getCenter(), getMainView().getPreviewRect(), scale);
                    MainViewHelper.showTextToast(mActivity, Math.round(SceneInfoHelper.getScale(layer) * 100) + "%");
                    SceneInfoHelper.boundWindow(layer);
                    type = 8;
                }
                MainManager.getInstance().requestUpdateScene(type, MainManager.getInstance().getSceneManager().getCurrentSceneId(), layerId, new Receiver() {
                    @Override
                    public void handleReceive(int code, String msg, Command command) {

                    }
                });
                break;
            }
            case 102: {
                if (null == layer) {
                    return;
                }
                // Adds value degrees and wraps the result into 0..359: 350 + 20 gives 10, and 10 -
                // 30 gives -20, which becomes 340.
                int rotation = (layer.getRotation() + value) % 360;
                if (rotation < 0) {
                    rotation = 360 + rotation;
                }
                if (!EditorGestureHelper.isPipFloatLayer(scene,layerId)) {
                    // The geometry is adjusted before setRotation because doRotation needs the old
                    // angle as well as the new one.
                    SceneInfoHelper.doRotation(layer, layer.getRotation(), rotation);
                } else {
                    SceneInfoHelper.windowDoRotation(rotation, layer);
                }
                layer.setRotation(rotation);
                // Copied into a final local so the receiver can post the angle once the device has
                // answered.
                final int finalRotate = rotation;
                MainManager.getInstance().getCommandManager().requestUpdateRotation(sceneId, layerId, layer, new Receiver() {
                    @Override
                    public void handleReceive(int code, String msg, Command command) {
                        EventBus.getDefault().post(new EditorMessage.RotationEvent(finalRotate));
                    }
                });
            }
            break;
            case 103: {
                if (null == layer) {
                    return;
                }
                int oldFlip = layer.getFlip();
                // Cases 103 and 104 differ only in the boolean passed here. The new flip depends
                // on both the current flip and the rotation, and the layer geometry is moved from
                // the old flip to the new one before the value is stored and sent.
                int flip = SceneInfoHelper.getSuitableFlipType(layer.getFlip(), false, layer.getRotation());
                SceneInfoHelper.doFlip(oldFlip, flip, layer);
                layer.setFlip(flip);
                MainManager.getInstance().getCommandManager().requestUpdateFlip(sceneId, layerId, layer);
            }
            break;
            case 104: {
                if (null == layer) {
                    return;
                }
                int oldFlip = layer.getFlip();
                int flip = SceneInfoHelper.getSuitableFlipType(layer.getFlip(), true, layer.getRotation());
                SceneInfoHelper.doFlip(oldFlip, flip, layer);
                layer.setFlip(flip);
                MainManager.getInstance().getCommandManager().requestUpdateFlip(sceneId, layerId, layer);
            }
            break;

            case 105: {
                // Asks for the edit scene to be reset; no local layer is changed, and this case
                // runs even when no layer is selected.
                MainManager.getInstance().getCommandManager().requestResetEditScene(sceneId);
            }
            break;
            default:
                break;
        }

        // 8003 starts a growing resize timer and 8005 a shrinking one, while 8004 and 8006 stop
        // it. Stopping first matters: mTask holds only one task, so starting again without
        // stopping would leave the old task registered and unreachable.
        switch (event){
            case 8003:{
                stopChangeWindowTimer();
                startChangeWindowTimer(true);
                getMainView().afterEditorEvent(event);
                break;
            }
            case 8004:{
                stopChangeWindowTimer();
                getMainView().afterEditorEvent(event);
                break;
            }
            case 8006:{
                stopChangeWindowTimer();
                getMainView().afterEditorEvent(event);
                break;
            }
            case 8005:{
                stopChangeWindowTimer();
                startChangeWindowTimer(false);
                getMainView().afterEditorEvent(event);
                break;
            }
            default:{
                getMainView().afterEditorEvent(event);
                break;
            }
        }

    }

    /**
     * The task most recently started by startChangeWindowTimer; only this one can be unregistered.
     */
    private TimerTask mTask;
    private long mStartTime = 0;

    /**
     * Runs at once and then every 24 ms until stopped. Each tick computes a step of ((elapsed -
     * 500) / 24) / 10 + 1, so steps grow the longer the timer runs. For example, 1000 ms elapsed
     * gives 500/24 = 20, 20/10 = 2, plus 1 = 3.
     */
    private void startChangeWindowTimer(final boolean isAdd){
        mStartTime = TimeUtils.getNowMills();
        mTask = new TimerTask(){
            @Override
            public void run() {
                LogUtils.d("ChangeWindowTimer start 1");
                int scaleStep = (int) ((TimeUtils.getNowMills() - mStartTime - 500) / 24) / 10 + 1;
                int type;
                int scale = (isAdd ? 1 : -1) * scaleStep;
                LayerInfo layer = SelectedLayerHelper.getInstance().getSelectedLayer();
                if (null == layer) {
                    return ;
                }
                int layerId = SelectedLayerHelper.getInstance().getLayerId();
                if (!EditorGestureHelper.isPipFloatLayer(MainManager.getInstance().getSceneManager().getCurrentScene(),layerId)) {
                    // The factor is (step + beginScale) / beginScale, with beginScale being the
                    // float width times 1920. A width of 0.5 gives 960, and a step of 3 gives
                    // 963/960.
                    float beginScale = layer.getSrcWindow().getFloatWidth() * 1920.0F;
                    SceneInfoHelper.scaleSrcWindow(layer, layer.getSrcWindow().getCenter(), getMainView().getPreviewRect(), (scale + beginScale) / beginScale);
                    MainViewHelper.showTextToast(mActivity,Math.round(SceneInfoHelper.getScale(layer) * 100) + "%");
                    SceneInfoHelper.boundWindow(layer);
                    type = 8;

                }else {
                    // Float layers are not rescaled by the timer; an update of type -1 is still
                    // sent on every tick.
                    type = -1;
                }
                MainManager.getInstance().requestUpdateScene(type, MainManager.getInstance().getSceneManager().getCurrentSceneId(), layerId, null);
                LogUtils.d("ChangeWindowTimer start 2");
            }
        };
        MainManager.getInstance().getTimerManager().registerTimerTask(mTask,0,24);
    }

    private void stopChangeWindowTimer() {
        MainManager.getInstance().getTimerManager().unregisterTimerTask(mTask);
    }


    /**
     * Unlike the scene-edit callback, this one returns before the main view sees the event when no
     * layer is selected.
     */
    @Override
    public void onCropperEvent(int event, int value) {
        SceneInfo scene = MainManager.getInstance().getSceneManager().getCurrentScene();
        int sceneId = MainManager.getInstance().getSceneManager().getCurrentSceneId();
        LayerInfo layer = SelectedLayerHelper.getInstance().getSelectedLayer();
        int layerId = SelectedLayerHelper.getInstance().getLayerId();
        if (null == layer) {
            return;
        }
        getMainView().handleCropperEvent(event, value);

        switch (event) {
            case 200:
            case 201:
            case 202:
            case 203:
            case 204: {
                // Sends the layer's current crop type for any of the five codes; the value
                // argument is not used.
                MainManager.getInstance().getCommandManager().requestUpdateCropType(sceneId, layerId, layer);
            }
            break;
            case 107: {
                // The resize timer is stopped before entering crop, so it cannot keep rescaling
                // the layer while cropping.
                stopChangeWindowTimer();
                MainManager.getInstance().getCommandManager().requestEnterLayerCrop(sceneId, layerId);

            }
            break;
            case 14002: {
                // Stores value as the crop window type, sends the window and then leaves crop.
                // Case 14001 leaves crop without sending anything.
                layer.getCropWindow().setType(value);
                MainManager.getInstance().getCommandManager().requestUpdateCropWindow(sceneId, layerId, layer);
                MainManager.getInstance().getCommandManager().requestExitLayerCrop(sceneId, layerId);
                break;
            }
            case 14001: {
                MainManager.getInstance().getCommandManager().requestExitLayerCrop(sceneId, layerId);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Needs both a current scene and a selected layer, otherwise it does nothing.
     */
    @Override
    public void onComposeSetting(int setting, int value) {
        SceneInfo scene = MainManager.getInstance().getSceneManager().getCurrentScene();
        if (null == scene) {
            return;
        }
        DividerInfo divider = scene.getDividerLine();
        LayerInfo layer = SelectedLayerHelper.getInstance().getSelectedLayer();
        if (null == layer) {
            return;
        }
        int layerId = SelectedLayerHelper.getInstance().getLayerId();
        switch (setting) {
            case 2: {
                int index = 0;
                // Half the change in divider width, converted to millionths of a 1920-wide frame,
                // is taken from the neighbouring layers. Going from width 4 to 8 gives 2 * 1e6 /
                // 1920 = 1041.67, rounded to 1042. Layer 0 loses 1042 in width, layer 1 moves
                // right by 1042 and loses the same width, and later layers are untouched.
                int add = Math.round((value - divider.width) / 2f * 1E06F / 1920.0F);
                for (LayerInfo item : scene.getLayerList()) {
                    if (index == 0) {
                        item.getWindow().setWidth(item.getWindow().getWidth() - add);
                    } else if (index == 1) {
                        item.getWindow().setX(item.getWindow().getX() + add);
                        item.getWindow().setWidth(item.getWindow().getWidth() - add);
                    }
                    index++;
                }
                // Stored only after the loop, because the loop needs the old width to compute the
                // difference.
                divider.width = value;
                MainManager.getInstance().getCommandManager().requestUpdateDivider(scene.getId(), scene, new Receiver() {
                    @Override
                    public void handleReceive(int code, String msg, Command command) {
                        // Re-adds the selector after the device answers, so it is drawn against
                        // the new layer bounds.
                        getMainView().removeSelector();
                        getMainView().addSelector();
                    }
                });
            }
            break;
            case 3: {
                divider.color = value;
                MainManager.getInstance().getCommandManager().requestUpdateDivider(scene.getId(), scene);
            }
            break;
            case 1: {
                // Cases 1 and 0 change the frame color and frame width of the selected layer, and
                // both send the whole frame.
                layer.getFrame().color = value;
                MainManager.getInstance().getCommandManager().requestUpdateFrame(scene.getId(), layerId, layer);
            }
            break;
            case 0: {
                layer.getFrame().width = value;
                MainManager.getInstance().getCommandManager().requestUpdateFrame(scene.getId(), layerId, layer);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Registers this object on EventBus, which throws if the object is already registered, so this
     * should run once per onDestroy. Of the service callbacks, only the remove-all one acts: it
     * closes views and logs out if a login is active.
     */
    public void setupViewEvents() {
        EventBus.getDefault().register(this);
        MainManager.getInstance().getServiceListManager().addServiceChangeListener(new SSDPServiceListManager.OnServiceChangeListener() {
            @Override
            public void onServiceUpdate(SSDPServiceInfo service) {
                boolean loginViewVisible = UIHelper.isVisible(getMainView().getViewGroup());
            }

            @Override
            public void onServiceOffline(SSDPServiceInfo service) {
                boolean isLogin = MainManager.getInstance().getDeviceControlManager().isLogin();
            }

            @Override
            public void onServiceRemoveAll() {
                boolean isLogin = MainManager.getInstance().getDeviceControlManager().isLogin();
                LogUtils.e("debug_disconnect","onServiceRemoveAll logout  current login=" + isLogin);
                if (isLogin) {
                    getMainView().closeVisible();
                    getMainView().logout();
                    LogUtils.d("debug_disconnect","onServiceRemoveAll logout");
                }
            }

            @Override
            public void onServiceOnline(SSDPServiceInfo service) {

            }
        });
        // Login events are acted on only while the main view is showing.
        MainManager.getInstance().getDeviceControlManager().addDeviceControlEventListener(new DeviceConnectManager.OnDeviceControlEvent() {
            @Override
            public void onLoginSuccess(String ip, String devUUID) {
                Log.d("device_login", "onLoginSuccess");
                if (getMainActivity().isInMainView()) {
                    Log.d("device_login", "hiddenReconnectView");
                    getMainView().hiddenReconnectView(true);
                    if(getMainView().mActivityPaused){
                        getMainView().mActivityPaused=false;
                    }
                }
            }

            @Override
            public void onLoginError(DeviceConnectManager.LoginError error) {
                boolean isLogin = MainManager.getInstance().getDeviceControlManager().isLogin();
                if (getMainActivity().isInMainView()) {
                    // Codes 2011, 2012 and 2013 each hide the reconnect view, close the open views
                    // and log out; 2011 and 2013 show the same toast. Any other error code is
                    // ignored.
                    if (error.errno == 2011) {
                        getMainView().hiddenReconnectView(false);
                        getMainView().closeVisible();
                        getMainView().logout();
                        MainViewHelper.showTextToast(getMainActivity(), R.string.login_other_device);
                    } else if (error.errno == 2012) {
                        getMainView().hiddenReconnectView(false);
                        getMainView().closeVisible();
                        getMainView().logout();
                        MainViewHelper.showTextToast(getMainActivity(), R.string.login_server_occupied);
                    }else if (error.errno == 2013) {
                        getMainView().hiddenReconnectView(false);
                        getMainView().closeVisible();
                        getMainView().logout();
                        MainViewHelper.showTextToast(getMainActivity(), R.string.login_other_device);
                    }
                }
            }

            @Override
            public void onDisconnect() {
                // A disconnect is handed to the view only when logged in and the main view is
                // showing.
                boolean isLogin = MainManager.getInstance().getDeviceControlManager().isLogin();
                if (getMainActivity().isInMainView()) {
                    if (isLogin) {
                        getMainView().handleDisconnect();
                        FileLogUtils.getInstance().logMessage("debug_connect", "onDisconnect");
                        LogUtils.d("debug_disconnect","onDisconnect");
                    }
                }
            }

            @Override
            public void onRequestError() {
            }

            @Override
            public void onRequestResponse(JNIMessage.Response resp) {
            }

        });
    }

    public GestureHelper getGestureHelper() {
        return mGestureHelper;
    }

    /**
     * mEverTempEdit is set by the temp-edit listener after a layer swap, window move or divider
     * drag, and stays set until a caller resets it here.
     */
    public void resetEverTempEdit() {
        mEverTempEdit = false;
    }

    public boolean everTempEdit() {
        return mEverTempEdit;
    }

    public GestureHelper.SimpleGestureListener getTempEditListener() {
        return mTempEditListener;
    }

    public boolean mEverTempEdit = false;

    /**
     * Set when a divider drag removed the selector, so onTouchUp knows to add it back once the
     * finger lifts.
     */
    private boolean mAttachWhenMove = false;

    /**
     * Gives quick edits outside the full editor: a click swaps the picture-in-picture layers, a
     * scroll moves the small window or the divider, and a double tap asks for the scene to be
     * frozen. Each change is made on the edit scene and then sent to the device.
     */
    private GestureHelper.SimpleGestureListener mTempEditListener = new GestureHelper.SimpleGestureListener() {

        @Override
        public void onClick(MotionEvent e, int windowType) {
            // Pen input is ignored by the click and scroll handlers.
            if (MainViewHelper.usePen(e)) {
                return;
            }
            LayerInfo selectLayer = getGestureHelper().getTouchedLayer();
            int selectLayerId = getGestureHelper().getTouchLayerIndex();
            SceneInfo scene = MainManager.getInstance().getSceneManager().getCurrentScene();
            Logger.d(TAG, "debug_touch_pip", "layerId :" + selectLayerId);
            // For layer index 1 with source type 2 and video policy 5, the click is ignored once
            // the video has passed its end. That is, progress is at least 1e6, or progress/1e6
            // times the duration reaches the range end. Progress 500000 with duration 10000 gives
            // 5000, which is past a range end of 4000.
            if (selectLayerId == 1 && selectLayer != null) {
                int touchSourceType = selectLayer.getSourceType();
                Logger.d(TAG, "debug_touch_pip", "touchSourceType :" + touchSourceType);
                if (touchSourceType == 2) {
                    int endVideoPolicy = selectLayer.getVideoPolicy();
                    Logger.d(TAG, "debug_touch_pip", "endVideoPolicy :" + endVideoPolicy);
                    if (endVideoPolicy == 5) {
                        float progress = MainManager.getInstance().getVideoStateManager().getProgress();
                        long rangEnd = selectLayer.getVideoRangeEnd();
                        long duration = selectLayer.getSourceDuration();
                        Logger.d(TAG, "debug_touch_pip", "progress :" + progress + "  rangEnd :" + rangEnd + "  duration:" + duration);
                        if (progress - 1E06F >= 0) {
                            Logger.d(TAG, "debug_touch_pip", "has been play over duration.");
                            return;
                        }
                        if (progress / 1000000 * (float) duration - (float) rangEnd >= 0) {
                            Logger.d(TAG, "debug_touch_pip", "has been play over rangEnd.");
                            return;
                        }
                    }
                }
            }

            // Swapping needs window type 1, layer index 1, template 0 and a scene type other than
            // 4; the video check above can only block it further.
            if (windowType != 1 || selectLayerId != 1
                    || scene.getTemplate() != 0
                    || scene.getType() == 4) {
                return;
            }


            SceneInfo editScene = MainManager.getInstance().getSceneManager().getEditScene();
            Logger.d(TAG, "debug_touch_pip", "editScene before exchangePIPLayerPosition 1:" + editScene.getLayerList().get(0).getSourceType() + " 2:" + editScene.getLayerList().get(1).getSourceType());
            Assertions.checkState(editScene != null);
            LayerInfo _selectLayer = editScene.getLayerList().get(selectLayerId);
            // Swaps the two layers of the edit scene and refreshes the source bar before sending,
            // so the bar shows the new order. The event posted after the request carries false,
            // whereas the scroll paths post true.
            SceneInfoHelper.exchangePIPLayerPosition(editScene);

            getMainView().getSourceControlBar().updateData();
            Logger.d(TAG, "debug_touch_pip", "editScene after exchangePIPLayerPosition 1:" + editScene.getLayerList().get(0).getSourceType() + " 2:" + editScene.getLayerList().get(1).getSourceType());

            MainManager.getInstance().getCommandManager().requestExchangePosition(editScene.getId(), editScene);
            mEverTempEdit = true;
            EventBus.getDefault().post(new EditorMessage.TempMoveDividerEvent(false));

        }

        @Override
        public void onTouchUp(int windowType) {
            if (mAttachWhenMove) {
                getMainView().addSelector();
                mAttachWhenMove = false;
            }
        }

        @Override
        public void onScroll(int windowType, MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (MainViewHelper.usePen(e2)) {
                return;
            }
            LogUtils.d("mTempEditListener onScroll distanceX=" + distanceX + " distanceY=" + distanceY + " layerType=" + windowType);
            LayerInfo selectLayer = getGestureHelper().getTouchedLayer();
            int selectLayerId = getGestureHelper().getTouchLayerIndex();
            SceneInfo scene = MainManager.getInstance().getSceneManager().getCurrentScene();

            if (windowType == 1 && selectLayerId == 1
                    && scene.getType() != 4
                    && scene.getTemplate() == 0) {

                SceneInfo editScene = MainManager.getInstance().getSceneManager().getEditScene();
                Assertions.checkState(editScene != null);
                LayerInfo layer = editScene.getLayerList().get(selectLayerId);
                // Preview pixels are converted to 1920×1080 frame units: a preview 960 wide gives
                // a factor of 0.5, so distanceX 10 becomes 20. The window update is sent only when
                // either entry of the array returned by moveWindow is nonzero, but the temp-edit
                // flag and event are set regardless.
                float[] reach = SceneInfoHelper.moveWindow(layer, distanceX / (getMainView().getPreviewRect().width() / 1920.0F), distanceY / (getMainView().getPreviewRect().height() / 1080.0F), getMainView().getPreviewRect());
                if (reach[0] != 0 || reach[1] != 0) {
                    MainManager.getInstance().getCommandManager().requestUpdateWindow(editScene.getId(), selectLayerId, layer);
                }
                mEverTempEdit = true;
                EventBus.getDefault().post(new EditorMessage.TempMoveDividerEvent(true));
            } else if (windowType == 0) {
                SceneInfo editScene = MainManager.getInstance().getSceneManager().getEditScene();
                // The scroll distance becomes millionths of the preview width. The new divider
                // position is clamped to 1/16..15/16 (62500..937500), but only on the side it is
                // moving toward. From 70000, a move of -20000 gives 50000, which is raised to
                // 62500, so the actual move becomes -7500.
                int move = Math.round(distanceX / getMainView().getPreviewRect().width() * 1E06F);
                int lastPosition = editScene.getDividerLine().x1;
                int newPosition = editScene.getDividerLine().x1 + move;
                if (move < 0 && newPosition < Math.round(1E06F / 16f)) {
                    newPosition = Math.round(1E06F / 16f);
                } else if (move > 0 && newPosition > Math.round(1E06F / 16f * 15f)) {
                    newPosition = Math.round(1E06F / 16f * 15f);
                }
                move = newPosition - lastPosition;
                DividerInfo newDivide = editScene.getDividerLine();
                // Both ends of the divider are set to the same x, so it stays vertical, and the
                // layers are shifted by the clamped move rather than the raw one.
                editScene.getDividerLine().x2 = newPosition;
                newDivide.x1 = newPosition;
                SceneInfoHelper.moveDivider(editScene, move);
                MainManager.getInstance().getCommandManager().requestUpdateDivider(editScene.getId(), editScene);
                mEverTempEdit = true;
                EventBus.getDefault().post(new EditorMessage.TempMoveDividerEvent(true));
                // The selector is removed during the drag and restored by onTouchUp through
                // mAttachWhenMove.
                if (getMainView().getSelector().isAttached()) {
                    getMainView().removeSelector();
                }
                mAttachWhenMove = true;
            }
        }

        @Override
        public void onTouchDown(int windowType) {

        }

        @Override
        public void onDrag(int windowType) {

        }

        // Applies the same rule as isFrozenEnable and sends a freeze request only when the scene
        // allows it. A scene with no layers would throw on get(0).
        @Override
        public void onDoubleTap(int windowType) {
            SceneInfo scene = MainManager.getInstance().getSceneManager().getCurrentScene();
            if (scene == null) {
                return;
            }
            LayerInfo layer1 = scene.getLayerList().get(0);
            LayerInfo layer2 = null;
            if (scene.getLayerList().size() == 2) {
                layer2 = scene.getLayerList().get(1);
            }
            boolean supportMuti1 = layer1.getSourceType() != 0 && layer1.getSourceType() != 1;
            boolean supportMuti2 = layer2 != null && layer2.getSourceType() != 0 && layer2.getSourceType() != 1;
            boolean frozenGeneral = scene.getType() == 0 && !supportMuti1;
            boolean frozenCompose = scene.getType() == 3 && scene.getTemplate() == 2 && !supportMuti1;
            boolean frozenNote = scene.getType() == 4;
            boolean frozenMuti = scene.getType() == 3 && scene.getLayerList().size() >= 2 && scene.getTemplate() != 2 && !supportMuti1 && !supportMuti2;
            if (frozenGeneral || frozenCompose || frozenNote || frozenMuti) {
                return;
            }
            int sceneId = MainManager.getInstance().getSceneManager().getCurrentSceneId();
            MainManager.getInstance().getCommandManager().requestFrozenScene(sceneId, new Receiver() {
                @Override
                public void handleReceive(int code, String msg, Command command) {

                }
            });
        }
    };


    /**
     * Role 1 shows the role dialog, where choice 0 logs in as operator and any other choice as
     * watcher. Role 2 logs in as operator, and role 4 as operator and then admin. Every other role
     * logs in as watcher. The view is reset to its default layout for every role except 2 and 4.
     * The dialog is created once and reused, and its listener is replaced on each call.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleCheckRoleEvent(EventMessage.CheckRoleEvent message) {
        int role = ObserverManager.getInstance().checkLoginRoleStatus();
        if (role != 4 && role != 2) {
            getMainView().changeToDefault(role);
        }
        if (role == 1) {
            if (mSelectRoleDialog == null) {
                mSelectRoleDialog = new SelectRoleDialog(mActivity);
            }
            mSelectRoleDialog.setSelectedListener((whichRole, whichAlarm) -> {
                if (whichRole == 0) {
                    ObserverManager.getInstance().operatorLogin();
                } else {
                    ObserverManager.getInstance().watcherLogin();
                }
            });
            mSelectRoleDialog.showDialog(1);
        } else if (role == 2) {
            disSelectRoleDialog();
            ObserverManager.getInstance().operatorLogin();
        } else if (role == 4) {
            disSelectRoleDialog();
            ObserverManager.getInstance().operatorLogin();
            ObserverManager.getInstance().adminLogin();
        } else {
            disSelectRoleDialog();
            ObserverManager.getInstance().watcherLogin();
        }
    }

    /**
     * Unknown roles fall back to a full role check, which may show the selection dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleRecoveryRoleEvent(EventMessage.RecoveryRoleEvent message) {
        Logger.d(TAG, "recovery role " + message.role);
        if (message.role == 1) {
            disSelectRoleDialog();
            ObserverManager.getInstance().setCurrentRole(1);
            getMainView().changeToDefault(1);
        } else if (message.role == 2) {
            disSelectRoleDialog();
            ObserverManager.getInstance().operatorLogin();
        } else {
            Logger.w(TAG, "recovery role, error role to select.");
            handleCheckRoleEvent(new EventMessage.CheckRoleEvent());
        }
    }

    private void handlePermissionViewPop() {
        getMainView().closeVisible();
    }

    /**
     * Safe to call before the dialog has ever been created.
     */
    private void disSelectRoleDialog() {
        if (mSelectRoleDialog != null) {
            mSelectRoleDialog.dismissDialog();
        }
    }

    /**
     * Closes the role dialog once the observer count reaches zero.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleObserverStatusMessage(EventMessage.ObserverStatusMessage message) {
        if (ObserverManager.getInstance().getObserverStatus().observerCount == 0) {
            disSelectRoleDialog();
        }
    }

    /**
     * Returns false when there is no scene, and otherwise true unless one of four scene rules
     * blocks freezing. Source types 0 and 1 count as not supporting it. For example, a type-3
     * scene with template 1 and two layers that are both source 0 matches the last rule and
     * returns false.
     */
    private boolean isFrozenEnable() {
        SceneInfo scene = MainManager.getInstance().getSceneManager().getCurrentScene();
        if (null == scene) {
            return false;
        }
        LayerInfo firstLayer = scene.getLayerList().get(0);
        LayerInfo secondLayer = null;
        if (scene.getLayerList().size() == 2) {
            secondLayer = scene.getLayerList().get(1);
        }
        boolean supportMuti1 = firstLayer.getSourceType() != 0 && firstLayer.getSourceType() != 1;
        boolean supportMuti2 = secondLayer != null && secondLayer.getSourceType() != 0 && secondLayer.getSourceType() != 1;
        boolean frozenGeneral = scene.getType() == 0 && !supportMuti1;
        boolean frozenCompose = scene.getType() == 3 && scene.getTemplate() == 2 && !supportMuti1;
        boolean frozenNote = scene.getType() == 4;
        boolean frozenMuti = scene.getType() == 3 && scene.getLayerList().size() >= 2
                && scene.getTemplate() != 2 && !supportMuti1 && !supportMuti2;
        return !(frozenGeneral || frozenCompose || frozenNote || frozenMuti);
    }

    /**
     * Freezing is refused when the scene does not allow it. Otherwise a toast is shown, a HID
     * update is posted (100 when freezing, the no-argument form when unfreezing), and the state is
     * stored before the view is updated.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleFreezeMessage(EventMessage.FreezeMessage message) {
        if (message == null) {
            return;
        }
        if (!isFrozenEnable()) {
            Logger.i(TAG, "handleFreezeMessage isFrozenEnable false.");
            return;
        }
        boolean frozen = message.getFrozen();
        Logger.d(TAG, "handleFreezeMessage frozen " + frozen);
        MainViewHelper.showTextToast(mActivity, frozen ? R.string.enable_frozen : R.string.disable_frozen);
        if (frozen) {
            EventBus.getDefault().post(new EventMessage.HidUpdateMessage(100));
        } else {
            EventBus.getDefault().post(new EventMessage.HidUpdateMessage());
        }
        MainManager.getInstance().getSceneManager().setFrozen(frozen);
        getMainView().handleFrozenScene(frozen);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRotationEvent(EditorMessage.RotationEvent event) {
    }
}
