/*
 * Builds the annotation settings panel in code and shows it in a BaseDialog: a shape row, then a
 * width row with the stroke and fill palettes grouped under mLayoutLc, then an eraser width row.
 * Each pick marks its item, then forwards a property code and value through dispatch; the code and
 * the width table are chosen from the annotation manager's current shape type at click time.
 * Before showing, and when a status response for the current mode arrives, the marks are rebuilt
 * from the scene or note annotation status. recordAnnotationConfig and recoverAnnotation snapshot
 * the engine status and apply it again later.
 */
package com.lanlefen.usbfusion.ux.MainView.Popup;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.SizeUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.AnnotationProtocol;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.MainView.Adapter.ColorChooserAdapter;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmComposeSettingItem;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmHeaderToolItem;
import com.lanlefen.usbfusion.ux.Utils.BaseDialog;
import com.lanlefen.usbfusion.ux.Utils.NpaGridLayoutManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of the active annotation tool: shape (arrow, rectangle, circle, line), line width and
 * colour ("Lc" content), fill colour, and eraser width. A pick is reported as
 * OnEventListener.onEvent(property, value): the AnnotationProtocol property types with colours in
 * RGBA, or a FrmShapeChooserPopup SHAPE_CHOOSE_* code. Which width and colour property is sent
 * depends on the tool in use: pen, highlighter and arrow pen have their own. With the default
 * dismiss listener, closing sends EVENT_HIDDEN_POPUP.
 */
public class FrmPainterSettingPopup extends FrameHelper.AbsFrame implements Receiver {
    public static final int EVENT_HIDDEN_POPUP = 1001;

    /**
     * action is a property code, a SHAPE_CHOOSE_* code or EVENT_HIDDEN_POPUP; data is the value,
     * or 0 for shapes and for closing.
     */
    public interface OnEventListener {
        void onEvent(int action, int data);
    }

    /**
     * Fixed popup width in pixels, used both for the content layout and by getWidth.
     */
    private static final int WIDTH = SizeUtils.dp2px(272);
    /**
     * The palette in ARGB with the toolbar icon of each colour.
     */
    private static final int[][] COLORS = {
            {Color.BLACK, R.drawable.selector_btn_color_black},
            {Color.WHITE, R.drawable.selector_btn_color_white},
            {0xFF7F7F7F, R.drawable.selector_btn_color_gray},
            {0xFFED1B24, R.drawable.selector_btn_color_red},
            {0xFFF8644C, R.drawable.selector_btn_color_scarlet},
            {0xFFFF7F26, R.drawable.selector_btn_color_orange},
            {0xFFFFF200, R.drawable.selector_btn_color_yellow},
            {0xFF25B14C, R.drawable.selector_btn_color_green},
            {0xFF02A2E8, R.drawable.selector_btn_color_blue},
            {0xFF3E48CC, R.drawable.selector_btn_color_dblue}};
    /**
     * Icons for the small, medium and large choices; index i here pairs with index i of every
     * width table below.
     */
    private static final int[] WIDTH_ICONS = {
            R.drawable.selector_btn_setting_s, R.drawable.selector_btn_setting_m, R.drawable.selector_btn_setting_l};
    /**
     * Width tables per tool, indexed like WIDTH_ICONS: a click at index 1 sends 4 for lines, 2 for
     * the arrow, 20 for the highlighter or 34 for the eraser.
     */
    private static final int[] LINE_WIDTHS = {2, 4, 8};
    private static final int[] ARROW_WIDTHS = {1, 2, 4};
    private static final int[] HIGHLIGHTER_WIDTHS = {10, 20, 40};
    private static final int[] ERASER_WIDTHS = {17, 34, 68};

    private BaseDialog mDialog;
    private OnEventListener mListener;
    private LinearLayout mLayoutShape;
    private LinearLayout mLayoutLc;
    private LinearLayout mLayoutEraser;
    // Built in setupUiHandlers, which the base constructor runs before any field initializer.
    private List<FrmHeaderToolItem> mShapeItems;
    private List<FrmComposeSettingItem> mWidthItems;
    private List<FrmComposeSettingItem> mEraserItems;
    private RecyclerView mFillRecyclerView;
    private ColorChooserAdapter mColorAdapter;
    private ColorChooserAdapter mFillAdapter;
    /**
     * Chooses which status getStatus reads and which response code handleReceive reacts to.
     */
    private boolean mNoteMode;
    /**
     * Snapshot taken by recordAnnotationConfig; null means there is nothing to recover.
     */
    private AnnotationProtocol.AnnotationStatus mRecordedStatus;
    private int mRecordedShapeType;

