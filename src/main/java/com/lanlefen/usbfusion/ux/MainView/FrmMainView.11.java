package com.lanlefen.usbfusion.ux.MainView;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.Utils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.controller.ObserverManager;
import com.lanlefen.usbfusion.core.composer.PreviewManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.EditorMessage;
import com.lanlefen.usbfusion.model.EventMessage;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.observer.Dispatcher;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.Log;
import com.lanlefen.usbfusion.utils.Logger;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.Controller.GestureHelper;
import com.lanlefen.usbfusion.ux.Controller.MainViewHelper;
import com.lanlefen.usbfusion.ux.Discovery.Component.FrmWaitConnectingView;
import com.lanlefen.usbfusion.ux.Gallery.FrmGalleryView;
import com.lanlefen.usbfusion.ux.Gallery.util.MimeType;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmMovedEditTextView;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmRemoteTextInput;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmTextInputView;
import com.lanlefen.usbfusion.ux.MainView.Component.VolumeMeterBar;
import com.lanlefen.usbfusion.ux.MainView.Dialog.FrmMoreMenuDialog;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmLayoutPopupView;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmPainterSettingPopup;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmSelectShowPopup;
import com.lanlefen.usbfusion.ux.Note.FrmNoteBgSelectorView;
import com.lanlefen.usbfusion.ux.Note.FrmPreviewNoteView;
import com.lanlefen.usbfusion.ux.Settings.FrmSettingMainView;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Main view. Handles back keys, device and scene change notifications,
 * file upload results, toolbar refreshes and reconnect messages.
 */
public class FrmMainView extends FrameHelper.AbsFrameEx implements Receiver, Handler.Callback, Dispatcher.Observer {
    private PreviewManager       mPreviewManager;
    private Handler              mHandler                    = new Handler(this);

    private FrmWaitConnectingView         waitConnectingView;

    private FrmTextInputView             mFrmTextInputView;
    private FrmMovedEditTextView         mFrmMovedEditTextView;
    private FrmMoreMenuDialog            mFrmMoreMenuDialog;
    private FrmPainterSettingPopup       mFrmPainterSettingPopup;
    private FrmNoteBgSelectorView        mFrmNoteBgSelectorView;
    private FrmPreviewNoteView mFrmPreviewNoteView;
    private FrmRemoteTextInput mRemoteTextInput;
    private FrmLayoutPopupView mFrmLayoutPopupView;
    private FrmSelectShowPopup mFrmSelectShowPopup;
    private FrmSettingMainView mFrmSettingMainView;
    private boolean              mHandleDisconnect = false;
    private FrmSideToolbar mFrmSideToolbar;
    private FrmBottomToolbar mFrmBottomToolbar;
    private FrmHeaderToolbar mFrmHeaderToolbar;

    private GestureHelper mGestureHelper;
    private VideoControlManager mVideoControlManager;
    private VolumeMeterBar mVolumeMeterBar;

