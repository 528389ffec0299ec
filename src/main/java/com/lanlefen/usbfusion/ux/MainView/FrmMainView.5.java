package com.lanlefen.usbfusion.ux.MainView;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.LogUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.common.Common;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.controller.ObserverManager;
import com.lanlefen.usbfusion.controller.PtzController;
import com.lanlefen.usbfusion.interfaces.CaptureScreenCallback;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.EditorMessage;
import com.lanlefen.usbfusion.model.EventMessage;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.observer.Dispatcher;
import com.lanlefen.usbfusion.utils.ArrayUtils;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.Logger;
import com.lanlefen.usbfusion.ux.Controller.FrmMainController;
import com.lanlefen.usbfusion.ux.Controller.MainViewHelper;
import com.lanlefen.usbfusion.ux.Controller.SceneInfoHelper;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmMovedEditTextView;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmTextInputView;
import com.lanlefen.usbfusion.ux.MainView.Dialog.FrmMoreMenuDialog;
import com.lanlefen.usbfusion.ux.MainView.Dialog.FrmPreviewSelectDialog;
import com.lanlefen.usbfusion.ux.MainView.Dialog.FrmRecordAlertDialog;
import com.lanlefen.usbfusion.ux.MainView.Help.FrmWebHelpDocView;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmLayoutPopupView;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmPainterSettingPopup;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmSelectShowPopup;
import com.lanlefen.usbfusion.ux.Settings.FrmSettingMainView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Main screen: routes header, menu, popup and record events to the toolbars and MainManager, and
 * reacts to EventBus messages on the main thread.
 */
public class FrmMainView extends FrameHelper.AbsFrameEx implements Receiver, Handler.Callback, Dispatcher.Observer {

    private FrmHeaderToolbar mFrmHeaderToolbar;
    private FrmSideToolbar mFrmSideToolbar;
    private FrmPainterSettingPopup mFrmPainterSettingPopup;
    private FrmTextInputView mFrmTextInputView;
    private FrmMovedEditTextView mFrmMovedEditTextView;
    private FrmLayoutPopupView mFrmLayoutPopupView;
    private FrmBottomToolbar mFrmBottomToolbar;
    private Handler mHandler = new Handler(this);
    private FrmMoreMenuDialog mFrmMoreMenuDialog;
    private FrmPreviewSelectDialog previewSelectDialog;
    private FrmMainController mFrmMainController;
    private FrmSelectShowPopup mFrmSelectShowPopup;
    private FrmRecordAlertDialog mRecordAlertDialog;
    private Bitmap mRecordStartBitmap;
    private boolean mShowAnnotationBeforeNote = false;

    /**
     * Keeps the PTZ menu in line with the PTZ list and the current role; called again whenever the
     * role changes.
     */
    private void updatePtz() {
        // The PTZ menu is shown only when there are PTZ entries and the current role is 2; every
        // other case hides it.
        if (!ArrayUtils.isEmpty(PtzController.getInstance().queryRealTimePTZControlInfoList())) {
            // role 2 is the operator
            if (ObserverManager.getInstance().getCurrentRole() == 2) {
                showPtzMenu();
                updatePtzMenu(false);
            } else {
                hidePtzMenu();
            }
        } else {
            hidePtzMenu();
        }
    }

    /**
     * Resets state shared by the previous show: annotations, background music data, header and
     * side toolbar, then lets music and OSD state follow the new show.
     */
    private void handleSwitchShow() {
        MainManager.getInstance().getAnnotationManager().clearPrimitives();
        mFrmLayoutPopupView.clearBgmData();
        updateHeaderBar();
        mFrmSideToolbar.switchDataType(false);
        // Restores the bottom toolbar to the annotation state saved in selectNoteTab, either
        // closing or reopening it, so annotation mode does not leak between tabs.
        if (!mShowAnnotationBeforeNote && mFrmBottomToolbar.inAnnotationMode()) {
            mFrmBottomToolbar.dismissToolbar();
        } else if (mShowAnnotationBeforeNote && !mFrmBottomToolbar.inAnnotationMode()) {
            mFrmBottomToolbar.showToolbar();
        }
        MainManager.getInstance().getMusicStateManager().handleSwitchShow();
        MainManager.getInstance().getSceneManager().getOSDManager().notifyOsdListChanged();
    }

