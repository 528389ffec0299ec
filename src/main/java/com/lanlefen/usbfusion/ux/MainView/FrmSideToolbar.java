/*
 * Shows a side panel holding a vertical list of scene or note thumbnails, and lets the user pick,
 * drag to reorder, rename, copy, edit and delete entries, or swap the list for a list of shows.
 * Scene lists come from the SceneManager through getSuitableSceneList into the thumbnail adapter.
 * User actions leave as onSideBarEvent calls on the registered OnEventListener, and device
 * responses come back through handleReceive, which reloads the adapter and restores the selection.
 * Which of the two backing lists the adapter shares decides note mode, and most methods branch on
 * it. setupUiEvents relies on the views found in setupUiHandlers, and observers registered in
 * onCreate are removed in onDestroy.
 */
package com.lanlefen.usbfusion.ux.MainView;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lanlefen.usbfusion.CustomApplication;
import com.lanlefen.usbfusion.MainActivity;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.KeyConfigManager;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.controller.OSDManager;
import com.lanlefen.usbfusion.controller.SceneManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.EventMessage;
import com.lanlefen.usbfusion.model.JNIMessage;
import com.lanlefen.usbfusion.model.OnEventListener;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.model.ShowProtocol;
import com.lanlefen.usbfusion.observer.Dispatcher;
import com.lanlefen.usbfusion.utils.ArrayUtils;
import com.lanlefen.usbfusion.utils.FrameAnimationHelper;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.Log;
import com.lanlefen.usbfusion.utils.Logger;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.Controller.MainViewHelper;
import com.lanlefen.usbfusion.ux.MainView.Adapter.ShowPreviewAdapter;
import com.lanlefen.usbfusion.ux.MainView.Adapter.ThumbRecycleAdapter;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmRemoveCoverView;
import com.lanlefen.usbfusion.ux.MainView.Dialog.FrmAddSceneDialog;
import com.lanlefen.usbfusion.ux.MainView.Dialog.FrmDeleteDialog;
import com.lanlefen.usbfusion.ux.MainView.Dialog.FrmRenameDialog;
import com.lanlefen.usbfusion.ux.Utils.CustomGridLayoutManager;
import com.lanlefen.usbfusion.ux.Utils.MovedRecyclerView;
import com.lanlefen.usbfusion.ux.Utils.MovedRelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 侧边工具条
 */
public class FrmSideToolbar extends FrameHelper.AbsFrame implements Handler.Callback, Receiver, View.OnClickListener {
    /**
     * Gates hideThumbsOnUi in handleMessage: while this is false, MSG_AUTO_HIDDEN_SIDEBAR is still
     * scheduled but has no effect when it arrives.
     */
    private static final boolean AUTO_HIDDEN = false;

    public static final String TAG = "FrmSideToolbar";
    /**
     * Event codes passed as the first argument of OnEventListener.onSideBarEvent; the other
     * arguments carry a type index, a position or id, and an optional SceneInfo, depending on the
     * event.
     */
    public static final int SIDE_EVENT_CLICK = 0;
    public static final int SIDE_EVENT_REMOVE = 1;
    public static final int SIDE_EVENT_GALLERY = 2;
    public static final int SIDE_EVENT_EDITOR = 3;
    public static final int SIDE_EVENT_CREATE_NOTE = 4;
    public static final int SIDE_EVENT_NOTE_PREVIEW_DELETE = 5;
    public static final int SIDE_EVENT_CREATE_SHOW = 6;
    public static final int SIDE_EVENT_SWITCH_SHOW = 7;
    public static final int SIDE_EVENT_REMOVE_SHOW = 8;
    public static final int SIDE_EVENT_REMOVE_NOTE = 9;
    public static final int SIDE_EVENT_SWAP_SCENE = 10;
    public static final int SIDE_EVENT_SCENE_RENAME = 11;
    public static final int SIDE_EVENT_HIDE_GESTURE = 10001;
    public static final int SIDE_EVENT_NOTE_MANAGER = 10002;
    public static final int SIDE_EVENT_SCENE_COPY = 10003;

    /**
     * Type indices used for mTypeIndex and mSelectedType and as keys in getSuitableSceneList; the
     * values are not in declaration order, so compare them by name rather than by number.
     */
    public static final int SCENE_TYPE_PREVIEW = 0;
    public static final int SCENE_TYPE_COMPOSE = 2;
    public static final int SCENE_TYPE_CAPTURE = 1;
    public static final int SCENE_TYPE_NOTE = 4;

    /**
     * Message codes for mHandler, which this class handles itself as its own Handler.Callback.
     */
    public static final int MSG_AUTO_HIDDEN_SIDEBAR = 3;
    public static final int MSG_CANCEL_DRAGGING = 4;

    /**
     * Both the thumbnail list and the show list are shown through this one RecyclerView by
     * swapping its adapter.
     */
    private MovedRelativeLayout mLayoutThumb;
    private MovedRecyclerView mThumbRecycle;
    private ThumbRecycleAdapter mThumbAdapter;
    private ImageView mIvAdd;

    /**
     * True from the moment the user starts dragging the list until it settles idle; scroll states
     * reached without a user drag never set it.
     */
    private boolean mScrolling = false;
    private OnEventListener mListener;
    /**
     * Reported through isDragging; set on item long press, note creation and drag start, and
     * cleared by MSG_CANCEL_DRAGGING or by an aborted touch.
     */
    private boolean mDragging = false;
    private Handler mHandler = new Handler(this);
    private Parcelable recyclerViewState;
    private int mSelectedType = -1;

    /**
     * Pixel offsets summed from MovedRecyclerView move callbacks to detect the hide swipe; both
     * are reset when a touch is aborted.
     */
    private int mMoveDistanceX = 0;
    private int mMoveDistanceY = 0;


    /**
     * Time at which the item touch helper last allowed a long-press drag.
     */
    private long mLongPressPts;
    /**
     * Adapter position the popup menu and the rename dialog act on; it is updated on long click,
     * on the more button and while a drag is being drawn.
     */
    private int mLongPressIndex;
    /**
     * Vertical movement summed only while mDragState is true; more than 5 px of it dismisses the
     * popup during a drag.
     */
    private float mLongPressMovementY;
    /**
     * Becomes true once the touch helper draws an active drag and is reset when the touch is
     * aborted; it gates the summing of mLongPressMovementY.
     */
    private boolean mDragState = false;
    private FrmRemoveCoverView mFrmRemoveCoverView;
    /**
     * Set through enableItemClick; when false, ordinary item clicks are ignored, but the more
     * button still opens or closes the popup.
     */
    private boolean mEnableItemClick = true;
    private FrmRenameDialog mFrmRenameDialog;
    private OnSceneNumberListener mOnSceneNumberListener;
    /**
     * These initializers run after the superclass constructor returns, so they depend on mActivity
     * having been set there. The thumb layout has its own animation pair, so cancelling the pair
     * for the whole view in showToolbar does not touch these.
     */
    private Animation mThumbEnterAnim = AnimationUtils.loadAnimation(mActivity, R.anim.dialog_left_in);
    private Animation mThumbExitAnim = AnimationUtils.loadAnimation(mActivity, R.anim.dialog_left_out);
    /**
     * Set at the start of a thumb layout animation and cleared at its end; showLayoutThumb refuses
     * to start another animation while it is true.
     */
    private boolean mInAnimation = false;
    private ShowPreviewAdapter mShowAdpater;
    private LinearLayout mLayoutBackToShow;
    private Dispatcher.Observer mDispatcherObserver;
    /**
     * Always points at one of the two preview lists; isCurrentNoteType compares by reference, so
     * note mode means this is the same object as mPreviewNoteList.
     */
    private List<SceneProtocol.SceneInfo> mCurrentSceneList;
    private List<SceneProtocol.SceneInfo> mPreviewSceneList;
    private List<SceneProtocol.SceneInfo> mPreviewNoteList;
    /**
     * One of the SCENE_TYPE_* indices for the list now shown; quickCancel sets it to -1 so the
     * next showToolbar reloads the data.
     */
    private int mTypeIndex;
    private OSDManager.IOSDObserver mOSDObserver;
    private CustomGridLayoutManager thumbLayoutManager;
    private boolean mLongClick = false;