    @Override
    public boolean onBackKeyDown() {
        LogUtils.d("onBackKeyDown");
        boolean handled = false;
        if(frmGalleryView != null && frmGalleryView.isVisible()){
            handled |= frmGalleryView.onBackKeyDown();
        }
        if(mFrmLayoutPopupView!= null && mFrmLayoutPopupView.isPop()){
            handled |= mFrmLayoutPopupView.onBackKeyDown();
        }
        if(mFrmPreviewNoteView!= null && mFrmPreviewNoteView.isVisible()){
            handled |= mFrmPreviewNoteView.onBackKeyDown();
        }
        if(mFrmTextInputView!=null&&mFrmTextInputView.isVisible()){
            handled |= mFrmTextInputView.onBackKeyDown();
        }
        return handled;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handlerDeviceBusyStatus(EventMessage.DeviceBusyStatus event){
        checkWorkingStatus(mActivity);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleSceneEditStateChanged(EventMessage.SceneEditStateEvent event) {
        Logger.d("observer_login", "FrmMainView", "handleSceneEditStateChanged isSceneEdit " + event.isSceneEditing);
        if(ObserverManager.getInstance().isOperator()){
            Logger.d("FrmMainView", "current is operator");
            return;
        }
        if (mFrmBottomToolbar != null) {
            mFrmBottomToolbar.handleSceneEditStateChanged(event.isSceneEditing);
        }

        if(event.isSceneEditing){
            dismissBottomToolSubDialog();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleDismissMessage(EventMessage.DismissPopMessage message){
        dismissBottomToolSubDialog();
    }

    public void dismissBottomToolSubDialog() {
        if (mFrmPainterSettingPopup != null && mFrmPainterSettingPopup.isVisible()) {
            mFrmPainterSettingPopup.dismiss();
        }
        if (mFrmTextInputView != null && mFrmTextInputView.isVisible()) {
            KeyboardUtils.hideSoftInput(mActivity);
            Logger.d("FrmMainView", "dismissBottomToolSubDialog mFrmMovedEditTextView hidden");
            if (mFrmTextInputView.getViewGroup().getParent() != null) {
                mFrmTextInputView.cancelFocus();
                mFrmTextInputView.hidden();
            }
        }
        if (mFrmMovedEditTextView.isVisible()) {
            mFrmMovedEditTextView.hidden();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handlePtzNotifyMessage(EventMessage.PtzNotifyMessage event) {
        if (event == null)
            return;
        if (event.changedType == 1) {
            String strTip =String.format(Utils.getApp().getString(R.string.ptz_recall_preset),event.presetIndex);
            UIHelper.showToast(mActivity, strTip);
        } else if (event.changedType == 2) {
            int resStr = event.autoFocus ? R.string.ptz_auto_focus_on : R.string.ptz_auto_focus_off;
            UIHelper.showToast(mActivity, resStr);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFileUploadResult(EventMessage.FileUploadResult result){
        if(result.requestCode == 10001){
            if(result.result == 0){
                LogUtils.d("FileUploadResult REQUEST_ADD_PRESET_SCENE mimeType="+result.mimeType);
                if(MimeType.belongToImage(result.mimeType) || MimeType.belongToVideo(result.mimeType)){
                    boolean addImage = MimeType.belongToImage(result.mimeType);
                    MainManager.getInstance().requestImportSource(result.fileName,result.md5,addImage?1:2,this);
                }else{
                    MainViewHelper.showTextToast(mActivity, R.string.unsupport_media_type);
                }
            }else if(result.result == 4){
                MainViewHelper.showTextToast(mActivity, R.string.has_no_access);
            }

        }else if(result.requestCode == 10002){
            if(!MimeType.belongToImage(result.mimeType)){
                MainViewHelper.showTextToast(mActivity, R.string.unsupport_media_type);
                return;
            }else{
                if(result.result == 0){
                    MainManager.getInstance().requestImportBgSource(result.fileName,result.md5,this);
                }else if(result.result == 5){
                    MainViewHelper.showTextToast(mActivity,mActivity.getString(R.string.import_failed_decoding_error));
                }
            }

        }else if(result.requestCode == 10004){
            if(!MimeType.belongToImage(result.mimeType)){
                MainViewHelper.showTextToast(mActivity, R.string.unsupport_media_type);
                return;
            }else{
                if(result.result == 0){
                    MainManager.getInstance().requestImportBgLayerSource(result.fileName,result.md5,this);
                }else if(result.result == 5){
                    MainViewHelper.showTextToast(mActivity,mActivity.getString(R.string.import_failed_decoding_error));
                }
            }

        }else if(result.requestCode == 10003){
            if(result.result == 4){
                MainViewHelper.showTextToast(mActivity, R.string.has_no_access);
                return;
            }
            if(!MimeType.belongToAudio(result.mimeType) || !UIHelper.supportAudio(result.fileName)){
                MainViewHelper.showTextToast(mActivity, R.string.unsupport_media_type);
                return;
            }else{
                if(result.result == 0){
                    MainManager.getInstance().requestImportSource(result.fileName,result.md5,6,this);
                }
            }

        }else if(result.requestCode == 10007){
            if(result.result == 4){
                MainViewHelper.showTextToast(mActivity, R.string.has_no_access);
                return;
            }
            if(!UIHelper.supportPdf(result.fileName)) {
                MainViewHelper.showTextToast(mActivity, R.string.unsupport_media_type);
                return;
            }
            if(result.result == 0){
                MainManager.getInstance().requestImportSource(result.fileName,result.md5,13,this);
            }
        }

        if(result.result == 1){
            MainViewHelper.showTextToast(mActivity, MainViewHelper.getSuitableTip(result.mimeType));
        }

        if(result.result == 2){
            MainViewHelper.showTextToast(mActivity, R.string.toast_upload_empty_space);
        }

        if(result.result == 3){
            MainViewHelper.showTextToast(mActivity, R.string.unsupport_media_type);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handlerBottomToolBarChanged(EventMessage.ToolBarChangedMessage message){
        mFrmBottomToolbar.onChangedRefresh();
    }

    private FrmGalleryView frmGalleryView;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTempMoveDivider(EditorMessage.TempMoveDividerEvent event){
        LogUtils.d("onTempMoveDivider dragState="+event.state);
        SceneProtocol.SceneInfo sceneInfo = MainManager.getInstance().getSceneManager().getEditScene();
        for (SceneProtocol.LayerInfo layerInfo : sceneInfo.getLayerList()) {
            int index = sceneInfo.getLayerList().indexOf(layerInfo);
            if(layerInfo.getSourceType() == 2){
                locateVideoController(layerInfo, sceneInfo.getTemplate(), index,event.moving,event.state);
            }
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleToastEvent(final EventMessage.ToastEvent event){
        UIHelper.showToast(mActivity, event.text);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleDeviceStatusChanged(EventMessage.DeviceStatusChanged event){
        if(event.type == 8L || event.type == 536870912L){
            if(event.type == 8L){
                String data = event.response;//直接从消息中读取当前场景列表
                if(TextUtils.isEmpty(data)) {//如果当前没有数据,就从网络获取数据.
                    mHandler.removeMessages(MSG_SYNC_SCENE_LIST);
                    mHandler.sendEmptyMessageDelayed(MSG_SYNC_SCENE_LIST, 200);
                } else {
                    SceneProtocol.ResponseGetSceneList bean = GsonUtils.fromJson(data, SceneProtocol.ResponseGetSceneList.class);
                    if (bean == null) return;
                    MainManager.getInstance().getSceneManager().replaceSceneList(bean.getSceneList(), bean.getOutputAudioList());
                }

            }else if(event.type == 536870912L){
                mHandler.removeMessages(MSG_SYNC_SCENE_LIST);
                mHandler.sendEmptyMessageDelayed(MSG_SYNC_SCENE_LIST, 200);
            }
        }else if(event.type == 2L){
            Log.d("debug_device","DEVICE_CHANGED_TYPE_PRESENTATION_LIST  isDragging="+mFrmSideToolbar.isDragging());
            if(!mFrmSideToolbar.isDragging() && !mGestureHelper.isWebScaleBegin())
                MainManager.getInstance().requestShowList(this);

        }else if(event.type == 4L){
            SceneProtocol.NotifyDeviceShowChanged bean = GsonUtils.fromJson(event.response, SceneProtocol.NotifyDeviceShowChanged.class);
            if(bean != null){
                MainManager.getInstance().getShowManager().switchShow(bean.info.currentShowId);
                cancelAnnotationMode();
                MainManager.getInstance().getBitmapManager().clearBitmapCache();
                MainManager.getInstance().getFileManager().clearCache();
                MainManager.getInstance().requestSceneList(this);
                MainManager.getInstance().requestDeviceStatus(this);
                MainManager.getInstance().getCommandManager().requestGetMusicList(this);
                handleSwitchShow();
            }
            if(mFrmSelectShowPopup != null){
                mFrmSelectShowPopup.updateData();
            }
            if(mFrmNoteBgSelectorView != null &&mFrmNoteBgSelectorView.hasParent()){
                mFrmNoteBgSelectorView.removeFromParent();
            }
        }else if (event.type == 2048L){
            MainManager.getInstance().getSrtManger().stopSrt(false);
            MainManager.getInstance().getSrtManger().preload();
            MainManager.getInstance().requestDeviceStatus(this);

        }else if(event.type == 8192L){
            SceneProtocol.NotifyDeviceControlChanged bean = GsonUtils.fromJson(event.response, SceneProtocol.NotifyDeviceControlChanged.class);
            LogUtils.d("DEVICE_CHANGED_TYPE_CONTROL_PORT getPort="+MainManager.getInstance().getDeviceControlManager().getPort()+" setPort="+bean.info.port);
            MainManager.getInstance().getDeviceControlManager().setPort(bean.info.port);
        }else if(event.type == 16384L){
            SceneProtocol.NotifyDeviceVolumeSetting bean = GsonUtils.fromJson(event.response, SceneProtocol.NotifyDeviceVolumeSetting.class);
            MainManager.getInstance().getAudioManager().updateAudioInfo(bean.info);
            mFrmLayoutPopupView.getVolumeController().updateVolume();
        }else if(event.type == 512L){
            SceneProtocol.NotifyDeviceFTB bean = GsonUtils.fromJson(event.response, SceneProtocol.NotifyDeviceFTB.class);
            MainManager.getInstance().getSceneManager().setFTBEnable(bean.info.ftbEnable);
            mVolumeMeterBar.update();
            SceneProtocol.SceneInfo sceneInfo = MainManager.getInstance().getSceneManager().getCurrentScene();
            MainManager.getInstance().getAnnotationManager().setDrawOn(bean.info.ftbEnable != 1);
            if(bean.info.ftbEnable == 0 && sceneInfo.getId()>=100){
                updateVideoLayer();
                if(MainManager.getInstance().getSceneManager().getCurrentSceneId() != 0) {
                    mFrmBottomToolbar.show();
                }
                updatePtz();
            }else if(bean.info.ftbEnable == 1){
                mVideoControlManager.hidden();
                mFrmBottomToolbar.hidden();
                if(mFrmMovedEditTextView.isVisible()) mFrmMovedEditTextView.hidden();
                hidePtzMenu();
            }
            removeSelector();
        }
        else if(event.type == 32768L){
            SceneProtocol.NotifyDeviceLastScene bean = GsonUtils.fromJson(event.response, SceneProtocol.NotifyDeviceLastScene.class);
            if (bean.info.lastSceneId >= 100) {
                MainManager.getInstance().getSceneManager().setLastSceneId(bean.info.lastSceneId);
            }
            MainManager.getInstance().getSceneManager().setLastNoteId(bean.info.lastNoteId);
            if(mFrmNoteBgSelectorView != null && mFrmNoteBgSelectorView.hasParent()){
                mFrmNoteBgSelectorView.removeFromParent();
            }
        }else if(event.type == 65536L || event.type == 131072L){
            if(mFrmNoteBgSelectorView != null && mFrmNoteBgSelectorView.hasParent()){
                mFrmNoteBgSelectorView.updateData();
            }
            if(mFrmSettingMainView != null && mFrmSettingMainView.isVisible()){
                mFrmSettingMainView.update();
            }
            if(event.type == 131072L){
                SceneProtocol.NotifySourceRemoved bean = GsonUtils.fromJson(event.response, SceneProtocol.NotifySourceRemoved.class);
                if(bean != null && bean.info != null){
                    LogUtils.d("DEVICE_CHANGED_TYPE_SOURCE_REMOVE remove Thumb Cache");
                    MainManager.getInstance().getResourceManager().removeResourceThumb(bean.info.id);
                }
            }
        }else if(event.type == 64L){
            mFrmHeaderToolbar.updateAlbumThumb();
            if(mFrmMoreMenuDialog != null && mFrmMoreMenuDialog.isVisible()){
                mFrmMoreMenuDialog.updateAlbumThumb();
            }
            if(mFrmSettingMainView != null && mFrmSettingMainView.isVisible()){
                mFrmSettingMainView.update();
            }
        }else if(event.type == 1048576L){
            if(mFrmSettingMainView != null && mFrmSettingMainView.isVisible()){
                mFrmSettingMainView.update();
            }
        }else if(event.type == 2097152L){
            mPreviewManager.syncAoPrimitiveSet(event.response);
        }else if(event.type == 4194304L){

            SceneProtocol.NotifyDeviceDefaultNoteBgChanged bean = GsonUtils.fromJson(event.response, SceneProtocol.NotifyDeviceDefaultNoteBgChanged.class);
            LogUtils.d("DEVICE_CHANGED_TYPE_DEFAULT_NOTE_BG showId="+bean.info.showId+" defaultNoteBgId="+bean.info.defaultNoteBgId);
            boolean isCurrentShow = MainManager.getInstance().getShowManager().getCurrentShowId() == bean.info.showId;
            if(isCurrentShow){
                MainManager.getInstance().getShowManager().setDefaultNoteBgId(bean.info.defaultNoteBgId);
            }
        }else if(event.type == 8388608L){
            SceneProtocol.NotifySourceListChanged bean = GsonUtils.fromJson(event.response, SceneProtocol.NotifySourceListChanged.class);
            MainManager.getInstance().requestShowList(this);
            if(bean.info.type == 9){
                MainManager.getInstance().getOpenglMixer().handleScreenMirroringChanged();
            }
        }else if(event.type == 1048578L){
            MainViewHelper.showTextToast(mActivity, R.string.device_is_sleeping);
            closeVisible(true, 0);
            logout();
        }
    }
    private static final int MSG_SHOW_RECONNECT_WINDOW = 1;
    private static final int MSG_LAYOUT_ANNOTATION = 2;
    private static final int MSG_SYNC_SCENE_LIST = 3;
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SHOW_RECONNECT_WINDOW://显示重连窗口
                if (waitConnectingView != null) {
                    waitConnectingView.hidden();
                }
                mHandleDisconnect = true;
                MainManager.getInstance().getSrtManger().stopSrt(false);
                showReconnectView();
                Log.d("debug_srtManager", "EVENT_TRY_RECONNECT");
                break;
            case MSG_LAYOUT_ANNOTATION:
                getSelector().detachDividerDrager();
                break;
            case MSG_SYNC_SCENE_LIST:
                if(!mFrmSideToolbar.isDragging() && !mGestureHelper.isWebScaleBegin()){
                    MainManager.getInstance().requestSceneList(this);
                }
                break;
        }
        return false;
    }

    public boolean isShouldHideKeyboard(View v,MotionEvent event) {
        if(mRemoteTextInput!=null){
            Rect outRect = new Rect();
            mRemoteTextInput.getViewGroup().getGlobalVisibleRect(outRect);
            return ! outRect.contains('\u0000' + Math.round(event.getRawX()),'\u0000' + Math.round(event.getRawY()));
        }
        return true;
    }

    @Override
    protected void setupStrings() {

    }

    public void hiddenSideBar(){
    }

    @Override
    public void handleEvent(int event, Object data) {
        Logger.d("FrmMainView", "handleEvent event " + event);
        if (event == 2) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updatePtz();
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleAnnotationChanged(EventMessage.AnnotationChangedMessage message){
        mFrmBottomToolbar.annotationChanged(message.shapeType,message.isSendServerOn);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void WatcherSceneEditingDiff(EventMessage.WatcherSceneEditingDiffMessage message){
        Logger.d("FrmMainView", "ObserverManager.getInstance().setWatcherSceneEditing");
        mFrmBottomToolbar.show();
    }
}
