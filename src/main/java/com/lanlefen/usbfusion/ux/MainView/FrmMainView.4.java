package com.lanlefen.usbfusion.ux.MainView;
import android.os.Handler;
import android.text.TextUtils;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.StringUtils;
import com.hjq.toast.ToastUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.common.Common;
import com.lanlefen.usbfusion.common.VersionControl;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.Command.RequestCommand;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.controller.ObserverManager;
import com.lanlefen.usbfusion.controller.ShowManager;
import com.lanlefen.usbfusion.core.composer.PreviewManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.AnnotationProtocol;
import com.lanlefen.usbfusion.model.ResourceProtocol;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.observer.Dispatcher;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.Log;
import com.lanlefen.usbfusion.utils.Logger;
import com.lanlefen.usbfusion.utils.SharedPreferencesUtils;
import com.lanlefen.usbfusion.utils.VersionUtil;
import com.lanlefen.usbfusion.ux.Controller.FrmMainController;
import com.lanlefen.usbfusion.ux.Controller.MainViewHelper;
import com.lanlefen.usbfusion.ux.Controller.SelectedLayerHelper;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmMovedEditTextView;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmSourceControlBar;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmWBControlView;
import com.lanlefen.usbfusion.ux.MainView.Dialog.FrmVersionWarningDialog;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmAnnotationSettingPopup;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmLayoutPopupView;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmMusicPreviewPopup;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmPainterSettingPopup;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmPreviewPdfView;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmSelectShowPopup;
import com.lanlefen.usbfusion.ux.Note.Component.FrmNoteShortcut;
import com.lanlefen.usbfusion.ux.Note.FrmNoteBgSelectorView;
import com.lanlefen.usbfusion.ux.Note.FrmPreviewNoteView;
import com.lanlefen.usbfusion.ux.SceneEdit.FrmSceneEditView;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen frame. It receives device command responses and notifications, updates its own
 * state, and then forwards each event to its toolbars, popups and preview.
 */
public class FrmMainView extends FrameHelper.AbsFrameEx implements Receiver, Handler.Callback, Dispatcher.Observer {

    private FrmHeaderToolbar mFrmHeaderToolbar;
    private FrmBottomToolbar mFrmBottomToolbar;
    private FrmSourceControlBar mFrmSourceControlBar;
    private VideoControlManager mVideoControlManager;
    private FrmWBControlView mFrmWBControlView;
    private FrmSelectShowPopup mFrmSelectShowPopup;
    private FrmPreviewPdfView mFrmPreviewPdfView;
    private FrmPainterSettingPopup mFrmPainterSettingPopup;
    private FrmAnnotationSettingPopup mAnnotationSettingPopup;
    private FrmSideToolbar mFrmSideToolbar;
    private FrmPreviewNoteView mFrmPreviewNoteView;
    private FrmSceneEditView mFrmSceneEditView;
    private FrmNoteBgSelectorView mFrmNoteBgSelectorView;
    private FrmMusicPreviewPopup mFrmMusicPreviewPopup;
    private FrmNoteShortcut mFrmNoteShortcut;
    private FrmLayoutPopupView mFrmLayoutPopupView;
    private PreviewManager mPreviewManager;
    private FrmMovedEditTextView mFrmMovedEditTextView;
    private FrmMainController mFrmMainController;
    private boolean mCreateNewScene = false;
    private boolean mShowAnnotationBeforeNote = false;

