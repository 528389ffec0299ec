package com.lanlefen.usbfusion.ux.MainView;

import android.animation.LayoutTransition;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.StringUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.controller.PtzController;
import com.lanlefen.usbfusion.controller.response.SelectPtzResponse;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.observer.Dispatcher;
import com.lanlefen.usbfusion.utils.ArrayUtils;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.Logger;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.utils.ViewUtils;
import com.lanlefen.usbfusion.ux.Controller.MainViewHelper;
import com.lanlefen.usbfusion.ux.Gallery.FrmGalleryView;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmCameraControlBar;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmDebugInfo;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmLogView;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmMovedEditTextView;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmRecordCountDownView;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmSourceControlBar;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmTextInputView;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmWBControlView;
import com.lanlefen.usbfusion.ux.MainView.Component.VolumeMeterBar;
import com.lanlefen.usbfusion.ux.MainView.Dialog.FrmCreateShowDialog;
import com.lanlefen.usbfusion.ux.MainView.Dialog.FrmMoreMenuDialog;
import com.lanlefen.usbfusion.ux.MainView.Dialog.FrmPreviewSelectDialog;
import com.lanlefen.usbfusion.ux.MainView.Dialog.FrmRecordAlertDialog;
import com.lanlefen.usbfusion.ux.MainView.Dialog.SelectPtzSourceDialog;
import com.lanlefen.usbfusion.ux.MainView.Help.FrmWebHelpDocView;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmAnnotationSettingPopup;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmLayoutPopupView;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmMusicPreviewPopup;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmPainterSettingPopup;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmPreviewPdfView;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmSelectShowPopup;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmShapeChooserPopup;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmWaitReconnectView;
import com.lanlefen.usbfusion.ux.Note.Component.FrmNoteShortcut;
import com.lanlefen.usbfusion.ux.Note.FrmPreviewNoteView;
import com.lanlefen.usbfusion.ux.SceneEdit.FrmSceneEditView;
import com.lanlefen.usbfusion.ux.Settings.FrmSettingMainView;
import com.lanlefen.usbfusion.ux.Utils.AspectFrameLayout;
import com.lanlefen.usbfusion.ux.Utils.MovedRelativeLayout;
import com.lanlefen.usbfusion.ux.ptz.FrmPTZControlView;
import com.lanlefen.usbfusion.ux.ptz.model.PTZControlInfo;
import com.lanlefen.usbfusion.ux.widget.DragFloatActionButton;
import java.util.List;

/**
 * Hosts the main preview screen. It builds every toolbar, popup and dialog around the 16:9 GL
 * preview and tears down transient overlays in closeVisible.
 */
public class FrmMainView extends FrameHelper.AbsFrameEx implements Receiver, Handler.Callback, Dispatcher.Observer {
    private MovedRelativeLayout mLayoutMain;
    private RelativeLayout mLayoutBackground;
    private GLSurfaceView mGLSurfaceView;
    private AspectFrameLayout mAspectFrameLayout;
    private FrmSceneEditView mFrmSceneEditView;
    private FrmTextInputView mFrmTextInputView;
    private FrmMovedEditTextView mFrmMovedEditTextView;
    private FrmCameraControlBar mFrmCameraControlBar;
    private FrmSourceControlBar mFrmSourceControlBar;
    private FrmDebugInfo mLayoutDebugInfo;
    private FrmPainterSettingPopup mFrmPainterSettingPopup;
    private FrmPreviewPdfView mFrmPreviewPdfView;
    private DragFloatActionButton mIvPtzControl;
    private FrmPTZControlView mFrmPTZControlView;
    private FrmWBControlView mFrmWBControlView;
    private FrmLayoutPopupView mFrmLayoutPopupView;
    private FrmMusicPreviewPopup mFrmMusicPreviewPopup;
    private FrmNoteShortcut mFrmNoteShortcut;
    private VideoControlManager mVideoControlManager;
    private FrmMoreMenuDialog mFrmMoreMenuDialog;
    private FrmSelectShowPopup mFrmSelectShowPopup;
    private FrmPreviewNoteView mFrmPreviewNoteView;
    private FrmGalleryView frmGalleryView;
    private FrmWebHelpDocView mFrmHelpDocView;
    private FrmShapeChooserPopup mFrmShapeChooserPopup;
    private FrmAnnotationSettingPopup mAnnotationSettingPopup;
    private FrmRecordAlertDialog mRecordAlertDialog;
    private FrmPreviewSelectDialog previewSelectDialog;
    private FrmSideToolbar mFrmSideToolbar;
    private FrmBottomToolbar mFrmBottomToolbar;
    private FrmHeaderToolbar mFrmHeaderToolbar;
    private VolumeMeterBar mVolumeMeterBar;
    private FrmRemoteControlView mFrmRemoteControlView;
    private ImageView mIvRemoteControl;
    private FrmWaitReconnectView mFrmWaitReconnectView;
    private FrmLogView mFrmLogView;
    private FrmRecordCountDownView mFrmRecordCountDownView;
    private FrmSettingMainView mFrmSettingMainView;
    private int previewMarginBottom;
    private int marginRight;
    private int marginTop;
    private int videoMarginBottom;
    private FrmCreateShowDialog createShowDialog;

