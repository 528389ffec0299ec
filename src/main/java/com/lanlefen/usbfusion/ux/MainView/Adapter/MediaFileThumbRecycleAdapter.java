/*
 * Shows scene thumbnails in a RecyclerView, keeps one highlighted position, and hands per-type
 * preview work (create, destroy, video play, hide, expand) to strategy objects picked by scene
 * type from a static table. Holders that attach while the list is visible are pinned and recorded
 * in mViewHolders, with the SceneInfo they had at attach kept at the same index in mHoldersValue.
 * Detach, selection changes, hide/expand, PDF and thumbnail callbacks, and device command
 * responses all walk that list to reach the on-screen holders. Callers pair each register method
 * with its unregister method. Data enters through replaceData (DiffUtil) or setNewData (asserts
 * unique ids), and highlighting follows the scene manager's current scene id.
 */
package com.lanlefen.usbfusion.ux.MainView.Adapter;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListUpdateCallback;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.controller.PdfSourceManager;
import com.lanlefen.usbfusion.controller.PdfWorkAround;
import com.lanlefen.usbfusion.controller.SceneManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.EventMessage;
import com.lanlefen.usbfusion.model.NoteProtocol;
import com.lanlefen.usbfusion.model.ResourceProtocol;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.Assertions;
import com.lanlefen.usbfusion.utils.Log;
import com.lanlefen.usbfusion.ux.MainView.Model.ScenePreviewHolder;
import com.lanlefen.usbfusion.ux.MainView.SourceStrategy.ComposeSourceStrategy;
import com.lanlefen.usbfusion.ux.MainView.SourceStrategy.MediaFilePresetSourceStrategy;
import com.lanlefen.usbfusion.ux.MainView.SourceStrategy.NoteSourceStrategy;
import com.lanlefen.usbfusion.ux.MainView.SourceStrategy.OSDSourceStrategy;
import com.lanlefen.usbfusion.ux.MainView.SourceStrategy.SourceContext;
import com.lanlefen.usbfusion.ux.MainView.SourceStrategy.SourceStrategy;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Besides binding items, this adapter receives command responses and listens for PDF
 * page/thumbnail events and scene-manager source thumbnail changes; each callback routes by scene
 * id or source id to the matching pinned holders.
 */
public class MediaFileThumbRecycleAdapter extends BaseQuickAdapter<SceneProtocol.SceneInfo, ScenePreviewHolder> implements Receiver, PdfSourceManager.IPdfSourceObserver, PdfWorkAround.OnPdfGetSourceThumbListener, SceneManager.SourceThumbChangedListener {
    private static final String TAG = "debug_mediafile_recyclerview";
    /**
     * Static, so all adapter instances share these strategy objects. SourceContext.findStrategy
     * picks the entry whose key equals a scene type. Types 1, 2 and 3 each get their own
     * ComposeSourceStrategy; 0, 4 and 5 get preset, note and OSD strategies. Callers null-check
     * the lookup, so a type with no entry, such as the add-new types -1..-3, is skipped.
     */
    private static List<SourceContext> algs = new ArrayList<>();

    /**
     * downX, upX and mTouchDownPts are written by mTouchListener and read by isShortClick; they
     * hold the latest touch on any item.
     */
    private float downX;
    private float upX;
    private long mTouchDownPts;
    private int mSelectSceneId = -1;
    /**
     * Position of the highlighted item, or -1 for none. It is changed by setSelectIndex, unSelect,
     * remove and notifyItemMove, and by convert whenever it binds the current scene.
     */
    private int mSelectIdx = -1;

    static {
        algs.add(new SourceContext(2,new ComposeSourceStrategy()));
        algs.add(new SourceContext(1,new ComposeSourceStrategy()));
        algs.add(new SourceContext(0,new MediaFilePresetSourceStrategy()));
        algs.add(new SourceContext(3,new ComposeSourceStrategy()));
        algs.add(new SourceContext(4,new NoteSourceStrategy()));
        algs.add(new SourceContext(5,new OSDSourceStrategy()));
    }

    /**
     * Converted from dp to px once, when the class loads, using the display density at that
     * moment.
     */
    public static final int HOLDER_WIDTH = SizeUtils.dp2px(128);
    public static final int HOLDER_HEIGHT = SizeUtils.dp2px(72);


    /**
     * Incremented by addHeaderView and addFooterView, then subtracted in getAdapterPosition and
     * getItemCount so that positions count only scene rows.
     */
    protected int mHeaderViewCount = 0;
    protected int mFooterViewCount = 0;

    /**
     * layoutResId is the item layout that BaseQuickAdapter inflates for each row, and data becomes
     * the backing mData.
     */
    public MediaFileThumbRecycleAdapter(int layoutResId, List<SceneProtocol.SceneInfo> data) {
        super(layoutResId, data);
    }

    /**
     * Subscribes to EventBus (handleVideoStateChanged) and to command notifications
     * (handleReceive). Pair this with unregisterEventBus, because EventBus rejects a second
     * register of the same subscriber.
     */
    public void registerEventBus() {
        EventBus.getDefault().register(this);
        MainManager.getInstance().getCommandManager().regNotifyReceiver(this);
    }

    /**
     * PdfWorkAround keeps a single listener, so this adapter replaces whichever listener was set
     * before. The matching unregister sets null, which drops the listener whoever set it.
     */
    public void registerPdfWorkaround() {
        PdfWorkAround.getInstance().setListener(this);
    }

    public void unregisterPdfWorkaround() {
        PdfWorkAround.getInstance().setListener(null);
    }

