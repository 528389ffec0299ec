/*
 * Shows a centred popup with a four-column grid of resource thumbnails, filtered by a type code
 * chosen when it is opened. Opening it asks the server for the source list, and the reply reloads
 * the grid. While it is shown it listens for imported resources, imported PDFs and device source
 * changes, appending items or asking again as needed. Tapping an item reports the source id of its
 * first layer to the select listener. The add button runs a callback, and the close button
 * animates the popup out before it detaches and stops listening.
 */
package com.lanlefen.usbfusion.ux.MainView.Popup;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.controller.PdfSourceManager;
import com.lanlefen.usbfusion.controller.ResourceManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.EventMessage;
import com.lanlefen.usbfusion.model.ResourceProtocol;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.Log;
import com.lanlefen.usbfusion.ux.Controller.MainViewHelper;
import com.lanlefen.usbfusion.ux.Controller.SceneInfoHelper;
import com.lanlefen.usbfusion.ux.MainView.Adapter.ThumbRecycleAdapter;
import com.lanlefen.usbfusion.ux.MainView.Model.ScenePreviewHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 选择资源文件弹框
 */
public class FrmSelectResourcePopup extends FrameHelper.AbsFrame implements View.OnClickListener, ResourceManager.IResourceChangedObserver, PdfSourceManager.IPdfSourceObserver, Receiver {

    private RecyclerView mRecyclerView;
    private OnSelectListener mListener;
    /**
     * Set by addToParent; the remove paths only use it when mView has a parent, which happens only
     * after addToParent.
     */
    private RelativeLayout mParent;
    private DialogInterface.OnDismissListener mOnDismissListener;
    private ScrollAdapter mAdapter;
    /**
     * True from the start of the leave animation until it ends; while set, item taps and repeated
     * removeFromParent calls are ignored.
     */
    private boolean mInAnimation = false;

    // 点击添加按钮时的回调
    public Runnable mCallback;
    private LinearLayout mLayoutAdd;
    private ImageView mIvClose;
    /**
     * Type code given to addToParent: 4 shows resources of type 2, 5 shows type 13, and any other
     * value shows type 1.
     */
    private int mType;

    public FrmSelectResourcePopup(Activity activity) {
        super(activity);
    }

    @Override
    public void setupViewGroup() {
        // Inflated without a root, so the view has no layout params until addToParent supplies
        // them.
        mView = (ViewGroup) mFlater.inflate(R.layout.dialog_select_resource, null);
    }

    @Override
    protected void setupStrings() {

    }