    @Override
    protected void setupUiHandlers() {
        mLayoutMain = mView.findViewById(R.id.layoutMain);
        mLayoutBackground = mView.findViewById(R.id.layoutBackground);
        LayoutTransition layoutTransition = new LayoutTransition();
        mLayoutBackground.setLayoutTransition(layoutTransition);
        // All five transition types are disabled, so children of mLayoutBackground appear, vanish
        // and relayout with no animation. The CHANGING delay and interpolator below take effect
        // only if CHANGING is enabled again.
        mLayoutBackground.getLayoutTransition().disableTransitionType(LayoutTransition.APPEARING);
        mLayoutBackground.getLayoutTransition().disableTransitionType(LayoutTransition.DISAPPEARING);
        mLayoutBackground.getLayoutTransition().disableTransitionType(LayoutTransition.CHANGE_APPEARING);
        mLayoutBackground.getLayoutTransition().disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        mLayoutBackground.getLayoutTransition().disableTransitionType(LayoutTransition.CHANGING);
        mLayoutBackground.getLayoutTransition().setStartDelay(LayoutTransition.CHANGING, 0);
        mLayoutBackground.getLayoutTransition().setInterpolator(LayoutTransition.CHANGING, new DecelerateInterpolator());
        mGLSurfaceView = mView.findViewById(R.id.glSurfaceView);

        mLayoutDebugInfo = new FrmDebugInfo(mActivity, mView.findViewById(R.id.layoutDebugInfo));

        mFrmHeaderToolbar = new FrmHeaderToolbar(mActivity, mView.findViewById(R.id.layoutHeader));
        mFrmHeaderToolbar.onCreate();
        mAspectFrameLayout = mView.findViewById(R.id.aspectLayout);
        //  计算预览区域大小，并且居中显示
        int previewHeight = UIHelper.getScreenHeight(mActivity) - SizeUtils.dp2px(60);
        int previewWidth = UIHelper.getScreenWidth(mActivity);
        if (previewWidth < previewHeight * 16 / 9.f) {
            previewHeight = (int) (previewWidth * 9 / 16.f);
        } else if (previewWidth > previewHeight * 16 / 9.f) {
            previewWidth = (int) (previewHeight * 16 / 9.f);
        }
        mAspectFrameLayout.getLayoutParams().height = previewHeight;
        mAspectFrameLayout.getLayoutParams().width = previewWidth;
        mAspectFrameLayout.setAspectRatio(16 / 9.f);
        marginTop = (UIHelper.getScreenHeight(mActivity) - SizeUtils.dp2px(60) - previewHeight) / 2;
        videoMarginBottom = (UIHelper.getScreenHeight(mActivity) - SizeUtils.dp2px(60) - previewHeight) / 2;
        // Half of the horizontal slack left by the fitted preview. In the 2000x1920 example this
        // is (2000 - 1920) / 2 = 40.
        marginRight = (UIHelper.getScreenWidth(mActivity) - previewWidth) / 2;
        marginTop = 0;
        mFrmSideToolbar = new FrmSideToolbar(mActivity, mView.findViewById(R.id.layoutSidebar));
        mFrmBottomToolbar = new FrmBottomToolbar(mActivity, mView.findViewById(R.id.layoutToolbar));

        mIvPtzControl = findView(R.id.ptz_control);
        mIvPtzControl.setOnDragClickListener(() -> {
            selectPtzLayer();
        });

        mFrmPTZControlView = new FrmPTZControlView(mActivity, findView(R.id.layoutPtzCtrlView));
        // Runs once, 2000 ms after setup, on the UI thread through mView's handler.
        mView.postDelayed(()->{
            updatePtz();
        },2000);

        mIvRemoteControl = findView(R.id.remote_control);
        mFrmRemoteControlView = new FrmRemoteControlView(mActivity);
        mFrmRemoteControlView.setBoardView(mView.findViewById(R.id.layoutToolbar));

        previewMarginBottom = 0;
        // previewMarginBottom and marginTop are both 0 at this point, so only the side toolbar
        // width shifts the bottom toolbar.
        mFrmBottomToolbar.setBlankMargin(previewMarginBottom + marginTop, FrmSideToolbar.getWidth());
        mFrmBottomToolbar.initView();
        // These margins are added with +=, so running this setup twice would double the offsets.
        // It must run once per view.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mFrmBottomToolbar.getViewGroup().getLayoutParams();
        lp.leftMargin += FrmSideToolbar.getWidth();
        lp.bottomMargin += previewMarginBottom + marginTop;

        mFrmPainterSettingPopup = new FrmPainterSettingPopup(mActivity);
        mFrmTextInputView = new FrmTextInputView(mActivity);
        mFrmLayoutPopupView = new FrmLayoutPopupView(mActivity, mView.findViewById(R.id.layoutPopupBackground));
        //场景编辑
        mFrmSceneEditView = new FrmSceneEditView(mActivity);
        mFrmSceneEditView.onCreate();
        //镜头设置
        mFrmCameraControlBar = new FrmCameraControlBar(mActivity, mView.findViewById(R.id.layoutCameraCtrlBar));

        mFrmSourceControlBar = new FrmSourceControlBar(mActivity, findView(R.id.sourceCtrlBar));
        mFrmSourceControlBar.onCreate();
        mFrmSourceControlBar.setCallback((cmd) -> {
            Rect r = getPreviewRect();
            // Offsets of the preview centre from the screen centre, so the toast lands over the
            // video. For a preview at left 40, width 1920 on a 2000px screen, x = 40 + 960 - 1000
            // = 0.
            int x = r.left + r.width() / 2 - UIHelper.getScreenWidth(mActivity) / 2;
            int y = r.top + r.height() / 2 - UIHelper.getScreenHeight(mActivity) / 2;
            MainViewHelper.showTextToast(cmd, x, y);
        });
        //白平衡取色
        mFrmWBControlView = new FrmWBControlView(mActivity, mView.findViewById(R.id.layoutWBControl));
        mFrmMovedEditTextView = new FrmMovedEditTextView(mActivity, mView.findViewById(R.id.layoutMovedEditView));
        //笔记快捷操作
        mFrmNoteShortcut = new FrmNoteShortcut(mActivity);

        mVideoControlManager = new VideoControlManager(mActivity, mLayoutBackground);
        mFrmMoreMenuDialog = new FrmMoreMenuDialog(mActivity);
        mFrmSelectShowPopup = new FrmSelectShowPopup(mActivity);
        mAnnotationSettingPopup = new FrmAnnotationSettingPopup(mActivity);
        mVolumeMeterBar = new VolumeMeterBar(mActivity, mView.findViewById(R.id.layoutVolume));
        mFrmWaitReconnectView = new FrmWaitReconnectView(mActivity);
        // From the reconnect screen, all overlays are closed before logging out, so none stays
        // open over the next screen.
        mFrmWaitReconnectView.onSettingsClick((v) -> {
            closeVisible();
            logout();
        });
        mFrmLogView = new FrmLogView(mActivity);
        mFrmRecordCountDownView = new FrmRecordCountDownView(mActivity, mLayoutBackground);
        mFrmRecordCountDownView.onCreate();
        mFrmRecordCountDownView.onStartScheduledRecord(this::updateStartRecord);
        mFrmRecordCountDownView.onStopScheduleRecord(this::handleStopScheduledRecord);
    }
    private void selectPtzLayer() {
        // Acts as a toggle: an open panel closes, a closed one opens. Opening goes through source
        // selection whenever more than one PTZ source is live.
        if (UIHelper.isVisible(mFrmPTZControlView.getViewGroup())) {
            updatePtzMenu(false);
        } else {
            //查看当前是否多于1,如果大于1,就需要选择当前的Ptz.
            List<PTZControlInfo> masterList = PtzController.getInstance().queryRealTimePTZControlInfoList();
            int size = ArrayUtils.size(masterList);
            Logger.d("FrmMainView", "ptz_setting", "ptzInfo size " + size);
            if (size == 1) {
                updatePtzMenu(true);
            } else if (size > 1) {
                MainManager.getInstance().getCommandManager().requestGetSelectPtzSource(((commandId, payload, commandBase) -> {
                            Logger.d("FrmMainView", "ptz_setting", "commandId " + commandId + " response :" + payload);
                            SelectPtzResponse response = GsonUtils.fromJson(payload, SelectPtzResponse.class);
                            // If the reply does not parse or has no info, no dialog is shown and
                            // the PTZ panel stays hidden.
                            if (response != null && response.info != null) {
                                SelectPtzSourceDialog dialog = new SelectPtzSourceDialog(mActivity);
                                // The preselected row comes from the uuid the device reports as
                                // selected, so it defaults to 0 when that uuid is empty or
                                // unknown.
                                dialog.init(masterList, pickIndex(response.info.uuid));
                                dialog.setSelectedListener((selectPos, name) ->{
                                    // The position is resolved against the cached list, not
                                    // masterList. If it falls outside that list, the default null
                                    // comes back and nothing is sent or opened.
                                    PTZControlInfo info = ArrayUtils.get(PtzController.getInstance().getPTzControlInfoListCache(),selectPos,null);
                                    if (info == null) {
                                        return;
                                    }
                                    int sceneId = MainManager.getInstance().getSceneManager().getCurrentSceneId();
                                    MainManager.getInstance().getCommandManager().requestSetSelectPtzSource(sceneId,selectPos);
                                    updatePtzMenu(true);
                                });
                                dialog.showDialog();
                            }
                        }
                ));
            }else {
                Logger.d("FrmMainView","ptz lis is 0.");
                updatePtzMenu(false);
            }
        }
    }

