package com.lanlefen.usbfusion.ux.MainView;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.blankj.utilcode.util.LogUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.controller.ObserverManager;
import com.lanlefen.usbfusion.controller.PdfSourceManager;
import com.lanlefen.usbfusion.controller.WebSourceManager;
import com.lanlefen.usbfusion.core.HDMIHackDecoder;
import com.lanlefen.usbfusion.core.composer.GLSurfacePreview;
import com.lanlefen.usbfusion.core.composer.PreviewManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.ResourceProtocol;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.observer.Dispatcher;
import com.lanlefen.usbfusion.utils.FileLogUtils;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.Log;
import com.lanlefen.usbfusion.utils.Logger;
import com.lanlefen.usbfusion.ux.Controller.FrmMainController;
import com.lanlefen.usbfusion.ux.Controller.GestureHelper;
import com.lanlefen.usbfusion.ux.Discovery.Component.FrmWaitConnectingView;
import com.lanlefen.usbfusion.ux.Gallery.FrmGalleryView;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmCameraControlBar;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmDebugInfo;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmLogView;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmMovedEditTextView;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmRecordCountDownView;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmRemoteTextInput;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmSnapshotView;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmSourceControlBar;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmTextInputView;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmWBControlView;
import com.lanlefen.usbfusion.ux.MainView.Component.VolumeMeterBar;
import com.lanlefen.usbfusion.ux.MainView.Dialog.FrmCreateShowDialog;
import com.lanlefen.usbfusion.ux.MainView.Dialog.FrmMoreMenuDialog;
import com.lanlefen.usbfusion.ux.MainView.Dialog.FrmPreviewSelectDialog;
import com.lanlefen.usbfusion.ux.MainView.Dialog.FrmRecordAlertDialog;
import com.lanlefen.usbfusion.ux.MainView.Help.FrmWebHelpDocView;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmAnnotationSettingPopup;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmCameraSettingPopup;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmComposeSettingPopup;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmLayoutPopupView;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmMusicPreviewPopup;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmPainterSettingPopup;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmPreviewPdfView;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmSelectShowPopup;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmShapeChooserPopup;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmWaitReconnectView;
import com.lanlefen.usbfusion.ux.Note.Component.FrmNoteShortcut;
import com.lanlefen.usbfusion.ux.Note.Component.FrmWaitUploadView;
import com.lanlefen.usbfusion.ux.Note.FrmNoteBgSelectorView;
import com.lanlefen.usbfusion.ux.Note.FrmPreviewNoteView;
import com.lanlefen.usbfusion.ux.SceneEdit.CropImageView;
import com.lanlefen.usbfusion.ux.SceneEdit.FrmDividerDragger;
import com.lanlefen.usbfusion.ux.SceneEdit.FrmSceneEditView;
import com.lanlefen.usbfusion.ux.Settings.FrmSettingMainView;
import com.lanlefen.usbfusion.ux.Utils.AspectFrameLayout;
import com.lanlefen.usbfusion.ux.Utils.MovedRelativeLayout;
import com.lanlefen.usbfusion.ux.ptz.FrmPTZControlView;
import com.lanlefen.usbfusion.ux.widget.DragFloatActionButton;
import com.yanzhenjie.nohttp.NoHttp;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Main screen frame. It takes device commands as a Receiver, handler messages through
 * Handler.Callback, and Dispatcher notifications as an Observer.
 */
public class FrmMainView extends FrameHelper.AbsFrameEx implements Receiver, Handler.Callback, Dispatcher.Observer{
    private  static final String TAG = "FrmMainView";

    public FrmMainView(Activity activity) {
        super(activity);
        setLogEnable(TAG , true);
    }

    private FrmMainController mFrmMainController;
    /**
     * Created during field initialisation, so the handler uses the looper of the thread that
     * builds the frame, and its messages come back to this class's handleMessage.
     */
    private Handler mHandler = new Handler(this);
    /**
     * Message ids for mHandler. They must stay distinct, because removeMessages clears by id.
     */
    private static final int EVENT_TRY_RECONNECT = 1;
    private static final int EVENT_DELAY_HIDE_DIVIDER_DRAGER = 2 ;

    private static final int EVENT_SCENE_LIST_CHANGED = 3;

    /**
     * True while the preview mixer still has to be started on the next surfaceCreated. doPause
     * sets it back to true.
     */
    private  boolean mNeedInitSrtClient = true;

    private int videoMarginBottom;
    private int previewMarginBottom;
    private int marginRight;
    private int marginTop;
    public boolean mActivityPaused = false ;

    private boolean mLogoutStart = false;
    private boolean mGo2Gallery = false;

