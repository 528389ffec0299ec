/*
 * Shows scenes as thumbnail cards in a RecyclerView for one of several display modes, and keeps
 * each card's name, selection highlight, key icon, preview and video state up to date. Per-item
 * preview work is handed to a SourceStrategy chosen from the display type and the scene type:
 * onCreate when a card attaches, onDestroy when it detaches, and onVideoPlay when selection moves.
 * Attached holders are tracked in two parallel lists, which route command responses, PDF events
 * and source-thumbnail changes to the cards on screen. One selected index drives the highlight,
 * the more button and video playback. Callers pair each register method with its unregister
 * method.
 */
package com.lanlefen.usbfusion.ux.MainView.Adapter;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.lanlefen.usbfusion.controller.Command.CustomCommand;
import com.lanlefen.usbfusion.controller.Command.RequestCommand;
import com.lanlefen.usbfusion.controller.KeyConfigManager;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.controller.PdfSourceManager;
import com.lanlefen.usbfusion.controller.PdfWorkAround;
import com.lanlefen.usbfusion.controller.ResourceManager;
import com.lanlefen.usbfusion.controller.SceneManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.EventMessage;
import com.lanlefen.usbfusion.model.NoteProtocol;
import com.lanlefen.usbfusion.model.ResourceProtocol;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.model.SceneProtocol.LayerInfo;
import com.lanlefen.usbfusion.model.SceneProtocol.SceneInfo;
import com.lanlefen.usbfusion.utils.ArrayUtils;
import com.lanlefen.usbfusion.utils.Assertions;
import com.lanlefen.usbfusion.utils.Log;
import com.lanlefen.usbfusion.utils.Logger;
import com.lanlefen.usbfusion.ux.MainView.Model.ScenePreviewHolder;
import com.lanlefen.usbfusion.ux.MainView.SourceStrategy.SourceStrategy;
import com.lanlefen.usbfusion.ux.MainView.SourceStrategy.SourceStrategyFactory;
import com.lanlefen.usbfusion.ux.Utils.RcWidget.RCRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 场景
 */

