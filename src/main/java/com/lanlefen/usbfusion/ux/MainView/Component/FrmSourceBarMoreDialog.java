/*
 * Shows a small popup menu of five actions inside a BaseDialog that has no dim and closes on an
 * outside touch. One row is built for each entry of the label and icon arrays, and its index is
 * stored as the view tag. A click reads the tag back, reports it with the current mType through
 * Callback, and closes the dialog. convertType switches mType, which chooses between two
 * label/icon sets that differ only in their fourth and fifth entries.
 */
package com.lanlefen.usbfusion.ux.MainView.Component;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.SizeUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.ux.Utils.BaseDialog;

import java.util.ArrayList;
import java.util.List;

public class FrmSourceBarMoreDialog extends FrameHelper.AbsFrame implements View.OnClickListener {

    private LinearLayout mLayoutContainer;
    private BottomArrow mArrow;
    private BaseDialog mDialog;
    private List<ItemAddSource> mItems;
    private Callback mCallback;
    /**
     * Starts at 0, so the rows are first built with the set used for any type other than 13.
     */
    private int mType;

    public FrmSourceBarMoreDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected void setupStrings() {

    }

    @Override
    public void setupViewGroup() {
        mView = (ViewGroup) mFlater.inflate(R.layout.source_bar_more_dialog, null);
    }

    /**
     * The dialog and the rows are created here, so gravity, offset, show and convertType only work
     * after this has run.
     */
    @Override
    protected void setupUiHandlers() {
        mLayoutContainer = (LinearLayout) findView(R.id.layoutContainer);
        mArrow = (BottomArrow) findView(R.id.arrow);
        mArrow.setColor(Color.WHITE);

        mDialog = new BaseDialog(mActivity);
        mDialog.canceledOnTouchOutside(true).gravity(Gravity.CENTER)
                .contentView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .dimAmount(0.0f)
                .setDispatchBack(true);
        mItems = new ArrayList<>();
        // The fixed count of 5 must match the length of both arrays returned by getStrings and
        // getResIds, or indexing them fails.
        int count = 5;
        for (int i = 0; i < count; i++) {
            ItemAddSource item = new ItemAddSource(mActivity);
            // The first row has no divider and gets a 10dp top margin; every other row has a
            // divider and no extra margin. Each row is 45dp tall.
            item.status(getStrings()[i]).icon(getResIds()[i]).tag(i).divider(i != 0).onClick(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SizeUtils.dp2px(45));
            params.gravity = Gravity.CENTER_VERTICAL;
            params.topMargin = i == 0 ? SizeUtils.dp2px(10) : 0;
            mLayoutContainer.addView(item.getViewGroup(), params);
            mItems.add(item);
        }
    }

    /**
     * Type 13 returns the alternate labels; any other value returns the default set. Entries line
     * up by index with getResIds.
     */
    public String[] getStrings() {
        return mType != 13 ? new String[]{"缩小", "放大", "重置", "Go to...", "远程输入"} : new String[]{"缩小", "放大", "重置", "页宽显示", "全页显示"};
    }

    public int[] getResIds() {
        return mType != 13 ? new int[]{R.drawable.source_bar_narrow, R.drawable.source_bar_enlarge, R.drawable.source_bar_reset, R.drawable.source_bar_goto, R.drawable.source_bar_remote_input}
                : new int[]{R.drawable.source_bar_narrow, R.drawable.source_bar_enlarge, R.drawable.source_bar_reset, R.drawable.source_bar_fit_x, R.drawable.source_bar_fit_y};
    }

    @Override
    protected void setupUiEvents() {

    }

    /**
     * The tag set when the row was built is its 0-based index, so tapping the third row reports 2.
     * The dialog closes even when no callback is set.
     */
    @Override
    public void onClick(View v) {
        if (mCallback != null) {
            int index = (int) v.getTag();
            mCallback.onItemClick(index, mType);
        }
        dismiss();
    }

    public FrmSourceBarMoreDialog gravity(int anchor) {
        mDialog.gravity(anchor);
        return this;
    }

    public FrmSourceBarMoreDialog offset(int x, int y) {
        mDialog.offset(x, y);
        return this;
    }


    /**
     * Relabels the existing rows in place instead of rebuilding them. Each row's position in
     * mItems picks the matching string and icon, so calling convertType(13) changes only the
     * fourth and fifth rows.
     */
    public void convertType(int type) {
        mType = type;
        String[] strings = getStrings();
        int[] ids = getResIds();
        for (ItemAddSource item : mItems) {
            int pos = mItems.indexOf(item);
            item.status(strings[pos]).icon(ids[pos]);
        }
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * One row of the menu: an icon, a label and an optional divider. Its setters return the row so
     * they can be chained.
     */
    private class ItemAddSource extends FrameHelper.AbsFrame {

        private TextView mTvItem;
        private ImageView mIvItem;
        private View divider;

        public ItemAddSource(Activity activity) {
            super(activity);
        }

        @Override
        protected void setupStrings() {

        }

        @Override
        public void setupViewGroup() {
            mView = (ViewGroup) mFlater.inflate(R.layout.item_scene_edit_add_source, null);
        }

        @Override
        protected void setupUiHandlers() {
            mTvItem = (TextView) findView(R.id.tvItem);
            mIvItem = (ImageView) findView(R.id.ivItem);
            divider = findView(R.id.divider);
        }

        @Override
        protected void setupUiEvents() {

        }

        public ItemAddSource status(String status) {
            mTvItem.setText(status);
            return this;
        }

        public ItemAddSource icon(int res) {
            mIvItem.setImageResource(res);
            return this;
        }

        public ItemAddSource tag(int tag) {
            mView.setTag(tag);
            return this;
        }

        public ItemAddSource divider(boolean visible) {
            divider.setVisibility(visible ? View.VISIBLE : View.GONE);
            return this;
        }

        public ItemAddSource onClick(View.OnClickListener listener) {
            mView.setOnClickListener(listener);
            return this;
        }
    }


    /**
     * Reads a dimension resource, so the result is in pixels for the current screen density.
     */
    public float getWidth() {
        return mResource.getDimension(R.dimen.edit_add_source_dialog_width);
    }


    public interface Callback {
        /**
         * The first argument receives the clicked row index and the second the mType in effect
         * when the row was clicked.
         */
        void onItemClick(int type, int mediaType);
    }

}