    private Animation mEnterAnim = AnimationUtils.loadAnimation(mActivity, R.anim.dialog_left_in);
    private Animation mExitAnim = AnimationUtils.loadAnimation(mActivity, R.anim.dialog_left_out);
    private boolean mEditWithCreate = false;
    private FrmDeleteDialog mFrmDeleteDialog;
    private OnScrollListener mOnScrollListener;
    private boolean mCancelEditFlush = false;
    /**
     * Time of the last onChildDraw call from the touch helper.
     */
    private long mOnDrawDragPts;
    private FrmAddSceneDialog addSceneDialog;

    /**
     * Builds the frame on the given activity and parent view group; views and listeners are set up
     * later in the setup callbacks.
     */
    public FrmSideToolbar(Activity activity, ViewGroup parent) {
        super(activity, parent);
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        mOnScrollListener = onScrollListener;
    }

    @Override
    protected void setupUiHandlers() {
        // Looks up the child views of the inflated frame; the popup cover view is created once
        // here and reused for every menu.
        mLayoutThumb = mView.findViewById(R.id.layoutThumbs);
        mThumbRecycle = mView.findViewById(R.id.recycleThumb);
        mIvAdd = mView.findViewById(R.id.ivAdd);
        mLayoutBackToShow = mView.findViewById(R.id.layoutManageNote);
        mFrmRemoveCoverView = new FrmRemoveCoverView(mActivity);
    }

