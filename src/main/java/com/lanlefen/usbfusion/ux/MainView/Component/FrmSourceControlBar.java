/*
 * Shows a floating control bar for the first PDF or web layer found in the scene being edited, or
 * in the current scene if none is being edited. updateData scans that scene, caches the layer
 * index, source id, page and scale in fields, and shows either the PDF or the web button group.
 * Button clicks send commands to the PDF and web source managers using those cached fields, so
 * updateData must have run first. Results return through observer callbacks and handleReceive,
 * which refresh the same fields and button states. onCreate registers with three managers and
 * onDestroy unregisters from them.
 */
package com.lanlefen.usbfusion.ux.MainView.Component;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.controller.ObserverManager;
import com.lanlefen.usbfusion.controller.PdfSourceManager;
import com.lanlefen.usbfusion.controller.SceneManager;
import com.lanlefen.usbfusion.controller.WebSourceManager;
import com.lanlefen.usbfusion.interfaces.OnDispatchListener;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.ResourceProtocol;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.Controller.GestureHelper;
import com.lanlefen.usbfusion.ux.Utils.MovedRelativeLayout;

import java.util.List;

public class FrmSourceControlBar extends FrameHelper.AbsFrame implements View.OnClickListener, PdfSourceManager.IPdfSourceObserver, WebSourceManager.IWebSourceObserver, Handler.Callback, Receiver, SceneManager.FTBOrFrozenChangedListener {
    /**
     * Message code for handleMessage; the message obj carries a scale in the 10000-per-100% unit.
     */
    private final static int SHOW_TOAST = 1;
    private ImageView mIvPrev;
    private ImageView mIvNext;
    private TextView mTvPage;
    private ImageView mIvPdfNarrow;
    private ImageView mIvPdfEnlarge;
    private TextView mTvPdfReset;
    private ImageView mIvPdfFitX;
    private ImageView mIvPdfFitY;
    private RelativeLayout mLayoutPage;
    private ImageView mIvBack;
    private ImageView mIvForward;
    private ImageView mIvFlush;
    private EditText mEditText;
    private ImageView mIvClean;
    private ImageView mIvWebNarrow;
    private ImageView mIvWebEnlarge;
    private TextView mTvWebReset;

    private MovedRelativeLayout mLayoutContent;
    private ImageView mIvMore;
    private ImageView mIvHome;
    private MovedRelativeLayout mLayoutHidden;

    /**
     * Source type of the layer shown in the bar
     */
    private int mType;
    /**
     * Zero-based page index of the PDF layer.
     */
    private int mPosition;
    private int mTotal;
    private int mLayerId;
    private SceneProtocol.LayerInfo mLayer;
    private LinearLayout mLayoutPdf;
    private LinearLayout mLayoutWeb;
    /**
     * Last page dialog that was opened, kept so closeVisible and onPdfPositionChanged can dismiss
     * it.
     */
    private FrmSourceBarPageDialog mPageDialog;
    private int mSourceId;
    private Handler mHandler;
    private Callback mCallback;
    /**
     * Raw Y of the last ACTION_DOWN, used to measure an upward swipe.
     */
    private float mTouchDownY = 0;
    /**
     * Set to true only while collapse animates, so move events during the animation do not start
     * it again; expand never sets it.
     */
    private boolean mInAnim = false;
    /**
     * Scale where 10000 means 100%; the zoom buttons stay enabled only between 10000 and 50000.
     * For example, 15000 is shown as 150% and sent as 1.5f.
     */
    private int mScale;

    public FrmSourceControlBar(Activity activity) {
        super(activity);
    }

    public FrmSourceControlBar(Activity activity, ViewGroup root) {
        super(activity, root);
    }

    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    @Override
    protected void setupStrings() {

    }

