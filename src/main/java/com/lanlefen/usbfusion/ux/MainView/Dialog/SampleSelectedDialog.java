/*
 * Shows a centered dialog with a vertical list of labeled rows, marks one row with a check icon,
 * and reports the tapped row to a listener before closing. Frame setup inflates the layout, finds
 * the title, back button and list, and wraps the view in a BaseDialog; bindRecycleView then
 * creates the adapter with an empty list. Callers fill it through setNewDate, setSelectIndex,
 * setTitle and setBackShow, and call showDialog last, which applies the stored title and back
 * visibility and refreshes the rows. Dismissing clears the selection listener, so later picks are
 * reported only if a new listener is set.
 */
package com.lanlefen.usbfusion.ux.MainView.Dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.SizeUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.ux.Utils.BaseDialog;

import java.util.ArrayList;
import java.util.List;

public class SampleSelectedDialog extends FrameHelper.AbsFrame {
    private static final String TAG = "SelectedSampleDialog";
    private List<String> stringList = new ArrayList<>();
    private BaseDialog mDialog;
    /**
     * Set through onDismiss and read by subclasses when they wire their own dismiss handling.
     */
    protected DialogInterface.OnDismissListener mDismissListener;
    private int mTitleResId;
    private boolean isBackShow;
    private SelectedListener mSelectedListener;
    /**
     * Index of the row that shows the check icon; bindRecycleView passes it to the freshly created
     * adapter.
     */
    private int mSelectedIndex;

    private TextView mDialogTitle;
    private ImageView mIvBack;
    private RecyclerView mRecyclerView;
    private SelectedListAdapter mAdapter;

    public SampleSelectedDialog(Activity activity) {
        super(activity);
    }

    public SampleSelectedDialog(Activity activity, int width, int height, int gravity) {
        super(activity, width, height, gravity);
    }

    @Override
    protected void setupViewGroup() {
        mView = (ViewGroup) mFlater.inflate(R.layout.dialog_sample_selected, null);
    }

    @Override
    protected void setupViewGroup(int resID) {
        mView = (ViewGroup) mFlater.inflate(resID, null);
    }

    @Override
    protected void setupStrings() {

    }

    @Override
    protected void setupUiHandlers() {
        mDialogTitle = (TextView) findView(R.id.tv_title);
        mIvBack = (ImageView) findView(R.id.ivBack);
        mRecyclerView = (RecyclerView) findView(R.id.list);
        mDialog = new BaseDialog(mActivity);
        // Uses a fixed 517 x 573 dp content size and a light 0.2 dim. Taps outside do not cancel
        // the dialog until canceledOnTouchOutside changes that.
        mDialog.animType(BaseDialog.AnimInType.CENTER)
                .canceledOnTouchOutside(false)
                .dimAmount(0.2f)
                .gravity(Gravity.CENTER)
                .contentView(mView, new ViewGroup.LayoutParams(SizeUtils.dp2px(517), SizeUtils.dp2px(573)));
    }

    @Override
    protected void setupUiHandlers(int width, int height) {
        mDialogTitle = (TextView) findView(R.id.tv_title);
        mIvBack = (ImageView) findView(R.id.ivBack);
        mRecyclerView = (RecyclerView) findView(R.id.list);
        mDialog = new BaseDialog(mActivity);
        // Wired like the default variant, but the caller's width and height are taken as dp and
        // the background is not dimmed. For example, 400 and 300 give dp2px(400) by dp2px(300)
        // pixels.
        mDialog.animType(BaseDialog.AnimInType.CENTER)
                .canceledOnTouchOutside(false)
                .dimAmount(0.f)
                .gravity(Gravity.CENTER)
                .contentView(mView, new ViewGroup.LayoutParams(SizeUtils.dp2px(width), SizeUtils.dp2px(height)));
    }


    public BaseDialog getDialog(){
        return mDialog;
    }