    @Override
    protected void setupUiEvents() {
        // A down event that arrives while retValue is false removes any open popup, so a touch in
        // the layout outside a consuming child closes the menu; retValue is passed back unchanged.
        mLayoutThumb.setDispatch(true);
        mLayoutThumb.onDispatch((event, retValue) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN && !retValue) {
                mFrmRemoveCoverView.removeFromParent();
            }
            return retValue;
        });
        mThumbRecycle.setDispatch(true);
        mThumbRecycle.setOnMovementListener(new MovedRecyclerView.OnMovementListener() {
            @Override
            public void onMove(int offsetX, int offsetY) {
                // Fires the hide gesture after a leftward drift of more than 80 dp with under 40
                // dp of vertical drift. For example, at density 2 a sum of -170 px in X and 30 px
                // in Y passes both the -160 and 80 px limits. Only X is reset afterwards, so Y
                // keeps accumulating until the touch is aborted.
                mMoveDistanceX += offsetX;
                mMoveDistanceY += offsetY;
                if (mMoveDistanceX < -SizeUtils.dp2px(80) && Math.abs(mMoveDistanceY) < SizeUtils.dp2px(40)) {
                    if (mListener != null) {
                        mListener.onSideBarEvent(SIDE_EVENT_HIDE_GESTURE, 0, 0, null);
                    }
                    mMoveDistanceX = 0;
                }
                if(mDragState) {
                    mLongPressMovementY += offsetY;
                }
            }

            @Override
            public void onAbort(float averageX, float averageY) {
                LogUtils.d("onAbort mMoveDistance=" + mMoveDistanceX + " averageX=" + mThumbRecycle.getAverageX() + " averageY=" + mThumbRecycle.getAverageY());
                if (mMoveDistanceX != 0 && mThumbRecycle.getAverageX() < -160 && Math.abs(mThumbRecycle.getAverageY()) < 60) {
                    if (mListener != null) {
                        mListener.onSideBarEvent(SIDE_EVENT_HIDE_GESTURE, 0, 0, null);
                    }
                }
                mMoveDistanceX = 0;
                mMoveDistanceY = 0;
                mDragState = false;
                mDragging = false;
            }

            @Override
            public void onClick() {

            }
        });

        // Going back to the show list removes the popup, hides this button and swaps in the show
        // adapter, refreshed from the show manager when it has a list.
        mLayoutBackToShow.setOnClickListener(v->{
            mFrmRemoveCoverView.removeFromParent();
            mLayoutBackToShow.setVisibility(View.GONE);
            mThumbRecycle.setAdapter(mShowAdpater);
            List<ShowProtocol.ShowInfo> showList = MainManager.getInstance().getShowManager().getShowList();
            if(showList != null) {
                mShowAdpater.replaceData(showList);
            }
        });

        mIvAdd.setOnClickListener(this);

        // With no item animator, drag reorders and data refreshes redraw at once instead of
        // animating.
        mThumbRecycle.setHasFixedSize(true);
        mThumbRecycle.setItemAnimator(null);

        // The layout manager is kept in a field because the scroll listener needs its visible
        // range.
        CustomGridLayoutManager layoutManager = new CustomGridLayoutManager(mActivity, RecyclerView.VERTICAL, false);
        thumbLayoutManager = layoutManager;
        mThumbRecycle.setLayoutManager(layoutManager);
        mThumbRecycle.setItemViewCacheSize(-1);
        // The frame width is set here in code, so it overrides whatever width the layout file
        // gives.
        mView.getLayoutParams().width = SizeUtils.dp2px(224);

        mShowAdpater = new ShowPreviewAdapter(R.layout.item_show_preview, new ArrayList<>());
        // Only short clicks act. The switch event carries the show id as its third argument. The
        // full scene list is then copied into mPreviewSceneList, the adapter's own list object, so
        // scene mode continues to share that list when the thumbnail adapter is swapped back in.
        mShowAdpater.setOnItemChildClickListener((adapter, view, position) -> {
            mFrmRemoveCoverView.removeFromParent();
            if (!mShowAdpater.isShortClick()) {
                return;
            }
            if (mListener != null) {
                mListener.onSideBarEvent(SIDE_EVENT_SWITCH_SHOW, 0, mShowAdpater.getItem(position).id, null);
            }

            mLayoutBackToShow.setVisibility(View.VISIBLE);
            mThumbAdapter.setSelectIndex(-1);

            mPreviewSceneList.clear();
            mPreviewSceneList.addAll(getSuitableSceneList(-1));
            mThumbAdapter.setNewData(mPreviewSceneList);
            mThumbRecycle.setAdapter(mThumbAdapter);
        });
        // Resets the long-press trackers and returns false so the long click is not consumed and
        // the touch helper can still begin a drag.
        mShowAdpater.setOnItemChildLongClickListener((adapter, view, position) -> {
            mLongPressIndex = position;
            LogUtils.d("debug_long_click onItemChildLongClick");
            mLongClick = false;
            mLongPressMovementY = 0;
            return false;
        });
        mShowAdpater.bindToRecyclerView(mThumbRecycle);

        mPreviewSceneList = new ArrayList<>();
        mPreviewNoteList = new ArrayList<>();

        // The thumbnail adapter starts on mPreviewSceneList and mCurrentSceneList points at it, so
        // the panel starts in scene mode; the explicit setAdapter after binding leaves this
        // adapter, not the show adapter, in the list.
        mThumbAdapter = new ThumbRecycleAdapter(R.layout.item_scene_preview, mPreviewSceneList, 1);
        mThumbAdapter.setHasStableIds(false);
        mCurrentSceneList = mPreviewSceneList;
        mThumbAdapter.bindToRecyclerView(mThumbRecycle);
        mThumbRecycle.setAdapter(mThumbAdapter);
        mThumbAdapter.setPreLoadNumber(2);
        mThumbAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, final int position) {
                // The more button toggles the popup. Its offsets are the button's global top and
                // bottom minus the panel's global top, lifted by 2.5 dp; for example, panel top
                // 100, button 340..400 and density 2 give 235..295.
                if (view.getId() == R.id.ivMore) {
                    if (mFrmRemoveCoverView.hasParent()) {
                        mFrmRemoveCoverView.removeFromParent();
                    } else {
                        Rect parentRect = new Rect();
                        mView.getGlobalVisibleRect(parentRect);
                        Rect targetRect = new Rect();
                        view.getGlobalVisibleRect(targetRect);
                        LogUtils.d("onIvMoreChildClick showMenuPopup top=" + (targetRect.top - parentRect.top) + " bottom=" + (targetRect.bottom - parentRect.top)+" hasParent="+mFrmRemoveCoverView.hasParent());
                        showMenuPopup(targetRect.top - parentRect.top - SizeUtils.dp2px(2.5f), targetRect.bottom - parentRect.top - SizeUtils.dp2px(2.5f), position, true);
                        mLongPressIndex = position;
                    }
                    return;
                }

                // Every other child click needs a short click and item clicks enabled; a click
                // that passes closes any open popup.
                if (!mThumbAdapter.isShortClick() || !mEnableItemClick) {
                    return;
                }
                mFrmRemoveCoverView.removeFromParent();
                LogUtils.d("onItemChildClick viewId=" + view.getId() + " position=" + position);
                if (mListener != null) {
                    SceneProtocol.SceneInfo info = (SceneProtocol.SceneInfo) adapter.getItem(position);
                    if (info == null) {
                        return;
                    }
                    // Negative item types route to their own events, and only a real scene that
                    // differs from the current selection raises SIDE_EVENT_CLICK and moves the
                    // highlight.
                    if(info.getType() == -1) {
                        mListener.onSideBarEvent(SIDE_EVENT_GALLERY, mTypeIndex, position, info);
                    }
                    else if(info.getType() == -2) {
                        mListener.onSideBarEvent(SIDE_EVENT_EDITOR, mTypeIndex, position, info);
                    }
                    else if (info.getType() == -3) {
                        LogUtils.d("FrmSideToolbar.SIDE_EVENT_CREATE_NOTE viewId=" + view.getId() + " view=" + view.toString());
                        mListener.onSideBarEvent(SIDE_EVENT_CREATE_NOTE, mTypeIndex, position, info);
                        // Marks the panel as dragging for one second after a note is created from
                        // an item; removing any pending cancel first restarts the one-second
                        // timer.
                        mDragging = true;
                        mHandler.removeMessages(MSG_CANCEL_DRAGGING);
                        mHandler.sendEmptyMessageDelayed(MSG_CANCEL_DRAGGING, 1000);
                    } else {
                        if (position != mThumbAdapter.getSelectIndex()) {
                            mListener.onSideBarEvent(SIDE_EVENT_CLICK, mTypeIndex, position, info);
                            mThumbAdapter.setSelectIndex(position);
                        }
                    }
                }
            }
        });

        mThumbAdapter.setOnItemChildLongClickListener(new BaseQuickAdapter.OnItemChildLongClickListener() {
            @Override
            public boolean onItemChildLongClick(BaseQuickAdapter adapter, View view, int position) {
                // Records the pressed item and marks dragging before the touch helper starts a
                // drag; returning false leaves the event to the helper.
                mLongPressIndex = position;
                LogUtils.d("debug_long_click onItemChildLongClick");
                mLongPressMovementY = 0;
                mLongClick = false;
                mDragging = true;
                return false;
            }
        });

        mThumbRecycle.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LogUtils.d("SCROLL_STATE_IDLE onScrollStateChanged");
                // Every scroll state change closes the popup, because the popup is positioned
                // against item coordinates that scrolling would invalidate.
                mFrmRemoveCoverView.removeFromParent();

                if (newState == RecyclerView.SCROLL_STATE_DRAGGING && !mScrolling) {
                    mScrolling = true;
                }
                // After a user scroll comes to rest, the ids of visible entries with a
                // non-negative type are joined with commas and sent as a preloading request. For
                // example, visible entries with ids 7, -1-typed, 9 give "7,9". If no entry
                // qualifies, no request is sent.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (mScrolling) {
                        int pastVisiblesItems, visibleItemCount;

                        pastVisiblesItems = thumbLayoutManager.findFirstVisibleItemPosition();
                        visibleItemCount = thumbLayoutManager.getChildCount();
                        StringBuilder stringBuilder = null;
                        for (int index = pastVisiblesItems; index < pastVisiblesItems + visibleItemCount; index++) {
                            SceneProtocol.SceneInfo info = mThumbAdapter.getItem(index);
                            if (info == null || info.getType() < 0) {
                                continue;
                            }
                            if (stringBuilder == null) {
                                stringBuilder = new StringBuilder();
                                stringBuilder.append(info.getId());
                            } else {
                                stringBuilder.append(",").append(info.getId());
                            }
                        }

                        if (stringBuilder != null) {
                            LogUtils.d("SCROLL_STATE_IDLE pastVisiblesItems=" + pastVisiblesItems + " visibleItemCount=" + visibleItemCount + " sceneIds=" + stringBuilder.toString());
                            MainManager.getInstance().getCommandManager().requestNotePreloading(stringBuilder.toString());
                        }
                    }
                    mScrolling = false;
                }
                // The external scroll listener hears every state change, not only the idle one.
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScroll();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });


        mOSDObserver = getThumbOSDObserver();
        addTouchHelper();
    }

    /**
     * Refreshes both adapters whenever the OSD list changes; per-channel OSD changes are ignored.
     * The observer is added in onCreate and removed in onDestroy.
     */
    private OSDManager.IOSDObserver getThumbOSDObserver() {
        return new OSDManager.IOSDObserver() {
            @Override
            public void onOSDListChanged(List<SceneProtocol.SceneInfo> osds) {
                if (mShowAdpater != null) {
                    mShowAdpater.notifyDataSetChanged();
                }
                if (mThumbAdapter != null) {
                    mThumbAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onSetOSD(int channelId) {

            }
        };
    }

    /**
     * Attaches drag-to-reorder to the thumbnail list: items move only up or down, swiping is off,
     * and drag progress also drives the popup menu.
     */
    private void addTouchHelper() {
        ItemTouchHelper.Callback itemTouchCallBack = new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // 设置拖动方向,这里列表只能上下拖动
                int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                int swipeFlags = 0;
                return makeMovementFlags(dragFlags, swipeFlags);
            }

            @Override
            public int interpolateOutOfBoundsScroll(RecyclerView recyclerView, int viewSize, int viewSizeOutOfBounds, int totalSize, long msSinceStartScroll) {
                LogUtils.d("interpolateOutOfBoundsScroll msSinceStartScroll=" + msSinceStartScroll + " viewSizeOutOfBounds=" + viewSizeOutOfBounds + " viewSize=" + viewSize);
                return super.interpolateOutOfBoundsScroll(recyclerView, viewSize, viewSizeOutOfBounds, totalSize, msSinceStartScroll);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // When either position has no item, returning false tells the helper not to move
                // anything.
                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();
                LogUtils.d("onMove fromPosition=" + fromPosition + " toPosition=" + toPosition);
                SceneProtocol.SceneInfo from = mThumbAdapter.getItem(fromPosition);
                SceneProtocol.SceneInfo to = mThumbAdapter.getItem(toPosition);
                if (from == null || to == null) {
                    return false;
                }
                // The device is told the new position and the show manager swaps the two ids
                // before the local list changes, so both sides see the same order.
                MainManager.getInstance().getCommandManager().requestChangeScenePosition(from.getId(), toPosition);
                MainManager.getInstance().getShowManager().swapScene(from.getId(), to.getId());

                // 调用Adapter的拖动方法
                mThumbAdapter.notifyItemMove(fromPosition, toPosition, viewHolder, target);
                // Moves the entry in the adapter's data by removal and reinsertion; for example,
                // moving from 2 to 3 turns [A,B,C,D] into [A,B,D,C].
                SceneProtocol.SceneInfo info = mThumbAdapter.getData().remove(fromPosition);
                mThumbAdapter.getData().add(toPosition, info);

                if (mListener != null) {
                    mListener.onSideBarEvent(SIDE_EVENT_SWAP_SCENE, 0, 0, null);
                }
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            // Runs each time the helper asks whether long-press drag is allowed, so every such
            // check stamps the time, clears the tracked movement and sets the dragging flag before
            // returning true.
            @Override
            public boolean isLongPressDragEnabled() {
                LogUtils.d("debug_long_click isLongPressDragEnabled");
                mLongPressPts = TimeUtils.getNowMills();
                mLongPressMovementY = 0;
                mDragging = true;
                return true;
            }

            // A threshold of 1 means the dragged item must cover the whole height of its neighbour
            // before onMove swaps them.
            @Override
            public float getMoveThreshold(RecyclerView.ViewHolder viewHolder) {
                return 1;
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                if (viewHolder != null) {
                    viewHolder.itemView.findViewById(R.id.shadow).setVisibility(View.VISIBLE);
                    mLongPressIndex = viewHolder.getAdapterPosition();
                    ImageView moreView = viewHolder.itemView.findViewById(R.id.ivMore);
                    if (moreView != null) {
                        moreView.setVisibility(View.GONE);
                    }
                    showMenuPopup(viewHolder.itemView.getTop(), viewHolder.itemView.getBottom(), viewHolder.getAdapterPosition(), false);
                }
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                if (viewHolder != null) {
                    viewHolder.itemView.findViewById(R.id.shadow).setVisibility(View.GONE);
                    RelativeLayout rootView = viewHolder.itemView.findViewById(R.id.layoutRoot);
                    if (rootView != null && rootView.isSelected()) {
                        ImageView moreView = viewHolder.itemView.findViewById(R.id.ivMore);
                        if (moreView != null) {
                            moreView.setVisibility(View.VISIBLE);
                        }
                    }
                }
                Log.d("debug_device", "dragging false");
                super.clearView(recyclerView, viewHolder);
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                mOnDrawDragPts = TimeUtils.getNowMills();
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

            @Override
            public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // While a drag is active, once more than 5 px of vertical movement has built up
                // the popup is closed, so a long press held still keeps the menu while a real drag
                // dismisses it.
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && isCurrentlyActive) {
                    mDragState = true;
                    mLongPressIndex = viewHolder.getAdapterPosition();
                    long now = mOnDrawDragPts;
                    if (Math.abs(mLongPressMovementY) > 5) {
                        mFrmRemoveCoverView.removeFromParent();
                        mLongClick = false;
                    }
                }
                super.onChildDrawOver(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };
        // The helper is attached to the same RecyclerView whose touches MovedRecyclerView also
        // tracks, so both gesture paths see the same stream.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchCallBack);
        itemTouchHelper.attachToRecyclerView(mThumbRecycle);
    }

    /**
     * Opens the action menu for one item as a cover over the panel, and returns early while one is
     * already shown or animating, so at most one menu is open. The cover matches the panel height,
     * aligns bottom-left and is inserted at the panel's index in its parent. The parent is cast to
     * RelativeLayout, so it must be one. Menu actions are bound to the position captured here.
     */
    private void showMenuPopup(int top, int bottom, final int position, boolean initMode) {
        LogUtils.d("debug_long_click onItemChildLongClick inAnim=" + mFrmRemoveCoverView.inAnim() + " hasParent=" + mFrmRemoveCoverView.hasParent());

        if (mFrmRemoveCoverView.inAnim() || mFrmRemoveCoverView.hasParent()) {
            return;
        }

        // Each menu starts with edit shown and delete disabled; convertNoteMode below then adjusts
        // it for note mode.
        mFrmRemoveCoverView.hideEdit(false);
        mFrmRemoveCoverView.enableDelete(false,false);

        if (mTypeIndex == SCENE_TYPE_COMPOSE) {
            int type = mThumbAdapter.getItem(position).getType();
        }

        if (mTypeIndex == SCENE_TYPE_NOTE) {
            SceneProtocol.SceneInfo info = mThumbAdapter.getItem(position);
            int type = info.getType();
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, mView.getHeight());
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

        mFrmRemoveCoverView.offset(top, bottom)
                .onRemove(event -> {
                    // Remove and copy act on the captured position, rename reads mLongPressIndex,
                    // and note manager and copy close the cover themselves.
                    if (event == FrmRemoveCoverView.EVENT_REMOVE_ITEM) {
                        showRemoveDialog(position);
                    } else if (event == FrmRemoveCoverView.EVENT_RENAME_ITEM) {
                        showRenameDialog();
                    } else if (event == FrmRemoveCoverView.EVENT_EDIT_ITEM) {
                        startSceneEdit(position);
                    }
                    else if(event == FrmRemoveCoverView.EVENT_NOTE_MANAGER) {
                        if(mListener != null) {
                            mListener.onSideBarEvent(SIDE_EVENT_NOTE_MANAGER,0, 0, null);
                        }
                        mFrmRemoveCoverView.removeFromParent();
                    }
                    else if(event == FrmRemoveCoverView.EVENT_COPY_ITEM) {
                        if(mListener != null) {
                            mListener.onSideBarEvent(SIDE_EVENT_SCENE_COPY,0, position, mThumbAdapter.getItem(position));
                        }
                        // After a copy the highlight is cleared, since a later reload changes the
                        // list under it.
                        mThumbAdapter.unSelect();
                        mFrmRemoveCoverView.removeFromParent();
                    }
                }).convertNoteMode(isCurrentNoteType())
                .addToParent((RelativeLayout) mView.getParent(), params,((RelativeLayout) mView.getParent()).indexOfChild(mView),initMode);
    }

    /**
     * Asks for a new name for the item at mLongPressIndex. The dialog is created once and reused,
     * and dismissing it hides the keyboard. On completion the rename request is sent and the local
     * name updated at once, without waiting for the reply; only mismatch and info-changed replies
     * produce toasts. The hint is the 1-based default name, so index 2 formats with 3.
     */
    private void showRenameDialog() {
        mFrmRemoveCoverView.removeFromParent();

        if (mFrmRenameDialog == null) {
            mFrmRenameDialog = new FrmRenameDialog(mActivity);
        }
        mFrmRenameDialog.onDismiss(di -> {
            KeyboardUtils.hideSoftInputByToggle(mActivity);
        });
        SceneProtocol.SceneInfo info = mThumbAdapter.getItem(mLongPressIndex);
        String originalName = null;
        if (info != null && info.hasName()) {
            originalName = info.getName();
        }
        mFrmRenameDialog.onComplete(() -> {
            MainManager.getInstance().requestRenameScene(mFrmRenameDialog.getText(), info.getId(), new Receiver() {
                @Override
                public void handleReceive(int commandId, String response, Command cmd) {
                    // The reply is parsed only for its result header.
                    SceneProtocol.ResponseHeader renameResponse = GsonUtils.fromJson(response, SceneProtocol.ResponseHeader.class);
                    if (renameResponse.result == SceneProtocol.MW_STATUS_MISMATCH) {
                        MainViewHelper.showTextToast(mActivity, MainViewHelper.getSuitableMismatchStr(1));
                    } else if (renameResponse.result == SceneProtocol.MW_STATUS_INFO_CHANGED) {
                        MainViewHelper.showTextToast(mActivity, R.string.info_changed);
                    }
                }
            });
            int position = mThumbAdapter.findScenePosition(info.getId());
            if (position != -1) mThumbAdapter.updateName(position, mFrmRenameDialog.getText());
            if (mListener != null) {
                mListener.onSideBarEvent(SIDE_EVENT_SCENE_RENAME, 0, 0, null);
            }
        }).canEmpty(true).text(originalName).hint(String.format(Locale.getDefault(), mActivity.getString(R.string.scene_default_name), mLongPressIndex + 1)).show();
    }

    /**
     * Gives the label for a list position: notes (type 4) always get the numbered note name, named
     * scenes their name, others the numbered scene name. For example, an unnamed scene at position
     * 0 formats the scene name with 1.
     */
    public String getScenePresentName(int position) {
        SceneProtocol.SceneInfo info = mThumbAdapter.getItem(position);
        String nameStr;
        if (info != null && info.getType() == 4) {
            nameStr = String.format(Locale.getDefault(), mActivity.getString(R.string.note_default_name), position + 1);
        } else if (info != null && info.hasName()) {
            nameStr = info.getName();
        } else {
            nameStr = String.format(Locale.getDefault(), mActivity.getString(R.string.scene_default_name), position + 1);
        }
        return nameStr;
    }

    /**
     * Closes the menu and hands the item to the main controller's edit mode; the activity must be
     * a MainActivity.
     */
    private void startSceneEdit(int position) {
        mFrmRemoveCoverView.removeFromParent();
        SceneProtocol.SceneInfo info = mThumbAdapter.getItem(position);
        ((MainActivity)mActivity).getMainController().startEditMode(info);
    }

    /**
     * Asks before deleting the item at index. Notes always show their numbered default name, and
     * scenes use their own name when they have one. The SceneInfo is captured when the dialog
     * opens, so removeItem later removes that object even if positions have shifted.
     */
    private void showRemoveDialog(final int index) {
        mFrmRemoveCoverView.removeFromParent();

        if (mFrmDeleteDialog == null) {
            mFrmDeleteDialog = new FrmDeleteDialog(mActivity);
        }

        // Note mode is checked when the dialog opens; removeItem checks it again when the deletion
        // is confirmed.
        String titleStr = (isCurrentNoteType() ? mActivity.getString(R.string.whether_side_remove_note) : mActivity.getString(R.string.whether_remove_scene));
        String presentName;
        if (isCurrentNoteType()) {
            presentName = String.format(Locale.getDefault(), mActivity.getString(R.string.note_default_name), index + 1);
        } else {
            SceneProtocol.SceneInfo info = mThumbAdapter.getItem(index);
            if (info != null && info.hasName()) {
                presentName = info.getName();
            } else {
                presentName = String.format(Locale.getDefault(), mActivity.getString(R.string.scene_default_name), index + 1);
            }
        }
        String contentStr = String.format(mActivity.getString(R.string.ensure_remove_s), presentName);
        SceneProtocol.SceneInfo info = mThumbAdapter.getItem(index);
        mFrmDeleteDialog.onDelete(() -> {
            removeItem(index, info);
        }).title(titleStr).subscribe(contentStr).show();
    }

    /**
     * Expands the adapter's items and logs how many milliseconds it took; the type argument is not
     * read.
     */
    private void onThumbExpand(int type) {
        long start = TimeUtils.getNowMills();
        mThumbAdapter.expandItems();
        Log.d("debug_expand", "expand cost time=" + (TimeUtils.getNowMills() - start));
    }

    private void onThumbHidden(int type) {
        mThumbAdapter.hiddenItems();
    }

    /**
     * Reports the deletion first, as a note or a scene removal, then removes the entry found by
     * indexOf on the captured info rather than the given position. If the entry is no longer in
     * the data, indexOf gives -1 and nothing is removed locally.
     */
    private void removeItem(int position, SceneProtocol.SceneInfo info) {
        LogUtils.d("removeItem 1 total size=" + mThumbAdapter.getData().size() + " remove index=" + position + " isCurrentNoteType=" + isCurrentNoteType());
        if (isCurrentNoteType()) {
            if (mListener != null) {
                mListener.onSideBarEvent(SIDE_EVENT_REMOVE_NOTE, mTypeIndex, position, info);
            }
        } else {
            if (mListener != null) {
                mListener.onSideBarEvent(SIDE_EVENT_REMOVE, mTypeIndex, position, info);
            }
        }
        int removePosition = mThumbAdapter.getData().indexOf(info);
        if (removePosition != -1) {
            mThumbAdapter.remove(removePosition);
        }
        LogUtils.d("removeItem 2 total size=" + mThumbAdapter.getData().size() + " remove index=" + position);
        mFrmRemoveCoverView.removeFromParent();
    }

    @Override
    protected void setupStrings() {

    }

    /**
     * Animates the thumb layout in or out, and does nothing when it is already in the requested
     * state or another animation is running. On start, showing expands the items before
     * initialRunner runs. On end, hiding closes the popup and showing schedules the auto-hide,
     * then completeRunner runs and the animation flag is cleared last.
     */
    private void showLayoutThumb(boolean show, Runnable initialRunner, Runnable completeRunner) {
        if ((show && UIHelper.isVisible(mLayoutThumb)) || (!show && !UIHelper.isVisible(mLayoutThumb))) {
            return;
        }
        Log.d("debug_type_list", "showLayoutThumb 1");
        if (mInAnimation) {
            return;
        }
        Log.d("debug_type_list", "showLayoutThumb 2");
        UIHelper.showWithAnim(show, mLayoutThumb, mActivity, mThumbEnterAnim, mThumbExitAnim, new FrameAnimationHelper.AnimationImp() {

            @Override
            public void onAnimationStart(Animation animation) {
                mInAnimation = true;
                Log.d("debug_preview", "onAnimationStart");
                if (show) {
                    onThumbExpand(mTypeIndex);
                }
                if (initialRunner != null) {
                    initialRunner.run();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.d("debug_preview", "onAnimationEnd");
                if (!show) {
                    mFrmRemoveCoverView.removeFromParent();
                } else {
                    autoHiddenThumbBar();
                }
                if (completeRunner != null) {
                    completeRunner.run();
                }
                mInAnimation = false;
            }
        });

    }

    /**
     * Removing first keeps a single pending auto-hide, so each call restarts the ten-second
     * countdown.
     */
    private void autoHiddenThumbBar() {
        mHandler.removeMessages(MSG_AUTO_HIDDEN_SIDEBAR);
        mHandler.sendEmptyMessageDelayed(MSG_AUTO_HIDDEN_SIDEBAR, 10 * 1000);
    }

    /**
     * Highlights the current scene's row, or clears the highlight when it is not in the list. If
     * the id appears more than once, the last match wins; indexOf gives the first element equal to
     * the matching one.
     */
    public void updateCurrentSelected() {
        int sceneId = MainManager.getInstance().getSceneManager().getCurrentSceneId();
        LogUtils.d("updateCurrentSelected CMD_SCENE_NOTIFY_CURRENT_CHANGED sceneId=" + sceneId);

        int scrollToPosition = -1;
        for (SceneProtocol.SceneInfo info : mThumbAdapter.getData()) {
            if (info.getId() == sceneId) {
                int suitablePosition = mThumbAdapter.getData().indexOf(info);
                scrollToPosition = suitablePosition;
                LogUtils.d("updateCurrentSelected CMD_SCENE_NOTIFY_CURRENT_CHANGED scrollToPosition index=" + scrollToPosition);
                mThumbAdapter.setSelectIndex(scrollToPosition);
            }
        }
        if (scrollToPosition == -1) {
            mThumbAdapter.setSelectIndex(-1);
        }
    }

    /**
     * Scrolls to the current scene's row and clears the highlight when it is absent; unlike
     * updateCurrentSelected it does not set the highlight when the scene is found.
     */
    public void scrollToCurrent() {
        int sceneId = MainManager.getInstance().getSceneManager().getCurrentSceneId();
        LogUtils.d("updateCurrentSelected CMD_SCENE_NOTIFY_CURRENT_CHANGED sceneId=" + sceneId);

        int scrollToPosition = -1;
        for (SceneProtocol.SceneInfo info : mThumbAdapter.getData()) {
            if (info.getId() == sceneId) {
                int suitablePosition = mThumbAdapter.getData().indexOf(info);
                scrollToPosition = suitablePosition;
                LogUtils.d("updateCurrentSelected CMD_SCENE_NOTIFY_CURRENT_CHANGED scrollToPosition index=" + scrollToPosition);
                mThumbRecycle.scrollToPosition(scrollToPosition);
            }
        }
        if (scrollToPosition == -1) {
            mThumbAdapter.setSelectIndex(-1);
        }
    }

    /**
     * Scrolls to the row holding sceneId; when no row matches, nothing happens.
     */
    public void scrollToScene(int sceneId) {
            LogUtils.d("scrollToScene sceneId=" + sceneId);
            for (SceneProtocol.SceneInfo info : mThumbAdapter.getData()) {
                if (info.getId() == sceneId) {
                    int suitablePosition = mThumbAdapter.getData().indexOf(info);
                    mThumbRecycle.scrollToPosition(suitablePosition);
                }
            }
    }

    /**
     * Only a show request is acted on; calling with false does nothing.
     */
    public void showToolbar(boolean show) {
        if (show) {
            showToolbar(show, null);
        }
    }

    /**
     * Shows or hides the whole panel. The target type is taken from the current scene, with no
     * scene treated as type 0, giving SCENE_TYPE_PREVIEW. A request matching the current
     * visibility returns early, and completeRunner then runs only for a hide of an already hidden
     * panel. On the show path completeRunner is never run.
     */
    public void showToolbar(boolean show, Runnable completeRunner) {
        SceneProtocol.SceneInfo info = MainManager.getInstance().getSceneManager().getCurrentScene();
        int type = getSuitableType(info == null ? 0 : info.getType());
        if (show) {
            mSelectedType = type;
        }

        // Cancelling both animations and dropping their listeners stops a stale end callback from
        // an earlier call from running after this one.
        mEnterAnim.cancel();
        mExitAnim.cancel();
        mEnterAnim.setAnimationListener(null);
        mExitAnim.setAnimationListener(null);

        if ((!UIHelper.isVisible(mView) && !show) || (UIHelper.isVisible(mView) && show)) {
            if (!UIHelper.isVisible(mView)) {
                if (completeRunner != null) {
                    completeRunner.run();
                }
            }
            return;
        }
        if (show) {
            // The data is reloaded with the full list only when the shown type differs from the
            // one just selected, so reopening on the same type keeps the list as it is.
            showLayoutThumb(true, () -> {
                if (mTypeIndex != mSelectedType) {
                    mThumbAdapter.replaceData(getSuitableSceneList(-1));
                }
                mTypeIndex = type;
                // For example, a current scene of type 4 maps to SCENE_TYPE_NOTE, so the
                // back-to-show button is shown.
                if (type == SCENE_TYPE_NOTE) {
                    mLayoutBackToShow.setVisibility(View.VISIBLE);
                } else {
                    mLayoutBackToShow.setVisibility(View.GONE);
                }
            }, null);
        } else {
            mFrmRemoveCoverView.removeFromParent();
        }

        UIHelper.showWithAnim(show, mView, mActivity, mEnterAnim, mExitAnim, new FrameAnimationHelper.AnimationImp() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The items are hidden only after the exit animation ends, so they stay drawn
                // while sliding out.
                if (!show) {
                    onThumbHidden(mTypeIndex);
                }
                if (!show && completeRunner != null) {
                    completeRunner.run();
                }
            }
        });
    }

    /**
     * Stops both panel animations without callbacks and hides the items at once; mTypeIndex
     * becomes -1, so the next showToolbar reloads the list.
     */
    public void quickCancel() {
        mEnterAnim.cancel();
        mExitAnim.cancel();
        mEnterAnim.setAnimationListener(null);
        mExitAnim.setAnimationListener(null);
        onThumbHidden(mTypeIndex);
        mTypeIndex = -1;
    }

    /**
     * Sets the single listener for all side bar events; a later call replaces the previous
     * listener.
     */
    public void onEvent(OnEventListener eventListener) {
        mListener = eventListener;
    }

    public void onDrawIn() {
        mFrmRemoveCoverView.removeFromParent();

    }

    /**
     * Told the item count whenever the show list is refreshed or switchDataType runs.
     */
    public interface OnSceneNumberListener {
        void onNotify(int size);
    }

    public void disableSpecialButton(boolean disable) {
    }

    /**
     * Reads the side bar width dimension from application resources, in pixels and truncated to an
     * int; it needs no instance.
     */
    public static int getWidth() {
        Resources resource = CustomApplication.getContext().getResources();
        return (int) resource.getDimension(R.dimen.sider_bar_width);
    }

    @Override
    public void handleReceive(int commandId, String response, Command cmd) {
        if (commandId == SceneProtocol.CMD_SCENE_REQUEST_SWITCH_SCENE) {
            LogUtils.d(" CMD_SCENE_REQUEST_SWITCH_SCENE ");
            mThumbAdapter.handleReceive(commandId, response, cmd);
            // After a scene switch is handled by the adapter, an HID update message is posted on
            // the event bus.
            EventBus.getDefault().post(new EventMessage.HidUpdateMessage());
        } else if (commandId == SceneProtocol.CMD_SCENE_REQUEST_EXIT_SCENE_EDIT) {
            LogUtils.d("FrmSiderBar CMD_SCENE_REQUEST_EXIT_SCENE_EDIT isEditWithCreate=" + MainManager.getInstance().getSceneManager().isEditWithCreate() + " isEditWithSave=" + MainManager.getInstance().getSceneManager().isEditWithSave());
            // After an edit that created or saved a scene, the list is reloaded with the selection
            // cleared. A created scene scrolls to the bottom; otherwise notifyRange keeps the
            // scroll position.
            if (MainManager.getInstance().getSceneManager().isEditWithCreate() || MainManager.getInstance().getSceneManager().isEditWithSave()) {
                mThumbAdapter.setSelectIndex(-1);
                mThumbAdapter.replaceData(getSuitableSceneList(-1));
                if (MainManager.getInstance().getSceneManager().isEditWithCreate()) {
                    mThumbAdapter.notifyDataSetChanged();
                    moveToBottom();
                } else {
                    notifyRange();
                }
            } else {
                mThumbAdapter.replaceData(getSuitableSceneList(-1));
                notifyRange();
            }

            // Every branch above ends with the selection cleared, and the current scene is then
            // selected again.
            mThumbAdapter.setSelectIndex(-1);
            updateCurrentSelected();
        } else if (commandId == SceneProtocol.CMD_SCENE_REQUEST_GET_SCENE_LIST) {
            LogUtils.d(" CMD_SCENE_REQUEST_GET_SCENE_LIST isCurrentNoteType=" + isCurrentNoteType());
            // The adapter is reloaded with the list for the mode in use, and the other preview
            // list is refreshed by hand, so switching modes later shows current data.
            if (isCurrentNoteType()) {
                mThumbAdapter.replaceData(getSuitableSceneList(SCENE_TYPE_NOTE));
                mPreviewSceneList.clear();
                mPreviewSceneList.addAll(getSuitableSceneList(-1));
            } else {
                mThumbAdapter.replaceData(getSuitableSceneList(-1));
                mPreviewNoteList.clear();
                mPreviewNoteList.addAll(getSuitableSceneList(SCENE_TYPE_NOTE));
            }
            mThumbAdapter.updateAllName();
            mFrmRemoveCoverView.removeFromParent();
            mThumbAdapter.unSelect();

            updateCurrentSelected();

            boolean quickCreateScene = MainManager.getInstance().getSceneManager().isQuickCreateScene();
            LogUtils.d(" CMD_SCENE_REQUEST_GET_SCENE_LIST isQuickCreateScene=" + quickCreateScene);
            // A quick-created scene is scrolled into view at the end of the list.
            if (quickCreateScene) {
                moveToBottom();
            }
        } else if (commandId == SceneProtocol.CMD_SHOW_REQUEST_GET_LIST) {
            LogUtils.d("debug_add_show", "SceneProtocol.CMD_SHOW_REQUEST_GET_LIST ");
            if (isCurrentNoteType()) {
                mThumbAdapter.replaceData(getSuitableSceneList(SCENE_TYPE_NOTE));
                mCurrentSceneList = mPreviewNoteList;
                mPreviewSceneList.clear();
                mPreviewSceneList.addAll(getSuitableSceneList(-1));
                mThumbAdapter.updateAllName();
            } else {
                mThumbAdapter.replaceData(getSuitableSceneList(-1));
                mCurrentSceneList = mPreviewSceneList;
                mPreviewNoteList.clear();
                mPreviewNoteList.addAll(getSuitableSceneList(SCENE_TYPE_NOTE));
                mThumbAdapter.updateAllName();
            }
            // The listener gets the count after the reload, so it reflects the new list.
            int size = ArrayUtils.size(mThumbAdapter.getData());

            Logger.d(TAG, "get_side_size", "handleReceive CMD_SHOW_REQUEST_GET_LIST mThumbAdapter size " + size);
            if (mOnSceneNumberListener != null) {
                mOnSceneNumberListener.onNotify(size);
            }
            updateCurrentSelected();
        } else if (commandId == SceneProtocol.CMD_REQUEST_GET_DEVICE_STATUS) {
            LogUtils.d("CMD_NOTE_REQUEST_ADD CMD_REQUEST_GET_DEVICE_STATUS=" + isCurrentNoteType() + " commandId=" + commandId);
            // Only records that an edit was open when the device status arrived; the list is then
            // refreshed and the add button re-enabled.
            if (MainManager.getInstance().getSceneManager().isEditing()) {
                mCancelEditFlush = true;
            }
            updateCurrentSelected();
            scrollToCurrent();
            Log.d("key_debug", " getClass().getName:" + getClass().getName());
            Log.d("key_debug", " response:" + response);
            mThumbAdapter.notifyDataSetChanged();
            enableAddItem(true);
        } else if (commandId == SceneProtocol.CMD_SCENE_NOTIFY_CURRENT_CHANGED) {
            LogUtils.d("CMD_NOTE_REQUEST_ADD CMD_SCENE_NOTIFY_CURRENT_CHANGED=" + isCurrentNoteType() + " commandId=" + commandId);
            updateCurrentSelected();
        } else if (commandId == SceneProtocol.CMD_NOTE_REQUEST_ADD) {
            LogUtils.d("CMD_NOTE_REQUEST_ADD isCurrentNoteType=" + isCurrentNoteType());
            // Acts only when the command carries a sourceId. A non-zero bundle value switches to
            // note mode, loads the notes and scrolls to the newest; a zero value only refreshes
            // the hidden note list.
            if (cmd != null && cmd.hasKey("sourceId")) {
                if (cmd.getBundleValue() != 0) {
                    switchDataType(true);
                    if (isCurrentNoteType()) {
                        mThumbAdapter.replaceData(getSuitableSceneList(SCENE_TYPE_NOTE));
                        moveToBottom();
                    } else {
                        mThumbAdapter.replaceData(getSuitableSceneList(-1));
                        updateCurrentSelected();
                        scrollToCurrent();
                    }
                } else {
                    mPreviewNoteList.clear();
                    mPreviewNoteList.addAll(getSuitableSceneList(SCENE_TYPE_NOTE));
                }
            }
        } else if (commandId == SceneProtocol.CMD_NOTE_REQUEST_GET_THUMBNAIL) {
            LogUtils.d(" CMD_NOTE_REQUEST_GET_THUMBNAIL ");
            mThumbAdapter.handleReceive(commandId, response, cmd);
        } else if (commandId == SceneProtocol.CMD_SCENE_REQUEST_COPY) {
            LogUtils.d(" CMD_SCENE_REQUEST_COPY ");

            if (isCurrentNoteType()) {
                mThumbAdapter.replaceData(getSuitableSceneList(SCENE_TYPE_NOTE));
            } else {
                mThumbAdapter.replaceData(getSuitableSceneList(-1));
            }
            mThumbAdapter.updateAllName();
        } else if (commandId == SceneProtocol.CMD_NOTE_NOTIFY_THUMBNAIL_CHANGED) {
            LogUtils.d(" CMD_NOTE_NOTIFY_THUMBNAIL_CHANGED ");
            // A changed note thumbnail re-enables the add button that note creation disabled and
            // clears the dragging flag two seconds later.
            mIvAdd.setEnabled(true);
            mHandler.sendEmptyMessageDelayed(MSG_CANCEL_DRAGGING, 2000);
        }
    }

    /**
     * Saves the layout manager's state, refreshes every row, then restores the state, so a full
     * refresh keeps the scroll position.
     */
    public void notifyRange() {
        recyclerViewState = mThumbRecycle.getLayoutManager().onSaveInstanceState();
        mThumbAdapter.notifyDataSetChanged();
        mThumbRecycle.getLayoutManager().onRestoreInstanceState(recyclerViewState);
    }

    public void hideItems() {
        mThumbAdapter.hiddenItems();
    }

    public void expandItems() {
        mThumbAdapter.expandItems();
    }

    /**
     * Returning false lets the Handler also run its own handleMessage after this one.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_AUTO_HIDDEN_SIDEBAR) {
            if (AUTO_HIDDEN) {
                hideThumbsOnUi();
            }
        } else if (msg.what == MSG_CANCEL_DRAGGING) {
            mDragging = false;
        }
        return false;
    }

    private void hideThumbsOnUi() {
        onThumbHidden(mTypeIndex);
    }

    /**
     * Gives the adapter a new empty list that is shared with neither preview list.
     */
    public void clearData() {
        if (mThumbAdapter != null)
            mThumbAdapter.setNewData(new ArrayList<>());

    }

    /**
     * Reloads the adapter with the list for the mode in use, notes or all scenes.
     */
    public void updateData() {
        if (isCurrentNoteType()) {
            mThumbAdapter.replaceData(getSuitableSceneList(SCENE_TYPE_NOTE));
        } else {
            mThumbAdapter.replaceData(getSuitableSceneList(-1));
        }
    }

    /**
     * Returns the SceneManager's current scene list, not either list held by this panel.
     */
    public List<SceneProtocol.SceneInfo> getCurrentSceneList() {
        return MainManager.getInstance().getSceneManager().getCurrentSceneList();
    }

    /**
     * Maps a SCENE_TYPE_* index to the matching SceneManager list; any other value, such as the -1
     * used here, gives the full scene list. Note that 0 gives the preset list, not the full one.
     */
    private List<SceneProtocol.SceneInfo> getSuitableSceneList(int type) {
        SceneManager sceneManager = MainManager.getInstance().getSceneManager();
        switch (type) {
            case SCENE_TYPE_PREVIEW:
                return sceneManager.getPresetSceneList();
            case SCENE_TYPE_CAPTURE:
                return sceneManager.getCaptureSceneList();
            case SCENE_TYPE_COMPOSE:
                Log.d("debug_type_list", "getSuitableSceneList 1 type=" + type);
                return sceneManager.getComposeSceneList();
            case SCENE_TYPE_NOTE:
                return sceneManager.getNoteSceneList();
            default:
                Log.d("debug_type_list", "getSuitableSceneList 2 type=" + type);
                return sceneManager.getSceneList();
        }
    }

    /**
     * Registers for event bus messages, PDF source updates, OSD changes and dispatcher events;
     * onDestroy unregisters each, and the dispatcher channel 4 must match in both.
     */
    @Override
    public void onCreate() {
        EventBus.getDefault().register(this);
        mThumbAdapter.registerEventBus();
        MainManager.getInstance().getSceneManager().getPdfSourceManager().registerObserver(mThumbAdapter);
        MainManager.getInstance().getSceneManager().getOSDManager().addGfxObserver(mOSDObserver);
        mDispatcherObserver = getDispatcherObserver();
        Dispatcher.getInstance().register(mDispatcherObserver, 4);
    }

    /**
     * Ignores the event details and posts a refresh of both adapters to the UI thread, since the
     * dispatcher may call it from another thread.
     */
    private Dispatcher.Observer getDispatcherObserver() {
        return (event, target) -> {
            Logger.d(TAG, "debug_gfx_thumb query gfx complete ");
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mShowAdpater != null) {
                        mShowAdpater.notifyDataSetChanged();
                    }
                    if (mThumbAdapter != null) {
                        mThumbAdapter.notifyDataSetChanged();
                    }
                }
            });
        };
    }

    /**
     * Hides the items, releases the adapter and undoes every registration made in onCreate.
     */
    @Override
    public void onDestroy() {
        onThumbHidden(SCENE_TYPE_PREVIEW);
        mThumbAdapter.destroy();
        mThumbAdapter.unregisterEventBus();
        MainManager.getInstance().getSceneManager().getPdfSourceManager().unregisterObserver(mThumbAdapter);
        EventBus.getDefault().unregister(this);
        MainManager.getInstance().getSceneManager().getOSDManager().removeGfxObserver(mOSDObserver);
        Dispatcher.getInstance().unregister(mDispatcherObserver, 4);
    }

    /**
     * A key configuration change redraws every thumbnail on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyConfigChange(KeyConfigManager.ConfigKeyChangeMessage message) {
        Log.d("key_debug", "receive key change.");
        if (mThumbAdapter != null) {
            mThumbAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onClick(View v) {
        // In note mode the add button requests a note and stays disabled until a thumbnail
        // notification re-enables it; the pending drag cancel is removed, so isDragging stays true
        // until then. In scene mode it opens the add-scene dialog, created once, whose choice is
        // sent as the second argument of SIDE_EVENT_EDITOR.
        if (v == mIvAdd) {
            if (mListener != null) {
                if (isCurrentNoteType()) {
                    mListener.onSideBarEvent(SIDE_EVENT_CREATE_NOTE, 0, 0, null);
                    mIvAdd.setEnabled(false);
                    mHandler.removeMessages(MSG_CANCEL_DRAGGING);
                    mDragging = true;
                } else {
                    if (addSceneDialog == null) {
                        addSceneDialog = new FrmAddSceneDialog(mActivity);
                        addSceneDialog.setCallback(new FrmAddSceneDialog.Callback() {
                            @Override
                            public void onItemClick(int itemId) {
                                mListener.onSideBarEvent(SIDE_EVENT_EDITOR, itemId, 0, null);
                                addSceneDialog.dismiss();
                            }
                        });
                    }
                    Rect rect = new Rect();
                    v.getGlobalVisibleRect(rect);
                    // The dialog anchors bottom-left with its arrow centred over the button and
                    // its bottom 5 dp above the button's top. For example, button left 20, width
                    // 60, arrow margin 24, screen height 1080, top 1000 and density 2 give offsets
                    // 26 and 90.
                    addSceneDialog.gravity(Gravity.BOTTOM | Gravity.LEFT)
                            .offset(Math.round(rect.width() / 2f + rect.left - addSceneDialog.getArrowCenterXMarginLeft()), UIHelper.getScreenHeight(mActivity) - rect.top + SizeUtils.dp2px(5))
                            .show();
                }
            }
            // Any click on the add button also closes the item menu.
            mFrmRemoveCoverView.removeFromParent();
        }
    }

    /**
     * Scrolls so the last entry of the adapter's data is visible.
     */
    public void moveToBottom() {
        mThumbRecycle.scrollToPosition(mThumbAdapter.getData().size() - 1);
    }

    /**
     * Swaps the adapter between the note and scene preview lists, only when the requested list is
     * not already active. Entering notes clears the highlight, and entering scenes re-enables the
     * add button. Both then scroll to the current scene. The count listener is told the size on
     * every call, even when nothing switched.
     */
    public void switchDataType(boolean isNote) {
        LogUtils.d("switchDataType note=" + isNote + " isCurrentNoteType=" + isCurrentNoteType() + " refresh=" + (mCurrentSceneList != mPreviewNoteList));
        if (isNote) {
            if (mCurrentSceneList != mPreviewNoteList) {
                mThumbAdapter.setSelectIndex(-1);
                mThumbAdapter.setNewData(mPreviewNoteList);
                mCurrentSceneList = mPreviewNoteList;
                scrollToCurrent();
            }
        } else {
            if (mCurrentSceneList != mPreviewSceneList) {
                Logger.d(TAG, "debug_video_thumb", "switchDataType setNewData");
                mThumbAdapter.setNewData(mPreviewSceneList);
                mCurrentSceneList = mPreviewSceneList;
                scrollToCurrent();
                mIvAdd.setEnabled(true);
            } else {
                Logger.d(TAG, "debug_video_thumb", "switchDataType no setNewData");
            }
        }
        int size = ArrayUtils.size(mThumbAdapter.getData());
        Logger.d(TAG, "get_side_size", "switchDataType mThumbAdapter size " + ArrayUtils.size(mThumbAdapter.getData()));
        if (mOnSceneNumberListener != null) {
            mOnSceneNumberListener.onNotify(size);
        }
    }


    public void setOnSceneNumberListener(OnSceneNumberListener onSceneNumberListener) {
        mOnSceneNumberListener = onSceneNumberListener;
    }

    public void enableAddItem(boolean enable) {
        mIvAdd.setEnabled(enable);
    }

    /**
     * Compares list references, not contents, so two lists holding the same entries still count as
     * different modes.
     */
    public boolean isCurrentNoteType() {
        return mCurrentSceneList == mPreviewNoteList;
    }

    public void enableItemClick(boolean enable) {
        mEnableItemClick = enable;
    }

    public boolean isDragging() {
        return mDragging;
    }

    /**
     * Closes the menu and any open rename, delete or add-scene dialog, for example before another
     * screen takes over.
     */
    public void closeVisible() {
        if (mFrmRemoveCoverView != null && mFrmRemoveCoverView.hasParent()) {
            mFrmRemoveCoverView.removeFromParent();
        }

        if (mFrmRenameDialog != null && mFrmRenameDialog.isShowing()) {
            mFrmRenameDialog.dismiss();
        }
        if (mFrmDeleteDialog != null && mFrmDeleteDialog.isShowing()) {
            mFrmDeleteDialog.dismiss();
        }

        if(addSceneDialog != null) {
            addSceneDialog.dismiss();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServiceOnline(JNIMessage.SSDPServiceOnlineInfo onlineInfo) {
    }

    /**
     * Maps a scene's type value to a SCENE_TYPE_* index: 1 and 2 give capture, 3 gives compose, 4
     * gives note, and anything else gives preview. For example, type 3 maps to 2.
     */
    private int getSuitableType(int type) {
        if (type == 1 || type == 2) {
            return SCENE_TYPE_CAPTURE;
        } else if (type == 4) {
            return SCENE_TYPE_NOTE;
        } else {
            switch (type) {
                case 3:
                    return SCENE_TYPE_COMPOSE;
            }
            return SCENE_TYPE_PREVIEW;
        }
    }

    /**
     * Called on every scroll state change of the thumbnail list, not only when scrolling stops.
     */
    public interface OnScrollListener {
        void onScroll();
    }
}