    private boolean mCreateNewScene = false;

    private boolean mCancelNoteRecoverBoard = false;

    private VolumeMeterBar mVolumeMeterBar;

    private GLSurfaceView mGLSurfaceView;
    private PreviewManager mPreviewManager;
    //resource bar
    private FrmSourceControlBar mFrmSourceControlBar;
    //camera
    private FrmCameraControlBar mFrmCameraControlBar;
    private FrmCameraSettingPopup mFrmCameraSettingPopup;
    //side toolbar
    private FrmSideToolbar mFrmSideToolbar;
    private FrmBottomToolbar mFrmBottomToolbar;
    private FrmLayoutPopupView mFrmLayoutPopupView;
    private FrmHeaderToolbar mFrmHeaderToolbar;

    //waiting connecting view
    private FrmWaitConnectingView waitConnectingView;

    //pdf
    private FrmPreviewPdfView mFrmPreviewPdfView;

    //local note
    private FrmPreviewNoteView mFrmPreviewNoteView;


    private FrmMainViewEx frmMainViewEx;

    //debug infomation
    private FrmDebugInfo mLayoutDebugInfo;

    //scene edit view
    private FrmSceneEditView mFrmSceneEditView;

    private FrmGalleryView frmGalleryView ;

    private FrmAnnotationSettingPopup mAnnotationSettingPopup;

    //annotation/painter setting popup
    private FrmPainterSettingPopup mFrmPainterSettingPopup;

    private FrmShapeChooserPopup mFrmShapeChooserPopup;

    //help document
    private FrmWebHelpDocView mFrmHelpDocView;

    private FrmCreateShowDialog createShowDialog;
    private AspectFrameLayout mAspectFrameLayout;
    private CropImageView mCropImageView;
    private FrmComposeSettingPopup mFrmComposeSettingPopup;
    private FrmLogView mFrmLogView;
    private FrmMoreMenuDialog mFrmMoreMenuDialog;
    private FrmMovedEditTextView mFrmMovedEditTextView;
    private FrmMusicPreviewPopup mFrmMusicPreviewPopup;
    private FrmNoteBgSelectorView mFrmNoteBgSelectorView;
    private FrmNoteShortcut mFrmNoteShortcut;
    private FrmPTZControlView mFrmPTZControlView;
    private FrmRecordCountDownView mFrmRecordCountDownView;
    private FrmRemoteControlView mFrmRemoteControlView;
    private FrmSelectShowPopup mFrmSelectShowPopup;
    private FrmSettingMainView mFrmSettingMainView;
    private FrmTextInputView mFrmTextInputView;
    private FrmWBControlView mFrmWBControlView;
    private FrmWaitReconnectView mFrmWaitReconnectView;
    private FrmWaitUploadView mFrmWaitUploadView;
    private GestureHelper mGestureHelper;
    private DragFloatActionButton mIvPtzControl;
    private ImageView mIvRemoteControl;
    private RelativeLayout mLayoutBackground;
    private MovedRelativeLayout mLayoutMain;
    private GestureHelper.SimpleGestureListener mPreviewGestureListener;
    private FrmRecordAlertDialog mRecordAlertDialog;
    private FrmRemoteTextInput mRemoteTextInput;
    private FrmSnapshotView mScreenShotView;
    private FrmDividerDragger mSelector;
    private VideoControlManager mVideoControlManager;
    private FrmPreviewSelectDialog previewSelectDialog;

    private int inkStyle = 0;
    private int inkDuration = 0;

    //hide the waiting view once the first frame has been decoded
    private HDMIHackDecoder.OnDecodeListener mDecodeListener = new HDMIHackDecoder.OnDecodeListener() {
        @Override
        public void onFirstOutputFrame(int status) {
            // Only status 0 hides the waiting view. Any other status leaves it on screen. The hide
            // is posted so the view is touched on the UI thread, whichever thread reports the
            // frame.
            if (status == 0) {
                mView.post(() -> {
                    waitConnectingView.hidden();
                    Log.d("debug_forceIFrame", "hidden waitConnectingView");
                });
            }
        }
    };

    private Bitmap mRecordStartBitmap ;
    private Rect mPreviewRect = new Rect();
    private boolean mCancelFullInAnim = false ;
    private boolean mConvertFullInAnim = false ;

    private boolean mShowSideBeforeNote = false ;
    private boolean mShowAnnotationBeforeNote = false ;

    private boolean mNoteEmptyScrollList = false ;

    private boolean mHandleDisconnect = false;

