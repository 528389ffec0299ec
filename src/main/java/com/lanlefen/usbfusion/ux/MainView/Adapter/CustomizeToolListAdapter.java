/*
 * Shows a list of toolbar entries, each with an icon, a label and a selection mark, and lets the
 * user switch each entry on or off. The constructor copies the given items into dataList, and
 * toolData is handed that list. Tapping a row flips the item's shown flag and updates its mark. It
 * then saves toolData as JSON to shared preferences and posts a ToolBarChangedMessage on EventBus.
 * The entry with id 1 cannot be switched: its mark is disabled and its clicks are ignored.
 */
package com.lanlefen.usbfusion.ux.MainView.Adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.GsonUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.model.EventMessage;
import com.lanlefen.usbfusion.utils.ArrayUtils;
import com.lanlefen.usbfusion.utils.Logger;
import com.lanlefen.usbfusion.utils.SharedPreferencesUtils;
import com.lanlefen.usbfusion.utils.ViewUtils;
import com.lanlefen.usbfusion.ux.MainView.tools.data.CustomizeToolData;
import com.lanlefen.usbfusion.ux.MainView.tools.data.CustomizeToolItemData;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 *
 * @类型介绍： 快捷按钮列表
 */
public class CustomizeToolListAdapter extends RecyclerView.Adapter<CustomizeToolListAdapter.CustomizeToolViewHolder> {
    private static final String TAG = "CustomizeToolListAdapter";
    private Activity mActivity;
    /**
     * Holds the copied list after notifyData, and is what a click serializes, so the saved JSON
     * reflects the current shown flags of the copies.
     */
    private final CustomizeToolData toolData = new CustomizeToolData();
    private final List<CustomizeToolItemData> dataList = new ArrayList<>();

    public static class CustomizeToolViewHolder extends RecyclerView.ViewHolder {
        ImageView menuIc;
        TextView menuName;
        View rootView;
        ImageView selectState;

        public CustomizeToolViewHolder(View view) {
            super(view);
            menuIc = view.findViewById(R.id.menu_ic);
            menuName = view.findViewById(R.id.menu_name);
            selectState = view.findViewById(R.id.select_state);
            rootView = view.findViewById(R.id.rootView);
        }
    }

    //构造方法，传入数据
    public CustomizeToolListAdapter(Activity activity,List<CustomizeToolItemData> dataList) {
        this.mActivity = activity;
        // Passes false so the constructor only fills the list and asks for no view refresh.
        notifyData(dataList, false);
        Logger.d("customize_tool_bar", TAG, "dataList size " + (this.dataList.size()));
    }

    @NonNull
    @Override
    public CustomizeToolViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.customize_tool_item_layout, parent, false);
        return new CustomizeToolViewHolder(view);
    }

    /**
     * 绑定 View
     */
    @Override
    public void onBindViewHolder(@NonNull final CustomizeToolViewHolder holder, int position) {
        Logger.d("customize_tool_bar", TAG, "onBindViewHolder。 ");
        // The fallback passed is null, which the next check turns into a silent skip of the row.
        final CustomizeToolItemData data = ArrayUtils.get(dataList, position, null);
        // 如果获取的 data 为空，就 return
        if (data == null) return;

        // RecyclerView 中的 ImageView 设置一张图片
        holder.menuIc.setImageResource(data.getResIcId());
        // Every row gets the same drawable; how the mark looks comes from the enabled and selected
        // states set below.
        holder.selectState.setImageResource(R.drawable.selected_tools_ic);
        Logger.d("customize_tool_bar", TAG, "onBindViewHolder data.isShown " + data.isShown() + "  position:" + position);
        // Id 1 is fixed: its mark is disabled and its selected state is left as it is, matching
        // the click handler, which ignores that id.
        if (data.getId() == 1) {
            holder.selectState.setEnabled(false);
        } else {
            holder.selectState.setEnabled(true);
            holder.selectState.setSelected(data.isShown());
        }
        holder.menuName.setText(data.getResStringId());

        // RecyclerView 的 ViewHolder 设置点击事件
        ViewUtils.setOnClickListener(holder.rootView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (data.getId() == 1) {
                    return;
                }
                // Flips the flag on the copied item and the mark directly, without rebinding the
                // row.
                if (data.isShown()) {
                    data.setShown(false);
                    holder.selectState.setSelected(false);
                } else {
                    data.setShown(true);
                    holder.selectState.setSelected(true);
                }
                // Serializes all entries, not just the tapped one, so each tap rewrites the whole
                // saved toolbar state before listeners are notified.
                String saveMessage = GsonUtils.toJson(toolData);
                Logger.d("customize_tool_bar", TAG, "saveJson :" + saveMessage);
                SharedPreferencesUtils.setCustomizeToolBar(mActivity, saveMessage);
                EventBus.getDefault().post(new EventMessage.ToolBarChangedMessage());
            }
        });
    }

    public void setData(CustomizeToolData toolData) {
        notifyDataSetChanged();
    }
    public void notifyData(List<CustomizeToolItemData> toolDataList, boolean isUpdateView) {
        // Clearing first makes notifyData a full replacement; calling it twice with the same list
        // does not duplicate entries.
        dataList.clear();
        // 拷贝,不要直接修改传入的参数
        for (CustomizeToolItemData data : toolDataList) {
            CustomizeToolItemData tmpData = new CustomizeToolItemData();
            tmpData.setId(data.getId())
                    .setResIcId(data.getResIcId())
                    .setResStringId(data.getResStringId())
                    .setShown(data.isShown());
            dataList.add(tmpData);
            toolData.setToolDataList(dataList);
        }
        // Redraws only when asked; the constructor passes false.
        if (isUpdateView)notifyDataSetChanged();
    }

    // 获取数据的数量
    @Override
    public int getItemCount() {
        return dataList.size();
    }
}
