/*
 * Builds and runs a toolbar of editing tools for four modes: layer editing, cropping, annotation
 * and video policy. Each mode's items sit in their own container, and the convert methods switch
 * which container is visible. Every item is stored in one SparseArray keyed by an integer action
 * code. Item clicks, long presses and the Cancel/Save buttons are turned into such codes and
 * passed to the one listener set through onItemClick. The current scene and selected layer decide
 * which items are enabled or shown. EventBus events re-enable Save while the matching edit mode is
 * active, so setupUiEvents registers with EventBus and destroy must later unregister.
 */
package com.lanlefen.usbfusion.ux.MainView;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.model.AnnotationProtocol;
import com.lanlefen.usbfusion.model.EditorMessage;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.Log;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.Controller.EditorGestureHelper;
import com.lanlefen.usbfusion.ux.Controller.SceneInfoHelper;
import com.lanlefen.usbfusion.ux.Controller.SelectedLayerHelper;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmHeaderToolItem;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmHeaderToolTextItem;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmHeaderVideoPolicyItem;
import com.lanlefen.usbfusion.ux.MainView.bean.VideoPolicyItem;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FrmHeaderEditor extends FrameHelper.AbsFrame implements FrmHeaderToolItem.OnClickListener, FrmHeaderToolItem.OnLongClickListener, View.OnClickListener {
    private static final String TAG = "FrmHeaderEditor";
    /**
     * Holds every tool item of all four modes, keyed by action code (1xx editor, 2xx cropper, 3xx
     * annotation, 9xx video policy). Cropper and video policy items are stored here too, so their
     * classes must be subtypes of FrmHeaderToolItem. SparseArray keeps keys sorted, so loops over
     * it visit 1xx codes first and 9xx codes last.
     */
    private SparseArray<FrmHeaderToolItem> mItems;
    private LinearLayout mLayoutCropper, mLayoutAnnotation, mLayoutTemplate, mLayoutEditor, mLayoutSize, mLayoutVideoPolicyMenu,
            mLayoutRotate, mLayoutFlip, mLayoutCrop, mLayoutGfx, mLayoutPtz, mLayoutFlipRotate;
    private FrmHeaderToolTextItem mCropResetItem;
    private TextView mTvCancel, mTvSave;
    /**
     * The single external receiver for every action code this toolbar emits. While it is null,
     * clicks and long presses are logged or ignored and nothing is forwarded.
     */
    private FrmHeaderToolItem.OnClickListener mListener;
    /**
     * Icon table built lazily by getSuitableRes. Rows hold the 1xx, 2xx and 3xx codes and columns
     * hold action % 100. setSuitableRes overwrites entries in place.
     */
    private int[][] mResIds;
    /**
     * Label table built lazily by getSuitableString, indexed exactly like mResIds.
     */
    private String[][] mStrings;
    /**
     * Codes 100 to 113 are editor actions. Each doubles as a column index (action % 100) into row
     * 0 of the string and icon tables, so the constants and the table entries must stay in the
     * same order.
     */
    public static final int HEADER_EDIT_ACTION_NARROW = 100;
    public static final int HEADER_EDIT_ACTION_ENLARGE = 101;
    public static final int HEADER_EDIT_ACTION_ROTATE_LEFT = 102;
    public static final int HEADER_EDIT_ACTION_ROTATE_RIGHT = 103;
    public static final int HEADER_EDIT_ACTION_H_FLIP = 104;
    public static final int HEADER_EDIT_ACTION_V_FLIP = 105;
    public static final int HEADER_EDIT_ACTION_CROP = 106;
    public static final int HEADER_EDIT_ACTION_TEMPLATE_SETTING = 107;
    public static final int HEADER_EDIT_ACTION_TEMPLATE = 108;
    public static final int HEADER_EDIT_ACTION_BG_LAYER = 109;
    public static final int HEADER_EDIT_ACTION_VIDEO_POLICY = 110;
    public static final int HEADER_EDIT_ACTION_DIRECTION = 111;
    public static final int HEADER_EDIT_ACTION_GFX = 112;
    public static final int HEADER_EDIT_ACTION_PTZ = 113;

    /**
     * Gives the editor items to create and the order they are added in. Rotate and flip codes (102
     * to 105) are not listed, so addEditorItems never places them. The list is public, static and
     * mutable, and it is read each time addEditorItems runs.
     */
    public static final List<Integer> mHeaderEditList = new ArrayList<>();

    static {
        mHeaderEditList.add(HEADER_EDIT_ACTION_NARROW);
        mHeaderEditList.add(HEADER_EDIT_ACTION_ENLARGE);
        mHeaderEditList.add(HEADER_EDIT_ACTION_DIRECTION);
        mHeaderEditList.add(HEADER_EDIT_ACTION_CROP);
        mHeaderEditList.add(HEADER_EDIT_ACTION_TEMPLATE_SETTING);
        mHeaderEditList.add(HEADER_EDIT_ACTION_TEMPLATE);
        mHeaderEditList.add(HEADER_EDIT_ACTION_BG_LAYER);
        mHeaderEditList.add(HEADER_EDIT_ACTION_GFX);
        mHeaderEditList.add(HEADER_EDIT_ACTION_PTZ);
        mHeaderEditList.add(HEADER_EDIT_ACTION_VIDEO_POLICY);
    }

    /**
     * Records whether Save was enabled just before switching into crop or video policy mode, so
     * that convertEditor(boolean) can restore that state on return.
     */
    private boolean isSaveEnableWhenEdit = false;


    public FrmHeaderEditor(android.app.Activity activity, ViewGroup parentView) {
        super(activity, parentView);
    }

    @Override
    protected void setupUiHandlers() {
        // The containers must be looked up before the add methods run, because those methods add
        // child views into them.
        mLayoutEditor = (LinearLayout) mView.findViewById(R.id.layoutEditor);
        mLayoutSize = (LinearLayout) mView.findViewById(R.id.layoutSize);
        mLayoutRotate = (LinearLayout) mView.findViewById(R.id.layoutRotate);
        mLayoutFlip = (LinearLayout) mView.findViewById(R.id.layoutFlip);
        mLayoutCrop = (LinearLayout) mView.findViewById(R.id.layoutCrop);
        mLayoutTemplate = (LinearLayout) mView.findViewById(R.id.layoutTemplate);
        mLayoutCropper = (LinearLayout) mView.findViewById(R.id.layoutCropper);
        mLayoutGfx = (LinearLayout)mView.findViewById(R.id.layout_gfx);
        mLayoutPtz = (LinearLayout)mView.findViewById(R.id.layout_ptz);
        mLayoutVideoPolicyMenu = (LinearLayout) mView.findViewById(R.id.layoutVideoPolicyMenu);
        mLayoutAnnotation = (LinearLayout) mView.findViewById(R.id.layoutAnnotation);
        mTvCancel = (TextView) mView.findViewById(R.id.tvEditCancel);
        mTvSave = (TextView) mView.findViewById(R.id.tvEditSave);
        // Created before any add method, since each of them puts its items into this array.
        mItems = new SparseArray<>();
        addEditorItems();
        addCropperItems();
        addAnnotationItems();
        addVideoPolicyItem();
        // The root view's own clicks reach onClick(View), but they match neither Cancel nor Save,
        // so they forward nothing.
        mView.setOnClickListener(this);
    }

    /**
     * Creates the three video policy items for codes 900 to 902 inclusive. Their label and icon
     * come from the default-item map instead of the 1xx–3xx tables, because a code such as 900
     * would give row 900/100 - 1 = 8, which does not exist.
     */
    private void addVideoPolicyItem() {
        for (int action = HEADER_VIDEO_POLICY_START; action <= HEADER_VIDEO_POLICY_SWITCH; action++) {
            VideoPolicyItem videoPolicyMenuBean = getVideoPolicyMenuDefaultItem(action);
            FrmHeaderVideoPolicyItem item = new FrmHeaderVideoPolicyItem(mActivity);
            item.setPIconResId(videoPolicyMenuBean.getResId())
                    .name(videoPolicyMenuBean.getName())
                    .textColor(ContextCompat.getColorStateList(mActivity, R.color.selector_header_editor))
                    .onClick(this, action);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = 0;
            // The last item gets no right margin, so the 106dp gaps appear only between items.
            if (action == HEADER_VIDEO_POLICY_SWITCH) {
                params.rightMargin = 0;
            } else {
                params.rightMargin = SizeUtils.dp2px(106);
            }
            mLayoutVideoPolicyMenu.addView(item.getViewGroup(), params);
            mItems.put(action, item);
        }
    }

    /**
     * Adds one editor item per code in mHeaderEditList, placing each in the container chosen by
     * getSuitableLayout. If a code has no container, the method logs and returns, and every code
     * after it in the list is skipped. Each listed code currently maps to a container.
     */
    private void addEditorItems() {
        for (int action : mHeaderEditList) {
            FrmHeaderToolItem item = new FrmHeaderToolItem(mActivity);
            item.name(getSuitableString(action))
                    .resId(getSuitableRes(action))
                    .textColor(ContextCompat.getColorStateList(mActivity, R.color.selector_header_editor))
                    .onClick(this, action);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout suitableLayout = getSuitableLayout(action);
            if (suitableLayout == null) {
                LogUtils.e("addEditorItems suitableLayout is null.");
                return;
            }
            suitableLayout.addView(item.getViewGroup(), params);
            mItems.put(action, item);
            // Only the template item shows a popup indicator.
            if (action == HEADER_EDIT_ACTION_TEMPLATE) {
                item.showPopup(true);
            }
            // Only the size items receive long-click callbacks, which onLongClickStart/End turn
            // into the 8003–8006 codes.
            if (action == HEADER_EDIT_ACTION_NARROW || action == HEADER_EDIT_ACTION_ENLARGE) {
                item.onLongClick(this, action);
            }
        }
    }

    /**
     * Creates the crop ratio items for codes 200 to 205 inclusive, all text-only and placed 11dp
     * apart in the cropper container.
     */
    private void addCropperItems() {
        for (int action = HEADER_CROP_ACTION_RATIO_FREE; action <= HEADER_CROP_ACTION_RATIO_RESET; action++) {
            FrmHeaderToolTextItem item = new FrmHeaderToolTextItem(mActivity);
            item.name(getSuitableString(action))
                    .textSize(16)
                    .textColor(ContextCompat.getColorStateList(mActivity, action == HEADER_CROP_ACTION_RATIO_RESET ? R.color.selector_header_editor_reset : R.color.selector_header_editor))
                    .onClick(this, action);
            if (action == HEADER_CROP_ACTION_RATIO_RESET) {
                mCropResetItem = item;
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = params.rightMargin = SizeUtils.dp2px(11f);
            mLayoutCropper.addView(item.getViewGroup(), params);
            mItems.put(action, item);
        }
    }

    /**
     * Creates annotation items for 300 to 309. The loop bound is exclusive, so 310 (background) is
     * left out and only addAnnotationBgItem creates it.
     */
    private void addAnnotationItems() {
        for (int action = HEADER_ANNOTATION_ACTION_PATH; action < HEADER_ANNOTATION_ACTION_BG; action++) {
            FrmHeaderToolItem item = new FrmHeaderToolItem(mActivity);
            item.name(getSuitableString(action))
                    .resId(getSuitableRes(action))
                    .textColor(ContextCompat.getColorStateList(mActivity, R.color.selector_header_editor))
                    .onClick(this, action);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Shape and style items show a popup indicator.
            if (action == HEADER_ANNOTATION_ACTION_SHAPE || action == HEADER_ANNOTATION_ACTION_STYLE) {
                item.showPopup(true);
            }
            mLayoutAnnotation.addView(item.getViewGroup(), params);
            mItems.put(action, item);
        }
    }

    /**
     * Creates the annotation background item and inserts it into the root view just before the
     * Save button, so it sits beside Cancel/Save rather than inside the annotation container. Its
     * index is taken from mTvSave's position at the time of the call.
     */
    private void addAnnotationBgItem() {
        FrmHeaderToolItem item = new FrmHeaderToolItem(mActivity);
        item.name(getSuitableString(HEADER_ANNOTATION_ACTION_BG))
                .resId(getSuitableRes(HEADER_ANNOTATION_ACTION_BG))
                .textColor(ContextCompat.getColorStateList(mActivity, R.color.selector_header_editor))
                .onClick(this, HEADER_ANNOTATION_ACTION_BG);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.rightMargin = SizeUtils.dp2px(4);
        mView.addView(item.getViewGroup(), mView.indexOfChild(mTvSave), params);
        mItems.put(HEADER_ANNOTATION_ACTION_BG, item);
    }

    /**
     * Maps an editor action code to its container. Size codes go to mLayoutSize and the template
     * code goes to mLayoutTemplate. Crop, template setting, background layer, video policy,
     * direction, GFX and PTZ share mLayoutCrop. Any other code yields null, which stops
     * addEditorItems.
     */
    private LinearLayout getSuitableLayout(int action) {
        switch (action) {
            case HEADER_EDIT_ACTION_NARROW:
            case HEADER_EDIT_ACTION_ENLARGE:
                return mLayoutSize;
            case HEADER_EDIT_ACTION_ROTATE_LEFT:
            case HEADER_EDIT_ACTION_ROTATE_RIGHT:
                return mLayoutRotate;
            case HEADER_EDIT_ACTION_H_FLIP:
            case HEADER_EDIT_ACTION_V_FLIP:
                return mLayoutFlip;
            case HEADER_EDIT_ACTION_CROP:
            case HEADER_EDIT_ACTION_TEMPLATE_SETTING:
            case HEADER_EDIT_ACTION_BG_LAYER:
            case HEADER_EDIT_ACTION_VIDEO_POLICY:
            case HEADER_EDIT_ACTION_DIRECTION:
            case HEADER_EDIT_ACTION_GFX:
            case HEADER_EDIT_ACTION_PTZ:
                return mLayoutCrop;
            case HEADER_EDIT_ACTION_TEMPLATE:
                return mLayoutTemplate;
        }

        return null;
    }

    /**
     * Video policy codes live in 9xx, outside the table scheme, and addVideoPolicyItem loops from
     * START to SWITCH inclusive.
     */
    public static final int HEADER_VIDEO_POLICY_START = 900;
    public static final int HEADER_VIDEO_POLICY_END = 901;
    public static final int HEADER_VIDEO_POLICY_SWITCH = 902;
    private SparseArray<VideoPolicyItem> mVideoPolicyMenuDefault;

    /**
     * Builds the label/icon map once on first call, using an anonymous SparseArray subclass filled
     * in its initializer, and reuses it afterwards. It returns null for any type other than 900,
     * 901 or 902.
     */
    private VideoPolicyItem getVideoPolicyMenuDefaultItem(int type) {
        if (mVideoPolicyMenuDefault == null) {
            mVideoPolicyMenuDefault = new SparseArray<VideoPolicyItem>() {{
                put(HEADER_VIDEO_POLICY_START, new VideoPolicyItem(mActivity.getString(R.string.video_policy_start), R.drawable.selector_video_policy_start_normal));
                put(HEADER_VIDEO_POLICY_END, new VideoPolicyItem(mActivity.getString(R.string.video_policy_end), R.drawable.selector_video_policy_end_normal));
                put(HEADER_VIDEO_POLICY_SWITCH, new VideoPolicyItem(mActivity.getString(R.string.video_policy_switch), R.drawable.selector_video_policy_switch_normal));
            }};
        }

        return mVideoPolicyMenuDefault.get(type);
    }

    /**
     * Looks up a label by splitting the action code: action / 100 - 1 picks the row and action %
     * 100 picks the column. For example, 303 gives row 2, column 3, the shape label, and 113 gives
     * row 0, column 13, the literal "PTZ". Callers must pass a 1xx, 2xx or 3xx code within that
     * row's length, or the array index fails.
     */
    private String getSuitableString(int action) {
        if (mStrings == null) {
            mStrings = new String[][]{
                    new String[]{ // 1xx
                            mActivity.getString(R.string.edit_narrow), mActivity.getString(R.string.edit_enlarge),
                            mActivity.getString(R.string.left_rotate), mActivity.getString(R.string.right_rotate),
                            mActivity.getString(R.string.horizontal_flip), mActivity.getString(R.string.vertical_flip),
                            mActivity.getString(R.string.edit_crop), mActivity.getString(R.string.edit_compose), mActivity.getString(R.string.edit_pip),
                            mActivity.getString(R.string.edit_pip), mActivity.getString(R.string.edit_video_property), "FlipRotate", "GFX", "PTZ"},
                    new String[]{// 2xx
                            mActivity.getString(R.string.crop_free), mActivity.getString(R.string.crop_origin),
                            mActivity.getString(R.string.crop_4_3), mActivity.getString(R.string.crop_16_9), mActivity.getString(R.string.crop_1_1),
                            mActivity.getString(R.string.crop_reset)},
                    new String[]{// 3xx
                            mActivity.getString(R.string.annotation_path), mActivity.getString(R.string.annotation_highlighter),
                            mActivity.getString(R.string.annotation_line), mActivity.getString(R.string.note_annotation_shape),
                            mActivity.getString(R.string.annotation_text), mActivity.getString(R.string.annotation_color),
                            mActivity.getString(R.string.annotation_erase), mActivity.getString(R.string.annotation_undo),
                            mActivity.getString(R.string.annotation_redo), mActivity.getString(R.string.annotation_clean),
                            mActivity.getString(R.string.note_bg)}
            };
        }

        return mStrings[action / 100 - 1][action % 100];
    }

    /**
     * Uses the same row/column split as getSuitableString. For example, 205 gives row 1, column 5,
     * the crop reset icon. The table is built once and then kept, including any overrides written
     * by setSuitableRes.
     */
    private int getSuitableRes(int action) {
        if (mResIds == null) {
            mResIds = new int[][]{
                    new int[]{ // 1xx
                            R.drawable.selector_edit_narrow, R.drawable.selector_edit_enlarge,
                            R.drawable.selector_edit_rotate_left, R.drawable.selector_edit_rotate_right,
                            R.drawable.selector_edit_h_flip, R.drawable.selector_edit_v_flip,
                            R.drawable.selector_edit_crop, R.drawable.selector_btn_edit_frame,
                            R.drawable.selector_btn_pip, R.drawable.selector_btn_edit_bg_layer,
                            R.drawable.selector_btn_edit_video_property, R.drawable.selector_btn_edit_flip_rotate,
                            R.drawable.selector_btn_edit_gfx,
                            R.drawable.selector_btn_edit_ptz
                    },
                    new int[]{// 2xx
                            R.drawable.selector_btn_crop_free, R.drawable.selector_btn_crop_origin,
                            R.drawable.selector_btn_crop_4_3, R.drawable.selector_btn_crop_16_9, R.drawable.selector_btn_crop_1_1,
                            R.drawable.selector_crop_reset},
                    new int[]{ // 3xx
                            R.drawable.selector_header_path, R.drawable.selector_header_highlight, R.drawable.selector_header_line,
                            R.drawable.selector_header_rect, R.drawable.selector_header_text, R.drawable.selector_btn_header_color_red,
                            R.drawable.selector_header_eraser, R.drawable.selector_header_undo, R.drawable.selector_header_redo,
                            R.drawable.selector_header_clean, R.drawable.note_bg_white}
            };
        }

        return mResIds[action / 100 - 1][action % 100];
    }

    /**
     * Writes the label into the table and onto the live item. The table must already be built and
     * the item must exist in mItems; both are true once setupUiHandlers has run.
     */
    public void setSuitableString(int action, String str) {
        mStrings[action / 100 - 1][action % 100] = str;
        mItems.get(action).name(str);
    }

    /**
     * Writes the icon into the table and onto the live item. It has the same precondition as
     * setSuitableString.
     */
    public void setSuitableRes(int action, int resId) {
        mResIds[action / 100 - 1][action % 100] = resId;
        mItems.get(action).resId(resId);
    }

    /**
     * Shows the template-setting item only when template is 3 and frameType is 0 or 1, switching
     * its icon and label between the frame and divider variants. In every other case the item is
     * hidden. Separately, frameType 0, 1 or 2 picks the pip, side-by-side or single popup icon for
     * the template item. Any other frameType leaves that icon unchanged.
     */
    public void setTemplate(int template, int frameType) {
        if (template == 3) {
            // The null guard covers only the template 3 path; the else branch below assumes the
            // item exists.
            if (mItems.get(HEADER_EDIT_ACTION_TEMPLATE_SETTING) == null) {
                return;
            }
            mItems.get(HEADER_EDIT_ACTION_TEMPLATE_SETTING).getViewGroup().setVisibility(View.VISIBLE);
            if (frameType == 0) {
                setSuitableRes(HEADER_EDIT_ACTION_TEMPLATE_SETTING, R.drawable.selector_btn_edit_frame);
                setSuitableString(HEADER_EDIT_ACTION_TEMPLATE_SETTING, mActivity.getString(R.string.edit_frame));
                mItems.get(HEADER_EDIT_ACTION_TEMPLATE_SETTING).resId(getSuitableRes(HEADER_EDIT_ACTION_TEMPLATE_SETTING)).name(getSuitableString(HEADER_EDIT_ACTION_TEMPLATE_SETTING));
            } else if (frameType == 1) {
                setSuitableRes(HEADER_EDIT_ACTION_TEMPLATE_SETTING, R.drawable.selector_btn_edit_divider);
                setSuitableString(HEADER_EDIT_ACTION_TEMPLATE_SETTING, mActivity.getString(R.string.edit_divider));
                mItems.get(HEADER_EDIT_ACTION_TEMPLATE_SETTING).resId(getSuitableRes(HEADER_EDIT_ACTION_TEMPLATE_SETTING)).name(getSuitableString(HEADER_EDIT_ACTION_TEMPLATE_SETTING));
            } else {
                mItems.get(HEADER_EDIT_ACTION_TEMPLATE_SETTING).getViewGroup().setVisibility(View.GONE);
            }
        } else {
            mItems.get(HEADER_EDIT_ACTION_TEMPLATE_SETTING).getViewGroup().setVisibility(View.GONE);
        }
        if (frameType == 0) {
            setSuitableRes(HEADER_EDIT_ACTION_TEMPLATE, R.drawable.selector_btn_pip_popup);
            mItems.get(HEADER_EDIT_ACTION_TEMPLATE).resId(getSuitableRes(HEADER_EDIT_ACTION_TEMPLATE));
        } else if (frameType == 1) {
            setSuitableRes(HEADER_EDIT_ACTION_TEMPLATE, R.drawable.selector_btn_sbs_popup);
            mItems.get(HEADER_EDIT_ACTION_TEMPLATE).resId(getSuitableRes(HEADER_EDIT_ACTION_TEMPLATE));
        } else if (frameType == 2) {
            setSuitableRes(HEADER_EDIT_ACTION_TEMPLATE, R.drawable.selector_btn_single_popup);
            mItems.get(HEADER_EDIT_ACTION_TEMPLATE).resId(getSuitableRes(HEADER_EDIT_ACTION_TEMPLATE));
        }
    }

    /**
     * Set by updateSelectedLayer and read by enableItems. These flags carry the selected layer's
     * state between the two calls.
     */
    private boolean mEnableFrame;
    private boolean mIsFloatPipLayer;
    private boolean mIsWebPageLayer;
    private boolean mIsVideoLayer;
    private boolean mIsSupportPtzLayer;

    /**
     * Recomputes the layer flags from the current scene and selected layer, then applies them
     * through enableItems. If either the scene or the selected layer is null, it returns before
     * touching any flag or item, so the toolbar keeps its previous state.
     */
    public void updateSelectedLayer() {
        SceneProtocol.SceneInfo scene = MainManager.getInstance().getSceneManager().getCurrentScene();
        int template = -1;
        if (scene == null) {
            return;
        }
        template = scene.getTemplate();

        SceneProtocol.LayerInfo layerInfo = SelectedLayerHelper.getInstance().getSelectedLayer();
        if (layerInfo == null) {
            return;
        }
        int layerId = SelectedLayerHelper.getInstance().getLayerId();
        mIsFloatPipLayer = EditorGestureHelper.isPipFloatLayer(scene, layerId);
        // The flags come only from the layer's source type: 13 or 14 sets the web-page flag, 2 the
        // video flag, and 3 or 4 the PTZ flag.
        mIsWebPageLayer = layerInfo.getSourceType() == 13 || layerInfo.getSourceType() == 14;
        mIsVideoLayer = layerInfo.getSourceType() == 2;
        mIsSupportPtzLayer = layerInfo.getSourceType() == 3 || layerInfo.getSourceType() == 4;
        if (layerInfo == null) {
            enableItems(false);
        } else {
            mEnableFrame = enableFrame(template, layerId, layerInfo.getSourceType());
            // A source type of 0 disables the general items; any other type enables them, subject
            // to the per-action rules in enableItems.
            if (layerInfo.getSourceType() == 0) {
                enableItems(false);
            } else {
                enableItems(true);
            }

        }
    }

    /**
     * Returns false when template is 0 and the layer id is 0, or whenever the source type is 0;
     * otherwise it returns true. For example, template 0, layer 0, source 2 gives false, while
     * template 1, layer 0, source 2 gives true.
     */
    private boolean enableFrame(int template, int layerId, int sourceType) {
        if (template == 0) {
            // pip | 画中画
            // 背景没有边框｜background has no frame
            if (layerId == 0) {
                return false;
            }
        }
        // src is empty 空源没有边框 | empty src has no frame
        if (sourceType == 0) {
            return false;
        }

        return true;
    }

    /**
     * Walks every item in key order and applies the first matching rule. The branches are checked
     * in order, so the float-pip check must come before the ENLARGE/NARROW checks to override
     * them.
     */
    private void enableItems(boolean enable) {
        for (int position = 0; position < mItems.size(); position++) {
            FrmHeaderToolItem item = mItems.valueAt(position);
            int action = mItems.keyAt(position);
            if (action == HEADER_EDIT_ACTION_TEMPLATE_SETTING) {
                // The template-setting item follows mEnableFrame from updateSelectedLayer and
                // ignores the enable argument.
                item.setEnable(mEnableFrame);
            } else if (action == HEADER_EDIT_ACTION_VIDEO_POLICY) {
                // The video policy item is only shown or hidden, never enabled or disabled,
                // depending on whether the selected layer has the video source type.
                FrmHeaderToolItem videoPolicyItem = mItems.get(HEADER_EDIT_ACTION_VIDEO_POLICY);
                if (videoPolicyItem != null) {
                    if (mIsVideoLayer) {
                        videoPolicyItem.getViewGroup().setVisibility(View.VISIBLE);
                    } else {
                        videoPolicyItem.getViewGroup().setVisibility(View.GONE);
                    }
                }
            } else if (mIsFloatPipLayer && (action == HEADER_EDIT_ACTION_ENLARGE || action == HEADER_EDIT_ACTION_NARROW)) {
                item.setEnable(false);
            } else if (action == HEADER_EDIT_ACTION_ENLARGE) {
                // Enlarge and narrow are also limited by whether SceneInfoHelper says the selected
                // layer can still grow or shrink.
                item.setEnable(enable && SceneInfoHelper.srcCanChangeToBigger(SelectedLayerHelper.getInstance().getSelectedLayer()));
            } else if (action == HEADER_EDIT_ACTION_NARROW) {
                item.setEnable(enable && SceneInfoHelper.srcCanChangeToSmaller(SelectedLayerHelper.getInstance().getSelectedLayer()));
            } else if (action == HEADER_EDIT_ACTION_GFX) {
                FrmHeaderToolItem gfxItem = mItems.get(HEADER_EDIT_ACTION_GFX);
                if (gfxItem == null) {
                    return;
                }
                // The GFX item is always made visible here and its enabled state is left
                // unchanged.
                gfxItem.getViewGroup().setVisibility(View.VISIBLE);
            } else if (action == HEADER_EDIT_ACTION_PTZ) {
                FrmHeaderToolItem ptzItem = mItems.get(HEADER_EDIT_ACTION_PTZ);
                if (ptzItem == null) {
                    return;
                }
                ptzItem.getViewGroup().setVisibility(mIsSupportPtzLayer ? View.VISIBLE : View.GONE);
            } else if (action == HEADER_EDIT_ACTION_TEMPLATE || action == HEADER_EDIT_ACTION_BG_LAYER) {
                // template and background layer items keep their state
            } else if (mIsWebPageLayer) {
                // For web-page layers only rotate, flip, crop (102 to 106) and direction are
                // disabled. Every other item in this branch keeps its previous enabled state
                // instead of taking enable.
                if (action >= HEADER_EDIT_ACTION_ROTATE_LEFT && action <= HEADER_EDIT_ACTION_CROP || action == HEADER_EDIT_ACTION_DIRECTION) {
                    item.setEnable(false);
                }
            } else {
                // All remaining items, including the crop ratio, annotation and video policy menu
                // items, take the enable argument directly.
                item.setEnable(enable);
            }
        }
    }

    /**
     * Remembers the last type passed to selectItem, even when no item has that key.
     */
    private int mSelectedType;

    /**
     * Selects the item whose key equals type and clears every other item. A type with no item
     * clears all of them but is still stored as the selected type.
     */
    public void selectItem(int type) {

        for (int position = 0; position < mItems.size(); position++) {
            FrmHeaderToolItem item = mItems.valueAt(position);
            int action = mItems.keyAt(position);
            if (action == type) {
                item.setSelected(true);
            } else {
                item.setSelected(false);
            }
        }
        mSelectedType = type;
    }

    /**
     * Flips the item's selection, reading the current state from its view group. An unknown type
     * is ignored.
     */
    public void toggleSelect(int type) {
        FrmHeaderToolItem item = mItems.get(type);
        if (item != null) {
            item.setSelected(!item.getViewGroup().isSelected());
        }
    }

    /**
     * Reports the selection state of the item's view group, or false when no item has that code.
     */
    public boolean isSelect(int type) {
        FrmHeaderToolItem item = mItems.get(type);
        if (item != null) {
            return item.getViewGroup().isSelected();
        }

        return false;
    }

    public int getSelectedType() {
        return mSelectedType;
    }

    @Override
    protected void setupUiEvents() {
        mTvCancel.setOnClickListener(this);
        mTvSave.setOnClickListener(this);
        // The listener returns false, so touches on the root view are not consumed here and normal
        // view handling continues.
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });
        // Registration lets the @Subscribe handlers below receive events on the main thread, and
        // destroy must pair with it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void setupStrings() {

    }

    private boolean mIsCreate = true;

    public void setBgBitmap(Bitmap bitmap) {
    }

    public void destroy() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Replaces any earlier listener. Passing null stops all forwarding.
     */
    public void onItemClick(FrmHeaderToolItem.OnClickListener listener) {
        mListener = listener;
    }

    /**
     * The action must have an item in mItems, or the lookup returns null before getViewGroup is
     * called.
     */
    public View getView(int action) {
        return mItems.get(action).getViewGroup();
    }

    @Override
    public void onClick(View v) {
        if (v == mTvCancel) {
            Log.d(TAG, "onClick mTvCancel ");
            if (mListener != null) {
                mListener.onClick(getSuitableAction(v), v);
            }
        } else if (v == mTvSave) {
            Log.d(TAG, "onClick mTvSave ");
            if (mListener != null) {
                mListener.onClick(getSuitableAction(v), v);
            }
        }
    }


    /**
     * Checks the modes in the order editor, annotation, cropper, video policy, and the first
     * visible container decides the code. For example, after convertCropper only the cropper
     * container is visible, so Cancel yields 14001 and Save yields 14002. If no container is
     * visible, or the view is neither button, it returns -1.
     */
    private int getSuitableAction(View v) {
        if (v == mTvCancel) {
            if (isEditor()) {
                return HEADER_EDIT_ACTION_CANCEL;
            } else if (isAnnotation()) {
                return HEADER_ANNOTATION_ACTION_CANCEL;
            } else if (isCropper()) {
                return HEADER_CROP_ACTION_CANCEL;
            } else if (isVideoPolicy()) {
                return HEADER_VIDEO_POLICY_ACTION_CANCEL;
            }
        } else if (v == mTvSave) {
            if (isEditor()) {
                return HEADER_EDIT_ACTION_SAVE;
            } else if (isAnnotation()) {
                return HEADER_ANNOTATION_ACTION_SAVE;
            } else if (isCropper()) {
                return HEADER_CROP_ACTION_SAVE;
            } else if (isVideoPolicy()) {
                return HEADER_VIDEO_POLICY_ACTION_SAVE;
            }
        }

        return -1;
    }

    @Override
    public void onClick(int action, View v) {
        Log.d(TAG, "FrmHeaderToolItem.OnClickListener onClick type:" + action);
        if (mListener != null) {
            mListener.onClick(action, v);
        }
    }

    @Override
    public void onLongClickStart(int action, View v) {
        if (mListener == null) {
            return;
        }
        if (action == HEADER_EDIT_ACTION_NARROW) {
            mListener.onClick(HEADER_EDIT_ACTION_NARROW_LONG_CLICK_START, v);
        } else if (action == HEADER_EDIT_ACTION_ENLARGE) {
            mListener.onClick(HEADER_EDIT_ACTION_ENLARGE_LONG_CLICK_START, v);
        }
    }

    @Override
    public void onLongClickEnd(int action, View v) {
        if (mListener == null) {
            return;
        }
        if (action == HEADER_EDIT_ACTION_NARROW) {
            mListener.onClick(HEADER_EDIT_ACTION_NARROW_LONG_CLICK_END, v);
        } else if (action == HEADER_EDIT_ACTION_ENLARGE) {
            mListener.onClick(HEADER_EDIT_ACTION_ENLARGE_LONG_CLICK_END, v);
        }
    }

    /**
     * Codes from 8001 up are sent only to the listener and are never keys in mItems.
     */
    public static final int HEADER_EDIT_ACTION_CANCEL = 8001;
    public static final int HEADER_EDIT_ACTION_SAVE = 8002;
    public static final int HEADER_EDIT_ACTION_ENLARGE_LONG_CLICK_START = 8003;
    public static final int HEADER_EDIT_ACTION_ENLARGE_LONG_CLICK_END = 8004;
    public static final int HEADER_EDIT_ACTION_NARROW_LONG_CLICK_START = 8005;
    public static final int HEADER_EDIT_ACTION_NARROW_LONG_CLICK_END = 8006;

    public static final int HEADER_CROP_ACTION_RATIO_FREE = 200;
    public static final int HEADER_CROP_ACTION_RATIO_ORIGIN = 201;
    public static final int HEADER_CROP_ACTION_RATIO_4_3 = 202;
    public static final int HEADER_CROP_ACTION_RATIO_16_9 = 203;
    public static final int HEADER_CROP_ACTION_RATIO_1_1 = 204;
    public static final int HEADER_CROP_ACTION_RATIO_RESET = 205;
    /**
     * These cancel/save codes and those below are listener-only like 8001 to 8006; only 200 to 205
     * are item keys.
     */
    public static final int HEADER_CROP_ACTION_CANCEL = 14001;
    public static final int HEADER_CROP_ACTION_SAVE = 14002;

    public static final int HEADER_VIDEO_POLICY_ACTION_CANCEL = 14003;
    public static final int HEADER_VIDEO_POLICY_ACTION_SAVE = 14004;

    /**
     * Returns a rectangle whose width and height give the aspect ratio for a crop code. For
     * example, 4:3 gives Rect(0, 0, 4, 3). Origin uses the selected layer's source size, or 16x9
     * when no layer is selected. Free, reset and any other code return null.
     */
    public static Rect getCropRect(int index) {
        switch (index) {
            case HEADER_CROP_ACTION_RATIO_FREE:
                break;
            case HEADER_CROP_ACTION_RATIO_ORIGIN:
                SceneProtocol.LayerInfo selectedLayer = SelectedLayerHelper.getInstance().getSelectedLayer();
                if (selectedLayer != null) {
                    return new Rect(0, 0, selectedLayer.getSourceWidth(), selectedLayer.getSourceHeight());
                }
                return new Rect(0, 0, 16, 9);
            case HEADER_CROP_ACTION_RATIO_4_3:
                return new Rect(0, 0, 4, 3);
            case HEADER_CROP_ACTION_RATIO_16_9:
                return new Rect(0, 0, 16, 9);
            case HEADER_CROP_ACTION_RATIO_1_1:
                return new Rect(0, 0, 1, 1);
        }

        return null;
    }

    /**
     * Codes 300 to 310 index row 2 of the string and icon tables, so the order here must match
     * those rows.
     */
    public static final int HEADER_ANNOTATION_ACTION_PATH = 300;
    public static final int HEADER_ANNOTATION_ACTION_HIGHLIGHT = 301;
    public static final int HEADER_ANNOTATION_ACTION_LINE = 302;
    public static final int HEADER_ANNOTATION_ACTION_SHAPE = 303;
    public static final int HEADER_ANNOTATION_ACTION_TEXT = 304;
    public static final int HEADER_ANNOTATION_ACTION_STYLE = 305;
    public static final int HEADER_ANNOTATION_ACTION_ERASER = 306;
    public static final int HEADER_ANNOTATION_ACTION_UNDO = 307;
    public static final int HEADER_ANNOTATION_ACTION_REDO = 308;
    public static final int HEADER_ANNOTATION_ACTION_CLEAN = 309;
    public static final int HEADER_ANNOTATION_ACTION_BG = 310;
    public static final int HEADER_ANNOTATION_ACTION_CANCEL = 25001;
    public static final int HEADER_ANNOTATION_ACTION_SAVE = 25002;


    /**
     * The current Save state is stored before enableSave(false) disables it, so the order of these
     * two calls matters. Reversing them would always record false and lose the state that
     * convertEditor(boolean) restores.
     */
    public void convertCropper() {
        isSaveEnableWhenEdit = isSaveEnable();
        mLayoutEditor.setVisibility(View.GONE);
        mLayoutAnnotation.setVisibility(View.GONE);
        mLayoutCropper.setVisibility(View.VISIBLE);
        mLayoutVideoPolicyMenu.setVisibility(View.GONE);
        mTvSave.setText(mActivity.getString(R.string.editor_save));
        enableSave(false);
    }

    /**
     * The reset item exists only after addCropperItems has run, hence the null check.
     */
    public void cropResetEnable(boolean enable) {
        if (mCropResetItem != null) {
            mCropResetItem.setEnable(enable);
        }
    }

    /**
     * Same snapshot-then-disable order as convertCropper, for the video policy menu.
     */
    public void convertVideoPolicy() {
        isSaveEnableWhenEdit = isSaveEnable();
        mLayoutAnnotation.setVisibility(View.GONE);
        mLayoutEditor.setVisibility(View.GONE);
        mLayoutCropper.setVisibility(View.GONE);
        mLayoutVideoPolicyMenu.setVisibility(View.VISIBLE);
        mTvSave.setText(mActivity.getString(R.string.editor_save));
        enableSave(false);
    }

    /**
     * Shows only the editor container. enableSave(false) always ends with Save disabled, whatever
     * the scene holds.
     */
    public void convertEditor() {
        mLayoutAnnotation.setVisibility(View.GONE);
        mLayoutEditor.setVisibility(View.VISIBLE);
        mLayoutCropper.setVisibility(View.GONE);
        mLayoutVideoPolicyMenu.setVisibility(View.GONE);
        mTvSave.setText(mActivity.getString(R.string.editor_save));
        enableSave(false);
    }

    /**
     * Used when returning from crop or video policy mode. Save is re-evaluated if it was enabled
     * before that switch or if enable is true; otherwise it stays disabled.
     */
    public void convertEditor(boolean enable) {
        mLayoutAnnotation.setVisibility(View.GONE);
        mLayoutEditor.setVisibility(View.VISIBLE);
        mLayoutCropper.setVisibility(View.GONE);
        mLayoutVideoPolicyMenu.setVisibility(View.GONE);
        mTvSave.setText(mActivity.getString(R.string.editor_save));
        enableSave(isSaveEnableWhenEdit || enable);
    }

    /**
     * Save starts disabled when the manager finds a scene for the current scene id. When no such
     * scene exists, enableSave(true) is called, which still checks the edit scene and its layers.
     */
    public void convertAnnotation(boolean enableUndoRedo) {
        mLayoutAnnotation.setVisibility(View.VISIBLE);
        mLayoutVideoPolicyMenu.setVisibility(View.GONE);
        mLayoutEditor.setVisibility(View.GONE);
        mLayoutCropper.setVisibility(View.GONE);
        mTvSave.setText(mActivity.getString(R.string.annotation_save));
        int sceneId = MainManager.getInstance().getSceneManager().getCurrentSceneId();
        if (MainManager.getInstance().getSceneManager().getScene(sceneId) != null) {
            enableSave(false);
        } else {
            enableSave(true);
        }
    }

    /**
     * Mode checks read container visibility, so they are only accurate after a convert method has
     * shown exactly one container.
     */
    public boolean isEditor() {
        return UIHelper.isVisible(mLayoutEditor);
    }

    public boolean isAnnotation() {
        return UIHelper.isVisible(mLayoutAnnotation);
    }

    public boolean isCropper() {
        return UIHelper.isVisible(mLayoutCropper);
    }

    public boolean isVideoPolicy() {
        return UIHelper.isVisible(mLayoutVideoPolicyMenu);
    }

    /**
     * Maps an annotation item to a value using the item's current icon rather than its action
     * code. An item whose icon was changed by setSuitableRes therefore maps by the new icon. Icons
     * not listed, such as line, text or style, return 0, and the action must have an item in
     * mItems.
     */
    public int getSuitableAnnotation(int action) {
        switch (mItems.get(action).getResId()) {
            case R.drawable.selector_header_path:
                return 3;
            case R.drawable.selector_header_highlight:
                return 5;
            case R.drawable.selector_header_rect:
                return 1;
            case R.drawable.selector_header_undo:
                return AnnotationProtocol.ANNOTATION_OPERATION_TYPE_UNDO;
            case R.drawable.selector_header_redo:
                return AnnotationProtocol.ANNOTATION_OPERATION_TYPE_REDO;
            case R.drawable.selector_header_clean:
                return AnnotationProtocol.ANNOTATION_OPERATION_TYPE_CLEAN;
            case R.drawable.selector_header_eraser:
                return 6;
        }

        return 0;
    }

    /**
     * Maps crop codes 200 to 204 to 0 to 4 in order. Reset (205) and any other code return -1. For
     * example, 203 gives 3.
     */
    public static int getCropType(int cropType) {
        switch (cropType) {
            case HEADER_CROP_ACTION_RATIO_FREE:
                return 0;
            case HEADER_CROP_ACTION_RATIO_ORIGIN:
                return 1;
            case HEADER_CROP_ACTION_RATIO_4_3:
                return 2;
            case HEADER_CROP_ACTION_RATIO_16_9:
                return 3;
            case HEADER_CROP_ACTION_RATIO_1_1:
                return 4;
        }
        return -1;
    }

    /**
     * The highest editor action code, 113.
     */
    private int getHeadEditorItemMaxIndex() {
        return HEADER_EDIT_ACTION_PTZ;
    }

    /**
     * Same mapping as the static getCropType, reachable through an instance.
     */
    public int getCropTypeBySelectType(int type) {
        switch (type) {

             case HEADER_CROP_ACTION_RATIO_FREE:
                 return 0;
            case HEADER_CROP_ACTION_RATIO_ORIGIN:
                return 1;
            case HEADER_CROP_ACTION_RATIO_4_3:
                return 2;
            case HEADER_CROP_ACTION_RATIO_16_9:
                return 3;
            case HEADER_CROP_ACTION_RATIO_1_1:
                return 4;
        }
        return -1;
    }

    /**
     * The inverse of getCropType. For example, 3 gives 203, which getCropType turns back into 3.
     * Values outside 0 to 4 give -1.
     */
    public int getItemByCropType(int type)
    {
        switch (type) {
            case 0:
                return HEADER_CROP_ACTION_RATIO_FREE;
            case 1:
                return HEADER_CROP_ACTION_RATIO_ORIGIN;
            case 2:
                return HEADER_CROP_ACTION_RATIO_4_3;
            case 3:
                return HEADER_CROP_ACTION_RATIO_16_9;
            case 4:
                return HEADER_CROP_ACTION_RATIO_1_1;
        }
        return -1;
    }

    /**
     * Reads the button's current enabled state; the convert methods use it to take their snapshot.
     */
    public boolean isSaveEnable() {
        return mTvSave.isEnabled();
    }

    /**
     * When refresh is false, Save is always disabled. When it is true, Save is enabled only if an
     * edit scene exists and, unless cropping or video policy editing is active, no layer has
     * source type 0, except that the layer at index 1 is ignored when the template is 2. For
     * example, template 2 with layers of source types [5, 0] enables Save, while template 1 with
     * the same layers does not.
     */
    public void enableSave(boolean refresh) {
        SceneProtocol.SceneInfo scene = MainManager.getInstance().getSceneManager().getEditScene();
        boolean enable = true;

        if (scene != null) {
            enable = true;
        } else {
            enable = false;
        }

        if (!MainManager.getInstance().getSceneManager().isCropping() && !MainManager.getInstance().getSceneManager().isMIsVideoPolicyEdit()) {
            if (scene != null) {
                // Each layer's position comes from indexOf so that index 1 can be singled out for
                // template 2.
                for (SceneProtocol.LayerInfo layerInfo : scene.getLayerList()) {
                    int index = scene.getLayerList().indexOf(layerInfo);
                    if (!(scene.getTemplate() == 2 && index == 1)) {
                        if (!(layerInfo.getSourceType() != 0)) {
                            enable = false;
                        }
                    }
                }
            }
        }
        Log.i("enable_save_", "enable_save_" + refresh + "_" + enable);
        mTvSave.setEnabled(refresh ? enable : false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleRequestEditEvent(EditorMessage.RequestEditEvent requestEditEvent) {
        // Only acts while this toolbar is visible and a note or scene edit is in progress. Events
        // at other times leave Save untouched.
        if (UIHelper.isVisible(mView) && (MainManager.getInstance().getSceneManager().isNoteEditing() || MainManager.getInstance().getSceneManager().isEditing())) {
            enableSave(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleCropEvent(EditorMessage.CropViewOnTouchEvent cropEvent) {
        LogUtils.d("handleCropEvent");
        // Any touch on the crop view during cropping makes both Save and crop reset available.
        if (UIHelper.isVisible(mView) && MainManager.getInstance().getSceneManager().isCropping()) {
            enableSave(true);
            cropResetEnable(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleNoteAnnotationEvent(EditorMessage.NoteAnnotationEvent requestEditEvent) {
        // Re-enables Save for annotation changes, but only during note editing while this toolbar
        // is visible.
        if (UIHelper.isVisible(mView) && MainManager.getInstance().getSceneManager().isNoteEditing()) {
            enableSave(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleVideoPolicyChangedEvent(EditorMessage.VideoPolicyChangedEvent requestEditEvent) {
        // Re-enables Save for video policy changes, but only in video policy edit mode while this
        // toolbar is visible.
        if (UIHelper.isVisible(mView) && MainManager.getInstance().getSceneManager().isMIsVideoPolicyEdit()) {
            enableSave(true);
        }
    }
}
