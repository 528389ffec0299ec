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
import com.lanlefen.usbfusion.ux.MainView.Dialog.FrmAddSceneDialog;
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
import android.animation.LayoutTransition;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.StringUtils;
import com.lanlefen.usbfusion.controller.PtzController;
import com.lanlefen.usbfusion.controller.response.SelectPtzResponse;
import com.lanlefen.usbfusion.utils.ArrayUtils;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.utils.ViewUtils;
import com.lanlefen.usbfusion.ux.Controller.MainViewHelper;
import com.lanlefen.usbfusion.ux.MainView.Dialog.SelectPtzSourceDialog;
import com.lanlefen.usbfusion.ux.ptz.model.PTZControlInfo;
import android.view.MotionEvent;
import com.lanlefen.usbfusion.MainActivity;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmVideoControlView;
import com.blankj.utilcode.util.AppUtils;
import com.hjq.toast.ToastUtils;
import com.lanlefen.usbfusion.common.Common;
import com.lanlefen.usbfusion.common.VersionControl;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.Command.RequestCommand;
import com.lanlefen.usbfusion.controller.ShowManager;
import com.lanlefen.usbfusion.model.AnnotationProtocol;
import com.lanlefen.usbfusion.utils.SharedPreferencesUtils;
import com.lanlefen.usbfusion.utils.VersionUtil;
import com.lanlefen.usbfusion.ux.Controller.SelectedLayerHelper;
import com.lanlefen.usbfusion.ux.MainView.Dialog.FrmVersionWarningDialog;
import org.json.JSONException;
import org.json.JSONObject;
import com.lanlefen.usbfusion.interfaces.CaptureScreenCallback;
import com.lanlefen.usbfusion.model.EditorMessage;
import com.lanlefen.usbfusion.model.EventMessage;
import com.lanlefen.usbfusion.ux.Controller.SceneInfoHelper;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import android.content.DialogInterface;
import android.view.Gravity;
import com.lanlefen.usbfusion.model.AnnotationBuilder;
import com.lanlefen.usbfusion.ux.interfaces.OnAddResourceListener;
import com.lanlefen.usbfusion.ux.interfaces.OnSelectListener;
import android.graphics.RectF;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lanlefen.usbfusion.utils.FrameAnimationHelper;
import android.animation.Animator;
import android.animation.ValueAnimator;
import androidx.core.content.ContextCompat;
import com.lanlefen.usbfusion.ux.Controller.ConnectionHelper;
import com.lanlefen.usbfusion.controller.AnnotationManager;
import com.lanlefen.usbfusion.controller.SceneManager;
import java.util.Locale;
import android.os.Message;
import com.blankj.utilcode.util.Utils;
import com.lanlefen.usbfusion.ux.Gallery.util.MimeType;