    public FrmPainterSettingPopup(Activity activity) {
        super(activity);
    }

    /**
     * The root is a white vertical card with 12dp padding and 8dp corners; the rows added in
     * setupUiHandlers stack in it from top to bottom.
     */
    @Override
    public void setupViewGroup() {
        LinearLayout root = new LinearLayout(mActivity);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = SizeUtils.dp2px(12);
        root.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(SizeUtils.dp2px(8));
        root.setBackground(background);
        mView = root;
    }

    @Override
    protected void setupUiHandlers() {
        // The lists exist before the rows are built, because the click callbacks and selectItem
        // index into them.
        mShapeItems = new ArrayList<>();
        mWidthItems = new ArrayList<>();
        mEraserItems = new ArrayList<>();
        mLayoutShape = addRow();
        int[] shapeIcons = {R.drawable.selector_header_arrow, R.drawable.selector_header_rect,
                R.drawable.selector_header_circle, R.drawable.selector_header_line};
        int[] shapeNames = {R.string.annotation_arrow, R.string.annotation_rect,
                R.string.annotation_circle, R.string.annotation_line};
        // shapeIcons and shapeNames must match in length and order; the loop index is passed as
        // the click id.
        for (int i = 0; i < shapeIcons.length; i++) {
            FrmHeaderToolItem item = new FrmHeaderToolItem(mActivity);
            item.resId(shapeIcons[i])
                    .showName(true)
                    .name(mActivity.getString(shapeNames[i]))
                    .textColor(ContextCompat.getColorStateList(mActivity, R.color.selector_black12_blue))
                    .onClick((id, v) -> onShapeClick(id), i);
            item.setSize(SizeUtils.dp2px(62), SizeUtils.dp2px(38));
            mLayoutShape.addView(item.getViewGroup());
            mShapeItems.add(item);
        }

        // The width row and both palettes share one container, so visibleLcContent hides them
        // together while visibleShapeContent can hide the fill grid alone.
        mLayoutLc = new LinearLayout(mActivity);
        mLayoutLc.setOrientation(LinearLayout.VERTICAL);
        mView.addView(mLayoutLc);
        LinearLayout widthRow = addRow(mLayoutLc);
        // Width items hold only their index; which width it stands for is decided on click, from
        // the tool active then.
        for (int i = 0; i < WIDTH_ICONS.length; i++) {
            FrmComposeSettingItem item = new FrmComposeSettingItem(mActivity);
            item.resId(WIDTH_ICONS[i]).showText(false).onClick((position, v) -> onWidthClick(position), i);
            widthRow.addView(item.getViewGroup());
            mWidthItems.add(item);
        }
        List<ColorChooserAdapter.PainterColor> colors = new ArrayList<>();
        for (int[] color : COLORS) {
            colors.add(new ColorChooserAdapter.PainterColor(color[0], color[1]));
        }
        mColorAdapter = new ColorChooserAdapter(R.layout.item_color_chooser, colors);
        mLayoutLc.addView(newColorGrid(mColorAdapter));
        mColorAdapter.setOnItemChildClickListener((adapter, view, position) -> onColorClick(position));

        // The fill palette starts with the "no fill" entry, colour 0.
        List<ColorChooserAdapter.PainterColor> fills = new ArrayList<>();
        fills.add(new ColorChooserAdapter.PainterColor(0));
        // The palette entries follow, so fill position p is colour position p - 1, which
        // adaptBoardColor relies on.
        for (int[] color : COLORS) {
            fills.add(new ColorChooserAdapter.PainterColor(color[0], color[1]));
        }
        mFillAdapter = new ColorChooserAdapter(R.layout.item_color_chooser, fills);
        mFillRecyclerView = newColorGrid(mFillAdapter);
        mLayoutLc.addView(mFillRecyclerView);
        mFillAdapter.setOnItemChildClickListener((adapter, view, position) -> onFillClick(position));

        // The eraser row comes last and is built like the width row, but its items send fixed
        // eraser widths.
        mLayoutEraser = addRow();
        for (int i = 0; i < WIDTH_ICONS.length; i++) {
            FrmComposeSettingItem item = new FrmComposeSettingItem(mActivity);
            item.resId(WIDTH_ICONS[i]).showText(false).onClick((position, v) -> onEraserClick(position), i);
            mLayoutEraser.addView(item.getViewGroup());
            mEraserItems.add(item);
        }
    }

    private LinearLayout addRow() {
        return addRow(mView);
    }

