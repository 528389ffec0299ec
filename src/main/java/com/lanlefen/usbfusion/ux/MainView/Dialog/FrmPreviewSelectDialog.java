/*
 * Shows a centred modal list for choosing the app's preview encode mode (HD, SD or auto) and ticks
 * the mode the scene manager currently reports. show() reads that mode, marks the matching row and
 * registers for encode-mode changes; dismiss() unregisters. Tapping a row's content area requests
 * that mode through MainManager and closes the dialog. PreviewBean holds the rows and maps each
 * mode id to its icon and label.
 */
package com.lanlefen.usbfusion.ux.MainView.Dialog;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.SizeUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.DeviceStatusObserver;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.model.ControlProtocol;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.ux.Utils.BaseDialog;

import java.util.ArrayList;
import java.util.List;

public class FrmPreviewSelectDialog extends FrameHelper.AbsFrame implements DeviceStatusObserver.IEncodeModeObserver {
    private BaseDialog mDialog;
    private RecyclerView mRecyclerView;
    private ImageView mIvClose;
    private PreviewAdapter mAdapter;

    /**
     * Last known mode; updateData copies it into the adapter's beans.
     */
    private int mEncodeMode;

    public FrmPreviewSelectDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected void setupStrings() {

    }

    @Override
    public void onResume() {
        // Needs mAdapter from setupUiEvents, so show() must only be called after setup has run.
        mEncodeMode = MainManager.getInstance().getSceneManager().getEncodeMode();
        updateData();

        MainManager.getInstance().getSceneManager().registerEncodeModeObserver(this);
    }

    private void updateData() {
        mAdapter.setEncodeMode(mEncodeMode);
    }

    @Override
    public void onPause() {
        MainManager.getInstance().getSceneManager().unregisterEncodeModeObserver(this);
    }

    @Override
    public void setupViewGroup() {
        mView = (ViewGroup) mFlater.inflate(R.layout.dialog_preview_select, null);
    }

    @Override
    protected void setupUiHandlers() {
        // Created before setupUiEvents at a fixed 358 by 305 dp; outside taps do not close it.
        mDialog = new BaseDialog(mActivity);
        mDialog.canceledOnTouchOutside(false)
                .dimAmount(0.5f)
                .gravity(Gravity.CENTER)
                .contentView(
                        mView,
                        new ViewGroup.LayoutParams(
                                SizeUtils.dp2px(358),
                                SizeUtils.dp2px(305)
                        )
                )
                .setDispatchBack(true);

        mRecyclerView = (RecyclerView) findView(R.id.recyclerView);
        // The close icon goes through dismiss() so the observer is unregistered.
        mIvClose = (ImageView) findView(R.id.ivClose, (view)-> {
            dismiss();
        });
    }