/**
 * Main screen frame. It takes device commands as a Receiver, handler messages through
 * Handler.Callback, and Dispatcher notifications as an Observer.
 *
 * Hosts the main preview screen. It builds every toolbar, popup and dialog around the 16:9 GL
 * preview and tears down transient overlays in closeVisible.
 *
 * Main frame view that wires the toolbars, popups and gesture listeners to the main controller. It
 * also acts as the callback for its own handler, which receives MSG_LAYOUT_ANNOTATION.
 *
 * Main screen frame. It receives device command responses and notifications, updates its own
 * state, and then forwards each event to its toolbars, popups and preview.
 *
 * Main screen: routes header, menu, popup and record events to the toolbars and MainManager, and
 * reacts to EventBus messages on the main thread.
 *
 * Main screen frame that routes header, bottom bar, whiteboard and text events to the UI
 * components and to MainManager.
 *
 * Main frame that routes integer event codes from toolbars, popups and the side bar to
 * MainManager. Most popups and overlays are created on first use, so fields such as
 * mFrmNoteBgSelectorView can still be null.
 *
 * main preview screen; the handler posts messages back to this object as its Handler.Callback, on
 * the thread that created the frame
 *
 * Main view. Handles back keys, device and scene change notifications,
 * file upload results, toolbar refreshes and reconnect messages.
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
    /**
     * Handler(Callback) binds to the looper of the thread that builds this view and passes each
     * message to this instance.
     */
    /**
     * Handler(Callback) binds to the creating thread's Looper, so this view must be constructed on
     * a Looper thread such as the main thread.
     */
    /**
     * Messages are handled by this class's handleMessage; hiddenReconnectView removes what=1.
     */
    /**
     * created with this as callback, so removeMessages/sendEmptyMessageDelayed below all go
     * through the same queue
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
    /**
     * True means the next onConnectDevice must start the preview mixer. It is set whenever the GL
     * surface moves to another parent or the mixer fails to start.
     */
    private  boolean mNeedInitSrtClient = true;

    private int videoMarginBottom;
    //the margin bottom of gl preview
    private int previewMarginBottom;
    private int marginRight;
    //the margin top of gl preview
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

    /**
     * Only handleAnnotationEvent updates these two fields. Ink changes made through
     * handlePainterSelectedEvent type 6 leave them as they were.
     */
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
    /**
     * Shared rectangle that is refilled by getGlobalVisibleRect before its values are used.
     */
    private Rect mPreviewRect = new Rect();
    /**
     * True while the exit-full-screen animation runs; blocks a second animation from starting.
     */
    private boolean mCancelFullInAnim = false ;
    /**
     * True while the enter-full-screen animation runs; also keeps mShowSideBeforeNote from being
     * overwritten mid-animation.
     */
    private boolean mConvertFullInAnim = false ;

    /**
     * Whether the side toolbar was visible (non-zero background left margin) when full screen was
     * entered; decides whether cancelFullScreen animates it back.
     */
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
        mFrmHeaderToolbar.setSelected(FrmHeaderToolbar.HEADER_TOOL_TYPE_SWITCH,false);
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

        mFrmRecordCountDownView.onDestroy();

        mFrmLayoutPopupView.onDestroy();

        mFrmHeaderToolbar.destroy();

        mLayoutDebugInfo.destroy();

        mFrmSceneEditView.onDestroy();

        if(mFrmRemoteControlView != null)
            mFrmRemoteControlView.onDestroy();

        mFrmLogView.onDestroy();
        mFrmWaitReconnectView.onDestroy();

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



    @Override
    protected void setupUiEvents() {
        // The activity must be a MainActivity, or this cast throws ClassCastException.
        mFrmMainController = ((MainActivity) mActivity).getMainController();
        mFrmMainController.setupViewEvents();
        mGestureHelper = mFrmMainController.getGestureHelper();
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Checking for ACTION_DOWN hides the navigation bar once per gesture instead of on
                // every move event.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    UIHelper.hideNavigationBar(mActivity);
                }
                if (mFrmSourceControlBar != null) {
                    mFrmSourceControlBar.clearFocus();
                }
                // Returning false leaves the event unconsumed, so the view's normal touch handling
                // still runs.
                return false;
            }
        });
        mGLSurfaceView.setOnTouchListener(mFrmMainController.getTouchListener());
        mFrmHeaderToolbar.onEvent(mFrmMainController);
        mFrmBottomToolbar.onEvent(mFrmMainController);
        mFrmSideToolbar.onEvent(mFrmMainController);
        mFrmSideToolbar.setOnScrollListener(() -> {
            if (mFrmSourceControlBar != null) {
                mFrmSourceControlBar.clearFocus();
            }
        });
        mFrmCameraControlBar.onEvent(mFrmMainController);
        mFrmLayoutPopupView.onEvent(mFrmMainController);
        mFrmTextInputView.onEvent(mFrmMainController);
        mFrmMovedEditTextView.onEvent(mFrmMainController);
        mFrmPainterSettingPopup.onEvent(this::handlePainterSelectedEvent);
        mFrmWBControlView.onEvent(this::handleWBControlEvent);
        mGestureHelper.addGestureListener(mVideoControlManager.getVideoGestureListener());
        mGestureHelper.addGestureListener(mFrmMainController.getTempEditListener());
        mGestureHelper.addGestureListener(mFrmSourceControlBar.getGestureListener());
        mGestureHelper.addGestureListener(getPreviewGestureListener());
        mFrmNoteShortcut.onEvent(mFrmMainController);
        mAnnotationSettingPopup.onEvent(this::handleAnnotationEvent);
        mVideoControlManager.onHeightChanged(new FrmVideoControlView.OnHeightChangedListener() {
            @Override
            public void onHeightChanged(int height) {
                LogUtils.d("onHeightChanged height=" + height);
                // The height is subtracted from the current translation, so calls add up. For
                // example, from 0 a height of 120 gives -120, and a second 120 gives -240.
                mFrmBottomToolbar.getViewGroup().setTranslationY(mFrmBottomToolbar.getViewGroup().getTranslationY() - height);
            }
        });
        mFrmSourceControlBar.setOnShowPdfDetail(v -> {
            // The PDF preview is created on first use and reused on later requests.
            if (mFrmPreviewPdfView == null) {
                mFrmPreviewPdfView = new FrmPreviewPdfView(mActivity);
            }
            // The preview is added to the view only when setData reports success.
            if (mFrmPreviewPdfView.setData()) {
                mFrmPreviewPdfView.addToParent(mView);
            }
        });
    }

    /**
     * The listener is built once and the same instance is returned on later calls.
     */
    private GestureHelper.SimpleGestureListener getPreviewGestureListener() {
        if (mPreviewGestureListener == null) {
            mPreviewGestureListener = new GestureHelper.SimpleGestureListener() {

                @Override
                public void onClick(MotionEvent event, int pointerIndex) {
                    getSelector().attachDividerDrager(getPreviewRect(), mGLSurfaceView, mAspectFrameLayout);
                    // Message 2 is posted 2000 ms after a click without first removing one that is
                    // already pending.
                    mHandler.sendEmptyMessageDelayed(MSG_LAYOUT_ANNOTATION, 2000);
                }

                @Override
                public void onDoubleTap(int pointerIndex) {
                }

                @Override
                public void onDrag(int pointerIndex) {
                    // Removing before re-posting keeps at most one MSG_LAYOUT_ANNOTATION pending from these
                    // events. Each drag, down or up restarts the 2000 ms countdown.
                    mHandler.removeMessages(MSG_LAYOUT_ANNOTATION);
                    mHandler.sendEmptyMessageDelayed(MSG_LAYOUT_ANNOTATION, 2000);
                }

                @Override
                public void onTouchDown(int pointerIndex) {
                    mHandler.removeMessages(MSG_LAYOUT_ANNOTATION);
                    mHandler.sendEmptyMessageDelayed(MSG_LAYOUT_ANNOTATION, 2000);
                }

                @Override
                public void onTouchUp(int pointerIndex) {
                    mHandler.removeMessages(MSG_LAYOUT_ANNOTATION);
                    mHandler.sendEmptyMessageDelayed(MSG_LAYOUT_ANNOTATION, 2000);
                }

                @Override
                public void onScroll(int pointerIndex, MotionEvent down, MotionEvent current, float distanceX, float distanceY) {
                    // Raw coordinates are relative to the screen, so the check against the toolbar
                    // width does not depend on which view received the event.
                    float downX = down.getRawX();
                    float downY = down.getRawY();
                    float currentX = current.getRawX();
                    float currentY = current.getRawY();

                    LogUtils.d("debug_preview_gesture", "downX=" + downX + " (currentX - downX)=" + (currentX - downX)
                            + " (currentY - downY)=" + (currentY - downY));
                    // A swipe must start within the side toolbar's width, move more than 160 px
                    // right, and drift less than 160 px vertically. For example, down at (20, 300)
                    // and current at (200, 350) gives dx 180 and dy 50, which triggers.
                    if (downX < FrmSideToolbar.getWidth()) {
                        // from sidebar start slide
                        if ((currentX - downX) > 160.0F && Math.abs(currentY - downY) < 160.0F) {
                            cancelFullScreen(true);
                            // Header tab 1 is selected for the note type, otherwise tab 0.
                            if (mFrmSideToolbar.isCurrentNoteType()) {
                                mFrmHeaderToolbar.setSelected(FrmHeaderToolbar.HEADER_TOOL_TYPE_SCENE_ADD_NOTE, true);
                            } else {
                                mFrmHeaderToolbar.setSelected(FrmHeaderToolbar.HEADER_TOOL_TYPE_SWITCH, true);
                            }
                        }
                    }


                }
            };
        }
        return mPreviewGestureListener;
    }



    /**
     * Handles one command code. Several cases fall through on purpose, and some paths in 1007
     * return early, which skips the forwarding at the end.
     */
    @Override
    public void handleReceive(final int cmd, String responseJson, Command command) {
        boolean isNote;
        switch (cmd) {
            case SceneProtocol.SCENE_REQEUST_GET_THUBM_PIC:
                final int id = ((RequestCommand) command).getSourceId();

                LogUtils.d("SCENE_REQEUST_GET_THUBM_PIC currentMusicId=" + MainManager.getInstance().getMusicStateManager().getCurId() + " SourceId=" + id);
                // Thumbnails arrive for every music item, so the header cover is refreshed only
                // for the one currently playing.
                if (id == MainManager.getInstance().getMusicStateManager().getCurId()) {
                    mFrmHeaderToolbar.setMusicCover(MainManager.getInstance().getMusicStateManager().getCurId());
                }
                break;
            case SceneProtocol.CMD_MUSIC_REQUEST_GET_MUSIC_LIST:
                List<ResourceProtocol.MusicInfo> musicList = MainManager.getInstance().getResourceManager().getMusicList();
                // A null music list sends no thumbnail requests.
                if (musicList != null) {
                    for (ResourceProtocol.MusicInfo info : musicList) {
                        MainManager.getInstance().requestPicThumb(info.id, 0, false, this);
                    }
                }
                break;
            case SceneProtocol.CMD_REQUEST_GET_DEVICE_STATUS:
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
            case SceneProtocol.CMD_HID_REQUEST_ACTION:
                Log.d("FrmMainView", "CMD_HID_REQUEST_ACTION response:" + responseJson);
                break;
            case SceneProtocol.CMD_SCENE_REQUEST_EXIT_SCENE_EDIT:
                LogUtils.d("cancelEditMode CMD_SCENE_REQUEST_EXIT_SCENE_EDIT isVisible=" + mFrmSceneEditView.isVisible());
            // No break above: a 10001 response logs and then falls through to run the same header,
            // camera and note refresh as 30002.
            case SceneProtocol.CMD_NOTE_REQUEST_EXIT_EDIT:
                updateHeaderBar();
                updateCameraLayer();
                updateNoteScene();
                break;
            case SceneProtocol.CMD_SCENE_REQUEST_GET_EDIT_SCENE:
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
                            SceneProtocol.LayerInfo croppingLayer = MainManager.getInstance().getSceneManager().getLayerInCurrent(layerId);
                            SelectedLayerHelper.getInstance().setSelectedLayer(croppingLayer);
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
            case SceneProtocol.CMD_SCENE_REQUEST_ENTER_SCENE_EDIT:
                SceneProtocol.ResponseHeader response = GsonUtils.fromJson(responseJson, SceneProtocol.ResponseHeader.class);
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
            case SceneProtocol.CMD_SCENE_REQUEST_GET_SCENE_LIST:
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
            case SceneProtocol.CMD_SCENE_NOTIFY_CURRENT_CHANGED:
                SceneProtocol.SceneInfo oldScene = MainManager.getInstance().getSceneManager().getCurrentScene();
                if (oldScene == null) {
                    break;
                }
                isNote = oldScene.getType() == 4;
                MainManager.getInstance().getSceneManager().handlerNotifySceneChanged(responseJson);
                int currentSceneId = MainManager.getInstance().getSceneManager().getCurrentSceneId();
                SceneProtocol.SceneInfo newScene = MainManager.getInstance().getSceneManager().getCurrentScene();
                Log.d("add_convert", "CMD_SCENE_NOTIFY_CURRENT_CHANGED prev sceneId=" + oldScene.getId() + " isNote=" + isNote + " sceneId=" + currentSceneId + " scene=" + newScene);

                // Leaving a note scene means the new id is below 100 or the new scene's type is
                // not 4. The annotation toolbar is then returned to the state saved in
                // mShowAnnotationBeforeNote when the note scene was entered.
                if (isNote && (currentSceneId < 100 || newScene == null || newScene.getType() != 4)) {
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
            case SceneProtocol.CMD_SCENE_REQUEST_SWITCH_SCENE:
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
            case SceneProtocol.CMD_SCENE_REQUEST_REMOVE_SCENE:
                updateHeaderBar();
                updateNoteScene();
                SceneProtocol.ResponseHeader removeSceneResponse = GsonUtils.fromJson(responseJson, SceneProtocol.ResponseHeader.class);
                // Result 39 is a mismatch. A bundle value of 4 selects mismatch string 3, and any
                // other value selects 1.
                if (removeSceneResponse.result == 39) {
                    int value = command.getBundleValue();
                    MainViewHelper.showTextToast(this.mActivity, MainViewHelper.getSuitableMismatchStr(value == 4 ? 3 : 1));
                } else if (removeSceneResponse.result == 48) {
                    MainViewHelper.showTextToast(this.mActivity, R.string.info_changed);
                }
                break;
            case SceneProtocol.CMD_SCENE_REQUEST_IMPORT_SOURCE:
                SceneProtocol.ResponseHeader importResponse = GsonUtils.fromJson(responseJson, SceneProtocol.ResponseHeader.class);

                // Bundle value 6 marks a music import. On success the imported item goes to the
                // music preview popup, and a null item is still reported as a failure.
                if (command.hasKey(SceneProtocol.getSuitableBundleKey(cmd)) && command.getBundleValue() == 6) {
                    if (importResponse != null && !importResponse.isSuccess()) {
                        int errorType = importResponse.result;
                        // Error results 7, 9, 11 and 29 have their own messages. Any other failure
                        // shows the generic import-failed text.
                        if (errorType == 7 || errorType == 9 || errorType == 11 || errorType == 29) {
                            MainViewHelper.showTextToast(this.mActivity, MainViewHelper.getSuitableRecordError(importResponse.result));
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
                    if (importResponse != null && !importResponse.isSuccess()) {
                        int errorType = importResponse.result;
                        if (errorType == 7 || errorType == 9 || errorType == 11 || errorType == 29) {
                            MainViewHelper.showTextToast(this.mActivity, MainViewHelper.getSuitableRecordError(importResponse.result));
                        } else {
                            MainViewHelper.showTextToast(this.mActivity, mActivity.getString(R.string.import_failed));
                        }
                    }
                }
                // Bundle value 13 with a success result marks the PDF source as imported.
                if (importResponse != null && importResponse.isSuccess() && command.getBundleValue() == 13) {
                    MainManager.getInstance().getSceneManager().getPdfSourceManager().setImportedSource(true);
                }
                break;
            case SceneProtocol.CMD_SCENE_REQUEST_IMPORT_BG_LAYER_SOURCE:
                SceneProtocol.ResponseHeader bgImportResponse = GsonUtils.fromJson(responseJson, SceneProtocol.ResponseHeader.class);
                if (!bgImportResponse.isSuccess()) {
                    // Status 9 shows the decoding-error toast, and the result-based toast below
                    // still follows it.
                    if (bgImportResponse.status == 9) {
                        MainViewHelper.showTextToast(this.mActivity, mActivity.getString(R.string.import_failed_decoding_error));
                    }
                    int errorType = bgImportResponse.result;
                    if (errorType == 5 || errorType == 7 || errorType == 9 || errorType == 11 || errorType == 29) {
                        MainViewHelper.showTextToast(this.mActivity, MainViewHelper.getSuitableRecordError(bgImportResponse.result));
                    } else {
                        MainViewHelper.showTextToast(this.mActivity, mActivity.getString(R.string.import_failed));
                    }

                }
                break;
            case SceneProtocol.CMD_NOTE_REQUEST_IMPORT_BG_SOURCE:
                SceneProtocol.ResponseHeader noteBgImportResponse = GsonUtils.fromJson(responseJson, SceneProtocol.ResponseHeader.class);
                if (noteBgImportResponse.isSuccess()) {
                    //导入成功 刷新用户图片列表
                    MainManager.getInstance().requestGetNoteBgResources(this);
                } else {
                    if (noteBgImportResponse.status == 9) {
                        MainViewHelper.showTextToast(this.mActivity, mActivity.getString(R.string.import_failed_decoding_error));
                    }
                    int errorType = noteBgImportResponse.result;
                    // Unlike the 20000 path, result 5 also gets its own message here.
                    if (errorType == 5 || errorType == 7 || errorType == 9 || errorType == 11 || errorType == 29) {
                        MainViewHelper.showTextToast(this.mActivity, MainViewHelper.getSuitableRecordError(noteBgImportResponse.result));
                    } else {
                        MainViewHelper.showTextToast(this.mActivity, mActivity.getString(R.string.import_failed));
                    }
                }
                break;
            case SceneProtocol.CMD_NOTE_REQUEST_ADD:
                updateHeaderBar();
                break;
            case SceneProtocol.CMD_ALBUM_REQUEST_START_RECORD:
                SceneProtocol.ResponseHeader startRecordResponse = GsonUtils.fromJson(responseJson, SceneProtocol.ResponseHeader.class);
                if (startRecordResponse != null && !startRecordResponse.isSuccess()) {
                    MainViewHelper.showTextToast(this.mActivity, MainViewHelper.getSuitableRecordError(startRecordResponse.result));
                }
                break;
            case SceneProtocol.CMD_DEVICE_NOTIFY_WEB_BROWSER_KEYBOARD_REQUESTED:
                try {
                    JSONObject jsonObject = new JSONObject(responseJson);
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
            case SceneProtocol.CMD_SHOW_REQUEST_SWITCH:
                handleSwitchShow();
                break;
            case SceneProtocol.CMD_SHOW_REQUEST_REMOVE:
                SceneProtocol.ResponseHeader removeShowResponse = GsonUtils.fromJson(responseJson, SceneProtocol.ResponseHeader.class);
                if (removeShowResponse.result == 39) {
                    MainViewHelper.showTextToast(this.mActivity, MainViewHelper.getSuitableMismatchStr(2));
                } else if (removeShowResponse.result == 48) {
                    MainViewHelper.showTextToast(this.mActivity, R.string.info_changed);
                }
                break;
            case SceneProtocol.CMD_SHOW_REQUEST_GET_LIST:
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
            case SceneProtocol.CMD_SHOW_REQUEST_ADD:
                MainManager.getInstance().requestShowList(this);
                break;
            case SceneProtocol.CMD_APP_PASSWORD_CHANGED:
                boolean observerSettingChanged;

                SceneProtocol.NotifyPasswordChanged pwCmd = GsonUtils.fromJson(responseJson, SceneProtocol.NotifyPasswordChanged.class);
                try {
                    JSONObject jsonObject = new JSONObject(responseJson);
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
        mFrmHeaderToolbar.handleReceive(cmd, responseJson, command);
        mFrmBottomToolbar.handleReceive(cmd, responseJson, command);
        if (!mFrmSceneEditView.isVisible()) {
            mFrmSideToolbar.handleReceive(cmd, responseJson, command);
        }
        if (mFrmSelectShowPopup != null) {
            mFrmSelectShowPopup.handleReceive(cmd, responseJson, command);
        }
        if (mFrmPreviewPdfView != null && mFrmPreviewPdfView.isVisible()) {
            mFrmPreviewPdfView.handleReceive(cmd, responseJson, command);
        }
        mFrmSourceControlBar.handleReceive(cmd, responseJson, command);
        mVideoControlManager.handleReceive(cmd, responseJson, command);
        mFrmPainterSettingPopup.handleReceive(cmd, responseJson, command);
        mAnnotationSettingPopup.handleReceive(cmd, responseJson, command);
        mFrmNoteShortcut.handleReceive(cmd, responseJson, command);
        if (mFrmNoteBgSelectorView != null)
            mFrmNoteBgSelectorView.handleReceive(cmd, responseJson, command);
        mFrmSceneEditView.handleReceive(cmd, responseJson, command);
        mFrmLayoutPopupView.handleReceive(cmd, responseJson, command);
        mPreviewManager.handleReceive(cmd, responseJson, command);

    }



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
        // Removing the pending message first means only one MSG_LAYOUT_ANNOTATION is ever queued, so every
        // drag restarts the 2000 ms timer and it fires only 2 s after the last drag.
        mHandler.removeMessages(MSG_LAYOUT_ANNOTATION);
        mHandler.sendEmptyMessageDelayed(MSG_LAYOUT_ANNOTATION, 2000);
        mFrmMainController.mEverTempEdit = true;
        EventBus.getDefault().post(new EditorMessage.TempMoveDividerEvent(true, position));
    }

    public void handlePopupEvent(int eventID, Object data) {
        switch (eventID) {
            case 8:
                showMusicListPopup();
                break;
            case FrmLayoutPopupView.POPUP_EVENT_POP_MUSIC_PLAYER:
                mFrmHeaderToolbar.setSelected(FrmHeaderToolbar.HEADER_TOOL_TYPE_BGM, false);
                break;
            case FrmLayoutPopupView.POPUP_EVENT_POP_VOLUME_CONTROLLER:
                mFrmHeaderToolbar.setSelected(FrmHeaderToolbar.HEADER_TOOL_TYPE_VOLUME, false);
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
            case FrmHeaderToolbar.HEADER_TOOL_TYPE_SWITCH:
                mFrmLayoutPopupView.popAll();
                // Tapping the tab that is already selected leaves full screen and deselects it
                // instead of switching again.
                if (mFrmHeaderToolbar.isSelected(FrmHeaderToolbar.HEADER_TOOL_TYPE_SWITCH)) {
                    convertFullScreen(false);
                    mFrmHeaderToolbar.setSelected(FrmHeaderToolbar.HEADER_TOOL_TYPE_SWITCH, false);
                } else {
                    selectSceneTab();
                }
                break;
            case FrmHeaderToolbar.HEADER_TOOL_TYPE_SCENE_ADD_NOTE:
                if (mFrmHeaderToolbar.isSelected(FrmHeaderToolbar.HEADER_TOOL_TYPE_SCENE_ADD_NOTE)) {
                    convertFullScreen(false);
                    mFrmHeaderToolbar.setSelected(FrmHeaderToolbar.HEADER_TOOL_TYPE_SCENE_ADD_NOTE, false);
                } else {
                    selectNoteTab();
                }
                break;
            case FrmHeaderToolbar.HEADER_TOOL_TYPE_GALLERY:
                go2Gallery();
                break;
            case FrmHeaderToolbar.HEADER_TOOL_TYPE_SETTING:
                FrmMoreMenuDialog dialog = mFrmMoreMenuDialog;
                mFrmHeaderToolbar.setSelected(FrmHeaderToolbar.HEADER_TOOL_TYPE_SETTING, true);
                // Listeners are set again on each open, so the dismiss callback always clears the
                // selection of item 2.
                dialog.onDismiss(dialog1 -> mFrmHeaderToolbar.setSelected(FrmHeaderToolbar.HEADER_TOOL_TYPE_SETTING, false));
                dialog.setOnItemClick((int which, View view1) ->{
                    switch (which) {
                    case FrmMoreMenuDialog.MENU_ITEM_SHOW:
                        mFrmSelectShowPopup.addToParent(mView);
                        mFrmSelectShowPopup.onItemEvent((int showEventID, int showID) -> {
                            switch (showEventID) {
                                case FrmSelectShowPopup.EVENT_SHOW_RENAME:
                                    updateHeaderBar();
                                    break;
                                case FrmSelectShowPopup.EVENT_SHOW_SWITCH:
                                    Logger.d("FrmMainView", "EVENT_SHOW_SWITCH Show");
                                    cancelAnnotationMode();
                                    MainManager.getInstance().requestSwitchShow(showID, this);
                                    break;
                                case FrmSelectShowPopup.EVENT_SHOW_DELETE:
                                    MainManager.getInstance().requestRemoveShow(showID, FrmMainView.this);
                                    updateHeaderBar();
                                    break;
                                case FrmSelectShowPopup.EVENT_SHOW_CREATE:
                                    // At most 50 shows; at 50 or more a toast is shown instead of
                                    // the create dialog.
                                    if (MainManager.getInstance().getShowManager().getShowList().size() >= 50) {
                                        MainViewHelper.showTextToast(mActivity, mActivity.getString(R.string.too_much_show));
                                    } else {
                                        getCreateShowDialog().text(MainViewHelper.obtainCreateShowName()).show();
                                    }
                                    break;
                            }
                        });
                        break;
                    case FrmMoreMenuDialog.MENU_ITEM_FTB:
                        boolean isFTBEnable = MainManager.getInstance().getSceneManager().isFTBEnable();
                        Logger.d("FrmMainView", "MENU_ITEM_FTB ftbEnable " + isFTBEnable);
                        // Toggle: when fade-to-black is on, send 0 to turn it off, otherwise send
                        // 1.
                        int ftbValue = isFTBEnable ? 0 : 1;
                        MainManager.getInstance().requestFTB(ftbValue, FrmMainView.this);
                        EventBus.getDefault().post(new EventMessage.HidUpdateMessage());

                        break;
                    case FrmMoreMenuDialog.MENU_ITEM_SCREENSHOT:
                        MainManager.getInstance().getCommandManager().requestScreenShot(FrmMainView.this);
                        break;
                    case FrmMoreMenuDialog.MENU_ITEM_OSD:
                        if (mFrmLayoutPopupView != null) {
                            mFrmLayoutPopupView.popupOSDPreviewer();
                        }
                        break;
                    case FrmMoreMenuDialog.MENU_ITEM_PREVIEW:
                        previewSelectDialog = new FrmPreviewSelectDialog(mActivity);
                        previewSelectDialog.show();


                        break;
                    case FrmMoreMenuDialog.MENU_ITEM_GALLERY:
                        go2Gallery();
                        break;
                    case FrmMoreMenuDialog.MENU_ITEM_SETTING:
                        go2Settings();
                        break;
                    case FrmMoreMenuDialog.MENU_ITEM_RECORD:
                        if (!MainManager.getInstance().getSceneManager().isRecording()) {
                            startRecord();
                        } else {
                            handlerStopRecord(true);
                        }
                        break;
                    case FrmMoreMenuDialog.MENU_ITEM_VOLUME:
                        mFrmLayoutPopupView.clearAnimation();
                        if (mFrmLayoutPopupView.isMusicPlayerPopup()) {
                            mFrmHeaderToolbar.setSelected(FrmHeaderToolbar.HEADER_TOOL_TYPE_BGM,false);
                        }
                        if (mFrmLayoutPopupView.isVolumeControllerPopup()) {
                            mFrmLayoutPopupView.popVolumeController();
                        } else {
                            mFrmLayoutPopupView.popupVolumeController();
                        }
                        break;
                    case FrmMoreMenuDialog.MENU_ITEM_BGM:
                        mFrmLayoutPopupView.clearAnimation();
                        if (mFrmLayoutPopupView.isVolumeControllerPopup()) {
                            mFrmHeaderToolbar.setSelected(FrmHeaderToolbar.HEADER_TOOL_TYPE_VOLUME,false);
                        }
                        LogUtils.d("FrmHeaderToolbar.HEADER_TOOL_TYPE_BGM onClick isMusicPlayerPopup=" + mFrmLayoutPopupView.isMusicPlayerPopup());
                        if (mFrmLayoutPopupView.isMusicPlayerPopup()) {
                            mFrmLayoutPopupView.popMusicPlayer();
                        } else {
                            mFrmLayoutPopupView.popupMusicPlayer();
                        }
                        break;
                    case FrmMoreMenuDialog.MENU_ITEM_HELP:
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
            case FrmHeaderToolbar.HEADER_TOOL_TYPE_RECORD:
                // The selection state of item 3 decides between starting and stopping a recording.
                if (!mFrmHeaderToolbar.isSelected(FrmHeaderToolbar.HEADER_TOOL_TYPE_RECORD)) {
                    startRecord();
                    mFrmHeaderToolbar.setSelected(FrmHeaderToolbar.HEADER_TOOL_TYPE_RECORD, true);
                    mFrmHeaderToolbar.updateRecordState(true);
                } else {
                    handlerStopRecord(false);
                }
                break;
            case FrmHeaderToolbar.SCENE_EDIT_EVENT_RECORD_INTERRUPTED:
                handleRecordInterrupted();
                break;
            case FrmHeaderToolbar.HEADER_TOOL_TYPE_SNAPSHOT:
                MainManager.getInstance().getCommandManager().requestScreenShot();
                break;
            case FrmHeaderToolbar.HEADER_TOOL_TYPE_SCENE_EDIT:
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
        mFrmHeaderToolbar.setSelected(FrmHeaderToolbar.HEADER_TOOL_TYPE_SCENE_ADD_NOTE, true);
        mFrmHeaderToolbar.setSelected(FrmHeaderToolbar.HEADER_TOOL_TYPE_SWITCH, false);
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
                    scene = MainManager.getInstance().getSceneManager().getSceneList().get(0);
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
        mFrmHeaderToolbar.setSelected(FrmHeaderToolbar.HEADER_TOOL_TYPE_SWITCH, true);
        mFrmHeaderToolbar.setSelected(FrmHeaderToolbar.HEADER_TOOL_TYPE_SCENE_ADD_NOTE, false);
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
                public void handleReceive(int cmd, String responseJson, Command command) {
                    SceneProtocol.ResponseHeader header = GsonUtils.fromJson(responseJson, SceneProtocol.ResponseHeader.class);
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
            mFrmHeaderToolbar.setSelected(FrmHeaderToolbar.HEADER_TOOL_TYPE_RECORD, false);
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
        mFrmHeaderToolbar.setSelected(FrmHeaderToolbar.HEADER_TOOL_TYPE_RECORD, false);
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
                MainManager.getInstance().requestStartRecord((cmd, responseJson, command) -> {
                    SceneProtocol.ResponseHeader header = GsonUtils.fromJson(responseJson, SceneProtocol.ResponseHeader.class);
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
            mFrmHeaderToolbar.setSelected(FrmHeaderToolbar.HEADER_TOOL_TYPE_RECORD, true);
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
            mFrmHeaderToolbar.setSelected(FrmHeaderToolbar.HEADER_TOOL_TYPE_RECORD, true);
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



    private void dismissMoreMenuDialog() {
		if(mFrmMoreMenuDialog != null && mFrmMoreMenuDialog.isVisible()) {
			mFrmMoreMenuDialog.dismiss();
		}
    }

    /**
     * Every scene returns to watcher mode, and scene type 1 additionally closes the board.
     */
    public void changeToDefault(final int sceneType) {
        closeVisible(false, 1);
        changeToWatcher();
        if (sceneType == 1) {
            closeBoard();
        }
    }


    private void closeBoard() {
        Logger.d("FrmMainView", "closeBoard boardMode " + MainManager.getInstance().getSceneManager().getCurrentAnnotationStatus().boardMode);
        mFrmWBControlView.hidden();
        // Board mode 2 is also used by case 2 of handleWBControlEvent and the unselected path of
        // bottom event 5 to leave the board.
        MainManager.getInstance().notifyBoardMode(2);
        adaptBoardColor(2);
        mFrmBottomToolbar.cancelBoard();
    }

    private void changeToWatcher() {
        convertFullScreen(false);
        mFrmHeaderToolbar.changeToWatcher();
        mFrmBottomToolbar.changeToWatcher();
        mFrmSourceControlBar.changeToWatcher();
    }


    private void changeToOperator() {
        mFrmHeaderToolbar.changeToOperator();
        mFrmBottomToolbar.changeToOperator();
        mFrmSourceControlBar.changeToOperator();
        if(!MainManager.getInstance().getSceneManager().isEditing()) {
        	// Runs 100 ms later on mHandler, so isNoteMode is read at that time, not when the
        	// operator view is set up.
        	mHandler.postDelayed(() -> {
        		boolean isNoteMode = MainManager.getInstance().getAnnotationManager().isNoteMode;
                if(!isNoteMode) {
        			selectSceneTab();
        		}else {
        			selectNoteTab();
        		}
        	}, 100);
        }
        // The countdown view is optional, so it is null-checked unlike the toolbars.
        if (mFrmRecordCountDownView != null) {
            mFrmRecordCountDownView.changeToOperator();
        }
    }

    public void handleRecordInterrupted() {
        // After an interrupted recording, header item 3 is replaced by item 4 and its selection is
        // cleared.
        mFrmHeaderToolbar.removeRightSectionItem(3);
        mFrmHeaderToolbar.setSelected(FrmHeaderToolbar.HEADER_TOOL_TYPE_RECORD, false);
        mFrmHeaderToolbar.addRightSectionItem(4);
        mFrmHeaderToolbar.updateAlbumThumb();
    }

    public void handleHeaderAnnotation(int eventType, int value) {
		Logger.d("FrmMainView", "handleHeaderAnnotation " + eventType);
        switch (eventType) {
            case 1:
            case 2:
            case 4:
                mFrmHeaderToolbar.selectEditorItem(303);
                mFrmHeaderToolbar.updateEditorShape(eventType);
                MainManager.getInstance().notifyAnnotation(
                        AnnotationBuilder.builder(2)
                                .shapeType(eventType)
                                .build(), true);
                break;
            case 300:
            case 301:
            case 302:
            case 306:
                mFrmHeaderToolbar.selectEditorItem(eventType);
                mFrmHeaderToolbar.updateEditorShape(eventType);
                MainManager.getInstance().notifyAnnotation(
                        AnnotationBuilder.builder(2)
                                .shapeType(mFrmHeaderToolbar.getHeaderEditor().getSuitableAnnotation(eventType))
                                .build(), true);
                break;
            case 303: {
                int preSelectType = mFrmHeaderToolbar.getHeaderEditor().getSelectedType();
                mFrmHeaderToolbar.selectEditorItem(303);
                MainViewHelper.showShapeChooserPopup(getShapeChooserPopup(),
                        mFrmHeaderToolbar.getShapeChooserView(), dialog -> {
                            // The previous selection is restored only if it was not the shape
                            // chooser itself, so the chooser item stays selected when it already
                            // was.
                            if (preSelectType != 303) {
                                mFrmHeaderToolbar.selectEditorItem(preSelectType);
                            }
                        });
                break;
            }
            case 305: {
                int preSelectType = mFrmHeaderToolbar.getHeaderEditor()
                        .getSelectedType();
                mFrmHeaderToolbar.selectEditorItem(305);
                mFrmPainterSettingPopup.convertNoteMode(true);
                // The fill option is offered only when the editor shape type is 1 or 2.
                boolean suppot = (mFrmHeaderToolbar.getEditorShapeType() == 1
                        || mFrmHeaderToolbar.getEditorShapeType() == 2);
                mFrmPainterSettingPopup.fill(suppot);
                MainViewHelper.showPainterChooserPopup(mFrmPainterSettingPopup,
                        mFrmHeaderToolbar.getStyleChooserView(), dialog -> {
                            // The painter popup always restores the previous selection on dismiss,
                            // even if it was 305.
                            mFrmHeaderToolbar.selectEditorItem(preSelectType);
                        });
                break;
            }
            case 304:
                // 500000 is the middle of the 0..1000000 normalized preview range.
                showTextInputView(500000, 500000, false);
                break;
            case 307:
            case 308:
            case 309:
                MainManager.getInstance().notifyAnnotation(
                        AnnotationBuilder.builder(3)
                                .operateType(mFrmHeaderToolbar.getHeaderEditor().getSuitableAnnotation(eventType))
                                .build(), true);
                break;
            case 25001:
            	// One-shot flag: when set, the whiteboard control is shown again before the note
            	// editor closes, then the flag is cleared.
            	if(mCancelNoteRecoverBoard) {
            		mFrmWBControlView.show();
            		mCancelNoteRecoverBoard = false;
            	}
            	// falls through to close the editor
            case 25002:
                convertHeaderToolBar();
                getNoteBgSelector().removeFromParent();
                MainManager.getInstance().getAnnotationManager().clearPrimitives();
                break;
            default:
                break;
        }
    }

    public void handleBottomBarEvent(int eventType, boolean sendToServer) {
        Logger.d("FrmMainView", "handleBottomBarEvent eventType " + eventType + " isSendServerOn " + sendToServer);
        // Every event except 10 and 14 dismisses the note background selector, because those two
        // toggle it themselves.
        if (FrmBottomToolbar.BOTTOM_TOOL_EVENT_EXTRA != eventType && FrmBottomToolbar.BOTTOM_TOOL_EVENT_BG != eventType) {
            if(getNoteBgSelector().hasParent()) {
            	getNoteBgSelector().removeFromParent();
            }
        }
        switch (eventType) {
            case FrmBottomToolbar.BOTTOM_TOOL_EVENT_LASERPOINT:
                MainManager.getInstance().notifyAnnotation(
                        AnnotationBuilder.builder(2)
                                .shapeType(mFrmBottomToolbar.getSuitableAnnotation(-1))
                                .build(), sendToServer);
                break;
            case FrmBottomToolbar.BOTTOM_TOOL_EVENT_PATH:
            case FrmBottomToolbar.BOTTOM_TOOL_EVENT_HIGHLIGHT:
            case FrmBottomToolbar.BOTTOM_TOOL_EVENT_SHAPE:
            case FrmBottomToolbar.BOTTOM_TOOL_EVENT_ERASE:
            case FrmBottomToolbar.BOTTOM_TOOL_EVENT_ARROWPATH:
                setStyleConfig(eventType, sendToServer);
                break;
            case FrmBottomToolbar.BOTTOM_TOOL_EVENT_TEXT:
            	// An open moved text is committed first, so starting a new text input does not
            	// discard it.
            	if(UIHelper.isVisible(mFrmMovedEditTextView.getViewGroup())) {
            		mFrmMovedEditTextView.confirm();
            	}
            	mGLSurfaceView.getGlobalVisibleRect(mPreviewRect);
            	showTextInputView(500000, 500000, false);
                break;
            case FrmBottomToolbar.BOTTOM_TOOL_EVENT_WHITEBOARD:
                if (mFrmBottomToolbar.isBoardSelected()) {
                    MainManager.getInstance().notifyBoardMode(2);
                    adaptBoardColor(2);
                    mFrmWBControlView.hidden();
                } else {
                    MainManager.getInstance().notifyBoardMode(1);
                    adaptBoardColor(1);
                    mFrmWBControlView.show();
                    mFrmWBControlView.setBoardMode(1);
                }
                break;
            case FrmBottomToolbar.BOTTOM_TOOL_EVENT_CLEAN:
                // At index 0 the shape is cleared first. Execution then continues into the
                // operation sent for 7 and 8.
                if (mFrmBottomToolbar.getCurrentIndex() == 0) {
                    MainManager.getInstance().notifyAnnotation(
                            AnnotationBuilder.builder(2)
                                    .shapeType(-1)
                                    .build(), sendToServer);
                }
            	mFrmMovedEditTextView.hidden();
            	// falls through to send the operation
            case FrmBottomToolbar.BOTTOM_TOOL_EVENT_UNDO:
            case FrmBottomToolbar.BOTTOM_TOOL_EVENT_REDO:
                MainManager.getInstance().notifyAnnotation(
                        AnnotationBuilder.builder(3)
                                .operateType(
                                        mFrmBottomToolbar
                                                .getSuitableAnnotation(eventType))
                                .build(), sendToServer);
                break;
            case FrmBottomToolbar.BOTTOM_TOOL_EVENT_EXTRA:
            case FrmBottomToolbar.BOTTOM_TOOL_EVENT_BG:
                if (MainManager.getInstance().getSceneManager().getCurrentScene().getType() == 4) {
                    // Toggles the selector: it is added when detached and removed when already
                    // attached.
                    if (!getNoteBgSelector().hasParent()) {
                        Rect rect = mFrmBottomToolbar.getItemVisibleRect(FrmBottomToolbar.BOTTOM_TOOL_EVENT_MORE);
                        // Aligns the selector's right edge with the right edge of bottom item 11.
                        int x = rect.right - getNoteBgSelector().getWidth();
                        // When bottom-aligned, y is the distance from the screen bottom to 16dp
                        // above the item. Example: screen 1080, item top 980, 16dp = 32 px gives
                        // 132.
                        int y = UIHelper.getScreenHeight(mActivity)
                                - rect.top + SizeUtils.dp2px(16);
                        if (!mFrmBottomToolbar.isAlignBottom()) {
                            // When top-aligned, y instead places the selector's bottom 16dp above
                            // the item's bottom, measured up from the screen bottom.
                            y = UIHelper.getScreenHeight(mActivity)
                                    - rect.bottom - SizeUtils.dp2px(16)
                                    - getNoteBgSelector().getHeight();
                        }
                        getNoteBgSelector().offset(x, y);
                        getNoteBgSelector().addToParent(mLayoutMain, mFrmBottomToolbar.isAlignBottom());
                    } else {
                        getNoteBgSelector().removeFromParent();
                    }
                } else {
					// Outside scene type 4, the same events save the note and disable the save
					// button.
					MainManager.getInstance().requestAddNote(0, true, this);
				    mFrmBottomToolbar.enableSave(false);
                	MainViewHelper.showTextToast(mActivity, R.string.note_save_done);
                }
                break;
            case FrmBottomToolbar.BOTTOM_TOOL_EVENT_MORE:
            	Rect rect = mFrmBottomToolbar.getItemVisibleRect(FrmBottomToolbar.BOTTOM_TOOL_EVENT_MORE);
                // Popup y depends on alignment. Bottom-aligned, it is measured up from the screen
                // bottom with BOTTOM gravity. Otherwise it is 16dp below the item's bottom edge
                // with TOP gravity.
                int y = UIHelper.getScreenHeight(mActivity) - rect.top + SizeUtils.dp2px(16);
                if (!mFrmBottomToolbar.isAlignBottom()) {
                    y = rect.bottom + SizeUtils.dp2px(16);
                    mAnnotationSettingPopup.gravity(Gravity.TOP | Gravity.LEFT);
                } else {
                    mAnnotationSettingPopup.gravity(Gravity.BOTTOM | Gravity.LEFT);
                }
                // Right-aligns the popup with item 11.
                int x = mFrmBottomToolbar.getItemVisibleRect(FrmBottomToolbar.BOTTOM_TOOL_EVENT_MORE).right - mAnnotationSettingPopup.getWidth();
                DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mFrmBottomToolbar.handleHiddenMore();
                    }
                };
                mAnnotationSettingPopup.onDismiss(listener)
                        .noteMode(mFrmSideToolbar.isCurrentNoteType())
                        .offset(x, y).show();
                break;
            case FrmBottomToolbar.BOTTOM_TOOL_EVENT_FLASHLIGHT: {
                // Closing hides the keyboard and every text and painter overlay before the style
                // is applied.
                if (mFrmTextInputView != null && mFrmTextInputView.isVisible()) {
                    KeyboardUtils.hideSoftInput(mActivity);
                    if (mFrmTextInputView.getViewGroup().getParent() != null) {
                        mFrmTextInputView.cancelFocus();
                        mFrmTextInputView.hidden();
                    }
                }
                if (mFrmMovedEditTextView.isVisible()) {
                    mFrmMovedEditTextView.hidden();
                }
                if (mFrmPainterSettingPopup != null && mFrmPainterSettingPopup.isVisible()) {
                    mFrmPainterSettingPopup.dismiss();
                }
                setStyleConfig(eventType, sendToServer);
                break;
            }
            case FrmBottomToolbar.BOTTOM_TOOL_EVENT_SHOW:
            	mVideoControlManager.hidden();	
				break;
				
            case FrmBottomToolbar.BOTTOM_TOOL_EVENT_HIDDEN:
            	updateVideoLayer();
            	break;
            case FrmBottomToolbar.BOTTOM_TOOL_EVENT_DRAG_ABORT:
            	Logger.d("customized_tool_debug", "FrmMainView", "abort event, updateVideoLayer.");
            	updateVideoLayer();
            	break;
        		
            default:
                break;
        }
    }
    private int getCurrentShapeType() {
        return MainManager.getInstance().getAnnotationManager().getLastSelectedShape();
    }

    private void setStyleConfig(int eventType, boolean sendToServer) {
        Logger.d("FrmMainView", "debug_annotation setStyleConfig eventType " + eventType);
        // Tapping a tool that is not current sends its style. Tapping the current tool again opens
        // its settings popup instead.
        if (mFrmBottomToolbar.getCurrentIndex() != eventType) {
            if (eventType == 3) {
                int shapeType = getCurrentShapeType();
                // shape type 4 uses the arrow width
                boolean isHandleThick = (shapeType == 4);
                Logger.d("FrmMainView", "debug_annotation setStyleConfig shapeType " + shapeType);

                MainManager.getInstance().notifyAnnotation(
                        AnnotationBuilder.builder(2)
                                .shapeType(shapeType)
                                .lineWidth(isHandleThick ? MainManager.getInstance().getSceneManager().getCurrentAnnotationStatus().arrowWidth :
                                        MainManager.getInstance().getSceneManager().getCurrentAnnotationStatus().lineWidth)
                                .build(), sendToServer);
                mFrmBottomToolbar.setShape(eventType);
            } else {
                // Event 0 is passed as -1, the same argument case 0 of handleBottomBarEvent uses.
                int eventT = (eventType == 0) ? -1 : eventType;
                MainManager.getInstance().notifyAnnotation(
                        AnnotationBuilder.builder(2)
                                .shapeType(mFrmBottomToolbar.getSuitableAnnotation(eventT))
                                .build(), sendToServer);
            }
        } else {
            showPainterPopup(eventType);
        }
    }

    public void showPainterPopup(int index) {
        // Only these tool indexes own a painter popup; any other index does nothing.
        if (index == 1
                || index == 2
                || index == 3
                || index == 6
                || index == 12) {
            Rect rect = mFrmBottomToolbar.getItemVisibleRect(index);
            int y = UIHelper.getScreenHeight(mActivity)
                    - rect.top + SizeUtils.dp2px(16);
            if (!mFrmBottomToolbar.isAlignBottom()) {
                y = rect.bottom + SizeUtils.dp2px(16);
                mFrmPainterSettingPopup.gravity(Gravity.TOP
                        | Gravity.LEFT);
            } else {
                mFrmPainterSettingPopup.gravity(Gravity.BOTTOM
                        | Gravity.LEFT);
            }

            // Centers the popup horizontally on the item. Example: item centerX 400, popup width
            // 300 gives x = 250.
            int x = mFrmBottomToolbar.getItemVisibleRect(index).centerX()
                    - (mFrmPainterSettingPopup.getWidth()/2);
            boolean fill = MainManager.getInstance()
                    .getAnnotationManager().isSelectFillShape();
            mFrmPainterSettingPopup.convertNoteMode(true);
            mFrmPainterSettingPopup.onDefaultDismiss()
                    .offset(x, y).fill(fill)
                    .isBottom(mFrmBottomToolbar.isAlignBottom()).show();
            // Shape (3) shows shape and line content, eraser (6) shows only eraser content, and
            // other tools show only line content.
            if (mFrmBottomToolbar.getCurrentIndex() == 3) {
                mFrmPainterSettingPopup.visibleShapeContent(true);
                mFrmPainterSettingPopup.visibleEraserContent(false);
                mFrmPainterSettingPopup.visibleLcContent(true);
            } else if (mFrmBottomToolbar.getCurrentIndex() == 6) {
                mFrmPainterSettingPopup.visibleShapeContent(false);
                mFrmPainterSettingPopup.visibleEraserContent(true);
                mFrmPainterSettingPopup.visibleLcContent(false);
            } else {
                mFrmPainterSettingPopup.visibleShapeContent(false);
                mFrmPainterSettingPopup.visibleEraserContent(false);
                mFrmPainterSettingPopup.visibleLcContent(true);
            }
        }
    }

    public void handleWBControlEvent(int eventType, int boardMode) {
        switch (eventType) {
            case FrmWBControlView.WB_CONTROL_SWITCH_BOARD:
                MainManager.getInstance().notifyBoardMode(boardMode);
                adaptBoardColor(boardMode);
                break;
            case FrmWBControlView.WB_CONTROL_CANCEL_BOARD:
                MainManager.getInstance().notifyBoardMode(2);
                adaptBoardColor(2);
                mFrmBottomToolbar.cancelBoard();
                break;
            default:
                break;
        }
    }

    public void handleMovedEditTextView(int type, Object obj) {
        switch (type) {
            case FrmMovedEditTextView.EVENT_TOGGLE_TEXT_INPUT:
                // positions are normalized to 0..1000000 of the preview area
                mGLSurfaceView.getGlobalVisibleRect(mPreviewRect);
            	
            	// Pixel offset of the dragged view inside the preview, divided by the preview
            	// size. Example: left 100, width 800, view X 500 gives 0.5.
            	float x = (mFrmMovedEditTextView.getViewGroup().getX() - mPreviewRect.left) / (float)mPreviewRect.width();
                float y = (mFrmMovedEditTextView.getViewGroup().getY() - mPreviewRect.top) / (float)mPreviewRect.height();
                // Clamped to 0..1000000 because the view can sit partly outside the preview. With
                // a zero-size preview, Infinity casts to Integer.MAX_VALUE and NaN to 0, so the
                // clamp still gives an in-range value.
                showTextInputView(Math.max(0, Math.min((int)(x * 1000000), 1000000)), 
                		Math.max(0, Math.min((int)(y * 1000000), 1000000)), true);
            	break;
            case FrmMovedEditTextView.EVENT_MOVED_EDITTEXT_CANCEL:
            	mFrmMovedEditTextView.hidden();
            	break;
            case FrmMovedEditTextView.EVENT_GET_TEXT_THUMB_DATA:
            	Rect textRect = new Rect();
            	mFrmMovedEditTextView.getTextContent().getGlobalVisibleRect(textRect);
            	getPreviewRect();
            	
            	// Converts the rendered text bounds to preview-normalized units with rounding.
            	// Example: text left 300, preview left 100, width 800 gives 250000. A zero preview
            	// width makes Math.round return Integer.MAX_VALUE or 0.
            	int textX = Math.round((textRect.left - mPreviewRect.left) * 1000000f / mPreviewRect.width());
            	int textY = Math.round((textRect.top - mPreviewRect.top) * 1000000f / mPreviewRect.height());
            	int textWidth = Math.round(textRect.width() * 1000000f / mPreviewRect.width());
            	int textHeight = Math.round(textRect.height() * 1000000f / mPreviewRect.height());
            	Log.d("debug_textThumb", "textX=" + textX + " textY=" + textY + " textWidth=" + textWidth + " textHeight=" + textHeight);
            	AnnotationProtocol.Annotation annotation = AnnotationBuilder.builder(2).shapeType(7)
            			.textImageData(mFrmMovedEditTextView.getImageData())
            			.textImageSize(mFrmMovedEditTextView.getImageSize())
            			.textX(textX).textY(textY)
            			.textWidth(textWidth).textHeight(textHeight)
            			.build();
            	MainManager.getInstance().notifyAnnotation(annotation, true);
            	// obj must be an Object[] holding the image bytes at index 0 and a non-null
            	// Integer color at index 1. Otherwise the casts or the unboxing throw.
            	Object[] datas = (Object[]) obj;
            	byte[] data = (byte[]) datas[0];
            	int color = (Integer) datas[1];
            	MainManager.getInstance().getAnnotationManager().setTextShape(textX, textY, textWidth, textHeight, 0, color, data);
            	break;
            default:
            	break;
        }
    }


    public void handleTextInputEvent(int type) {
        switch (type) {
            case FrmTextInputView.EVENT_COMPLETE_INPUT:
                // The input view is hidden only while attached to a parent.
                if (mFrmTextInputView.getViewGroup().getParent() != null) {
                    mFrmTextInputView.cancelFocus();
                    mFrmTextInputView.hidden();
                }

                // The input view's colors go through rgba2argb before being set on the moved text
                // view.
                mFrmMovedEditTextView.setTextColor(UIHelper.rgba2argb(mFrmTextInputView.getTextColor()));
                mFrmMovedEditTextView.setBackgroundColor(UIHelper.rgba2argb(mFrmTextInputView.getBgColor()));
                
                mFrmMovedEditTextView.setText(mFrmTextInputView.getText());
                mFrmMovedEditTextView.setFontStyle(mFrmTextInputView.getFontStyle());
                // The font size is copied only when the user changed it, so an existing size is
                // kept otherwise.
                if (mFrmTextInputView.hasChangeFontSize()) {
                	mFrmMovedEditTextView.setFontSize(mFrmTextInputView.getFontSize());
                }
                // The moved text is bounded by the current preview size.
                mFrmMovedEditTextView.setMaxWidth(getPreviewRect().width());
                mFrmMovedEditTextView.setMaxHeight(getPreviewRect().height());
                mFrmMovedEditTextView.setMaxSize(getPreviewRect().width(), getPreviewRect().height());

                Rect rect = new Rect();
                mLayoutBackground.getGlobalVisibleRect(rect);
            	mGLSurfaceView.getGlobalVisibleRect(mPreviewRect);
            	// Maps the normalized target back to pixels. x adds the preview's left offset
            	// within the background layout. Example: target 500000 in an 800 px preview
            	// starting 40 px in gives 440.
            	float x = (mPreviewRect.left - rect.left) + (float)mFrmTextInputView.getTargetPosX() * mPreviewRect.width() / 1000000;
            	float y = (float)mFrmTextInputView.getTargetPosY() * mPreviewRect.height() / 1000000;
            	// The first confirm shows the moved text. Later confirms only recompute its size
            	// at the new position.
            	if (!UIHelper.isVisible(mFrmMovedEditTextView.getViewGroup())) {
            		Log.d("debug_moved", "show mFrmMovedEditTextView x=" + x + " y=" + y + " rect=" + rect 
            				+ " previewRext=" + mPreviewRect.toString()
            				+ " TargetPosX=" + mFrmTextInputView.getTargetPosX()
            				+ " TargetPosY=" + mFrmTextInputView.getTargetPosY());
            		mFrmMovedEditTextView.show(x, y, mFrmTextInputView.hasChangeText());
            	} else {
            		mFrmMovedEditTextView.autoCalcuSize(x, y);
            	}
                break;
            case FrmTextInputView.EVENT_CANCEL_INPUT:
                if (mFrmTextInputView.getViewGroup().getParent() != null) {
                    mFrmTextInputView.cancelFocus();
                    mFrmTextInputView.hidden();
                }
                break;
            default:
                break;
        }
    }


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
            case FrmAnnotationSettingPopup.ANNOTATION_SETTING_INK_DURATION:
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
            case FrmAnnotationSettingPopup.ANNOTATION_SETTING_STROKE:
                MainManager.getInstance().getAnnotationManager().switchStroke(value == 1 ? true : false);
                break;
        }
    }

    /**
     * Returns false only when add-scene or upload is refused because header item 7 is selected.
     * Every other event returns true.
     */
    public boolean handleSideBarEvent(int event, int param, int showId,SceneProtocol.SceneInfo sceneInfo) {
        Logger.d("FrmMainView", "handleSideBarEvent event " + event + " type " + param);
        switch (event) {
            case FrmSideToolbar.SIDE_EVENT_EDITOR:
                // add a scene
                if (mFrmHeaderToolbar.isSelected(FrmHeaderToolbar.HEADER_TOOL_TYPE_FTB)) {
                    return false;
                }

                // Params outside 0 to 8 fall through without action. Case 8 is last, so its
                // missing break cannot fall into another case.
                switch (param) {
                    case FrmAddSceneDialog.ADD_SCENE_WITH_HDMI1:
                    case FrmAddSceneDialog.ADD_SCENE_WITH_HDMI2:
                    case FrmAddSceneDialog.ADD_SCENE_WITH_WEBCAM:
                        // Params 0 to 2 map to sources 1 to 3, so param 2 requests source 3. Param
                        // 3 skips ahead to source 5.
                        MainManager.getInstance().requestAddSceneWithSource(param + 1);
                        break;
                    case FrmAddSceneDialog.ADD_SCENE_CAST:
                        MainManager.getInstance().requestAddSceneWithSource(5);
                        break;
                    case FrmAddSceneDialog.ADD_SCENE_WITH_WEBPAGE:
                        MainManager.getInstance().requestAddEmptyWebpageScene();
                        break;
                    case FrmAddSceneDialog.ADD_SCENE_WITH_IMAGE:
                    case FrmAddSceneDialog.ADD_SCENE_WITH_VIDEO:
                    case FrmAddSceneDialog.ADD_SCENE_WITH_PDF:
                        // pick a media file
                        showMediaFilePopView(param);
                        break;
                    case FrmAddSceneDialog.ADD_SCENE_WITH_CUSTOM:
                        // go to SceneEditor
                        mCreateNewScene = true;
                        mFrmMainController.startEditMode(true);
                        com.lanlefen.usbfusion.utils.Log.d("debug_viewHolder_crash","startEditMode");
                }
                break;

            case FrmSideToolbar.SIDE_EVENT_GALLERY:
                // upload a file
                if (mFrmHeaderToolbar.isSelected(FrmHeaderToolbar.HEADER_TOOL_TYPE_FTB)) {
                    return false;
                }

                go2FilePicker();
                break;

            case FrmSideToolbar.SIDE_EVENT_REMOVE:
                MainManager.getInstance().requestRemoveScene(sceneInfo, this);
                break;

            case FrmSideToolbar.SIDE_EVENT_CLICK:
                // switch to the given scene
                MainManager.getInstance().requestSwitchScene(sceneInfo, this);
                updateNoteScene();
                updateVideoLayer();
                updateHeaderBar();
                removeSelector();
                if(MainManager.getInstance().getSceneManager().isFTBEnable()){
                    MainManager.getInstance().requestFTB(0, this);
                }
                mFrmHeaderToolbar.setSelected(FrmHeaderToolbar.HEADER_TOOL_TYPE_FTB, false);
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

            case FrmSideToolbar.SIDE_EVENT_CREATE_SHOW:
                getCreateShowDialog().show();
                break;

            case FrmSideToolbar.SIDE_EVENT_SWITCH_SHOW:
                MainManager.getInstance().requestSwitchShow(showId, FrmMainView.this);
                updateHeaderBar();
                break;

            case FrmSideToolbar.SIDE_EVENT_REMOVE_SHOW:
                MainManager.getInstance().requestRemoveShow(showId, FrmMainView.this);
                updateHeaderBar();
                break;

            case FrmSideToolbar.SIDE_EVENT_REMOVE_NOTE:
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

            case FrmSideToolbar.SIDE_EVENT_SCENE_COPY:
                // copy a scene
                String name = mFrmSideToolbar.getScenePresentName(showId);
                // A copied note keeps an empty display name. Other scene types get a copy name
                // derived from the current name.
                String displayName = mFrmSideToolbar.isCurrentNoteType()?"":UIHelper.copySceneName(name);
                MainManager.getInstance().requestCopyScene(sceneInfo.getId(), displayName, sceneInfo.getType(), this);
                break;

            case FrmSideToolbar.SIDE_EVENT_NOTE_MANAGER:
                // preview the notes
                MainManager.getInstance().getCommandManager().requestFlushNote();
                getNotePreviewView().setData(MainManager.getInstance().getSceneManager().getNoteSceneList());
                getNotePreviewView().addToParent(mView);
                break;

            case FrmSideToolbar.SIDE_EVENT_HIDE_GESTURE:
                convertFullScreen(false);
                mFrmHeaderToolbar.setSelected(FrmHeaderToolbar.HEADER_TOOL_TYPE_SWITCH, false);
                mFrmHeaderToolbar.setSelected(FrmHeaderToolbar.HEADER_TOOL_TYPE_SCENE_ADD_NOTE, false);
                // Returns before the shared return, with the same true result.
                return true;

            case FrmSideToolbar.SIDE_EVENT_CREATE_NOTE:
                // create a new note
                MainManager.getInstance().requestAddNote(1001,false, this);
                MainManager.getInstance().getAnnotationManager().clearLocalPrimitives();
                break;

            case FrmSideToolbar.SIDE_EVENT_SWAP_SCENE:
            case FrmSideToolbar.SIDE_EVENT_SCENE_RENAME:
                updateHeaderBar();
                break;

        }
        return true;
    }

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
            case FrmVideoControlView.VIDEO_EVENT_PAUSE_VIDEO:
                Logger.d("FrmMainView", "handleVideoControlEvent VIDEO_EVENT_PAUSE_VIDEO value " + param);
                FrmVideoControlView videoControlView = mVideoControlManager.getSuitableVideoControl(param);
                MainManager.getInstance().getSceneManager().getCurrentSceneId();
                MainManager.getInstance().requestSetVideoState(videoControlView.getLayerId(),
                        videoControlView.getSourceId(),
                        0,
                        this);
                break;
            case FrmVideoControlView.VIDEO_EVENT_PLAY_VIDEO:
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
            case FrmVideoControlView.VIDEO_EVENT_SEEK_VIDEO:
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
            case FrmNoteShortcut.SHORTCUT_EVENT_SWITCH_SCENE:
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
            case FrmNoteShortcut.SHORTCUT_EVENT_POPUP_SHOW:
                MainManager.getInstance().getCommandManager().requestFlushNote();
                getNotePreviewView().setData(MainManager.getInstance().getSceneManager().getNoteSceneList());
                getNotePreviewView().addToParent(mView);
                break;

            case FrmNoteShortcut.SHORTCUT_EVENT_POPUP_HIDE:
                mFrmBottomToolbar.show();
                break;

            case FrmNoteShortcut.SHORTCUT_EVENT_ADD_NOTE:
                MainManager.getInstance().requestAddNote(1001,false,this);
                MainManager.getInstance().getAnnotationManager().clearLocalPrimitives();
                break;

            case FrmNoteShortcut.SHORTCUT_EVENT_DELETE_NOTE:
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



    public FrmDividerDragger getSelector()
    {
        if(mSelector == null)
        {
            mSelector = new FrmDividerDragger(mActivity);
            mSelector.onDrag(event -> {
                handleDraggerEvent(event);
            });
        }
        return mSelector;
    }

    /**
     * When scene edit is not showing, attaching is deferred 200 ms. This lets the preview rect be
     * read after layout changes made just before the call, such as the margin reset in
     * cancelCropper.
     */
    public void addSelector()
    {
        if(mFrmSceneEditView.isVisible())
        {
            mFrmSceneEditView.addSelector();
        }
        else
        {
            mView.postDelayed(() -> {
                getSelector().attachDividerDrager(getPreviewRect(), mGLSurfaceView, mAspectFrameLayout);
            }, 200);

        }
    }

    public void removeSelector()
    {
        if(mFrmSceneEditView.isVisible())
        {
            mFrmSceneEditView.removeSelector();
        }
        else
        {
            getSelector().detachDividerDrager();
        }

    }

    /**
     * Created once. Completing it requests a new show with the entered text, leaves full screen
     * and selects toolbar item 0. Dismissing it hides the keyboard.
     */
    private FrmCreateShowDialog getCreateShowDialog()
    {
        if(createShowDialog == null)
        {
            createShowDialog = new FrmCreateShowDialog(mActivity);
            createShowDialog.onDismiss(dialog -> {
                KeyboardUtils.hideSoftInputByToggle(mActivity);
            }).onComplete(() -> {
                MainManager.getInstance().requestAddShow(createShowDialog.getText(),this);
                cancelFullScreen(true);
                mFrmHeaderToolbar.setSelected(FrmHeaderToolbar.HEADER_TOOL_TYPE_SWITCH,true);
            });
        }
        return createShowDialog;
    }

    public FrmSnapshotView getSnapshotView()
    {
        if(mScreenShotView == null)
        {
            mScreenShotView = new FrmSnapshotView(mActivity);
        }
        return mScreenShotView;
    }


    /**
     * A null bitmap is ignored. If the snapshot view is still attached from an earlier shot, the
     * call does nothing.
     */
    public void startTakePhotoView(Bitmap bitmap)
    {
        if(bitmap == null)
        {
            return;
        }
        LogUtils.d("onSnapShot 1 "+bitmap);
        if (getSnapshotView().getViewGroup().getParent() == null) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // Sized to the aspect frame so the snapshot exactly covers the preview it animates
            // from.
            lp.height = mAspectFrameLayout.getHeight();
            getSnapshotView().setImageBitmap(bitmap);
            lp.width = mAspectFrameLayout.getWidth();
            lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            mLayoutBackground.addView(getSnapshotView().getViewGroup(), lp);

            AnimationSet animationSet = new AnimationSet(true);

            Rect parentRect = new Rect();
            mLayoutBackground.getGlobalVisibleRect(parentRect);

            // The start rect is the preview area: full parent width, preview height, centred
            // vertically. For example, with a parent height of 1000 and a preview height of 600,
            // bottom = 800 and top = 200.
            Rect startRect = new Rect();
            startRect.left = 0;
            startRect.right = parentRect.width();
            startRect.bottom = (parentRect.height() + mAspectFrameLayout.getHeight()) / 2;
            startRect.top = startRect.bottom - mAspectFrameLayout.getHeight();

            // The end rect is a 64x36 dp thumbnail 2 dp below the top. Subtracting 32 dp (half its
            // width) puts its centre on the gallery icon's centre. For example, at density 1 with
            // width 1080 and a centre margin of 120: right = 992, left = 928, centre = 960 = 1080
            // - 120.
            int marginEnd = mFrmHeaderToolbar.getGalleryCenterMarginEnd() - SizeUtils.dp2px(32f);

            Rect endRect = new Rect();
            endRect.top = SizeUtils.dp2px(2);
            endRect.bottom = endRect.top + SizeUtils.dp2px(36);
            endRect.right = parentRect.width() - marginEnd;
            endRect.left = endRect.right - SizeUtils.dp2px(64);

            ScaleAnimation scaleAnimation = (ScaleAnimation) UIHelper.scaleAnim(true, startRect, endRect);
            scaleAnimation.setDuration(400);
            // Keeps full opacity for the whole 400 ms; only the scale changes what is seen.
            AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 1f);
            alphaAnimation.setDuration(400);

            animationSet.addAnimation(alphaAnimation);
            animationSet.addAnimation(scaleAnimation);


            FrameAnimationHelper.startAnimation(getSnapshotView(), animationSet, new FrameAnimationHelper.AnimationImp() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // A view Animation only changes how the view is drawn. Without these end-size
                    // params pinned to the top right, the view would reappear at full size.
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                            SizeUtils.dp2px(64), SizeUtils.dp2px(36));
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    lp.rightMargin = SizeUtils.dp2px(57);
                    lp.topMargin = SizeUtils.dp2px(0);
                    getSnapshotView().getViewGroup().setLayoutParams(lp);
                    // Posted so the out animation starts after this animation callback has
                    // returned.
                    mView.post(()->{
                        stopTakePhotoView(bitmap);
                    });
                }
            });
        }
    }

    /**
     * Expects the snapshot view to exist already, which startTakePhotoView guarantees. Removal is
     * posted to the next loop pass. The toolbar then gets right item 4 and a refreshed album
     * thumb.
     */
    public void stopTakePhotoView(Bitmap bitmap)
    {
        FrameAnimationHelper.startAnimation(mScreenShotView, R.anim.dialog_screen_shot_out, new FrameAnimationHelper.AnimationImp() {
            @Override
            public void onAnimationEnd(Animation animation) {
                mView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mScreenShotView.getViewGroup().getParent() != null) {
                            mLayoutBackground.removeView(mScreenShotView.getViewGroup());
                        }
                        mFrmHeaderToolbar.addRightSectionItem(4);
                        mFrmHeaderToolbar.updateAlbumThumb();
                    }
                });

                // The image is detached before recycle so the view never draws a recycled bitmap.
                if (bitmap != null) {
                    mScreenShotView.setImageBitmap(null);
                    bitmap.recycle();
                }
            }
        });
    }

    /**
     * Item position 8 logs out: it clears the last connected service, pops all popups, deselects
     * toolbar items 9 and 8, then dismisses settings.
     */
    public void go2Settings()
    {
        FrmSettingMainView view = getSettingMainView();
        view.update();
        view.show();
        view.setOnItemClick((position) -> {
                    if (position == 8) {
                        SharedPreferencesUtils.setLastConnectService(mActivity, "");
                        mFrmLayoutPopupView.popAll();
                        mFrmHeaderToolbar.setSelected(FrmHeaderToolbar.HEADER_TOOL_TYPE_VOLUME, false);
                        mFrmHeaderToolbar.setSelected(FrmHeaderToolbar.HEADER_TOOL_TYPE_BGM, false);
                        logout();
                        view.dismiss();
                    }
                }
        );
    }

    /**
     * Opens the gallery at most once at a time. mGo2Gallery blocks repeat calls until the
     * gallery's end callback clears it. mNeedInitSrtClient is set because the gallery start stops
     * the preview mixer, and hiddenReconnectView only restarts that mixer while this flag is true.
     */
    public void go2Gallery()
    {
        if(frmGalleryView == null)
        {
            frmGalleryView = new FrmGalleryView(mActivity);
        }
        if(!mGo2Gallery) {
            mGo2Gallery = true;
            mPreviewManager.stopAnnotation();
            mNeedInitSrtClient = true;
            mView.postDelayed(()->{
                // The first callback runs when the gallery ends. It resumes preview, then the
                // decoders, then the mixers, and only then shows the GL view and annotation. The
                // second callback pauses in the reverse order (mixers before decoders) and hides
                // the GL view.
                frmGalleryView.startFragment(()->{
                    LogUtils.d("debug_recover"," onGalleryEnd 5");
                    mGo2Gallery = false;
                    mPreviewManager.resume();
                    MainManager.getInstance().getSrtManger().resumeThumbDecode();
                    MainManager.getInstance().getSrtManger().resumePreviewDecode();
                    LogUtils.d("debug_recover"," onGalleryEnd 6");
                    MainManager.getInstance().getOpenglMixer().resumeThumbMixer();
                    LogUtils.d("debug_recover"," onGalleryEnd 7");
                    MainManager.getInstance().getOpenglMixer().resumePreviewMixer();
                    MainManager.getInstance().getOpenglMixer().startCache(1920,1080);

                    LogUtils.d("debug_recover"," onGalleryEnd 8 mNeedInitSrtClient="+mNeedInitSrtClient);
                    mGLSurfaceView.setVisibility(View.VISIBLE);
                    LogUtils.d("debug_recover"," onGalleryEnd 9");
                    mPreviewManager.resumeAnnotation();
                },()->{
                    mPreviewManager.pause();
                    MainManager.getInstance().getOpenglMixer().pauseThumbMixer();
                    MainManager.getInstance().getOpenglMixer().pausePreviewMixer();
                    MainManager.getInstance().getSrtManger().pauseThumbDecode();
                    MainManager.getInstance().getSrtManger().pausePreviewDecode();

                    MainManager.getInstance().getOpenglMixer().stopPreviewMixer();
                    mGLSurfaceView.setVisibility(View.GONE);
                });
            },50);
        }
    }



    /**
     * The upload wait view is created once. It is told whether mView is visible. Request code
     * 10001 selects files; go2MusicPicker uses 10003.
     */
    public void go2FilePicker()
    {
        if(mFrmWaitUploadView == null)
        {
            mFrmWaitUploadView = new FrmWaitUploadView(mActivity,mView);
            mFrmWaitUploadView.onCreate(()->{
                return UIHelper.isVisible(mView);
            });
        }
        mFrmMainController.go2FilePicker(10001);
    }

    public void go2MusicPicker()
    {
        if(mFrmWaitUploadView == null)
        {
            mFrmWaitUploadView = new FrmWaitUploadView(mActivity,mView);
            mFrmWaitUploadView.onCreate(()->{
                return UIHelper.isVisible(mView);
            });
        }
        mFrmMainController.go2FilePicker(10003);
    }

    /**
     * The music list is re-requested on every show. Items that are null or have id -1 are ignored.
     * A valid pick is added to background music and closes the popup.
     */
    private void showMusicListPopup()
    {
        if(mFrmMusicPreviewPopup == null)
        {
            mFrmMusicPreviewPopup = new FrmMusicPreviewPopup(mActivity);
            mFrmMusicPreviewPopup.onCreate();
            mFrmMusicPreviewPopup.onItemClick(new BaseQuickAdapter.OnItemChildClickListener() {
                @Override
                public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                    ResourceProtocol.MusicInfo info = (ResourceProtocol.MusicInfo) adapter.getItem(position);
                    if(info != null && info.id != -1)
                    {
                        mFrmLayoutPopupView.getBgmController().addMusic(info);
                        mFrmMusicPreviewPopup.removeFromParent();
                    }
                }
            });
            mFrmMusicPreviewPopup.onUpload((view)->{
                go2MusicPicker();
            });
        }
        MainManager.getInstance().getCommandManager().requestMusicSourceList(mFrmMusicPreviewPopup);
        mFrmMusicPreviewPopup.addToParent((RelativeLayout) mView);
    }




    /**
     * The wait view is added to mLayoutMain only once, but it is brought to front on each show.
     * Cancel hides it and logs out.
     */
    private void showWaitConnectView(String server)
    {
        if(waitConnectingView ==null)
        {
            waitConnectingView = new FrmWaitConnectingView(mActivity);
            mLayoutMain.addView(waitConnectingView.getViewGroup(), new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            waitConnectingView.onCancel((view)->{
                waitConnectingView.hidden();
                logout();
            });
        }
        mLayoutMain.bringChildToFront(waitConnectingView.getViewGroup());
        waitConnectingView.server(server).show();
    }

    /**
     * The reconnect is issued only when the view is not yet visible, so repeated calls send one
     * reconnect. mFrmWaitReconnectView must already be set here; unlike hiddenReconnectView, this
     * method does not check it for null.
     */
    public void showReconnectView()
    {
        Log.d("debug_login", "onServiceUpdate getLoginCount 0 reconnect");
        if(!mFrmWaitReconnectView.isVisible())
        {
            MainManager.getInstance().getDeviceControlManager().reconnect();
            mFrmWaitReconnectView.show();
        }

    }

    /**
     * With start true, pending what=1 handler messages are dropped. The resume work runs only if
     * the reconnect view is actually showing, so a late duplicate call does nothing. The view is
     * hidden in every case, whatever start is.
     */
    public void hiddenReconnectView(boolean start)
    {
        if(mFrmWaitReconnectView != null)
        {
            if(start)
            {
                mHandler.removeMessages(MSG_SHOW_RECONNECT_WINDOW);
                if(mFrmWaitReconnectView.isVisible())
                {
                    MainManager.getInstance().getSrtManger().preload();
                    LogUtils.d("hiddenReconnectView mHandleDisconnect="+mHandleDisconnect + " isSideBarVisible="+isSideBarVisible() + " mNeedInitSrtClient="+mNeedInitSrtClient+
                    " isSurfaceCreated="+mPreviewManager.isSurfaceCreated()+" mActivityPaused="+mActivityPaused);
                    // After a handled disconnect, SRT is fully restarted with the decode listener
                    // and the flag is cleared. Otherwise only thumbnails and, if needed, the
                    // preview mixer are restarted.
                    if(mHandleDisconnect)
                    {
                        MainManager.getInstance().getSrtManger().start(mDecodeListener);
                        if(isSideBarVisible())
                        {
                            MainManager.getInstance().getSrtManger().startThumb();
                        }
                        mHandleDisconnect = false;
                    }
                    else
                    {
                        if(isSideBarVisible())
                        {
                            MainManager.getInstance().getSrtManger().startThumb();
                        }

                        // The preview mixer renders into the preview surface texture, so it can
                        // only start once that surface exists.
                        if(mNeedInitSrtClient && mPreviewManager.isSurfaceCreated())
                        {
                            MainManager.getInstance().getOpenglMixer().startPreviewMixer(mPreviewManager.getSurfaceTexture(), 1920, 1080, 60000);
                        }
                    }



                    // Scene list, device status and annotation requests are skipped while the
                    // activity is paused.
                    if(!mActivityPaused)
                    {
                        MainManager.getInstance().requestSceneList(this);
                        MainManager.getInstance().requestDeviceStatus(this);
                        MainManager.getInstance().getAnnotationManager().requestAoPrimitiveSet(this);
                    }
                }

            }
            mFrmWaitReconnectView.hidden();
        }
    }

    /**
     * The blur snapshot is taken before the input view is attached and shown, so it holds the
     * screen beneath it. With hasText false the input starts empty; otherwise it copies the moved
     * edit text.
     */
    private void showTextInputView(int x,int y,boolean hasText)
    {
        Bitmap bitmap = getBlurSnapShotBitmap();
        mFrmTextInputView.setTargetPosition(x,y);
        if(!hasText)
        {
            mFrmTextInputView.clearText();
        }
        else
        {
            mFrmTextInputView.setText(mFrmMovedEditTextView.getText());
        }
        if(mFrmTextInputView.getViewGroup().getParent() == null)
        {
            mView.addView(mFrmTextInputView.getViewGroup(),new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }

        mFrmTextInputView.show(hasText);
        mFrmTextInputView.requestEditTextFocus();
        mFrmTextInputView.setBackground(bitmap);
    }



    /**
     * The source bar is made unfocusable while the input is shown so it cannot take focus;
     * hiddenRemoteInput restores it.
     */
    public void showRemoteInput(int inputType)
    {
        if(mRemoteTextInput == null)
        {
            mRemoteTextInput = new FrmRemoteTextInput(mActivity);
            mRemoteTextInput.setCallback(this::handleRemoteInput);
        }
        mRemoteTextInput.addToParent(mView);
        mRemoteTextInput.requestFocus();
        KeyboardUtils.registerSoftInputChangedListener(mActivity.getWindow(),mRemoteTextInput);
        KeyboardUtils.showSoftInput();
        mFrmSourceControlBar.setFocusable(false);
    }

    /**
     * The input is created even when hiding, so the first call can still run removeFromParent.
     */
    public void hiddenRemoteInput()
    {
        if(mRemoteTextInput == null)
        {
            mRemoteTextInput = new FrmRemoteTextInput(mActivity);
            mRemoteTextInput.setCallback(this::handleRemoteInput);
        }
        mRemoteTextInput.removeFromParent();
        KeyboardUtils.unregisterSoftInputChangedListener(mActivity.getWindow());
        KeyboardUtils.hideSoftInput(mActivity);
        mFrmSourceControlBar.setFocusable(true);
    }

    /**
     * Type 1 pastes and closes the input, 4 pastes and keeps it open, 3 clears, 2 deletes; other
     * values are ignored. Every command targets the touched layer index.
     */
    public void handleRemoteInput(int type)
    {
        switch (type) {
            case FrmRemoteTextInput.DONE:
                MainManager.getInstance().getCommandManager().requestRemoteInput(mGestureHelper.getTouchLayerIndex(),mRemoteTextInput.getText(),"paste");
                mRemoteTextInput.clearText();
                mRemoteTextInput.removeFromParent();
                KeyboardUtils.unregisterSoftInputChangedListener(mActivity.getWindow());
                KeyboardUtils.hideSoftInput(mActivity);
                break;
            case FrmRemoteTextInput.SEND:
                MainManager.getInstance().getCommandManager().requestRemoteInput(mGestureHelper.getTouchLayerIndex(),mRemoteTextInput.getText(),"paste");
                mRemoteTextInput.clearText();
                break;
            case FrmRemoteTextInput.CLEAR:
                MainManager.getInstance().getCommandManager().requestRemoteInput(mGestureHelper.getTouchLayerIndex(),"","clear");
                break;
            case FrmRemoteTextInput.DELETE:
                MainManager.getInstance().getCommandManager().requestRemoteInput(mGestureHelper.getTouchLayerIndex(),"","delete");
                break;
            default:
                break;
        }
    }

    /**
     * Created once, with a transparent bitmap sized from the aspect frame's layout params at first
     * use.
     */
    private CropImageView getCropImageView()
    {
        if(mCropImageView == null)
        {
            mCropImageView = new CropImageView(mActivity);
            Bitmap bitmap = UIHelper.getTransparentBitmap(mAspectFrameLayout.getLayoutParams().width,mAspectFrameLayout.getLayoutParams().height);
            mCropImageView.setImageBitmap(bitmap);
            mCropImageView.setGuidelines(2);
        }

        return mCropImageView;
    }

    /**
     * The selector is cleared before the cropper appears. The cropper is added 200 ms later, after
     * the GL view margins change.
     */
    private void startCropper()
    {
        MainManager.getInstance().getSceneManager().startCropper();
        getSelector().clear();
        MainViewHelper.setGlSurfaceViewMargin(mGLSurfaceView,true,true);
        mView.postDelayed(()->{
            MainViewHelper.addCropperToParent(getCropImageView(),mAspectFrameLayout,mFrmHeaderToolbar.getHeaderEditor());
        },200);
        mFrmHeaderToolbar.getHeaderEditor().convertCropper();
    }

    /**
     * The crop rect is read before the crop view is removed. With apply, template 0 layer 0
     * recomputes and bounds the source window. Template 0 layer 1 scales the float window about
     * its centre and crops it. Every other case recomputes and centres the source window. The crop
     * view is always removed and the selector restored.
     */
    private void cancelCropper(boolean apply)
    {
        MainManager.getInstance().getSceneManager().cancelCropper();
        RectF rectF = getCropImageView().getActualCropRect();
        if(apply)
        {
            Rect rect = new Rect();
            getCropImageView().getGlobalVisibleRect(rect);
            SceneProtocol.SceneInfo info = MainManager.getInstance().getSceneManager().getCurrentScene();
            int layerId = SelectedLayerHelper.getInstance().getLayerId();
            SceneProtocol.LayerInfo layerInfo = SelectedLayerHelper.getInstance().getSelectedLayer();
            // calculate crop window
            SceneInfoHelper.calCropWindow(layerInfo,rectF,rect);
            if(info.getTemplate() == 0 && layerId == 0)
            {
                SceneInfoHelper.calSrcWindow(layerInfo,rectF,rect);
                // bound
                SceneInfoHelper.boundWindow(layerInfo);
            }
            else if(info.getTemplate() == 0 && layerId == 1)
            {
                // scale
                SceneInfoHelper.scaleFloatWindow(layerInfo.getWindow(),layerInfo.getWindow().getCenter(),null,10.0f);
                // crop
                SceneInfoHelper.cropFloatWindow(layerInfo);
            }
            else
            {
                SceneInfoHelper.calSrcWindow(layerInfo,rectF,rect);
                SceneInfoHelper.centerSrcWindow(layerInfo,false);
            }
        }

        MainViewHelper.setGlSurfaceViewMargin(mGLSurfaceView,false,true);
        if(getCropImageView().getParent() != null)
        {
            mAspectFrameLayout.removeView(getCropImageView());
        }
        mFrmHeaderToolbar.getHeaderEditor().convertEditor();
        addSelector();
    }



    public void onConnectDevice(String serialNumber, final String tips) {
        // Drop any still-queued MSG_SHOW_RECONNECT_WINDOW before starting a new connection, so it cannot fire
        // against the new device.
        mHandler.removeMessages(MSG_SHOW_RECONNECT_WINDOW);
        LogUtils.d("debug_login ip=",serialNumber);
        ConnectionHelper.getInstance().setConnectionIp(serialNumber);
        showWaitConnectView(tips);

        MainManager.getInstance().getAnnotationManager().requestAoPrimitiveSet(this);
        MainManager.getInstance().getSrtManger().preload();

        LogUtils.d("PreviewManager onConnectDevice 0 mNeedInitSrtClient="+mNeedInitSrtClient+" SurfaceTexture=" + mPreviewManager.getSurfaceTexture());
        if(mNeedInitSrtClient) {
            // Start the preview mixer only while the flag is set, and store the negated result so
            // a failed start is retried on the next connect. The size and the last argument are
            // passed through as they stand.
            mNeedInitSrtClient = !MainManager.getInstance().getOpenglMixer().startPreviewMixer(mPreviewManager.getSurfaceTexture(),1920,1080,60000);
        }
        LogUtils.d("PreviewManager onConnectDevice 1 mNeedInitSrtClient="+mNeedInitSrtClient);

        //check is in gallery pager mode
        boolean inPreviewPager = frmGalleryView == null?false:frmGalleryView.inViewPager();
        // Skipped while the gallery is in view-pager mode, which manages this request itself.
        if (!inPreviewPager) {
            MainManager.getInstance().getCommandManager().requestBlockSleep(false);
        }

        MainManager.getInstance().initServerInfo(this);

        MainManager.getInstance().requestDeviceStatus(this);


        //refresh osd list
        mHandler.postDelayed(() -> {
            MainManager.getInstance().getSceneManager().getOSDManager().getOSDList(null);
        },1000);

        //update the scene editor while it is shown, otherwise clear its data
        if (mFrmSceneEditView != null && mFrmSceneEditView.isVisible()) {
            mFrmSceneEditView.update();
        }else if(mFrmSceneEditView != null){
            mFrmSceneEditView.clearData();
        }

        if (mFrmMusicPreviewPopup != null && mFrmMusicPreviewPopup.hasParent()) {
            MainManager.getInstance().getCommandManager().requestMusicSourceList(mFrmMusicPreviewPopup);
        }

        //for request thumbnail
        if (frmGalleryView != null && frmGalleryView.isVisible()) {
            frmGalleryView.reload();
        }
    }

    private void convertSceneEditor(boolean createScene, boolean supportCanvas, boolean enableAutoFrame) {
        Log.d("debug_viewHolder_crash", "convertSceneEditor createScene:"+createScene+" inCropping:"+supportCanvas);

        EventBus.getDefault().post(new EventMessage.HidUpdateMessage(100));
        //need reset selected item
        removeSelector();

        //make sure that we have quited from annotation draw mode
        mPreviewManager.stopAnnotation();
        if (mFrmWBControlView.isVisible()) {
            MainManager.getInstance().notifyBoardMode(2);
            adaptBoardColor(2);
            mFrmWBControlView.hidden();
            mFrmBottomToolbar.cancelBoard();
        }
        MainManager.getInstance().getSceneManager().setFrozen(false);
        MainManager.getInstance().getAnnotationManager().setDrawOn(false);
        if (mFrmMovedEditTextView.isVisible()) {
            mFrmMovedEditTextView.hidden();
        }

        // Preview gestures are detached while the editor is open; convertMainView and
        // convertHeaderToolBar add them back.
        mGestureHelper.removeGestureListener(mVideoControlManager.getVideoGestureListener());
        mGestureHelper.removeGestureListener(mFrmMainController.getTempEditListener());

        //start the editor, or resume it if it is already shown
        if (!mFrmSceneEditView.isVisible()) {
            Log.d("debug_viewHolder_crash", "mFrmSceneEditView isInVisible");
            mFrmSceneEditView.startEditor(mFrmMainController, createScene, supportCanvas, enableAutoFrame);
        } else {
            Log.d("debug_viewHolder_crash", "mFrmSceneEditView isVisible");
            mFrmSceneEditView.resumeEditor(createScene, supportCanvas);
        }
        mFrmSceneEditView.setEverTempEdit(mFrmMainController.everTempEdit());
        // Record the current annotation config before recoverAnnotation runs, so the editor
        // session starts from a known state.
        mFrmPainterSettingPopup.recordAnnotationConfig();
        mFrmPainterSettingPopup.recoverAnnotation();
        Log.d("debug_viewHolder_crash", "convertSceneEditor 2");
        mFrmWBControlView.hidden();
        Log.d("debug_viewHolder_crash", "convertSceneEditor 3");
        // The surface is moved 300 ms later, not right away.
        mView.postDelayed(()->{
            Log.d("debug_viewHolder_crash", "convertSceneEditor 4");
            //move the preview surface into the scene editor
            if (mAspectFrameLayout.indexOfChild(mGLSurfaceView) != -1) {
                mAspectFrameLayout.removeView(mGLSurfaceView);
                // A surface with a new parent needs the preview mixer started again on the next
                // connect.
                mNeedInitSrtClient = true;
                mFrmSceneEditView.addGlsurfaceView(mGLSurfaceView);
                MainViewHelper.setGlSurfaceViewMargin(mGLSurfaceView,supportCanvas
                        ,true);
                // Stopping the thumbnail mixer is handed to the timer manager with a 0 ms delay
                // instead of running inside this callback.
                MainManager.getInstance().getTimerManager().registerDelayTask(() -> {
                    Log.d("debug_thumb_preview", "convertSceneEditor stopThumbMixer");
                    MainManager.getInstance().getOpenglMixer().stopThumbMixer();
                }, 0L);
            }
            Log.d("debug_viewHolder_crash", "convertSceneEditor 5");
        },300);
    }

    private void convertMainView(boolean refreshBar) {
        LogUtils.d("convertMainView 1");
        // Re-attach only when the surface has been detached, e.g. by convertSceneEditor. Index 0
        // keeps it below the other children of the aspect frame.
        if(mGLSurfaceView.getParent() == null) {
            LogUtils.d("convertMainView 2");
            mNeedInitSrtClient = true;
            mAspectFrameLayout.addView(mGLSurfaceView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mGLSurfaceView.setOnTouchListener(mFrmMainController.getTouchListener());
            MainViewHelper.setGlSurfaceViewMargin(mGLSurfaceView,false
                    ,false);
        }

        //reset top bar
        mFrmHeaderToolbar.setSelected(FrmHeaderToolbar.HEADER_TOOL_TYPE_SCENE_EDIT,false);

        // Mirrors the removal done in convertSceneEditor.
        mGestureHelper.addGestureListener(mVideoControlManager.getVideoGestureListener());
        mGestureHelper.addGestureListener(mFrmMainController.getTempEditListener());
        //reset top bar while enter main view
        if (refreshBar) {
            updateHeaderBar();
        }
    }

    private void convertHeaderToolBar() {
        updateVideoLayer();
        mGestureHelper.addGestureListener(mVideoControlManager.getVideoGestureListener());
        mGestureHelper.addGestureListener(mFrmMainController.getTempEditListener());
        removeSelector();
        getSelector().clear();
        mFrmBottomToolbar.show();

        MainViewHelper.setGlSurfaceViewMargin(mGLSurfaceView,false
                ,false);
        mLayoutBackground.setBackgroundColor(ContextCompat.getColor(mActivity,R.color.black));
    }

    private void cancelFullScreen(boolean skipReLayout) {
        // If an exit animation is already running, dismiss the toolbar now, because no new
        // animation will start.
        if (!mShowAnnotationBeforeNote && !skipReLayout && mCancelFullInAnim) {
            mFrmBottomToolbar.dismissToolbar();
        }
        // When the side toolbar was hidden before full screen, nothing is re-laid out; only local
        // annotation primitives are cleared.
        if (!mShowSideBeforeNote && !skipReLayout) {
            MainManager.getInstance().getAnnotationManager().clearLocalPrimitives();
            return;
        }
        // Animate only while the side toolbar is not fully shown and no exit animation is already
        // running.
        if (((RelativeLayout.LayoutParams) mLayoutBackground.getLayoutParams()).leftMargin < FrmSideToolbar.getWidth()
                && !mCancelFullInAnim) {
            ValueAnimator _reduceWidth = ValueAnimator.ofInt(0, FrmSideToolbar.getWidth());
            // Integer math. At density 2: dp2px(153)=306, 306*1.66=507.96, rounded to 508, halved
            // to 254 ms.
            _reduceWidth.setDuration(Math.round(SizeUtils.dp2px(153)*1.66f)/2);
            // Captured once before starting, so each frame offsets from the starting margin rather
            // than accumulating.
            int annotationMargin = ((RelativeLayout.LayoutParams) mFrmBottomToolbar.getViewGroup().getLayoutParams()).leftMargin;
            _reduceWidth.addUpdateListener(animation -> {
                // x grows from 0 to the side toolbar width. The preview takes the remaining width
                // at 16:9. With a screen width of 2400 and x=300: width 2100, height
                // round(1181.25)=1181.
                int x = (int) animation.getAnimatedValue();
                ((RelativeLayout.LayoutParams) mLayoutBackground.getLayoutParams()).leftMargin = x;
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mAspectFrameLayout.getLayoutParams();
                layoutParams.width = UIHelper.getScreenWidth(mActivity) - x;
                layoutParams.height = Math.round(layoutParams.width * 9 / 16f);
                mAspectFrameLayout.setRight(layoutParams.width);

                FrameLayout.LayoutParams surfaceParams = (FrameLayout.LayoutParams) mGLSurfaceView.getLayoutParams();
                surfaceParams.width = UIHelper.getScreenWidth(mActivity) - x;
                surfaceParams.height = Math.round(layoutParams.width * 9 / 16f);
                mGLSurfaceView.setRight(surfaceParams.width);

                RelativeLayout.LayoutParams sideToolbarParams = (RelativeLayout.LayoutParams) mFrmSideToolbar.getViewGroup().getLayoutParams();
                // The side toolbar slides in from off-screen; its left margin goes from -width up
                // to 0.
                sideToolbarParams.leftMargin = x - FrmSideToolbar.getWidth();
                mFrmSideToolbar.getViewGroup().requestLayout();

                RelativeLayout.LayoutParams bottomToolbarParams = ((RelativeLayout.LayoutParams) mFrmBottomToolbar.getViewGroup().getLayoutParams());
                bottomToolbarParams.leftMargin = annotationMargin + x;
                float temp = x / ((float) FrmSideToolbar.getWidth());
                // temp is the animation fraction, 0 to 1. At x=0 the margin is 20dp+marginTop; at
                // full width previewMarginBottom is added in full.
                bottomToolbarParams.bottomMargin = SizeUtils.dp2px(20) + marginTop + (int) (previewMarginBottom * temp);
                mFrmBottomToolbar.getViewGroup().invalidate();
            });
            _reduceWidth.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Sets the same end-state margins the last frame reached, plus
                    // side-toolbar-mode flags, and resumes thumbnail decoding.
                    mFrmBottomToolbar.setBlankMargin(previewMarginBottom+marginTop,FrmSideToolbar.getWidth());
                    MainManager.getInstance().getAnnotationManager().setDrawOn(true);
                    mCancelFullInAnim = false;
                    if (!mShowAnnotationBeforeNote && !skipReLayout) {
                        mFrmBottomToolbar.dismissToolbar();
                    }
                    if (mFrmSideToolbar.isCurrentNoteType() && ObserverManager.getInstance().isOperator()) {
                        mFrmNoteShortcut.removeFromParent();
                    }
                    mFrmSideToolbar.expandItems();
                    MainManager.getInstance().getSrtManger().resumeThumbDecode();
                    updateVideoLayer();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            _reduceWidth.start();
            // The flag is set only after start(); it is cleared in onAnimationEnd.
            mCancelFullInAnim = true;
        }
    }

    //enter full screen
    private void convertFullScreen(boolean annotationDealNeed) {
        // booleanWidth is the background left margin, which equals the side toolbar width when it
        // is shown and 0 in full screen.
        final int booleanWidth = ((RelativeLayout.LayoutParams) mLayoutBackground.getLayoutParams()).leftMargin;
        // Record only when no enter animation is running, so a repeated call does not capture a
        // half-animated margin.
        if (!mConvertFullInAnim) {
            mShowSideBeforeNote = booleanWidth != 0;
        }
        if (booleanWidth != 0 && !mConvertFullInAnim) {
            removeSelector();
            // Side toolbar clicks are disabled during the 100 ms collapse and enabled again in
            // onAnimationEnd.
            mFrmSideToolbar.enableItemClick(false);
            ValueAnimator _reduceWidth = ValueAnimator.ofInt(FrmSideToolbar.getWidth(), 0);
            _reduceWidth.setDuration(100L);
            int annotationMargin = ((RelativeLayout.LayoutParams) mFrmBottomToolbar.getViewGroup().getLayoutParams()).leftMargin;
            _reduceWidth.addUpdateListener(animation -> {
                int x = (int) animation.getAnimatedValue();
                ((RelativeLayout.LayoutParams) mLayoutBackground.getLayoutParams()).leftMargin = x;
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mAspectFrameLayout.getLayoutParams();
                layoutParams.width = UIHelper.getScreenWidth(mActivity) - x;
                layoutParams.height = Math.round(layoutParams.width * 9 / 16f);
                mAspectFrameLayout.setRight(layoutParams.width);

                FrameLayout.LayoutParams surfaceParams = (FrameLayout.LayoutParams) mGLSurfaceView.getLayoutParams();
                surfaceParams.width = UIHelper.getScreenWidth(mActivity) - x;
                surfaceParams.height = Math.round(layoutParams.width * 9 / 16f);
                mGLSurfaceView.setRight(surfaceParams.width);

                RelativeLayout.LayoutParams sideToolbarParams = (RelativeLayout.LayoutParams) mFrmSideToolbar.getViewGroup().getLayoutParams();
                sideToolbarParams.leftMargin = x - FrmSideToolbar.getWidth();
                mFrmSideToolbar.getViewGroup().requestLayout();

                RelativeLayout.LayoutParams bottomToolbarParams = ((RelativeLayout.LayoutParams) mFrmBottomToolbar.getViewGroup().getLayoutParams());
                // Moves the bottom toolbar left by as much as the side toolbar has collapsed:
                // annotationMargin at the start, annotationMargin-width at the end.
                bottomToolbarParams.leftMargin = annotationMargin - (FrmSideToolbar.getWidth() - x);
                float temp = x / ((float) FrmSideToolbar.getWidth());
                bottomToolbarParams.bottomMargin = SizeUtils.dp2px(20) + marginTop + (int) (previewMarginBottom * temp);
                mFrmBottomToolbar.getViewGroup().invalidate();
            });
            _reduceWidth.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mFrmSideToolbar.enableItemClick(true);
                    mFrmBottomToolbar.setBlankMargin(marginTop, 0);
                    MainManager.getInstance().getAnnotationManager().setDrawOn(false);
                    mConvertFullInAnim = false;
                    if (!mShowAnnotationBeforeNote && annotationDealNeed) {
                        mFrmBottomToolbar.showToolbar();
                    }
                    // The note shortcut is shown in full screen only for an operator whose side
                    // toolbar is on the note type; otherwise it is removed.
                    if (mFrmSideToolbar.isCurrentNoteType() && ObserverManager.getInstance().isOperator()) {
                        mFrmNoteShortcut.addToParent(mLayoutMain);
                        mFrmNoteShortcut.update();
                    } else {
                        mFrmNoteShortcut.removeFromParent();
                    }
                    mFrmSideToolbar.hideItems();
                    // Thumbnail decoding is paused while in full screen and resumed in
                    // cancelFullScreen.
                    MainManager.getInstance().getSrtManger().pauseThumbDecode();
                    updateVideoLayer();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            _reduceWidth.setInterpolator(new DecelerateInterpolator());
            _reduceWidth.start();
            mConvertFullInAnim = true;
        } else {
            // Already in full screen with no animation running: only the toolbar is shown. Drawing
            // is turned off on every path.
            if (booleanWidth == 0 && !mConvertFullInAnim) {
                if (!mShowAnnotationBeforeNote && annotationDealNeed) {
                    mFrmBottomToolbar.showToolbar();
                }
            }
            MainManager.getInstance().getAnnotationManager().setDrawOn(false);
        }
    }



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
                    mFrmHeaderToolbar.setSelected(FrmHeaderToolbar.HEADER_TOOL_TYPE_FTB, true);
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
                    mFrmHeaderToolbar.setSelected(FrmHeaderToolbar.HEADER_TOOL_TYPE_FTB, true);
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
            mFrmHeaderToolbar.setSelected(FrmHeaderToolbar.HEADER_TOOL_TYPE_RECORD, true);
            mFrmHeaderToolbar.updateRecordState(true);
        } else {
            mFrmHeaderToolbar.updateRecordState(false);
            mFrmHeaderToolbar.removeRightSectionItem(3);
            mFrmHeaderToolbar.setSelected(FrmHeaderToolbar.HEADER_TOOL_TYPE_RECORD, false);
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
     * debounced: each call drops the pending MSG_SHOW_RECONNECT_WINDOW and reposts it one second later, so calls
     * less than a second apart yield one message
     */
    public void handleDisconnect() {
        mHandler.removeMessages(MSG_SHOW_RECONNECT_WINDOW);
        mHandler.sendEmptyMessageDelayed(MSG_SHOW_RECONNECT_WINDOW, 1000L);
    }

    public void logout() {
        ObserverManager.getInstance().setCurrentRole(0);
        // a pending disconnect message is dropped so it cannot fire in the middle of logout
        mHandler.removeMessages(MSG_SHOW_RECONNECT_WINDOW);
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
        if(event.type == SceneProtocol.DEVICE_CHANGED_TYPE_SCENE_LIST || event.type == SceneProtocol.DEVICE_CHANGED_TYPE_SCENE_LIST_SOURCE_ADDED_CONFIG){
            if(event.type == SceneProtocol.DEVICE_CHANGED_TYPE_SCENE_LIST){
                String data = event.response;//直接从消息中读取当前场景列表
                if(TextUtils.isEmpty(data)) {//如果当前没有数据,就从网络获取数据.
                    mHandler.removeMessages(MSG_SYNC_SCENE_LIST);
                    mHandler.sendEmptyMessageDelayed(MSG_SYNC_SCENE_LIST, 200);
                } else {
                    SceneProtocol.ResponseGetSceneList bean = GsonUtils.fromJson(data, SceneProtocol.ResponseGetSceneList.class);
                    if (bean == null) return;
                    MainManager.getInstance().getSceneManager().replaceSceneList(bean.getSceneList(), bean.getOutputAudioList());
                }

            }else if(event.type == SceneProtocol.DEVICE_CHANGED_TYPE_SCENE_LIST_SOURCE_ADDED_CONFIG){
                mHandler.removeMessages(MSG_SYNC_SCENE_LIST);
                mHandler.sendEmptyMessageDelayed(MSG_SYNC_SCENE_LIST, 200);
            }
        }else if(event.type == SceneProtocol.DEVICE_CHANGED_TYPE_PRESENTATION_LIST){
            Log.d("debug_device","DEVICE_CHANGED_TYPE_PRESENTATION_LIST  isDragging="+mFrmSideToolbar.isDragging());
            if(!mFrmSideToolbar.isDragging() && !mGestureHelper.isWebScaleBegin())
                MainManager.getInstance().requestShowList(this);

        }else if(event.type == SceneProtocol.DEVICE_CHANGED_TYPE_PRESENTATION_CURRENT){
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
        }else if (event.type == SceneProtocol.DEVICE_CHANGED_TYPE_SRT_PORT){
            MainManager.getInstance().getSrtManger().stopSrt(false);
            MainManager.getInstance().getSrtManger().preload();
            MainManager.getInstance().requestDeviceStatus(this);

        }else if(event.type == SceneProtocol.DEVICE_CHANGED_TYPE_CONTROL_PORT){
            SceneProtocol.NotifyDeviceControlChanged bean = GsonUtils.fromJson(event.response, SceneProtocol.NotifyDeviceControlChanged.class);
            LogUtils.d("DEVICE_CHANGED_TYPE_CONTROL_PORT getPort="+MainManager.getInstance().getDeviceControlManager().getPort()+" setPort="+bean.info.port);
            MainManager.getInstance().getDeviceControlManager().setPort(bean.info.port);
        }else if(event.type == SceneProtocol.DEVICE_CHANGED_TYPE_VOLUME_SETTING){
            SceneProtocol.NotifyDeviceVolumeSetting bean = GsonUtils.fromJson(event.response, SceneProtocol.NotifyDeviceVolumeSetting.class);
            MainManager.getInstance().getAudioManager().updateAudioInfo(bean.info);
            mFrmLayoutPopupView.getVolumeController().updateVolume();
        }else if(event.type == SceneProtocol.DEVICE_CHANGED_TYPE_FTB){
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
        else if(event.type == SceneProtocol.DEVICE_CHANGED_TYPE_LAST_SCENE){
            SceneProtocol.NotifyDeviceLastScene bean = GsonUtils.fromJson(event.response, SceneProtocol.NotifyDeviceLastScene.class);
            if (bean.info.lastSceneId >= 100) {
                MainManager.getInstance().getSceneManager().setLastSceneId(bean.info.lastSceneId);
            }
            MainManager.getInstance().getSceneManager().setLastNoteId(bean.info.lastNoteId);
            if(mFrmNoteBgSelectorView != null && mFrmNoteBgSelectorView.hasParent()){
                mFrmNoteBgSelectorView.removeFromParent();
            }
        }else if(event.type == SceneProtocol.DEVICE_CHANGED_TYPE_SOURCE_ADD || event.type == SceneProtocol.DEVICE_CHANGED_TYPE_SOURCE_REMOVE){
            if(mFrmNoteBgSelectorView != null && mFrmNoteBgSelectorView.hasParent()){
                mFrmNoteBgSelectorView.updateData();
            }
            if(mFrmSettingMainView != null && mFrmSettingMainView.isVisible()){
                mFrmSettingMainView.update();
            }
            if(event.type == SceneProtocol.DEVICE_CHANGED_TYPE_SOURCE_REMOVE){
                SceneProtocol.NotifySourceRemoved bean = GsonUtils.fromJson(event.response, SceneProtocol.NotifySourceRemoved.class);
                if(bean != null && bean.info != null){
                    LogUtils.d("DEVICE_CHANGED_TYPE_SOURCE_REMOVE remove Thumb Cache");
                    MainManager.getInstance().getResourceManager().removeResourceThumb(bean.info.id);
                }
            }
        }else if(event.type == SceneProtocol.DEVICE_CHANGED_TYPE_ALBUM_LIST){
            mFrmHeaderToolbar.updateAlbumThumb();
            if(mFrmMoreMenuDialog != null && mFrmMoreMenuDialog.isVisible()){
                mFrmMoreMenuDialog.updateAlbumThumb();
            }
            if(mFrmSettingMainView != null && mFrmSettingMainView.isVisible()){
                mFrmSettingMainView.update();
            }
        }else if(event.type == SceneProtocol.DEVICE_CHANGED_TYPE_DEVICE_NAME){
            if(mFrmSettingMainView != null && mFrmSettingMainView.isVisible()){
                mFrmSettingMainView.update();
            }
        }else if(event.type == SceneProtocol.DEVICE_CHANGED_TYPE_ANNOTATION_PRIMITIVE_SET){
            mPreviewManager.syncAoPrimitiveSet(event.response);
        }else if(event.type == SceneProtocol.DEVICE_CHANGED_TYPE_DEFAULT_NOTE_BG){

            SceneProtocol.NotifyDeviceDefaultNoteBgChanged bean = GsonUtils.fromJson(event.response, SceneProtocol.NotifyDeviceDefaultNoteBgChanged.class);
            LogUtils.d("DEVICE_CHANGED_TYPE_DEFAULT_NOTE_BG showId="+bean.info.showId+" defaultNoteBgId="+bean.info.defaultNoteBgId);
            boolean isCurrentShow = MainManager.getInstance().getShowManager().getCurrentShowId() == bean.info.showId;
            if(isCurrentShow){
                MainManager.getInstance().getShowManager().setDefaultNoteBgId(bean.info.defaultNoteBgId);
            }
        }else if(event.type == SceneProtocol.DEVICE_CHANGED_TYPE_SOURCE_SIZE){
            SceneProtocol.NotifySourceListChanged bean = GsonUtils.fromJson(event.response, SceneProtocol.NotifySourceListChanged.class);
            MainManager.getInstance().requestShowList(this);
            if(bean.info.type == 9){
                MainManager.getInstance().getOpenglMixer().handleScreenMirroringChanged();
            }
        }else if(event.type == SceneProtocol.DEVICE_CHANGED_TYPE_SLEEP){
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
