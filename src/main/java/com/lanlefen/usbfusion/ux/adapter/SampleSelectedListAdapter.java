/*
 * Shows a list of icon-and-label rows and marks exactly one as chosen, using BaseQuickAdapter to
 * bind the rows. setSelected stores the chosen index, and convert shows the check image only on
 * the row at that index. Taps on a row's content area go to the adapter's child-click listener.
 */
package com.lanlefen.usbfusion.ux.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lanlefen.usbfusion.R;

import java.util.List;

public class SampleSelectedListAdapter extends BaseQuickAdapter<SampleSelectedListAdapter.SampleItemData, BaseViewHolder> {
    /**
     * Index of the marked row. It starts at 0, so the first row is marked until setSelected is
     * called.
     */
    private int mPosition;

    public SampleSelectedListAdapter(List<SampleItemData> data) {
        super(R.layout.list_item_icon_text_checkbox, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, SampleItemData item) {
        if (item == null) return;
        // Finds the row by list lookup, and the first matching entry gives the index compared with
        // mPosition.
        int position = getData().indexOf(item);
        ImageView ivChoice = helper.getView(R.id.iv_choice);
        if (mPosition == position) {
            ivChoice.setVisibility(View.VISIBLE);
        } else {
            ivChoice.setVisibility(View.GONE);
        }

        TextView tvStartTime = helper.getView(R.id.tv_label);
        tvStartTime.setText(item.label);

        ImageView ivIcon = helper.getView(R.id.iv_item);
        ivIcon.setBackgroundResource(item.ivResId);

        // Sends taps on layoutContent to BaseQuickAdapter's item-child click listener.
        helper.addOnClickListener(R.id.layoutContent);
    }

    /**
     * Only stores the index. Rows change only when they are bound again, for example after a
     * notify call on the adapter.
     */
    public void setSelected(int position) {
        mPosition = position;
    }

    public static class SampleItemData {
        public int id;
        public int ivResId;
        public String label;
        public boolean isSelected;

        public SampleItemData(int id, int ivResId, String label) {
            this.id = id;
            this.label = label;
            this.ivResId = ivResId;
        }
    }
}
