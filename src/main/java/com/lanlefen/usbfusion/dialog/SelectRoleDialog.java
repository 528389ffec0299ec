/*
 * Centred dialog listing two roles, operator and watcher, from which the user picks one. The
 * chosen list position is kept in `mSelectedIndex`, is set by `showDialog`, and is updated by taps
 * on the list. Confirm reports that index and its label to the listener, and then dismisses. While
 * shown, the dialog is registered on the default `EventBus`. It unregisters whenever it is
 * dismissed, and it closes itself on a `LogOutMessage`.
 */
package com.lanlefen.usbfusion.dialog;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.SizeUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.common.SelectedListener;
import com.lanlefen.usbfusion.model.EventMessage;
import com.lanlefen.usbfusion.utils.ArrayUtils;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.ux.Utils.BaseDialog;
import com.lanlefen.usbfusion.ux.adapter.SampleSelectedListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SelectRoleDialog extends FrameHelper.AbsFrame {

    private static final String TAG = "SelectRoleDialog";
    private BaseDialog mDialog;
    private ImageView mIvClose;
    private SampleSelectedListAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private TextView mConfirmBtn;
    private TextView mCancelBtn;
    private List<SampleSelectedListAdapter.SampleItemData> list;
    /**
     * A list position (0 or 1), not the `SampleItemData` id, whose values are 1 and 2.
     */
    private int mSelectedIndex;
    /**
     * Cleared by every `dismissDialog`, so it has to be set again before each showing to get a
     * result.
     */
    private SelectedListener mSelectedListener;


    public SelectRoleDialog(Activity activity) {
        super(activity);
    }


    @Override
    protected void setupViewGroup() {
        mView = (ViewGroup) mFlater.inflate(R.layout.dialog_select_role_layout, null);
    }

    @Override
    protected void setupUiHandlers() {
        mIvClose = mView.findViewById(R.id.ivClose);
        mRecyclerView = mView.findViewById(R.id.role_list);
        mConfirmBtn = mView.findViewById(R.id.confirmButton);
        mCancelBtn = mView.findViewById(R.id.cancelButton);

        mDialog = new BaseDialog(mActivity);
        // Width is fixed at 474dp converted to pixels and height wraps the content; touches
        // outside do not close it.
        mDialog.animType(BaseDialog.AnimInType.BOTTOM)
                .canceledOnTouchOutside(false)
                .dimAmount(0.2f)
                .gravity(Gravity.CENTER)
                .contentView(mView, new ViewGroup.LayoutParams(
                        SizeUtils.dp2px(474), ViewGroup.LayoutParams.WRAP_CONTENT));

        // Runs on every dismissal path, so the subscription made in `showDialog` never outlives
        // the dialog. The `isRegistered` check keeps it from unregistering a subscriber that is
        // not registered.
        mDialog.setOnDismissListener(dialog -> {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
        });
    }

    @Override
    protected void setupStrings() {

    }

    @Override
    protected void setupUiEvents() {
        mIvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });

        // The listener is called before `dismissDialog` because that method nulls it. The operator
        // item is passed as the fallback in case the index has no entry in the list.
        mConfirmBtn.setOnClickListener(v -> {
            if (mSelectedListener != null) {
                mSelectedListener.onSelected(mSelectedIndex, ArrayUtils.get(list, mSelectedIndex, defaultSampleItemData()).label);
            }
            dismissDialog();
        });

        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });
    }

    @Override
    protected void bindRecycleView() {
        // The order of this list fixes the meaning of the index: operator is 0 and watcher is 1.
        list = getRoleDataList();
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setFocusable(false);
        mRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new SampleSelectedListAdapter(list);
        // A tap only records and highlights the position; nothing is reported until confirm.
        mAdapter.setOnItemChildClickListener((adapter, view, position) -> {
            mSelectedIndex = position;
            mAdapter.setSelected(mSelectedIndex);
            mAdapter.notifyDataSetChanged();

        });
        Log.d(TAG, "bindRecycleView mSelectedIndex " + mSelectedIndex);
        // Applies any index already given by `showDialog`; otherwise it stays 0, the operator.
        mAdapter.setSelected(mSelectedIndex);
        mRecyclerView.setAdapter(mAdapter);
    }


    private List<SampleSelectedListAdapter.SampleItemData> getRoleDataList() {
        List<SampleSelectedListAdapter.SampleItemData> list = new ArrayList<>();
        list.add(new SampleSelectedListAdapter.SampleItemData(1, R.drawable.role_operate,
                mActivity.getString(R.string.observer_role_operator)));
        list.add(new SampleSelectedListAdapter.SampleItemData(2, R.drawable.role_watcher,
                mActivity.getString(R.string.observer_role_watcher)));
        return list;
    }

    /**
     * Matches the first entry of `getRoleDataList`.
     */
    private SampleSelectedListAdapter.SampleItemData defaultSampleItemData() {
        return new SampleSelectedListAdapter.SampleItemData(1, R.drawable.role_operate,
                mActivity.getString(R.string.observer_role_operator));
    }

    public void setSelectedListener(SelectedListener listener) {
        mSelectedListener = listener;
    }


    /**
     * Returns early while already showing, so an open dialog keeps its current selection.
     * Otherwise the index is stored and the adapter is refreshed before show, and registration
     * follows so logout events can close it.
     */
    public SelectRoleDialog showDialog(int selectdId) {
        if (mDialog != null && mDialog.isShowing()) return this;
        mSelectedIndex = selectdId;
        if (mAdapter != null) {
            mAdapter.setSelected(mSelectedIndex);
            mAdapter.notifyDataSetChanged();
        }
        if (mDialog != null) mDialog.show();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return this;
    }

    /**
     * The listener is cleared even when the dialog is not showing.
     */
    public SelectRoleDialog dismissDialog() {
        mSelectedListener = null;
        if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
        return this;
    }

    /**
     * `MAIN` delivers the event on the main thread, where the dialog can be dismissed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleOnDisconnect(EventMessage.LogOutMessage message) {
        dismissDialog();
    }
}
