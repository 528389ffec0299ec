/*
 * Feeds a RecyclerView a fixed row of four remote-control icons and turns taps on them into
 * numeric action codes. Each bind sets the icon for its position and a click handler. The handler
 * maps the position through MATCH_HID_ACTION_TYPE and passes the code with the tapped view to the
 * listener set through setMOnItemClickListener.
 */
package com.lanlefen.usbfusion.ux.adapter;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmHeaderToolItem;

import java.util.ArrayList;
import java.util.List;

public class RemoteControlListAdapter extends RecyclerView.Adapter<RemoteControlListAdapter.ControlItemHolder> {

    /**
     * Icon order defines the positions that MATCH_HID_ACTION_TYPE maps, so reordering this list
     * changes which action each icon sends.
     */
    private final List<Integer> mMenuList = new ArrayList<Integer>() {
        {
            add(R.drawable.previous_page_ic);
            add(R.drawable.next_page_ic);
            add(R.drawable.full_screen_ic);
            add(R.drawable.black_screen_ic);
        }
    };
    /**
     * 远控指令
     * 上一页、下一页、全屏、黑屏 指令
     */
    private static final SparseArray<Integer> MATCH_HID_ACTION_TYPE = new SparseArray<Integer>() {
        {
            put(0, 1);
            put(1, 2);
            put(2, 3);
            put(3, 4);
        }
    };

    FrmHeaderToolItem.OnClickListener mOnItemClickListener;

    /**
     * Until this is called, taps on the icons are ignored.
     */
    public void setMOnItemClickListener(FrmHeaderToolItem.OnClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    @Override
    public ControlItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.control_item_layout, null, false);
        return new ControlItemHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ControlItemHolder holder, final int position) {
        holder.itemIv.setImageResource(mMenuList.get(position));
        holder.itemIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onClick(convertToActionType(position), v);
                }
            }
        });
    }

    private int convertToActionType(int position) {
        // Positions 0–3 map to codes 1–4; any other position yields 0.
        return MATCH_HID_ACTION_TYPE.get(position, 0);
    }

    @Override
    public int getItemCount() {
        // Always four, the size of the fixed icon list.
        return mMenuList.size();
    }

    public static class ControlItemHolder extends RecyclerView.ViewHolder {
        ImageView itemIv;

        public ControlItemHolder(View itemView) {
            super(itemView);
            initView(itemView);
        }

        private void initView(View itemView) {
            // The layout must contain an ImageView with this id, or itemIv stays null and binding
            // fails.
            itemIv = itemView.findViewById(R.id.item_ic);
        }

    }
}