    public void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
        MainManager.getInstance().getCommandManager().unregNotifyReceiver(this);
    }

    /**
     * Needed for onSourceThumbChanged to fire; pair it with unregisterSourceThumbChanged.
     */
    public void registerSourceThumbChanged() {
        MainManager.getInstance().getSceneManager().registerSourceThumbChangedListener(this);
    }

    public void unregisterSourceThumbChanged() {
        MainManager.getInstance().getSceneManager().unregisterSourceThumbChangedListener(this);
    }

    /**
     * Lets the strategy of each pinned holder release that holder's preview, drops the PDF
     * listener and empties mViewHolders. It does not undo registerEventBus or
     * registerSourceThumbChanged, so callers still call those unregister methods themselves.
     */
    public void destroy() {
        for (ScenePreviewHolder holder : mViewHolders) {
            SourceStrategy deal = SourceContext.findStrategy(algs, holder.getSceneInfo().getType());
            if (deal != null) {
                deal.onDestroy(holder.getSceneInfo(), holder);
            }
        }
        unregisterPdfWorkaround();
        mViewHolders.clear();
    }


    /**
     * oldData is the same list object as mData, not a copy, so the diff must be computed before
     * mData is cleared. calculateDiff runs synchronously here; after the clear, oldData would read
     * as the new list.
     */
    @Override
    public void replaceData(Collection<? extends SceneProtocol.SceneInfo> data) {
        List<SceneProtocol.SceneInfo> newData = new ArrayList<>(data);
        List<SceneProtocol.SceneInfo> oldData = mData;
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldData.size();
            }

            @Override
            public int getNewListSize() {
                return newData.size();
            }

            // Items are matched by full equals, the same test used for contents. An item whose
            // fields changed therefore shows up as a removal plus an insertion rather than an
            // in-place change, and a null old entry never matches.
            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                return oldData.get(oldItemPosition) != null &&
                        oldData.get(oldItemPosition).equals(newData.get(newItemPosition));
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                return oldData.get(oldItemPosition) != null &&
                        oldData.get(oldItemPosition).equals(newData.get(newItemPosition));
            }

            // Builds a Bundle holding KEY_INFO when the two items differ and returns null
            // otherwise. The payload form of onBindViewHolder turns KEY_INFO into a call to
            // convert alone.
            @Override
            public Object getChangePayload(int oldItemPosition, int newItemPosition) {
                SceneProtocol.SceneInfo oldItem = oldData.get(oldItemPosition);
                SceneProtocol.SceneInfo newItem = newData.get(newItemPosition);
                Bundle diffBundle = new Bundle();
                if (!newItem.equals(oldItem)) {
                    diffBundle.putString(KEY_INFO, "");
                }
                if (diffBundle.size() == 0) {
                    return null;
                }
                return diffBundle;
            }
        });
        // mData is refilled from data, which has the same contents as newData, so the dispatched
        // positions line up with the list that was diffed.
        mData.clear();
        mData.addAll(data);
        // Each DiffUtil update becomes the matching notify call, with logging added; the positions
        // are passed on unchanged.
        diffResult.dispatchUpdatesTo(new ListUpdateCallback() {
            @Override
            public void onInserted(int position, int count) {
                Log.d(TAG, "dispatchUpdatesTo onInserted position=" + position);
                notifyItemRangeInserted(position, count);
            }

            @Override
            public void onRemoved(int position, int count) {
                Log.d(TAG, "dispatchUpdatesTo onRemoved position=" + position);
                notifyItemRangeRemoved(position, count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                Log.d(TAG, "dispatchUpdatesTo onMoved fromPosition=" + fromPosition + " toPosition=" + toPosition);
                notifyItemMoved(fromPosition, toPosition);
            }

            @Override
            public void onChanged(int position, int count, Object payload) {
                Log.d(TAG, "dispatchUpdatesTo onChanged position=" + position);
                notifyItemRangeChanged(position, count, payload);
            }
        });
    }

    /**
     * O(n²) duplicate check. For each item it counts the items with the same id, itself included,
     * and a second match trips Assertions.checkState(false). Example: ids [5, 7, 5] reach count 2
     * at the third element while checking the first. Ids must be unique because holders,
     * thumbnails and selection are all looked up by id.
     */
    @Override
    public void setNewData(List<SceneProtocol.SceneInfo> data) {
        for (SceneProtocol.SceneInfo info : data) {
            int count = 0;
            for (SceneProtocol.SceneInfo temp : data) {
                if (info.getId() == temp.getId()) {
                    count++;
                }
                if (count >= 2) {
                    Assertions.checkState(false);
                }
            }
        }

        super.setNewData(data);
    }

    /*
    position without header views
     */
    protected int getAdapterPosition(RecyclerView.ViewHolder holder) {
        // holder.getAdapterPosition() returns -1 while a holder has no position, so with no
        // headers the result stays -1, which onViewDetachedFromWindow tests for.
        return holder.getAdapterPosition() - mHeaderViewCount;
    }


    @Override
    public int addHeaderView(View header, int index, int orientation) {
        mHeaderViewCount++;
        return super.addHeaderView(header, index, orientation);
    }

    @Override
    public int addFooterView(View view, int index, int orientation) {
        mFooterViewCount++;
        return super.addFooterView(view, index, orientation);
    }

    /**
     * Subtracts the counted headers and footers from the superclass count.
     */
    @Override
    public int getItemCount() {
        return super.getItemCount() - mHeaderViewCount - mFooterViewCount;
    }


    public static final String KEY_INFO = "key_info";


    /**
     * Only the first payload is read, and it is cast to Bundle. Each key in it is dispatched, and
     * KEY_INFO reruns convert alone. mData is indexed with the raw position, without subtracting
     * mHeaderViewCount.
     */
    @Override
    public void onBindViewHolder(ScenePreviewHolder holder, int position, List<Object> payloads) {
        Log.d(TAG, "onBindViewHolder payloads position " + position);
        if (payloads.isEmpty()) {
            Log.d(TAG, "payloads isEmpty onBindViewHolder " + position);
            onBindViewHolder(holder, position);
        } else {
            Bundle bundle = (Bundle) payloads.get(0);
            SceneProtocol.SceneInfo sceneInfo = mData.get(position);
            Log.d(TAG, "payloads convert " + position);
            Log.d(TAG, "payloads set size " + bundle.keySet().size());
            for (String key : bundle.keySet()) {
                Log.d(TAG, "bundle.keySet key " + key);
                //通过key 与 switch 可以实现只更新需求的数据
                switch (key) {
                    case KEY_INFO:
                        convert(holder, sceneInfo);
                        Log.d("debug_preview_holder", "onBindViewHolder KEY_INFO item=" + sceneInfo);
                        break;
                }
            }
        }
    }

    /**
     * super.onBindViewHolder runs convert first. This method then stores the item and a weak
     * context reference on the holder, which attach, detach and the callbacks read later. Finally
     * it sets the highlight from mSelectIdx against the raw position, which overrides the
     * highlight convert set from the current scene.
     */
    @Override
    public void onBindViewHolder(ScenePreviewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        int viewType = holder.getItemViewType();
        if (viewType != HEADER_VIEW && viewType != FOOTER_VIEW) {
            if (holder != null) {
                holder.setSceneInfo(getItem(getAdapterPosition(holder)));
                holder.setContext(new WeakReference<>(mContext));
            }
            SceneProtocol.SceneInfo item = getItem(getAdapterPosition(holder));
            Log.d(TAG, "onBindViewHolder position=" + position + " getAdapterPosition=" + getAdapterPosition(holder) + " footType=" + FOOTER_VIEW + " viewType=" + holder.getItemViewType() + " sceneInfo=" + (item == null ? "null" : item));
            RelativeLayout layoutRoot = holder.getView(R.id.layoutRoot);
            if (mSelectIdx == position) {
                layoutRoot.setSelected(true);
                Log.d("setSelectIndex", "onBindViewHolder setSelected true");
                holder.getView(R.id.ivMore).setVisibility(View.VISIBLE);
            } else {
                layoutRoot.setSelected(false);
                Log.d("setSelectIndex", "onBindViewHolder setSelected false");
                holder.getView(R.id.ivMore).setVisibility(View.GONE);
            }
        }
    }


    /**
     * Highlight here comes from isSelected (the scene manager's current scene), and a match writes
     * that item's index into mSelectIdx, so binding can move the selection. It then sets the
     * label, swaps between the add-new tile and the preview, hides tvTime in certain layer setups,
     * and wires the click, long-click and touch listeners.
     */
    @Override
    protected void convert(ScenePreviewHolder helper, SceneProtocol.SceneInfo item) {
        Log.d(TAG, "convert index=" + getData().indexOf(item)  +" isSelected=" + isSelected(item.getId()) + " name=" + item.getName());
        RelativeLayout layoutRoot = helper.getView(R.id.layoutRoot);
        ImageView ivScreenMirror = helper.getView(R.id.ivScreenMirror);
        ViewGroup.LayoutParams layoutParams = layoutRoot.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        helper.getView(R.id.ivSelected).setVisibility(View.VISIBLE);
        if (isSelected(item.getId())) {
            layoutRoot.setSelected(true);
            // indexOf relies on equals, so this is the first item equal to the bound one.
            mSelectIdx = getData().indexOf(item);
            Log.d(TAG, "convert setSelected true mSelectIdx=" + mSelectIdx + " id=" + item.getId() + " curId=" + MainManager.getInstance().getSceneManager().getCurrentSceneId() + " curSceneId=" + MainManager.getInstance().getSceneManager().getCurrentScene().getId());
            helper.getView(R.id.ivMore).setVisibility(View.VISIBLE);
        } else {
            Log.d("setSelectIndex", "convert setSelected false");
            layoutRoot.setSelected(false);
            helper.getView(R.id.ivMore).setVisibility(View.GONE);
        }

        if (item != null) {
            // Type 4 items are labelled with their 1-based list index; others use their name, or
            // the default name formatted with the 1-based index (the third item gets 3).
            if (item.getType() != 4) {
                if (item.hasName()) {
                    helper.setText(R.id.tvName, item.getName());
                } else {
                    helper.setText(R.id.tvName, String.format(Locale.getDefault(), mContext.getString(R.string.scene_default_name), getData().indexOf(item) + 1));
                }
                LogUtils.d("updateName convert position=" + getData().indexOf(item) + " item=" + item);
            } else {
                helper.setText(R.id.tvName, String.valueOf(getData().indexOf(item)+1));
            }

            // Types -1, -2 and -3 are drawn as the add-new tile. mFtbEnable (set by
            // disableSpecialButton) disables the tile and its name and icon.
            if (item.getType() == -1 || item.getType() == -2 || item.getType() == -3) {
                helper.setVisible(R.id.progress, false);
                helper.setVisible(R.id.tvTime, false);
                helper.setVisible(R.id.glSurfaceView, false);
                helper.setVisible(R.id.layoutAddNew, true);
                helper.getView(R.id.ivSelected).setVisibility(View.GONE);
                helper.setVisible(R.id.ivPreview, false);
                if (mFtbEnable) {
                    layoutRoot.setEnabled(false);
                    helper.getView(R.id.tvName).setEnabled(false);
                    helper.getView(R.id.ivGraphicsNew).setEnabled(false);
                } else {
                    layoutRoot.setEnabled(true);
                    helper.getView(R.id.tvName).setEnabled(true);
                    helper.getView(R.id.ivGraphicsNew).setEnabled(true);
                }
            } else {
                helper.setVisible(R.id.layoutAddNew, false);
                helper.getView(R.id.ivSelected).setVisibility(View.VISIBLE);
                helper.setVisible(R.id.ivPreview, true);
                // The mirror icon shows only for template 2 whose first layer has source type 9;
                // the size check keeps get(0) away from an empty layer list.
                ivScreenMirror.setVisibility(item.getTemplate() == 2 && item.getLayerList().size()>0 && item.getLayerList().get(0).getSourceType() == 9 ? View.VISIBLE : View.GONE);

                // For template 2, a first layer with source id 0 hides the preview image again
                // after it was shown above.
                if (item.getLayerList().size()>0 && item.getTemplate() == 2 && item.getLayerList().get(0).getSourceId() == 0) {
                    helper.getView(R.id.ivPreview).setVisibility(View.GONE);
                }
            }

            // Layers 2 and 13 are checked independently; each one that exists with source id 0
            // hides tvTime. These checks only ever hide tvTime, never show it.
            SceneProtocol.LayerInfo layerInfo2 = SceneManager.findLayer(item, 2);
            if (layerInfo2 != null && layerInfo2.getSourceId() == 0) {
                helper.setVisible(R.id.tvTime, false);
            }

            SceneProtocol.LayerInfo layerInfo13 = SceneManager.findLayer(item, 13);
            if (layerInfo13 != null && layerInfo13.getSourceId() == 0) {
                helper.setVisible(R.id.tvTime, false);
            }

            // An empty layer list leaves tvTime as it is, like the guarded checks above.
            SceneProtocol.LayerInfo layerInfo = item.getLayerList().isEmpty() ? null : item.getLayerList().get(0);
            if (layerInfo != null && layerInfo.getSourceType() == 0) {
                helper.setVisible(R.id.tvTime, false);
            }
        }
        // The child ids are registered again on every bind, and BaseQuickAdapter routes them to
        // its item-child click listeners. mTouchListener records coordinates for isShortClick.
        helper.addOnClickListener(R.id.layoutRoot);
        helper.addOnLongClickListener(R.id.layoutRoot);
        helper.addOnClickListener(R.id.ivMore);
        helper.setOnTouchListener(R.id.layoutRoot, mTouchListener);
    }



    /*
    Scene & Layer Get
     */

    public void setSelected(int sceneId) {
        for (SceneProtocol.SceneInfo info : getData()) {
            if (sceneId == info.getId()) {
                setSelectIndex(getData().indexOf(info));
            }
        }
    }


    @Override
    public void onViewAttachedToWindow(ScenePreviewHolder holder) {
        // The hidden-list check runs before super, so a holder attached while the list is hidden
        // is neither pinned nor given a strategy preview.
        if (getRecyclerView().getVisibility() != View.VISIBLE){
            return;
        }

        long t0 = TimeUtils.getNowMills();
        // Holders that reach mViewHolders are pinned while attached; onViewDetachedFromWindow
        // sets them recyclable again. Headers, footers, items of type -1 and anything attached
        // while the list was hidden are not pinned.
        super.onViewAttachedToWindow(holder);

        if (holder.getItemViewType() == HEADER_VIEW || holder.getItemViewType() == FOOTER_VIEW) {
            return;
        }
        SceneProtocol.SceneInfo sceneInfo = holder.getSceneInfo();
        if (sceneInfo == null) {
            return;
        }
        Log.d(TAG, "onViewAttachedToWindow scene name=" + sceneInfo.getName() + " sceneId=" + sceneInfo.getId() + " sceneType=" + sceneInfo.getType() + " pos=" + getAdapterPosition(holder) + " mSelectIdx=" + mSelectIdx);

        // Type -1 rows only clear the preview bitmap and return before the pinning at the end, so
        // their detach finds no entry and skips strategy cleanup.
        if (sceneInfo.getType() == -1) {
            ImageView ivPreview = holder.getView(R.id.ivPreview);
            ivPreview.setImageBitmap(null);
            return;
        }
        int sceneType = sceneInfo.getType();
        SourceStrategy strategy = SourceContext.findStrategy(algs, sceneType);
        if (strategy != null) {
            strategy.onCreate(sceneInfo, this, holder);
        }
        int realId = MainManager.getInstance().getSceneManager().getCurrentSceneId();
        // All three conditions must hold. Example: mSelectIdx 2, holder at 2, scene id 105 equal
        // to the current id: the video starts. An id of 100 or less never qualifies, which matches
        // isSelected.
        if (getAdapterPosition(holder) == mSelectIdx && sceneInfo.getId() == realId && realId > 100) {
            // Video preview applies to type 0, or to type 3 with template 2, and only when the
            // scene has a layer found with id 2.
            if (sceneType == 0 || (sceneType == 3 && sceneInfo.getTemplate() == 2)) {
                SceneProtocol.LayerInfo layerInfo = SceneManager.findLayer(sceneInfo, 2);
                if (layerInfo != null) {
                    Log.d("debug_recyclerview", "convert findVideoLayer");
                    if (strategy != null) {
                        strategy.onVideoPlay(sceneInfo, holder, true);
                    }
                }
            }
            holder.getView(R.id.ivMore).setVisibility(View.VISIBLE);
        } else if (getAdapterPosition(holder) != mSelectIdx) {
            RelativeLayout layoutRoot = holder.getView(R.id.layoutRoot);
            if (layoutRoot != null) {
                Log.d("setSelectIndex", "onViewAttachedToWindow setSelected false");
                layoutRoot.setSelected(false);
            }
        }
        Log.d("debug_preview_holder", "onViewAttachedToWindow getAdapterPosition=" + getAdapterPosition(holder)+" cost time=" + (TimeUtils.getNowMills() - t0));
        // Both lists are appended together so that detach can find the attach-time SceneInfo at
        // the same index as the holder.
        holder.setIsRecyclable(false);
        mViewHolders.add(holder);
        mHoldersValue.add(sceneInfo);
    }

    /**
     * Clears the highlight and more-button at mSelectIdx, stops video on the pinned holder there
     * if the scene is type 0 or type 3 with template 2 and has layer 2, then sets -1. && binds
     * tighter than ||, so the condition reads the same as the parenthesized one in
     * onViewAttachedToWindow.
     */
    public void unSelect(){
        Log.d("setSelectIndex", "unSelect mSelectIdx = -1");
        if (mSelectIdx != -1) {
            RelativeLayout curLayout = (RelativeLayout) getViewByPosition(mSelectIdx, R.id.layoutRoot);
            if (curLayout != null) {
                curLayout.setSelected(false);
            }
            ImageView imageView = (ImageView) getViewByPosition(mSelectIdx, R.id.ivMore);
            if (imageView != null) {
                imageView.setVisibility(View.GONE);
            }
            SceneProtocol.SceneInfo sceneInfo = getItem(mSelectIdx);
            if (sceneInfo != null) {
                int sceneType = getItem(mSelectIdx).getType();
                if (sceneType == 0 || sceneType == 3 && sceneInfo.getTemplate() == 2) {
                    SceneProtocol.LayerInfo layerInfo = SceneManager.findLayer(sceneInfo, 2);
                    if (layerInfo != null) {
                        Log.d("debug_recyclerview", "cancel selected findVideoLayer");
                        for (ScenePreviewHolder holder : mViewHolders) {
                            if (getAdapterPosition(holder) == mSelectIdx) {
                                Log.d("debug_recyclerview", "cancel selected find viewHolder");
                                SourceStrategy dealStrategy = SourceContext.findStrategy(algs, sceneType);
                                if (dealStrategy != null) {
                                    Log.d("debug_recyclerview", "cancel selected find dealStrategy");
                                    dealStrategy.onVideoPlay(sceneInfo, holder, false);
                                }
                            }
                        }
                    }
                }
            }
        }
        mSelectIdx = -1;
    }


    /**
     * Selecting the current index returns at once, so a repeated selection does not restart video.
     * The old position is cleared as in unSelect, with postInvalidate added. The new position is
     * then highlighted directly through its pinned holder when one is found, otherwise through a
     * rebind, and video starts for type 0 or type 3 with template 2. An index of -1 only clears.
     */
    public void setSelectIndex(int index) {
        if(index == mSelectIdx){
            return;
        }
        if (mSelectIdx != -1) {
            RelativeLayout curLayout = (RelativeLayout) getViewByPosition(mSelectIdx, R.id.layoutRoot);
            if (curLayout != null) {
                curLayout.setSelected(false);
                curLayout.postInvalidate();
            }
            ImageView imageView = (ImageView) getViewByPosition(mSelectIdx, R.id.ivMore);
            if (imageView != null) {
                imageView.setVisibility(View.GONE);
                imageView.postInvalidate();
            }
            SceneProtocol.SceneInfo sceneInfo = getItem(mSelectIdx);
            if (sceneInfo != null) {
                int sceneType = getItem(mSelectIdx).getType();
                if (sceneType == 0 || sceneType == 3 && sceneInfo.getTemplate() == 2) {
                    SceneProtocol.LayerInfo layerInfo = SceneManager.findLayer(sceneInfo, 2);
                    if (layerInfo != null) {
                        Log.d("debug_recyclerview", "cancel selected findVideoLayer");
                        for (ScenePreviewHolder holder : mViewHolders) {
                            if (getAdapterPosition(holder) == mSelectIdx) {
                                Log.d("debug_recyclerview", "cancel selected find viewHolder");
                                SourceStrategy dealStrategy = SourceContext.findStrategy(algs, sceneType);
                                if (dealStrategy != null) {
                                    Log.d("debug_recyclerview", "cancel selected find dealStrategy");
                                    dealStrategy.onVideoPlay(sceneInfo, holder, false);
                                }
                            }
                        }
                    }
                }
            }
        }


        mSelectIdx = index;
        if (index != -1) {
            ImageView ivMore = null;
            boolean isSetNew = false;
            ScenePreviewHolder viewHolder = null;
            // This match uses the raw holder.getAdapterPosition(), while the video loops use the
            // header-adjusted getAdapterPosition(holder); the two agree only when mHeaderViewCount
            // is 0. If several holders match, the last one wins.
            for (ScenePreviewHolder holder : mViewHolders) {
                if (holder.getAdapterPosition() == index) {
                    viewHolder = holder;
                }
            }
            RelativeLayout curLayout = viewHolder == null ? null : (RelativeLayout) viewHolder.getView(R.id.layoutRoot);
            if (curLayout != null) {
                curLayout.setSelected(true);
                isSetNew = true;
            }
            Log.d("debug_recyclerview", "setSelectIndex root=" + curLayout);
            if (viewHolder != null)
                ivMore = viewHolder.getView(R.id.ivMore);
            if (ivMore != null) {
                ivMore.setVisibility(View.VISIBLE);
            } else {
                isSetNew = false;
            }
            // rebind the item when its views could not be updated directly
            if (!isSetNew) {
                notifyItemChanged(index);
            }
            Log.d("debug_recyclerview", "setSelectIndex ivMore=" + ivMore);

            // getItem returns null for an out-of-range index, so a stale index ends the method
            // after the highlight step.
            SceneProtocol.SceneInfo sceneInfo = getItem(index);
            if (sceneInfo == null) {
                return;
            }
            int sceneType = sceneInfo.getType();
            if (sceneType == 0 || sceneType == 3 && sceneInfo.getTemplate() == 2) {
                SceneProtocol.LayerInfo layerInfo = SceneManager.findLayer(sceneInfo, 2);
                if (layerInfo != null) {
                    Log.d("debug_recyclerview", "start selected findVideoLayer");
                    for (ScenePreviewHolder holder : mViewHolders) {
                        if (getAdapterPosition(holder) == index) {
                            Log.d("debug_recyclerview", "start selected find viewHolder");
                            SourceStrategy dealStrategy = SourceContext.findStrategy(algs, sceneType);
                            if (dealStrategy != null) {
                                Log.d("debug_recyclerview", "start selected find dealStrategy");
                                dealStrategy.onVideoPlay(sceneInfo, holder, true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the index of the first item with the given id, or -1 if none has it.
     */
    public int findScenePosition(int sceneId) {
        for (SceneProtocol.SceneInfo sceneInfo : getData()) {
            if (sceneId == sceneInfo.getId()) {
                return getData().indexOf(sceneInfo);
            }
        }
        return -1;
    }

    /**
     * mViewHolders holds pinned holders in attach order; mHoldersValue holds their SceneInfo from
     * attach time, index for index.
     */
    private LinkedList<ScenePreviewHolder> mViewHolders = new LinkedList<>();
    private LinkedList<SceneProtocol.SceneInfo> mHoldersValue = new LinkedList<>();

    /**
     * super runs first. Headers and footers are skipped, and holders never pinned (type -1, or
     * attached while the list was hidden) return after ivMore is hidden, without strategy cleanup.
     */
    @Override
    public void onViewDetachedFromWindow(ScenePreviewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder.getItemViewType() == HEADER_VIEW || holder.getItemViewType() == FOOTER_VIEW) {
            return;
        }
        long t0 = TimeUtils.getNowMills();
        holder.getView(R.id.ivMore).setVisibility(View.GONE);
        int index = mViewHolders.indexOf(holder);
        if (index == -1) {
            return;
        }
        SceneProtocol.SceneInfo sceneInfo = holder.getSceneInfo();
        // A removed item leaves the holder with position -1 and possibly no SceneInfo, so the
        // value recorded at attach chooses the strategy that must release the preview.
        if (sceneInfo == null || getAdapterPosition(holder) == -1) {
            sceneInfo = mHoldersValue.get(index);
        }
        SourceStrategy dealStrategy = SourceContext.findStrategy(algs, sceneInfo.getType());
        if (dealStrategy != null) {
            dealStrategy.onDestroy(sceneInfo, holder);
        }
        Log.d("debug_preview_holder", "onViewDetachedFromWindow  getAdapterPosition="+getAdapterPosition(holder)+" sceneId=" + sceneInfo.getId());
        holder.setIsRecyclable(true);
        mViewHolders.remove(holder);
        // Removes the entry recorded for this holder at attach.
        mHoldersValue.remove(index);
    }


    /**
     * True only when a current scene exists, its id equals sceneId, and sceneId is above 100;
     * scene 100 or below is never highlighted this way.
     */
    protected boolean isSelected(int sceneId) {
        return MainManager.getInstance().getSceneManager().getCurrentScene() != null && sceneId == MainManager.getInstance().getSceneManager().getCurrentSceneId() && sceneId > 100;
    }

    /**
     * Uses the last ACTION_DOWN time, so it must be called right after the touch ends. Because the
     * fields are shared, it reflects the most recent touch on any item.
     */
    public boolean isShortClick() {
        LogUtils.d("isShortClick downX=" + downX+" upX="+upX);
        long currentTime = TimeUtils.getNowMills();
        // Under 400 ms and less than 20 px of raw X travel in either direction.
        return (currentTime - mTouchDownPts) < 400 && Math.abs(upX - downX) < 20f;
    }

    /**
     * Records the down time and raw X on ACTION_DOWN and the latest raw X on move, up or cancel.
     * It then passes the event to the view's own onTouchEvent, so click and long-click still fire,
     * and returns that result.
     */
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mTouchDownPts = TimeUtils.getNowMills();
                downX = event.getRawX();

            }else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                upX = event.getRawX();

            }else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                upX = event.getRawX();

            }
            return v.onTouchEvent(event);
        }
    };

    /**
     * When true, convert disables the add-new tiles (types -1..-3).
     */
    private boolean mFtbEnable = false;

    /**
     * notifyDataSetChanged rebinds every row so that convert applies the new enabled state to the
     * add-new tiles.
     */
    public void disableSpecialButton(boolean ftbEnable) {
        mFtbEnable = ftbEnable;
        notifyDataSetChanged();
    }


    @Override
    public void handleReceive(int cmd, String response, Command command) {

        // Every response reaches all six strategies before the cmd-specific handling below.
        for (SourceContext context : algs) {
            context.getDeal().handleReceive(cmd, response, command);
        }

        // The thumbnail response is parsed with Gson; every pinned holder whose scene id equals
        // the response's scene id handles it, and a null parse result does nothing.
        if (cmd == SceneProtocol.CMD_NOTE_REQUEST_GET_THUMBNAIL) {
            NoteProtocol.ResponseNoteThumbType info = GsonUtils.fromJson(response, NoteProtocol.ResponseNoteThumbType.class);
            if (info != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("all Id:");
                for (ScenePreviewHolder holder : mViewHolders) {
                    sb.append("[");
                    sb.append(holder.getSceneInfo().getId());
                    sb.append("] ");
                }
                for (ScenePreviewHolder holder : mViewHolders) {
                    if (holder.getSceneInfo().getId() == info.getSceneId()) {
                        holder.handleGetThumb(info);
                    }
                }
            }

        } else if (cmd == SceneProtocol.CMD_NOTE_NOTIFY_THUMBNAIL_CHANGED) {
            Log.d("debug_set_note_bg", "CMD_NOTE_NOTIFY_THUMBNAIL_CHANGED");
            NoteProtocol.NotifyNoteThumbChanged info = GsonUtils.fromJson(response, NoteProtocol.NotifyNoteThumbChanged.class);
            if (info != null) {
                updateThumb(info.noteId);
            }
        } else if (cmd == SceneProtocol.CMD_VOLUME_NOTIFY_DB) {
            ResourceProtocol.NotifyVolumeDB[] noteArray = GsonUtils.fromJson(response, GsonUtils.getArrayType(ResourceProtocol.NotifyVolumeDB.class));
            if (noteArray != null) {
                for (ScenePreviewHolder holder : mViewHolders) {
                    holder.updateVolumeDB(noteArray);
                }
            }
        }

    }

    /**
     * Maps scene type 1 to 256 and type 2 to 768. Type 0 is mapped from the source type of its
     * first layer (3 gives 256, 4 or 5 gives 768), so type 0 needs a non-empty layer list.
     * Anything else gives -1.
     */
    private int transSceneToAudioType(SceneProtocol.SceneInfo sceneInfo) {
        if (sceneInfo.getType() == 1) {
            return 256;
        } else if (sceneInfo.getType() == 0 && sceneInfo.getLayerList().get(0).getSourceType() == 3) {
            return 256;
        } else if (sceneInfo.getType() == 1 && sceneInfo.getTemplate() == 2 && sceneInfo.getLayerList().get(0).getSourceType() == 3) {
            return 256;
        } else if (sceneInfo.getType() == 2) {
            return 768;
        } else if (sceneInfo.getType() == 0 && (sceneInfo.getLayerList().get(0).getSourceType() == 5 || sceneInfo.getLayerList().get(0).getSourceType() == 4)) {
            return 768;
        } else if (sceneInfo.getType() == 1 && sceneInfo.getTemplate() == 2 && (sceneInfo.getLayerList().get(0).getSourceType() == 5 || sceneInfo.getLayerList().get(0).getSourceType() == 4)) {
            return 768;
        }
        return -1;
    }

    /**
     * For each pinned holder showing sceneId, asks MainManager to request the note thumbnail with
     * that holder as the target.
     */
    private void updateThumb(int sceneId) {
        Log.d(TAG, "updateThumb  sceneId=" + sceneId);
        for (ScenePreviewHolder holder : mViewHolders) {
            if (sceneId == holder.getSceneInfo().getId()) {
                LogUtils.d("debug_thumb_changed", "position=" + sceneId);
                Log.d("debug_set_note_bg", "requestNoteThumb sceneId=" + sceneId);

                MainManager.getInstance().requestNoteThumb(sceneId, false, holder);
            }
        }


    }

    /**
     * Selection follows a drag swap. Example: a move from 1 to 2 with mSelectIdx 2 sets mSelectIdx
     * to 1, and with mSelectIdx 1 sets it to 2. mSelectIdx is updated before the two updateName
     * calls, because they set the highlight from it.
     */
    public void notifyItemMove(int fromPositon, int toPosition, RecyclerView.ViewHolder fromHolder, RecyclerView.ViewHolder toHolder) {
        LogUtils.d("notifyItemMove fromPositon=" + fromPositon + " toPosition=" + toPosition);
        notifyItemMoved(fromPositon, toPosition);
        if (fromPositon == mSelectIdx) {
            mSelectIdx = toPosition;
        } else if (toPosition == mSelectIdx) {
            mSelectIdx = fromPositon;
        }
        LogUtils.d("notifyItemMove fromPositon=" + fromPositon + " toPosition=" + toPosition+" mSelectIdx="+mSelectIdx);
        int low = Math.min(fromPositon, toPosition);
        int high = Math.max(fromPositon, toPosition);
        updateName(fromHolder, fromPositon, toPosition);
        updateName(toHolder, toPosition, fromPositon);

    }

    /**
     * Note scenes are numbered by their 1-based index in the scene manager's note list, and other
     * scenes use their name or the default name with their index in the scene list. A holder whose
     * scene is not found ends the whole loop, so later holders keep their old labels.
     */
    public void updateAllName(){
        LogUtils.d("updateAllName");
        for (ScenePreviewHolder viewHolder : mViewHolders) {
            TextView textView = viewHolder.itemView.findViewById(R.id.tvName);
            SceneProtocol.SceneInfo item = viewHolder.getSceneInfo();

            if (item.getType() == 4) {
                int index = -1;
                for (SceneProtocol.SceneInfo info : MainManager.getInstance().getSceneManager().getNoteSceneList()) {
                    if (info.getId() == item.getId()) {
                        index = MainManager.getInstance().getSceneManager().getNoteSceneList().indexOf(info);
                        break;
                    }
                }
                if (index == -1) {
                    return;
                }else{
                    index++;
                }
                textView.setText(String.valueOf(index));
                continue;
            }
            int index = -1;
            SceneProtocol.SceneInfo sceneInfo = null;
            for (SceneProtocol.SceneInfo info : MainManager.getInstance().getSceneManager().getSceneList()) {
                if (info.getId() == item.getId()) {
                    index = MainManager.getInstance().getSceneManager().getSceneList().indexOf(info);
                    sceneInfo = info;
                    break;
                }
            }
            if (index == -1) {
                return;
            }
            if (sceneInfo.hasName()) {
                textView.setText(sceneInfo.getName());
            } else {
                textView.setText(String.format(Locale.getDefault(), mContext.getString(R.string.scene_default_name), index + 1));
            }
        }
    }

    /**
     * Labels viewHolder with the item found at currentPos, numbered as if it sat at newPosition,
     * and sets its highlight by comparing mSelectIdx with newPosition.
     */
    public void updateName(RecyclerView.ViewHolder viewHolder, int currentPos, int newPosition) {
        TextView textView = viewHolder.itemView.findViewById(R.id.tvName);
        SceneProtocol.SceneInfo item = getItem(currentPos);
        if (item != null) {
            if (item.getType() == 4) {
                textView.setText(String.valueOf(newPosition + 1));
            } else {
                if (item.hasName()) {
                    textView.setText(item.getName());
                } else {
                    textView.setText(String.format(Locale.getDefault(), mContext.getString(R.string.scene_default_name), newPosition + 1));
                }
            }
        }

        if (mSelectIdx == newPosition) {
            Log.d("setSelectIndex", "updateName setSelected true");
            viewHolder.itemView.findViewById(R.id.layoutRoot).setSelected(true);
        } else {
            Log.d("setSelectIndex", "updateName setSelected false");
            viewHolder.itemView.findViewById(R.id.layoutRoot).setSelected(false);
        }
    }

    /**
     * Writes the name into the SceneInfo itself, then shows it, or the default name with
     * position+1 when hasName is false. If the row has no view or no item, the name is not stored
     * either.
     */
    public void updateName(int position, String name) {
        LogUtils.d("updateName position=" + position+" name="+name);
        TextView textView = (TextView) getViewByPosition(position, R.id.tvName);
        SceneProtocol.SceneInfo item = getItem(position);
        if (textView != null && item != null) {
            LogUtils.d("updateName 1 position=" + position+" name="+name+" hasName="+item.hasName()+" name="+name+" id="+item.getId()+" type="+item.getType());
            item.setName(name);
            if (item.hasName()) {
                LogUtils.d("updateName 2 position=" + position+" name="+name);
                textView.setText(item.getName());
            } else {

                textView.setText(String.format(Locale.getDefault(), mContext.getString(R.string.scene_default_name), position+1));
            }
        }
    }

    /**
     * Forwards to the strategy of each pinned holder so it can pause or hide that preview;
     * expandItems is the counterpart.
     */
    public void hiddenItems() {
        for (ScenePreviewHolder holder : mViewHolders) {
            SourceStrategy strategy = SourceContext.findStrategy(algs, holder.getSceneInfo().getType());
            if (strategy != null) {
                strategy.onHidden(holder.getSceneInfo(), holder);
            }
        }
    }


    public void expandItems() {
        for (ScenePreviewHolder holder : mViewHolders) {
            SourceStrategy strategy = SourceContext.findStrategy(algs, holder.getSceneInfo().getType());
            if (strategy != null) {
                strategy.onExpand(holder.getSceneInfo(), holder);
            }
        }
    }

    /**
     * notifyItemRangeChanged rebinds the rows after the removed one so that their numbering is
     * refreshed. Example: removing 1 of 4 rebinds positions 1 and 2 (size 3 minus 1). Removing the
     * only, selected item gives min(-1, 0) = -1, and selection stays cleared.
     */
    @Override
    public void remove(int position) {
        getData().remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, getData().size() - position);
        if (position == mSelectIdx) {
            Log.d("setSelectIndex", "remove selected  mSelectIdx = -1");
            int old = mSelectIdx;
            mSelectIdx = -1;
            // mSelectIdx is cleared first, so setSelectIndex neither hits its same-index early
            // return nor stops video at the removed slot. Example: with 5 items, removing selected
            // index 2 leaves size 4, and min(3, 2) = 2 selects the item that shifted into slot 2.
            setSelectIndex(Math.min(getData().size() - 1, old));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleVideoStateChanged(EventMessage.VideoStateChangeEvent event) {

    }


    @Override
    public void onPdfImport(PdfSourceManager.PdfSourceImportBean info, boolean isNewImport) {

    }

    @Override
    public void onPdfScaleChanged(int newScale) {

    }

    /**
     * Every pinned holder showing sceneId gets the new PDF page position.
     */
    @Override
    public void onPdfPositionChanged(int newPosition, int sceneId) {
        for (ScenePreviewHolder holder : mViewHolders) {
            if (holder.getSceneInfo().getId() == sceneId) {
                holder.updatePdfPosition(newPosition);
            }
        }
    }

    /**
     * Only the first pinned holder whose first layer uses sourceId is refreshed; break skips any
     * other holder with the same source.
     */
    @Override
    public void onPdfGetSourceThumb(int sourceId) {
        for (ScenePreviewHolder holder : mViewHolders) {
            SceneProtocol.SceneInfo sceneInfo = holder.getSceneInfo();
            if (sceneInfo.getLayerList().size()>0 && sceneInfo.getLayerList().get(0) != null && sceneInfo.getLayerList().get(0).getSourceId() == sourceId) {
                holder.requestPicThumb(sourceId);
                break;
            }
        }
    }

    /**
     * Same lookup as onPdfGetSourceThumb, but only type 0 scenes are considered, and the first
     * match ends the loop.
     */
    @Override
    public void onSourceThumbChanged(int sourceId) {
        for (ScenePreviewHolder holder : mViewHolders) {
            SceneProtocol.SceneInfo sceneInfo = holder.getSceneInfo();
            if (sceneInfo.getType() != 0) {
                continue;
            }
            if (sceneInfo.getLayerList().size()>0 && sceneInfo.getLayerList().get(0) != null && sceneInfo.getLayerList().get(0).getSourceId() == sourceId) {
                holder.requestPicThumb(sourceId);
                break;
            }
        }
    }
}
