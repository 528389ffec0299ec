package com.lanlefen.usbfusion.ux.MainView;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.AnnotationBuilder;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.observer.Dispatcher;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.Logger;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.Controller.FrmMainController;
import com.lanlefen.usbfusion.ux.Controller.GestureHelper;
import com.lanlefen.usbfusion.ux.Controller.MainViewHelper;
import com.lanlefen.usbfusion.ux.Controller.SceneInfoHelper;
import com.lanlefen.usbfusion.ux.Controller.SelectedLayerHelper;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmCameraControlBar;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmSourceControlBar;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmVideoControlView;
import com.lanlefen.usbfusion.ux.MainView.Help.FrmWebHelpDocView;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmCameraSettingPopup;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmComposeSettingPopup;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmLayoutPopupView;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmPainterSettingPopup;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmShapeChooserPopup;
import com.lanlefen.usbfusion.ux.Note.Component.FrmWaitUploadView;
import com.lanlefen.usbfusion.ux.Note.FrmNoteBgSelectorView;
import com.lanlefen.usbfusion.ux.Note.FrmPreviewNoteView;
import com.lanlefen.usbfusion.ux.SceneEdit.FrmSceneEditView;
import com.lanlefen.usbfusion.ux.Settings.FrmSettingMainView;
import com.lanlefen.usbfusion.ux.Utils.AspectFrameLayout;
import com.lanlefen.usbfusion.ux.interfaces.OnAddResourceListener;
import com.lanlefen.usbfusion.ux.interfaces.OnSelectListener;

/**
 * Main frame that routes integer event codes from toolbars, popups and the side bar to
 * MainManager. Most popups and overlays are created on first use, so fields such as
 * mFrmNoteBgSelectorView can still be null.
 */
public class FrmMainView extends FrameHelper.AbsFrameEx implements Receiver, Handler.Callback, Dispatcher.Observer {

    private GLSurfaceView mGLSurfaceView;

    private FrmMainController mFrmMainController;

    private AspectFrameLayout mAspectFrameLayout;

    private FrmSourceControlBar mFrmSourceControlBar;

    private FrmSideToolbar mFrmSideToolbar;

    private FrmCameraControlBar mFrmCameraControlBar;
    private FrmCameraSettingPopup mFrmCameraSettingPopup;

    private FrmHeaderToolbar mFrmHeaderToolbar;
    private VideoControlManager mVideoControlManager;

    private FrmBottomToolbar mFrmBottomToolbar;
    private FrmLayoutPopupView mFrmLayoutPopupView;
    private FrmComposeSettingPopup mFrmComposeSettingPopup;
    private FrmPainterSettingPopup mFrmPainterSettingPopup;

    private FrmNoteBgSelectorView mFrmNoteBgSelectorView;
    private FrmPreviewNoteView mFrmPreviewNoteView;

    private FrmShapeChooserPopup mFrmShapeChooserPopup;

    private FrmSceneEditView mFrmSceneEditView;

    private FrmWebHelpDocView mFrmHelpDocView;

    private FrmSettingMainView mFrmSettingMainView;

    private FrmWaitUploadView mFrmWaitUploadView;

    private GestureHelper mGestureHelper;

    private boolean mCreateNewScene = false;

