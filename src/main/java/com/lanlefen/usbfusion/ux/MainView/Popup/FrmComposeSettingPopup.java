/*
 * Shows a bottom-anchored settings dialog for either a layer's frame or the current scene's
 * divider line, with four width buttons and a ten-swatch colour grid. mType picks the target: 0
 * means frame, and any other value is treated as divider when actions are reported. show() first
 * loads the target's stored width and colour into the controls without reporting them, then opens
 * the dialog. Each user pick is then reported through OnEventListener.onComposeSetting as an
 * action code plus a value. Dismissal reports EVENT_HIDDEN_VIEW.
 */
package com.lanlefen.usbfusion.ux.MainView.Popup;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.SizeUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.OnEventListener;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.Controller.SelectedLayerHelper;
import com.lanlefen.usbfusion.ux.MainView.Adapter.ColorChooserAdapter;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmComposeSettingItem;
import com.lanlefen.usbfusion.ux.Utils.BaseDialog;
import com.lanlefen.usbfusion.ux.Utils.NpaGridLayoutManager;

import java.util.ArrayList;

public class FrmComposeSettingPopup extends FrameHelper.AbsFrame implements View.OnClickListener, Receiver {
    /**
     * Reported with value 0 when the dialog is dismissed. The PROP_ codes below are the action
     * argument for width and colour picks.
     */
    public static final int EVENT_HIDDEN_VIEW = 1001;
    public static final int PROP_PROPERTY_FRAME_WIDTH = 0;
    public static final int PROP_PROPERTY_FRAME_COLOR = 1;
    public static final int PROP_PROPERTY_DIVIDER_WIDTH = 2;
    public static final int PROP_PROPERTY_DIVIDER_COLOR = 3;
    public static final int PROP_PROPERTY_CENTRE_SWITCH = 4;
    /**
     * Fixed dialog width of 272dp, used both for the content layout params and by getWidth().
     */
    private static final int WIDTH = SizeUtils.dp2px(272);
    private BaseDialog mDialog;
    private OnEventListener mListener;
    private LinearLayout mLayoutWidth;
    private RecyclerView colorRecycleView;
    private FrmComposeSettingItem mSelectedView;
    private TextView mTvWidth, mTvColor;
    private ArrayList<FrmComposeSettingItem> mItems;
    private String[] mFrameStrings, mCutoffStrings;
    private int[] mResIds;
    /**
     * 0 selects frame mode and 1 selects divider mode; it is set only through setComposeType.
     */
    private int mType;

    public FrmComposeSettingPopup(Activity activity) {
        super(activity);
        mDialog = new BaseDialog(activity);
        initView();
    }