    //handle divider drag event
    private void handleDraggerEvent(int position) {
        // Removing the pending message first means only one message 2 is ever queued, so every
        // drag restarts the 2000 ms timer and it fires only 2 s after the last drag.
        mHandler.removeMessages(2);
        mHandler.sendEmptyMessageDelayed(2, 2000);
        mFrmMainController.mEverTempEdit = true;
        EventBus.getDefault().post(new EditorMessage.TempMoveDividerEvent(true, position));
    }

    public void handlePopupEvent(int eventID, Object data) {
        switch (eventID) {
            case 8:
                showMusicListPopup();
                break;
            case 10001:
                mFrmHeaderToolbar.setSelected(8, false);
                break;
            case 10002:
                mFrmHeaderToolbar.setSelected(9, false);
                break;

            case 1:
                ((Integer) data).intValue();
                break;
        }
    }

    public void handleHeaderBarEvent(int toolID, View view) {
        mFrmSideToolbar.onDrawIn();
        // Any header tool first closes the note background selector so it does not stay over the
        // new view.
        if (getNoteBgSelector().hasParent()) {
            getNoteBgSelector().removeFromParent();
        }
        Logger.d("FrmMainView", "handleHeaderBarEvent eventType " + toolID);
        switch (toolID) {
            case 0:
                mFrmLayoutPopupView.popAll();
                // Tapping the tab that is already selected leaves full screen and deselects it
                // instead of switching again.
                if (mFrmHeaderToolbar.isSelected(0)) {
                    convertFullScreen(false);
                    mFrmHeaderToolbar.setSelected(0, false);
                } else {
                    selectSceneTab();
                }
                break;
            case 1:
                if (mFrmHeaderToolbar.isSelected(1)) {
                    convertFullScreen(false);
                    mFrmHeaderToolbar.setSelected(1, false);
                } else {
                    selectNoteTab();
                }
                break;
            case 4:
                go2Gallery();
                break;
            case 2:
                FrmMoreMenuDialog dialog = mFrmMoreMenuDialog;
                mFrmHeaderToolbar.setSelected(2, true);
                // Listeners are set again on each open, so the dismiss callback always clears the
                // selection of item 2.
                dialog.onDismiss(dialog1 -> mFrmHeaderToolbar.setSelected(2, false));
                dialog.setOnItemClick((int which, View view1) ->{
                    switch (which) {
                    case 0:
                        mFrmSelectShowPopup.addToParent(mView);
                        mFrmSelectShowPopup.onItemEvent((int showEventID, int showID) -> {
                            switch (showEventID) {
                                case 3:
                                    updateHeaderBar();
                                    break;
                                case 1:
                                    Logger.d("FrmMainView", "EVENT_SHOW_SWITCH Show");
                                    cancelAnnotationMode();
                                    MainManager.getInstance().requestSwitchShow(showID, this);
                                    break;
                                case 4:
                                    MainManager.getInstance().requestRemoveShow(showID, FrmMainView.this);
                                    updateHeaderBar();
                                    break;
                                case 2:
                                    // At most 50 shows; at 50 or more a toast is shown instead of
                                    // the create dialog.
                                    if (MainManager.getInstance().getShowManager().getShowList().size() >= 50) {
                                        String string = mActivity.getString(R.string.too_much_show);
                                        MainViewHelper.showTextToast(mActivity, string);
                                    } else {
                                        getCreateShowDialog().text(MainViewHelper.obtainCreateShowName()).show();
                                    }
                                    break;
                            }
                        });
                        break;
                    case 1:
                        boolean isFTBEnable = MainManager.getInstance().getSceneManager().isFTBEnable();
                        Logger.d("FrmMainView", "MENU_ITEM_FTB ftbEnable " + isFTBEnable);
                        // Toggle: when fade-to-black is on, send 0 to turn it off, otherwise send
                        // 1.
                        int ftbValue = isFTBEnable ? 0 : 1;
                        MainManager.getInstance().requestFTB(ftbValue, FrmMainView.this);
                        EventBus.getDefault().post(new EventMessage.HidUpdateMessage());

                        break;
                    case 7:
                        MainManager.getInstance().getCommandManager().requestScreenShot(FrmMainView.this);
                        break;
                    case 3:
                        if (mFrmLayoutPopupView != null) {
                            mFrmLayoutPopupView.popupOSDPreviewer();
                        }
                        break;
                    case 2:
                        previewSelectDialog = new FrmPreviewSelectDialog(mActivity);
                        previewSelectDialog.show();


                        break;
                    case 8:
                        go2Gallery();
                        break;
                    case 9:
                        go2Settings();
                        break;
                    case 6:
                        if (!MainManager.getInstance().getSceneManager().isRecording()) {
                            startRecord();
                        } else {
                            handlerStopRecord(true);
                        }
                        break;
                    case 4:
                        mFrmLayoutPopupView.clearAnimation();
                        if (mFrmLayoutPopupView.isMusicPlayerPopup()) {
                            mFrmHeaderToolbar.setSelected(8,false);
                        }
                        if (mFrmLayoutPopupView.isVolumeControllerPopup()) {
                            mFrmLayoutPopupView.popVolumeController();
                        } else {
                            mFrmLayoutPopupView.popupVolumeController();
                        }
                        break;
                    case 5:
                        mFrmLayoutPopupView.clearAnimation();
                        if (mFrmLayoutPopupView.isVolumeControllerPopup()) {
                            mFrmHeaderToolbar.setSelected(9,false);
                        }
                        LogUtils.d("FrmHeaderToolbar.HEADER_TOOL_TYPE_BGM onClick isMusicPlayerPopup=" + mFrmLayoutPopupView.isMusicPlayerPopup());
                        if (mFrmLayoutPopupView.isMusicPlayerPopup()) {
                            mFrmLayoutPopupView.popMusicPlayer();
                        } else {
                            mFrmLayoutPopupView.popupMusicPlayer();
                        }
                        break;
                    case 10:
                        FrmWebHelpDocView webView = getHelpDocView();
                        webView.getWebView().enableLocalStorage();
                        // The help page language follows Common.isZh(): the CN URL when it returns
                        // true, the EN URL otherwise.
                        webView.loadUrl(Common.isZh()? FrmWebHelpDocView.HELP_URL_CN : FrmWebHelpDocView.HELP_URL_EN);
                        webView.show();
                        break;
                    }
                });
                dialog.show();
                break;
            case 3:
                // The selection state of item 3 decides between starting and stopping a recording.
                if (!mFrmHeaderToolbar.isSelected(3)) {
                    startRecord();
                    mFrmHeaderToolbar.setSelected(3, true);
                    mFrmHeaderToolbar.updateRecordState(true);
                } else {
                    handlerStopRecord(false);
                }
                break;
            case 1001:
                handleRecordInterrupted();
                break;
            case 5:
                MainManager.getInstance().getCommandManager().requestScreenShot();
                break;
            case 6:
                cancelAnnotationMode();
                mFrmMainController.startEditMode(false);
                break;
        }
    }

