package com.lanlefen.usbfusion.ux.MainView;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import com.blankj.utilcode.util.LogUtils;
import com.lanlefen.usbfusion.MainActivity;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.observer.Dispatcher;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.Controller.FrmMainController;
import com.lanlefen.usbfusion.ux.Controller.GestureHelper;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmCameraControlBar;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmMovedEditTextView;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmSourceControlBar;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmTextInputView;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmVideoControlView;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmWBControlView;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmAnnotationSettingPopup;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmLayoutPopupView;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmPainterSettingPopup;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmPreviewPdfView;
import com.lanlefen.usbfusion.ux.Note.Component.FrmNoteShortcut;
import com.lanlefen.usbfusion.ux.Utils.AspectFrameLayout;

/**
 * Main frame view that wires the toolbars, popups and gesture listeners to the main controller. It
 * also acts as the callback for its own handler, which receives message 2.
 */
public class FrmMainView extends FrameHelper.AbsFrameEx
        implements Receiver, Handler.Callback, Dispatcher.Observer {

    private AspectFrameLayout mAspectFrameLayout;
    private GLSurfaceView mGLSurfaceView;
    private FrmHeaderToolbar mFrmHeaderToolbar;
    private FrmSideToolbar mFrmSideToolbar;
    private FrmBottomToolbar mFrmBottomToolbar;
    private FrmCameraControlBar mFrmCameraControlBar;
    private FrmSourceControlBar mFrmSourceControlBar;
    private VideoControlManager mVideoControlManager;
    private FrmLayoutPopupView mFrmLayoutPopupView;
    private FrmTextInputView mFrmTextInputView;
    private FrmMainController mFrmMainController;
    private FrmPainterSettingPopup mFrmPainterSettingPopup;
    private FrmMovedEditTextView mFrmMovedEditTextView;
    private FrmWBControlView mFrmWBControlView;
    private FrmAnnotationSettingPopup mAnnotationSettingPopup;
    private FrmNoteShortcut mFrmNoteShortcut;
    private FrmPreviewPdfView mFrmPreviewPdfView;

    private GestureHelper.SimpleGestureListener mPreviewGestureListener;

    private GestureHelper mGestureHelper;


    /**
     * Handler(Callback) binds to the looper of the thread that builds this view and passes each
     * message to this instance.
     */
    private Handler mHandler = new Handler(this);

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
                    mHandler.sendEmptyMessageDelayed(2, 2000);
                }

                @Override
                public void onDoubleTap(int pointerIndex) {
                }

                @Override
                public void onDrag(int pointerIndex) {
                    // Removing before re-posting keeps at most one message 2 pending from these
                    // events. Each drag, down or up restarts the 2000 ms countdown.
                    mHandler.removeMessages(2);
                    mHandler.sendEmptyMessageDelayed(2, 2000);
                }

                @Override
                public void onTouchDown(int pointerIndex) {
                    mHandler.removeMessages(2);
                    mHandler.sendEmptyMessageDelayed(2, 2000);
                }

                @Override
                public void onTouchUp(int pointerIndex) {
                    mHandler.removeMessages(2);
                    mHandler.sendEmptyMessageDelayed(2, 2000);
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
                                mFrmHeaderToolbar.setSelected(1, true);
                            } else {
                                mFrmHeaderToolbar.setSelected(0, true);
                            }
                        }
                    }


                }
            };
        }
        return mPreviewGestureListener;
    }
}