    /**
     * Handles one command code. Several cases fall through on purpose, and some paths in 1007
     * return early, which skips the forwarding at the end.
     */
    @Override
    public void handleReceive(final int cmd, String event, Command command) {
        boolean isNote;
        switch (cmd) {
            case 1009:
                final int id = ((RequestCommand) command).getSourceId();

                LogUtils.d("SCENE_REQEUST_GET_THUBM_PIC currentMusicId=" + MainManager.getInstance().getMusicStateManager().getCurId() + " SourceId=" + id);
                // Thumbnails arrive for every music item, so the header cover is refreshed only
                // for the one currently playing.
                if (id == MainManager.getInstance().getMusicStateManager().getCurId()) {
                    mFrmHeaderToolbar.setMusicCover(MainManager.getInstance().getMusicStateManager().getCurId());
                }
                break;
            case 1014:
                List<ResourceProtocol.MusicInfo> musicList = MainManager.getInstance().getResourceManager().getMusicList();
                // A null music list sends no thumbnail requests.
                if (musicList != null) {
                    for (ResourceProtocol.MusicInfo info : musicList) {
                        MainManager.getInstance().requestPicThumb(info.id, 0, false, this);
                    }
                }
                break;
            case 1007:
                MainManager.getInstance().getSrtManger().start(mDecodeListener);
                MainManager.getInstance().getSrtManger().startThumb();
                if (!MainManager.getInstance().getSceneManager().isEditing() && !MainManager.getInstance().getSceneManager().isNoteEditing()) {
                    updateNoteScene();
                    updateCameraLayer();
                    updateVideoLayer();
                    updateHeaderBar();
                    AnnotationProtocol.AnnotationStatus annotationStatus = MainManager.getInstance().getSceneManager().getCurrentAnnotationStatus();
                    // restore the board view when the device is in a board mode outside a note scene
                    if ((annotationStatus.boardMode == 0 || annotationStatus.boardMode == 1)
                            && MainManager.getInstance().getSceneManager().getCurrentScene() != null
                            && MainManager.getInstance().getSceneManager().getCurrentScene().getType() != 4) {
                        mFrmWBControlView.show();
                        mFrmWBControlView.setBoardMode(annotationStatus.boardMode);
                        adaptBoardColor(annotationStatus.boardMode);
                        mFrmBottomToolbar.selectBoard();
                    }
                    mFrmLayoutPopupView.getVolumeController().updateData();
                    if (mFrmSourceControlBar != null) {
                        mFrmSourceControlBar.updateData();
                    }
                    // An editor left open locally is closed without saving when the device reports
                    // that it is not editing.
                    if (mFrmSceneEditView.isVisible()) {
                        mFrmSceneEditView.cancelEditor(false);
                    }
                }
                if (!VersionControl.getInstance().isAlreadyAlert()) {
                    String fVersion = MainManager.getInstance().getSceneManager().getFirmwareVersion();
                    Logger.d("FrmMainView", "debug_ver", "fVersion:" + fVersion);
                    if (!TextUtils.isEmpty(fVersion)) {
                        String appVersion = AppUtils.getAppVersionName();
                        Logger.d("FrmMainView", "debug_ver", "appVersion:" + appVersion);
                        // This is a return, not a break. It leaves handleReceive entirely, so for
                        // this event neither requestEditingScene below nor the dispatch to the
                        // child views at the end runs. The same applies at the next return.
                        if (TextUtils.isEmpty(appVersion)) return;
                        String[] fVersionSplit = fVersion.split("\\.");
                        String[] appVersionSplit = appVersion.split("\\.");
                        if (fVersionSplit.length != 3 || appVersionSplit.length != 3) return;
                        if (VersionUtil.v1LowerV2(fVersion, "2.5.4")) {
                            mFrmBottomToolbar.setmSupportArrowpenAndFlashlight(false);
                            // This break skips the rest of case 1007, including
                            // requestEditingScene, but the child-view dispatch after the switch
                            // still runs. The alert flag stays unset, so firmware below 2.5.4 is
                            // checked again on every 1007.
                            break;
                        }
                        LogUtils.d(" AppVersion=" + appVersionSplit[0] + appVersionSplit[1] + appVersionSplit[2] + "suitableFirmwareVersion=" + fVersionSplit[0] + fVersionSplit[1] + fVersionSplit[2]);
                        // Only the major and minor parts are compared, and the patch part is
                        // ignored. App 3.1.0 against firmware 3.1.7 shows nothing. App 3.2.0
                        // against 3.1.7 shows the default dialog. App 2.9.0 against 3.0.0 shows
                        // the low-version message. When major and minor match, the flag is not set
                        // and the check repeats on the next 1007.
                        try {
                            if (Integer.parseInt(appVersionSplit[0]) > Integer.parseInt(fVersionSplit[0])) {   //更新为高版本的App
                                new FrmVersionWarningDialog(mActivity).show();
                                VersionControl.getInstance().setAlreadyAlert(true);
                            } else if (Integer.parseInt(appVersionSplit[0]) < Integer.parseInt(fVersionSplit[0])) { //更新为低版本的App
                                FrmVersionWarningDialog frmVersionWarningDialog = new FrmVersionWarningDialog(mActivity);
                                frmVersionWarningDialog.subscribe(mActivity.getString(R.string.warning_app_low_version));
                                frmVersionWarningDialog.show();
                                VersionControl.getInstance().setAlreadyAlert(true);
                            } else {
                                //主版本一致的话，取小版本号判断
                                if (Integer.parseInt(appVersionSplit[1]) > Integer.parseInt(fVersionSplit[1])) {  //更新为高版本的App
                                    new FrmVersionWarningDialog(mActivity).show();
                                    VersionControl.getInstance().setAlreadyAlert(true);
                                } else if (Integer.parseInt(appVersionSplit[1]) < Integer.parseInt(fVersionSplit[1])) {  //更新为低版本的App
                                    FrmVersionWarningDialog frmVersionWarningDialog = new FrmVersionWarningDialog(mActivity);
                                    frmVersionWarningDialog.subscribe(mActivity.getString(R.string.warning_app_low_version));
                                    frmVersionWarningDialog.show();
                                    VersionControl.getInstance().setAlreadyAlert(true);
                                }
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // An empty firmware version still shows the default warning, once.
                        new FrmVersionWarningDialog(mActivity).show();
                        VersionControl.getInstance().setAlreadyAlert(true);
                    }
                }
                //请求编辑状态信息
                LogUtils.d("CMD_REQUEST_GET_DEVICE_STATUS 1111 isEditing=" + MainManager.getInstance().getSceneManager().isEditing() + " isNoteEditing" + MainManager.getInstance().getSceneManager().isNoteEditing() + " shapeType" + MainManager.getInstance().getSceneManager().getCurrentAnnotationStatus().shapeType);
                MainManager.getInstance().requestEditingScene(this);
                break;
            case 31000:
                Log.d("FrmMainView", "CMD_HID_REQUEST_ACTION response:" + event);
                break;
            case 10001:
                LogUtils.d("cancelEditMode CMD_SCENE_REQUEST_EXIT_SCENE_EDIT isVisible=" + mFrmSceneEditView.isVisible());
            // No break above: a 10001 response logs and then falls through to run the same header,
            // camera and note refresh as 30002.
            case 30002:
                updateHeaderBar();
                updateCameraLayer();
                updateNoteScene();
                break;
            case 10002:
                Logger.d("FrmMainView", "handleReceive CMD_SCENE_REQUEST_GET_EDIT_SCENE ");
                updateNoteScene();
                updateCameraLayer();
                updateVideoLayer();
                updateHeaderBar();
                String operatorClientId = ObserverManager.getInstance().getObserverStatus().operatorClientId;
                // Editing state is restored only when no other client holds the operator slot (the
                // id is empty or our own) and the current role is not 1.
                if ((TextUtils.isEmpty(operatorClientId) || StringUtils.equals(operatorClientId, Common.getUniqueId())) && ObserverManager.getInstance().getCurrentRole() != 1) {
                    if (MainManager.getInstance().getSceneManager().isEditing()) {
                        selectSceneTab();
                        // If the scene being edited has no stored entry, it is a new scene that
                        // has not been saved yet.
                        boolean needCreateNewScene = MainManager.getInstance().getSceneManager().getScene(MainManager.getInstance().getSceneManager().getCurrentSceneId()) == null;
                        boolean isCropping = MainManager.getInstance().getSceneManager().isCropping();
                        // The cropped layer is selected before convertSceneEditor so the editor
                        // opens on it.
                        if (isCropping) {
                            int layerId = MainManager.getInstance().getSceneManager().getCroppingLayerId();
                            SceneProtocol.LayerInfo currentLayerId = MainManager.getInstance().getSceneManager().getLayerInCurrent(layerId);
                            SelectedLayerHelper.getInstance().setSelectedLayer(currentLayerId);
                            SelectedLayerHelper.getInstance().setLayerId(layerId);
                        }
                        if (needCreateNewScene) {
                            convertSceneEditor(true, isCropping, true);
                        } else {
                            convertSceneEditor(false, isCropping, true);
                        }
                    } else {
                        MainManager.getInstance().getSceneManager().isNoteEditing();
                    }
                } else {
                    Logger.d("FrmMainView", "CMD_SCENE_REQUEST_GET_EDIT_SCENE operator has login.");
                }
                break;
            case 10000:
                SceneProtocol.ResponseHeader response = GsonUtils.fromJson(event, SceneProtocol.ResponseHeader.class);
                if (MainManager.getInstance().getSceneManager().getEditScene() != null && response.isSuccess()) {
                    // mCreateNewScene is consumed once: it is cleared after the first successful
                    // response opens the editor in create mode.
                    if (mCreateNewScene) {
                        convertSceneEditor(true, false, false);
                        mCreateNewScene = false;
                    } else {
                        convertSceneEditor(false, false, false);
                    }
                } else {
                    MainViewHelper.showTextToast(mActivity, R.string.scene_already_delete);
                    MainManager.getInstance().requestDeviceStatus(this);
                }
                break;
            case 1003:
                updateHeaderBar();
                if (mFrmPreviewNoteView != null && mFrmPreviewNoteView.isVisible()) {
                    mFrmPreviewNoteView.update();
                }
                boolean isQuickCreateScene = MainManager.getInstance().getSceneManager().isQuickCreateScene();
                LogUtils.d(" CMD_SCENE_REQUEST_GET_SCENE_LIST isQuickCreateScene=" + isQuickCreateScene);
                // The source control bar is refreshed from the scene list only after a quick scene
                // creation.
                if (isQuickCreateScene) {
                    if (mFrmSourceControlBar != null) {
                        mFrmSourceControlBar.updateData();
                    }
                }
                break;
            case 10005:
                SceneProtocol.SceneInfo oldScene = MainManager.getInstance().getSceneManager().getCurrentScene();
                if (oldScene == null) {
                    break;
                }
                isNote = oldScene.getType() == 4;
                MainManager.getInstance().getSceneManager().handlerNotifySceneChanged(event);
                int currentSceneId = MainManager.getInstance().getSceneManager().getCurrentSceneId();
                SceneProtocol.SceneInfo newScene = MainManager.getInstance().getSceneManager().getCurrentScene();
                Log.d("add_convert", "CMD_SCENE_NOTIFY_CURRENT_CHANGED prev sceneId=" + oldScene.getId() + " isNote=" + isNote + " sceneId=" + currentSceneId + " scene=" + newScene);

                // Leaving a note scene means the new id is below 100 or the new scene's type is
                // not 4. The annotation toolbar is then returned to the state saved in
                // mShowAnnotationBeforeNote when the note scene was entered.
                if (isNote && (currentSceneId < 100 || newScene.getType() != 4)) {
                    if (!mShowAnnotationBeforeNote && mFrmBottomToolbar.inAnnotationMode() && !isFullScreen()) {
                        mFrmBottomToolbar.dismissToolbar();
                    } else if (mShowAnnotationBeforeNote && !mFrmBottomToolbar.inAnnotationMode()) {
                        mFrmBottomToolbar.showToolbar();
                    }
                } else if (!isNote && newScene != null && newScene.getType() == 4) {
                    mShowAnnotationBeforeNote = mFrmBottomToolbar.inAnnotationMode();
                    mFrmBottomToolbar.showToolbar();
                }
                // Local annotation primitives belong to the scene that was current and are cleared
                // on every change.
                MainManager.getInstance().getAnnotationManager().clearLocalPrimitives();
                //切换场景后如果黑屏的话自动恢复
                if (MainManager.getInstance().getSceneManager().isFTBEnable()) {
                    MainManager.getInstance().requestFTB(0, this);
                }

            // No break above: a 10005 notification falls through into this case, so every
            // current-scene change also gets the full switch-scene refresh below (unfreeze, layer
            // updates, board reset, PTZ, toast cancel).
            case 1004:
                Log.d("add_convert_", "debug_video_ctrl CMD_SCENE_REQUEST_SWITCH_SCENE==" + cmd);
                MainManager.getInstance().getSceneManager().setFrozen(false);

                updateHeaderBar();

                updateCameraLayer();
                updateVideoLayer();
                updateNoteScene();
                mFrmLayoutPopupView.getVolumeController().updateData();
                mFrmMainController.resetEverTempEdit();
                // A switch drops any open whiteboard back to mode 2 and tells the device before
                // hiding the view.
                if (mFrmWBControlView.isVisible()) {
                    adaptBoardColor(2);
                    MainManager.getInstance().notifyBoardMode(2);
                    mFrmWBControlView.hidden();
                    mFrmBottomToolbar.cancelBoard();
                }
                updatePtz();

                if (mFrmMovedEditTextView.isVisible()) {
                    mFrmMovedEditTextView.hidden();
                }
                if (mFrmSourceControlBar != null) {
                    mFrmSourceControlBar.updateData();
                }
                ToastUtils.cancel();
                break;
            case 10006:
                updateHeaderBar();
                updateNoteScene();
                SceneProtocol.ResponseHeader headerGet = GsonUtils.fromJson(event, SceneProtocol.ResponseHeader.class);
                // Result 39 is a mismatch. A bundle value of 4 selects mismatch string 3, and any
                // other value selects 1.
                if (headerGet.result == 39) {
                    int value = command.getBundleValue();
                    MainViewHelper.showTextToast(this.mActivity, MainViewHelper.getSuitableMismatchStr(value == 4 ? 3 : 1));
                } else if (headerGet.result == 48) {
                    MainViewHelper.showTextToast(this.mActivity, R.string.info_changed);
                }
                break;
            case 20000:
                SceneProtocol.ResponseHeader header5 = GsonUtils.fromJson(event, SceneProtocol.ResponseHeader.class);

                // Bundle value 6 marks a music import. On success the imported item goes to the
                // music preview popup, and a null item is still reported as a failure.
                if (command.hasKey(SceneProtocol.getSuitableBundleKey(cmd)) && command.getBundleValue() == 6) {
                    if (header5 != null && !header5.isSuccess()) {
                        int errorType = header5.result;
                        // Error results 7, 9, 11 and 29 have their own messages. Any other failure
                        // shows the generic import-failed text.
                        if (errorType == 7 || errorType == 9 || errorType == 11 || errorType == 29) {
                            MainViewHelper.showTextToast(this.mActivity, MainViewHelper.getSuitableRecordError(header5.result));
                        } else {
                            MainViewHelper.showTextToast(this.mActivity, mActivity.getString(R.string.import_failed));
                        }
                    } else {
                        // 这里将这个数据上传到音乐界面的
                        ResourceProtocol.MusicInfo musicInfo = MainManager.getInstance().getResourceManager().getImportMusic();
                        if (musicInfo != null) {
                            mFrmMusicPreviewPopup.addMusicSource(musicInfo);
                        } else {
                            MainViewHelper.showTextToast(this.mActivity, R.string.import_failed);
                        }
                    }
                } else {
                    if (header5 != null && !header5.isSuccess()) {
                        int errorType = header5.result;
                        if (errorType == 7 || errorType == 9 || errorType == 11 || errorType == 29) {
                            MainViewHelper.showTextToast(this.mActivity, MainViewHelper.getSuitableRecordError(header5.result));
                        } else {
                            MainViewHelper.showTextToast(this.mActivity, mActivity.getString(R.string.import_failed));
                        }
                    }
                }
                // Bundle value 13 with a success result marks the PDF source as imported.
                if (header5 != null && header5.isSuccess() && command.getBundleValue() == 13) {
                    MainManager.getInstance().getSceneManager().getPdfSourceManager().setImportedSource(true);
                }
                break;
            case 20005:
                SceneProtocol.ResponseHeader header6 = GsonUtils.fromJson(event, SceneProtocol.ResponseHeader.class);
                if (!header6.isSuccess()) {
                    // Status 9 shows the decoding-error toast, and the result-based toast below
                    // still follows it.
                    if (header6.status == 9) {
                        MainViewHelper.showTextToast(this.mActivity, mActivity.getString(R.string.import_failed_decoding_error));
                    }
                    int errorType = header6.result;
                    if (errorType == 5 || errorType == 7 || errorType == 9 || errorType == 11 || errorType == 29) {
                        MainViewHelper.showTextToast(this.mActivity, MainViewHelper.getSuitableRecordError(header6.result));
                    } else {
                        MainViewHelper.showTextToast(this.mActivity, mActivity.getString(R.string.import_failed));
                    }

                }
                break;
            case 30005:
                SceneProtocol.ResponseHeader header2 = GsonUtils.fromJson(event, SceneProtocol.ResponseHeader.class);
                if (header2.isSuccess()) {
                    //导入成功 刷新用户图片列表
                    MainManager.getInstance().requestGetNoteBgResources(this);
                } else {
                    if (header2.status == 9) {
                        MainViewHelper.showTextToast(this.mActivity, mActivity.getString(R.string.import_failed_decoding_error));
                    }
                    int errorType = header2.result;
                    // Unlike the 20000 path, result 5 also gets its own message here.
                    if (errorType == 5 || errorType == 7 || errorType == 9 || errorType == 11 || errorType == 29) {
                        MainViewHelper.showTextToast(this.mActivity, MainViewHelper.getSuitableRecordError(header2.result));
                    } else {
                        MainViewHelper.showTextToast(this.mActivity, mActivity.getString(R.string.import_failed));
                    }
                }
                break;
            case 30007:
                updateHeaderBar();
                break;
            case 40002:
                SceneProtocol.ResponseHeader header4 = GsonUtils.fromJson(event, SceneProtocol.ResponseHeader.class);
                if (header4 != null && !header4.isSuccess()) {
                    MainViewHelper.showTextToast(this.mActivity, MainViewHelper.getSuitableRecordError(header4.result));
                }
                break;
            case 60004:
                try {
                    JSONObject jsonObject = new JSONObject(event);
                    int mode = jsonObject.getInt("inputMode");
                    // Input mode 1 always hides remote input. Other modes are shown only to the
                    // operator.
                    if (mode == 1) {
                        hiddenRemoteInput();
                    } else if (ObserverManager.getInstance().isOperator()) {
                        showRemoteInput(mode);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 50004:
                handleSwitchShow();
                break;
            case 50002:
                header2 = GsonUtils.fromJson(event, SceneProtocol.ResponseHeader.class);
                if (header2.result == 39) {
                    MainViewHelper.showTextToast(this.mActivity, MainViewHelper.getSuitableMismatchStr(2));
                } else if (header2.result == 48) {
                    MainViewHelper.showTextToast(this.mActivity, R.string.info_changed);
                }
                break;
            case 50000:
                updateHeaderBar();
                //刷新Show列表
                if (mFrmSelectShowPopup != null) {
                    mFrmSelectShowPopup.updateData();
                }
                ShowManager showManager = MainManager.getInstance().getShowManager();
                // For a newly added show, annotation mode is cancelled between the two switch
                // requests.
                if (showManager.isAddShow()) {
                    MainManager.getInstance().getCommandManager().requestSwitchShow(showManager.getCurrentShowId(), showManager, this);
                    cancelAnnotationMode();
                    MainManager.getInstance().requestSwitchShow(showManager.getCurrentShowId(), this);
                }
                break;
            case 50001:
                MainManager.getInstance().requestShowList(this);
                break;
            case 60000:
                boolean observerSettingChanged;

                SceneProtocol.NotifyPasswordChanged pwCmd = GsonUtils.fromJson(event, SceneProtocol.NotifyPasswordChanged.class);
                try {
                    JSONObject jsonObject = new JSONObject(event);
                    if (!jsonObject.has("pairingMode")) {
                        // A missing pairingMode is marked -1 so the branch below falls through to
                        // the needPassword handling instead of the pairing-mode handling.
                        pwCmd.pairingMode = -1;
                    }
                    observerSettingChanged = jsonObject.optBoolean("observerSettingChanged", false);
                } catch (JSONException e) {
                    // Malformed JSON is rethrown unchecked, so it propagates out of handleReceive.
                    throw new RuntimeException(e);
                }

                // A change to the observer settings logs out only clients that are not the
                // operator. The operator stays connected and gets no toast.
                if (observerSettingChanged) {
                    if (!ObserverManager.getInstance().isOperator()) {
                        MainViewHelper.showTextToast(mActivity, R.string.observer_settings_changed);
                        closeVisible();
                        logout();
                    }
                } else {
                    if (pwCmd != null) {
                        if (pwCmd.pairingMode != -1) {
                            // A non-zero pairing mode always ends the session after the toast.
                            // Zero keeps the connection and saves the new login mode.
                            if (pwCmd.pairingMode != 0) {
                                //跳转连接页面，断开连接
                                SharedPreferencesUtils.setLastConnectService(mActivity, "");
                                if (pwCmd.pairingMode == 1) {
                                    if (pwCmd.passwordChanged == 1) {
                                        MainViewHelper.showTextToast(mActivity, R.string.password_been_changed);
                                    } else {
                                        MainViewHelper.showTextToast(mActivity, R.string.password_enable);
                                    }
                                } else if (pwCmd.pairingMode == 2) {
                                    if (pwCmd.pairingModeChanged == 1) {
                                        MainViewHelper.showTextToast(mActivity, R.string.pairing_mode_enable);
                                    } else {
                                        MainViewHelper.showTextToast(mActivity, R.string.pairing_mode_changed);
                                    }
                                }
                                closeVisible();
                                logout();
                            } else {
                                MainManager.getInstance().getDeviceControlManager().resetLoginMode(pwCmd.pairingMode);
                                MainManager.getInstance().getDeviceControlManager().saveConnection(mActivity);
                            }
                        } else if (pwCmd.needPassword == 1) {
                            if (pwCmd.passwordChanged == 1) {
                                SharedPreferencesUtils.setLastConnectService(mActivity, "");
                                mFrmLayoutPopupView.popAll();
                                MainViewHelper.showTextToast(mActivity, R.string.password_been_changed);
                            } else {
                                MainViewHelper.showTextToast(mActivity, R.string.password_enable);
                            }
                            closeVisible();
                            logout();
                        } else {
                            MainManager.getInstance().getDeviceControlManager().disusePassword();
                            MainManager.getInstance().getDeviceControlManager().saveConnection(mActivity);
                        }
                    }

                }
                break;
            case 4:
                updateHeaderBar();
                break;
            default:
                break;
        }

        // Every event is forwarded to the child views after this class's own handling. The side
        // toolbar is skipped while the scene editor is visible, and the PDF preview gets events
        // only while it is visible.
        mFrmHeaderToolbar.handleReceive(cmd, event, command);
        mFrmBottomToolbar.handleReceive(cmd, event, command);
        if (!mFrmSceneEditView.isVisible()) {
            mFrmSideToolbar.handleReceive(cmd, event, command);
        }
        if (mFrmSelectShowPopup != null) {
            mFrmSelectShowPopup.handleReceive(cmd, event, command);
        }
        if (mFrmPreviewPdfView != null && mFrmPreviewPdfView.isVisible()) {
            mFrmPreviewPdfView.handleReceive(cmd, event, command);
        }
        mFrmSourceControlBar.handleReceive(cmd, event, command);
        mVideoControlManager.handleReceive(cmd, event, command);
        mFrmPainterSettingPopup.handleReceive(cmd, event, command);
        mAnnotationSettingPopup.handleReceive(cmd, event, command);
        mFrmNoteShortcut.handleReceive(cmd, event, command);
        if (mFrmNoteBgSelectorView != null)
            mFrmNoteBgSelectorView.handleReceive(cmd, event, command);
        mFrmSceneEditView.handleReceive(cmd, event, command);
        mFrmLayoutPopupView.handleReceive(cmd, event, command);
        mPreviewManager.handleReceive(cmd, event, command);

    }

}