    /**
     * Views looked up with this as the second argument are the ones onClick tells apart.
     */
    @Override
    protected void setupUiHandlers() {
        mIvPrev = findView(R.id.btnPrev, this);
        mIvNext = findView(R.id.btnNext, this);
        mTvPage = findView(R.id.tvPage);
        mIvPdfNarrow = findView(R.id.ivPdfNarrow, this);
        mIvPdfEnlarge = findView(R.id.ivPdfEnlarge, this);
        mTvPdfReset = findView(R.id.tvPdfReset, this);
        mIvPdfFitX = findView(R.id.ivPdfFitX, this);
        mIvPdfFitY = findView(R.id.ivPdfFitY, this);
        mLayoutPage = findView(R.id.layoutPage, this);
        mIvBack = findView(R.id.btnBack, this);
        mIvForward = findView(R.id.btnForward, this);
        mIvFlush = findView(R.id.btnFlush, this);
        mEditText = findView(R.id.editUrl, this);
        mIvClean = findView(R.id.btnClean, this);
        mIvWebNarrow = findView(R.id.ivWebNarrow, this);
        mIvWebEnlarge = findView(R.id.ivWebEnlarge, this);
        mTvWebReset = findView(R.id.ivWebReset, this);
        mIvHome = findView(R.id.btnHome, this);

        mLayoutContent = findView(R.id.layoutContent);
        mLayoutContent.setDispatch(true);
        mLayoutHidden = findView(R.id.layoutHidden, this);

        mLayoutPdf = findView(R.id.layoutPDF);
        mLayoutWeb = findView(R.id.layoutWeb);
        // The bar starts hidden until updateData finds a PDF or web layer and the visibility
        // conditions hold.
        mView.setVisibility(View.GONE);

        mIvMore = findView(R.id.btnMore, this);
    }

    @Override
    protected void setupUiEvents() {
        // The handler is bound to the looper of the calling thread, and handleReceive posts toast
        // requests to it.
        mHandler = new Handler(this);
        mLayoutHidden.setOnMovementListener(new MovedRelativeLayout.OnMovementListener() {
            @Override
            public void onMove(int deltaX, int deltaY) {

            }

            @Override
            public void onClick() {

            }

            // Any aborted drag on the collapsed strip opens the bar again.
            @Override
            public void onAbort(float speedHorizontal, float speedVertical) {
                expand();
            }
        });

        mLayoutContent.onDispatch(new OnDispatchListener() {
            @Override
            public boolean onDispatch(MotionEvent event, boolean result) {
                // Compares each move with the down position. For example, a down at 800 and a move
                // to 740 gives -60, which is past -50, so the bar collapses. Returning true
                // consumes every event.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mTouchDownY = event.getRawY();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // swipe up collapses the bar unless the url is being edited
                    if (event.getRawY() - mTouchDownY < -50 && !mEditText.isFocused()) {
                        collapse();
                    }
                }
                return true;
            }
        });

