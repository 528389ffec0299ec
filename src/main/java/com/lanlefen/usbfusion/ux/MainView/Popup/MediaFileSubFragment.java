/*
 * Shows one media tab as a four-column grid of source thumbnails and lets the user either pick a
 * source or delete one. The tab index from the arguments fixes a media type. On the first onResume
 * after a view is created, the grid is built and the server source list is requested; the reply
 * rebuilds the items from the resource manager's list, filtered by type. While resumed, the
 * fragment listens to PDF imports, resource imports and EventBus device changes, and appends items
 * or refetches. A long press toggles a select mode in the nested adapter, and in that mode a tap
 * checks the source's status and opens a delete dialog instead of reporting a selection.
 */
package com.lanlefen.usbfusion.ux.MainView.Popup;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.controller.MediaFileDeleteManager;
import com.lanlefen.usbfusion.controller.PdfSourceManager;
import com.lanlefen.usbfusion.controller.ResourceManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.EventMessage;
import com.lanlefen.usbfusion.model.ResourceProtocol;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.ArrayUtils;
import com.lanlefen.usbfusion.utils.BaseFragment;
import com.lanlefen.usbfusion.utils.Log;
import com.lanlefen.usbfusion.utils.Logger;
import com.lanlefen.usbfusion.ux.Controller.MainViewHelper;
import com.lanlefen.usbfusion.ux.Controller.SceneInfoHelper;
import com.lanlefen.usbfusion.ux.MainView.Adapter.MediaFileThumbRecycleAdapter;
import com.lanlefen.usbfusion.ux.MainView.Dialog.SampleDialog;
import com.lanlefen.usbfusion.ux.MainView.Model.ScenePreviewHolder;
import com.lanlefen.usbfusion.ux.Utils.MediaTabUtils;
import com.lanlefen.usbfusion.ux.interfaces.OnSelectListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MediaFileSubFragment extends BaseFragment implements View.OnClickListener,
        ResourceManager.IResourceChangedObserver, PdfSourceManager.IPdfSourceObserver {
    private static final String TAG = "MediaFileSubFragment";
    private static final int INVALID_INDEX = -1;

    /**
     * True until the first onResume after a view exists builds the grid and requests data.
     * onDestroyView sets it back so a recreated view is built again.
     */
    private boolean isLazyLoad = true;
    private int mTabIndex;
    /**
     * Defaults to 4 and stays 4 when the fragment has no arguments. Otherwise onCreate derives it
     * from the tab index.
     */
    private int mMediaType = 4;
    private MediaFileScrollAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private View rootView;
    private OnSelectListener mSelectListener;
    private Receiver mReceiver;
    /**
     * Starts as INVALID_INDEX. In the shown code it is only read for logging.
     */
    private int lastSelected = INVALID_INDEX;
    /**
     * Mirrors the adapter's select mode each time the long-press handler toggles it. Other places
     * that leave select mode do not update it.
     */
    private boolean isInDeleteMode = false;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());


    /**
     * Stores the tab index under "tabIndex", which onCreate reads back to pick the media type.
     */
    public static MediaFileSubFragment newInstance(int tabIndex) {
        MediaFileSubFragment fragment = new MediaFileSubFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("tabIndex", tabIndex);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            mTabIndex = arguments.getInt("tabIndex");
            // Only tabs that came with arguments get a mapped type. The index is turned into a
            // media type here once, and loadData and the import handlers then branch on that type.
            mMediaType = MediaTabUtils.index2MediaType(mTabIndex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mediafile_sub_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume " + mTabIndex);
        // Building the grid needs the root view saved in onViewCreated. Running this only once per
        // view keeps a resume from replacing the adapter and refetching the list each time.
        if (isLazyLoad) {
            initView(rootView);
            requestData(mMediaType);
            isLazyLoad = false;
        }

        // Registration here is paired with unregistration in onPause, so the callbacks only reach
        // a resumed fragment. EventBus rejects a second register of the same subscriber, so the
        // pairing must stay balanced.
        MainManager.getInstance().getSceneManager().getPdfSourceManager().registerObserver(this);
        MainManager.getInstance().getResourceManager().registerResourceObserver(this);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause " + mTabIndex);
        MainManager.getInstance().getSceneManager().getPdfSourceManager().unregisterObserver(this);
        MainManager.getInstance().getResourceManager().unregisterResourceObserver(this);
        EventBus.getDefault().unregister(this);

        // Pausing always drops select mode, so the tab is back in pick mode when it returns.
        if (mAdapter != null && mAdapter.isInSelectMode()) {
            mAdapter.setInSelectMode(false);
            mAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onClick(View view) {

    }


    public void setOnSelectListener(OnSelectListener listener) {
        mSelectListener = listener;
    }

    @Override
    public void initView() {

    }

    /**
     * Builds the grid, its adapter and the click handlers. It runs only from onResume while
     * isLazyLoad is true, and it returns early if the view was never saved.
     */
    private void initView(View view) {
        if (view == null) {
            LogUtils.e("initView view is null.");
            return;
        }

        Log.d(TAG, "initView view tabIndex " + mTabIndex);
        mRecyclerView = view.findViewById(R.id.media_file_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mRecyclerView.setItemViewCacheSize(-1);
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 4, RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(gridLayoutManager);

        // Starts with an empty list. Items arrive later through setNewData when the server reply
        // comes in.
        mAdapter = new MediaFileScrollAdapter(R.layout.media_file_item_scene_preview, new ArrayList<>());
        mAdapter.bindToRecyclerView(mRecyclerView);
        mAdapter.registerPdfWorkaround();
        // Each item stands for one source scene, and its source id is read from the first layer. A
        // null item, an empty layer list or a null first layer ends the tap with only a log.
        mAdapter.setOnItemChildClickListener((adapter, view1, i) -> {
            Log.d(TAG, "onItemChildClick view position " + i);
            SceneProtocol.SceneInfo sceneInfo = mAdapter.getItem(i);
            if (sceneInfo == null) {
                LogUtils.e("sceneInfo is null.");
                return;
            }

            List<SceneProtocol.LayerInfo> layerInfoList = sceneInfo.getLayerList();
            if (ArrayUtils.isEmpty(layerInfoList)) {
                LogUtils.e("layerInfoList is empty.");
                return;
            }
            SceneProtocol.LayerInfo layerInfo = layerInfoList.get(0);
            if (layerInfo == null) {
                LogUtils.e("layerInfo is null.");
                return;
            }

            int sourceId = layerInfo.getSourceId();

            // In select mode a tap starts the delete flow for that source. Otherwise the source id
            // and this tab's media type go to the listener, if one is set.
            if (mAdapter.isInSelectMode()) {
                if (i != INVALID_INDEX) {
                    handleDeleteFile(sourceId, MediaTabUtils.mediaType2SourceType(mMediaType), i);
                }
            } else {
                if (mSelectListener != null) {
                    mSelectListener.onSelect(sourceId, mMediaType);
                }
            }
        });

        // Toggles select mode. Entering it redraws the grid after 300 ms, while leaving it redraws
        // at once. The returned true consumes the long press.
        mAdapter.setOnItemChildLongClickListener((adapter, view2, i) -> {
            Log.d(TAG, "onItemLongClick view i " + i);
            Bundle bundle = new Bundle();
            bundle.putString("key_info", "longClick");
            Log.d(TAG, "onItemLongClick lastSelected " + lastSelected);

            boolean toSelect = false;
            if (mAdapter.isInSelectMode()) {
                isInDeleteMode = false;
                mAdapter.setInSelectMode(false);
            } else {
                isInDeleteMode = true;
                mAdapter.setInSelectMode(true);
                toSelect = true;
            }

            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            }, toSelect ? 300 : 0);

            return true;
        });

        // A tap or long press on the fragment's root outside the items leaves select mode and
        // redraws.
        View viewRoot = view.findViewById(R.id.rootView);
        if (viewRoot != null) {
            viewRoot.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Logger.d(TAG, "onLongClick");

                    if (mAdapter.isInSelectMode() && mAdapter != null) {
                        mAdapter.setInSelectMode(false);
                        mAdapter.notifyDataSetChanged();
                    }

                    return true;
                }
            });

            viewRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.d(TAG, "onClick");

                    if (mAdapter.isInSelectMode() && mAdapter != null) {
                        mAdapter.setInSelectMode(false);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Asks the delete manager for the source's status asynchronously. The callback first resets
     * the manager's callback. A non-zero result then ends the flow silently, and a zero result
     * opens the dialog with the reported use status.
     */
    private void handleDeleteFile(int sourceId, int sourceType, int i) {
        MainManager.getInstance().getMediaFileDeleteManager().checkResourceStatus(sourceId,
                sourceType,
                new MediaFileDeleteManager.CheckStatusCallBack() {
                    @Override
                    public void call(int result, int useStatus) {
                        MainManager.getInstance().getMediaFileDeleteManager().resetCallBack();
                        Logger.d(TAG, "result :" + result + " useStatus:" + useStatus);
                        if (result != 0) {
                            return;
                        }

                        showDeleteDialog(sourceId, sourceType, useStatus, i);
                    }
                });
    }

    /**
     * Picks the dialog message from the use status: 1 and 2 get their own messages and any other
     * value gets the default. Status 2 also disables the confirm button. A system resource
     * overrides both and is never confirmable. The dialog is skipped when the fragment has no
     * activity.
     */
    private void showDeleteDialog(int sourceId, int sourceType, int useStatus, int i) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            LogUtils.e("showDeleteDialog activity is null.");
            return;
        }

        String title = getString(R.string.resource_delete);
        String message = "";
        SampleDialog dialog = new SampleDialog();
        if (useStatus == 1) {
            message = getString(R.string.resource_delete_confirm_2);
        } else if (useStatus == 2) {
            message = getString(R.string.resource_delete_confirm_3);
            dialog.setPositiveEnable(false);
        } else {
            message = getString(R.string.resource_delete_confirm);
        }

        if (MediaFileDeleteManager.isSystemRes(sourceId)) {
            message = getString(R.string.resource_delete_confirm_4);
            dialog.setPositiveEnable(false);
        }
        Log.d(TAG, "title :" + title + "  message:" + message);

        dialog.setTitle(title).setMessage(message);
        dialog.setPositiveClickListener(new SampleDialog.PositiveClickListener() {
            @Override
            public void positiveOnClick() {
                // Confirming leaves select mode on the adapter but does not redraw it, then asks
                // the delete manager to delete the source.
                mAdapter.setInSelectMode(false);
                MainManager.getInstance().getMediaFileDeleteManager().deleteMediaSource(sourceId, sourceType);
            }
        });

        dialog.setDismissListener(new SampleDialog.DismissListener() {
            @Override
            public void dismiss() {
                Log.d(TAG, "showDeleteDialog dismiss.");
            }
        });

        dialog.show(activity.getSupportFragmentManager(), "deleteDialog");
    }

    @Override
    public void initData() {

    }

    /**
     * Rebuilds the whole grid from the resource manager's current list. Media type 4 keeps
     * resource type 1, 5 keeps 2 and 6 keeps 13, and any other media type falls back to 1. For
     * example, on the type 5 tab only resources whose type is 2 become scenes.
     */
    private void loadData() {
        List<ResourceProtocol.ResourceInfo> srcList = MainManager.getInstance().getResourceManager().getResourceList();
        List<SceneProtocol.SceneInfo> sceneInfoList = new ArrayList<>();
        int type = 1;
        if (mMediaType == 4) {
            type = 1;
        } else if (mMediaType == 5) {
            type = 2;
        } else if (mMediaType == 6) {
            type = 13;
        }

        for (ResourceProtocol.ResourceInfo resourceInfo : srcList) {
            if (resourceInfo.getType() == type) {
                sceneInfoList.add(SceneInfoHelper.getSourceScene(resourceInfo));
            }
        }
        Log.d(TAG, "initData size=" + sceneInfoList.size());
        mAdapter.setNewData(sceneInfoList);
    }

    /**
     * Stores the media type, creates the reply receiver once, then asks for the server source list
     * with the resource manager as the target. The receiver reloads the grid when the answer
     * comes.
     */
    private void requestData(int mediaType) {
        mMediaType = mediaType;
        if (mReceiver == null) {
            mReceiver = getReceiver();
        }
        MainManager.getInstance().getCommandManager().requestGetServerSourceList(MainManager.getInstance().getResourceManager(), mReceiver);
    }

    @Override
    public void initEvent() {

    }

    /**
     * Reacts only to message type 20002 and ignores the response and parameter. It reloads from
     * the resource manager, so the list that manager holds at that moment is what the grid shows.
     */
    private Receiver getReceiver() {
        return (msgType, response, param) -> {
            if (msgType != 20002) {
                return;
            }

            loadData();
        };
    }

    @Override
    public void onPdfScaleChanged(int scale) {

    }

    @Override
    public void onPdfPositionChanged(int page, int totalPage) {

    }

    @Override
    public void onPdfImport(PdfSourceManager.PdfSourceImportBean bean, boolean isPdfUpdate) {
        // Only an import with status 0 is added, and only on the PDF tab. It is appended and the
        // grid scrolls to it, so size - 1 is its position.
        if (bean.getStatus() != 0 || mMediaType != 6) {
            return;
        }

        if (mAdapter != null) {
            mAdapter.addData(SceneInfoHelper.getSourceScene(bean.getInfo()));
            mRecyclerView.scrollToPosition(mAdapter.getData().size() - 1);
        }
    }

    @Override
    public void onResourceImported(ResourceProtocol.ResourceInfo info) {
        // Only resource types 1 and 2 are appended here, each to the tab of its type as in
        // loadData. The new item goes last and the grid scrolls to it.
        if (mAdapter != null && ((info.getType() == 1 && mMediaType != 5 && mMediaType != 6)
                || (info.getType() == 2 && mMediaType == 5))) {
            mAdapter.addData(SceneInfoHelper.getSourceScene(info));
            mRecyclerView.scrollToPosition(mAdapter.getData().size() - 1);
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");
        if (mAdapter != null) {
            // The adapter is torn down with the view. isLazyLoad is reset so the next onResume
            // builds a new one for the new view.
            mAdapter.destroy();
        }
        isLazyLoad = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        mReceiver = null;
    }

    /**
     * Runs on the main thread. A source size change, add, remove or rename refetches the list for
     * this tab and drops select mode. Other change types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleDeviceStatusChanged(EventMessage.DeviceStatusChanged statusChanged) {
        Logger.d("debug_resource", "FrmSelectResourcePopup handleDeviceStatusChanged");
        if (statusChanged.type == SceneProtocol.DEVICE_CHANGED_TYPE_SOURCE_SIZE
                || statusChanged.type == SceneProtocol.DEVICE_CHANGED_TYPE_SOURCE_ADD
                || statusChanged.type == SceneProtocol.DEVICE_CHANGED_TYPE_SOURCE_REMOVE
                || statusChanged.type == SceneProtocol.DEVICE_CHANGED_TYPE_SOURCE_RENAME) {
            requestData(mMediaType);
            if (mAdapter != null && mAdapter.isInSelectMode()) {
                mAdapter.setInSelectMode(false);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Thumbnail adapter whose select-mode flag decides whether each cell shows the shadow and
     * delete overlays. The fragment flips the flag and must call notifyDataSetChanged for cells to
     * redraw.
     */
    public static class MediaFileScrollAdapter extends MediaFileThumbRecycleAdapter {
        private static final String TAG = "MediaFileScrollAdapter";
        /**
         * Set only through setSelectPosition. It is not read in the shown code.
         */
        private int selectPosition;
        private boolean isInSelectMode;

        public boolean isInSelectMode() {
            return isInSelectMode;
        }

        public void setSelectPosition(int selectPosition) {
            this.selectPosition = selectPosition;
        }

        public void setInSelectMode(boolean selectStatus) {
            Log.d(TAG, "setSelectStatus selectStatus " + selectStatus);
            isInSelectMode = selectStatus;
        }

        public MediaFileScrollAdapter(int layoutResId, List<SceneProtocol.SceneInfo> data) {
            super(layoutResId, data);
        }

        /**
         * Fills rect with the on-screen visible bounds of the item's root view. If no view is
         * bound at that position, rect is left unchanged.
         */
        public void getGlobalRect(int position, Rect rect) {
            View viewRoot = getViewByPosition(position, R.id.layoutRoot);
            if (viewRoot != null) {
                viewRoot.getGlobalVisibleRect(rect);
            }
        }

        /**
         * Counts the data items plus the header and footer views. For example, 10 scenes with no
         * header or footer give 10.
         */
        @Override
        public int getItemCount() {
            int count = super.getItemCount();
            count += mHeaderViewCount + mFooterViewCount;
            return count;
        }

        @Override
        public void replaceData(Collection<? extends SceneProtocol.SceneInfo> data) {
            // Copies the new items into the current list unless the same list was passed, since
            // clearing it first would empty the source as well.
            if (data != mData) {
                mData.clear();
                mData.addAll(data);
            }
            notifyDataSetChanged();
        }

        @Override
        public void setNewData(List<SceneProtocol.SceneInfo> data) {
            // Adopts the passed list as the backing list, or a new empty list for null, so later
            // addData calls change the caller's list too.
            mData = data == null ? new ArrayList<>() : data;
            notifyDataSetChanged();
        }

        @Override
        public ScenePreviewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Log.d(TAG, "onCreateViewHolder " + viewType);
            return super.onCreateViewHolder(parent, viewType);
        }

        @Override
        protected boolean isSelected(int position) {
            // Selected only for position -10000, which no non-negative position matches, so every
            // cell draws as not selected.
            return position == -10000;
        }

        @Override
        protected void convert(ScenePreviewHolder holder, SceneProtocol.SceneInfo scene) {
            // The index is found by a list search and used only for logging.
            int index = getData().indexOf(scene);
            Log.d(TAG, "MediaFileScrollAdapter convert index " + index);
            super.convert(holder, scene);

            RelativeLayout layoutRoot = holder.getView(R.id.layoutRoot);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) layoutRoot.getLayoutParams();
            // Each cell wraps its content in width, with zero outer margins, and its preview is
            // inset 6 dp on every side.
            layoutRoot.getLayoutParams().width = RecyclerView.LayoutParams.WRAP_CONTENT;

            int margin = SizeUtils.dp2px(0);
            int marginTop = 0;
            int marginLeft = margin, marginRight = margin;
            Log.d(TAG, "ScrollAdapter marginTop=" + marginTop + " layoutPos="
                    + holder.getLayoutPosition() + " childCount=" + getRecyclerView().getChildCount()
                    + " MainViewHelper.getMainHeaderToolbarHeight()=" + MainViewHelper.getMainHeaderToolbarHeight());
            layoutParams.setMargins(marginLeft, marginTop, marginRight, 0);

            RelativeLayout.LayoutParams layoutParamsPreview = (RelativeLayout.LayoutParams) holder.getView(R.id.layoutPreview).getLayoutParams();
            layoutParamsPreview.leftMargin = SizeUtils.dp2px(6);
            layoutParamsPreview.rightMargin = SizeUtils.dp2px(6);
            layoutParamsPreview.topMargin = SizeUtils.dp2px(6);
            layoutParamsPreview.bottomMargin = SizeUtils.dp2px(6);

            TextView tvTime = holder.getView(R.id.tvTime);
            RelativeLayout.LayoutParams layoutParamsTv = (RelativeLayout.LayoutParams) tvTime.getLayoutParams();
            layoutParamsTv.setMarginStart(0);
            // The -1 is RelativeLayout.TRUE, so the time label aligns to the parent's end with a 5
            // dp end margin.
            layoutParamsTv.addRule(RelativeLayout.ALIGN_PARENT_END, -1);
            layoutParamsTv.setMarginEnd(SizeUtils.dp2px(5));
            RelativeLayout layoutBg = holder.getView(R.id.layoutBg);
            layoutBg.setBackgroundResource(R.drawable.selector_edit_scene_item_preview_bg);
            holder.getView(R.id.ivSelected).setBackgroundResource(R.drawable.selector_border_edit_scene_item_preview);
            View pb = holder.getView(R.id.progress);
            // The progress view is hidden for every bound cell.
            pb.setVisibility(View.GONE);

            Log.d(TAG, "convert isInSelectMode " + isInSelectMode);
            // Cells only pick up a change of select mode when rebound, which is why each toggle
            // elsewhere is followed by a notifyDataSetChanged.
            if (isInSelectMode) {
                Log.d(TAG, "shadow visibility");
                holder.getView(R.id.shadow).setVisibility(View.VISIBLE);
                holder.getView(R.id.delete).setVisibility(View.VISIBLE);
            } else {
                Log.d(TAG, "shadow gone");
                holder.getView(R.id.shadow).setVisibility(View.GONE);
                holder.getView(R.id.delete).setVisibility(View.GONE);
            }
        }
    }
}
