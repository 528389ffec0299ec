package com.lanlefen.usbfusion.ux.MainView;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.controller.ObserverManager;
import com.lanlefen.usbfusion.core.composer.PreviewManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.EventMessage;
import com.lanlefen.usbfusion.observer.Dispatcher;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.Log;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.Controller.ConnectionHelper;
import com.lanlefen.usbfusion.ux.Controller.FrmMainController;
import com.lanlefen.usbfusion.ux.Controller.GestureHelper;
import com.lanlefen.usbfusion.ux.Controller.MainViewHelper;
import com.lanlefen.usbfusion.ux.Gallery.FrmGalleryView;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmMovedEditTextView;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmWBControlView;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmMusicPreviewPopup;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmPainterSettingPopup;
import com.lanlefen.usbfusion.ux.Note.Component.FrmNoteShortcut;
import com.lanlefen.usbfusion.ux.SceneEdit.FrmSceneEditView;
import com.lanlefen.usbfusion.ux.Utils.AspectFrameLayout;
import com.lanlefen.usbfusion.ux.Utils.MovedRelativeLayout;

import org.greenrobot.eventbus.EventBus;

public class FrmMainView extends FrameHelper.AbsFrameEx implements Receiver, Handler.Callback, Dispatcher.Observer {
    private FrmGalleryView frmGalleryView;
    private AspectFrameLayout mAspectFrameLayout;
    private FrmBottomToolbar mFrmBottomToolbar;
    private FrmHeaderToolbar mFrmHeaderToolbar;
    private FrmMainController mFrmMainController;
    private FrmMovedEditTextView mFrmMovedEditTextView;
    private FrmMusicPreviewPopup mFrmMusicPreviewPopup;
    private FrmNoteShortcut mFrmNoteShortcut;
    private FrmPainterSettingPopup mFrmPainterSettingPopup;
    private FrmSceneEditView mFrmSceneEditView;
    private FrmSideToolbar mFrmSideToolbar;
    private FrmWBControlView mFrmWBControlView;
    private GLSurfaceView mGLSurfaceView;
    private GestureHelper mGestureHelper;
    private RelativeLayout mLayoutBackground;
    private MovedRelativeLayout mLayoutMain;
    private PreviewManager mPreviewManager;
    private VideoControlManager mVideoControlManager;
    //the margin top of gl preview
    private int marginTop;
    //the margin bottom of gl preview
    private int previewMarginBottom;
    private Handler mHandler = new Handler(this);
    /**
     * True means the next onConnectDevice must start the preview mixer. It is set whenever the GL
     * surface moves to another parent or the mixer fails to start.
     */
    private boolean mNeedInitSrtClient = true;
    /**
     * True while the exit-full-screen animation runs; blocks a second animation from starting.
     */
    private boolean mCancelFullInAnim = false;
    /**
     * True while the enter-full-screen animation runs; also keeps mShowSideBeforeNote from being
     * overwritten mid-animation.
     */
    private boolean mConvertFullInAnim = false;
    /**
     * Whether the side toolbar was visible (non-zero background left margin) when full screen was
     * entered; decides whether cancelFullScreen animates it back.
     */
    private boolean mShowSideBeforeNote = false;
    private boolean mShowAnnotationBeforeNote = false;

    public void onConnectDevice(String serialNumber, final String tips) {
        // Drop any still-queued message 1 before starting a new connection, so it cannot fire
        // against the new device.
        mHandler.removeMessages(1);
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
        mFrmHeaderToolbar.setSelected(6,false);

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

                FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) mGLSurfaceView.getLayoutParams();
                layoutParams2.width = UIHelper.getScreenWidth(mActivity) - x;
                layoutParams2.height = Math.round(layoutParams.width * 9 / 16f);
                mGLSurfaceView.setRight(layoutParams2.width);

                RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) mFrmSideToolbar.getViewGroup().getLayoutParams();
                // The side toolbar slides in from off-screen; its left margin goes from -width up
                // to 0.
                layoutParams1.leftMargin = x - FrmSideToolbar.getWidth();
                mFrmSideToolbar.getViewGroup().requestLayout();

                RelativeLayout.LayoutParams layoutParams3 = ((RelativeLayout.LayoutParams) mFrmBottomToolbar.getViewGroup().getLayoutParams());
                layoutParams3.leftMargin = annotationMargin + x;
                float temp = x / ((float) FrmSideToolbar.getWidth());
                // temp is the animation fraction, 0 to 1. At x=0 the margin is 20dp+marginTop; at
                // full width previewMarginBottom is added in full.
                layoutParams3.bottomMargin = SizeUtils.dp2px(20) + marginTop + (int) (previewMarginBottom * temp);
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

                FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) mGLSurfaceView.getLayoutParams();
                layoutParams2.width = UIHelper.getScreenWidth(mActivity) - x;
                layoutParams2.height = Math.round(layoutParams.width * 9 / 16f);
                mGLSurfaceView.setRight(layoutParams2.width);

                RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) mFrmSideToolbar.getViewGroup().getLayoutParams();
                layoutParams1.leftMargin = x - FrmSideToolbar.getWidth();
                mFrmSideToolbar.getViewGroup().requestLayout();

                RelativeLayout.LayoutParams layoutParams3 = ((RelativeLayout.LayoutParams) mFrmBottomToolbar.getViewGroup().getLayoutParams());
                // Moves the bottom toolbar left by as much as the side toolbar has collapsed:
                // annotationMargin at the start, annotationMargin-width at the end.
                layoutParams3.leftMargin = annotationMargin - (FrmSideToolbar.getWidth() - x);
                float temp = x / ((float) FrmSideToolbar.getWidth());
                layoutParams3.bottomMargin = SizeUtils.dp2px(20) + marginTop + (int) (previewMarginBottom * temp);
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
}
