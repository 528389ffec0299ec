/*
 * Binds ItemSession entries to toolbar rows in a BaseQuickAdapter and tracks which rows are
 * selected and enabled. Selection is held in mSelectedIndex plus three separate flags for the
 * color, whiteboard and more items, so those three can show as selected alongside the current
 * tool. setSelect and the quit*Focus methods change this state, and convert reads it on every
 * bind. Per-item enable flags live on ItemSession and are changed by the enable* methods, which
 * either update bound views through getViewByPosition or fall back to notifyItemChanged. Icons
 * come from ItemSession.resId, except that the color item uses the shared mResIds slot 6 and the
 * shape item follows the annotation manager's current status.
 */
package com.lanlefen.usbfusion.ux.MainView.Adapter;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.SizeUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lanlefen.usbfusion.CustomApplication;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.model.AnnotationProtocol;
import com.lanlefen.usbfusion.model.ItemSession;
import com.lanlefen.usbfusion.observer.Dispatcher;
import com.lanlefen.usbfusion.utils.ArrayUtils;
import com.lanlefen.usbfusion.utils.Logger;
import com.lanlefen.usbfusion.utils.UIHelper;

import java.util.ArrayList;
import java.util.List;

public class ToolbarItemAdapter extends BaseQuickAdapter<ItemSession, BaseViewHolder> {

    private static final String TAG = "ToolbarItemAdapter";
    /**
     * When true, convert skips the real icons and draws a 20dp blue rounded placeholder instead.
     */
    private static boolean DEBUG = false;

    /**
     * convert copies this into every row's layoutContent width, so rows bound before
     * setMaxItemWidth is called get the default width of 0.
     */
    private int maxItemWidth;
    /**
     * Id of the single selected tool, or -1 for none; it is compared with ItemSession.id and is
     * not an adapter position.
     */
    private int mSelectedIndex = -1;
    /**
     * These index fields hold ItemSession ids rather than positions; each method finds a position
     * by scanning getData() for the matching id.
     */
    private int mColorIndex = 1000;
    private int mWBIndex = 5;
    private int mTextIndex = 4;
    private int mLaserIndex = 0;
    private int mArrowIndex = 3;
    private int mMoreIndex = 11;
    /**
     * Color, whiteboard and more have their own flags so they can show as selected together with
     * whatever tool mSelectedIndex names.
     */
    private boolean mColorSelected = false;
    private boolean mWBSelected = false;
    /**
     * convertNoteMode sets this and cancelNoteMode clears it; while it is true, convert never
     * highlights the whiteboard item, even if mWBSelected is set.
     */
    private boolean mInNoteMode = false;
    private boolean mMoreSelected = false;

    /**
     * Labels are resolved once per adapter instance from the application context, in the same
     * order as the first thirteen drawables of mResIds.
     */
    public String[] mChStrings = {
            CustomApplication.getContext().getString(R.string.annotation_laserpointer),
            CustomApplication.getContext().getString(R.string.annotation_path),
            CustomApplication.getContext().getString(R.string.annotation_highlighter),
            CustomApplication.getContext().getString(R.string.annotation_shape),
            CustomApplication.getContext().getString(R.string.annotation_text),
            CustomApplication.getContext().getString(R.string.strWhiteBoard),
            CustomApplication.getContext().getString(R.string.annotation_color),
            CustomApplication.getContext().getString(R.string.annotation_erase),
            CustomApplication.getContext().getString(R.string.annotation_undo),
            CustomApplication.getContext().getString(R.string.annotation_redo),
            CustomApplication.getContext().getString(R.string.annotation_clean),
            CustomApplication.getContext().getString(R.string.annotation_clean),
            CustomApplication.getContext().getString(R.string.add_scene_custom),
    };