    /**
     * Only handleAnnotationEvent updates these two fields. Ink changes made through
     * handlePainterSelectedEvent type 6 leave them as they were.
     */
    private int inkStyle = 0;
    private int inkDuration = 0;
    private Rect mPreviewRect = new Rect();
    /**
     * Applies one painter setting. The type selects the property and value carries its new color,
     * width or duration.
     */
    public void handlePainterSelectedEvent(int type,int value){
        // shape chooser events
        if(type >= 20000
                && type <= 20003){
            // This range check must come before the switch. Types 20000 to 20003 have no case
            // there and would reach the throwing default.
            MainManager.getInstance().notifyAnnotation(
                    AnnotationBuilder.builder(2).
                            shapeType(FrmShapeChooserPopup.getSuitableAnnotation(type)).build(), true);
            mFrmBottomToolbar.setShape(type);
            return;
        }

        // Every non-shape type builds a kind-1 annotation tagged with the type itself.
        AnnotationBuilder annotationBuilder = AnnotationBuilder.builder(1).propType(type);
        com.lanlefen.usbfusion.utils.Logger.d("customized_tool_debug", "FrmMainView", "handlePainterEvent prop:" + type + " value:" + value);
        switch (type){
            case 1:
                annotationBuilder.fillColor(value);
                break;
            case 2:
                annotationBuilder.lineWidth(value);
                break;
            case 3:
                annotationBuilder.highlighterWidth(value);
                break;
            case 4:
                annotationBuilder.arrowWidth(value);
                break;
            case 5:
                annotationBuilder.eraserWidth(value);
                break;
            case 6:
                // 0 keeps the ink, any other value fades it out after that duration
                if( value==0x0 ){
                    annotationBuilder.inkStyle(0);
                }else{
                    annotationBuilder.inkStyle(1)
                            .inkDuration(value);
                }
                break;

            case 8:
                annotationBuilder.pathWidth(value);
                break;
            case 9:
                annotationBuilder.pathColor(value);
                break;
            case 10:
                annotationBuilder.highWriterColor(value);
                break;
            case 11:
                annotationBuilder.arrowpathWidth(value);
                break;
            case 12:
                annotationBuilder.arrowpathColor(value);
                break;
            case 0:
                annotationBuilder.strokeColor(value);
                com.lanlefen.usbfusion.utils.Log.d("debug_strokecolor", "handlePainterEvent mFrmPainterSettingPopup.getColorRes()=" + mFrmPainterSettingPopup.getColorRes() + " isAnnotation=" + mFrmHeaderToolbar.getHeaderEditor().isAnnotation());
                // The toolbar color is taken from the popup's color resource, not from value.
                mFrmBottomToolbar.setColor(mFrmPainterSettingPopup.getColorRes());
                break;

            case 1002:
                // A value of 1 turns stroke on and any other value turns it off. The break still
                // sends the builder below, carrying only propType 1002.
                MainManager.getInstance().getAnnotationManager().switchStroke(value == 1 ? true : false);
                break;

            case 1001:
                // Returns before notifyAnnotation, so no annotation is sent and the adapter is not
                // refreshed.
                mFrmBottomToolbar.handleHiddenPopup();
                return;

            default:
                // Types not listed, such as 7 or 13, throw. Callers may send only the listed
                // values.
                throw new IllegalStateException("Unexpected value: " + type);
        }
        MainManager.getInstance().notifyAnnotation(annotationBuilder.build(),true);
        mFrmBottomToolbar.notifyAdapter();
    }

    /**
     * Event 1 applies the same ink rule as painter type 6 and also records it. For example, value
     * 3000 stores style 1 with duration 3000, and value 0 stores 0 and 0. Other events are
     * ignored.
     */
    public void handleAnnotationEvent(int event,int value){

        switch (event){
            case 1:
                AnnotationBuilder annotationBuilder = AnnotationBuilder.builder(1).propType(6);
                if (value == 0) {
                    annotationBuilder.inkStyle(0);
                    this.inkStyle = 0;
                    this.inkDuration = 0;
                } else {
                    annotationBuilder.inkStyle(1).inkDuration(value);
                    this.inkStyle = 1;
                    this.inkDuration = value;
                }
                MainManager.getInstance().notifyAnnotation(annotationBuilder.build(), true);
                break;
            case 2:
                MainManager.getInstance().getAnnotationManager().switchStroke(value == 1 ? true : false);
                break;
        }
    }

    private boolean mShowAnnotationBeforeNote = false;