    @Override
    public void onCreate() {
        //init nohttp
        NoHttp.initialize(mActivity);
        frmMainViewEx = new FrmMainViewEx(this);

        Logger.d("debug_ssdp","SearchSSDPServer");
        //register command
        MainManager.getInstance().getCommandManager().regNotifyReceiver(this);
        //notification when the current scene changes
        MainManager.getInstance().getCommandManager().registerNotifyCurrentChangedListener(this);

        // Paired with the unregister in onDestroy. The Dispatcher id 2 must be the same in both
        // calls.
        EventBus.getDefault().register(this);
        //register observe
        Dispatcher.getInstance().register(this , 2);
        mPreviewManager = new PreviewManager(mGLSurfaceView, new GLSurfacePreview.Callback() {
            @Override
            public void surfaceCreated(SurfaceTexture surfaceTexture) {
                LogUtils.d("PreviewManager surfaceCreated 0 mNeedInitSrtClient="+mNeedInitSrtClient+" SurfaceTexture="+surfaceTexture);
                if(mNeedInitSrtClient) {
                    // The mixer is started at 1920x1080 with 60 * 1000 = 60000 as the last
                    // argument.
                    boolean init = MainManager.getInstance().getOpenglMixer().startPreviewMixer(surfaceTexture, 1920, 1080, 60 * 1000);
                    // The flag clears only when startup succeeds, so a failed start is retried on
                    // the next surfaceCreated.
                    mNeedInitSrtClient = !init;
                }
                LogUtils.d("PreviewManager surfaceCreated 1 mNeedInitSrtClient="+mNeedInitSrtClient);
            }

            @Override
            public void surfaceDestroyed(Surface surface) {
                LogUtils.d("PreviewManager surfaceDestroyed");
            }

            @Override
            public void surfaceSizeChanged(int width, int height) {
                LogUtils.d("PreviewManager surfaceSizeChanged");
                // Keeps the mixer's preview output matched to the surface after a resize.
                MainManager.getInstance().getOpenglMixer().resetPreviewSize(width,height);
            }
        });
        LogUtils.d("FrmDiscoveryView onConnect 2");

        // The side toolbar is created before its scene-number listener is attached.
        mFrmSideToolbar.onCreate();

        //when switch scene item's status, we need change bottom toolbar's status
        mFrmSideToolbar.setOnSceneNumberListener(new FrmSideToolbar.OnSceneNumberListener() {
            @Override
            public void onNotify(int sceneNum) {
                // Bottom toolbar visibility follows the scene count that the side toolbar reports.
                mFrmBottomToolbar.setVisibleStatusBySceneNum(sceneNum);

            }
        });

        mPreviewManager.setAnnotationCallback(new GLSurfacePreview.AnnotationCallback() {
            @Override
            public void onDeInit() {
                // The shape type is read now, before posting, so the popup records the value from
                // deinit time rather than a later one.
                int shapeType = MainManager.getInstance().getAnnotationManager().getCurrentShapeType();
                mView.post(()->{
                    if(mFrmPainterSettingPopup != null){
                        mFrmPainterSettingPopup.recordAnnotationConfig(shapeType);
                        mFrmPainterSettingPopup.recoverAnnotation();
                    }
                });
            }

            @Override
            public void onDeInitEnd() {
                // Annotation resumes only when no scene edit, logout or gallery switch is in
                // progress. In those cases it stays suspended.
                if(!MainManager.getInstance().getSceneManager().isEditing()
                        && !mLogoutStart && !mGo2Gallery ){
                    mPreviewManager.resumeAnnotation();
                    MainManager.getInstance().getAnnotationManager().requestAoPrimitiveSet(FrmMainView.this);
                }
            }
        });

        //enable undo redo
        MainManager.getInstance().getAnnotationManager().setAoChangedAction(()->{
            mView.post(()->{
                // canUndo and canRedo are read inside the posted block, so the buttons reflect the
                // state when the block runs.
                mFrmBottomToolbar.enableUndoAndRedo(MainManager.getInstance().getAnnotationManager().canUndo(),
                        MainManager.getInstance().getAnnotationManager().canRedo());
            });
        });

        MainManager.getInstance().getSceneManager().getPdfSourceManager().registerObserver(new PdfSourceManager.IPdfSourceObserver() {
            @Override
            public void onPdfImport(PdfSourceManager.PdfSourceImportBean bean, boolean iPlayerPagePos) {

            }

            @Override
            public void onPdfPositionChanged(int currentPos, int totalPos) {
                // Strokes belong to the previous PDF page. Annotation mode is left without
                // clearing, and then the primitives are dropped explicitly.
                cancelAnnotationModeNoClear();
                MainManager.getInstance().getAnnotationManager().clearPrimitives();
            }

            @Override
            public void onPdfScaleChanged(int scale) {
            }
        });

        MainManager.getInstance().getSceneManager().getWebSourceManager().registerObserver(new WebSourceManager.IWebSourceObserver() {
            @Override
            public void onWebPageImport(int currentPosition, ResourceProtocol.ResourceInfo info, boolean isPlayingContent) {
            }

            @Override
            public void onWebScaleChanged(int scale) {
                // A web scale change invalidates existing strokes in the same way as a PDF page
                // change.
                cancelAnnotationModeNoClear();
                MainManager.getInstance().getAnnotationManager().clearPrimitives();
            }

            @Override
            public void onWebBrowserChanged(SceneProtocol.ResponseGetDeviceStatus.ResponseInfo.WebBrowser webBrowser) {
                //do nothing

            }

            @Override
            public void onDataSetChanged(List<ResourceProtocol.ResourceInfo> webResourceList) {

            }
        });

        // The remote control view may be absent, so every call on it is guarded.
        if(mFrmRemoteControlView != null) {
            mFrmRemoteControlView.onCreate();
        }

        // The operator or watcher role is applied once here, after all observers are registered.
        if(ObserverManager.getInstance().isOperator()){
            changeToOperator();
        }else{
            changeToWatcher();
        }
        FileLogUtils.getInstance().init(mActivity);
    }


