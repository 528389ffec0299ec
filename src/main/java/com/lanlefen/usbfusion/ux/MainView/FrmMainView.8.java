package com.lanlefen.usbfusion.ux.MainView;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.core.composer.PreviewManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.ResourceProtocol;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.observer.Dispatcher;
import com.lanlefen.usbfusion.utils.FrameAnimationHelper;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.Log;
import com.lanlefen.usbfusion.utils.SharedPreferencesUtils;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.Controller.FrmMainController;
import com.lanlefen.usbfusion.ux.Controller.GestureHelper;
import com.lanlefen.usbfusion.ux.Controller.MainViewHelper;
import com.lanlefen.usbfusion.ux.Controller.SceneInfoHelper;
import com.lanlefen.usbfusion.ux.Controller.SelectedLayerHelper;
import com.lanlefen.usbfusion.ux.Discovery.Component.FrmWaitConnectingView;
import com.lanlefen.usbfusion.ux.Gallery.FrmGalleryView;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmMovedEditTextView;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmRemoteTextInput;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmSnapshotView;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmSourceControlBar;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmTextInputView;
import com.lanlefen.usbfusion.ux.MainView.Dialog.FrmCreateShowDialog;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmLayoutPopupView;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmMusicPreviewPopup;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmWaitReconnectView;
import com.lanlefen.usbfusion.ux.Note.Component.FrmWaitUploadView;
import com.lanlefen.usbfusion.ux.SceneEdit.CropImageView;
import com.lanlefen.usbfusion.ux.SceneEdit.FrmDividerDragger;
import com.lanlefen.usbfusion.ux.SceneEdit.FrmSceneEditView;
import com.lanlefen.usbfusion.ux.Settings.FrmSettingMainView;
import com.lanlefen.usbfusion.ux.Utils.AspectFrameLayout;
import com.lanlefen.usbfusion.ux.Utils.MovedRelativeLayout;

public class FrmMainView extends FrameHelper.AbsFrameEx implements Receiver, Handler.Callback, Dispatcher.Observer {

    /**
     * Messages are handled by this class's handleMessage; hiddenReconnectView removes what=1.
     */
    private Handler mHandler = new Handler(this);


    private CropImageView mCropImageView;
    private PreviewManager mPreviewManager;
    private FrmDividerDragger mSelector;
    private FrmSnapshotView mScreenShotView;

    private FrmCreateShowDialog createShowDialog;
    private FrmWaitConnectingView waitConnectingView;

    private GLSurfaceView mGLSurfaceView;

    private FrmWaitReconnectView mFrmWaitReconnectView;

    private FrmSceneEditView mFrmSceneEditView;
    private RelativeLayout mLayoutBackground;
    private MovedRelativeLayout mLayoutMain;
    private AspectFrameLayout mAspectFrameLayout;
    private FrmHeaderToolbar mFrmHeaderToolbar;
    private FrmSourceControlBar mFrmSourceControlBar;
    private boolean mNeedInitSrtClient = true;
    public boolean mActivityPaused = false;
    private FrmTextInputView mFrmTextInputView;
    private FrmMovedEditTextView mFrmMovedEditTextView;

    private FrmLayoutPopupView mFrmLayoutPopupView;
    private FrmMusicPreviewPopup mFrmMusicPreviewPopup;
    private FrmMainController mFrmMainController;

    private FrmRemoteTextInput mRemoteTextInput;
    private GestureHelper mGestureHelper;
    private FrmWaitUploadView mFrmWaitUploadView;

    private FrmGalleryView frmGalleryView;
    private boolean mGo2Gallery = false;
    private boolean mHandleDisconnect = false ;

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
                mFrmHeaderToolbar.setSelected(0,true);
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
                        mFrmHeaderToolbar.setSelected(9, false);
                        mFrmHeaderToolbar.setSelected(8, false);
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
                mHandler.removeMessages(1);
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
            case 1:
                MainManager.getInstance().getCommandManager().requestRemoteInput(mGestureHelper.getTouchLayerIndex(),mRemoteTextInput.getText(),"paste");
                mRemoteTextInput.clearText();
                mRemoteTextInput.removeFromParent();
                KeyboardUtils.unregisterSoftInputChangedListener(mActivity.getWindow());
                KeyboardUtils.hideSoftInput(mActivity);
                break;
            case 4:
                MainManager.getInstance().getCommandManager().requestRemoteInput(mGestureHelper.getTouchLayerIndex(),mRemoteTextInput.getText(),"paste");
                mRemoteTextInput.clearText();
                break;
            case 3:
                MainManager.getInstance().getCommandManager().requestRemoteInput(mGestureHelper.getTouchLayerIndex(),"","clear");
                break;
            case 2:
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

}