        // The GO key submits the typed text as the new address of mSourceId. Clearing focus then
        // makes the focus listener swap the buttons back and hide the keyboard.
        mEditText.setImeOptions(EditorInfo.IME_ACTION_GO);
        mEditText.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_URI);
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    MainManager.getInstance().getSceneManager().getWebSourceManager().requestEditWebSource(mSourceId, mEditText.getText().toString(), null);
                    mEditText.clearFocus();
                }
                return true;
            }
        });
        mEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditText.setFocusable(true);
                mEditText.setFocusableInTouchMode(true);
            }
        });
        mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // While editing, the reload button is replaced by the clear button and the text is
                // selected after 50 ms. On losing focus, an empty field is refilled by updateData
                // from the resource name.
                if (v == mEditText) {
                    if (hasFocus) {
                        mIvFlush.setVisibility(View.GONE);
                        mIvClean.setVisibility(View.VISIBLE);
                        mView.postDelayed(() -> {
                            mEditText.selectAll();
                        }, 50);
                        // 编辑
                    } else {
                        // 不在编辑
                        mIvFlush.setVisibility(View.VISIBLE);
                        mIvClean.setVisibility(View.GONE);
                        KeyboardUtils.hideSoftInput(mActivity);
                        if (TextUtils.isEmpty(mEditText.getText())) {
                            updateData();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onCreate() {
        // Registers for PDF and web source events and for FTB or frozen changes; each one must be
        // undone in onDestroy.
        MainManager.getInstance().getSceneManager().getPdfSourceManager().registerObserver(this);
        MainManager.getInstance().getSceneManager().getWebSourceManager().registerObserver(this);
        MainManager.getInstance().getSceneManager().registerFTBOrFrozenChangedListener(this);
    }

    @Override
    public void onDestroy() {
        MainManager.getInstance().getSceneManager().getPdfSourceManager().unregisterObserver(this);
        MainManager.getInstance().getSceneManager().getWebSourceManager().unregisterObserver(this);
        MainManager.getInstance().getSceneManager().unregistrerFTBOrFrozenChangedListener(this);
    }

    /**
     * Rebuilds all bar state from the scene. It uses only the first layer whose type is PDF (0x0D)
     * or web (0x0E) and stops at it. With no such layer, the bar is hidden.
     */
    public void updateData() {
        SceneProtocol.SceneInfo scene = MainManager.getInstance().getSceneManager().getEditScene();
        if (scene == null) {
            scene = MainManager.getInstance().getSceneManager().getCurrentScene();
        }
        boolean pdfVisible = false;
        boolean webVisible = false;
        if (scene != null) {
            for (SceneProtocol.LayerInfo layer : scene.getLayerList()) {
                if (layer.getSourceType() == 0x0D) {
                    // pdf
                    mLayoutPdf.setVisibility(View.VISIBLE);
                    mLayoutWeb.setVisibility(View.GONE);
                    mType = layer.getSourceType();
                    mLayerId = scene.getLayerList().indexOf(layer);
                    mLayer = layer;
                    mSourceId = layer.getSourceId();
                    mTotal = layer.getSourceTotalPageNumber();
                    // The stored position is divided by 100. For example, 700 gives page index 7,
                    // shown as "8/total".
                    mPosition = layer.getPdfPosition() / 100;
                    mTvPage.setText((mPosition + 1) + "/" + mTotal);
                    mIvPrev.setEnabled(mPosition > 0);
                    mIvNext.setEnabled(mPosition < mTotal - 1);
                    mScale = layer.getPdfScaleValue();
                    // Mode 0x03 is the one whose click shows the fit-page-width toast, and 0x02
                    // the fit-full-page toast.
                    mIvPdfFitX.setSelected(layer.getPdfScaleMode() == 0x03);
                    mIvPdfFitY.setSelected(layer.getPdfScaleMode() == 0x02);
                    mIvPdfNarrow.setEnabled(mScale > 10000);
                    mIvPdfEnlarge.setEnabled(mScale < 50000);
                    // Reset is disabled when the scale rounds to 100%. For example, 10040 gives
                    // 100.4, which rounds to 100, so reset is disabled.
                    mTvPdfReset.setEnabled(Math.round(mScale / 100f) != 100);
                    pdfVisible = true;
                    break;
                } else if (layer.getSourceType() == 0x0E) {
                    // web
                    mLayoutPdf.setVisibility(View.GONE);
                    mLayoutWeb.setVisibility(View.VISIBLE);
                    mType = layer.getSourceType();
                    mLayerId = scene.getLayerList().indexOf(layer);
                    mLayer = layer;
                    mSourceId = layer.getSourceId();
                    // Back and forward states come from the manager's browser status, not from the
                    // layer, and are left as they are when that status is null.
                    SceneProtocol.ResponseGetDeviceStatus.ResponseInfo.WebBrowser web = MainManager.getInstance().getSceneManager().getWebSourceManager().getWebBrowser();
                    if (web != null) {
                        mIvBack.setEnabled(web.canGoBack == 1);
                        mIvForward.setEnabled(web.canGoForward == 1);
                    }
                    mScale = layer.getWebScaleValue();
                    mIvWebNarrow.setEnabled(mScale > 10000);
                    mIvWebEnlarge.setEnabled(mScale < 50000);
                    mTvWebReset.setEnabled(Math.round(mScale / 100f) != 100);
                    // The address field shows the name of the resource with this source id, or is
                    // cleared if there is no such resource.
                    ResourceProtocol.ResourceInfo rInfo = MainManager.getInstance().getResourceManager().findResource(mSourceId);
                    if (rInfo != null) {
                        mEditText.setText(rInfo.getName());
                    } else {
                        mEditText.setText(null);
                    }
                    webVisible = true;
                    break;
                }
            }
        }
        // The bar is shown only when the scene is not frozen, FTB is off, this client is the
        // operator, and a PDF or web layer was found.
        if (!MainManager.getInstance().getSceneManager().isFrozen() && !MainManager.getInstance().getSceneManager().isFTBEnable() && ObserverManager.getInstance().isOperator()) {
            mView.setVisibility(pdfVisible || webVisible ? View.VISIBLE : View.GONE);
        } else {
            mView.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes the controls from the managers' live PDF config or browser status, keeping the
     * layer, source id and total page count cached by updateData.
     */
    private void updateView(boolean isPdf, boolean isWeb) {
        if (isPdf) {
            mTvPage.setText((mPosition + 1) + "/" + mTotal);
            mIvPrev.setEnabled(mPosition > 0);
            mIvNext.setEnabled(mPosition < mTotal - 1);
            SceneProtocol.ResponseGetDeviceStatus.ResponseInfo.PdfConfig pdf = MainManager.getInstance().getSceneManager().getPdfSourceManager().getConfig();
            if (pdf != null) {
                mScale = pdf.pdfScale;
                mIvPdfNarrow.setEnabled(mScale > 10000);
                mIvPdfEnlarge.setEnabled(mScale < 50000);
                mTvPdfReset.setEnabled(Math.round(mScale / 100f) != 100);
                mIvPdfFitX.setSelected(pdf.pdfScaleMode == 0x03);
                mIvPdfFitY.setSelected(pdf.pdfScaleMode == 0x02);
            }
            mLayoutPdf.setVisibility(View.VISIBLE);
            mLayoutWeb.setVisibility(View.GONE);
        } else if (isWeb) {
            mLayoutPdf.setVisibility(View.GONE);
            mLayoutWeb.setVisibility(View.VISIBLE);
            SceneProtocol.ResponseGetDeviceStatus.ResponseInfo.WebBrowser web = MainManager.getInstance().getSceneManager().getWebSourceManager().getWebBrowser();
            if (web != null) {
                mScale = web.currentScale;
                mIvBack.setEnabled(web.canGoBack == 1);
                mIvForward.setEnabled(web.canGoForward == 1);
                mIvWebNarrow.setEnabled(mScale > 10000);
                mIvWebEnlarge.setEnabled(mScale < 50000);
                mTvWebReset.setEnabled(Math.round(mScale / 100f) != 100);
            }
            ResourceProtocol.ResourceInfo rInfo = MainManager.getInstance().getResourceManager().findResource(mSourceId);
            if (rInfo != null) {
                mEditText.setText(rInfo.getName());
            } else {
                mEditText.setText(null);
            }
        }
    }

    /**
     * Each command addresses the layer by the index cached in mLayerId. Prev and next do not clamp
     * the page, because updateData and updateView disable those buttons at the ends.
     */
    @Override
    public void onClick(View v) {
        if (v == mIvPrev) {
            MainManager.getInstance().getSceneManager().getPdfSourceManager().setPdfPosition(mLayerId, mPosition - 1);
        } else if (v == mIvNext) {
            MainManager.getInstance().getSceneManager().getPdfSourceManager().setPdfPosition(mLayerId, mPosition + 1);
        } else if (v == mIvBack) {
            MainManager.getInstance().getSceneManager().getWebSourceManager().goBack(MainManager.getInstance().getSceneManager().getCurrentSceneId(), mLayerId);
        } else if (v == mIvForward) {
            MainManager.getInstance().getSceneManager().getWebSourceManager().goForward(MainManager.getInstance().getSceneManager().getCurrentSceneId(), mLayerId);
        } else if (v == mIvFlush) {
            MainManager.getInstance().getSceneManager().getWebSourceManager().reload(MainManager.getInstance().getSceneManager().getCurrentSceneId(), mLayerId);
        } else if (v == mLayoutPage) {
            // Positions the page dialog centred under the page label. For example, with rect.left
            // 100, label width 80 and dialog width 200, x is 100 - 100 + 40 = 40, and y is the
            // label's bottom.
            Rect rect = new Rect();
            v.getGlobalVisibleRect(rect);
            mPageDialog = new FrmSourceBarPageDialog(mActivity);
            mPageDialog.setCallback(page -> {
                MainManager.getInstance().getSceneManager().getPdfSourceManager().setPdfPosition(mLayerId, page);
                mPageDialog.dismiss();
            });
            mPageDialog.onDismiss(dialog -> {
                mLayoutPage.setSelected(false);
            });
            // The dialog gets the current page as one-based, along with the total.
            mPageDialog.setData(mPosition + 1, mTotal)
                    .gravity(Gravity.TOP | Gravity.LEFT)
                    .offset(Math.round(rect.left - mPageDialog.getWidth() / 2.f + rect.width() / 2.f), rect.bottom)
                    .show();
            mLayoutPage.setSelected(true);
        } else if (v == mIvPdfNarrow) {
            // Converts the cached scale to a factor, for example 15000 to 1.5f, and lets
            // WebSourceManager pick the previous step. Passing this routes the reply to
            // handleReceive, which shows the toast.
            MainManager.getInstance().getSceneManager().getPdfSourceManager().scale(WebSourceManager.getPrevLevelScale(mScale / 10000f), mLayerId, this);
        } else if (v == mIvPdfEnlarge) {
            MainManager.getInstance().getSceneManager().getPdfSourceManager().scale(WebSourceManager.getNextLevelScale(mScale / 10000f), mLayerId, this);
        } else if (v == mTvPdfReset) {
            MainManager.getInstance().getSceneManager().getPdfSourceManager().scale(1.0f, mLayerId, this);
        } else if (v == mIvPdfFitX) {
            // The fit-mode reply shows a fixed toast instead of a percentage.
            MainManager.getInstance().getSceneManager().getPdfSourceManager().scaleMode(0x03, mLayerId, new Receiver() {
                @Override
                public void handleReceive(int cmd, String response, Command command) {
                    if (mCallback != null) {
                        mCallback.onShowToast(mActivity.getString(R.string.fit_page_width));
                    }
                }
            });
        } else if (v == mIvPdfFitY) {
            MainManager.getInstance().getSceneManager().getPdfSourceManager().scaleMode(0x02, mLayerId, new Receiver() {
                @Override
                public void handleReceive(int cmd, String response, Command command) {
                    if (mCallback != null) {
                        mCallback.onShowToast(mActivity.getString(R.string.fit_full_page));
                    }
                }
            });
        } else if (v == mIvWebNarrow) {
            MainManager.getInstance().getSceneManager().getWebSourceManager().scale(WebSourceManager.getPrevLevelScale(mScale / 10000f), mLayerId, this);
        } else if (v == mIvWebEnlarge) {
            MainManager.getInstance().getSceneManager().getWebSourceManager().scale(WebSourceManager.getNextLevelScale(mScale / 10000f), mLayerId, this);
        } else if (v == mTvWebReset) {
            MainManager.getInstance().getSceneManager().getWebSourceManager().scale(1.0f, mLayerId, this);
        } else if (v == mIvClean) {
            mEditText.setText(null);
            ThreadUtils.runOnUiThreadDelayed(() -> {
                mEditText.setFocusableInTouchMode(true);
                mEditText.requestFocusFromTouch();
                KeyboardUtils.showSoftInput(mActivity);
            }, 50);
        } else if (v == mIvHome) {
            // Loads the resource's home URL; does nothing if the resource is not found.
            ResourceProtocol.ResourceInfo rInfo = MainManager.getInstance().getResourceManager().findResource(mSourceId);
            if (rInfo != null) {
                MainManager.getInstance().getSceneManager().getWebSourceManager().requestEditWebSource(mSourceId, rInfo.getHomeUrl(), null);
            }
        }
    }

    /**
     * Dismisses the page dialog if one was opened; called when the current scene changes.
     */
    public void closeVisible() {
        if (mPageDialog != null) {
            mPageDialog.dismiss();
        }
    }

    public void clearFocus() {
        if (mEditText.isFocused()) {
            mEditText.clearFocus();
        }
    }

    /**
     * Clears focus first so the field never keeps focus after being made unfocusable.
     */
    public void setFocusable(boolean focusable) {
        mEditText.clearFocus();
        mEditText.setFocusable(focusable);
        mEditText.setFocusableInTouchMode(focusable);
    }

    /**
     * Opens the bar by animating the content's bottom margin from 48 dp to 0 over 300 ms. It runs
     * only while the collapsed strip is visible, and hides the strip at once.
     */
    public void expand() {
        if (!UIHelper.isVisible(mLayoutHidden) || mInAnim) {
            return;
        }

        mLayoutHidden.setVisibility(View.INVISIBLE);
        ValueAnimator animator = ValueAnimator.ofInt(SizeUtils.dp2px(48), 0);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mLayoutContent.getLayoutParams();
                layoutParams.bottomMargin = (int) animation.getAnimatedValue();
                mLayoutContent.requestLayout();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    /**
     * Closes the bar by animating the bottom margin from 0 to 48 dp. The strip appears, and
     * mInAnim is cleared, only when the animation ends.
     */
    public void collapse() {
        if (UIHelper.isVisible(mLayoutHidden) || mInAnim) {
            return;
        }

        ValueAnimator animator = ValueAnimator.ofInt(0, SizeUtils.dp2px(48));
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mLayoutContent.getLayoutParams();
                layoutParams.bottomMargin = (int) animation.getAnimatedValue();
                mLayoutContent.requestLayout();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mLayoutHidden.setVisibility(View.VISIBLE);
                mInAnim = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
        mInAnim = true;
    }

    @Override
    public void onPdfImport(PdfSourceManager.PdfSourceImportBean importInfo, boolean success) {

    }

    /**
     * Stores the new page, refreshes the PDF controls, and closes the page dialog now that the
     * page has been applied.
     */
    @Override
    public void onPdfPositionChanged(int position, int layerIndex) {

        mPosition = position;
        updateView(true, false);
        if (mPageDialog != null) {
            mPageDialog.dismiss();
        }
    }

    /**
     * Updates only the zoom button states; the fit-mode selection is left unchanged.
     */
    @Override
    public void onPdfScaleChanged(int scale) {
        mScale = scale;

        mIvPdfNarrow.setEnabled(mScale > 10000);
        mIvPdfEnlarge.setEnabled(mScale < 50000);
        mTvPdfReset.setEnabled(Math.round(mScale / 100f) != 100);
    }

    public void setOnShowPdfDetail(View.OnClickListener listener) {
    }

    @Override
    public void onWebPageImport(int sourceId, ResourceProtocol.ResourceInfo sourceInfo, boolean success) {

    }

    @Override
    public void onWebScaleChanged(int scale) {

    }

    /**
     * Returns the gesture listener for the host to attach; a tap from it ends URL editing.
     */
    public GestureHelper.SimpleGestureListener getGestureListener() {
        return mSimpleGestureListener;
    }

    /**
     * When the resource list changes, the address field is refreshed from the current source's
     * resource name.
     */
    @Override
    public void onDataSetChanged(List<ResourceProtocol.ResourceInfo> arr) {
        ResourceProtocol.ResourceInfo rInfo = MainManager.getInstance().getResourceManager().findResource(mSourceId);
        if (rInfo != null) {
            mEditText.setText(rInfo.getName());
        } else {
            mEditText.setText(null);
        }
    }

    /**
     * Applies the browser status to the web controls. The address text is not replaced while the
     * user is editing it.
     */
    @Override
    public void onWebBrowserChanged(SceneProtocol.ResponseGetDeviceStatus.ResponseInfo.WebBrowser web) {
        mScale = web.currentScale;
        mIvBack.setEnabled(web.canGoBack == 1);
        mIvForward.setEnabled(web.canGoForward == 1);
        mIvWebNarrow.setEnabled(mScale > 10000);
        mIvWebEnlarge.setEnabled(mScale < 50000);
        mTvWebReset.setEnabled(Math.round(mScale / 100f) != 100);
        ResourceProtocol.ResourceInfo rInfo = MainManager.getInstance().getResourceManager().findResource(mSourceId);
        if (rInfo != null && !mEditText.isFocused()) {
            mEditText.setText(rInfo.getName());
        }
    }

    /**
     * Turns the scale into a rounded percentage, for example 12345 into "123%". Returning false
     * leaves the message to the handler's own handling.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == SHOW_TOAST) {
            int scale = (int) msg.obj;
            if (mCallback != null) {
                mCallback.onShowToast(Math.round(scale / 100f) + "%");
            }
        }
        return false;
    }

    /**
     * For layer control notices, type 5 toasts the reported scale and type 9 toasts 10000, which
     * is 100%. A show-list reply rebuilds the bar, and a scene change closes the page dialog.
     */
    @Override
    public void handleReceive(int cmd, String response, Command command) {
        if (cmd == SceneProtocol.CMD_SCENE_LAYER_CONGROL_NOTIFY) {
            int type = command.getBundleValue("type");
            int scale = command.getBundleValue("scale");
            if (type == 5) {
                mHandler.sendMessageDelayed(mHandler.obtainMessage(SHOW_TOAST, scale), 0);
            } else if (type == 9) {
                mHandler.sendMessage(mHandler.obtainMessage(SHOW_TOAST, 10000));
            }
        } else if (cmd == SceneProtocol.CMD_SHOW_REQUEST_GET_LIST) {
            updateData();
        } else if (cmd == SceneProtocol.CMD_SCENE_NOTIFY_CURRENT_CHANGED) {
            closeVisible();
        }
    }


    /**
     * The only gesture that acts is a tap, which drops focus from the address field and hides the
     * keyboard.
     */
    private GestureHelper.SimpleGestureListener mSimpleGestureListener = new GestureHelper.SimpleGestureListener() {
        @Override
        public void onTouchDown(int action) {

        }

        @Override
        public void onTouchUp(int action) {

        }

        @Override
        public void onDoubleTap(int action) {

        }

        @Override
        public void onClick(MotionEvent e1, int action) {
            LogUtils.d("FrmSourceControlBar onClick mEditText hasFocus=" + mEditText.hasFocus() + " isFocused=" + mEditText.isFocused() + " isFocusable=" + mEditText.isFocusable() + " hasWindowFocus=" + mEditText.hasWindowFocus() + " hasFocusable+" + mEditText.hasFocusable());
            if (mEditText.isFocused()) {
                mEditText.clearFocus();
                KeyboardUtils.hideSoftInput(mActivity);
            }
        }

        @Override
        public void onDrag(int action) {

        }

        @Override
        public void onScroll(int action, MotionEvent e1, MotionEvent e2, float ratioX, float ratioY) {

        }
    };


    /**
     * Lets the host show the toast text that this bar produces.
     */
    public interface Callback {
        void onShowToast(String msg);
    }

    /**
     * Watchers never see the bar.
     */
    public void changeToWatcher() {
        getViewGroup().setVisibility(View.GONE);
    }

    /**
     * Showing the container is not enough, because updateData still applies its own visibility
     * conditions.
     */
    public void changeToOperator() {
        getViewGroup().setVisibility(View.VISIBLE);
        updateData();
    }

    /**
     * Either flag can change whether the bar may be shown, so all state is rebuilt.
     */
    @Override
    public void onFTBOrFrozenChanged(boolean FTB, boolean frozen) {
        updateData();
    }

}
