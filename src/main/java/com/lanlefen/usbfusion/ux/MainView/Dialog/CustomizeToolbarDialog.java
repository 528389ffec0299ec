/*
 * Shows a dialog that lists the toolbar tools in a vertical RecyclerView so the user can customize
 * them. initView reads the saved tool list JSON from shared preferences, or falls back to the
 * default config when nothing is saved, and hands the list to CustomizeToolListAdapter. The reset
 * button clears the saved JSON, reloads the adapter with the defaults and posts a
 * ToolBarChangedMessage on EventBus. While its view exists, the dialog is registered with
 * Dispatcher for event 5 and dismisses itself when that event arrives. Registering in
 * onViewCreated and unregistering in onDestroyView keep the two calls paired.
 */
package com.lanlefen.usbfusion.ux.MainView.Dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.GsonUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.model.EventMessage;
import com.lanlefen.usbfusion.observer.Dispatcher;
import com.lanlefen.usbfusion.utils.Logger;
import com.lanlefen.usbfusion.utils.SharedPreferencesUtils;
import com.lanlefen.usbfusion.utils.ViewUtils;
import com.lanlefen.usbfusion.ux.MainView.Adapter.CustomizeToolListAdapter;
import com.lanlefen.usbfusion.ux.MainView.tools.config.DefaultConfig;
import com.lanlefen.usbfusion.ux.MainView.tools.data.CustomizeToolData;
import com.lanlefen.usbfusion.ux.MainView.tools.data.CustomizeToolItemData;

import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

/**
 * 自定义工具栏对话框
 */
public class CustomizeToolbarDialog extends BaseDialogFragment implements Dispatcher.Observer {
    /**
     * Written to preferences on reset. Because TextUtils.isEmpty is true for it, the next initView
     * picks the default list.
     */
    private static final String BLANK = "";
    private static final String TAG = "CustomizeToolbarDialog";


    /**
     * Created in initView and null before that, which is why toolReset checks it before
     * refreshing.
     */
    private CustomizeToolListAdapter mAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.customize_toolbar_dialog_layout, container, false);
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        mCancelImg = view.findViewById(R.id.ivClose);
        Logger.d("customize_tool_bar", TAG, " isNoteMode : "+ MainManager.getInstance().getAnnotationManager().isNoteMode);

        // dismissAllowingStateLoss lets the dialog close even after the fragment state has been
        // saved, where a plain dismiss would throw.
        ViewUtils.setOnClickListener(mCancelImg, v -> {
            dismissAllowingStateLoss();
        });
        TextView tv = view.findViewById(R.id.reset_v);
        ViewUtils.setOnClickListener(tv, v -> {
            toolReset();
            // Posted only after toolReset has cleared the saved list and pushed the defaults into
            // the adapter.
            EventBus.getDefault().post(new EventMessage.ToolBarChangedMessage());
        });

        RecyclerView mMenuList = view.findViewById(R.id.menu_list);
        mMenuList.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(mMenuList.getContext(), RecyclerView.VERTICAL, false);
        mMenuList.setLayoutManager(manager);
        //读取本地工具列表缓存
        String saveJson = SharedPreferencesUtils.getCustomizeToolBar(Objects.requireNonNull(getActivity()));
        Logger.d("customize_tool_bar", TAG, "read saveJson :"+saveJson);

        // A null or empty string selects the default config. Any other value is parsed as
        // CustomizeToolData JSON.
        List<CustomizeToolItemData> list = TextUtils.isEmpty(saveJson)?getDefaultList():readLocalSpItemList(saveJson);
        mAdapter = new CustomizeToolListAdapter(getActivity(), list);
        mMenuList.setAdapter(mAdapter);
    }

    private void toolReset() {
        Logger.d("customize_tool_bar", TAG, "toolReset isNoteMode : "+ MainManager.getInstance().getAnnotationManager().isNoteMode);


        // Clears the saved list rather than storing the defaults, so every later open falls back
        // to DefaultConfig until the user saves again.
        SharedPreferencesUtils.setCustomizeToolBar(Objects.requireNonNull(getActivity()),BLANK);
        List<CustomizeToolItemData> list = getDefaultList();
        Logger.d("customize_tool_bar", TAG, "toolReset list size : "+list.size());
        for (CustomizeToolItemData item :list){
            Logger.d("customize_tool_bar", TAG, "toolReset isShown : "+item.isShown());
        }

        if (mAdapter != null) {
            mAdapter.notifyData(list, true);
        }
    }

    private List<CustomizeToolItemData> readLocalSpItemList(String itemJsonStr) {
        // Parses the whole stored JSON as CustomizeToolData and returns its tool list.
        CustomizeToolData data = GsonUtils.fromJson(itemJsonStr, CustomizeToolData.class);
        return data.getToolDataList();
    }

    private List<CustomizeToolItemData> getDefaultList() {
        // Returns the shared static default list itself, not a new list.
        return DefaultConfig.MENU_TOOL_DEFAULT_CONFIG;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registers once the view exists; handleEvent ignores every event id except 5.
        Dispatcher.getInstance().register(this, 5);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Mirrors the registration so that a destroyed view is not dismissed by a later event.
        Dispatcher.getInstance().unregister(this, 5);
    }

    @Override
    public void handleEvent(int event, Object obj) {
        if (event == 5) {
            dismissAllowingStateLoss();
        }
    }

}