    @Override
    protected void setupUiEvents() {
        // The back button only closes the dialog; showDialog sets its visibility from isBackShow.
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDialog();
            }
        });
    }

    public void setSelectedListener(SelectedListener selectedListener) {
        mSelectedListener = selectedListener;
    }

    @Override
    protected void bindRecycleView() {
        // Starts empty; rows arrive later through setNewDate.
        List<PolicyItem> items = new ArrayList<>();
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setFocusable(false);
        mRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayoutManager manager = new LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(manager);
        mAdapter = new SelectedListAdapter(R.layout.dialog_selected_item, items);
        // Fires only for child views registered with addOnClickListener in convert, which is the
        // row's content layout.
        mAdapter.setOnItemChildClickListener((adapter, view, position) -> {
            PolicyItem item = (PolicyItem) adapter.getItem(position);
            if (item == null) {
                Log.d(TAG, "onItemChildClick date is null.");
                return;
            }
            // The listener is called before dismissDialog because dismissDialog clears
            // mSelectedListener; reversing the order would drop the callback.
            if (mSelectedListener != null)
                mSelectedListener.onSelected(position, item.label);
            dismissDialog();
        });
        Log.d(TAG, "bindRecycleView mSelectedIndex " + mSelectedIndex);
        mAdapter.setSelected(mSelectedIndex);
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Requires bindRecycleView to have created mAdapter. The new check position appears on the
     * next redraw, such as the notifyDataSetChanged in showDialog.
     */
    public SampleSelectedDialog setSelectIndex(int index) {
        mSelectedIndex = index;
        mAdapter.setSelected(index);
        return this;
    }

    public SampleSelectedDialog setNewDate(List<PolicyItem> list) {
        mAdapter.setNewData(list);
        return this;
    }

    /**
     * Call after setTitle, because the title is looked up from the stored resource id each time
     * the dialog is shown.
     */
    public SampleSelectedDialog showDialog() {
        mDialogTitle.setText(mActivity.getString(mTitleResId));
        mIvBack.setVisibility(isBackShow ? View.VISIBLE : View.GONE);
        // Redraws the rows so a selection index set after the data still moves the check icon.
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
        if(mDialog != null){
            mDialog.show();
        }
        return this;
    }

    public void canceledOnTouchOutside(boolean canceled) {
        if (mDialog != null) {
            mDialog.setCanceledOnTouchOutside(canceled);
        }
    }

    public SampleSelectedDialog setTitle(int id) {
        mTitleResId = id;
        return this;
    }

    public SampleSelectedDialog setBackShow(boolean canBackShow) {
        isBackShow = canBackShow;
        return this;
    }

    public SampleSelectedDialog dismissDialog() {
        mSelectedListener = null;
        if (mDialog != null) mDialog.dismiss();
        return this;
    }

    public void onDismiss(DialogInterface.OnDismissListener listener) {
        mDismissListener = listener;
    }

    /**
     * Draws each PolicyItem as its label plus a check icon, which is shown only on the row whose
     * index equals mPosition.
     */
    public static class SelectedListAdapter extends BaseQuickAdapter<PolicyItem, BaseViewHolder> {
        private int mPosition;

        public SelectedListAdapter(int layoutResId, @Nullable List<PolicyItem> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(final BaseViewHolder helper, final PolicyItem item) {
            if (item == null) {
                return;
            }
            // The index is the item's first occurrence in the data. PolicyItem keeps Object
            // equality, so the match is by reference. Example: with mPosition 2, only the third
            // row shows the icon.
            int position = getData().indexOf(item);

            ImageView icon = helper.getView(R.id.choice_v);
            if (mPosition == position) {
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.GONE);
            }
            ((TextView)helper.getView(R.id.selected_name)).setText(item.label);
            // Registers the content layout so taps reach the item-child click listener set in
            // bindRecycleView.
            helper.addOnClickListener(R.id.layoutContent);
        }

        public void setSelected(int position) {
            mPosition = position;
        }
    }

    public interface SelectedListener {
        void onSelected(int index, String content);
    }


    /**
     * Row model. Either constructor sets label, which the list shows and onSelected reports, plus
     * one of the two ids.
     */
    public static class PolicyItem {
        public String label;
        public int id;
        public boolean isSelected;
        public String identifier;

        public PolicyItem(int id, String label) {
            this.id = id;
            this.label = label;
        }

        public PolicyItem(String identifier, String label) {
            this.identifier = identifier;
            this.label = label;
        }
    }
}
