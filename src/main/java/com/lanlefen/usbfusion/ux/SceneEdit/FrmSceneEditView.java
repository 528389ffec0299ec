/*
 * Runs the scene editor as a full-screen dialog. The shared GLSurfaceView preview sits in a 16:9
 * frame, with a selector and two per-layer overlays above it, and header toolbar clicks become
 * crop, template, video-range, rotation and source-replacement actions. Edits change the current
 * scene's LayerInfo objects in place and go to the device through the command manager, whose
 * replies come back in handleReceive. SelectedLayerHelper and the mTouchDown fields record the
 * layer being edited, and replaceLayer and the import callbacks use it as their target.
 * startEditor or resumeEditor set the editor up, and cancelEditMode tears it down.
 */
package com.lanlefen.usbfusion.ux.SceneEdit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.lanlefen.usbfusion.MainActivity;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.controller.ObserverManager;
import com.lanlefen.usbfusion.controller.PdfSourceManager;
import com.lanlefen.usbfusion.controller.WebSourceManager;
import com.lanlefen.usbfusion.controller.response.Response;
import com.lanlefen.usbfusion.interfaces.OnDispatchListener;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.EditorMessage;
import com.lanlefen.usbfusion.model.EventMessage;
import com.lanlefen.usbfusion.model.OnEventListener;
import com.lanlefen.usbfusion.model.ResourceProtocol;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.ArrayUtils;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.Log;
import com.lanlefen.usbfusion.utils.Logger;
import com.lanlefen.usbfusion.utils.TouchGestureDetector;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.Controller.EditorGestureHelper;
import com.lanlefen.usbfusion.ux.Controller.FrmMainController;
import com.lanlefen.usbfusion.ux.Controller.GestureHelper;
import com.lanlefen.usbfusion.ux.Controller.MainViewHelper;
import com.lanlefen.usbfusion.ux.Controller.SceneInfoHelper;
import com.lanlefen.usbfusion.ux.Controller.SelectedLayerHelper;
import com.lanlefen.usbfusion.ux.Gallery.ux.gallery.FrmToastText;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmHeaderToolItem;
import com.lanlefen.usbfusion.ux.MainView.FrmHeaderEditor;
import com.lanlefen.usbfusion.ux.MainView.FrmMainView;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmOSDPreviewPopup;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmPtzSettingDialog;
import com.lanlefen.usbfusion.ux.Note.Component.FrmWaitUploadView;
import com.lanlefen.usbfusion.ux.Utils.AspectFrameLayout;
import com.lanlefen.usbfusion.ux.Utils.BaseDialog;
import com.lanlefen.usbfusion.ux.Utils.DispatchRelativeLayout;
import com.lanlefen.usbfusion.ux.VideoPolicyMemoryCache;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own Receiver for device command replies and as observer of PDF and web-source
 * imports. As touch listener it serves the root view, the title strip and the crop view; its
 * onClick does nothing.
 */