    private void selectNoteTab() {
        if (!mFrmSideToolbar.isCurrentNoteType()) {
            cancelAnnotationMode();
            int curSceneId = MainManager.getInstance().getSceneManager().getCurrentSceneId();
            // Remember the scene being left so selectSceneTab can return to it.
            MainManager.getInstance().getSceneManager().setLastSceneId(curSceneId);
            List<SceneProtocol.SceneInfo> sceneNoteList = MainManager.getInstance().getSceneManager().getNoteSceneList();
            int lastNoteId = MainManager.getInstance().getSceneManager().getLastNoteId();
            SceneProtocol.SceneInfo scene = null;
            if (!ArrayUtils.isEmpty(sceneNoteList)) {
                for (SceneProtocol.SceneInfo info : sceneNoteList) {
                    if (info.getId() == lastNoteId) {
                        scene = info;
                        break;
                    }
                }
            }
            // The last note may have been removed; fall back to the first note, and only if the
            // list is empty ask for a new one.
            if (scene == null && ArrayUtils.size(sceneNoteList) > 0) {
                scene = sceneNoteList.get(0);
            }
            mFrmSideToolbar.switchDataType(true);
            if (scene != null) {
                mFrmSideToolbar.scrollToScene(scene.getId());
                MainManager.getInstance().requestSwitchScene(scene, this);
            } else {
                // no note scene yet: request a new one
                MainManager.getInstance().requestAddNote(1001, false, this);
            }
            MainManager.getInstance().getAnnotationManager().clearLocalPrimitives();
        }

        // Fade-to-black is always turned off (value 0) when entering the note tab.
        if (MainManager.getInstance().getSceneManager().isFTBEnable()) {
            MainManager.getInstance().requestFTB(0, this);
        }
        cancelFullScreen(true);
        // Saved every time the note tab is chosen; selectSceneTab and handleSwitchShow compare
        // against it to restore the bottom toolbar on the way out.
        mShowAnnotationBeforeNote = mFrmBottomToolbar.inAnnotationMode();
        mFrmBottomToolbar.showToolbarAfterNotify();
        mFrmHeaderToolbar.setSelected(1, true);
        mFrmHeaderToolbar.setSelected(0, false);
    }