    private LinearLayout addRow(ViewGroup parent) {
        LinearLayout row = new LinearLayout(mActivity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        parent.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    /**
     * Both palettes use a five-column grid, so the ten palette colours fill two rows and the
     * eleven fill entries spill into a third.
     */
    private RecyclerView newColorGrid(ColorChooserAdapter adapter) {
        RecyclerView recyclerView = new RecyclerView(mActivity);
        recyclerView.setHasFixedSize(true);
        recyclerView.setFocusable(false);
        recyclerView.setLayoutManager(new NpaGridLayoutManager(mActivity, 5, RecyclerView.VERTICAL, false));
        adapter.setStrokeColor(ContextCompat.getColor(mActivity, R.color.white));
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    @Override
    protected void setupStrings() {
    }

    @Override
    protected void setupUiEvents() {
        // The dialog closes on an outside touch, does not dim what is behind it and sits
        // bottom-left until gravity() changes it.
        mDialog = new BaseDialog(mActivity);
        mDialog.canceledOnTouchOutside(true)
                .gravity(Gravity.BOTTOM | Gravity.LEFT)
                .contentView(mView, new ViewGroup.LayoutParams(WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT))
                .dimAmount(0f);
        mDialog.setEnableRemoteInput(true);
    }

    private void onShapeClick(int index) {
        // Data is 0; the code itself names the shape, e.g. index 2 sends SHAPE_CHOOSE_ARROW_EVENT
        // + 2, the circle.
        selectShape(index);
        // Item order is the order of the SHAPE_CHOOSE_* codes.
        dispatch(FrmShapeChooserPopup.SHAPE_CHOOSE_ARROW_EVENT + index, 0);
    }

    private void onWidthClick(int index) {
        selectItem(mWidthItems, index);
        // Property and table both come from the current shape type, e.g. with the highlighter
        // active, index 2 sends HIGHLIGHTER_WIDTH with 40.
        dispatch(getWidthProperty(), getWidths()[index]);
    }

    private void onEraserClick(int index) {
        selectItem(mEraserItems, index);
        dispatch(AnnotationProtocol.ANNOTATION_PROPERTY_CHANGE_ERASER_WIDTH, ERASER_WIDTHS[index]);
    }

    private void onColorClick(int position) {
        // A disabled colour, such as the one blocked by adaptBoardColor, is ignored without
        // marking or sending anything.
        if (!mColorAdapter.isEnable(position)) {
            return;
        }
        // Selected before the event, since the stroke colour event reads getColorRes.
        mColorAdapter.setSelected(position);
        dispatch(getColorProperty(), UIHelper.argb2rgba(mColorAdapter.getData().get(position).getColor()));
    }

    private void onFillClick(int position) {
        if (!mFillAdapter.isEnable(position)) {
            return;
        }
        mFillAdapter.setSelected(position);
        int color = mFillAdapter.getData().get(position).getColor();
        // Colour 0 is the no-fill entry and is sent as 0 unconverted; every other entry is
        // converted from ARGB to RGBA first.
        dispatch(AnnotationProtocol.ANNOTATION_PROPERTY_CHANGE_FILL_COLOR, color == 0 ? 0 : UIHelper.argb2rgba(color));
    }

    /**
     * Events picked before onEvent sets a listener are dropped.
     */
    private void dispatch(int action, int data) {
        if (mListener != null) {
            mListener.onEvent(action, data);
        }
    }

    /**
     * An index of -1, as indexOf returns for an unknown width, clears every item in the row.
     */
    private static void selectItem(List<FrmComposeSettingItem> items, int index) {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setSelected(i == index);
        }
    }

    private void selectShape(int index) {
        for (int i = 0; i < mShapeItems.size(); i++) {
            mShapeItems.get(i).setSelected(i == index);
        }
    }

    /**
     * Read fresh on every call, so width and colour routing follow the tool that is active at the
     * moment of the click or update.
     */
    private int getShapeType() {
        return MainManager.getInstance().getAnnotationManager().getCurrentShapeType();
    }

    /**
     * Pen, highlighter, arrow pen and arrow each map to their own width property; every other
     * shape type uses LINE_WIDTH.
     */
    private int getWidthProperty() {
        switch (getShapeType()) {
            case AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_PATH:
                return AnnotationProtocol.ANNOTATION_PROPERTY_CHANGE_PATH_WIDTH;
            case AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_HIGHLIGHTER:
                return AnnotationProtocol.ANNOTATION_PROPERTY_CHANGE_HIGHLIGHTER_WIDTH;
            case AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_ARROWPATH:
                return AnnotationProtocol.ANNOTATION_PROPERTY_CHANGE_ARROWPATH_WIDTH;
            case AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_ARROW:
                return AnnotationProtocol.ANNOTATION_PROPERTY_CHANGE_ARROW_WIDTH;
            default:
                return AnnotationProtocol.ANNOTATION_PROPERTY_CHANGE_LINE_WIDTH;
        }
    }

    /**
     * Only the highlighter and the arrow have their own tables; pen and arrow pen fall back to
     * LINE_WIDTHS like the shapes, and updateSelected matches widths against the same table.
     */
    private int[] getWidths() {
        switch (getShapeType()) {
            case AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_HIGHLIGHTER:
                return HIGHLIGHTER_WIDTHS;
            case AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_ARROW:
                return ARROW_WIDTHS;
            default:
                return LINE_WIDTHS;
        }
    }

    /**
     * The arrow and the plain shapes share STROKE_COLOR, matching updateSelected, which reads
     * strokeColor for both.
     */
    private int getColorProperty() {
        switch (getShapeType()) {
            case AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_PATH:
                return AnnotationProtocol.ANNOTATION_PROPERTY_CHANGE_PATH_COLOR;
            case AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_HIGHLIGHTER:
                return AnnotationProtocol.ANNOTATION_PROPERTY_CHANGE_HIGHWRITER_COLOR;
            case AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_ARROWPATH:
                return AnnotationProtocol.ANNOTATION_PROPERTY_CHANGE_ARROWPATH_COLOR;
            default:
                return AnnotationProtocol.ANNOTATION_PROPERTY_CHANGE_STROKE_COLOR;
        }
    }

    /**
     * A null result leaves all marks as they were, since updateSelected returns early.
     */
    private AnnotationProtocol.AnnotationStatus getStatus() {
        return mNoteMode ? MainManager.getInstance().getSceneManager().getNoteManager().getAnnotationStatus()
                : MainManager.getInstance().getSceneManager().getCurrentAnnotationStatus();
    }

    /**
     * Marks the values of status: the active tool's width and colour, fill, eraser width and the
     * last shape. A value not offered here leaves nothing selected in its row.
     */
    private void updateSelected(AnnotationProtocol.AnnotationStatus status) {
        if (status == null) {
            return;
        }
        int width;
        long color;
        // These branches mirror getWidthProperty and getColorProperty, so the item marked is the
        // one a click on it would send.
        switch (getShapeType()) {
            case AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_PATH:
                width = status.pathWidth;
                color = status.pathColor;
                break;
            case AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_HIGHLIGHTER:
                width = status.highlighterWidth;
                color = status.highlighterColor;
                break;
            case AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_ARROWPATH:
                width = status.arrowpathWidth;
                color = status.arrowpathColor;
                break;
            case AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_ARROW:
                width = status.arrowWidth;
                color = status.strokeColor;
                break;
            default:
                width = status.lineWidth;
                color = status.strokeColor;
                break;
        }
        // E.g. a highlighter at width 20 marks the middle item; a width of 15 matches no entry and
        // clears the row.
        selectItem(mWidthItems, indexOf(getWidths(), width));
        selectItem(mEraserItems, indexOf(ERASER_WIDTHS, status.eraserWidth));
        // The adapters hold ARGB ints, compared as sign-extended longs.
        mColorAdapter.setSelectedColor(UIHelper.rgba2argb((int) color));
        // A fill of 0 means no fill and is passed as 0, the colour of the no-fill entry, without
        // conversion.
        mFillAdapter.setSelectedColor(status.fillColor == 0 ? 0 : UIHelper.rgba2argb((int) status.fillColor));
        // The last selected shape is mapped to a SHAPE_CHOOSE_* code and turned back into a row
        // index by subtracting the arrow code.
        int shape = FrmShapeChooserPopup.getSuitableShape(MainManager.getInstance().getAnnotationManager().getLastSelectedShape());
        selectShape(shape - FrmShapeChooserPopup.SHAPE_CHOOSE_ARROW_EVENT);
    }

    /**
     * Linear search returning the first match, or -1 when the value is absent.
     */
    private static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 1007 brings the scene's annotation status and 30003 the note's; the popup shows the values
     * of the status that belongs to its mode.
     */
    @Override
    public void handleReceive(int cmd, String response, Command command) {
        // Only the response for the current mode refreshes the marks, so a scene status cannot
        // overwrite the note marks or the other way round.
        if ((cmd == SceneProtocol.CMD_REQUEST_GET_DEVICE_STATUS && !mNoteMode) || (cmd == SceneProtocol.CMD_NOTE_REQUEST_GET_ANNOTATION_CONFIG && mNoteMode)) {
            updateSelected(getStatus());
        }
    }

    public void onEvent(OnEventListener listener) {
        mListener = listener;
    }

    /**
     * In note mode the popup reads the note's annotation status instead of the scene's.
     */
    public void convertNoteMode(boolean noteMode) {
        mNoteMode = noteMode;
    }

    /**
     * The fill colours can be picked only when the shape can be filled.
     */
    public FrmPainterSettingPopup fill(boolean fill) {
        // Visibility of the fill grid is handled separately by visibleShapeContent.
        mFillAdapter.setEnable(fill);
        return this;
    }

    /**
     * Above a bottom toolbar the popup rises from the bottom; otherwise it appears in place.
     */
    public FrmPainterSettingPopup isBottom(boolean bottom) {
        mDialog.animType(bottom ? BaseDialog.AnimInType.BOTTOM : BaseDialog.AnimInType.CENTER);
        return this;
    }

    /**
     * Closing reports EVENT_HIDDEN_POPUP to the listener.
     */
    public FrmPainterSettingPopup onDefaultDismiss() {
        mDialog.setOnDismissListener(dialog -> dispatch(EVENT_HIDDEN_POPUP, 0));
        return this;
    }

    /**
     * Replaces the default dismiss listener.
     */
    public void onDismiss(DialogInterface.OnDismissListener listener) {
        mDialog.setOnDismissListener(listener);
    }

    public FrmPainterSettingPopup gravity(int gravity) {
        mDialog.gravity(gravity);
        return this;
    }

    public FrmPainterSettingPopup offset(int x, int y) {
        // Only y goes through calShadowLayerY, as in the other annotation popups.
        mDialog.offset(x, UIHelper.calShadowLayerY(y));
        return this;
    }

    public void show() {
        // The marks are refreshed from the status first, so the dialog opens showing the current
        // values.
        updateSelected(getStatus());
        mDialog.show();
    }

    public void dismiss() {
        // Calling this while the popup is closed does nothing.
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    public boolean isVisible() {
        return mDialog.isShowing();
    }

    public int getWidth() {
        return WIDTH;
    }

    /**
     * The toolbar icon of the selected colour, 0 when none is selected.
     */
    public int getColorRes() {
        return mColorAdapter.getSelectedRes();
    }

    public void visibleShapeContent(boolean visible) {
        // Hides the shape row together with the fill grid, leaving the width row and stroke
        // palette shown.
        mLayoutShape.setVisibility(visible ? View.VISIBLE : View.GONE);
        mFillRecyclerView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void visibleLcContent(boolean visible) {
        mLayoutLc.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void visibleEraserContent(boolean visible) {
        mLayoutEraser.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Board 1 is the whiteboard and board 0 the blackboard: the colour that would not show on it
     * cannot be picked. Any other board allows every colour.
     */
    public void adaptBoardColor(int board) {
        // E.g. board 1 disables colour position 1 (white) and fill position 2; board 0 disables
        // black at position 0 and fill position 1.
        int disabled = board == 1 ? 1 : board == 0 ? 0 : -1;
        mColorAdapter.setDisable(disabled);
        // The fill palette is shifted by its "no fill" entry.
        mFillAdapter.setDisable(disabled < 0 ? -1 : disabled + 1);
    }

    public void recordAnnotationConfig() {
        // Records with the shape type that is active right now.
        recordAnnotationConfig(getShapeType());
    }

    /**
     * Keeps a copy of the annotation status in use and the tool's shape type, for
     * recoverAnnotation.
     */
    public void recordAnnotationConfig(int shapeType) {
        AnnotationProtocol.AnnotationStatus status = MainManager.getInstance().getAnnotationManager().getCurrentStatus();
        // The status is cloned so later engine changes do not alter the snapshot; a null status
        // records null.
        mRecordedStatus = status == null ? null : status.clone();
        mRecordedShapeType = shapeType;
    }

    /**
     * Gives the recorded status and shape back to the annotation engine. An engine that is not
     * initialised takes it when it is, so this also restores a tool after the preview surface was
     * rebuilt. Without a record nothing happens.
     */
    public void recoverAnnotation() {
        if (mRecordedStatus == null) {
            return;
        }
        // Cloned again so the stored snapshot survives repeated recoveries unchanged before its
        // shape type is overwritten with the recorded one.
        AnnotationProtocol.AnnotationStatus status = mRecordedStatus.clone();
        status.shapeType = mRecordedShapeType;
        MainManager.getInstance().getAnnotationManager().updateStatus(status);
    }
}