    /**
     * Static, so every adapter instance shares it; setColor overwrites slot 6, setShape overwrites
     * slot 3, and convert reads slot 6 for the color item's icon.
     */
    public static int[] mResIds = {
            R.drawable.selector_btn_laser_pen,
            R.drawable.selector_btn_pen,
            R.drawable.selector_btn_fluorescent_pen,
            R.drawable.selector_btn_rectangle,
            R.drawable.selector_btn_text,
            R.drawable.selector_btn_whiteboard,
            R.drawable.selector_btn_color_red,
            R.drawable.selector_btn_eraser,
            R.drawable.selector_btn_undo,
            R.drawable.selector_btn_redo,
            R.drawable.selector_btn_clear,
            R.drawable.selector_btn_clear,
            R.drawable.selector_btn_annotation_more,
            R.drawable.selector_btn_arrow_pen,
            R.drawable.selector_btn_flashlight,
    };

    public ToolbarItemAdapter(int layoutResId, List<ItemSession> data) {
        super(layoutResId, data);
    }

    /**
     * Color, whiteboard and more only raise their own flag and leave mSelectedIndex unchanged; any
     * other id becomes the current tool. For example, with mSelectedIndex 3, setSelect(1) first
     * calls setShape(20001), which puts the rectangle drawable back in mResIds slot 3, and then
     * stores 1. The whole list is then rebound so that convert redraws every highlight.
     */
    public void setSelect(int id) {
        Logger.d(TAG, "customized_tool_debug",
                "setSelect " + id);
        if (id == mColorIndex) {
            mColorSelected = true;
        } else if (id == mWBIndex) {
            mWBSelected = true;
        } else if (id == mMoreIndex) {
            mMoreSelected = true;
        } else {
            if (mSelectedIndex == 3) {
                setShape(20001);
            }
            mSelectedIndex = id;
        }
        notifyDataSetChanged();
    }

    /**
     * The flag is cleared before any view is touched. That way, if a view lookup fails and
     * notifyItemChanged is used instead, convert rebinds the row as unselected.
     */
    public void quitColorFocus() {
        mColorSelected = false;
        int index = -1;
        for (ItemSession ite : getData()) {
            if (ite.id == mColorIndex) {
                index = getData().indexOf(ite);
                break;
            }
        }
        // The bound row is updated directly when its view is found; a null view falls back to
        // notifyItemChanged, which lets convert apply the cleared flag.
        RelativeLayout layout = (RelativeLayout) getViewByPosition(index, R.id.layoutContent);
        if (layout != null) {
            layout.setSelected(false);
        } else {
            notifyItemChanged(index);
        }
        TextView titleText = (TextView) getViewByPosition(index, R.id.tvItem);
        if (titleText != null) {
            titleText.setTextColor(ContextCompat.getColorStateList(mContext,
                    R.color.selector_white_press));
        } else {
            notifyItemChanged(index);
        }
    }
    public boolean isColorSelected() {
        return mColorSelected;
    }

    public boolean isWBSelected() {
        return mWBSelected;
    }

    public boolean isMoreSelected() {
        return mMoreSelected;
    }

    /**
     * Same steps as quitColorFocus, applied to the item whose id equals mMoreIndex.
     */
    public void quitMoreFocus() {
        mMoreSelected = false;
        int index = -1;
        for (ItemSession ite : getData()) {
            if (ite.id == mMoreIndex) {
                index = getData().indexOf(ite);
                break;
            }
        }
        RelativeLayout layout = (RelativeLayout) getViewByPosition(index, R.id.layoutContent);
        if (layout != null) {
            layout.setSelected(false);
        } else {
            notifyItemChanged(index);
        }
        TextView titleText = (TextView) getViewByPosition(index, R.id.tvItem);
        if (titleText != null) {
            titleText.setTextColor(ContextCompat.getColorStateList(mContext,
                    R.color.selector_white_press));
        } else {
            notifyItemChanged(index);
        }
    }