    /**
     * Returns false only when add-scene or upload is refused because header item 7 is selected.
     * Every other event returns true.
     */
    public boolean handleSideBarEvent(int event, int param, int showId,SceneProtocol.SceneInfo sceneInfo) {
        Logger.d("FrmMainView", "handleSideBarEvent event " + event + " type " + param);
        switch (event) {
            case 3:
                // add a scene
                if (mFrmHeaderToolbar.isSelected(7)) {
                    return false;
                }

                // Params outside 0 to 8 fall through without action. Case 8 is last, so its
                // missing break cannot fall into another case.
                switch (param) {
                    case 0:
                    case 1:
                    case 2:
                        // Params 0 to 2 map to sources 1 to 3, so param 2 requests source 3. Param
                        // 3 skips ahead to source 5.
                        MainManager.getInstance().requestAddSceneWithSource(param + 1);
                        break;
                    case 3:
                        MainManager.getInstance().requestAddSceneWithSource(5);
                        break;
                    case 7:
                        MainManager.getInstance().requestAddEmptyWebpageScene();
                        break;
                    case 4:
                    case 5:
                    case 6:
                        // pick a media file
                        showMediaFilePopView(param);
                        break;
                    case 8:
                        // go to SceneEditor
                        mCreateNewScene = true;
                        mFrmMainController.startEditMode(true);
                        com.lanlefen.usbfusion.utils.Log.d("debug_viewHolder_crash","startEditMode");
                }
                break;

            case 2:
                // upload a file
                if (mFrmHeaderToolbar.isSelected(7)) {
                    return false;
                }

                go2FilePicker();
                break;

            case 1:
                MainManager.getInstance().requestRemoveScene(sceneInfo, this);
                break;

            case 0:
                // switch to the given scene
                MainManager.getInstance().requestSwitchScene(sceneInfo, this);
                updateNoteScene();
                updateVideoLayer();
                updateHeaderBar();
                removeSelector();
                if(MainManager.getInstance().getSceneManager().isFTBEnable()){
                    MainManager.getInstance().requestFTB(0, this);
                }
                mFrmHeaderToolbar.setSelected(7, false);
                // Note scenes only drop local primitives. Other scenes leave annotation mode
                // without clearing them.
                if(mFrmSideToolbar.isCurrentNoteType()){
                    MainManager.getInstance().getAnnotationManager().clearLocalPrimitives();
                }else{
                    cancelAnnotationModeNoClear();
                }
                // The field is read directly rather than through getNoteBgSelector, so the
                // selector is not created just to be removed.
                if(mFrmNoteBgSelectorView!=null){
                    if(mFrmNoteBgSelectorView.hasParent()){
                        mFrmNoteBgSelectorView.removeFromParent();
                    }
                }
                break;

            case 6:
                getCreateShowDialog().show();
                break;

            case 7:
                MainManager.getInstance().requestSwitchShow(showId, FrmMainView.this);
                updateHeaderBar();
                break;

            case 8:
                MainManager.getInstance().requestRemoveShow(showId, FrmMainView.this);
                updateHeaderBar();
                break;

            case 9:
                MainManager.getInstance().requestRemoveScene(sceneInfo, this);
                MainManager.getInstance().getAnnotationManager().clearLocalPrimitives();
                if (MainManager.getInstance().getSceneManager().getNoteSceneList().size() == 0) {
                    // no note scene left: restore the bottom toolbar state
                    if (!mShowAnnotationBeforeNote && mFrmBottomToolbar.inAnnotationMode()) {
                        mFrmBottomToolbar.dismissToolbar();
                    } else if (mShowAnnotationBeforeNote && !mFrmBottomToolbar.inAnnotationMode()) {
                        mFrmBottomToolbar.showToolbar();
                    }
                    mNoteEmptyScrollList = true;
                }
                break;

            case 10003:
                // copy a scene
                String name = mFrmSideToolbar.getScenePresentName(showId);
                // A copied note keeps an empty display name. Other scene types get a copy name
                // derived from the current name.
                String displayName = mFrmSideToolbar.isCurrentNoteType()?"":UIHelper.copySceneName(name);
                MainManager.getInstance().requestCopyScene(sceneInfo.getId(), displayName, sceneInfo.getType(), this);
                break;

            case 10002:
                // preview the notes
                MainManager.getInstance().getCommandManager().requestFlushNote();
                getNotePreviewView().setData(MainManager.getInstance().getSceneManager().getNoteSceneList());
                getNotePreviewView().addToParent(mView);
                break;

            case 10001:
                convertFullScreen(false);
                mFrmHeaderToolbar.setSelected(0, false);
                mFrmHeaderToolbar.setSelected(1, false);
                // Returns before the shared return, with the same true result.
                return true;

            case 4:
                // create a new note
                MainManager.getInstance().requestAddNote(1001,false, this);
                MainManager.getInstance().getAnnotationManager().clearLocalPrimitives();
                break;

            case 10:
            case 11:
                updateHeaderBar();
                break;

        }
        return true;
    }

    private boolean mNoteEmptyScrollList = false;