    private void selectSceneTab() {
        if (mFrmSideToolbar.isCurrentNoteType()) {
            SceneProtocol.SceneInfo curScene = MainManager.getInstance().getSceneManager().getCurrentScene();
            // type 4 is a note scene
            if (curScene != null && curScene.getType() == 4) {
                // Store the note being left so the next selectNoteTab reopens it.
                int noteId = curScene.getId();
                Logger.d("FrmMainView", "debug_switch_scene_note setLastNoteId noteId " + noteId);
                MainManager.getInstance().getSceneManager().setLastNoteId(noteId);
            }
            SceneProtocol.SceneInfo scene = MainManager.getInstance().getSceneManager().getScene(
                    MainManager.getInstance().getSceneManager().getLastSceneId());
            // The remembered scene can be gone: use the first scene, or if there are none, a
            // default scene forced to id 0.
            if (scene == null) {
                Logger.d("FrmMainView", "debug_switch_scene_note scene is null.");
                if (!ArrayUtils.isEmpty(MainManager.getInstance().getSceneManager().getSceneList())) {
                    scene = (SceneProtocol.SceneInfo) MainManager.getInstance().getSceneManager().getSceneList().get(0);
                } else {
                    scene = SceneInfoHelper.getDefaultScene();
                    scene.setId(0);
                }
            }
            MainManager.getInstance().requestSwitchScene(scene, this);

            // Annotations from the note are cleared after the switch is requested, and
            // fade-to-black is turned off as on the note tab.
            MainManager.getInstance().getAnnotationManager().clearPrimitives();
            if (MainManager.getInstance().getSceneManager().isFTBEnable()) {
                MainManager.getInstance().requestFTB(0, this);
            }
            mFrmSideToolbar.switchDataType(false);
            mFrmSideToolbar.scrollToScene(scene.getId());
        }
        cancelFullScreen(true);
        mFrmHeaderToolbar.setSelected(0, true);
        mFrmHeaderToolbar.setSelected(1, false);
        if (!mShowAnnotationBeforeNote && mFrmBottomToolbar.inAnnotationMode()) {
            mFrmBottomToolbar.dismissToolbar();
        } else if (mShowAnnotationBeforeNote && !mFrmBottomToolbar.inAnnotationMode()) {
            mFrmBottomToolbar.showToolbar();
        }
    }