    /**
     * Same steps as quitColorFocus, applied to the item whose id equals mWBIndex.
     */
    public void quitWBFoucs() {
        mWBSelected = false;
        int index = -1;
        for (ItemSession ite : getData()) {
            if (ite.id == mWBIndex) {
                index = getData().indexOf(ite);
                break;
            }
        }
        RelativeLayout layout = (RelativeLayout) getViewByPosition(index, R.id.layoutContent);
        if (layout != null) {
            layout.setSelected(false);
        } else {
            notifyItemChanged(index);
        }
        TextView titleText = (TextView) getViewByPosition(index, R.id.tvItem);
        if (titleText != null) {
            titleText.setTextColor(ContextCompat.getColorStateList(mContext,
                    R.color.selector_white_press));
        } else {
            notifyItemChanged(index);
        }
    }

    public int getCurSelectedIndex() {
        return mSelectedIndex;
    }

    /**
     * 屏幕坐标系
     * 根据工具条子项ID获取子项屏幕映射Rect
     */
    public Rect getItemViewRect(int id) {
        // The scan does not stop at a match, so when ids are duplicated the last position wins. If
        // no item has the id, or its row view is not found, the returned Rect keeps all four
        // coordinates at 0.
        int index = -1;
        for (ItemSession ite : getData()) {
            if (ite.id == id) {
                index = getData().indexOf(ite);
            }
        }
        Rect rect = new Rect();
        View viewByPosition = getViewByPosition(index, R.id.layoutRoot);
        if (viewByPosition != null) {
            viewByPosition.getGlobalVisibleRect(rect);
        }
        return rect;
    }

    public void setMaxItemWidth(int maxItemWidth) {
        this.maxItemWidth = maxItemWidth;
    }

    /**
     * Rebuilds each row entirely from the item and the adapter state, because rows are recycled.
     * Width, icon, color line, label, highlight, enabled state and popup marker are all set on
     * every pass.
     */
    @Override
    protected void convert(BaseViewHolder helper, ItemSession se) {
        RelativeLayout layoutContent = helper.getView(R.id.layoutContent);
        ViewGroup.LayoutParams layoutParams = layoutContent.getLayoutParams();
        layoutParams.width = maxItemWidth;

        ImageView icon = helper.getView(R.id.ivItem);
        if (DEBUG) {
            icon.setBackgroundResource(R.drawable.bg_round_8_blue);
            icon.getLayoutParams().width = SizeUtils.dp2px(20);
            icon.getLayoutParams().height = SizeUtils.dp2px(20);
        } else {
            // The color item ignores its own resId and shows mResIds slot 6, which setColor
            // replaces with the last chosen color drawable.
            if (se.id == mColorIndex) {
                icon.setImageResource(mResIds[6]);
            } else {
                icon.setImageResource(se.resId);
            }
        }
        View colorLine = helper.getView(R.id.color_line);
        setShapeLine(se.id, icon, colorLine);

        // The item with id 3 shows the name of the last selected shape from getShapeName instead
        // of its stored name.
        if (se.id == 3) {
            helper.setText(R.id.tvItem, getShapeName());
        } else {
            helper.setText(R.id.tvItem, se.name);
        }
        TextView titleText = (TextView) helper.getView(R.id.tvItem);
        titleText.setTextColor(ContextCompat.getColorStateList(mContext, R.color.selector_white_press));
        ImageView ivPopup = (ImageView) helper.getView(R.id.mIvPopup);
        // A row is highlighted when it is the current tool, or when it is one of the flag-tracked
        // items and its flag is set; the whiteboard case is skipped in note mode.
        if (se.id == mSelectedIndex || (se.id == mMoreIndex && mMoreSelected) ||
                (se.id == mColorIndex && mColorSelected) || (!mInNoteMode && se.id == mWBIndex && mWBSelected)) {
            helper.getView(R.id.layoutContent).setSelected(true);
            titleText.setSelected(true);
            titleText.setTextColor(ContextCompat.getColorStateList(mContext, R.color.selector_blue4_press));
        } else {
            helper.getView(R.id.layoutContent).setSelected(false);
            titleText.setSelected(false);
            titleText.setTextColor(ContextCompat.getColorStateList(mContext, R.color.selector_white_press));
        }

        Logger.d(TAG, "add_convert item.id=" + se.id + " item.enable=" + se.enable+" mSelectedIndex:"+mSelectedIndex+" mLaserIndex:"+mLaserIndex);
        // While the current tool is the text or laser item, the color row is forced to unselected
        // and disabled regardless of its own enable flag. For example, with mSelectedIndex 4, a
        // color item whose enable is true is still drawn disabled.
        if ((mSelectedIndex == mTextIndex ||mSelectedIndex == mLaserIndex)
                && se.id == mColorIndex) {
            helper.getView(R.id.layoutContent).setSelected(false);
            helper.getView(R.id.layoutContent).setEnabled(false);
            icon.setEnabled(false);
            titleText.setEnabled(false);
            ivPopup.setEnabled(false);
        } else {
            // Otherwise the row follows ItemSession.enable, which the enable* methods set.
            if (!se.enable) {
                helper.getView(R.id.layoutContent).setEnabled(false);
                icon.setEnabled(false);
                titleText.setEnabled(false);
                ivPopup.setEnabled(false);
            } else {
                helper.getView(R.id.layoutContent).setEnabled(true);
                icon.setEnabled(true);
                titleText.setEnabled(true);
                ivPopup.setEnabled(true);
            }
        }

        // items that open a popup
        if (se.id == 3 || se.id == 1000 || se.id == 1
        || se.id == 2 || se.id == 6 || se.id == 14 ||
                se.id == 12) {
            helper.setVisible(R.id.mIvPopup, true);
        } else {
            helper.getView(R.id.mIvPopup).setVisibility(View.GONE);
        }
        // The background is reset to transparent on each bind, and taps on layoutRoot are reported
        // through the adapter's child click listener.
        helper.setBackgroundColor(R.id.layoutContent,
                ContextCompat.getColor(getRecyclerView().getContext(), R.color.transparent));
        helper.addOnClickListener(R.id.layoutRoot);
    }