    /**
     * Both popup listeners are replaced on every call, so only the latest callbacks are active.
     * The wait-upload view is created only once.
     */
    private void showMediaFilePopView(final int type) {
        final OnSelectListener mediaFileSelectorCallback = new OnSelectListener() {
            @Override
            public void onSelect(int event, int index) {
                // The selector's event code is passed straight through as the source to add.
                MainManager.getInstance().requestAddSceneWithSource(event);

                mFrmLayoutPopupView.rmMediaFileSelector();
            }
        };
        mFrmLayoutPopupView.getMediaFileSelectorPop().setOnSelectListener(mediaFileSelectorCallback);
        if (mFrmWaitUploadView == null) {
            mFrmWaitUploadView = new FrmWaitUploadView(mActivity, mView);
            // The wait view is told whether the main view is currently visible.
            mFrmWaitUploadView.onCreate(() -> {
                return UIHelper.isVisible(mView);
            });
        }
        final OnAddResourceListener callback = new OnAddResourceListener() {
            @Override
            public void callBack(int mediaType) {
                // Media type 5 maps to request code 10006 and type 6 maps to 10007. Any other type
                // keeps 10005 and is logged.
                int requestCode = 10005;
                if(mediaType == 5) {
                    requestCode = 10006;
                } else if(mediaType == 6) {
                    requestCode = 10007;
                } else {
                    LogUtils.d("go2FilePicker mediaType:" + mediaType + " requestCode:" + requestCode);
                }
                //go to file picker
                mFrmMainController.go2FilePicker(requestCode);
            }
        };
        mFrmLayoutPopupView.getMediaFileSelectorPop().setOnAddResourceListener(callback);
        mFrmLayoutPopupView.popupMediaFileSelector(type);
    }

    /**
     * Only event 0 is handled. The popup is created once and sends its own events back into this
     * method.
     */
    public void handleCameraCtrlEvent(int event, int param) {
        switch (event) {
            case 0:
                // show the camera setting popup next to the setting button
                if (mFrmCameraSettingPopup == null) {
                    mFrmCameraSettingPopup = new FrmCameraSettingPopup(mActivity);
                    mFrmCameraSettingPopup.onEvent(this::handleCameraCtrlEvent);
                }

                // offsetY = popupHeight/2 - |screenHeight/2 - y| + 10dp. With a 1080 px screen,
                // the setting button bottom at 700, a 400 px popup and 10dp = 20 px, the result is
                // 200 - 160 + 20 = 60. A button 160 px above the center gives the same offset,
                // because of the abs.
                final int y = mFrmCameraControlBar.getBtnSettingBottom();
                final int height = UIHelper.getScreenHeight(mActivity);
                final int h = height / 2;
                final int offsetY = mFrmCameraSettingPopup.getHeight() / 2
                        - Math.abs(h - y) + SizeUtils.dp2px(10.0F);
                mFrmCameraSettingPopup
                        .offset(SizeUtils.dp2px(14.0F), offsetY)
                        .show();
                break;
        }
    }

    public void handleVideoControlEvent(int event, int param) {
        // Video controls are ignored while annotating.
        if (inAnnotationMode()) {
            return;
        }
        switch (event) {
            case 0:
                Logger.d("FrmMainView", "handleVideoControlEvent VIDEO_EVENT_PAUSE_VIDEO value " + param);
                FrmVideoControlView videoControlView = mVideoControlManager.getSuitableVideoControl(param);
                MainManager.getInstance().getSceneManager().getCurrentSceneId();
                MainManager.getInstance().requestSetVideoState(videoControlView.getLayerId(),
                        videoControlView.getSourceId(),
                        0,
                        this);
                break;
            case 1:
                Logger.d("FrmMainView", "handleVideoControlEvent VIDEO_EVENT_PLAY_VIDEO" + param);
                FrmVideoControlView videoControlViewPlay = mVideoControlManager.getSuitableVideoControl(param);
                MainManager.getInstance().getSceneManager().getCurrentSceneId();
                MainManager.getInstance().requestSetVideoState(videoControlViewPlay.getLayerId(),
                        videoControlViewPlay.getSourceId(),
                        1,
                        this);
                // Starting playback hides the side toolbar if it is showing.
                if (UIHelper.isVisible(mFrmSideToolbar.getViewGroup())) {
                    mFrmSideToolbar.showToolbar(false);
                }
                break;
            case 2:
                Logger.d("FrmMainView", "handleVideoControlEvent VIDEO_EVENT_SEEK_VIDEO " + param);
                SceneProtocol.LayerInfo videoLayerInfo = mGestureHelper.getTouchedLayer();
                // Falls back to the last touched layer. When neither exists, the seek is dropped.
                if (videoLayerInfo == null) {
                    videoLayerInfo = mGestureHelper.getLastTouchedLayer();
                }
                if (videoLayerInfo != null) {
                    MainManager.getInstance().requestSeekVideo(mGestureHelper.getTouchLayerIndex(),
                            videoLayerInfo.getSourceId(), param, this);
                }
                break;
        }

    }