    public void handlerStopRecord(boolean isPopRecordAlert) {
        Runnable runnable = () -> {
            MainManager.getInstance().requestStopRecord(new Receiver() {
                @Override
                public void handleReceive(int i, String s, Command command) {
                    SceneProtocol.ResponseHeader header = GsonUtils.fromJson(s, SceneProtocol.ResponseHeader.class);
                    if (header.isSuccess()) {
                        // The photo view needs the frame captured at record start; without a live
                        // bitmap nothing is shown.
                        if (mRecordStartBitmap != null && !mRecordStartBitmap.isRecycled()) {
                            if (isPopRecordAlert) {
                                // After 300 ms the record error flag is read again, so an error
                                // reported in that window suppresses the photo view.
                                mView.postDelayed(() -> {
                                    if (!mFrmHeaderToolbar.isRecordError()) {
                                        startTakePhotoView(mRecordStartBitmap);
                                    }
                                }, 300);
                            } else {
                                mView.postDelayed(() -> {
                                    if (!mFrmHeaderToolbar.isRecordError()) {
                                        startTakePhotoView(mRecordStartBitmap);
                                    }
                                }, 300);
                            }
                        }
                    } else {
                        // A failed stop only shows a toast; the toolbar was already switched back.
                        String errorInfo = MainViewHelper.getSuitableResultError(header.result);
                        MainViewHelper.showTextToast(mActivity, errorInfo);
                    }
                }
            });
            // These toolbar updates run right after the stop request is sent, without waiting for
            // its response.
            mFrmHeaderToolbar.removeRightSectionItem(3);
            mFrmHeaderToolbar.setSelected(3, false);
            mFrmHeaderToolbar.addRightSectionItem(4);
            mFrmHeaderToolbar.updateAlbumThumb();
            mFrmHeaderToolbar.updateRecordState(false);
        };
        // In record state 2 the stop is only sent when the user confirms on the alert's right
        // button; otherwise it runs at once.
        if (MainManager.getInstance().getSceneManager().getRecordStatus().recordState == 2) {
            mRecordAlertDialog = new FrmRecordAlertDialog(mActivity);
            mRecordAlertDialog.setState(MainManager.getInstance().getSceneManager().getRecordStatus())
                    .onRight(runnable)
                    .show();
        } else {
            runnable.run();
        }
    }

    /**
     * Same toolbar reset as a manual stop, but no stop request is sent.
     */
    private void handleStopScheduledRecord() {
        if (mRecordStartBitmap != null && !mRecordStartBitmap.isRecycled()) {
            mView.postDelayed(() -> {
                if (!mFrmHeaderToolbar.isRecordError()) {
                    startTakePhotoView(mRecordStartBitmap);
                }
            }, 300);
        }
        mFrmHeaderToolbar.removeRightSectionItem(3);
        mFrmHeaderToolbar.setSelected(3, false);
        mFrmHeaderToolbar.addRightSectionItem(4);
        mFrmHeaderToolbar.updateAlbumThumb();
        mFrmHeaderToolbar.updateRecordState(false);
    }

    /**
     * Returns false and shows a busy toast when the device is not idle; callers must stop on
     * false.
     */
    public static boolean checkWorkingStatus(Activity activity) {
        if (!MainManager.getInstance().getSceneManager().isDeviceWorkingIdle()) {
            MainViewHelper.showTextToast(activity, activity.getString(R.string.disk_busy));
            return false;
        }
        return true;
    }

    public void startRecord() {
        if (!checkWorkingStatus(mActivity)) return;
        Runnable runnable = () ->
                MainManager.getInstance().requestStartRecord((i, s, command) -> {
                    SceneProtocol.ResponseHeader header = GsonUtils.fromJson(s, SceneProtocol.ResponseHeader.class);
                    // A response that cannot be parsed (null header) is handled as success and
                    // updates the toolbar.
                    if (header != null && !header.isSuccess()) {
                        String error = MainViewHelper.getSuitableRecordError(header.result);
                        MainViewHelper.showTextToast(mActivity, error);
                    } else {
                        updateStartRecord();
                    }
                });
        // In record state 3 the start request is sent only after the user confirms the alert.
        if (MainManager.getInstance().getSceneManager().getRecordStatus().recordState == 3) {
            mRecordAlertDialog = new FrmRecordAlertDialog(mActivity);
            mRecordAlertDialog.setState(MainManager.getInstance().getSceneManager().getRecordStatus())
                    .onRight(runnable)
                    .show();
        } else {
            runnable.run();
        }
    }

