/*
 * Shows a scrollable single-column list of page numbers inside a BaseDialog that has no dim and
 * closes on an outside touch. setData fills the list with the numbers 1 to count, highlights the
 * current page and scrolls to it. A tap on a row's content reports that row's 0-based position
 * through Callback, and the dialog stays open.
 */
package com.lanlefen.usbfusion.ux.MainView.Component;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.SizeUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.ux.Utils.BaseDialog;

import java.util.ArrayList;
import java.util.List;

public class FrmSourceBarPageDialog extends FrameHelper.AbsFrame {

    private BottomArrow mArrow;
    private BaseDialog mDialog;
    private RecyclerView mRecyclerView;
    private SimpleAdapter mAdapter;
    private Callback mCallback;

    public FrmSourceBarPageDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected void setupStrings() {

    }

    @Override
    public void setupViewGroup() {
        mView = (ViewGroup) mFlater.inflate(R.layout.source_bar_page_jump, null);
    }

    /**
     * The dialog, the adapter and the click wiring are created here, so setData, gravity, offset
     * and show must come after it.
     */
    @Override
    protected void setupUiHandlers() {
        mDialog = new BaseDialog(mActivity);
        mDialog.canceledOnTouchOutside(true).gravity(Gravity.CENTER)
                .contentView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .dimAmount(0.0f)
                .setDispatchBack(true);

        mArrow = (BottomArrow) findView(R.id.arrow);
        mArrow.setColor(Color.WHITE);

        mRecyclerView = (RecyclerView) findView(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);
        // A GridLayoutManager with a span count of 1 gives a plain vertical list.
        mRecyclerView.setLayoutManager(new GridLayoutManager(mActivity, 1, GridLayoutManager.VERTICAL, false));
        mAdapter = new SimpleAdapter(R.layout.item_page_info, null);
        mRecyclerView.setAdapter(mAdapter);
        // The click comes from the child view registered in convert, not from the whole row. The
        // position is 0-based while the labels start at 1, so tapping the row labelled 4 reports
        // 3.
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                if (mCallback != null) {
                    mCallback.onItemClick(position);
                }
            }
        });
    }

    @Override
    protected void setupUiEvents() {

    }

    public FrmSourceBarPageDialog gravity(int anchor) {
        mDialog.gravity(anchor);
        return this;
    }

    public FrmSourceBarPageDialog offset(int x, int y) {
        mDialog.offset(x, y);
        return this;
    }

    /**
     * index is a 1-based page number, compared with the item values for highlighting and reduced
     * by 1 to get the scroll position. For example, setData(3, 10) builds the list 1 to 10,
     * colours "3" with the selected colour and scrolls to position 2.
     */
    public FrmSourceBarPageDialog setData(int index, int count) {
        List<Integer> datas = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            datas.add(i);
        }
        mAdapter.setNewData(datas);
        // The selection is set after setNewData replaces the list; it affects rows as they are
        // bound.
        mAdapter.setSelected(index);
        mRecyclerView.scrollToPosition(index - 1);
        return this;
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

    public void onDismiss(DialogInterface.OnDismissListener listener) {
        mDialog.setOnDismissListener(listener);
    }

    /**
     * The selected page is compared with each item's value, not with its position, so only the row
     * whose label equals mSelected gets the selected colour.
     */
    private class SimpleAdapter extends BaseQuickAdapter<Integer, BaseViewHolder> {

        private int mSelected;

        public SimpleAdapter(int layoutResId, @Nullable List<Integer> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, Integer item) {
            helper.setText(R.id.tvItem, String.valueOf(item));
            helper.setTextColor(R.id.tvItem, ContextCompat.getColor(mActivity, item == mSelected ? R.color.blue4 : R.color.black7));
            // Registers layoutContent for child clicks; without this, the listener set up in
            // setupUiHandlers would never fire.
            helper.addOnClickListener(R.id.layoutContent);
        }


        public void setSelected(int selected) {
            mSelected = selected;
        }
    }

    /**
     * Returns a fixed 110dp converted to pixels, which does not depend on the content.
     */
    public float getWidth() {
        return SizeUtils.dp2px(110);
    }


    public interface Callback {
        void onItemClick(int index);
    }

}