public class ThumbRecycleAdapter extends BaseQuickAdapter<SceneInfo, ScenePreviewHolder>
        implements Receiver, PdfSourceManager.IPdfSourceObserver, PdfWorkAround.OnPdfGetSourceThumbListener,
        SceneManager.SourceThumbChangedListener {
    /**
     * Bundle key used as a change payload; when the payload path of onBindViewHolder finds it, it
     * reruns convert for that item instead of doing a full bind.
     */
    public static final String KEY_INFO = "key_info";
    /**
     * Card size of 128 by 72 dp (a 16:9 ratio), converted to pixels once when the class loads.
     */
    public static final int HOLDER_WIDTH = SizeUtils.dp2px(128);
    public static final int HOLDER_HEIGHT = SizeUtils.dp2px(72);
    private static final String TAG = "debug_recyclerview";
    private int mSelectSceneId = -1;//当前选中的sceneId
    /**
     * Data index of the highlighted card, or -1 for none. It is written by setSelectIndex,
     * unSelect, convert, remove and notifyItemMove, and read while binding, attaching and
     * renaming.
     */
    private int mSelectIdx = -1;//当前选中的index
    /**
     * Both counts only ever increase, in addHeaderView and addFooterView; getAdapterPosition and
     * getItemCount subtract them.
     */
    protected int mHeaderViewCount = 0;
    protected int mFooterViewCount = 0;
    /**
     * Raw screen x of the last touch down and of the latest move or up, written by mTouchListener
     * and compared by isShortClick. One listener serves every card, so these describe whichever
     * card was touched last.
     */
    private float downX;
    private float upX;
    /**
     * Chooses the SourceStrategy through SourceStrategyFactory and turns on the graphics-layer
     * preview and key icon when it equals DisplayType.SIDE_TOOL_BAR; it stays 0 when the
     * two-argument constructor is used.
     */
    private int mDisPlayType;
    /**
     * Time of the last ACTION_DOWN in milliseconds, which isShortClick measures the press duration
     * from.
     */
    private long mTouchDownPts;
    /**
     * Holders currently attached to the window: added at the end of onViewAttachedToWindow and
     * removed in onViewDetachedFromWindow. Broadcast handlers such as handleReceive,
     * onPdfPositionChanged and hiddenItems loop over this list, so detached cards get no updates.
     */
    private LinkedList<ScenePreviewHolder> mViewHolders = new LinkedList<>();
    /**
     * Parallel to mViewHolders: entry i is the SceneInfo that holder i had when it attached. Both
     * lists are appended together, so an index found in one is valid in the other;
     * onViewDetachedFromWindow falls back to it when the holder no longer has a valid scene.
     */
    private LinkedList<SceneInfo> mHoldersValue = new LinkedList<>();
    /**
     * Set on every card root in convert; it only records position and time and never consumes the
     * event itself.
     */
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            // A new press resets both the start time and the start x that isShortClick measures
            // from.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                mTouchDownPts = TimeUtils.getNowMills();
                downX = ev.getRawX();
            } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                upX = ev.getRawX();
            } else if (ev.getAction() == MotionEvent.ACTION_UP
                    || ev.getAction() == MotionEvent.ACTION_CANCEL) {
                upX = ev.getRawX();
            }
            // Passing the event on to the view's own onTouchEvent and returning its result keeps
            // the normal click and long-click handling of the root working.
            return v.onTouchEvent(ev);
        }
    };
    /**
     * When true, convert disables the root, name and new-graphics views of the "add new"
     * placeholder cards (types -1, -2 and -3); it is set through disableSpecialButton.
     */
    private boolean mFtbEnable = false;

    /**
     * Leaves mDisPlayType at 0, which matches no DisplayType constant, so the side-toolbar paths
     * stay off.
     */
    public ThumbRecycleAdapter(int layoutResId, @Nullable List<SceneInfo> data) {
        super(layoutResId, data);
    }

    /**
     * The display type is fixed for the adapter's life; every strategy lookup and the side-toolbar
     * checks read it.
     */
    public ThumbRecycleAdapter(int layoutResId, List<SceneInfo> mOsdHighlights, int displayType) {
        super(layoutResId, mOsdHighlights);
        this.mDisPlayType = displayType;
    }

    /**
     * Subscribes this adapter both to EventBus and to command notifications, which arrive in
     * handleReceive. EventBus rejects registering the same subscriber twice, so call this once and
     * pair it with unregisterEventBus.
     */
    public void registerEventBus() {
        EventBus.getDefault().register(this);
        MainManager.getInstance().getCommandManager().regNotifyReceiver(this);
    }

    /**
     * Makes this adapter the listener that receives onPdfGetSourceThumb callbacks from
     * PdfWorkAround.
     */
    public void registerPdfWorkaround() {
        PdfWorkAround.getInstance().setListener(this);
    }

    /**
     * Passes null as the listener, so this must only be called by the adapter that registered.
     */
    public void unregisterPdfWorkaround() {
        PdfWorkAround.getInstance().setListener(null);
    }

    /**
     * Undoes both registrations made in registerEventBus; call it before the adapter is dropped.
     */
    public void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
        MainManager.getInstance().getCommandManager().unregNotifyReceiver(this);
    }

    /**
     * Subscribes to source thumbnail changes, which arrive in onSourceThumbChanged.
     */
    public void registerSourceThumbChanged() {
        MainManager.getInstance().getSceneManager().registerSourceThumbChangedListener(this);

    }

    public void unregisterSourceThumbChanged() {
        MainManager.getInstance().getSceneManager().unregisterSourceThumbChangedListener(this);
    }

    /**
     * Lets each attached card's strategy release its preview, then forgets the attached holders;
     * after this, broadcast handlers reach no card until new holders attach.
     */
    public void destroy() {
        for (ScenePreviewHolder holder : mViewHolders) {
            SourceStrategy<SceneInfo> dealStrategy =
                    SourceStrategyFactory.getSourceStrategy(mDisPlayType, holder.getSceneInfo().getType());
            if (dealStrategy != null) {
                dealStrategy.onDestroy(holder.getSceneInfo(), holder);
            }
        }
        mViewHolders.clear();
    }
    /**
     * Values for mDisPlayType; only SIDE_TOOL_BAR (1) is tested directly in this class, and the
     * rest take effect only through SourceStrategyFactory.
     */
    public interface DisplayType {
        int SIDE_TOOL_BAR = 1;
        int OSD_PREVIEW = 2;
        int FRM_SELECTED_SOURCE = 3;
        int FRM_SCENE_TITLE_POPUP = 4;
    }

    /**
     * Replaces the list contents and animates only what changed, using DiffUtil instead of a full
     * refresh. Items count as the same, and as unchanged, when SceneInfo.equals holds between the
     * old and the new entry.
     */
    @Override
    public void replaceData(@NonNull Collection<? extends SceneInfo> data) {
        // A snapshot of the incoming items, so the diff keeps a stable new list while mData is
        // rewritten below.
        List<SceneInfo> newData = new ArrayList<>(data);
        // oldData is the live mData list, not a copy, so the diff has to be computed before mData
        // is cleared; computing it afterwards would compare against an empty list.
        List<SceneInfo> oldData = mData;

        //Calculate the diff of two lists.
        DiffUtil.DiffResult diffResult =
                DiffUtil.calculateDiff(
                        new DiffUtil.Callback() {
                            @Override
                            public int getOldListSize() {
                                return oldData.size();
                            }

                            @Override
                            public int getNewListSize() {
                                return newData.size();
                            }

                            // A null old entry never matches, so DiffUtil treats it as removed and
                            // the new entry as inserted.
                            @Override
                            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                                //区分不同的scene
                                return oldData.get(oldItemPosition) != null && oldData.get(oldItemPosition).equals(newData.get(newItemPosition));
                            }

                            @Override
                            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                                //判断内容还是否一样
                                return oldData.get(oldItemPosition) != null && oldData.get(oldItemPosition).equals(newData.get(newItemPosition));
                            }

                            @Nullable
                            @Override
                            public Object getChangePayload(int oldItemPosition, int newItemPosition) {
                                // Builds a Bundle holding KEY_INFO when the two entries differ and
                                // returns null when they are equal, so the payload bind can
                                // refresh through convert instead of rebinding fully.
                                SceneInfo oldInfo = oldData.get(oldItemPosition);
                                SceneInfo newInfo = newData.get(newItemPosition);
                                Bundle diff = new Bundle();
                                if (!newInfo.equals(oldInfo)) {
                                    diff.putString(KEY_INFO, "");
                                }

                                if (diff.size() == 0) {
                                    return null;
                                }

                                return diff;
                            }
                        });

        // mData now holds the new items before the notify calls run, so any bind they trigger
        // reads the new data.
        mData.clear();
        mData.addAll(data);
        // Each update DiffUtil reports is forwarded to the matching RecyclerView notify call,
        // position for position.
        diffResult.dispatchUpdatesTo(
                new ListUpdateCallback() {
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
                    public void onChanged(int position, int count, Object newData) {
                        Log.d(TAG, "dispatchUpdatesTo onChanged position=" + position);
                        notifyItemRangeChanged(position, count, newData);
                    }
                });
    }

    /**
     * Before handing the list to the base adapter, checks both the current data and the incoming
     * data for scene ids that appear twice, calling Assertions.checkState(false) on a duplicate.
     */
    @Override
    public void setNewData(List<SceneInfo> data) {
        for (SceneInfo sceneInfo : getData()) {
            // The inner loop also meets the item itself, so count reaches 1 for every item; a
            // second match means a duplicate id. Example: ids [5, 7, 5] reach count 2 on the outer
            // item 5.
            int count = 0;
            for (SceneInfo sceneNew : getData()) {
                if (sceneInfo.getId() == sceneNew.getId()) {
                    count++;
                }
                if (count >= 2) {
                    Assertions.checkState(false);
                }
            }
        }
        for (SceneInfo sceneInfo : data) {
            int count = 0;
            for (SceneInfo sceneNew : data) {
                if (sceneInfo.getId() == sceneNew.getId()) {
                    count++;
                }
                if (count >= 2) {
                    Assertions.checkState(false);
                }
            }
        }
        // The base class does the actual data replacement and refresh.
        super.setNewData(data);
    }

    /**
     * Turns a RecyclerView position into a data index by subtracting the header views. Example:
     * with one header, adapter position 3 is data index 2. A holder without a position (-1) gives
     * a negative index.
     */
    protected int getAdapterPosition(RecyclerView.ViewHolder holder) {
        return holder.getAdapterPosition() - mHeaderViewCount;
    }

    @Override
    public int addHeaderView(View header, int index, int orientation) {
        // The count goes up on every add and is read by getAdapterPosition.
        mHeaderViewCount++;
        return super.addHeaderView(header, index, orientation);
    }

    @Override
    public int addFooterView(View footer, int index, int orientation) {
        // Mirrors the header count so getItemCount can subtract footers too.
        mFooterViewCount++;
        return super.addFooterView(footer, index, orientation);
    }

    @Override
    public int getItemCount() {
        // Subtracts the header and footer counts from the base class total.
        return super.getItemCount() - mHeaderViewCount - mFooterViewCount;
    }

    /**
     * With no payload, does a full bind; otherwise applies the Bundle made in replaceData's
     * getChangePayload.
     */
    @Override
    public void onBindViewHolder(@NonNull ScenePreviewHolder holder, int position, @NonNull List<Object> payloads) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            // Only the first payload is read, and it must be a Bundle, or the cast throws
            // ClassCastException.
            Bundle diff = (Bundle) payloads.get(0);
            SceneInfo item = mData.get(position);
            for (String key : diff.keySet()) {
                switch (key) {
                    case KEY_INFO:
                        convert(holder, item);
                        Log.d("debug_preview_holder", "onBindViewHolder KEY_INFO item=" + item);

                        break;
                }
            }
        }
    }

    /**
     * Full bind: the base class runs convert, then this method records the scene on the holder,
     * draws the graphics-layer preview in side-toolbar mode, sets the key icon and applies the
     * selection highlight.
     */
    @Override
    public void onBindViewHolder(ScenePreviewHolder holder, int position) {
        // Header and footer rows stop here, right after the base bind, because they have no scene
        // behind them.
        super.onBindViewHolder(holder, position);
        int viewType = holder.getItemViewType();
        switch (viewType) {
            case BaseQuickAdapter.FOOTER_VIEW:
            case BaseQuickAdapter.HEADER_VIEW:
                return;
            default:
                break;
        }
        // The scene stored on the holder is what onViewAttachedToWindow, onViewDetachedFromWindow
        // and the broadcast handlers later read.
        if (holder != null) {
            holder.setSceneInfo(getItem(getAdapterPosition(holder)));
            holder.setContext(new WeakReference<>(mContext));
        }
        SceneInfo sceneInfo = getItem(getAdapterPosition(holder));
        Log.d(TAG, "onBindViewHolder position=" + position + " getAdapterPosition=" + getAdapterPosition(holder)
                + " footType=" + BaseQuickAdapter.FOOTER_VIEW + " viewType=" + holder.getItemViewType() +
                " sceneInfo=" + (sceneInfo == null ? "null" : sceneInfo));
        // Looks up the card root, the rounded preview frame and the container that holds the layer
        // images.
        RelativeLayout root = holder.getView(R.id.layoutRoot);
        RCRelativeLayout rcLayout = holder.getView(R.id.layoutPreview);
        RelativeLayout rlPreviewContainer = holder.getView(R.id.ivPreview_container);

        // Side toolbar only: the card's preview is rebuilt from the layers of the graphics scene
        // that the item points to.
        if (mDisPlayType == DisplayType.SIDE_TOOL_BAR) {
            int sceneGfxId = getGfxId(sceneInfo);
            SceneInfo mGfxSceneInfo = getGfxSceneInfo(sceneGfxId);
            // Each bind tags the container with a fresh token. Thumbnail replies that arrive later
            // compare the tag with the token they captured and give up if the holder was rebound
            // in the meantime, so old images never land in a reused card.
            Object bindToken = new Object();
            if (rlPreviewContainer != null) {
                // Clears images from any earlier bind before the new replies add theirs.
                rlPreviewContainer.removeAllViews();
                rlPreviewContainer.setTag(R.id.ivPreview_container, bindToken);
            }
            // No graphics scene, or one without layers, leaves the container empty.
            if (mGfxSceneInfo == null || ArrayUtils.isEmpty(mGfxSceneInfo.getLayerList())) {
                LogUtils.d("debug_gfx_thumb 1 position " + position);
            } else {
                LogUtils.d("debug_gfx_thumb 2");
                if (null != rlPreviewContainer) {
                    // One ImageView is queued per layer here; each reply pops the head of the
                    // queue, so images are used in the order replies arrive.
                    LinkedList<ImageView> imageViewContainer = new LinkedList<>();
                    List<LayerInfo> allLayerInfo = mGfxSceneInfo.getLayerList();
                    LogUtils.d("debug_gfx_thumb layerSize:" + ArrayUtils.size(allLayerInfo) + " position:" + position + "  sceneGfxId:" + sceneGfxId);
                    // Layer windows are fractions of the preview frame's layout width and height,
                    // so both are read once per bind.
                    int layoutTargetWidth = holder.getView(R.id.layoutPreview).getLayoutParams().width;
                    int layoutTargetHeight = holder.getView(R.id.layoutPreview).getLayoutParams().height;
                    for (int i = 0; i < ArrayUtils.size(allLayerInfo); i++) {
                        LayerInfo layerInfo = ArrayUtils.get(allLayerInfo, i, null);
                        if (layerInfo == null) {
                            LogUtils.d("debug_gfx_thumb 3");
                            // A null layer returns from the whole bind, so the key icon and
                            // selection steps below are skipped for this call.
                            return;
                        }
                        ImageView imageView = new ImageView(rcLayout.getContext());
                        imageViewContainer.add(imageView);
                        // Requests a thumbnail for the layer's source; the anonymous Receiver
                        // places the image when the reply comes.
                        MainManager.getInstance().requestPicThumb(layerInfo.getSourceId(), 0, true, new Receiver() {

                            @Override
                            public void handleReceive(int cmdId, String jsonRsp, Command command) {
                                // Stale reply: the container was rebound since the request, so the
                                // image is dropped.
                                if (rlPreviewContainer.getTag(R.id.ivPreview_container) != bindToken) {
                                    return;
                                }
                                ImageView imgView = imageViewContainer.pop();
                                // A CustomCommand reply carries the bitmap itself; any other reply
                                // is cast to RequestCommand and its bitmap is fetched from
                                // ResourceManager's thumbnail store by source id.
                                if (command instanceof CustomCommand) {
                                    LogUtils.d("debug_gfx_thumb 4 position " + position);
                                    CustomCommand cmd = (CustomCommand) command;
                                    Bitmap bitmap = cmd.getBitmap();
                                    imgView.setImageBitmap(bitmap);
                                } else {
                                    ResourceManager resourceManager = MainManager.getInstance().getResourceManager();
                                    RequestCommand thumbCmd = (RequestCommand) command;
                                    Bitmap bitmap = resourceManager.findResourceThumb(thumbCmd.getSourceId());
                                    LogUtils.d("debug_gfx_thumb 5 " + thumbCmd.getSourceId() + " position " + position);
                                    imgView.setImageBitmap(bitmap);
                                }
                                // A zero-length AlphaAnimation with fill-after applies the layer's
                                // alpha at once and holds it on the image.
                                AlphaAnimation aa = new AlphaAnimation(1, layerInfo.getAlpha());
                                aa.setDuration(0);
                                aa.setFillAfter(true);
                                imgView.startAnimation(aa);

                                // The view is added first because the container gives it
                                // RelativeLayout parameters on addView; the cast on the next line
                                // depends on that.
                                rlPreviewContainer.addView(imgView);
                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imgView.getLayoutParams();
                                // Sizes and offsets scale the frame by the layer window fractions,
                                // with y measured from the bottom. Example: frame 200 by 100,
                                // window height 0.5 and y 0.1 give height 50 and top margin 100 -
                                // 50 - 10 = 40.
                                layoutParams.width = Math.round(layoutTargetWidth * layerInfo.getWindow().getFloatWidth());
                                layoutParams.height = Math.round(layoutTargetHeight * layerInfo.getWindow().getFloatHeight());
                                layoutParams.leftMargin = Math.round(layoutTargetWidth * layerInfo.getWindow().getFloatX());
                                layoutParams.topMargin = layoutTargetHeight - layoutParams.height - Math.round(layoutTargetHeight * layerInfo.getWindow().getFloatY());
                                imgView.requestLayout();
                            }
                        });
                    }

                }
            }
        }

        //key icon
        ImageView iconView = holder.getView(R.id.config_key_ic);
        if (iconView != null && sceneInfo !=null) {
                int sceneId = sceneInfo.getId();
                // 1 is DisplayType.SIDE_TOOL_BAR; every other mode hides the key icon.
                if(1 == mDisPlayType){
                    // The key configuration maps a scene id to a key name, and getKeyIc turns the
                    // name into an icon resource.
                    HashMap<Integer, String> keyConfig = KeyConfigManager.getInstance().pullKeyConfig();
                    if (keyConfig.containsKey(sceneId)) {
                        String keyName = keyConfig.get(sceneId);
                        int keyIcon = KeyConfigManager.getInstance().getKeyIc(keyName);
                        // A mapped key whose icon is not positive hides the icon.
                        if (keyIcon > 0) {
                            iconView.setVisibility(View.VISIBLE);
                            iconView.setImageResource(keyIcon);
                        } else {
                            iconView.setVisibility(View.GONE);
                        }
                    } else {
                        iconView.setVisibility(View.GONE);
                    }
                }else{
                    iconView.setVisibility(View.GONE);
                }
        }
        // The highlight and more button follow mSelectIdx compared with the bind position, which
        // rebinding a card relies on after setSelectIndex calls notifyItemChanged.
        if (mSelectIdx == position) {
            root.setSelected(true);
            Log.d("tester", "onBindViewHolder selectIndex " + mSelectIdx);
            holder.getView(R.id.ivMore).setVisibility(View.VISIBLE);
        } else {
            root.setSelected(false);
            holder.getView(R.id.ivMore).setVisibility(View.GONE);
        }
    }

    /**
     * Reads the graphics scene id attached to a scene, or -1 when the scene or its graphics info
     * is null.
     */
    private int getGfxId(SceneInfo mSceneInfo) {
        int sceneGfxId = -1;
        if (mSceneInfo != null && mSceneInfo.getSceneGfxInfo() != null) {
            sceneGfxId = mSceneInfo.getSceneGfxInfo().sceneGfxId;
        }
        return sceneGfxId;
    }

    /**
     * Ids of 0 or below, including the -1 from getGfxId, mean no graphics scene, so the OSD
     * manager is not asked.
     */
    private SceneInfo getGfxSceneInfo(int sceneGfxId) {
        if (sceneGfxId <= 0){
            return null;
        }
        return MainManager.getInstance().getSceneManager().getOSDManager().pickGfxScene(sceneGfxId);
    }


    /**
     * Starts a card's preview when its view comes on screen: the strategy's onCreate runs, video
     * resumes if the card is the playing current scene, and the holder joins mViewHolders and
     * mHoldersValue.
     */
    @Override
    public void onViewAttachedToWindow(ScenePreviewHolder holder) {
        //预览已经取消
        if (getRecyclerView().getVisibility() != View.VISIBLE) {
            return;
        }
        long ts = TimeUtils.getNowMills();
        // The holder stays non-recyclable while its preview runs; onViewDetachedFromWindow sets it
        // back to recyclable.
        holder.setIsRecyclable(false);
        super.onViewAttachedToWindow(holder);
        int viewType = holder.getItemViewType();
        switch (viewType) {
            case BaseQuickAdapter.FOOTER_VIEW:
            case BaseQuickAdapter.HEADER_VIEW:
                return;
            default:
                break;
        }
        // The scene was stored during onBindViewHolder; a holder never bound has none and is
        // skipped.
        SceneInfo sceneInfo = holder.getSceneInfo();
        if (sceneInfo == null) {
            return;
        }
        Log.d(TAG, "onViewAttachedToWindow scene name=" + sceneInfo.getName() + " sceneId=" + sceneInfo.getId()
                + " sceneType=" + sceneInfo.getType() + " pos=" + getAdapterPosition(holder) + " getTemplate = " + sceneInfo.getTemplate() + " mSelectIdx=" + mSelectIdx);
        // Type -1 is an "add new" placeholder: its preview is cleared and it is not tracked, so
        // detach ignores it.
        if (sceneInfo.getType() == -1) {
            ((ImageView) holder.getView(R.id.ivPreview)).setImageBitmap(null);
            return;
        }
        // The strategy is chosen by display type and scene type and may be null, in which case the
        // card gets no preview work.
        SourceStrategy<SceneInfo> dealStrategy =
                SourceStrategyFactory.getSourceStrategy(mDisPlayType, sceneInfo.getType());
        if (dealStrategy != null) {
            dealStrategy.onCreate(sceneInfo, this, holder);
        }
        // Video restarts only for the selected card that is also the current scene with an id
        // above 100, and only for scene type 0 or 3 with a layer found by
        // SceneManager.findLayer(scene, 2).
        int curSceneId = MainManager.getInstance().getSceneManager().getCurrentSceneId();
        if (getAdapterPosition(holder) == mSelectIdx && sceneInfo.getId() == curSceneId && curSceneId > 100) {
            //正在播放视频？
            int sceneType = sceneInfo.getType();
            if ((sceneType == 0
                    || sceneType == 3)
                    && SceneManager.findLayer(sceneInfo, 2) != null) {
                Log.d(TAG, "convert findVideoLayer");
                if (dealStrategy != null) {
                    dealStrategy.onVideoPlay(sceneInfo, holder, true);
                }
            }
            holder.getView(R.id.ivMore).setVisibility(View.VISIBLE);
        } else if (getAdapterPosition(holder) != mSelectIdx) {
            RelativeLayout root = holder.getView(R.id.layoutRoot);
            if (root != null) {
                Log.d("setSelectIndex", "onViewAttachedToWindow setSelected false");
                root.setSelected(false);
            }
        }

        Log.d("debug_preview_holder", "onViewAttachedToWindow getAdapterPosition=" + getAdapterPosition(holder) + " cost time=" + (TimeUtils.getNowMills() - ts));
        // Both lists grow together, which keeps their indices aligned for
        // onViewDetachedFromWindow.
        mViewHolders.add(holder);
        mHoldersValue.add(sceneInfo);
    }

    /**
     * Selects a card by scene id; each match is turned into a data index with indexOf and passed
     * to setSelectIndex.
     */
    public void setSelected(int sceneId) {
        Logger.d(TAG, "setSelected " + sceneId);
        for (SceneInfo sceneInfo : getData()) {
            if (sceneId == sceneInfo.getId()) {
                setSelectIndex(getData().indexOf(sceneInfo));
            }
        }
    }

    /**
     * Clears the selection: removes the highlight and more button from the selected card if it is
     * on screen, stops its video in the matching attached holder, then sets mSelectIdx to -1.
     */
    public void unSelect() {
        Logger.d("setSelectIndex", "unSelect mSelectIdx = -1");

        // With nothing selected, only the reset below runs.
        if (mSelectIdx != -1) {
            RelativeLayout root = (RelativeLayout) getViewByPosition(mSelectIdx, R.id.layoutRoot);
            if (root != null) {
                root.setSelected(false);
            }
            View ivMore = getViewByPosition(mSelectIdx, R.id.ivMore);
            if (ivMore != null) {
                ivMore.setVisibility(View.GONE);
            }
            SceneInfo selectInfo = getItem(mSelectIdx);
            if (selectInfo != null) {
                int type = getItem(mSelectIdx).getType();
                // Video is stopped under the same test used to start it: scene type 0 or 3 with a
                // layer found by findLayer(scene, 2).
                if ((type == 0
                        || type == 3)
                        && SceneManager.findLayer(selectInfo, 2) != null) {
                    Log.d(TAG, "cancel selected findVideoLayer");
                    for (ScenePreviewHolder viewHolder : mViewHolders) {
                        if (getAdapterPosition(viewHolder) == mSelectIdx) {
                            Log.d(TAG, "cancel selected find viewHolder");
                            SourceStrategy<SceneInfo> dealStrategy =
                                    SourceStrategyFactory.getSourceStrategy(mDisPlayType, type);
                            if (dealStrategy != null) {
                                Log.d(TAG, "cancel selected find dealStrategy");

                                dealStrategy.onVideoPlay(selectInfo, viewHolder, false);
                            }
                        }
                    }
                }
            }
        }
        mSelectIdx = -1;
    }

    /**
     * Moves the selection to index, or clears it with -1. Calling it with the current index does
     * nothing. The old card loses its highlight and video, and the new card gets the highlight,
     * the more button and video when it qualifies.
     */
    public void setSelectIndex(int index) {
        if (index == mSelectIdx) {
            return;
        }
        // The previous card is cleared first, while mSelectIdx still points at it.
        if (mSelectIdx != -1) {
            RelativeLayout root = (RelativeLayout) getViewByPosition(mSelectIdx, R.id.layoutRoot);
            if (root != null) {
                root.setSelected(false);
                root.postInvalidate();
            }
            View ivMore = getViewByPosition(mSelectIdx, R.id.ivMore);
            if (ivMore != null) {
                ivMore.setVisibility(View.GONE);
                ivMore.postInvalidate();
            }
            SceneInfo selectInfo = getItem(mSelectIdx);
            if (selectInfo != null) {
                int type = getItem(mSelectIdx).getType();
                if ((type == 0
                        || type == 3)
                        && SceneManager.findLayer(selectInfo, 2) != null) {
                    Log.d(TAG, "cancel selected findVideoLayer");
                    for (ScenePreviewHolder viewHolder : mViewHolders) {
                        if (getAdapterPosition(viewHolder) == mSelectIdx) {
                            Log.d(TAG, "cancel selected find viewHolder");
                            SourceStrategy<SceneInfo> dealStrategy =
                                    SourceStrategyFactory.getSourceStrategy(mDisPlayType, type);
                            if (dealStrategy != null) {
                                Log.d(TAG, "cancel selected find dealStrategy");

                                dealStrategy.onVideoPlay(selectInfo, viewHolder, false);
                            }
                        }
                    }
                }
            }
        }
        //设置选择项
        mSelectIdx = index;
        // The holder is matched by its raw adapter position, without the header adjustment that
        // getAdapterPosition makes.
        if (index != -1) {
            View root = null;
            View ivMore = null;
            ScenePreviewHolder holder = null;
            for (ScenePreviewHolder viewHolder : mViewHolders) {
                if (viewHolder.getAdapterPosition() == index) {
                    holder = viewHolder;
                }
            }
            if (holder != null) {
                root = holder.getView(R.id.layoutRoot);
            }
            // isScollStart only records whether the new root was found and highlighted.
            boolean isScollStart = false;
            if (root != null) {
                root.setSelected(true);
                isScollStart = true;
            }
            Log.d(TAG, "setSelectIndex root=" + root);
            if (holder != null) {
                ivMore = holder.getView(R.id.ivMore);
            }
            if (ivMore != null) {
                ivMore.setVisibility(View.VISIBLE);
            }
            //根布局和更多按钮都已更新时无需刷新该项
            if (!isScollStart || ivMore == null) {
                // If the card is off screen or its views were not found, a rebind is queued; since
                // mSelectIdx already holds the new index, onBindViewHolder applies the highlight
                // then.
                notifyItemChanged(index);
            }
            Log.d(TAG, "setSelectIndex ivMore=" + ivMore);
            // An index outside the data gives a null item, and the video step is skipped.
            SceneInfo selectInfo = getItem(index);
            if (selectInfo == null) {
                return;
            }
            int type = selectInfo.getType();
            // Video starts only under the test used elsewhere: scene type 0 or 3 with a layer
            // found by findLayer(scene, 2).
            if ((type == 0
                    || type == 3)
                    && SceneManager.findLayer(selectInfo, 2) != null) {
                Log.d(TAG, "start selected findVideoLayer");
                for (ScenePreviewHolder viewHolder : mViewHolders) {
                    if (getAdapterPosition(viewHolder) == index) {
                        Log.d(TAG, "start selected find viewHolder");
                        SourceStrategy<SceneInfo> dealStrategy =
                                SourceStrategyFactory.getSourceStrategy(mDisPlayType, type);
                        if (dealStrategy != null) {
                            Log.d(TAG, "start selected find dealStrategy");
                            dealStrategy.onVideoPlay(selectInfo, viewHolder, true);
                        }
                    }
                }
            }
        }
    }

    public int getSelectIndex() {
        return mSelectIdx;
    }

    /**
     * Stops a card's preview when its view leaves the screen, then untracks the holder and makes
     * it recyclable again.
     */
    @Override
    public void onViewDetachedFromWindow(ScenePreviewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        int viewType = holder.getItemViewType();
        switch (viewType) {
            case BaseQuickAdapter.FOOTER_VIEW:
            case BaseQuickAdapter.HEADER_VIEW:
                return;
            default:
                break;
        }
        long ts = TimeUtils.getNowMills();
        // The more button is hidden on every detach; attach or bind shows it again for the
        // selected card.
        holder.getView(R.id.ivMore).setVisibility(View.GONE);
        // Holders that were never tracked (the list was hidden at attach time, no scene, or type
        // -1) have nothing to release.
        int idx = mViewHolders.indexOf(holder);
        if (idx == -1) {
            return;
        }
        SceneInfo holderSceneInfo = holder.getSceneInfo();
        // If the item was removed or the holder lost its scene, the SceneInfo saved at attach time
        // decides which strategy runs onDestroy.
        if (holderSceneInfo == null || getAdapterPosition(holder) == -1) {
            holderSceneInfo = mHoldersValue.get(idx);
        }
        SourceStrategy<SceneInfo> dealStrategy =
                SourceStrategyFactory.getSourceStrategy(mDisPlayType, holderSceneInfo.getType());
        if (dealStrategy != null) {
            dealStrategy.onDestroy(holderSceneInfo, holder);
        }
        Log.d("debug_preview_holder", "onViewDetachedFromWindow  getAdapterPosition=" + getAdapterPosition(holder) + " sceneId=" + holderSceneInfo.getId());
        // Tracking is removed by holder object from one list and by the same index from the other,
        // keeping the two lists aligned.
        holder.setIsRecyclable(true);
        mViewHolders.remove(holder);
        mHoldersValue.remove(idx);
    }

    /**
     * True only when a current scene exists, its id equals sceneId, and sceneId is at least 100.
     */
    protected boolean isSelected(int sceneId) {
        return MainManager.getInstance().getSceneManager().getCurrentScene() != null
                && sceneId == MainManager.getInstance().getSceneManager().getCurrentSceneId()
                && sceneId >= 100;
    }

    /**
     * Fills a card from its scene: highlight and more button, name or number, "add new"
     * placeholder or preview, screen-mirror icon, time label visibility and the click and touch
     * listeners.
     */
    @Override
    protected void convert(final ScenePreviewHolder helper, SceneInfo item) {
        LogUtils.d("tester_debug_updateName", "convert index=" + getData().indexOf(item) + " id=" + item.getId() + " isSelected=" + isSelected(item.getId()) + " name=" + item.getName());
        RelativeLayout root = helper.getView(R.id.layoutRoot);
        ImageView ivScreenMirror = helper.getView(R.id.ivScreenMirror);
        // Forces the card to the full width of its parent.
        root.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
        helper.getView(R.id.ivSelected).setVisibility(View.VISIBLE);
        // A card for the current scene becomes the selection here, so mSelectIdx follows the
        // current scene on every bind.
        if (isSelected(item.getId())) {
            root.setSelected(true);
            mSelectIdx = getData().indexOf(item);
            Log.d("setSelectIndex", "convert setSelected true mSelectIdx=" + mSelectIdx + " id=" + item.getId()
                    + " curId=" + MainManager.getInstance().getSceneManager().getCurrentSceneId()
                    + " curSceneId=" + MainManager.getInstance().getSceneManager().getCurrentScene().getId());
            helper.getView(R.id.ivMore).setVisibility(View.VISIBLE);
        } else {
            Log.d("setSelectIndex", "convert setSelected false");

            root.setSelected(false);
            helper.getView(R.id.ivMore).setVisibility(View.GONE);
        }

        if (item != null) {
            // Type 4 cards show only their 1-based position; every other type shows its own name
            // or a numbered default name.
            if (item.getType() != 4) {
                //场景、快捷视角：有名字显示名字，没有的话显示默认名 [场景]1、2、3
                if (item.hasName()) {
                    helper.setText(R.id.tvName, item.getName());
                } else {
                    // Default name example: the third item in the data gets its number 3 filled
                    // into the scene_default_name format string.
                    helper.setText(R.id.tvName,
                            String.format(Locale.getDefault(),
                                    mContext.getString(R.string.scene_default_name),
                                    getData().indexOf(item) + 1));
                }
                LogUtils.d("updateName convert position=" + getData().indexOf(item) + " item=" + item);

            } else {
                helper.setText(R.id.tvName, String.valueOf(getData().indexOf(item) + 1));
            }
            // Types -1, -2 and -3 are placeholders: the "add new" layout replaces the preview,
            // progress, time and selection views.
            if (item.getType() == -1
                    || item.getType() == -2
                    || item.getType() == -3
            ) {
                helper.setVisible(R.id.progress, false);
                helper.setVisible(R.id.tvTime, false);
                helper.setVisible(R.id.glSurfaceView, false);
                helper.setVisible(R.id.layoutAddNew, true);
                helper.getView(R.id.ivSelected).setVisibility(View.GONE);
                helper.setVisible(R.id.ivPreview, false);
                // mFtbEnable disables the placeholder's root, name and icon; otherwise they are
                // enabled, so a reused holder never keeps an earlier state.
                if (mFtbEnable) {
                    root.setEnabled(false);
                    helper.getView(R.id.tvName).setEnabled(false);
                    helper.getView(R.id.ivGraphicsNew).setEnabled(false);
                } else {
                    root.setEnabled(true);
                    helper.getView(R.id.tvName).setEnabled(true);
                    helper.getView(R.id.ivGraphicsNew).setEnabled(true);
                }
            }else{
                helper.setVisible(R.id.layoutAddNew, false);
                helper.getView(R.id.ivSelected).setVisibility(View.VISIBLE);
                helper.setVisible(R.id.ivPreview, true);
                //双画面且首图层源类型为9时显示右下角图标
                ivScreenMirror.setVisibility((item.getTemplate() == 2 && item.getLayerList().size() > 0
                        && item.getLayerList().get(0).getSourceType() == 9) ? View.VISIBLE : View.GONE);

                // A template-2 scene whose first layer has source id 0 shows no preview image.
                if (item.getLayerList().size() > 0 && item.getTemplate() == 2 && item.getLayerList().get(0).getSourceId() == 0) {
                    helper.getView(R.id.ivPreview).setVisibility(View.GONE);
                }
            }
            //以下图层无源时隐藏时间
            LayerInfo bgLayer = SceneManager.findLayer(item, 13);
            // The time label is hidden when a layer found by findLayer(item, 13) or
            // findLayer(item, 2) has source id 0, or when the main layer has source type 0.
            if (bgLayer != null && bgLayer.getSourceId() == 0) {
                helper.setVisible(R.id.tvTime, false);
            }
            LayerInfo videoLayer = SceneManager.findLayer(item, 2);
            if (videoLayer != null && videoLayer.getSourceId() == 0) {
                helper.setVisible(R.id.tvTime, false);
            }
            // An empty layer list leaves no main layer.
            LayerInfo mainLayer = item.getLayerList().size() > 0 ? item.getLayerList().get(0) : null;
            if (mainLayer != null && mainLayer.getSourceType() == 0) {
                helper.setVisible(R.id.tvTime, false);
            }
        }

        // Clicks and long clicks on the root and clicks on the more button go to the base
        // adapter's child listeners; the touch listener feeds isShortClick.
        helper.addOnClickListener(R.id.layoutRoot);
        helper.addOnLongClickListener(R.id.layoutRoot);
        helper.addOnClickListener(R.id.ivMore);
        helper.setOnTouchListener(R.id.layoutRoot, mTouchListener);
    }

    public boolean isShortClick() {
        LogUtils.d("isShortClick downX=" + downX + " upX=" + upX);
        // A short click lasts under 400 ms and moves under 20 px horizontally, in either
        // direction. Example: down at x 100 and up at 115 within 300 ms counts as short.
        return (TimeUtils.getNowMills() - mTouchDownPts) < 400 && Math.abs(upX - downX) < 20;
    }

    /**
     * Every command notification goes to SourceStrategyFactory first, then three ids are also
     * handled here: a note thumbnail reply goes to the holder with that scene id, a
     * thumbnail-changed notice requests a fresh note thumbnail, and a volume dB array goes to
     * every attached holder.
     */
    @Override
    public void handleReceive(int cmdId, String jsonRsp, Command command) {
        SourceStrategyFactory.handleReceive(mDisPlayType, cmdId, jsonRsp, command);
        // The reply is parsed with Gson; a null result, such as from an empty response, is
        // ignored.
        if (cmdId == SceneProtocol.CMD_NOTE_REQUEST_GET_THUMBNAIL) {
            NoteProtocol.ResponseNoteThumbType rsp = GsonUtils.fromJson(jsonRsp, NoteProtocol.ResponseNoteThumbType.class);
            if (rsp != null) {
                StringBuilder builder = new StringBuilder();
                builder.append("all Id:");
                for (ScenePreviewHolder holder : mViewHolders) {
                    builder.append("[").append(holder.getSceneInfo().getId()).append("]").append(" ");
                }
                // All attached holders whose scene id matches the reply's scene id receive the
                // thumbnail.
                for (ScenePreviewHolder holder : mViewHolders) {
                    if (holder.getSceneInfo().getId() == rsp.getSceneId()) {
                        holder.handleGetThumb(rsp);
                    }
                }
            }
        } else if (cmdId == SceneProtocol.CMD_NOTE_NOTIFY_THUMBNAIL_CHANGED) {
            Log.d("debug_set_note_bg", "CMD_NOTE_NOTIFY_THUMBNAIL_CHANGED");
            NoteProtocol.NotifyNoteThumbChanged change = GsonUtils.fromJson(jsonRsp, NoteProtocol.NotifyNoteThumbChanged.class);
            if (change != null) {
                updateThumb(change.noteId);
            }
        } else if (cmdId == SceneProtocol.CMD_VOLUME_NOTIFY_DB) {
            // The JSON is an array, so it is parsed with an array type built from NotifyVolumeDB.
            ResourceProtocol.NotifyVolumeDB[] change = GsonUtils.fromJson(jsonRsp, GsonUtils.getArrayType(ResourceProtocol.NotifyVolumeDB.class));
            if (change != null) {
                for (ScenePreviewHolder holder : mViewHolders) {
                    holder.updateVolumeDB(change);
                }
            }
        }
    }

    //按场景类型、模板及首图层源类型映射音频类型
    private int transSceneToAudioType(SceneInfo sceneInfo) {
        // Checks run in order and the first match wins. Example: type 0 whose first layer has
        // source type 4 gives 768, and type 2 gives 768. For type 0 scenes, get(0) throws on an
        // empty layer list.
        if (sceneInfo.getType() == 1) {
            return 256;
        }
        if (sceneInfo.getType() == 0 &&
                sceneInfo.getLayerList().get(0).getSourceType() == 3) {
            return 256;
        }
        if (sceneInfo.getType() == 1 && sceneInfo.getTemplate() == 2 &&
                sceneInfo.getLayerList().get(0).getSourceType() == 3) {
            return 256;
        }
        if (sceneInfo.getType() == 2) {
            return 768;
        }
        if (sceneInfo.getType() == 0 &&
                (sceneInfo.getLayerList().get(0).getSourceType() == 5
                || sceneInfo.getLayerList().get(0).getSourceType() == 4)) {
            return 768;
        }
        if (sceneInfo.getType() == 1 && sceneInfo.getTemplate() == 2 &&
                (sceneInfo.getLayerList().get(0).getSourceType() == 5
                        || sceneInfo.getLayerList().get(0).getSourceType() == 4)) {
            return 768;
        }
        return -1;
    }

    /**
     * Requests a fresh note thumbnail for each attached card whose scene id equals noteId, passing
     * the holder along with the request.
     */
    private void updateThumb(int noteId) {
        Log.d(TAG, "updateThumb  sceneId=" + noteId);
        for (ScenePreviewHolder holder : mViewHolders) {
            if (noteId == holder.getSceneInfo().getId()) {
                LogUtils.d("debug_thumb_changed", "position=" + noteId);
                Log.d("debug_set_note_bg", "requestNoteThumb sceneId=" + noteId);

                MainManager.getInstance().requestNoteThumb(noteId, false, holder);
            }
        }
    }

    /**
     * Called when a drag swaps two cards. After notifying the move, the selection index follows
     * the swap, and both holders get their names and highlights redrawn for their new places.
     */
    public void notifyItemMove(int fromPosition, int toPosition, RecyclerView.ViewHolder fromVH, RecyclerView.ViewHolder toVH) {
        LogUtils.d("notifyItemMove fromPositon=" + fromPosition + " toPosition=" + toPosition);
        notifyItemMoved(fromPosition, toPosition);
        // Example: with card 2 selected, moving 2 to 5 selects 5, and moving 5 to 2 also selects
        // 5. Other moves leave the selection alone.
        if (fromPosition == mSelectIdx) {
            mSelectIdx = toPosition;
        } else if (toPosition == mSelectIdx) {
            mSelectIdx = fromPosition;
        }
        LogUtils.d("notifyItemMove fromPositon=" + fromPosition + " toPosition=" + toPosition + " mSelectIdx=" + mSelectIdx);

        int min = Math.min(fromPosition, toPosition);
        int max = Math.max(fromPosition, toPosition);
        // Each holder is named from the item at its own old index but numbered with the other
        // index plus one, so a numbered default name follows the card to its new spot.
        updateName(fromVH, fromPosition, toPosition);
        updateName(toVH, toPosition, fromPosition);
    }

    /**
     * Redraws the name of every attached card from SceneManager's lists, not from this adapter's
     * data. Note cards show their 1-based place in the note list; other cards show the scene-list
     * entry's name or a numbered default.
     */
    public void updateAllName() {
        LogUtils.d("updateAllName");
        for (ScenePreviewHolder holder : mViewHolders) {
            TextView tvName = holder.itemView.findViewById(R.id.tvName);
            SceneInfo sceneInfo = holder.getSceneInfo();
            // Type 4 marks note cards, which are numbered by their place in getNoteSceneList.
            if (sceneInfo.getType() == 4) {
                int findNotePosition = -1;
                for (SceneInfo noteSceneInfo : MainManager.getInstance().getSceneManager().getNoteSceneList()) {
                    if (noteSceneInfo.getId() == sceneInfo.getId()) {
                        findNotePosition = MainManager.getInstance().getSceneManager().getNoteSceneList().indexOf(noteSceneInfo);
                        break;
                    }
                }
                if (findNotePosition == -1) {
                    continue;
                }
                // Example: index 0 in the note list is shown as 1.
                findNotePosition++;
                tvName.setText(String.valueOf(findNotePosition));
            } else {
                int findSceneposition = -1;
                for (SceneInfo mSceneInfo : MainManager.getInstance().getSceneManager().getSceneList()) {
                    if (mSceneInfo.getId() == sceneInfo.getId()) {
                        findSceneposition = MainManager.getInstance().getSceneManager().getSceneList().indexOf(mSceneInfo);
                        // The scene-list entry replaces the holder's copy, so a rename there shows
                        // even if the holder's SceneInfo is out of date.
                        sceneInfo = mSceneInfo;
                        break;
                    }
                }
                // Cards whose scene is missing from SceneManager's lists keep their current text.
                if (findSceneposition == -1) {
                    continue;
                }
                if (sceneInfo.hasName()) {
                    tvName.setText(sceneInfo.getName());
                } else {
                    tvName.setText(String.format(Locale.getDefault(),
                            mContext.getString(R.string.scene_default_name),
                            findSceneposition + 1));
                }
            }
        }
    }

    /**
     * Sets the name of the card in viewHolder using the item at idx, numbered with actualIdx plus
     * one, then highlights it if actualIdx is the selection. A null item leaves the text unchanged
     * but still updates the highlight.
     */
    public void updateName(RecyclerView.ViewHolder viewHolder, int idx, int actualIdx) {
        TextView tvName = viewHolder.itemView.findViewById(R.id.tvName);
        SceneInfo sceneInfo = getItem(idx);
        if (sceneInfo != null) {
            if (sceneInfo.getType() == 4) {
                tvName.setText(String.valueOf(actualIdx + 1));
            } else {
                if (sceneInfo.hasName()) {
                    tvName.setText(sceneInfo.getName());
                } else {
                    tvName.setText(String.format(Locale.getDefault(),
                            mContext.getString(R.string.scene_default_name),
                            actualIdx + 1));
                }
            }

        }
        // The highlight follows mSelectIdx, which notifyItemMove updates before calling this.
        if (mSelectIdx == actualIdx) {
            Log.d("setSelectIndex", "updateName setSelected true");

            viewHolder.itemView.findViewById(R.id.layoutRoot).setSelected(true);
        } else {
            Log.d("setSelectIndex", "updateName setSelected false");

            viewHolder.itemView.findViewById(R.id.layoutRoot).setSelected(false);
        }
    }

    /**
     * Returns the data index of the first scene with this id, or -1 when none matches.
     */
    public int findScenePosition(int id) {
        for (SceneInfo sceneInfo : getData()) {
            if (id == sceneInfo.getId()) {
                return getData().indexOf(sceneInfo);
            }
        }
        return -1;
    }

    /**
     * Renames the card at idx and shows the new name, or a numbered default when the scene then
     * reports no name.
     */
    public void updateName(int idx, String name) {
        LogUtils.d("updateName position=" + idx + " name=" + name);
        TextView tvName = (TextView) getViewByPosition(idx, R.id.tvName);
        SceneInfo sceneInfo = getItem(idx);
        // Only a card whose name view is on screen is updated; otherwise nothing changes,
        // including the stored name.
        if (tvName != null && sceneInfo != null) {
            LogUtils.d("updateName 1 position=" + idx + " name=" + name
                    + " hasName=" + sceneInfo.hasName()
                    + " name=" + name + " id=" + sceneInfo.getId() + " type=" + sceneInfo.getType());
            //重命名
            sceneInfo.setName(name);
            // hasName is checked after setName, so a name that counts as no name falls back to the
            // numbered default, for example "1" for idx 0.
            if (sceneInfo.hasName()) {
                LogUtils.d("updateName 2 position=" + idx + " name=" + name);
                tvName.setText(sceneInfo.getName());
            } else {
                tvName.setText(String.format(Locale.getDefault(),
                        mContext.getString(R.string.scene_default_name),
                        idx + 1));
            }
        }

    }

    /**
     * 隐藏所有窗口
     */
    public void hiddenItems() {
        // Asks each attached card's strategy to hide its preview window; expandItems reverses
        // this.
        for (ScenePreviewHolder holder : mViewHolders) {
            SourceStrategy<SceneInfo> dealStrategy =
                    SourceStrategyFactory.getSourceStrategy(
                            mDisPlayType, holder.getSceneInfo().getType());
            if (dealStrategy != null) {
                dealStrategy.onHidden(holder.getSceneInfo(), holder);
            }
        }
    }

    /**
     * 显示隐藏的item窗口
     */
    public void expandItems() {
        // Asks each attached card's strategy to show its preview window again.
        for (ScenePreviewHolder holder : mViewHolders) {
            SourceStrategy<SceneInfo> dealStrategy =
                    SourceStrategyFactory.getSourceStrategy(
                            mDisPlayType, holder.getSceneInfo().getType());
            if (dealStrategy != null) {
                dealStrategy.onExpand(holder.getSceneInfo(), holder);
            }
        }
    }

    /**
     * Removes an item, rebinds every item after it so their numbers shift down, and moves a
     * removed selection onto the card that takes its place.
     */
    @Override
    public void remove(int position) {
        getData().remove(position);
        notifyItemRemoved(position);
        // Items from position to the end are rebound because their default names and numbers come
        // from their indices.
        notifyItemRangeChanged(position, getData().size() - position);
        // If the selection was removed, it is cleared first and then set to min(size - 1, index).
        // Example: five items, selected 4 removed, so 3 is selected. An empty list gives -1, and
        // setSelectIndex returns at once.
        if (position == mSelectIdx) {
            Log.d("setSelectIndex", "remove selected  mSelectIdx = -1");
            int index = mSelectIdx;
            mSelectIdx = -1;
            setSelectIndex(Math.min(getData().size() - 1, index));
        }
    }

    /**
     * A full refresh makes convert apply the new enabled state to every placeholder card.
     */
    public void disableSpecialButton(boolean ftbEnable) {
        mFtbEnable = ftbEnable;
        notifyDataSetChanged();
    }

    /**
     * Passes the new page position to each attached card showing this scene id.
     */
    @Override
    public void onPdfPositionChanged(int position, int sceneId) {
        for (ScenePreviewHolder holder : mViewHolders) {
            if (holder.getSceneInfo().getId() == sceneId) {
                holder.updatePdfPosition(position);
            }
        }
    }

    @Override
    public void onPdfScaleChanged(int scale) {
    }

    @Override
    public void onPdfImport(PdfSourceManager.PdfSourceImportBean pdfImportBean, boolean freeData) {
    }

    @Override
    public void onPdfGetSourceThumb(int pdfId) {

        // Only the first attached card whose first layer's source id matches the PDF id requests a
        // thumbnail; the break stops the search there.
        for (ScenePreviewHolder holder : mViewHolders) {
            SceneInfo sceneInfo = holder.getSceneInfo();
            if (sceneInfo.getLayerList().size() > 0
                    && sceneInfo.getLayerList().get(0) != null
                    && sceneInfo.getLayerList().get(0).getSourceId() == pdfId) {
                holder.requestPicThumb(pdfId);
                break;
            }
        }

    }

    /**
     * The only method marked with Subscribe, so it is what EventBus registers in registerEventBus;
     * it takes no action on the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleVideoStateChanged(EventMessage.VideoStateChangeEvent videoStateChangeEvent) {
    }

    @Override
    public void onSourceThumbChanged(int sourceId) {

        // Only type-0 scenes are checked, by the source id of their first layer, and the first
        // matching card requests a new thumbnail before the loop stops.
        for (ScenePreviewHolder holder : mViewHolders) {
            SceneInfo sceneInfo = holder.getSceneInfo();
            if (sceneInfo.getType() == 0
                    && sceneInfo.getLayerList().size() > 0
                    && sceneInfo.getLayerList().get(0) != null
                    && sceneInfo.getLayerList().get(0).getSourceId() == sourceId) {
                holder.requestPicThumb(sourceId);
                break;
            }
        }
    }
}