    /**
     * Returns the position of uuid among the cached PTZ entries, or 0.
     */
    private int pickIndex(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            return 0;
        }
        int index = 0;
        List<PTZControlInfo> cacheInfo = PtzController.getInstance().getPTzControlInfoListCache();
        // Null entries are skipped without advancing index, so the result counts only the non-null
        // entries before the match. An empty uuid or no match gives 0.
        for (PTZControlInfo ptzControlInfo:cacheInfo){
            if (ptzControlInfo == null) {
                continue;
            }else {
                if (StringUtils.equals(ptzControlInfo.getPtzBean().getUuid(),uuid)) {
                    return index;
                }
            }
            index += 1;
        }
        return 0;
    }
    /**
     * Hides both the PTZ button and its panel and clears the button's selected state.
     */
    private void hidePtzMenu(){
        ViewUtils.setVisibility(mIvPtzControl,View.GONE);
        updatePtzMenu(false);
    }

    private void showPtzMenu() {
        ViewUtils.setVisibility(mIvPtzControl, View.VISIBLE);
    }

    /**
     * Keeps the button's selected state and the panel's visibility in step; true shows the panel.
     */
    private void updatePtzMenu(boolean isSelected) {
        mIvPtzControl.setSelected(isSelected);
        mFrmPTZControlView.getViewGroup().setVisibility(isSelected ? View.VISIBLE : View.GONE);
    }


    /**
     * Closes everything, including settings and help, without accepting pending scene edits.
     */
    public void closeVisible() {
        closeVisible(false, 0);
    }

    // type 1 leaves the settings and help views open
    public void closeVisible(boolean accept, int type) {
        // mFrmSceneEditView, mFrmPTZControlView, mFrmSideToolbar and mFrmWaitReconnectView are
        // used without null checks. Either overload is only valid after setupUiHandlers has run.
        if (mFrmSceneEditView.isVisible()) {
            // accept is passed straight to the scene editor; the other overlays close the same way
            // whatever its value.
            mFrmSceneEditView.cancelEditor(accept);
        }
        if (type != 1) {
            if (mFrmSettingMainView != null && mFrmSettingMainView.isVisible()) {
                mFrmSettingMainView.dismiss();
            }
        }
        if (mFrmTextInputView != null && mFrmTextInputView.isVisible()) {
            mFrmTextInputView.hidden();
        }
        if (frmGalleryView != null && frmGalleryView.isVisible()) {
            frmGalleryView.cancelGallery();
        }
        if (mFrmPreviewNoteView != null && mFrmPreviewNoteView.isVisible()) {
            mFrmPreviewNoteView.closeVisible();
            mFrmPreviewNoteView.removeFromParent();
        }
        if (type != 1) {
            if (mFrmHelpDocView != null && mFrmHelpDocView.isVisible()) {
                mFrmHelpDocView.closeVisible();
                mFrmHelpDocView.dismiss();
            }
        }
        if (mFrmPainterSettingPopup != null && mFrmPainterSettingPopup.isVisible()) {
            mFrmPainterSettingPopup.dismiss();
        }
        if (mFrmMusicPreviewPopup != null && mFrmMusicPreviewPopup.hasParent()) {
            mFrmMusicPreviewPopup.removeFromParent();
        }
        if (mFrmLayoutPopupView != null) {
            mFrmLayoutPopupView.quickClose();
        }
        if (mFrmSelectShowPopup != null && mFrmSelectShowPopup.hasParent()) {
            mFrmSelectShowPopup.closeVisible();
            mFrmSelectShowPopup.removeFromParent();
        }
        if (createShowDialog != null && createShowDialog.isShowing()) {
            createShowDialog.dismiss();
        }
        if (mFrmMoreMenuDialog != null && mFrmMoreMenuDialog.isVisible()) {
            mFrmMoreMenuDialog.dismiss();
        }
        // These views are closed without a visibility check, so their close and dismiss calls are
        // made even when nothing is showing.
        if (mFrmPreviewPdfView != null) {
            mFrmPreviewPdfView.closeVisible();
        }
        if (mFrmShapeChooserPopup != null) {
            mFrmShapeChooserPopup.dismiss();
        }
        if (mAnnotationSettingPopup != null) {
            mAnnotationSettingPopup.dismiss();
        }
        if (mRecordAlertDialog != null) {
            mRecordAlertDialog.dismiss();
        }
        if (previewSelectDialog != null) {
            previewSelectDialog.dismiss();
        }
        if (mGLSurfaceView != null) {
            ViewGroup.LayoutParams layoutParams = mGLSurfaceView.getLayoutParams();
            // The top and bottom margins are reset only when the surface sits in a FrameLayout;
            // other parent types are left as they are.
            if (layoutParams instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams lp = ((FrameLayout.LayoutParams) layoutParams);
                lp.topMargin = 0;
                lp.bottomMargin = 0;
            }
        }
        if (mIvPtzControl != null) {
            // Closing hides the PTZ button as well as its panel. showPtzMenu must run again for
            // the button to reappear.
            ViewUtils.setVisibility(mIvPtzControl, View.GONE);
        }
        if (UIHelper.isVisible(mFrmPTZControlView.getViewGroup())) {
            mFrmPTZControlView.getViewGroup().setVisibility(View.GONE);
        }
        if (mFrmSourceControlBar != null) {
            mFrmSourceControlBar.closeVisible();
        }
        mFrmSideToolbar.closeVisible();
        mFrmWaitReconnectView.hidden();
        if (mAnnotationSettingPopup != null) {
            mAnnotationSettingPopup.dismiss();
        }
        Dispatcher.getInstance().send(5, null);
        // The keyboard is hidden last, after every text input overlay above has closed.
        hiddenRemoteInput();
        KeyboardUtils.hideSoftInput(mActivity);
    }


}
