/*
 * Shows a bottom-anchored dialog where the user picks the current scene's background, either from
 * a fixed palette of ten colors or from a grid of image resources. Each pick is written into the
 * scene's background layer, sent through requestUpdateBgLayer and reported to the OnEventListener.
 * show() registers this popup as the background-layer observer, presets the selection from the
 * scene and requests the resource list; the manager answers through onDataSetChanged, which fills
 * the image grid. dismiss() unregisters the observer before closing, and a dismissal sends
 * EVENT_HIDDEN_VIEW unless onDismiss has replaced that listener.
 */
package com.lanlefen.usbfusion.ux.SceneEdit;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lanlefen.usbfusion.utils.Assertions;
import com.lanlefen.usbfusion.MainActivity;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.BgLayerManager;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.model.OnEventListener;
import com.lanlefen.usbfusion.model.ResourceProtocol;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.MainView.Adapter.ColorChooserAdapter;
import com.lanlefen.usbfusion.ux.MainView.Adapter.MediaResAdapter;
import com.lanlefen.usbfusion.ux.Utils.BaseDialog;
import com.lanlefen.usbfusion.ux.Utils.NpaGridLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class FrmBgLayerSettingPopup extends FrameHelper.AbsFrame implements View.OnClickListener, BgLayerManager.IBgLayerObserver {
    private BaseDialog mDialog;
    private OnEventListener mListener;
    private RecyclerView colorRecycleView;
    private ColorChooserAdapter mAdapter;
    private MediaResAdapter imageAdapter;
    private NpaGridLayoutManager layoutManager;
    private ArrayList<ColorChooserAdapter.PainterColor> mColors;
    private RecyclerView imageRecycleView;

    /**
     * Fixed width of 272 dp in pixels, worked out once when the class loads; it sizes the dialog
     * content and is what getWidth returns.
     */
    private final static int WIDTH = SizeUtils.dp2px(136 + 136);
    /**
     * Event code passed to onComposeSetting when the dialog closes; a color pick reports code 1
     * and an image pick reports code 2.
     */
    public static final int EVENT_HIDDEN_VIEW = 1001;

    /**
     * The dialog must exist before initView, which puts mView into it; initView also needs mView
     * and both RecyclerViews to be assigned already by setupViewGroup and setupUiHandlers.
     */
    public FrmBgLayerSettingPopup(Activity activity) {
        super(activity);
        mDialog = new BaseDialog(activity);
        initView();
    }

    @Override
    public void onResume() {
        // Registering here, before initData asks for sources in show(), lets the manager's
        // onDataSetChanged reply reach this popup.
        MainManager.getInstance().getSceneManager().getBgLayerManager().registerObserver(this);
        if (null != imageAdapter ) {
            imageAdapter.onResume();
        }
    }

    @Override
    public void onPause() {
        MainManager.getInstance().getSceneManager().getBgLayerManager().unregisterObserver();
    }

    private void initView() {
        // Tapping outside closes the dialog, which sits at bottom center with no dimming and a 520
        // dp tall content area.
        mDialog.canceledOnTouchOutside(true)
                .gravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
                .contentView(this.mView,
                        new ViewGroup.LayoutParams(WIDTH, SizeUtils.dp2px(520)))
                .dimAmount(0);
        mDialog.setEnableRemoteInput(true);
        // Reports closing with EVENT_HIDDEN_VIEW and value 0; a later call to onDismiss(...)
        // replaces this listener.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (FrmBgLayerSettingPopup.this.mListener != null) {
                    FrmBgLayerSettingPopup.this.mListener.onComposeSetting(EVENT_HIDDEN_VIEW, 0);
                }
            }
        });

        // Ten palette entries stored as ARGB ints; selection works by index into this list, and
        // initData matches the scene's stored color against these values.
        mColors = new ArrayList<>();
        mColors.add(new ColorChooserAdapter.PainterColor(Color.BLACK));
        mColors.add(new ColorChooserAdapter.PainterColor(Color.WHITE));
        mColors.add(new ColorChooserAdapter.PainterColor(0xFF7F7F7F));
        mColors.add(new ColorChooserAdapter.PainterColor(0xFFED1B24));
        mColors.add(new ColorChooserAdapter.PainterColor(0xFFF8644C));
        mColors.add(new ColorChooserAdapter.PainterColor(0xFFFF7F26));
        mColors.add(new ColorChooserAdapter.PainterColor(0xFFFFF200));
        mColors.add(new ColorChooserAdapter.PainterColor(0xFF25B14C));
        mColors.add(new ColorChooserAdapter.PainterColor(0xFF02A2E8));
        mColors.add(new ColorChooserAdapter.PainterColor(0xFF3E48CC));

        colorRecycleView.setHasFixedSize(true);
        colorRecycleView.setFocusable(false);
        colorRecycleView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Five columns, so the ten colors form two rows.
        layoutManager = new NpaGridLayoutManager(mActivity, 5, RecyclerView.VERTICAL, false);
        colorRecycleView.setLayoutManager(layoutManager);
        mAdapter = new ColorChooserAdapter(R.layout.item_color_chooser, mColors);
        mAdapter.setStrokeColor(ContextCompat.getColor(mActivity, R.color.white));
        // Picking a color clears the image selection, stores the color in the background layer
        // with source type 12, sends the layer via requestUpdateBgLayer and then reports code 1
        // with the same RGBA value.
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // A tap on a disabled swatch changes nothing: not the selection, the scene or the
                // listener.
                if (!mAdapter.isEnable(position)) {
                    return;
                }
                FrmBgLayerSettingPopup.this.mAdapter.setSelected(position);
                imageAdapter.setSelectedBg(-1);
                SceneProtocol.SceneInfo currentScene = MainManager.getInstance().getSceneManager().getCurrentScene();
                if (currentScene != null) {
                    SceneProtocol.LayerInfo bgLayer = currentScene.getBgLayer();
                    bgLayer.setSourceType(12);
                    // The palette holds ARGB, and argb2rgba turns it into the layer's RGBA form;
                    // initData reverses this with rgba2argb.
                    bgLayer.setSourceColor(UIHelper.argb2rgba(mAdapter.getItem(position).getColor()));
                    MainManager.getInstance().getCommandManager().requestUpdateBgLayer(currentScene
                            .getId(), bgLayer);
                }
                if (mListener != null) {
                    mListener.onComposeSetting(1, UIHelper.argb2rgba(mColors.get(position).getColor()));
                }
                // Redraws every swatch so the old highlight goes away.
                mAdapter.notifyDataSetChanged();
            }
        });
        colorRecycleView.setAdapter(mAdapter);

        imageRecycleView.setHasFixedSize(true);
        imageRecycleView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        imageRecycleView.setItemViewCacheSize(-1);
        imageRecycleView.setLayoutManager(new GridLayoutManager(mActivity, 2, RecyclerView.VERTICAL, false));
        // Starts with no data; onDataSetChanged supplies the resource list.
        imageAdapter = new MediaResAdapter(R.layout.item_bg_layer_preview, null);
        imageAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                ResourceProtocol.ResourceInfo item = imageAdapter.getItem(position);
                // type -4 opens the file picker instead of selecting a background
                if (item.getType() != -4) {
                    SceneProtocol.SceneInfo currentScene = MainManager.getInstance().getSceneManager().getCurrentScene();
                    if (currentScene != null) {
                        SceneProtocol.LayerInfo bgLayer = currentScene.getBgLayer();
                        // Image backgrounds use source type 11 and refer to the resource by id;
                        // the palette selection is then cleared and the listener receives code 2
                        // with that id.
                        bgLayer.setSourceType(11);
                        bgLayer.setSourceId(item.getId());
                        MainManager.getInstance().getCommandManager().requestUpdateBgLayer(currentScene
                                .getId(), bgLayer);
                    }
                    imageAdapter.setSelectedBg(item.getId());
                    mAdapter.setSelected(-1);
                    if (FrmBgLayerSettingPopup.this.mListener != null) {
                        mListener.onComposeSetting(2, item.getId());
                    }
                } else {
                    ((MainActivity)mActivity).getMainController().go2FilePicker(10004);
                }
                // Runs on both branches so the highlight follows the adapter's selected id.
                imageAdapter.notifyDataSetChanged();
            }
        });
        imageAdapter.bindToRecyclerView(imageRecycleView);
        imageAdapter.setSelectedResBg(R.drawable.selector_border_transparent_gray_blue);
        imageAdapter.setTextColor(R.color.black);
        imageAdapter.setSize(SizeUtils.dp2px(112), SizeUtils.dp2px(63));
        // Margins are public adapter fields and are given in pixels.
        imageAdapter.topMargin = SizeUtils.dp2px(1);
        imageAdapter.leftMargin = SizeUtils.dp2px(4);
        imageAdapter.rightMargin = SizeUtils.dp2px(4);
    }

    @Override
    public void setupViewGroup() {
        // Inflated without a parent; initView hands this view to the dialog with explicit layout
        // params.
        this.mView = (ViewGroup) this.mFlater.inflate(R.layout.dialog_bg_layer_setting, null);
    }


    @Override
    protected void setupUiHandlers() {
        colorRecycleView = (RecyclerView) mView.findViewById(R.id.colorRecyclerView);
        imageRecycleView = (RecyclerView) this.findView(R.id.imageRecyclerView);
    }

    @Override
    protected void setupUiEvents() {

    }

    @Override
    protected void setupStrings() {

    }

    @Override
    public void onClick(View v) {
        // A disabled view does not close the dialog.
        if (!v.isEnabled()) {
            return;
        }
        mDialog.dismiss();
    }

    public void onEvent(OnEventListener listener) {
        this.mListener = listener;
    }

    /**
     * Replaces the dismiss listener set in initView, so EVENT_HIDDEN_VIEW is no longer sent;
     * returns this for chaining.
     */
    public FrmBgLayerSettingPopup onDismiss(DialogInterface.OnDismissListener onDismissListener) {
        mDialog.setOnDismissListener(onDismissListener);
        return this;
    }

    public FrmBgLayerSettingPopup offset(int x, int y) {
        // The y offset goes through calShadowLayerY before it reaches the dialog; x is passed on
        // unchanged.
        mDialog.offset(x, UIHelper.calShadowLayerY(y));
        return this;
    }

    public FrmBgLayerSettingPopup gravity(int gravity) {
        mDialog.gravity(gravity);
        return this;
    }

    private void initData() {
        // With no scene or no background layer this hits Assertions.checkState(false) and, if that
        // returns, skips the source request.
        SceneProtocol.SceneInfo currentScene = MainManager.getInstance().getSceneManager().getCurrentScene();
        if (currentScene == null) {
            Assertions.checkState(false);
            return;
        }
        SceneProtocol.LayerInfo bgLayer = currentScene.getBgLayer();
        if (bgLayer == null) {
            Assertions.checkState(false);
            return;
        }
        // Type 12 holds an RGBA color, which is turned back into ARGB to match the palette; type
        // 11 selects the image by source id and clears the palette. Any other type leaves both
        // selections as they were.
        if (bgLayer.getSourceType() == 12) {
            mAdapter.setSelectedColor(UIHelper.rgba2argb((int)bgLayer.getSourceColor()) );
            imageAdapter.setSelectedBg(0);
        } else if (bgLayer.getSourceType() == 11) {
            imageAdapter.setSelectedBg(bgLayer.getSourceId());
            mAdapter.setSelected(-1);
        }
        requestGetData();
    }

    private void requestGetData() {
        // The reply arrives through onDataSetChanged for as long as this popup is registered.
        MainManager.getInstance().getSceneManager().getBgLayerManager().requestBgLayerSources(null);
    }

    /**
     * Selects the first palette entry whose ARGB value equals color, or clears the selection with
     * -1. The int is sign-extended for the comparison, so black matches only as -16777216, not as
     * 4278190080.
     */
    private void setSelectedColor(long color) {
        boolean isInColors = false;
        for (ColorChooserAdapter.PainterColor item: mColors) {
            if (item.getColor() == color) {
                mAdapter.setSelected(mColors.indexOf(item));
                isInColors = true;
                break;
            }
        }

        if (!isInColors) {
            mAdapter.setSelected(-1);
        }
    }
    /**
     * Order matters: register the observer, preset the selection and request sources, then show
     * the dialog.
     */
    public void show() {
        onResume();
        initData();
        mDialog.show();
    }

    public void dismiss() {
        // Unregisters first; the dismiss listener still runs when the dialog closes.
        onPause();
        mDialog.dismiss();
    }

    public int getWidth() {
        return WIDTH;
    }

    @Override
    public void onDataSetChanged(List<ResourceProtocol.ResourceInfo> list) {
        LogUtils.d("onDataSetChanged 1");
        imageAdapter.setNewData(list);
        SceneProtocol.SceneInfo currentScene = MainManager.getInstance().getSceneManager().getCurrentScene();
        if (currentScene == null) {
            Assertions.checkState(false);
            return;
        }
        SceneProtocol.LayerInfo bgLayer = currentScene.getBgLayer();
        if (bgLayer == null) {
            Assertions.checkState(false);
            return;
        }
        if (bgLayer.getSourceType() == 11) {
            imageAdapter.setSelectedBg(bgLayer.getSourceId());
            mAdapter.setSelected(-1);
        }
        LogUtils.d("onDataSetChanged 2");
    }
}