public class FrmSceneEditView extends FrameHelper.AbsFrame implements
        View.OnClickListener, View.OnTouchListener,
        Receiver, PdfSourceManager.IPdfSourceObserver,
        WebSourceManager.IWebSourceObserver {
    public static final int EDITOR_CANCEL = 1;
    /**
     * Event code passed to the listener's onSceneEditEvent each time editing is left without
     * saving: from back, the exit header item, the confirm dialog and cancelEditor.
     */
    public static final int EDITOR_EVENT_CANCEL_CREATE = 11;
    public static final int EDITOR_SAVE = 1;
    private static final String TAG = "FrmSceneEditView";
    private FrmHeaderEditor mFrmHeaderEditor;
    private DispatchRelativeLayout mLayoutContent;
    private AspectFrameLayout mAspectFrameLayout;
    private BaseDialog mDialog;
    private FrmSceneTitlePopupView mFrmSceneTitlePopupView;
    private CropImageView mCropImageView;
    private View mCropCover;
    private FrmAddSourceDialog mAddSourceDialog;
    private FrmAddWebSourceDialog mAddWebSourceDialog;
    private FrmWaitUploadView mFrmWaitUploadView;
    /**
     * Snapshots taken by setComposeTypeSelected when the scene leaves a template: mSavedPIPScene
     * for template 0, mSavedSBSScene for 1 and mSavedSingleScene for 2. Their windows and sources
     * are copied back when that template is chosen again; replaceLayer and cancelEditMode drop all
     * three.
     */
    private SceneProtocol.SceneInfo mSavedPIPScene;
    private SceneProtocol.SceneInfo mSavedSBSScene;
    private SceneProtocol.SceneInfo mSavedSingleScene;
    /**
     * True once the edit scene holds a layer at mTouchDownLayerId. The import, upload and PDF
     * callbacks recompute it, and reply 10002 acts only while it is still false and then sets it.
     */
    private boolean mEditSceneInited = false;

    public FrmSceneEditView(Activity parentView) {
        super(parentView);
    }

    public FrmSceneEditView(Activity activity, ViewGroup parent) {
        super(activity, parent);
    }

    @Override
    public void setupViewGroup() {
        // Inflated without a parent; setupUiHandlers gives the whole view to the dialog as its
        // content.
        mView = (ViewGroup) mFlater.inflate(R.layout.presenter_scene_editor, null);
    }

    @Override
    protected void setupStrings() {

    }

    private FrmTemplateChooserPopup mFrmTemplateChooserPopup;
    private FrmDirectionOptPopup mFrmDirectionOptPopup;
    private FrmOSDPreviewPopup mFrmOSDPreviewPopup;
    private FrmPtzSettingDialog mFrmPtzSettingDialog;
    private FrmCancelEditDialog cancelEditDialog;

    @Override
    protected void setupUiHandlers() {
        mFrmHeaderEditor = new FrmHeaderEditor(mActivity, (ViewGroup) mView.findViewById(R.id.layoutHeader));
        mLayoutContent = (DispatchRelativeLayout) mView.findViewById(R.id.layoutContent1);
        mAspectFrameLayout = (AspectFrameLayout) mView.findViewById(R.id.aspectLayout);
        mFrmSceneTitlePopupView = new FrmSceneTitlePopupView(mActivity, (ViewGroup) mView.findViewById(R.id.layout_scene_preview));
        // Holds the video-range seek bar; showSeekBarView and hideSeekBarView switch between it
        // and the title strip.
        rangeToolContainer = mView.findViewById(R.id.range_view_tool);

        mDialog = new BaseDialog(mActivity, R.style.DialogTheme);
        // The dialog content is sized to the full screen width and height and slides in from the
        // bottom; the back listener set below always returns true, so back is reported as handled
        // in every case.
        mDialog.contentView(mView, new ViewGroup.LayoutParams(UIHelper.getScreenWidth(mActivity), UIHelper.getScreenHeight(mActivity)))
                .animType(BaseDialog.AnimInType.BOTTOM).setDispatchBack(true);
        mDialog.setOnBackPressedListener(new BaseDialog.OnBackPressedListener() {
            @Override
            public boolean onBackPressed() {
                // While the upload wait view is attached, back is consumed and nothing else
                // happens, so the back key cannot leave editing during an upload.
                if (mFrmWaitUploadView != null
                        && mFrmWaitUploadView.hasParent()) {
                    return true;
                }
                // With save enabled the user must confirm in the cancel dialog; otherwise editing
                // ends at once without saving and the listener gets the cancel event. Header item
                // 8001 runs the same logic.
                if (mFrmHeaderEditor.isSaveEnable()) {
                    showCancelEditDialog();
                } else {
                    cancelEditMode(false);

                    if (mListener != null) {
                        mListener.onSceneEditEvent(EDITOR_EVENT_CANCEL_CREATE, 0);
                    }
                }
                return true;
            }
        });

        // Both are built once and reused for every show; cancelEditMode dismisses them.
        mFrmOSDPreviewPopup = new FrmOSDPreviewPopup(mActivity, 1);
        mFrmPtzSettingDialog = new FrmPtzSettingDialog(mActivity);
    }

    @Override
    public void onCreate() {
        // Registered here and removed in onDestroy; the @Subscribe methods and the PDF and web
        // observer callbacks below depend on this registration.
        MainManager.getInstance().getSceneManager().getPdfSourceManager().registerObserver(this);
        MainManager.getInstance().getSceneManager().getWebSourceManager().registerObserver(this);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // An upload still shown in the wait view when this view is destroyed is cancelled through
        // the file manager before the observers are dropped.
        if (mSelector != null) {
            mSelector.destory();
        }
        if (mFrmSceneTitlePopupView != null) {
            mFrmSceneTitlePopupView.onDestroy();
        }
        if (mFrmWaitUploadView != null
                && mFrmWaitUploadView.hasParent()) {
            MainManager.getInstance().getFileManager().cancelUpload();
        }

        MainManager.getInstance().getSceneManager().getPdfSourceManager().unregisterObserver(this);
        EventBus.getDefault().unregister(this);
        MainManager.getInstance().getSceneManager().getWebSourceManager().unregisterObserver(this);
    }

    @Override
    public void onPause() {
        // Lifecycle calls reach the title strip and the wait view only while the dialog is
        // showing.
        if (isVisible()) {
            mFrmSceneTitlePopupView.onPause();
            if (mFrmWaitUploadView != null
                    && mFrmWaitUploadView.hasParent()) {
                mFrmWaitUploadView.handlePause();
            }
        }

    }

    @Override
    public void onResume() {
        if (isVisible()) {
            mFrmSceneTitlePopupView.onResume();
        }

    }

    /**
     * Screen height minus the main header toolbar and 200dp. Example: a 1200px screen, a 100px
     * toolbar and density 2 give 1200 - 100 - 400 = 700.
     */
    public int getPreviewHeight() {
        return UIHelper.getScreenHeight(mActivity) - MainViewHelper.getMainHeaderToolbarHeight() - SizeUtils.dp2px(200);
    }

    public void showCancelEditDialog() {
        // Created once and reused. The delete callback is set again on every call; confirming
        // leaves edit mode without saving and then sends the cancel event.
        if (cancelEditDialog == null) {
            cancelEditDialog = new FrmCancelEditDialog(mActivity);
        }
        cancelEditDialog.onDelete(() -> {
            cancelEditMode(false);

            if (mListener != null) {
                mListener.onSceneEditEvent(EDITOR_EVENT_CANCEL_CREATE, 0);
            }
        }).canceledOnTouchOutside(false)
                .title(mActivity.getString(R.string.cancel_edit))
                .subscribe(mActivity.getString(R.string.whether_cancel_edit)).show();
    }

    /**
     * Empty body; cancelVideoPolicy still calls it on every close.
     */
    public void clearRequestVideoPolicy() {

    }

    @Override
    protected void setupUiEvents() {
        mLayoutContent.setOnClickListener(this);
        // The preview frame keeps a 16:9 ratio. The title strip's side margin centres it under a
        // 16:9 area whose height is the screen minus 255dp. Example: a 2000x1200 screen at density
        // 2 gives height 1200 - 510 = 690, width round(690 / 9 * 16) = 1227, and margin (2000 -
        // 1227) / 2 = 386 by integer division.
        mAspectFrameLayout.setAspectRatio(16.0f / 9.0f);
        final int editorHeight = SizeUtils.dp2px(255);
        final int contentAreaHeight = UIHelper.getScreenHeight(mActivity) - editorHeight;
        final int contentAreaWidth = Math.round(contentAreaHeight / 9.0f * 16.0f);
        final int titleViewLeftMargin = (UIHelper.getScreenWidth(mActivity) - contentAreaWidth) / 2;
        mFrmSceneTitlePopupView.setHorizontalMargin(titleViewLeftMargin);
        mFrmHeaderEditor.onItemClick(new FrmHeaderToolItem.OnClickListener() {
            @Override
            public void onClick(int i, View view) {
                Log.d(TAG, "head view, menu item click type:" + i);
                // Header item ids: 14001 and 14002 close the cropper discarding or applying the
                // crop, 14003 and 14004 close video-policy editing the same way, 8001 exits as
                // back does, and 8002 calls cancelEditMode(true).
                switch (i) {
                    case 14001:
                        cancelCropper(false, false);
                        break;
                    case 14002:
                        cancelCropper(true, false);
                        break;
                    case 14003:
                        cancelVideoPolicy(false, false);
                        break;
                    case 14004:
                        cancelVideoPolicy(true, false);
                        break;
                    case 8001:
                        if (mFrmHeaderEditor.isSaveEnable()) {
                            showCancelEditDialog();
                        } else {
                            cancelEditMode(false);
                            if (mListener != null) {
                                mListener.onSceneEditEvent(EDITOR_EVENT_CANCEL_CREATE, 0);
                            }
                        }
                        break;
                    case 8002:
                        cancelEditMode(true);
                        break;
                    case 106:
                        LogUtils.d("HEADER_EDIT_ACTION_CROP");
                        startCropper();
                        break;
                    // Crop presets: the item is selected and its crop type applied to the crop
                    // view. Only 200 also resets the selected layer's crop window to the default
                    // and re-adds the cropper. Every preset enables crop reset and save.
                    case 200:
                    case 201:
                    case 202:
                    case 203:
                    case 204:
                        mFrmHeaderEditor.selectItem(i);
                        MainViewHelper.setCropType(getCropImageView(), i, mAspectFrameLayout);
                        if (i == 200) {
                            SelectedLayerHelper.getInstance().getSelectedLayer().setCropWindow(SceneInfoHelper.getDefaultCropWindow());
                            MainViewHelper.addCropperToParent(getCropImageView(), mAspectFrameLayout, mFrmHeaderEditor);
                        }
                        mFrmHeaderEditor.cropResetEnable(true);

                        mFrmHeaderEditor.enableSave(true);
                        break;
                    // Reset returns to preset 200 with the default crop window, as that branch
                    // does, but turns the reset item off.
                    case 205:
                        mFrmHeaderEditor.selectItem(200);
                        MainViewHelper.setCropType(getCropImageView(), 200, mAspectFrameLayout);
                        SelectedLayerHelper.getInstance().getSelectedLayer().setCropWindow(SceneInfoHelper.getDefaultCropWindow());
                        MainViewHelper.addCropperToParent(getCropImageView(), mAspectFrameLayout, mFrmHeaderEditor);
                        mFrmHeaderEditor.enableSave(true);
                        mFrmHeaderEditor.cropResetEnable(false);
                        break;
                    case 108:
                        // The template chooser is built on first use, and its offset is taken from
                        // that first click only, centred under the clicked item. Example: an item
                        // at left 500 with width 80 and a popup 300 wide give x = 500 - 150 + 40 =
                        // 390, with y at the item's bottom. Choosing a template calls
                        // setComposeTypeSelected, and dismissing the popup clears the header
                        // selection.
                        if (mFrmTemplateChooserPopup == null) {
                            mFrmTemplateChooserPopup = new FrmTemplateChooserPopup(mActivity);
                            mFrmTemplateChooserPopup.onEvent(type -> {
                                setComposeTypeSelected(type);
                            });
                            Rect rect = new Rect();
                            view.getGlobalVisibleRect(rect);
                            mFrmTemplateChooserPopup.onDismiss(dialog -> mFrmHeaderEditor.selectItem(-1))
                                    .offset(rect.left - mFrmTemplateChooserPopup.getWidth() / 2 + rect.width() / 2, rect.bottom);
                        }
                        mFrmHeaderEditor.selectItem(i);
                        mFrmTemplateChooserPopup.show();
                        break;
                    // Popup items mark themselves selected in the header; each popup's dismiss
                    // callback sets the selection back to -1.
                    case 107:
                        mFrmHeaderEditor.selectItem(i);
                        showComposeSettingPopup();
                        break;
                    case 109:
                        mFrmHeaderEditor.selectItem(i);
                        showBgLayerSettingPopup();
                        break;
                    // Only sends the enter request. The editor switches into range mode when reply
                    // 10023 returns result 0.
                    case 110:
                        Log.d(TAG, "HEADER_EDIT_ACTION_VIDEO_POLICY");
                        prepareEnterVideoRangeConfig();
                        break;
                    // All three policy items share one popup, refreshed with the clicked id.
                    case 900:
                        mFrmHeaderEditor.selectItem(i);
                        showSelectVideoPolicyPopup(i);
                        break;
                    case 901:
                        mFrmHeaderEditor.selectItem(i);
                        showSelectVideoPolicyPopup(i);
                        break;
                    case 902:
                        mFrmHeaderEditor.selectItem(i);
                        showSelectVideoPolicyPopup(i);
                        break;
                    case 112:
                        mFrmHeaderEditor.selectItem(i);
                        showGFXPreviewer();
                        break;
                    case 113:
                        mFrmHeaderEditor.selectItem(i);
                        showPtzSettingDialog();
                        break;
                    // Built once, like the template chooser. Each chosen direction becomes a
                    // rotate or flip event through dispatchFlopRotateEvent.
                    case 111:
                        if (mFrmDirectionOptPopup == null) {
                            mFrmDirectionOptPopup = new FrmDirectionOptPopup(mActivity);
                            mFrmDirectionOptPopup.onEvent(direction -> {
                                dispatchFlopRotateEvent(direction, mListener);
                            });
                            Rect rect = new Rect();
                            view.getGlobalVisibleRect(rect);
                            mFrmDirectionOptPopup.onDismiss(dialog -> mFrmHeaderEditor.selectItem(-1))
                                    .offset(rect.left - mFrmDirectionOptPopup.getWidth() / 2 + rect.width() / 2, rect.bottom);
                        }
                        mFrmHeaderEditor.selectItem(i);
                        mFrmDirectionOptPopup.show();
                        break;
                    default:
                        break;
                }

                // Runs after the switch for every id, matched or not, and passes the crop type of
                // the currently selected header item. For ids 100, 101, 8004 and 8006 the header's
                // selected-layer display is refreshed afterwards.
                MainViewHelper.dispatchEditorEvent(true, i, mFrmHeaderEditor.getCropTypeBySelectType(mFrmHeaderEditor.getSelectedType()), mListener);
                if (i == 100
                        || i == 101
                        || i == 8004
                        || i == 8006) {
                    mFrmHeaderEditor.updateSelectedLayer();
                }
            }
        });

        mFrmSceneTitlePopupView.setOnTouchListener(this);
        mFrmSceneTitlePopupView.onAddFromLocal(view -> {
            addSourceFromLocal(view);
        });

        // Every touch-down on the root view hides the navigation bar again through onTouch.
        mView.setOnTouchListener(this);

        mFrmSceneTitlePopupView.setOnDispatchListener(new OnDispatchListener() {
            @Override
            public boolean onDispatch(MotionEvent event, boolean defaultDispatch) {
                // The GL surface's on-screen rect is measured again for each event; when no
                // surface is attached yet, the last measured rect, empty at first, is used.
                if (mGlSurfaceView != null) {
                    mGlSurfaceView.getGlobalVisibleRect(mGlSurfaceRect);
                }
                LogUtils.d("MotionEvent rawX="+event.getRawX()+" rawY="+event.getRawY()+" rect1.top="+mGlSurfaceRect.top+" bottom="+mGlSurfaceRect.bottom+" left="+mGlSurfaceRect.left+" right="+mGlSurfaceRect.right);
                // Returning false for touches inside the preview or the first overlay keeps the
                // title strip from taking them; everywhere else the strip's own decision stands.
                if (mGlSurfaceRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    return false;
                } else if (mFirstLayerOverlay != null
                        && mFirstLayerOverlay.getGlobalVisibleRect().contains((int) event.getRawX(), (int) event.getRawY())) {
                    return false;
                }
                return defaultDispatch;
            }
        });

        mFrmSceneTitlePopupView.setOnSelectListener(new FrmSceneTitlePopupView.OnRecycleSelectListener() {
            @Override
            public void onRecycleSelected(SceneProtocol.SceneInfo sceneInfo, int position) {

                // Tapping a strip item puts the source of its first layer into the edit scene's
                // layer at mTouchDownLayerId; that index must exist in the edit scene.
                Logger.d(TAG, "debug_recyclerview", "scene id " + sceneInfo.getId() + " position:" + position + " scene name:" + sceneInfo.getName());
                final SceneProtocol.LayerInfo newLayerInfo = sceneInfo.getLayerList().get(0);
                final SceneProtocol.LayerInfo touchLayerInfo = MainManager.getInstance().getSceneManager().getEditScene().getLayerList().get(mTouchDownLayerId);
                replaceLayer(newLayerInfo, touchLayerInfo, mTouchDownLayerId);
            }

            @Override
            public void onDrag(SceneProtocol.SceneInfo sceneInfo, Rect rect) {

            }

            @Override
            public void onDragEnd(SceneProtocol.SceneInfo sceneInfo, float rawX, float rawY) {
                // A drop is tested against the current scene's layers from the highest index down,
                // and only the first hit is used. In template 2, index 1 is never a target. A hit
                // makes that layer the touched and selected layer before replaceLayer runs, so
                // later header actions apply to it.
                SceneProtocol.SceneInfo editScene = MainManager.getInstance().getSceneManager().getCurrentScene();
                if (editScene == null) {
                    return;
                }
                final SceneProtocol.LayerInfo fromLayer = sceneInfo.getLayerList().get(0);
                for (int i = editScene.getLayerList().size() - 1; i >= 0; i--) {
                    if (editScene.getTemplate() != 2 || i != 1) {
                        final SceneProtocol.LayerInfo toLayerInfo = editScene.getLayerList().get(i);
                        // rawX and rawY are screen coordinates, so the layer window is mapped into
                        // the preview's on-screen rect before the containment test.
                        Rect layerRect = SceneInfoHelper.calWindowRect(getPreviewRect(), toLayerInfo.getWindow());
                        LogUtils.d("onDrag requestUpdateSceneSource layerRect left="+layerRect.left+" right="+layerRect.right+" top="+layerRect.top+" bottom="+layerRect.bottom+" rawX="+rawX+" rawY="+rawY);
                        if (layerRect.contains((int) rawX, (int) rawY)) {
                            mFrmSceneTitlePopupView.stopDrag();
                            mTouchDownLayer = toLayerInfo;
                            mTouchDownLayerId = i;
                            mTouchDownLayerType = 1;
                            SelectedLayerHelper.getInstance().setSelectedLayer(toLayerInfo);
                            SelectedLayerHelper.getInstance().setLayerId(i);
                            SelectedLayerHelper.getInstance().setTouchDownLayerType(1);
                            replaceLayer(fromLayer, toLayerInfo, i);
                            break;
                        }
                    }
                }
            }
        });

        // When the main controller reports a divider change, both overlays are laid again over the
        // new layout and save becomes enabled.
        getMainController().setDividerChangedListener(() -> {
            if (mFirstLayerOverlay != null) {
                mFirstLayerOverlay.attach(getPreviewRect(), mGlSurfaceView, mAspectFrameLayout);
            }

            if (mSecondLayerOverlay != null) {
                mSecondLayerOverlay.attach(getPreviewRect(), mGlSurfaceView, mAspectFrameLayout);
            }
            mFrmHeaderEditor.enableSave(true);
        });

    }

    /**
     * Direction 0 sends event 102 with 90 and direction 1 sends 102 with -90; direction 2 sends
     * 103 and direction 3 sends 104, each with value 1. Any other direction, or a null listener,
     * sends nothing.
     */
    private void dispatchFlopRotateEvent(int direction, OnEventListener mListener) {
        if (mListener == null)
            return;
        switch (direction) {
            case 0:
                mListener.onSceneEditEvent(102, 90);
                break;

            case 1:
                mListener.onSceneEditEvent(102, -90);
                break;

            case 2:
                mListener.onSceneEditEvent(103, 1);
                break;

            case 3:
                mListener.onSceneEditEvent(104, 1);
                break;
        }
    }

    /**
     * The dialog is built once. Its callback creates the upload wait view on first use, tied to
     * this editor's visibility, then opens the file picker with request 10005, 10006 or 10007 for
     * choices 0, 1 and 2. Any other choice opens the web-source dialog. The dialog is dismissed
     * after each choice.
     */
    private void addSourceFromLocal(View view) {
        if (null == mAddSourceDialog) {
            mAddSourceDialog = new FrmAddSourceDialog(mActivity);
            mAddSourceDialog.setCallback(choice -> {
                if (null == mFrmWaitUploadView) {
                    mFrmWaitUploadView = new FrmWaitUploadView(mActivity, mView);
                    mFrmWaitUploadView.onCreate(() -> isVisible());
                }

                if (choice == 0) {
                    getMainController().go2FilePicker(10005);
                } else if (choice == 1) {
                    getMainController().go2FilePicker(10006);
                } else if (choice == 2) {
                    getMainController().go2FilePicker(10007);
                } else {
                    showAddWebSourceDialog();
                }

                mAddSourceDialog.dismiss();
            });
        }
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        // Anchored bottom-right. The x offset is minus the arrow's right margin less half the
        // anchor width, and the y offset is the screen height minus the anchor's top plus 10dp.
        // Example: arrow margin 40, anchor width 80, a 1200px screen, anchor top 1000 and density
        // 2 give x = -(40 - 40) = 0 and y = 200 + 20 = 220.
        float arrowCenterXMarginRight = mAddSourceDialog.getArrowCenterXMarginRight();
        mAddSourceDialog.gravity(Gravity.BOTTOM | Gravity.RIGHT)
                .offset(-Math.round(arrowCenterXMarginRight - rect.width() / 2.0f), UIHelper.getScreenHeight(mActivity) - rect.top + SizeUtils.dp2px(10))
                .show();
    }

    /**
     * A new dialog is built on every call. Confirming with empty text does nothing; otherwise the
     * import request is sent and a waiting dialog is shown. Here only a failed response header has
     * an effect: it shows the warning and closes the waiting dialog.
     */
    private void showAddWebSourceDialog() {
        mAddWebSourceDialog = new FrmAddWebSourceDialog(mActivity);
        mAddWebSourceDialog.setCallback(() -> {
            if (!TextUtils.isEmpty(mAddWebSourceDialog.getEditText())) {
                MainManager.getInstance().getSceneManager().getWebSourceManager().requestImportWebSource(mAddWebSourceDialog.getEditText(), new Receiver() {
                    @Override
                    public void handleReceive(int code, String response, Command source) {
                        Log.d(TAG, "handleReceive response " + response);
                        SceneProtocol.ResponseHeader rspHeader = GsonUtils.fromJson(response, SceneProtocol.ResponseHeader.class);
                        Log.d(TAG, "handleReceive rspHeader.isSuccess " + rspHeader.isSuccess());
                        if (!rspHeader.isSuccess()) {
                            mAddWebSourceDialog.showWarning(true);
                            mAddWebSourceDialog.dismisswWaitingDialog();
                        }
                    }
                });
                mAddWebSourceDialog.showWaitingDialog();
            }
        });
        mAddWebSourceDialog.show();
    }

    /**
     * Nothing is sent unless checkIsVideo passes. The exit request targets the first type-2 layer
     * found by getLayerId and carries the given model: 2 on cancel, 1 after reply 1013. The
     * video-policy-edit flag is cleared at once, without waiting for the reply; reply 10024 later
     * restores gestures and hides the seek bar.
     */
    public void lastExitVideoRangeConfig(int model) {
        Log.d(TAG, "lastExitVideoRangeConfig.");
        if (!checkIsVideo()) {
            Log.e(TAG, "lastExitVideoRangeConfig is not video.");
            return;
        }

        SceneProtocol.SceneInfo sceneInfo = MainManager.getInstance().getSceneManager().getCurrentScene();
        if (sceneInfo == null) {
            Log.e(TAG, "sceneInfo is null.");
            return;
        }
        int layerId = getLayerId(sceneInfo);
        MainManager.getInstance().getCommandManager().requestExitVideoRangeConfig(sceneInfo.getId(), layerId, model, this);
        MainManager.getInstance().getSceneManager().setMIsVideoPolicyEdit(false);
    }

    /**
     * First half of entering range mode. It needs a current scene and a selected layer of source
     * type 2, then sends the enter request for the first type-2 layer. enterVideoRangeConfig runs
     * from handleReceive on a successful 10023 reply.
     */
    public void prepareEnterVideoRangeConfig() {
        Log.d(TAG, "requestEnterVideoRangeConfig.");
        SceneProtocol.SceneInfo sceneInfo = MainManager.getInstance().getSceneManager().getCurrentScene();
        if (sceneInfo == null) {
            Log.e(TAG, "sceneInfo is null.");
            return;
        }

        if (!checkIsVideo()) {
            Log.e(TAG, "prepareEnterVideoRangeConfig is not video.");
            return;
        }

        int layerId = getLayerId(sceneInfo);
        MainManager.getInstance().getCommandManager().requestEnterVideoRangeConfig(sceneInfo.getId(), layerId, this);

    }

    /**
     * True only when a layer is selected and its source type is 2; a null selection is logged and
     * yields false.
     */
    private boolean checkIsVideo() {
        SceneProtocol.LayerInfo layerInfo = SelectedLayerHelper.getInstance().getSelectedLayer();
        if (layerInfo == null) {
            LogUtils.e("prepareExitVideoRangeConfig layerInfo is null.");
            return false;
        }
        int sourceType = layerInfo.getSourceType();
        Log.d(TAG, "prepareExitVideoRangeConfig sourceType " + sourceType);
        if (sourceType != 2) {
            return false;
        }
        return true;
    }

    /**
     * Index of the first layer whose source type is 2, which is not necessarily the selected
     * layer's index. Returns -1 for a null scene, an empty list or no match. Example: layer types
     * [1, 2, 2] give 1.
     */
    private int getLayerId(SceneProtocol.SceneInfo sceneInfo) {
        if (sceneInfo == null) {
            Log.e(TAG, "prepareExitVideoRangeConfig sceneInfo is null.");
            return -1;
        }
        List<SceneProtocol.LayerInfo> layerInfoList = sceneInfo.getLayerList();
        if (ArrayUtils.isEmpty(layerInfoList)) {
            LogUtils.e("prepareExitVideoRangeConfig layerInfoList is empty.");
            return -1;
        }
        for (int i = 0; i < layerInfoList.size(); i++) {
            if (layerInfoList.get(i).getSourceType() == 2) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Switches the UI into range mode after the device accepted. Editor gestures are unhooked
     * until reply 10024 adds them back, the edit flag is set and the selector cleared. The current
     * policy is synced into the memory cache that cancelVideoPolicy later reads, and the header
     * and seek bar switch over.
     */
    public void enterVideoRangeConfig() {
        Log.d(TAG, "enterVideoRangeConfig.");
        getMainController().removeEditorGestureListener(getGestureListener());
        MainManager.getInstance().getSceneManager().setMIsVideoPolicyEdit(true);
        getSelector().clear();
        VideoPolicyMemoryCache.syncCurrentVideoPolicy();
        mFrmHeaderEditor.convertVideoPolicy();
        showSeekBarView();

        // With layer 1 selected the first overlay is detached, otherwise the second.
        // cancelVideoPolicy and cancelCropper re-attach by the same rule.
        if (SelectedLayerHelper.getInstance().getLayerId() == 1){
            if (mFirstLayerOverlay != null){
                mFirstLayerOverlay.detach(mAspectFrameLayout);
            }
        }else{
            if (mSecondLayerOverlay != null){
                mSecondLayerOverlay.detach(mAspectFrameLayout);
            }
        }
    }

    /**
     * Only clears the edit flag; no request goes to the device.
     */
    public void exitVideoRangeConfig(int model) {
        MainManager.getInstance().getSceneManager().setMIsVideoPolicyEdit(false);
    }

    private FrameLayout rangeToolContainer;
    private VideoRangeSeekBarView mVideoRangeSeekBarView;

    public void showSeekBarView() {
        // A fresh seek bar is built on each call, and emptying the container first leaves exactly
        // one. The title strip is hidden while it shows.
        mVideoRangeSeekBarView = new VideoRangeSeekBarView(mActivity);
        if (rangeToolContainer != null) {
            rangeToolContainer.removeAllViews();
        }
        mVideoRangeSeekBarView.addToParent(rangeToolContainer);
        mFrmSceneTitlePopupView.hidden();
        rangeToolContainer.setVisibility(View.VISIBLE);
    }

    public void hideSeekBarView() {
        mFrmSceneTitlePopupView.show();
        rangeToolContainer.setVisibility(View.GONE);
        if(mVideoRangeSeekBarView != null){
            // The seek bar's timer is stopped before the view is removed.
            mVideoRangeSeekBarView.cancelTimer();
            mVideoRangeSeekBarView.removeFromParent();
        }
    }

    public void startCropper() {
        // Enters crop mode: the scene manager is told, the selector cleared and the strip hidden;
        // the background turns black and the GL surface margins change.
        MainManager.getInstance().getSceneManager().startCropper();
        getSelector().clear();
        mFrmSceneTitlePopupView.hidden();
        mLayoutContent.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.black));
        MainViewHelper.setGlSurfaceViewMargin(mGlSurfaceView, true, true);
        // The frame's bottom margin makes room for a 16:9 crop area. Example: a 2000x1200 screen,
        // a 100px toolbar and density 2 give width = round((1200 - 100 - 40 - 40) * 16 / 9) =
        // 1813, kept because it is under 2000; height = round(1813 / 1.7777778) = 1020;
        // bottomMargin = 1200 - 100 - 40 - 1020 = 40. The value is written into the frame's
        // existing layout params.
        int marginTop = SizeUtils.dp2px(20);
        int measuredWidth = Math.round((UIHelper.getScreenHeight(mActivity) - MainViewHelper.getMainHeaderToolbarHeight() - SizeUtils.dp2px(20) - marginTop) * 16.0f / 9.0f);
        if (measuredWidth > UIHelper.getScreenWidth(mActivity)) {
            measuredWidth = UIHelper.getScreenWidth(mActivity);
        }
        int measuredHeight = Math.round(measuredWidth / 1.7777778f);
        int bottomMargin = UIHelper.getScreenHeight(mActivity) - MainViewHelper.getMainHeaderToolbarHeight() - SizeUtils.dp2px(20) - measuredHeight;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mAspectFrameLayout.getLayoutParams();
        layoutParams.bottomMargin = bottomMargin;
        LogUtils.d("getCropImageView startCropper set bottomMargin=" + bottomMargin);
        SceneProtocol.SceneInfo currentScene = MainManager.getInstance().getSceneManager().getCurrentScene();
        // For a type-3 scene whose template is not 2, a white cover fills the frame until the
        // cropper is added 500ms later, and is then removed. In every other case the cropper is
        // added after 200ms. The cover view is built once and reused.
        if (currentScene!=null && currentScene.getTemplate() != 2 && currentScene.getType() == 3) {
            if (mCropCover == null) {
                mCropCover = new View(mActivity);
                mCropCover.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.white));
            }
            mAspectFrameLayout.addView(mCropCover, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mView.postDelayed(() -> {
                MainViewHelper.addCropperToParent(getCropImageView(), mAspectFrameLayout, mFrmHeaderEditor);
                mAspectFrameLayout.removeView(mCropCover);
            }, 500);
        } else {
            mView.postDelayed(() -> {
                MainViewHelper.addCropperToParent(getCropImageView(), mAspectFrameLayout, mFrmHeaderEditor);
            }, 200);
        }

        // The header item is chosen from the selected layer's stored crop type, so reopening the
        // cropper shows the last preset. This needs a selected layer with a crop window.
        SceneProtocol.LayerInfo layerInfo = SelectedLayerHelper.getInstance().getSelectedLayer();
        int cropType = layerInfo.getCropWindow().getType();
        int selectedIndex = mFrmHeaderEditor.getItemByCropType(cropType);
        mFrmHeaderEditor.selectItem(selectedIndex);


        mFrmHeaderEditor.convertCropper();

        // Same overlay rule as in range mode: the first overlay is detached when layer 1 is
        // selected, otherwise the second.
        if (SelectedLayerHelper.getInstance().getLayerId() == 1){
            if (mFirstLayerOverlay != null){
                mFirstLayerOverlay.detach(mAspectFrameLayout);
            }
        }else{
            if (mSecondLayerOverlay != null){
                mSecondLayerOverlay.detach(mAspectFrameLayout);
            }
        }
    }

    /**
     * Returns a new, empty request on each call; no editor state is read.
     */
    public SceneProtocol.RequestVideoPolicy readPolicy() {
        return new SceneProtocol.RequestVideoPolicy();
    }

    /**
     * With save true, the policy and play range from the temp cache are written into the
     * selected layer and sent to the device. With save false, an open range edit is closed with
     * model 2. Both paths restore the editing layout, and cancelAll skips re-adding the selector
     * and overlay.
     */
    private void cancelVideoPolicy(boolean save, boolean cancelAll) {
        boolean isVideoPolicyEdit = MainManager.getInstance().getSceneManager().isMIsVideoPolicyEdit();
        Log.d(TAG, "cancelVideoPolicy isVideoPolicyEdit " + isVideoPolicyEdit);
        if (save) {
            // The policy and play range come from the temporary cache filled while editing. The
            // four policy fields and the range are written into the selected layer before the
            // policy request is sent.
            SceneProtocol.RequestVideoPolicy requestVideoPolicy = VideoPolicyMemoryCache.getTempVideoPolicy();
            SelectedLayerHelper.getInstance().getLayerId();
            SceneProtocol.LayerInfo layerInfo = SelectedLayerHelper.getInstance().getSelectedLayer();
            layerInfo.setVideoPolicy(requestVideoPolicy.videoPolicy);
            layerInfo.setVideoPolicyIn(requestVideoPolicy.videoPolicyIn);
            layerInfo.setVideoPolicyOut(requestVideoPolicy.videoPolicyOut);
            layerInfo.setVideoPolicyNextScene(requestVideoPolicy.videoPolicyNextScene);
            Log.d("video_policy_debug", "cancelVideoPolicy save requestVideoPolicy :" + requestVideoPolicy.toString());
            SceneProtocol.RequestSetVideoPlayRange requestSetVideoPlayRange = VideoPolicyMemoryCache.getTempPlayRange();

            layerInfo.setVideoRangeStart(requestSetVideoPlayRange.getVideoRangeStart());
            layerInfo.setVideoRangeEnd(requestSetVideoPlayRange.getVideoRangeEnd());

            MainManager.getInstance().getCommandManager().requestSetVideoPolicyV2P3(requestVideoPolicy, this);
        } else {
            // Closing without saving only sends a request when a range edit is still open, using
            // model 2.
            if (isVideoPolicyEdit) {
                lastExitVideoRangeConfig(2);
            }
        }
        clearRequestVideoPolicy();
        hideSeekBarView();
        // Restores the editing layout: 140dp bottom margin, transparent background, strip shown,
        // and the crop view removed if attached. cancelCropper runs the same steps, and
        // convertEditor gets the save flag.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mAspectFrameLayout.getLayoutParams();
        layoutParams.bottomMargin = SizeUtils.dp2px(140);
        mLayoutContent.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.transparent));
        mFrmSceneTitlePopupView.show();
        if (getCropImageView().getParent() != null) {
            mAspectFrameLayout.removeView(getCropImageView());
        }
        mFrmHeaderEditor.convertEditor(save);
        mFrmHeaderEditor.updateSelectedLayer();
        // cancelAll skips re-adding the selector and the overlay; cancelEditMode passes true and
        // removes those itself. Otherwise the overlay detached on entry comes back 200ms later, by
        // the rule above.
        if (!cancelAll) {
            addSelector();
            mView.postDelayed(() -> {
                if (SelectedLayerHelper.getInstance().getLayerId() == 1){
                    if (mFirstLayerOverlay != null){
                        mFirstLayerOverlay.attach(getPreviewRect(), mGlSurfaceView, mAspectFrameLayout);
                    }
                }else{
                    if (mSecondLayerOverlay != null){
                        mSecondLayerOverlay.attach(getPreviewRect(), mGlSurfaceView, mAspectFrameLayout);
                    }
                }
            }, 200);
        }
    }

    /**
     * With save true, the rect drawn in the crop view, measured against the view's on-screen
     * rect, becomes the layer's crop window. The layout then returns to editing, as in
     * cancelVideoPolicy.
     */
    private void cancelCropper(boolean save, boolean cancelAll) {
        // The crop rect and the crop view's on-screen rect are read before the view is taken out
        // of the frame below. getCropImageView builds a new view when the field is null, as it is
        // when cancelEditMode calls this method.
        MainManager.getInstance().getSceneManager().cancelCropper();

        RectF rect = getCropImageView().getActualCropRect();

        Rect previewRect =new Rect();
        getCropImageView().getGlobalVisibleRect(previewRect);


        LogUtils.d("getCropImageView ActualCropRect left="+rect.left+" right="+rect.right+" width="+rect.width()+" top="+rect.top+" bottom="+rect.bottom+" height="+rect.height()+" preview"+" Rect "+"left ="+previewRect.left+" top="+previewRect.top+" width="+previewRect.width()+" height="+previewRect.height());
        if (save) {
            // Saving needs a current scene. The crop window is always computed from the drawn rect
            // relative to the view's rect. For template 0 with layer 1 the source window is left
            // alone and resetLayerAfterCrop gets true; every other template and layer pair also
            // recomputes the source window and passes false. Rotation and flip are then zeroed.
            SceneProtocol.SceneInfo sceneInfo = MainManager.getInstance().getSceneManager().getCurrentScene();
            int layerId = SelectedLayerHelper.getInstance().getLayerId();
            final SceneProtocol.LayerInfo layerInfo = SelectedLayerHelper.getInstance().getSelectedLayer();
            SceneInfoHelper.calCropWindow(layerInfo, rect, previewRect);

            if (sceneInfo.getTemplate() == 0 && layerId == 0) {
                SceneInfoHelper.calSrcWindow(layerInfo, rect, previewRect);
                SceneInfoHelper.resetLayerAfterCrop(layerInfo, false);
            } else {
                if (sceneInfo.getTemplate() == 0 && layerId == 1) {
                    SceneInfoHelper.resetLayerAfterCrop(layerInfo, true);
                } else {
                    SceneInfoHelper.calSrcWindow(layerInfo, rect, previewRect);
                    SceneInfoHelper.resetLayerAfterCrop(layerInfo, false);
                }
            }
            layerInfo.setRotation(0);
            layerInfo.setFlip(0);
        }

        // The GL surface and frame margins return to the editing layout whether or not the crop
        // was saved.
        MainViewHelper.setGlSurfaceViewMargin(mGlSurfaceView, false, true);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mAspectFrameLayout.getLayoutParams();
        layoutParams.bottomMargin = SizeUtils.dp2px(140);
        mLayoutContent.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.transparent));
        mFrmSceneTitlePopupView.show();
        if (getCropImageView().getParent() != null) {
            mAspectFrameLayout.removeView(getCropImageView());
        }
        mFrmHeaderEditor.convertEditor(save);
        mFrmHeaderEditor.updateSelectedLayer();
        if (!cancelAll) {
            addSelector();
            mView.postDelayed(() -> {
                if (SelectedLayerHelper.getInstance().getLayerId() == 1){
                    if (mFirstLayerOverlay != null){
                        mFirstLayerOverlay.attach(getPreviewRect(), mGlSurfaceView, mAspectFrameLayout);
                    }
                }else{
                    if (mSecondLayerOverlay != null){
                        mSecondLayerOverlay.attach(getPreviewRect(), mGlSurfaceView, mAspectFrameLayout);
                    }
                }
            }, 200);
        }

    }

    /**
     * Reused by the title strip's dispatch listener; holds the last measured on-screen rect of the
     * GL surface.
     */
    private Rect mGlSurfaceRect = new Rect();

    /**
     * Copies newLayerInfo's source into oldLayerInfo, the scene's own layer object at index
     * layerId, changing it in place, and then sends that layer to the device. The crop window is
     * reset first, so it stays reset even when the method returns early for a null scene or a
     * refused source.
     */
    private void replaceLayer(SceneProtocol.LayerInfo newLayerInfo, SceneProtocol.LayerInfo oldLayerInfo, int layerId) {
        //裁剪重置，窗口不重置
        oldLayerInfo.setCropWindow(SceneInfoHelper.getDefaultCropWindow());
        final SceneProtocol.SceneInfo currentScene = MainManager.getInstance().getSceneManager().getCurrentScene();
        if (currentScene == null) {
            return;
        }
        oldLayerInfo.getSourceId();

        // With two or more layers only indexes 0 and 1 are paired: layerId 0 pairs with 1, and any
        // other id pairs with 0.
        if (currentScene.getLayerList().size() > 1) {
            final SceneProtocol.LayerInfo otherLayer =
                    currentScene.getLayerList().size() == 1 ? null : currentScene.getLayerList().size() == 1 ? null :
                            (layerId == 0
                                    ? currentScene.getLayerList().get(1) : currentScene.getLayerList().get(0));
            final int otherIndex = layerId == 0 ? 1 : 0;

            final boolean isSame = SceneInfoHelper.isSameSource(otherLayer, newLayerInfo);
            // Two different sources whose types are both in belongOneLimit (2, 13 or 14) are not
            // placed together: a toast is shown and nothing else changes. Example: the other layer
            // has type 2 and the new source has type 14 and a different source, so the change is
            // refused.
            if (!isSame && otherLayer != null && belongOneLimit(newLayerInfo.getSourceType()) && belongOneLimit(otherLayer.getSourceType())) {
                ToastUtils toast = ToastUtils.make().setGravity(Gravity.CENTER, 0, 0);
                toast.show(((new FrmToastText(mActivity))).tip(mActivity.getString(R.string.max_video_limit))
                        .getViewGroup());
                return;
            }

            // When the other layer already shows this source, its source fields are zeroed and
            // sent to the device, so after the replacement only the target layer holds it. A
            // failed reply shows the resource-deleted toast.
            if (otherLayer != null && isSame) {
                otherLayer.setSourceId(0);
                otherLayer.setSourceType(0);
                otherLayer.setSourceDuration(0);
                otherLayer.setSourceHeight(0);
                otherLayer.setSourceWidth(0);
                MainManager.getInstance().getCommandManager().requestUpdateSceneSource(MainManager.getInstance().getSceneManager().getCurrentSceneId(), otherIndex, otherLayer, (code, response, source) -> {
                    SceneProtocol.ResponseHeader rspHeader = GsonUtils.fromJson(response, SceneProtocol.ResponseHeader.class);
                    if (!rspHeader.isSuccess()) {
                        MainViewHelper.showTextToast(mActivity, R.string.resource_already_delete);
                    }
                });
            }
        }

        // Source fields are copied and flip cleared. Rotation is copied last because the rotation
        // helpers below read the old layer's old rotation.
        oldLayerInfo.setSourceId(newLayerInfo.getSourceId());
        oldLayerInfo.setSourceType(newLayerInfo.getSourceType());
        oldLayerInfo.setSourceDuration(newLayerInfo.getSourceDuration());
        oldLayerInfo.setSourceHeight(newLayerInfo.getSourceHeight());
        oldLayerInfo.setSourceWidth(newLayerInfo.getSourceWidth());
        oldLayerInfo.setSourceTotalPageNumber(newLayerInfo.getSourceTotalPageNumber());
        oldLayerInfo.setFlip(0);

        // When isPipFloatLayer holds, the layer takes the new layer's window, rescaled at factor
        // 1.0 about its centre against the preview rect and then rotated to the new rotation.
        // Other layers keep their window: the content rotates from old to new, the source window
        // is centred, SBS scenes get resetLayerAfterCrop, and source types 3, 4 and 5 have their
        // window fitted.
        if (EditorGestureHelper.isPipFloatLayer(currentScene, layerId)) {
            SceneInfoHelper.replaceWindow(newLayerInfo, oldLayerInfo);
            SceneInfoHelper.scaleFloatWindow(oldLayerInfo.getWindow(), oldLayerInfo.getWindow().getCenter(),
                    getPreviewRect(), 1.0f);
            SceneInfoHelper.windowDoRotation(newLayerInfo.getRotation(), oldLayerInfo);
        } else {
            SceneInfoHelper.doRotation(oldLayerInfo, oldLayerInfo.getRotation(), newLayerInfo.getRotation());

            SceneInfoHelper.centerSrcWindow(oldLayerInfo, true);

            if (EditorGestureHelper.isSBSScene(currentScene)) {
                SceneInfoHelper.resetLayerAfterCrop(oldLayerInfo, false);
            }

            if (oldLayerInfo.getSourceType() == 3 || oldLayerInfo.getSourceType() == 4
                    || oldLayerInfo.getSourceType() == 5) {
                SceneInfoHelper.changeWindowToFit(oldLayerInfo);
            }
        }

        oldLayerInfo.setRotation(newLayerInfo.getRotation());

        // A failed reply shows the resource-deleted toast; the local layer is not changed back.
        MainManager.getInstance().getCommandManager().requestUpdateSceneSource(MainManager.getInstance().getSceneManager().getCurrentSceneId(),
                layerId, oldLayerInfo, (code, response, source) -> {
                    SceneProtocol.ResponseHeader rspHeader = GsonUtils.fromJson(response, SceneProtocol.ResponseHeader.class);
                    if (!rspHeader.isSuccess()) {
                        MainViewHelper.showTextToast(mActivity, R.string.resource_already_delete);
                    }
                });
        mFrmHeaderEditor.updateSelectedLayer();

        // 更新选框
        updateLayerOverlay(MainManager.getInstance().getSceneManager().getCurrentScene().getTemplate());
        if (layerId == 1){
            removeSelector();
            addSelector();
        }
        mSavedPIPScene = null;
        mSavedSBSScene = null;
        mSavedSingleScene = null;
    }

    /**
     * Casts the host activity to MainActivity; the main controller provides gestures, the file
     * picker and the edit-mode exit.
     */
    private FrmMainController getMainController() {
        return ((MainActivity) mActivity).getMainController();
    }

    private FrmMainView getMainView() {
        return ((MainActivity) mActivity).getMainView();
    }

    private GestureHelper getGestureHelper() {
        return getMainController().getGestureHelper();
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Any touch-down on the root view, the title strip or the crop view hides the navigation bar.
     * Returning false lets the touch go on to other handlers.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            UIHelper.hideNavigationBar(mActivity);
        }

        return false;
    }

    private OnEventListener mListener;
    /**
     * bCreateScene stops setEverTempEdit from acting on new scenes; bInCropping makes layout setup
     * start the cropper instead of the selector.
     */
    private boolean bCreateScene, bInCropping;

    /**
     * Opens the editor for the current scene, which must be non-null. Scene types 0, 1 and 2 are
     * rewritten to 3 in both the current scene and the scene getScene returns for the same id.
     * Save is enabled when those two are not equal or a new scene is being created.
     */
    public void startEditor(OnEventListener listener, boolean createScene, boolean inCropping, boolean syncDevice) {
        LogUtils.d("startEditor createScene=" + createScene + " inCropping=" + inCropping + " syncDevice=" + syncDevice);
        mListener = listener;
        this.bCreateScene = createScene;
        this.bInCropping = inCropping;
        SceneProtocol.SceneInfo sceneInfo = MainManager.getInstance().getSceneManager().getCurrentScene();
        SceneProtocol.SceneInfo currentSceneInfo = MainManager.getInstance().getSceneManager().getScene(sceneInfo.getId());
        int actualTemplate = sceneInfo.getTemplate();

        int actualType = 3;
        if (sceneInfo.getType() == 0 || sceneInfo.getType() == 1 || sceneInfo.getType() == 2) {
            sceneInfo.setType(actualType);
            if (currentSceneInfo != null) currentSceneInfo.setType(actualType);
        }

        boolean changed = true;
        if (currentSceneInfo != null
                && !currentSceneInfo.equals(sceneInfo)) {
            changed = true;
        } else {
            changed = false;
        }
        LogUtils.d("startEditor setComposeTypeSelected template=" + actualTemplate + " actual=" + currentSceneInfo + " changed=" + changed);

        setComposeTypeSelected(actualTemplate);
        mFrmHeaderEditor.setTemplate(sceneInfo.getType(), actualTemplate);
        mFrmHeaderEditor.enableSave(changed || createScene);
        getMainController().addEditorGestureListener(getGestureListener());
        // In crop mode the already selected layer stays the target; otherwise layer 0 becomes the
        // touched and selected layer. SelectedLayerHelper is kept in step with the mTouchDown
        // fields.
        mTouchDownLayer = inCropping ? SelectedLayerHelper.getInstance().getSelectedLayer() : sceneInfo.getLayerList().get(0);
        mTouchDownLayerId = inCropping ? SelectedLayerHelper.getInstance().getLayerId() : 0;
        mTouchDownLayerType = 1;
        SelectedLayerHelper.getInstance().setSelectedLayer(mTouchDownLayer);
        SelectedLayerHelper.getInstance().setLayerId(mTouchDownLayerId);
        SelectedLayerHelper.getInstance().setTouchDownLayerType(mTouchDownLayerType);
        mFrmHeaderEditor.updateSelectedLayer();

        // When syncing with a device already in range setting, the enter request is sent again and
        // the cached policy is pointed at the device's range layer.
        if (syncDevice &&
                MainManager.getInstance().getSceneManager().getVideoRangeSetting() == 1) {
            prepareEnterVideoRangeConfig();
            final int layerId = MainManager.getInstance().getSceneManager().getVideoRangeSettingLayerId();
            VideoPolicyMemoryCache.getCurrentVideoPolicy().setLayerId(layerId);
        }

        mDialog.show();
    }

    /**
     * Re-applies the editor after a pause. The listener and bCreateScene are kept, and only
     * bInCropping is replaced. Scene types 0, 1 and 2 are treated as template 2 here, but unlike
     * startEditor the scene's type is not changed.
     */
    public void resumeEditor(boolean tempEdit, boolean inCropping) {
        this.bInCropping = inCropping;
        SceneProtocol.SceneInfo sceneInfo = MainManager.getInstance().getSceneManager().getCurrentScene();
        int actualTemplate = sceneInfo.getTemplate();
        int sceneType = sceneInfo.getType();
        if (sceneType == 0 || sceneType == 1 || sceneType == 2) {
            actualTemplate = 2;
        }

        SceneProtocol.SceneInfo currentSceneInfo = MainManager.getInstance().getSceneManager().getScene(sceneInfo.getId());
        boolean changed = false;
        if (currentSceneInfo != null && !currentSceneInfo.equals(sceneInfo)) {
            changed = true;
        }
        LogUtils.d("startEditor setComposeTypeSelected template=" + actualTemplate + " actual=" + currentSceneInfo + " changed=" + changed);
        setComposeTypeSelected(actualTemplate);
        mFrmHeaderEditor.setTemplate(sceneInfo.getType(), actualTemplate);
        mFrmHeaderEditor.enableSave(changed || tempEdit);
        mFrmHeaderEditor.updateSelectedLayer();

        // The touched layer is read again at the stored index, so that index must still exist in
        // the scene.
        mTouchDownLayer = sceneInfo.getLayerList().get(mTouchDownLayerId);
        SelectedLayerHelper.getInstance().setSelectedLayer(mTouchDownLayer);
        int finalActualTemplate = actualTemplate;
        // Overlays return after 200ms, followed by either the selector or the cropper, as on the
        // GL surface's first draw in addGlsurfaceView.
        mView.postDelayed(() -> updateLayerOverlay(finalActualTemplate), 200);

        if (!bInCropping) {
            addSelector();
        } else {
            startCropper();
        }
        if (mBgLayerSettingPopup != null) {
            mBgLayerSettingPopup.onResume();
        }
    }

    /**
     * force skips telling the main controller that editing ended; the listener still gets the
     * cancel event.
     */
    public void cancelEditor(boolean force) {
        cancelEditMode(false, force);
        if (mListener != null) {
            mListener.onSceneEditEvent(EDITOR_EVENT_CANCEL_CREATE, 0);
        }
    }

    /**
     * For existing scenes only, a temp edit turns save on; this method never turns save off.
     */
    public void setEverTempEdit(boolean currentTempEdit) {
        if (!bCreateScene && currentTempEdit) {
            mFrmHeaderEditor.enableSave(true);
        }
    }

    private void cancelEditMode(boolean doUserExit) {
        cancelEditMode(doUserExit, false);
    }

    /**
     * Teardown order: snapshots dropped, crop view removed and cleared, selector removed, any open
     * range edit exited with model 2, then cancelCropper(false, true) restores the layout without
     * re-adding selector or overlays. The main controller is told only when not forced and
     * ObserverManager reports operator. After that the dialog is dismissed, the GL surface
     * removed, the strip cleared, gestures unhooked, both overlays detached and every popup
     * dismissed.
     */
    private void cancelEditMode(boolean doUserExit, boolean force) {
        getMainView().stopAnnotation();
        mSavedPIPScene = null;
        mSavedSBSScene = null;
        mSavedSingleScene = null;
        if (mCropImageView != null) {
            mAspectFrameLayout.removeView(mCropImageView);
            mCropImageView = null;
        }
        removeSelector();

        if (MainManager.getInstance().getSceneManager().isMIsVideoPolicyEdit()) {
            lastExitVideoRangeConfig(2);
        }

        // 未生效的裁剪状态还原
        cancelCropper(false, true);
        if (!force && ObserverManager.getInstance().isOperator()) {
            getMainController().cancelEditMode(doUserExit);
        }

        mDialog.dismiss();
        if (mBgLayerSettingPopup != null) {
            mBgLayerSettingPopup.dismiss();
        }
        LogUtils.d("cancelEditMode isVisible=" + mDialog.isShowing());
        removeGlsurfaceView(mGlSurfaceView);
        mFrmSceneTitlePopupView.clearData();
        getMainController().removeEditorGestureListener(getGestureListener());
        if (mFirstLayerOverlay != null) {
            mFirstLayerOverlay.detach(mAspectFrameLayout);
        }
        if (mSecondLayerOverlay != null) {
            mSecondLayerOverlay.detach(mAspectFrameLayout);
        }
        if (mAddWebSourceDialog != null) {
            mAddWebSourceDialog.dismisswWaitingDialog();
            mAddWebSourceDialog.dismiss();
        }
        if (mFrmPtzSettingDialog != null) {
            mFrmPtzSettingDialog.dismiss();
        }
        if (mFrmOSDPreviewPopup != null) {
            mFrmOSDPreviewPopup.dismissDialog();
        }
        if (mFrmTemplateChooserPopup != null) {
            mFrmTemplateChooserPopup.dismiss();
        }
        if (mAddSourceDialog != null) {
            mAddSourceDialog.dismiss();
        }
        if (cancelEditDialog != null) {
            cancelEditDialog.dismiss();
        }
        getMainView().getComposeSettingPopup().dismiss();
    }

    Rect mPreviewRect = new Rect();

    /**
     * Returns the same Rect object each time, refreshed from the GL surface's on-screen rect when
     * one is set. Without a surface it keeps its last value, empty at first; callers that hold on
     * to it see later updates.
     */
    public Rect getPreviewRect() {
        if (mGlSurfaceView != null) {
            mGlSurfaceView.getGlobalVisibleRect(mPreviewRect);
        }
        return mPreviewRect;
    }

    private FrmEditSelector mSelector;

    /**
     * Built once. While the divider is dragged both overlays are detached; when it settles they
     * are re-attached to the new preview rect, the header is refreshed and save is enabled.
     */
    private FrmEditSelector getSelector() {
        if (mSelector == null) {
            mSelector = new FrmEditSelector(mActivity);
            mSelector.setOnDividerChangeListener(new FrmEditSelector.OnDividerChanged() {
                @Override
                public void onDividerChanging() {
                    if (mFirstLayerOverlay != null) {
                        mFirstLayerOverlay.detach(mAspectFrameLayout);
                    }

                    if (mSecondLayerOverlay != null) {
                        mSecondLayerOverlay.detach(mAspectFrameLayout);
                    }
                }

                @Override
                public void onDividerChanged() {
                    if (mFirstLayerOverlay != null) {
                        mFirstLayerOverlay.attach(getPreviewRect(), mGlSurfaceView, mAspectFrameLayout);
                    }

                    if (mSecondLayerOverlay != null) {
                        mSecondLayerOverlay.attach(getPreviewRect(), mGlSurfaceView, mAspectFrameLayout);
                    }
                    mFrmHeaderEditor.updateSelectedLayer();
                    mFrmHeaderEditor.enableSave(true);
                }
            });
        }
        return mSelector;
    }

    public void addSelector() {
        // The attach runs 200ms later, against the preview rect measured at that time; a detach
        // issued within those 200ms runs before it.
        mView.postDelayed(() -> getSelector().attach(getPreviewRect(), mGlSurfaceView, mAspectFrameLayout), 200);
    }

    public void removeSelector() {
        getSelector().detach(mAspectFrameLayout);
    }

    private TouchGestureDetector.OnTouchGestureListener mGestureListener;

    private GLSurfaceView mGlSurfaceView;


    /**
     * Built once, and added to or removed from the main controller's editor gestures. A touch-down
     * hides the selector and reads from GestureHelper what was hit; lift, cancel and single tap
     * bring the selector back.
     */
    private TouchGestureDetector.OnTouchGestureListener getGestureListener() {
        if (mGestureListener == null) {
            mGestureListener = new TouchGestureDetector.OnTouchGestureListener() {

                @Override
                public boolean onDown(MotionEvent e) {
                    removeSelector();
                    mTouchDownLayerType = getGestureHelper().getTouchDownLayerType();
                    // Touch type 1 records the touched layer and index. Type 0 makes the
                    // selector's drag transparent until lift, where it is undone.
                    if (mTouchDownLayerType == 1) {
                        mTouchDownLayer = getGestureHelper().getTouchedLayer();
                        mTouchDownLayerId = getGestureHelper().getTouchLayerIndex();
                    } else if (mTouchDownLayerType == 0) {
                        getSelector().transparentDrag();
                    }
                    mFrmHeaderEditor.updateSelectedLayer();
                    return super.onDown(e);
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    addSelector();
                    return true;
                }

                @Override
                public void onUpOrCancel(MotionEvent e) {
                    super.onUpOrCancel(e);
                    addSelector();
                    // The overlay for the selected layer id (0 or 1) is highlighted and the other
                    // one cleared; any other id leaves both as they are.
                    int layerId = SelectedLayerHelper.getInstance().getLayerId();
                    if (layerId == 0 && mFirstLayerOverlay != null) {
                        mFirstLayerOverlay.setSelected(true);
                        if (mSecondLayerOverlay != null) {
                            mSecondLayerOverlay.setSelected(false);
                        }
                    } else if (layerId == 1 && mSecondLayerOverlay != null) {
                        mSecondLayerOverlay.setSelected(true);
                        if (mFirstLayerOverlay != null) {
                            mFirstLayerOverlay.setSelected(false);
                        }
                    }

                    mTouchDownLayerType = getGestureHelper().getTouchDownLayerType();
                    if (mTouchDownLayerType == 0) {
                        getSelector().untransparentDrag();
                    }
                }

                @Override
                public void onScrollBegin(MotionEvent e) {
                    super.onScrollBegin(e);
                }

                @Override
                public void onScrollEnd(MotionEvent e) {
                    super.onScrollEnd(e);
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

                    return super.onScroll(e1, e2, distanceX, distanceY);
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    return super.onDoubleTap(e);
                }

                @Override
                public boolean onScale(ScaleGestureDetector detector) {

                    return super.onScale(detector);
                }

                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    return super.onScaleBegin(detector);
                }

                @Override
                public void onScaleEnd(ScaleGestureDetector detector) {
                    // The header refresh after a scale is skipped while
                    // SelectedLayerHelper.isPipFloat() holds.
                    if (!SelectedLayerHelper.getInstance().isPipFloat()) {
                        mFrmHeaderEditor.updateSelectedLayer();
                    }
                    super.onScaleEnd(detector);
                }
            };
        }

        return mGestureListener;
    }


    /**
     * Built once and given a white 16:9 bitmap. Example: a 2000x1200 screen at density 2 gives
     * maxHeight = 1200 - 288 - 1 = 911, width = round(911 * 16 / 9) = 1620 (kept because it is
     * below 2000) and height = round(1620 / 1.7777778) = 911. Touches on it hide the navigation
     * bar through onTouch.
     */
    public CropImageView getCropImageView() {
        if (mCropImageView == null) {
            mCropImageView = new CropImageView(mActivity);
            int maxHeight = UIHelper.getScreenHeight(mActivity) - SizeUtils.dp2px(144) - 1;
            int width = Math.round(maxHeight * 16.0f / 9.0f);
            if (width > UIHelper.getScreenWidth(mActivity)) {
                width = UIHelper.getScreenWidth(mActivity);
            }
            int height = Math.round(width / 1.7777778f);
            LogUtils.d("getCropImageView setImageBitmapRect width=" + width + " height=" + height);
            Bitmap bitmap = UIHelper.getWhiteBitmap(width, height);
            mCropImageView.setImageBitmap(bitmap);
            mCropImageView.setGuidelines(2);
            mCropImageView.setOnTouchListener(this);
        }
        return mCropImageView;
    }

    /**
     * The reference is always stored, but the view is added to the frame, given the main
     * controller's touch listener and set up only when it has no parent.
     */
    public void addGlsurfaceView(final GLSurfaceView glSurfaceView) {
        this.mGlSurfaceView = glSurfaceView;
        if (glSurfaceView.getParent() == null) {
            mAspectFrameLayout.addView(glSurfaceView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            mFrmSceneTitlePopupView.reloadData(null);

            mGlSurfaceView.setOnTouchListener(getMainController().getTouchListener());
            // Runs once, on the first draw pass: the overlays are scheduled for 200ms later and
            // the selector or cropper is set up according to bInCropping. The listener then
            // removes itself and returns false, which cancels that drawing pass. A current scene
            // must exist at that point.
            mGlSurfaceView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    int currentTemplate = MainManager.getInstance().getSceneManager().getCurrentScene().getTemplate();
                    mView.postDelayed(() -> updateLayerOverlay(currentTemplate), 200);
                    if (!bInCropping) {
                        addSelector();
                    } else {
                        startCropper();
                    }
                    mGlSurfaceView.getViewTreeObserver().removeOnPreDrawListener(this);
                    return false;
                }
            });
        }
    }

    /**
     * Null views and views without a parent are ignored; an attached view is removed from the
     * aspect frame.
     */
    public void removeGlsurfaceView(GLSurfaceView glSurfaceView) {
        if (glSurfaceView != null) {
            if ((glSurfaceView.getParent()) != null) {
                mAspectFrameLayout.removeView(glSurfaceView);
            }
        }
    }

    /**
     * The dialog's showing state; the import, upload, device and lifecycle callbacks use it to
     * decide whether to act.
     */
    public boolean isVisible() {
        return mDialog.isShowing();
    }

    /**
     * Outline views for layer 0 and layer 1. They are created in the first updateLayerOverlay call
     * and only switched to another template after that.
     */
    private FrmEditOverlay mFirstLayerOverlay;//第一个图层选择框
    private FrmEditOverlay mSecondLayerOverlay;//第二个图层选择框

    /**
     * Creates or re-templates both overlays and highlights the one matching the selected layer id;
     * ids other than 0 and 1 change nothing. Both overlays are attached only once a GL surface
     * exists.
     */
    private void updateLayerOverlay(int template) {
        if (mFirstLayerOverlay == null) {
            mFirstLayerOverlay = new FrmEditOverlay(mActivity, template, 0);
        } else {
            mFirstLayerOverlay.replaceOverlay(template);
        }
        if (mSecondLayerOverlay == null) {
            mSecondLayerOverlay = new FrmEditOverlay(mActivity, template, 1);
        } else {
            mSecondLayerOverlay.replaceOverlay(template);
        }
        int layerId = SelectedLayerHelper.getInstance().getLayerId();
        if (layerId == 0) {
            if (mFirstLayerOverlay != null) {
                mFirstLayerOverlay.setSelected(true);
                if (mSecondLayerOverlay != null) {
                    mSecondLayerOverlay.setSelected(false);
                }
            }
        } else if (layerId == 1) {
            if (mSecondLayerOverlay != null) {
                mSecondLayerOverlay.setSelected(true);
                if (mFirstLayerOverlay != null) {
                    mFirstLayerOverlay.setSelected(false);
                }
            }
        }
        if (mGlSurfaceView != null) {
            mFirstLayerOverlay.attach(getPreviewRect(), mGlSurfaceView, mAspectFrameLayout);
            mSecondLayerOverlay.attach(getPreviewRect(), mGlSurfaceView, mAspectFrameLayout);
        }
    }

    /**
     * Anchored on header item 107; dismissing clears the header selection.
     */
    private void showComposeSettingPopup() {
        MainViewHelper.showComposeSettingPopup(getMainView().getComposeSettingPopup(), mFrmHeaderEditor.getView(107), dialog -> mFrmHeaderEditor
                .selectItem(-1));
    }

    private SelectVideoPolicyPopup mSelectVideoPolicyPopup;

    /**
     * Built on the first call with that action id. Later calls only update it with the new id, and
     * it is then shown under the matching header item.
     */
    private void showSelectVideoPolicyPopup(int editActionType) {

        if (mSelectVideoPolicyPopup == null) {
            mSelectVideoPolicyPopup = new SelectVideoPolicyPopup(mActivity, editActionType);
        } else {
            mSelectVideoPolicyPopup.updateData(editActionType);
        }
        View view = mFrmHeaderEditor.getView(editActionType);
        MainViewHelper.showSelectVideoPolicyPopup(mSelectVideoPolicyPopup, view, dialog -> mFrmHeaderEditor
                .selectItem(-1));
    }

    private FrmBgLayerSettingPopup mBgLayerSettingPopup;

    private void showBgLayerSettingPopup() {
        if (mBgLayerSettingPopup == null) {
            // Built once and kept, so resumeEditor can resume it and cancelEditMode can dismiss
            // it.
            mBgLayerSettingPopup = new FrmBgLayerSettingPopup(mActivity);
        }
        View view = mFrmHeaderEditor.getView(109);
        MainViewHelper.showBgLayerSettingPopup(mBgLayerSettingPopup, view, dialog -> mFrmHeaderEditor
                .selectItem(-1));
    }

    /**
     * Each call adds the GFX listener again and sets GFX type 1 before showing; dismissing clears
     * the header selection.
     */
    public void showGFXPreviewer() {
        mFrmOSDPreviewPopup.onDismiss(dialog -> mFrmHeaderEditor.selectItem(-1));
        mFrmOSDPreviewPopup.addGfxListener();
        mFrmOSDPreviewPopup.setGfxType(1);
        mFrmOSDPreviewPopup.showGfxDialog();
    }

    /**
     * Needs a selected layer. The callback writes a non-null bean into the layer captured when the
     * dialog opened, then sends it with the current scene id and the layer id selected at save
     * time.
     */
    public void showPtzSettingDialog() {
        SceneProtocol.LayerInfo layerInfo = SelectedLayerHelper.getInstance().getSelectedLayer();
        if (layerInfo == null){
            return;
        }
        mFrmPtzSettingDialog.onDismiss(dialog -> mFrmHeaderEditor.selectItem(-1));
        mFrmPtzSettingDialog.setEditListener(bean -> {
            if (bean != null) {
                Logger.d("ptz_debug", "save presetIndex " + bean.getPresetIndex());
                Logger.d(TAG, "ptz_setting", " set ptzbean:" + GsonUtils.toJson(bean));
                layerInfo.setPtzBean(bean);
                int sceneId = MainManager.getInstance().getSceneManager().getCurrentSceneId();
                int layerId = SelectedLayerHelper.getInstance().getLayerId();
                MainManager.getInstance().getCommandManager().requestSetPtzBean(sceneId, layerId, bean);
            }
        });
        mFrmPtzSettingDialog.showDialog(layerInfo.getPtzBean());
    }

    public void dismissGFXPreviewer() {
        mFrmOSDPreviewPopup.removeFromParent();
    }

    /**
     * Layer chosen by the last touch-down, drag-drop or start. mTouchDownLayerId indexes the
     * scene's layer list and is the target of every source replacement.
     */
    private SceneProtocol.LayerInfo mTouchDownLayer;
    private int mTouchDownLayerId, mTouchDownLayerType;

    /**
     * Switches the current scene to template type; -1, a null scene or the current template are
     * ignored. The scene is first saved into the snapshot of the template it leaves (0:
     * mSavedPIPScene, 1: mSavedSBSScene, 2: mSavedSingleScene), built from defaults on first use
     * and then filled by copyFrom. The target's snapshot, if any, takes the current layers'
     * rotation and flip, so orientation carries over.
     */
    private void setComposeTypeSelected(int type) {
        if (type == -1) {
            return;
        }
        SceneProtocol.SceneInfo sceneInfo = MainManager.getInstance().getSceneManager().getCurrentScene();
        if (sceneInfo == null || sceneInfo.getTemplate() == type) {
            return;
        }

        // The header switches before the scene changes, always with type 3, which the scene also
        // gets below.
        mFrmHeaderEditor.setTemplate(3, type);
        final int oldTemplate = sceneInfo.getTemplate();
        LogUtils.d("setComposeTypeSelected template=" + type +" oldTemplate="+oldTemplate);
        if (type == 1) {
            if (oldTemplate == 2) {
                if (mSavedSingleScene == null) {
                    Logger.d(TAG, "SBS getDefaultSingleScene");
                    mSavedSingleScene = SceneInfoHelper.getDefaultSingleScene(sceneInfo);
                }
                mSavedSingleScene.copyFrom(sceneInfo);
            } else if (oldTemplate == 0) {
                if (mSavedPIPScene == null) {
                    mSavedPIPScene = SceneInfoHelper.getDefaultScene(sceneInfo);
                }
                mSavedPIPScene.copyFrom(sceneInfo);
            }

            // Layers are paired by index: snapshot layer i takes the rotation and flip of current
            // layer i.
            if (mSavedSBSScene != null) {
                int i = 0;
                for (SceneProtocol.LayerInfo layerInfo : mSavedSBSScene.getLayerList()) {
                    final SceneProtocol.LayerInfo currentLayer = sceneInfo.getLayerList().get(i);
                    if (currentLayer == null) {
                        continue;
                    }
                    layerInfo.setRotation(currentLayer.getRotation());
                    layerInfo.setFlip(currentLayer.getFlip());
                    i++;
                }
            }
        } else if (type == 0) {
            if (oldTemplate == 1) {
                if (mSavedSBSScene == null) {
                    mSavedSBSScene = SceneInfoHelper.getDefaultScene(sceneInfo);
                }
                mSavedSBSScene.copyFrom(sceneInfo);
            } else if (oldTemplate == 2) {
                if (mSavedSingleScene == null) {
                    Logger.d(TAG, "PIP getDefaultSingleScene");
                    mSavedSingleScene = SceneInfoHelper.getDefaultSingleScene(sceneInfo);
                }
                mSavedSingleScene.copyFrom(sceneInfo);
            }

            if (mSavedPIPScene != null) {
                int i = 0;
                for (SceneProtocol.LayerInfo layerInfo : mSavedPIPScene.getLayerList()) {
                    final SceneProtocol.LayerInfo currentLayer = sceneInfo.getLayerList().get(i);
                    if (currentLayer == null) {
                        continue;
                    }
                    layerInfo.setRotation(currentLayer.getRotation());
                    layerInfo.setFlip(currentLayer.getFlip());
                    i++;
                }
            }
        } else if (type == 2) {
            if (oldTemplate == 1) {
                if (mSavedSBSScene == null) {
                    mSavedSBSScene = SceneInfoHelper.getDefaultScene(sceneInfo);
                }
                mSavedSBSScene.copyFrom(sceneInfo);
            } else if (oldTemplate == 0) {
                if (mSavedPIPScene == null) {
                    mSavedPIPScene = SceneInfoHelper.getDefaultScene(sceneInfo);
                    Logger.d(TAG, "SINGLE mSavedPIPScene getDefaultScene");
                }
                mSavedPIPScene.copyFrom(sceneInfo);
            }

            // Going to template 2 blanks the second layer's source (id and type set to 0) in both
            // two-layer snapshots, so a later return to template 0 finds an empty second layer and
            // rebuilds it as below.
            if(mSavedPIPScene!=null){
                mSavedPIPScene.getLayerList().get(1).setSourceId(0);
                mSavedPIPScene.getLayerList().get(1).setSourceType(0);
            }

            if(mSavedSBSScene!=null){
                mSavedSBSScene.getLayerList().get(1).setSourceId(0);
                mSavedSBSScene.getLayerList().get(1).setSourceType(0);
            }

            if (mSavedSingleScene != null) {
                int i = 0;
                for (SceneProtocol.LayerInfo layerInfo : mSavedSingleScene.getLayerList()) {
                    final SceneProtocol.LayerInfo currentLayer = sceneInfo.getLayerList().get(i);
                    if (currentLayer == null) {
                        continue;
                    }
                    layerInfo.setRotation(currentLayer.getRotation());
                    layerInfo.setFlip(currentLayer.getFlip());
                    i++;
                }
            }
        }

        // From here the scene is rebuilt for the new template, with windows from the target
        // snapshot when one exists and from setDefaultTemplateWindow otherwise.
        sceneInfo.setTemplate(type);
        sceneInfo.setType(3);
        if (type == 0) {
            if (mSavedPIPScene != null) {
                Logger.d(TAG, "handler pip change layer window");
                // Template 0: windows are copied with copyWindow_to_pip and the divider is zeroed.
                // With two layers, the second layer's source comes back from the snapshot; when
                // that gives id 0 and type 0, a default empty layer replaces it, centred on the
                // old window's centre. Example: centre (960, 540) and a 480x270 default window
                // give x = round(960 - 240) = 720 and y = round(540 - 135) = 405.
                SceneInfoHelper.copyWindow_to_pip(sceneInfo, mSavedPIPScene);

                sceneInfo.getDividerLine().width = 0;
                sceneInfo.getDividerLine().color = 0;
                if (sceneInfo.getLayerList().size() == 2) {
                    sceneInfo.getLayerList().get(1).setSourceId(mSavedPIPScene.getLayerList().get(1).getSourceId());
                    sceneInfo.getLayerList().get(1).setSourceType(mSavedPIPScene.getLayerList().get(1).getSourceType());
                    if (sceneInfo.getLayerList().get(1).getSourceId() == 0 && sceneInfo.getLayerList().get(1).getSourceType() == 0) {
                        final PointF center = sceneInfo.getLayerList().get(1).getWindow().getCenter();
                        sceneInfo.getLayerList().set(1, SceneInfoHelper.getDefaultLayer(0, 0, 1));
                        final SceneProtocol.LayerInfo layerInfo2 = sceneInfo.getLayerList().get(1);
                        layerInfo2.getWindow().setX(Math.round(center.x - layerInfo2.getWindow().getWidth() / 2.0f));
                        layerInfo2.getWindow().setY(Math.round(center.y - layerInfo2.getWindow().getHeight() / 2.0f));
                    }
                }
            } else {
                Logger.d(TAG, "handler default change layer window");
                SceneInfoHelper.setDefaultTemplateWindow(sceneInfo, type);
            }
        } else if (type == 1) {
            if (mSavedSBSScene != null) {
                Logger.d(TAG, "handler sbs change layer window");
                // Template 1: the windows and a copy of the snapshot's divider are restored, and
                // with two layers the second layer's source id and type as well.
                SceneInfoHelper.copyWindow(sceneInfo, mSavedSBSScene);
                sceneInfo.setDividerLine(new SceneProtocol.DividerInfo(mSavedSBSScene.getDividerLine()));
                if (sceneInfo.getLayerList().size() == 2) {
                    sceneInfo.getLayerList().get(1).setSourceId(mSavedSBSScene.getLayerList().get(1).getSourceId());
                    sceneInfo.getLayerList().get(1).setSourceType(mSavedSBSScene.getLayerList().get(1).getSourceType());
                }
            } else {
                Logger.d(TAG, "handler default change layer window");
                SceneInfoHelper.setDefaultTemplateWindow(sceneInfo, type);
            }
        } else if (type == 2) {
            if (mSavedSingleScene != null) {
                Logger.d(TAG, "handler single change layer window");
                SceneInfoHelper.copyWindow(sceneInfo, mSavedSingleScene);
                sceneInfo.getDividerLine().width = 0;
                sceneInfo.getDividerLine().color = 0;
            } else {
                Logger.d(TAG, "handler default change layer window");
                SceneInfoHelper.setDefaultTemplateWindow(sceneInfo, type);
            }
        } else {
            Logger.d(TAG, "handler default change layer window");
            SceneInfoHelper.setDefaultTemplateWindow(sceneInfo, type);
        }
        // Template 2 ends with an empty second layer, layer 0 selected in both the fields and
        // SelectedLayerHelper, and the default divider in place of the zeroed one set above.
        if (type == 2) {
            if (sceneInfo.getLayerList().size() == 2) {
                sceneInfo.getLayerList().get(1).setSourceId(0);
                sceneInfo.getLayerList().get(1).setSourceType(0);
            }
            mTouchDownLayer = sceneInfo.getLayerList().get(0);
            mTouchDownLayerId = 0;
            mTouchDownLayerType = 1;
            SelectedLayerHelper.getInstance().setSelectedLayer(sceneInfo.getLayerList().get(0));
            SelectedLayerHelper.getInstance().setLayerId(0);
            SelectedLayerHelper.getInstance().setTouchDownLayerType(1);
            sceneInfo.setDividerLine(SceneInfoHelper.getDefaultDivider());
        } else if (type == 0) {
            // Template 0: an empty second layer (type 0) gets a white frame of width 4, and the
            // divider returns to default. Template 1: a second layer with a source gets frame
            // width 0. Both branches read layer index 1, so two layers are required.
            final SceneProtocol.LayerInfo layerInfo = sceneInfo.getLayerList().get(1);
            if (layerInfo.getSourceType() == 0) {
                layerInfo.getFrame().width = 4;
                layerInfo.getFrame().color = UIHelper.argb2rgba(0xFFFFFFFF);
            }
            sceneInfo.setDividerLine(SceneInfoHelper.getDefaultDivider());
        } else if (type == 1) {
            final SceneProtocol.LayerInfo layerInfo = sceneInfo.getLayerList().get(1);
            if (layerInfo.getSourceType() != 0) {
                layerInfo.getFrame().width = 0;
                layerInfo.getFrame().color = UIHelper.argb2rgba(0xFFFFFFFF);
            }
        }

        // Overlays and header follow the new template. When the device answers the template
        // update, whatever the result, the selector is removed and attached again.
        updateLayerOverlay(type);

        mFrmHeaderEditor.updateSelectedLayer();
        MainManager.getInstance().getCommandManager().requestUpdateTemplate(sceneInfo.getId(),
                type, sceneInfo, new Receiver() {
                    @Override
                    public void handleReceive(int code, String response, Command source) {
                        removeSelector();
                        addSelector();
                    }
                });
    }

    /**
     * Device replies arrive here with a command code. Codes 20000, 10002 and 1007 are ignored
     * while the dialog is hidden; 10023, 10024 and 1013 are handled in every case.
     */
    @Override
    public void handleReceive(int code, String response, Command source) {
        if (code == 20000) {
            if (!isVisible()) {
                return;
            }
            LogUtils.d("FrmSceneEdit CMD_SCENE_REQUEST_IMPORT_SOURCE 0");
            // Needs the bundle key for this code, and bundle values 6 and 13 are skipped.
            // Otherwise the imported resource, if any, is added to the strip and replaces the
            // touched layer when the edit scene has that index, and the strip scrolls to its end.
            if (source.hasKey(SceneProtocol.getSuitableBundleKey(code)) && source.getBundleValue() != 6 && source.getBundleValue() != 13) {
                mEditSceneInited = MainManager.getInstance().getSceneManager().getEditScene() != null
                        && MainManager.getInstance().getSceneManager().getEditScene().getLayerList().size() > mTouchDownLayerId;
                LogUtils.d("FrmSceneEdit CMD_SCENE_REQUEST_IMPORT_SOURCE 1 EditSceneInited=" + mEditSceneInited);
                ResourceProtocol.ResourceInfo imported = MainManager.getInstance().getResourceManager().getImportResource();
                if (imported != null) {
                    if (mEditSceneInited) {
                        mFrmSceneTitlePopupView.addData(imported);
                        SceneProtocol.LayerInfo newLayerInfo = SceneInfoHelper.getDefaultLayer(imported);
                        SceneProtocol.LayerInfo oldLayerInfo = MainManager.getInstance().getSceneManager().getEditScene().getLayerList().get(mTouchDownLayerId);
                        replaceLayer(newLayerInfo, oldLayerInfo, mTouchDownLayerId);
                        mFrmSceneTitlePopupView.moveToLast();
                    }
                }
            }
        }

        if (code == 10002) {
            if (!isVisible()) {
                return;
            }
            // Acts only until mEditSceneInited is set. The imported resource is added and placed,
            // then any found resource replaces the same layer again, so the found one wins when
            // both exist. The flag is then set, and later 10002 replies do nothing.
            if (!mEditSceneInited) {
                ResourceProtocol.ResourceInfo imported = MainManager.getInstance().getResourceManager().getImportResource();
                if (imported != null) {
                    mFrmSceneTitlePopupView.addData(imported);
                    SceneProtocol.LayerInfo newLayerInfo = SceneInfoHelper.getDefaultLayer(imported);
                    SceneProtocol.LayerInfo oldLayerInfo = MainManager.getInstance().getSceneManager().getEditScene().getLayerList().get(mTouchDownLayerId);
                    replaceLayer(newLayerInfo, oldLayerInfo, mTouchDownLayerId);
                    mFrmSceneTitlePopupView.moveToLast();
                }
                ResourceProtocol.ResourceInfo findImported = MainManager.getInstance().getResourceManager().getFindResource();
                if (findImported != null) {
                    SceneProtocol.LayerInfo newLayerInfo = SceneInfoHelper.getDefaultLayer(findImported);
                    SceneProtocol.LayerInfo oldLayerInfo = MainManager.getInstance().getSceneManager().getEditScene().getLayerList().get(mTouchDownLayerId);
                    replaceLayer(newLayerInfo, oldLayerInfo, mTouchDownLayerId);
                }
                mEditSceneInited = true;
            }
        }

        if (code == 1007) {
            if (!isVisible()) {
                return;
            }
            // Save state is recomputed only from whether the scene differs from getScene's copy;
            // unlike startEditor, creating a new scene does not keep it on.
            SceneProtocol.SceneInfo sceneInfo = MainManager.getInstance().getSceneManager().getCurrentScene();
            SceneProtocol.SceneInfo currentSceneInfo = MainManager.getInstance().getSceneManager().getScene(sceneInfo.getId());
            boolean changed = false;
            if (currentSceneInfo != null
                    && !currentSceneInfo.equals(sceneInfo)) {
                changed = true;
            } else {
                changed = false;
            }
            LogUtils.d("startEditor CMD_REQUEST_GET_DEVICE_STATUS actual=" + currentSceneInfo + " changed=" + changed);
            mFrmHeaderEditor.enableSave(changed);
        }

        if (code == 10023) {
            Log.d(TAG, "handleReceive CMD_SCENE_REQUEST_ENTER_VIDEO_RANGE_CONFIG response:" + response);
            Response responseBean = GsonUtils.fromJson(response, Response.class);
            int result_code = responseBean.getResult();
            // A non-zero result leaves range mode unentered and only dumps a stack trace.
            if (result_code != 0) {
                UIHelper.dumpStackTrace("cmd_request_enter");
                return;
            }
            enterVideoRangeConfig();
        }

        if (code == 10024) {
            Log.d(TAG, "handleReceive CMD_SCENE_REQUEST_EXIT_VIDEO_RANGE_CONFIG response:" + response);
            Response responseBean = GsonUtils.fromJson(response, Response.class);
            int result_code = responseBean.getResult();
            if (result_code != 0) {
                UIHelper.dumpStackTrace("cmd_request_exit");
                return;
            }
            // Exit accepted: editor gestures are hooked back and the seek bar hidden. Non-zero
            // results change nothing.
            getMainController().addEditorGestureListener(getGestureListener());
            hideSeekBarView();
        }

        if (code == 1013) {
            Log.d(TAG, "handleReceive CMD_SCENE_REQUEST_SET_VIDEO_POLICY response:" + response);
            // A policy reply while a range edit is still open closes that edit with model 1.
            if (MainManager.getInstance().getSceneManager().isMIsVideoPolicyEdit()) {
                lastExitVideoRangeConfig(1);
            }
        }
    }

    /**
     * EventBus delivers upload results on the main thread. Only requests 10001 and 10007 with
     * result 1 are used, and only while visible; the uploaded source replaces the touched layer of
     * the current scene when that index exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFileUploadResult(EventMessage.FileUploadResult result) {
        if (!isVisible()) {
            return;
        }

        if (result.requestCode == 10001
                || result.requestCode == 10007) {
            if (result.result == 1) {
                ResourceProtocol.ResourceInfo imported = result.source;
                mEditSceneInited = MainManager.getInstance().getSceneManager().getEditScene() != null
                        && MainManager.getInstance().getSceneManager().getEditScene().getLayerList().size() > mTouchDownLayerId;
                LogUtils.d("sceneEditor CMD_SCENE_REQUEST_GET_EDIT_SCENE  mEditSceneInited=" + mEditSceneInited+"imported="+imported);
                if (imported != null) {
                    SceneProtocol.SceneInfo sceneInfo = MainManager.getInstance().getSceneManager().getCurrentScene();
                    if (sceneInfo != null && sceneInfo.getLayerList().size() > mTouchDownLayerId) {
                        SceneProtocol.LayerInfo newLayerInfo = SceneInfoHelper.getDefaultLayer(imported);
                        SceneProtocol.LayerInfo oldLayerInfo = sceneInfo.getLayerList().get(mTouchDownLayerId);
                        replaceLayer(newLayerInfo, oldLayerInfo, mTouchDownLayerId);
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleDeviceStatusChanged(EventMessage.DeviceStatusChanged event) {
        Log.d("debug_device", "FrmSceneEditor handleDeviceStatusChanged");
        // While visible, the listed change types reload the strip; once it has reloaded and
        // editing is still on, layer ratios are adjusted for the current scene and the selector is
        // attached again. Type 8388608 arriving while hidden instead fetches the server source
        // list again and adjusts ratios on the edit scene.
        if ((event.type == 8388608L || event.type == 65536L ||
                event.type == 131072L || event.type == 262144L) && isVisible()) {
            mFrmSceneTitlePopupView.reloadData(new Receiver() {
                @Override
                public void handleReceive(int code, String response, Command command) {
                    if (MainManager.getInstance().getSceneManager().isEditing()) {
                        LayerRatioChangedHelper.handleLayerRatioChange(MainManager.getInstance().getSceneManager().getCurrentScene());
                        getSelector().detach(mAspectFrameLayout);
                        getSelector().attach(getPreviewRect(), mGlSurfaceView, mAspectFrameLayout);
                    }
                }
            });
        } else if (event.type == 8388608L) {
            MainManager.getInstance().getCommandManager().requestGetServerSourceList(MainManager.getInstance().getResourceManager(), new Receiver() {
                @Override
                public void handleReceive(int code, String response, Command source) {
                    Log.d("debug_device", "FrmSceneEditor !isVisible DEVICE_CHANGED_TYPE_SOURCE_SIZE");
                    Log.d("debug_thumb_preview", "convertSceneEditor setNewData");
                    LayerRatioChangedHelper.handleLayerRatioChange(MainManager.getInstance().getSceneManager().getEditScene());
                }
            });
        }
    }

    public void update() {
        mFrmSceneTitlePopupView.reloadData(null);
    }

    public void clearData() {
        mFrmSceneTitlePopupView.clearData();

    }

    @Override
    public void onDataSetChanged(List<ResourceProtocol.ResourceInfo> resourceInfoList) {

    }


    /**
     * Status 0 is the only status handled here. The imported PDF is added to the strip; with
     * addToScene it also replaces the touched layer of the current scene when that index exists.
     * The strip then scrolls to its end.
     */
    @Override
    public void onPdfImport(PdfSourceManager.PdfSourceImportBean pdfSourceImportBean, boolean addToScene) {
        if (!isVisible()) {
            return;
        }
        if (pdfSourceImportBean.getStatus() == 0) {
            PdfSourceManager.PdfSourceImportBean.ImportInfoBean imported = pdfSourceImportBean.getInfo();
            mEditSceneInited = MainManager.getInstance().getSceneManager().getEditScene() != null
                    && MainManager.getInstance().getSceneManager().getEditScene().getLayerList().size() > mTouchDownLayerId;
            LogUtils.d("sceneEditor CMD_SCENE_REQUEST_GET_EDIT_SCENE imported=" + imported + " mEditSceneInited=" + mEditSceneInited);
            if (imported != null) {
                mFrmSceneTitlePopupView.addData(imported);
                if (addToScene) {
                    SceneProtocol.SceneInfo sceneInfo = MainManager.getInstance().getSceneManager().getCurrentScene();
                    if (sceneInfo != null && sceneInfo.getLayerList().size() > mTouchDownLayerId) {
                        SceneProtocol.LayerInfo newLayerInfo = SceneInfoHelper.getDefaultLayer(imported);
                        SceneProtocol.LayerInfo oldLayerInfo = sceneInfo.getLayerList().get(mTouchDownLayerId);
                        replaceLayer(newLayerInfo, oldLayerInfo, mTouchDownLayerId);
                    }
                }
                mFrmSceneTitlePopupView.moveToLast();
            }
        }
    }

    /**
     * Scale, position and browser changes from the PDF and web observers have empty handlers here.
     */
    @Override
    public void onPdfScaleChanged(int scale) {

    }

    @Override
    public void onPdfPositionChanged(int position, int sceneId) {

    }

    /**
     * Status 200 is handled as in the PDF case, but with addToScene this path needs a current
     * scene that holds the touched index.
     */
    @Override
    public void onWebPageImport(int status, ResourceProtocol.ResourceInfo result, boolean addToScene) {
        if (!isVisible()) {
            return;
        }
        if (status == 200) {
            mFrmSceneTitlePopupView.addData(result);
            if (addToScene) {
                SceneProtocol.SceneInfo sceneInfo = MainManager.getInstance().getSceneManager().getCurrentScene();
                SceneProtocol.LayerInfo newLayerInfo = SceneInfoHelper.getDefaultLayer(result);
                SceneProtocol.LayerInfo oldLayerInfo = sceneInfo.getLayerList().get(mTouchDownLayerId);
                replaceLayer(newLayerInfo, oldLayerInfo, mTouchDownLayerId);
            }
            mFrmSceneTitlePopupView.moveToLast();
        }
    }

    @Override
    public void onWebScaleChanged(int scale) {

    }

    @Override
    public void onWebBrowserChanged(SceneProtocol.ResponseGetDeviceStatus.ResponseInfo.WebBrowser webBrowser) {

    }

    /**
     * Source types 2, 13 and 14; replaceLayer refuses to put two different sources of these types
     * into the two paired layers.
     */
    private boolean belongOneLimit(int sourceType) {
        return sourceType == 13
                || sourceType == 2
                || sourceType == 14;
    }

    /**
     * A temporary divider move enables save only while the scene manager reports editing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTempMoveDivider(EditorMessage.TempMoveDividerEvent event) {
        LogUtils.d("SceneEditView onTempMoveDivider");
        if (MainManager.getInstance().getSceneManager().isEditing()) {
            mFrmHeaderEditor.enableSave(true);
        }
    }

}