    public void handleEditorEvent(int event, int param) {
        // Editor events are ignored while the scene edit view is shown.
        if (mFrmSceneEditView.isVisible()) {
            return;
        }
        switch (event) {
            case 109:
                mFrmHeaderToolbar.selectEditorItem(107);
                MainViewHelper.showComposeSettingPopup(getComposeSettingPopup(), mFrmHeaderToolbar.getComposeSettingView(),
                        dismissed -> FrmMainView.this.mFrmHeaderToolbar.selectEditorItem(-1));
                break;
            case 101:
                // A param of 1 confirms the edit and any other value cancels it.
                boolean isOK = param == 1;
                mFrmMainController.cancelEditMode(isOK);
                convertHeaderToolBar();
                break;

            case 11:
                boolean isClear = param == 1;
                convertMainView(isClear);
                break;
        }
    }

    /**
     * These events only refresh the header's selected-layer display.
     */
    public void afterEditorEvent(int event) {
        switch (event) {
            case 100:
            case 101:
            case 106:
            case 8004:
            case 8006:
                mFrmHeaderToolbar.updateSelectedLayer();

                break;
        }
    }

    public void handleCropperEvent(int event, int param) {
        // Cropper events are ignored while the scene edit view is shown.
        if (mFrmSceneEditView.isVisible()) {
            return;
        }
        switch (event) {
            case 107:
                startCropper();
                break;

            // Code 14002 cancels with true and 14001 with false.
            case 14002:
                cancelCropper(true);
                break;

            case 14001:
                cancelCropper(false);
                break;

            case 200:
            case 201:
            case 202:
            case 203:
            case 204:
                // crop ratio selection
                mFrmHeaderToolbar.getHeaderEditor().selectItem(event);
                MainViewHelper.setCropType(getCropImageView(),
                        event,
                        mAspectFrameLayout);

                break;

            case 205:
                // Resets to ratio 200 and the default crop window, then re-adds the cropper. The
                // reset must happen before the cropper is re-added.
                mFrmHeaderToolbar.getHeaderEditor().selectItem(200);
                MainViewHelper.setCropType(getCropImageView(),
                        200,
                        mAspectFrameLayout);
                //revise must fix the crop rect.
                SelectedLayerHelper.getInstance().getSelectedLayer().setCropWindow(SceneInfoHelper.getDefaultCropWindow());
                MainViewHelper.addCropperToParent(getCropImageView(),
                        mAspectFrameLayout,
                        mFrmHeaderToolbar.getHeaderEditor());

                break;
        }
    }

    public void handleNoteSceneShortcut(int operate,int sceneId){
        // Any shortcut first dismisses the background selector. Going through the getter creates
        // the selector on first use and registers its gesture listener, even if it is never shown.
        if(getNoteBgSelector().hasParent()){
            getNoteBgSelector().removeFromParent();
        }
        SceneProtocol.SceneInfo noteSceneInfo;
        switch (operate) {
            case 0:
               noteSceneInfo = MainManager.getInstance().getSceneManager().getScene(sceneId);
                // An unknown scene id skips the switch, but local primitives are still cleared.
                if(noteSceneInfo!=null){
                    MainManager.getInstance().requestSwitchScene(noteSceneInfo,this);
                }
                MainManager.getInstance().getAnnotationManager().clearLocalPrimitives();

                // The side bar selection is refreshed only when the side bar is visible.
                if(isSideBarVisible()){
                    mFrmSideToolbar.updateCurrentSelected();
                    mFrmSideToolbar.scrollToCurrent();
                }

                updateHeaderBar();
               break;
            case 1:
                MainManager.getInstance().getCommandManager().requestFlushNote();
                getNotePreviewView().setData(MainManager.getInstance().getSceneManager().getNoteSceneList());
                getNotePreviewView().addToParent(mView);
                break;

            case 2:
                mFrmBottomToolbar.show();
                break;

            case 3:
                MainManager.getInstance().requestAddNote(1001,false,this);
                MainManager.getInstance().getAnnotationManager().clearLocalPrimitives();
                break;

            case 4:
                noteSceneInfo = MainManager.getInstance().getSceneManager().getScene(sceneId);
                if(noteSceneInfo!=null){
                    MainManager.getInstance().requestRemoveScene(noteSceneInfo,this);
                }
                MainManager.getInstance().getAnnotationManager().clearLocalPrimitives();

                mFrmSideToolbar.updateData();
                break;
        }
    }