    @Override
    public void onResume() {
        MainManager.getInstance().getSceneManager().getPdfSourceManager().registerObserver(this);
        MainManager.getInstance().getResourceManager().registerResourceObserver(this);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        MainManager.getInstance().getSceneManager().getPdfSourceManager().unregisterObserver(this);
        MainManager.getInstance().getResourceManager().unregisterResourceObserver(this);
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void setupUiHandlers() {
        mRecyclerView = findView(R.id.recyclerView);
        mLayoutAdd = findView(R.id.layoutAdd, this);
        mIvClose = findView(R.id.ivClose, this);

        // The root view takes clicks too; onClick ignores any view other than add and close, so
        // taps on the popup background do nothing.
        mView.setOnClickListener(this);
    }

    @Override
    protected void setupUiEvents() {
        //使用这个方法可以提高recyclerview的效率
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        mRecyclerView.setItemViewCacheSize(-1);

        // Four columns, scrolling vertically.
        mRecyclerView.setLayoutManager(new GridLayoutManager(mActivity, 4, GridLayoutManager.VERTICAL, false));
        mAdapter = new ScrollAdapter(R.layout.item_scene_preview, new ArrayList<>());
        mRecyclerView.setAdapter(mAdapter);
        // Binding gives the adapter its RecyclerView, which getViewByPosition and getRecyclerView
        // in the adapter need.
        mAdapter.bindToRecyclerView(mRecyclerView);
        mAdapter.registerPdfWorkaround();
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Ignores taps while the leave animation runs, so nothing is selected from a
                // closing popup.
                if (mInAnimation) {
                    return;
                }
                if (mListener != null) {
                    // Assumes the scene built for each item has at least one layer.
                    mListener.onSelect(mAdapter.getItem(position).getLayerList().get(0).getSourceId());
                }
            }
        });
    }

    /**
     * 记录类型并请求资源列表
     * @param type
     */
    private void reuquestData(int type) {
        // Stored before the request so that loadData, run when the reply arrives in handleReceive,
        // filters by the new type.
        mType = type;
        MainManager.getInstance().getCommandManager().requestGetServerSourceList(
                MainManager.getInstance().getResourceManager(), this);
    }

    /**
     * 这里根据不同类型过滤下获取到的数据
     */
    private void loadData() {
        // Reads the list held by ResourceManager, the same manager passed to the request together
        // with this receiver.
        List<ResourceProtocol.ResourceInfo> resourceInfos = MainManager.getInstance().getResourceManager().getResourceList();

        // 需要显示在选择图片界面的 资源
        List<SceneProtocol.SceneInfo> showResources = new ArrayList<>();

        // For example, mType 5 gives type 13, mType 4 gives type 2, and mType 3 falls through and
        // keeps 1.
        int type = 1;
        switch (mType) {
            case 4:
                type = 2;
                break;
            case 5:
                type = 13;
                break;
        }
        // 按类型过滤资源
        for (ResourceProtocol.ResourceInfo resourceInfo : resourceInfos) {
            if (resourceInfo.getType() != type) {
                continue;
            }

            showResources.add(SceneInfoHelper.getSourceScene(resourceInfo));
        }
        LogUtils.d("initData size=" + showResources.size());
        // Replaces the whole grid; an empty result leaves the grid empty.
        mAdapter.setNewData(showResources);
    }


    /**
     * 显示资源选择RecyclerView， 同时发起查询资源请求
     *
     * @param parent
     * @param animationListener
     * @param type
     */

    public void addToParent(final RelativeLayout parent, Animation.AnimationListener animationListener, int type) {
        // Runs only when detached, so calling it again while shown does nothing, not even a new
        // request with a different type.
        if (mView.getParent() == null) {
            reuquestData(type);
            mParent = parent;

            // Fixed size of 605 by 600 dp, centred in the parent.
            RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(SizeUtils.dp2px(605), SizeUtils.dp2px(600));
            lps.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

            // A delay of 0 makes every child start the entry animation together, with an overshoot
            // interpolator.
            LayoutAnimationController animationController = new LayoutAnimationController(
                    AnimationUtils.loadAnimation(mActivity, R.anim.option_entry_from_bottom), 0f);// 设置底部动画， overshoot 效果
            animationController.setInterpolator(new OvershootInterpolator());
            mView.setLayoutAnimation(animationController);
            mView.setLayoutAnimationListener(animationListener);

            mParent.addView(mView, lps);
            // Registers the observers only after the view is in the parent.
            onResume();
        }
    }

    /**
     * 从父布局移除视图，伴随动画
     */
    public void removeFromParent() {
        if (mInAnimation) {
            return;
        }

        Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.option_leave_from_bottom);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Checked again because quickClose may already have detached the view during the
                // animation; this avoids a second unregister and a second dismiss call.
                if (mView.getParent() != null) {
                    onPause();

                    mParent.removeView(mView);
                    if (mOnDismissListener != null) {
                        mOnDismissListener.onDismiss(null);
                    }
                }
                mInAnimation = false;
            }
        });
        mView.startAnimation(animation);
        // Set after the animation starts; it is cleared in onAnimationEnd or by quickClose.
        mInAnimation = true;
    }

    /**
     * 直接从父布局中移除视图
     */
    public void quickClose() {
        // Detaches at once with no animation, and also clears mInAnimation, so a pending leave
        // animation that ends later only resets the flag.
        if (mView.getParent() != null) {
            onPause();

            mParent.removeView(mView);
            if (mOnDismissListener != null) {
                mOnDismissListener.onDismiss(null);
            }
        }
        mInAnimation = false;
    }

    public boolean isVisible() {
        return mView.getParent() != null;
    }

    /**
     * The stored listener is called with a null dialog when the view is removed.
     */
    public void onDismiss(DialogInterface.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    public void onAddResource(Runnable runnable) {
        mCallback = runnable;
    }


    public void setOnSelectListener(OnSelectListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v == mLayoutAdd) {
            if (mCallback != null) {
                mCallback.run();
            }
        } else if (v == mIvClose) {
            removeFromParent();
        }
    }

    @Override
    public void handleReceive(int cmd, String response, Command command) {
        switch (cmd) {
            // Only the source list reply is handled; loadData then rebuilds the grid from the
            // manager's list.
            case SceneProtocol.CMD_SCENE_REQUEST_GET_SERVER_SOURCE_LIST:
                loadData();
                break;
        }
    }

    @Override
    public void onResourceImported(ResourceProtocol.ResourceInfo resourceInfo) {
        // The adapter is null until setupUiEvents has run.
        if (mAdapter == null) {
            return;
        }

        // Same mapping as loadData, but PDF mode (5) is left out here because PDF items arrive
        // through onPdfImport; for example, with mType 4 a new type 2 resource is appended and the
        // grid scrolls to the last item.
        int type = mType == 4 ? 2 : 1;
        if (mType != 5 && resourceInfo.getType() == type) {
            mAdapter.addData(SceneInfoHelper.getSourceScene(resourceInfo));
            mRecyclerView.scrollToPosition(mAdapter.getData().size() - 1);
        }
    }

    @Override
    public void onPdfPositionChanged(int sourceId, int page) {

    }

    @Override
    public void onPdfScaleChanged(int sourceId) {

    }

    @Override
    public void onPdfImport(PdfSourceManager.PdfSourceImportBean bean, boolean hasMore) {
        // Only a bean with status 0 adds an item, and only to the PDF grid.
        if (bean.getStatus() != 0 || mType != 5) {
            return;
        }

        // The new item is appended and the grid scrolls to it.
        if (mAdapter != null) {
            mAdapter.addData(SceneInfoHelper.getSourceScene(bean.getInfo()));
            mRecyclerView.scrollToPosition(mAdapter.getData().size() - 1);
        }
    }

    /**
     * 设备状态变化时重新请求资源列表
     *
     * @param messageEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleDeviceStatusChanged(EventMessage.DeviceStatusChanged messageEvent) {
        Log.d("debug_device", "FrmSelectResourcePopup handleDeviceStatusChanged");
        // Only these four source changes cause a fresh request with the current type; other device
        // changes are ignored. The handler runs on the main thread.
        if (messageEvent.type == SceneProtocol.DEVICE_CHANGED_TYPE_SOURCE_SIZE
                || messageEvent.type == SceneProtocol.DEVICE_CHANGED_TYPE_SOURCE_ADD
                || messageEvent.type == SceneProtocol.DEVICE_CHANGED_TYPE_SOURCE_REMOVE
                || messageEvent.type == SceneProtocol.DEVICE_CHANGED_TYPE_SOURCE_RENAME) {
            reuquestData(mType);
        }

    }

    /**
     * Thumbnail adapter that keeps the data list it is given and styles each cell for the popup.
     */
    public static class ScrollAdapter extends ThumbRecycleAdapter {

        private static final String TAG = "debug_ScrollAdapter";

        public ScrollAdapter(int layoutResId, List<SceneProtocol.SceneInfo> data) {
            super(layoutResId, data);
        }


        /**
         * Leaves out unchanged when no view is found for the position.
         */
        public void getGlobalRect(int position, Rect out) {
            View view = getViewByPosition(position, R.id.layoutRoot);
            if (view != null) {
                view.getGlobalVisibleRect(out);
            }
        }

        // 处理head footer 情况， 直接取数据getItemCount 只包括数据源
        @Override
        public int getItemCount() {
            // With no header or footer this equals the data count.
            return super.getItemCount() + mHeaderViewCount + mFooterViewCount;
        }

        @Override
        protected boolean isSelected(int index) {
            return index == -10000;
        }

        @Override
        public void replaceData(Collection<? extends SceneProtocol.SceneInfo> data) {
            // 使用外部传进来的集合，判断是否是当前数据源，保持内部引用集合一致
            if (data != mData) {
                mData.clear();
                mData.addAll(data);
            }
            // 替换了 数据源之后 必须调用下 notifyDataSetChanged方法， 复杂情况就是 旧的数量是10个，新替换的是12个，要把所有不同的item刷新一水
            notifyDataSetChanged();
        }


        /**
         * 设置新数据
         *
         * @param data A new data list
         */
        @Override
        public void setNewData(List<SceneProtocol.SceneInfo> data) {

            // Adopts the caller's list rather than copying it, so later addData calls change that
            // list; null becomes an empty list.
            mData = data == null ? new ArrayList<SceneProtocol.SceneInfo>() : data;

            notifyDataSetChanged();
        }


        @Override
        public ScenePreviewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LogUtils.d("onCreateViewHolder " + viewType);
            return super.onCreateViewHolder(parent, viewType);
        }


        /**
         * inflate 出来之后，data and ViewHolder 绑定时候调用 convert 方法
         */
        @Override
        protected void convert(ScenePreviewHolder helper, SceneProtocol.SceneInfo item) {
            getData().indexOf(item);

            super.convert(helper, item);

            RelativeLayout layoutRoot = helper.getView(R.id.layoutRoot);

            // Same params object as the next line, which sets the cell width to wrap its content.
            RecyclerView.LayoutParams lps = (RecyclerView.LayoutParams) layoutRoot.getLayoutParams();
            layoutRoot.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;

            int marginTop = SizeUtils.dp2px(0);

            LogUtils.d("ScrollAdapter marginTop=0 layoutPos="+helper.getLayoutPosition()+" childCount="+getRecyclerView().getChildCount()+" MainViewHelper.getMainHeaderToolbarHeight()="+ MainViewHelper.getMainHeaderToolbarHeight());

            // Clears all four margins; the value is 0 dp.
            lps.setMargins(marginTop, 0, 0, 0);

            RelativeLayout.LayoutParams previewLayoutLps = (RelativeLayout.LayoutParams) helper.getView(R.id.layoutPreview).getLayoutParams();
            // Insets the preview by 6 dp on every side.
            previewLayoutLps.leftMargin = SizeUtils.dp2px(6);
            previewLayoutLps.rightMargin = SizeUtils.dp2px(6);
            previewLayoutLps.topMargin = SizeUtils.dp2px(6);
            previewLayoutLps.bottomMargin = SizeUtils.dp2px(6);

            TextView tvTime = helper.getView(R.id.tvTime);
            RelativeLayout.LayoutParams timeLps = (RelativeLayout.LayoutParams) tvTime.getLayoutParams();
            timeLps.setMarginStart(0);
            // Pins the time label to the end edge, 5 dp in, with no start margin.
            timeLps.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
            timeLps.setMarginEnd(SizeUtils.dp2px(5));

            RelativeLayout layoutBg = helper.getView(R.id.layoutBg);
            layoutBg.setBackgroundResource(R.drawable.selector_edit_scene_item_preview_bg);

            View ivSelected = helper.getView(R.id.ivSelected);
            ivSelected.setBackgroundResource(R.drawable.selector_border_edit_scene_item_preview);

            View progress = helper.getView(R.id.progress);
            // The progress indicator is always hidden in this popup.
            progress.setVisibility(View.GONE);
        }
    }

    public interface OnSelectListener {
        /**
         * Receives the source id of the first layer of the tapped item.
         */
        void onSelect(int sourceId);
    }
}