    private void updateStartRecord() {
        // Posted so the toolbar changes and capture run on the view's UI thread, whatever thread
        // the response arrives on.
        mView.post(() -> {
            // swap the album item for the record item
            mFrmHeaderToolbar.removeRightSectionItem(4);
            mFrmHeaderToolbar.addRightSectionItem(3);
            mFrmHeaderToolbar.setSelected(3, true);
            mFrmHeaderToolbar.updateRecordState(true);
            MainManager.getInstance().getOpenglMixer().captureScreen(new CaptureScreenCallback() {
                @Override
                public void onDone(Bitmap b) {
                    LogUtils.d("captureScreen onDone bitmap=" + b);
                    // The captured frame is kept as the record-start thumbnail for the photo view
                    // shown after stopping.
                    mRecordStartBitmap = Bitmap.createBitmap(b);
                }
            });
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleAlbumChangedMessage(EventMessage.AlbumChangedMessage message) {
        Logger.d("FrmMainView", "debug_album handleAlbumChangedMessage start");
        MainManager.getInstance().getOpenglMixer().captureScreen(new CaptureScreenCallback() {
            @Override
            public void onDone(Bitmap b) {
                // Posting moves startTakePhotoView onto the UI thread regardless of which thread
                // onDone runs on.
                mView.post(() -> {
                    startTakePhotoView(b);
                });
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleStartRecord(EventMessage.RecordMessage message) {
        if (message == null) {
            return;
        }
        // Only the start case is handled here; a message with isRecording false changes nothing.
        if (message.isRecording) {
            // swap the album item for the record item
            mFrmHeaderToolbar.removeRightSectionItem(4);
            mFrmHeaderToolbar.addRightSectionItem(3);
            mFrmHeaderToolbar.setSelected(3, true);
            mFrmHeaderToolbar.updateRecordState(true);

            MainManager.getInstance().getOpenglMixer().captureScreen(new CaptureScreenCallback() {
                @Override
                public void onDone(Bitmap b) {
                    mRecordStartBitmap = Bitmap.createBitmap(b);
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleLoginRoleChanged(EventMessage.LoginRoleChangedMessage message) {
        Logger.d("FrmMainView", "handleLoginRoleChanged event loginRole " + message.loginRole);
        updatePtz();
        // Role 2 gets the operator layout; any other role value is treated as a watcher.
        if (message.loginRole == 2) {
            changeToOperator();
        } else {
            changeToWatcher();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleLockedEvent(EventMessage.LockedEvent event) {
        // Only locking closes the more menu, but the header always switches to watcher and the
        // settings and help views are closed either way.
        if (event.isLocked) {
            dismissMoreMenuDialog();
        }
        mFrmHeaderToolbar.changeToWatcher();
        FrmSettingMainView settingView = getSettingMainView();
        if (settingView.isShowing()){
            settingView.dismiss();
        }
        FrmWebHelpDocView helpDocView = getHelpDocView();
        if (helpDocView.isShowing()){
            helpDocView.dismiss();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleAnnotateEnableEvent(EventMessage.AnnotateEnableEvent event) {
        boolean annotateEnabled = ObserverManager.getInstance().getObserverStatus().observerAnnotateEnable;
        Logger.d("FrmMainView", "handleAnnotateEnableEvent observerAnnotateEnable " + annotateEnabled);
        mFrmBottomToolbar.changeToWatcher();

        // When observers may no longer annotate, every open annotation input is closed: painter
        // settings, the keyboard and both text views.
        if (!annotateEnabled) {
            if (mFrmPainterSettingPopup != null && mFrmPainterSettingPopup.isVisible()) {
                mFrmPainterSettingPopup.dismiss();
            }

            if (mFrmTextInputView != null && mFrmTextInputView.isVisible()) {
                KeyboardUtils.hideSoftInput(mActivity);
                Logger.d("FrmMainView", "handleAnnotateEnableEvent mFrmMovedEditTextView hidden");
                // Hidden only while its view group is attached to a parent.
                if (mFrmTextInputView.getViewGroup().getParent() != null) {
                    mFrmTextInputView.cancelFocus();
                    mFrmTextInputView.hidden();
                }
            }

            if (mFrmMovedEditTextView.isVisible()) {
                mFrmMovedEditTextView.hidden();
            }
        }
    }

}