    /**
     * Tints the line under the icon with the pen color that matches the item id, converting the
     * status's RGBA value to Android ARGB with UIHelper.rgba2argb. With no current status it
     * returns without touching colorLine or icon, so both keep whatever the recycled row last
     * showed.
     */
    private void setShapeLine(int id, ImageView icon, View colorLine) {
        AnnotationProtocol.AnnotationStatus status = MainManager.getInstance().getAnnotationManager().getCurrentStatus();
        if (status == null) {
            return;
        }
        switch (id) {
            case 1:     //画笔
            {
                colorLine.setBackgroundColor(UIHelper.rgba2argb((int)status.pathColor));
            }
            break;
            case 2:
            {
                colorLine.setBackgroundColor(UIHelper.rgba2argb((int)status.highlighterColor));
            }
            break;
            case 3:     //线条
            {

                colorLine.setBackgroundColor(UIHelper.rgba2argb((int)status.strokeColor));
                // The shape icon follows lastSelectedShape: 1 gives the rectangle, 2 the circle, 4
                // the arrow, and any other value the line. These cases match the labels chosen in
                // getShapeName.
                switch (status.lastSelectedShape) {
                    case 1:
                        icon.setImageResource(R.drawable.selector_annotation_rect);
                        break;
                    case 2:
                        icon.setImageResource(R.drawable.selector_annotation_circle);
                        break;
                    case 4:
                        icon.setImageResource(R.drawable.selector_annotation_arrow);
                        break;
                    default:
                        icon.setImageResource(R.drawable.selector_annotation_line);
                }
                // The icon's own selected state is set only for the shape item, and only when that
                // item is the current tool.
                icon.setSelected(3 == mSelectedIndex);
            }
            break;

            case 12:
            {
                colorLine.setBackgroundColor(UIHelper.rgba2argb((int)status.arrowpathColor));
            }
            break;

            // Items without a pen color get a transparent line.
            default:
                colorLine.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Reads the enabled state that convert or enableUndo/enableRedo last set on the row's
     * layoutContent. If the passed view has no such child, findViewById returns null and this call
     * throws.
     */
    public boolean isItemEnable(View view) {
        RelativeLayout layoutContent = view.findViewById(R.id.layoutContent);
        return layoutContent.isEnabled();
    }

    /**
     * The argument is a drawable id, not an item id. The static slot 6 is updated only when the
     * color row's icon view is found, so otherwise later binds keep showing the previous color
     * drawable.
     */
    public void setColor(int id) {
        int index = -1;
        for (ItemSession ite : getData()) {
            if (ite.id == mColorIndex) {
                index = getData().indexOf(ite);
                break;
            }
        }
        ImageView ivItem = (ImageView) getViewByPosition(index, R.id.ivItem);
        if (ivItem != null) {
            ivItem.setImageResource(id);
            mResIds[6] = id;
        }
    }

    /**
     * When ArrayUtils.isEmpty reports the input empty, a fresh ArrayList is stored. Otherwise the
     * caller's list is kept by reference, so the clear and addAll in convertNoteMode and
     * cancelNoteMode change that same list.
     */
    @Override
    public void setNewData(@Nullable List<ItemSession> data) {
        mData = (ArrayUtils.isEmpty(data) ? new ArrayList<ItemSession>() : data);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    /**
     * Switches to note mode and replaces the list contents in place with the given items. The
     * items are copied in, so the list passed here is not kept. After the rebind, message 1 is
     * sent through the Dispatcher singleton with a null payload.
     */
    public void convertNoteMode(List<ItemSession> wbItems) {
        mInNoteMode = true;
        if (ArrayUtils.isEmpty(wbItems)) {
            wbItems = new ArrayList<>();
        }
        for (ItemSession itemSession : wbItems) {
            Logger.d("customize_tool_bar", TAG, "convertNoteMode se id:" + itemSession.id);
            Logger.d("customize_tool_bar", TAG, "convertNoteMode se name:" + itemSession.name);
            Logger.d("customize_tool_bar", TAG, "convertNoteMode se resId:" + itemSession.resId);
        }
        mData.clear();
        mData.addAll(wbItems);
        notifyDataSetChanged();
        Dispatcher.getInstance().send(1, null);
    }

    /**
     * Mirror of convertNoteMode: it clears mInNoteMode so the whiteboard highlight can show again,
     * swaps in the given items and sends the same Dispatcher message.
     */
    public void cancelNoteMode(List<ItemSession> wbItems) {
        mInNoteMode = false;
        if (ArrayUtils.isEmpty(wbItems)) {
            wbItems = new ArrayList<>();
        }
        for (ItemSession itemSession : wbItems) {
            Logger.d("customize_tool_bar", TAG, "cancelNoteMode se id:" + itemSession.id);
            Logger.d("customize_tool_bar", TAG, "cancelNoteMode se name:" + itemSession.name);
            Logger.d("customize_tool_bar", TAG, "cancelNoteMode se resId:" + itemSession.resId);
        }
        mData.clear();
        mData.addAll(wbItems);
        notifyDataSetChanged();
        Dispatcher.getInstance().send(1, null);
    }

    /**
     * Linear scan that returns true at the first item whose id equals flag.
     */
    private boolean contains(int flag) {
        boolean contain = false;
        for (ItemSession se : getData()) {
            if (se.id == flag) {
                contain = true;
                break;
            }
        }
        return contain;
    }

    /**
     * Falls back to the generic shape label when the annotation manager has no current status;
     * otherwise it maps lastSelectedShape using the same cases as setShapeLine.
     */
    private String getShapeName() {
        String result = CustomApplication.getContext().getString(R.string.annotation_shape);
        AnnotationProtocol.AnnotationStatus status = MainManager.getInstance().getAnnotationManager().getCurrentStatus();
        if (status == null) {
            return result;
        }
        switch (status.lastSelectedShape) {
            case 1:
                result = CustomApplication.getContext().getString(R.string.annotation_rect);
                break;
            case 2:
                result = CustomApplication.getContext().getString(R.string.annotation_circle);
                break;
            case 4:
                result = CustomApplication.getContext().getString(R.string.annotation_arrow);
                break;
            default:
                result = CustomApplication.getContext().getString(R.string.annotation_line);
        }
        return result;
    }

    /**
     * Rewrites the shared mResIds slot 3 for the four handled codes and leaves it alone for any
     * other value. It then refreshes adapter position 3 in every case; that is a list position,
     * not necessarily the item with id 3.
     */
    public void setShape(int id) {
        switch (id) {
            case 20003:
                mResIds[3] = R.drawable.selector_btn_straight_line;
                break;
            case 20002:
                mResIds[3] = R.drawable.selector_btn_circle;
                break;
            case 20001:
                mResIds[3] = R.drawable.selector_btn_rectangle;
                break;
            case 20000:
                mResIds[3] = R.drawable.selector_btn_arrows;
                break;
        }
        notifyItemChanged(3);
    }

    /**
     * Sets enable on every item with id 10 or 14 and notifies each one as it is found; the last
     * matched position is then notified a second time.
     */
    public void enableBackground(boolean enable) {
        Logger.d(TAG, "add_convert enableBackground enable " + enable);
        int index = -1;
        for (ItemSession ite : getData()) {
            if (ite.id == 10 || ite.id == 14) {
                index = getData().indexOf(ite);
                ite.enable = enable;
                Logger.d(TAG, "add_convert session id:" + ite.id + " session.enable:" + ite.enable);
                notifyItemChanged(index);
            }
        }
        if (index != -1) {
            notifyItemChanged(index);
        }
    }

    /**
     * Updates ids 10 and 14 the same way as enableBackground, but only the position of the last
     * match is passed to notifyItemChanged.
     */
    public void enableSave(boolean enable) {
        int index = -1;
        for (ItemSession ite : getData()) {
            if (ite.id == 10 || ite.id == 14) {
                index = getData().indexOf(ite);
                ite.enable = enable;
            }
        }
        if (index != -1) {
            notifyItemChanged(index);
        }
    }

    /**
     * Records the flag on the item with id 7, then sets enabled directly on its three bound views
     * to avoid a rebind. If any of those views is not found, notifyItemChanged is used so that
     * convert applies ItemSession.enable instead.
     */
    public void enableUndo(boolean enable) {
        int index = -1;
        for (ItemSession ite : getData()) {
            if (ite.id == 7) {
                index = getData().indexOf(ite);
                ite.enable = enable;
            }
        }
        if (index != -1) {
            boolean refreshStatus = true;
            if (getViewByPosition(index, R.id.layoutContent) != null) {
                getViewByPosition(index, R.id.layoutContent).setEnabled(enable);
            } else {
                refreshStatus = false;
            }
            if (getViewByPosition(index, R.id.ivItem) != null) {
                getViewByPosition(index, R.id.ivItem).setEnabled(enable);
            } else {
                refreshStatus = false;
            }
            if (getViewByPosition(index, R.id.tvItem) != null) {
                getViewByPosition(index, R.id.tvItem).setEnabled(enable);
            } else {
                refreshStatus = false;
            }
            if (!refreshStatus) {
                notifyItemChanged(index);
            }
        }
    }

    /**
     * Same steps as enableUndo, applied to the item with id 8.
     */
    public void enableRedo(boolean enable) {
        int index = -1;
        for (ItemSession ite : getData()) {
            if (ite.id == 8) {
                index = getData().indexOf(ite);
                ite.enable = enable;
            }
        }
        if (index != -1) {
            boolean refreshStatus = true;
            if (getViewByPosition(index, R.id.layoutContent) != null) {
                getViewByPosition(index, R.id.layoutContent).setEnabled(enable);
            } else {
                refreshStatus = false;
            }
            if (getViewByPosition(index, R.id.ivItem) != null) {
                getViewByPosition(index, R.id.ivItem).setEnabled(enable);
            } else {
                refreshStatus = false;
            }
            if (getViewByPosition(index, R.id.tvItem) != null) {
                getViewByPosition(index, R.id.tvItem).setEnabled(enable);
            } else {
                refreshStatus = false;
            }
            if (!refreshStatus) {
                notifyItemChanged(index);
            }
        }
    }
}