    /**
     * Needs mView and colorRecycleView to be set already by setupViewGroup and setupUiHandlers, or
     * the RecyclerView calls below fail with a null reference.
     */
    private void initView() {
        // The palette has ten ARGB swatches; index 0 (black) is also the fallback selection when a
        // stored colour matches none of them.
        mColors = new ArrayList<>();
        mColors.add(new ColorChooserAdapter.PainterColor(0xFF000000));
        mColors.add(new ColorChooserAdapter.PainterColor(0xFFFFFFFF));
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
        // Five columns give two full rows for the ten swatches.
        layoutManager = new NpaGridLayoutManager(mActivity, 5, RecyclerView.VERTICAL, false);
        colorRecycleView.setLayoutManager(layoutManager);
        mAdapter = new ColorChooserAdapter(R.layout.item_color_chooser, mColors);
        mAdapter.setStrokeColor(ContextCompat.getColor(mActivity, R.color.white));
        mAdapter.setOnItemChildClickListener((adapter, view, position) -> {
            // A disabled swatch ignores the click, so nothing is selected or reported.
            if (!mAdapter.isEnable(position)) {
                return;
            }
            mAdapter.setSelected(position);
            if (mListener != null) {
                // The colour goes out as RGBA, the reverse of the rgba2argb conversion initData
                // applies when reading stored colours.
                mListener.onComposeSetting(getSuitableColorAction(),
                        UIHelper.argb2rgba(mColors.get(position).getColor()));
            }
            mAdapter.notifyDataSetChanged();
        });
        colorRecycleView.setAdapter(mAdapter);

        mDialog.canceledOnTouchOutside(true)
                .gravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
                .contentView(mView, new ViewGroup.LayoutParams(WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT))
                .dimAmount(0f);
        mDialog.setEnableRemoteInput(true);
        // Tells the listener the popup closed, whether it was closed by an outside touch, by
        // onClick or by dismiss().
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mListener != null) {
                    mListener.onComposeSetting(EVENT_HIDDEN_VIEW, 0);
                }
            }
        });

    }

    @Override
    public void setupViewGroup() {
        mView = (ViewGroup) mFlater.inflate(R.layout.dialog_compose_setting, null);
    }

    @Override
    protected void setupUiHandlers() {
        colorRecycleView = mView.findViewById(R.id.colorRecyclerView);
        mLayoutWidth = (LinearLayout) mView.findViewById(R.id.layoutWidth);
        mTvWidth = (TextView) mView.findViewById(R.id.tvWidth);
        mTvColor = (TextView) mView.findViewById(R.id.tvColor);

    }

    @Override
    protected void setupStrings() {
        mFrameStrings = new String[]{
                mActivity.getString(R.string.no_frame),
                mActivity.getString(R.string.small_frame),
                mActivity.getString(R.string.middle_frame),
                mActivity.getString(R.string.large_frame),
        };
        mCutoffStrings = new String[]{
                mActivity.getString(R.string.no_cutoff),
                mActivity.getString(R.string.small_cutoff),
                mActivity.getString(R.string.middle_cutoff),
                mActivity.getString(R.string.large_cutoff),
        };
        mResIds = new int[]{
                R.drawable.selector_btn_setting_na,
                R.drawable.selector_btn_setting_s,
                R.drawable.selector_btn_setting_m,
                R.drawable.selector_btn_setting_l};
        addItems();
    }

    /**
     * Builds the four width buttons in order: none, small, medium, large. Each button's index is
     * the position passed back to setLineWidthSelected. Every button except the last gets a 22dp
     * right margin. Needs mLayoutWidth, which setupUiHandlers sets, and mResIds.
     */
    private void addItems() {
        mItems = new ArrayList<>();
        LinearLayout.LayoutParams layoutParams;
        for (int i = 0; i < 4; i++) {
            FrmComposeSettingItem item = new FrmComposeSettingItem(mActivity);
            item.resId(mResIds[i])
                    .onClick((position, view) -> setLineWidthSelected(position, false), i);
            mLayoutWidth.addView(item.getViewGroup());
            if (i != 3) {
                layoutParams = (LinearLayout.LayoutParams) item.getViewGroup().getLayoutParams();
                layoutParams.rightMargin = SizeUtils.dp2px(22);
            }
            mItems.add(item);
        }
    }

    @Override
    protected void setupUiEvents() {

    }

    @Override
    public void onClick(View v) {
        if (!v.isEnabled()) {
            return;
        }
        mDialog.dismiss();
    }

    /**
     * Maps a button position to a line width: frame mode gives 0, 4, 8, 24 and divider mode gives
     * 0, 2, 4, 8. Position 0, or any position outside 1 to 3, yields 0.
     */
    private int getSuitableWidth(int position) {
        if (mType == 0) {
            if (position == 1) {
                return 4;
            } else if (position == 2) {
                return 8;
            } else if (position == 3) {
                return 24;
            }
        } else {
            if (position == 1) {
                return 2;
            } else if (position == 2) {
                return 4;
            } else if (position == 3) {
                return 8;
            }
        }
        return 0;
    }

    /**
     * Inverse of getSuitableWidth for the current mode, so in divider mode a width of 4 gives
     * index 2. Any width not in the table, such as 6, falls back to index 0, the no-width button.
     */
    private int getSuitableWidthItemIndex(int value) {
        if (mType == 0) {
            if (value == 4) {
                return 1;
            } else if (value == 8) {
                return 2;
            } else if (value == 24) {
                return 3;
            }
        } else {
            if (value == 2) {
                return 1;
            } else if (value == 4) {
                return 2;
            } else if (value == 8) {
                return 3;
            }
        }
        return 0;
    }

    /**
     * Clears every button, then marks the one at position. The listener is notified only for user
     * clicks; isFromData is true when initData reflects stored state, so loading does not echo the
     * value back. position must be in 0 to 3, or mItems.get throws.
     */
    private void setLineWidthSelected(int position, boolean isFromData) {
        for (FrmComposeSettingItem item : mItems) {
            item.setSelected(false);
        }
        if (mListener != null && !isFromData) {
            mListener.onComposeSetting(getSuitableWidthAction(), getSuitableWidth(position));
        }
        mSelectedView = mItems.get(position);
        mSelectedView.setSelected(true);
    }

    public void onEvent(OnEventListener listener) {
        mListener = listener;
    }

    /**
     * Sets the dialog's dismiss listener through the same setter initView uses for the
     * EVENT_HIDDEN_VIEW report.
     */
    public FrmComposeSettingPopup onDismiss(DialogInterface.OnDismissListener listener) {
        mDialog.setOnDismissListener(listener);
        return this;
    }

    public FrmComposeSettingPopup offset(int x, int y) {
        // The y offset is passed through UIHelper.calShadowLayerY before it reaches the dialog.
        mDialog.offset(x, UIHelper.calShadowLayerY(y));
        return this;
    }

    public FrmComposeSettingPopup gravity(int gravity) {
        mDialog.gravity(gravity);
        return this;
    }

    @Override
    public void handleReceive(int cmd, String response, Command command) {

    }

    /**
     * Relabels the width buttons and headings for frame (0) or divider (1) mode. The item texts
     * are set with showText(false). Any other value leaves the labels unchanged but still stores
     * the type. Call it before show() so initData reads the right source.
     */
    public void setComposeType(int type) {
        if (type == 0) {
            for (FrmComposeSettingItem item : mItems) {
                // Items are distinct objects, so indexOf gives each item's own position 0 to 3,
                // matching the string arrays.
                item.text(mFrameStrings[mItems.indexOf(item)])
                        .showText(false);
            }
            mTvWidth.setText(mActivity.getString(R.string.frameWidth));
            mTvColor.setText(mActivity.getString(R.string.frameColor));
        } else if (type == 1) {
            for (FrmComposeSettingItem item : mItems) {
                item.text(mCutoffStrings[mItems.indexOf(item)])
                        .showText(false);
            }
            mTvWidth.setText(mActivity.getString(R.string.cutoffWidth));
            mTvColor.setText(mActivity.getString(R.string.cutoffColor));
        }
        this.mType = type;
    }

    public int getComposeType() {
        return this.mType;
    }

    /**
     * initData runs first so the controls reflect current data before the dialog appears.
     */
    public void show() {
        initData();
        mDialog.show();
    }

    private ColorChooserAdapter mAdapter;
    private ArrayList<ColorChooserAdapter.PainterColor> mColors;
    private NpaGridLayoutManager layoutManager;

    /**
     * In frame mode, width and colour come from the selected layer's frame. In divider mode they
     * come from the current scene's divider line. A missing layer or scene returns early, and the
     * controls keep whatever selection they had before.
     */
    private void initData() {
        if (mType == 0) {
            SceneProtocol.LayerInfo layerInfo = SelectedLayerHelper.getInstance().getSelectedLayer();
            if (layerInfo == null) {
                return;
            }
            SceneProtocol.FrameInfo frame = layerInfo.getFrame();
            setSelectedColor(UIHelper.rgba2argb((int) frame.color));
            setCurrentWidth(frame.width);
        } else if (mType == 1) {
            SceneProtocol.SceneInfo sceneInfo = MainManager.getInstance().getSceneManager().getCurrentScene();
            if (sceneInfo == null) {
                return;
            }
            SceneProtocol.DividerInfo dividerInfo = sceneInfo.getDividerLine();
            setSelectedColor(UIHelper.rgba2argb((int) dividerInfo.color));
            setCurrentWidth(dividerInfo.width);
        }
    }

    /**
     * Selects the first palette entry whose colour equals the stored one. If none matches, swatch
     * 0 is selected, so an unlisted colour shows as black.
     */
    private void setSelectedColor(long color) {
        boolean isFind = false;
        for (ColorChooserAdapter.PainterColor result : mColors) {
            if (result.getColor() == color) {
                mAdapter.setSelected(mColors.indexOf(result));
                isFind = true;
                break;
            }
        }
        if (!isFind) {
            mAdapter.setSelected(0);
        }
    }

    /**
     * Converts the stored width to a button index, so frame width 8 selects button 2, and selects
     * it without notifying the listener.
     */
    private void setCurrentWidth(int width) {
        int itemIndex = getSuitableWidthItemIndex(width);
        setLineWidthSelected(itemIndex, true);
    }

    private boolean isFrame() {
        return mType == 0;
    }

    /**
     * The colour action is 1 in frame mode and 3 otherwise. The width action below follows the
     * same rule, returning 0 or 2.
     */
    private int getSuitableColorAction() {
        return isFrame() ? PROP_PROPERTY_FRAME_COLOR : PROP_PROPERTY_DIVIDER_COLOR;
    }

    private int getSuitableWidthAction() {
        return isFrame() ? PROP_PROPERTY_FRAME_WIDTH : PROP_PROPERTY_DIVIDER_WIDTH;
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    public int getWidth() {
        return WIDTH;
    }

}