    public void handleFrozenScene(boolean isFrozen) {
        if (isFrozen) {
            mVideoControlManager.hidden();
            hidePtzMenu();
        } else {
            updateVideoLayer();
            updatePtz();
        }
    }

    public FrmSourceControlBar getSourceControlBar() {
        return mFrmSourceControlBar;
    }

    /**
     * Created once. Its gesture listener is added to the controller only at creation, so repeated
     * calls do not register it again.
     */
    public FrmNoteBgSelectorView getNoteBgSelector(){
        if(mFrmNoteBgSelectorView==null){
            mFrmNoteBgSelectorView = new FrmNoteBgSelectorView(mActivity);
            mFrmNoteBgSelectorView.setItemClickListener(new FrmNoteBgSelectorView.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // Choosing any background disables the side toolbar's add item.
                    mFrmSideToolbar.enableAddItem(false);
                }
            });
            mFrmNoteBgSelectorView.onDismiss(dialog -> {

            });

            mFrmMainController.addAnnotationGestureListener(mFrmNoteBgSelectorView.getSimpleGestureListener());
        }
        return mFrmNoteBgSelectorView;
    }

    public FrmPreviewNoteView getNotePreviewView(){
        if(mFrmPreviewNoteView ==null){
            mFrmPreviewNoteView = new FrmPreviewNoteView(mActivity);
            // Operate 0 refreshes the side list. Operate 1 switches and closes the preview, but
            // only if the scene exists. Operate 2 adds a note and closes the preview.
            mFrmPreviewNoteView.onEvent((operate, sceneId) -> {
                SceneProtocol.SceneInfo noteSceneInfo;
                switch(operate){
                    case 0:
                        mFrmSideToolbar.updateData();
                        break;
                    case 1:
                        noteSceneInfo = MainManager.getInstance().getSceneManager().getScene(sceneId);
                        if(noteSceneInfo!=null){
                            // Inside this lambda, this is FrmMainView, not the preview view.
                            MainManager.getInstance().requestSwitchScene(noteSceneInfo,this);

                            mFrmPreviewNoteView.removeFromParent();

                            mFrmSideToolbar.updateCurrentSelected();
                            mFrmSideToolbar.scrollToCurrent();
                        }
                        break;
                    case 2:
                        MainManager.getInstance().requestAddNote(1001,false,this);
                        mFrmPreviewNoteView.removeFromParent();
                        break;
                }

            });
        }
        return mFrmPreviewNoteView;
    }

    public FrmSettingMainView getSettingMainView() {
        if (mFrmSettingMainView == null) {
            mFrmSettingMainView = new FrmSettingMainView(mActivity);
        }
        return mFrmSettingMainView;
    }


    // Lazy load
    public FrmComposeSettingPopup getComposeSettingPopup() {
        if (mFrmComposeSettingPopup == null) {
            mFrmComposeSettingPopup = new FrmComposeSettingPopup(mActivity);
            // The controller receives this popup's events. The handler is registered only once,
            // when the popup is created.
            mFrmComposeSettingPopup.onEvent(mFrmMainController);
        }
        return mFrmComposeSettingPopup;
    }


    private FrmShapeChooserPopup getShapeChooserPopup(){
        if(mFrmShapeChooserPopup==null){
            mFrmShapeChooserPopup = new FrmShapeChooserPopup(mActivity);
            // Shape choices are routed back through handleBottomBarEvent with true.
            mFrmShapeChooserPopup.onEvent((event) ->handleBottomBarEvent(event,true));
        }
        return mFrmShapeChooserPopup;
    }

    private FrmWebHelpDocView getHelpDocView() {
        if (mFrmHelpDocView == null) {
            mFrmHelpDocView = new FrmWebHelpDocView(mActivity);
        }

        return mFrmHelpDocView;
    }

    public Rect getPreviewRect() {
        // Returns the same Rect instance on every call and overwrites it each time. Callers that
        // keep the value must copy it.
        if(!mFrmSceneEditView.isVisible()) {
            mGLSurfaceView.getGlobalVisibleRect(mPreviewRect);
            return mPreviewRect;
        }
        return mFrmSceneEditView.getPreviewRect();
    }
}