    @Override
    protected void setupUiEvents() {
        List<PreviewBean> data = PreviewBean.getDefaultList();
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false));
        mAdapter = new PreviewAdapter(R.layout.dialog_preview_select_item, data);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Sends the chosen bean's mode id. The tick is not moved here; it changes through
                // onEncodeModeChanged or on the next show().
                MainManager.getInstance().requestSetAppPreviewEncodeMode(mAdapter.getItem(position).id);
                dismiss();
            }
        });
    }

    public void show() {
        onResume();
        mDialog.show();
    }

    public void dismiss() {
        onPause();
        mDialog.dismiss();
    }

    @Override
    public void onEncodeModeChanged(int mode) {
        // Delivered only between show() and dismiss(), while the observer is registered.
        mEncodeMode = mode;
        updateData();
    }

    private static class PreviewAdapter extends BaseQuickAdapter<PreviewBean, BaseViewHolder> {
        public PreviewAdapter(int layoutResId, List<PreviewBean> data) {
            super(layoutResId, data);
        }
        @Override
        protected void convert(BaseViewHolder helper, PreviewBean item) {
            // Each bean is a distinct object, so indexOf finds this row; only position 0 draws the
            // top divider.
            int position = getData().indexOf(item);
            ImageView ivItem = helper.getView(R.id.ivItem);
            TextView tvItem = helper.getView(R.id.tvItem);
            ImageView ivSelect = helper.getView(R.id.ivSelect);
            View topDivider = helper.getView(R.id.topDivider);
            View bottomDivider = helper.getView(R.id.bottomDivider);
            ivItem.setImageResource(PreviewBean.getSuitableResId(item.id));
            ivItem.setVisibility(View.VISIBLE);
            tvItem.setText(PreviewBean.getSuitableStringId(item.id));
            topDivider.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
            bottomDivider.setVisibility(View.VISIBLE);
            ivSelect.setVisibility(item.select ? View.VISIBLE : View.GONE);
            // Clicks on rlContent reach the OnItemChildClickListener set in setupUiEvents.
            helper.addOnClickListener(R.id.rlContent);
        }

        public void setEncodeMode(int mode) {
            // Each bean is ticked only if its id equals mode, so an unknown mode ticks none.
            // notifyDataSetChanged rebinds all rows so that convert redraws the ticks.
            List<PreviewBean> data = getData();
            for (PreviewBean bean : data) {
                bean.select = (bean.id == mode);
            }
            notifyDataSetChanged();
        }
    }

    private static class PreviewBean {
        int id;
        boolean select;

        // encode mode ids: 0 = SD, 1 = HD, 2 = auto
        public static List<PreviewBean> getDefaultList() {
            // Row order is HD, SD, auto, all unticked until setEncodeMode runs.
            ArrayList<PreviewBean> list = new ArrayList<>();
            PreviewBean hdBean = new PreviewBean();
            hdBean.id = ControlProtocol.PREVIEW_ENCODE_MODE_HD;
            hdBean.select = false;
            list.add(hdBean);
            PreviewBean sdBean = new PreviewBean();
            sdBean.id = ControlProtocol.PREVIEW_ENCODE_MODE_SD;
            sdBean.select = false;
            list.add(sdBean);
            PreviewBean autoBean = new PreviewBean();
            autoBean.id = ControlProtocol.PREVIEW_ENCODE_MODE_AUTO;
            autoBean.select = false;
            list.add(autoBean);
            return list;
        }

        public static int getSuitableResId(int id) {
            // Any id other than HD or SD falls back to the auto icon; getSuitableStringId does the
            // same for labels.
            switch (id) {
                case ControlProtocol.PREVIEW_ENCODE_MODE_HD: return R.drawable.preview_item_hd;
                case ControlProtocol.PREVIEW_ENCODE_MODE_SD: return R.drawable.preview_item_sd;
                default: return R.drawable.preview_item_auto;
            }
        }

        public static int getSuitableStringId(int id) {
            switch (id) {
                case ControlProtocol.PREVIEW_ENCODE_MODE_HD: return R.string.str_preview_hd;
                case ControlProtocol.PREVIEW_ENCODE_MODE_SD: return R.string.str_preview_sd;
                default: return R.string.str_preview_auto;
            }
        }
    }

    /**
     * A single row as its own frame with chainable setters; a click reports the whole item, and
     * getBean returns its mode.
     */
    private static class PreviewItem extends FrameHelper.AbsFrame {
        private View mTopDivider;
        private View mBottomDivider;
        private ImageView mIvItem;
        private TextView mTvItem;
        private ImageView mIvSelect;
        private PreviewBean mBean;
        private OnPreviewItemClickListener mListener;

        public PreviewItem(Activity activity, PreviewBean bean) {
            super(activity);
            mBean = bean;
        }

        @Override
        protected void setupStrings() {

        }

        @Override
        public void setupViewGroup() {
            mView = (ViewGroup) mFlater.inflate(R.layout.dialog_preview_select_item, null);
        }

        @Override
        protected void setupUiHandlers() {
            mIvItem = (ImageView) findView(R.id.ivItem);
            mTvItem = (TextView) findView(R.id.tvItem);
            mIvSelect = (ImageView) findView(R.id.ivSelect);
            mTopDivider = findView(R.id.topDivider);
            mBottomDivider = findView(R.id.bottomDivider);
        }

        @Override
        protected void setupUiEvents() {

        }

        public PreviewItem topDivider(boolean visiable) {
            mTopDivider.setVisibility(visiable ? View.VISIBLE : View.GONE);
            return this;
        }

        public PreviewItem bottomDivider(boolean visiable) {
            mBottomDivider.setVisibility(visiable ? View.VISIBLE : View.GONE);
            return this;
        }

        public PreviewItem icon(int resId) {
            mIvItem.setImageResource(resId);
            return this;
        }

        public PreviewItem status(int resId) {
            mTvItem.setText(resId);
            return this;
        }

        public PreviewItem showSelect(boolean visiable) {
            mIvSelect.setVisibility(visiable ? View.VISIBLE : View.GONE);
            return this;
        }

        public PreviewBean getBean() {
            return mBean;
        }

        public void setOnClickListener(OnPreviewItemClickListener listener) {
            mListener = listener;
            // mListener is null-checked at click time.
            mView.setOnClickListener(view -> {
                if (mListener != null) {
                    mListener.onItemClick(PreviewItem.this);
                }
            });
        }

        public interface OnPreviewItemClickListener {
            void onItemClick(PreviewItem item);
        }

    }
}