    @Override
    public void onResume() {
        LogUtils.d("Activity onResume 1");
        // mActivityPaused is set in onPause, so the first onResume after onCreate does not show
        // the reconnect view. Only a resume that follows a pause does.
        if (mActivityPaused) {
            showReconnectView();
            if (mFrmSceneEditView != null)
                mFrmSceneEditView.onResume();
        }
        LogUtils.d("Activity onResume 2");
    }




    @Override
    public void onPause() {
        LogUtils.d("Activity onPause 1");
        // doPause runs before the flag is set, and the scene edit view is paused last.
        doPause();
        mActivityPaused = true;
        LogUtils.d("Activity onPause 2");

        if (mFrmSceneEditView!= null)
            mFrmSceneEditView.onPause();
    }

    /**
     * Tears down the device session: logout, scene info, SRT stream, preview and thumbnail mixers,
     * queued commands, and cache. Afterwards the next preview surface has to start the mixer
     * again.
     */
    private void doPause() {
        // Drops any queued reconnect attempt so it cannot fire after logout.
        mHandler.removeMessages(EVENT_TRY_RECONNECT);
        mFrmSideToolbar.quickCancel();
        mFrmHeaderToolbar.setSelected(0,false);
        MainManager.getInstance().logout();
        MainManager.getInstance().getSceneManager().clearSceneInfo();
        MainManager.getInstance().getSrtManger().stopSrt(false);
        MainManager.getInstance().getOpenglMixer().stopPreviewMixer();
        MainManager.getInstance().getOpenglMixer().clearThumbMixer();
        MainManager.getInstance().getCommandManager().clearCommands();
        MainManager.getInstance().getOpenglMixer().stopCache();
        // Forces surfaceCreated to start the preview mixer again after resume.
        mNeedInitSrtClient = true;
    }

    @Override
    public void onDestroy() {
        MainManager.getInstance().getCommandManager().unregNotifyReceiver(this);
        mFrmSideToolbar.onDestroy();
        // mPreviewManager is only assigned in onCreate, so it can be null here.
        if(mPreviewManager != null){
            mPreviewManager.deInit();
        }

        if(mSelector != null){
            mSelector.destory();
        }

        if(mFrmWaitUploadView != null)
            mFrmWaitUploadView.onDestroy();

        if(mFrmMusicPreviewPopup != null)
            mFrmMusicPreviewPopup.onDestroy();

        if(mFrmSourceControlBar != null)
            mFrmSourceControlBar.onDestroy();

        mFrmRecordCountDownView.onCreate();

        mFrmLayoutPopupView.onDestroy();

        mFrmHeaderToolbar.destroy();

        mLayoutDebugInfo.destroy();

        mFrmSceneEditView.onDestroy();

        if(mFrmRemoteControlView != null)
            mFrmRemoteControlView.onDestroy();

        FileLogUtils.getInstance().deInit();
        EventBus.getDefault().unregister(this);
        //unregister observe
        Dispatcher.getInstance().unregister(this, 2);
    }

    @Override
    public void setupViewGroup() {
        // Inflated with a null parent, so the layout_ attributes on the root element of
        // activity_main are not applied.
        mView = (ViewGroup) mFlater.inflate(R.layout.activity_main, null);
    }
}
