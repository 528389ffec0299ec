/*
 * Binds a list of integer items into selectable rows through BaseQuickAdapter, where each integer
 * picks the row's background drawable and its label, and is also compared with a stored selected
 * index. setSelected stores that index and redraws every row, so the row whose item equals it
 * shows its selected state. Clicks on the row's content layout are reported through the adapter's
 * child-click listener.
 */
package com.lanlefen.usbfusion.ux.MainView.Adapter;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.SizeUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lanlefen.usbfusion.R;

import java.util.List;

public class TypeRecycleAdapter extends BaseQuickAdapter<Integer, BaseViewHolder> {

    private static boolean DEBUG = false;

    private String[] strings = new String[]{};

    private int[] resIds = new int[]{R.drawable.selector_btn_preset,R.drawable.selector_btn_onsite,
                                    R.drawable.selector_btn_combianation,R.drawable.selector_btn_note};

    /**
     * -1 matches no item, so no row starts out selected.
     */
    private int mSelectedIndex = -1;

    public TypeRecycleAdapter(int layoutResId, List<Integer> data) {
        super(layoutResId, data);
    }


    public void setSelected(int index){
        mSelectedIndex = index;
        // A full refresh also rebinds the previously selected row, so it is cleared.
        notifyDataSetChanged();
    }

    public int getCurSelected() {
        return mSelectedIndex;
    }

    @Override
    protected void convert(BaseViewHolder helper, Integer item) {

        RelativeLayout content = helper.getView(R.id.layoutContent);
        ImageView imageView = helper.getView(R.id.ivItem);

        if (DEBUG){
            //for test layout
            imageView.setBackgroundResource(R.drawable.bg_round_8_blue);

            imageView.getLayoutParams().width = SizeUtils.dp2px(40f);
            imageView.getLayoutParams().height = SizeUtils.dp2px(40f);
        }

        // The item value indexes resIds, so only items 0 to 3 have a drawable.
        imageView.setBackgroundResource(resIds[item]);

        // The selection is compared with the item value, not with its adapter position.
        if (item.intValue() == mSelectedIndex) {
            content.setSelected(true);
        } else {
            content.setSelected(false);
        }

        TextView textView = helper.getView(R.id.tvItem);
        textView.setTextColor(ContextCompat.getColorStateList(mContext, R.color.selector_gray2_white));

        content.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) content.getLayoutParams();
        lp.height = SizeUtils.dp2px(48f);

        // Item 0 gets a 40dp top margin and the others get 10dp; item 4 gets a 10dp bottom margin
        // and the others get 40dp, so item 1 gets 10dp above and 40dp below.
        lp.topMargin = SizeUtils.dp2px(item.intValue() == 0 ? 40f : 10f);
        lp.bottomMargin = SizeUtils.dp2px(item.intValue() == 4 ? 10f : 40f);

        helper.setText(R.id.tvItem, strings[item]);

        // Clicks on layoutContent go to the adapter's item-child click listener.
        helper.addOnClickListener(R.id.layoutContent);
    }
}
