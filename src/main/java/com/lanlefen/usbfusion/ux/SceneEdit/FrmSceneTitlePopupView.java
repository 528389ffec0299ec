/*
 * Shows a horizontal strip of source thumbnails that can be tapped, or long-pressed and dragged
 * out of the strip. setNewData builds the list as a placeholder default scene of type -1 at each
 * end, with one scene per resource in between. The adapter draws those end entries as empty
 * spacers 34 dp and 102 dp wide. A tap reports through OnRecycleSelectListener.onRecycleSelected.
 * During a drag, an ItemTouchHelper records the start index and keeps the item's on-screen rect in
 * mDragRect, which onDrag receives when the drag view is cleared; onDragEnd fires from the
 * dispatch listener when the finger lifts. Items never reorder, and stopDrag makes the draw
 * callback reset the dragged view instead of tracking it.
 */
package com.lanlefen.usbfusion.ux.SceneEdit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.interfaces.OnDispatchListener;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.ResourceProtocol;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.Log;
import com.lanlefen.usbfusion.utils.Logger;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.Controller.MainViewHelper;
import com.lanlefen.usbfusion.ux.Controller.SceneInfoHelper;
import com.lanlefen.usbfusion.ux.MainView.Adapter.ThumbRecycleAdapter;
import com.lanlefen.usbfusion.ux.MainView.Model.ScenePreviewHolder;
import com.lanlefen.usbfusion.ux.Utils.BaseRecyclerView;
import com.lanlefen.usbfusion.ux.Utils.CustomGridLayoutManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FrmSceneTitlePopupView extends FrameHelper.AbsFrame {
    private static final String TAG = "FrmSceneTitlePopupView";

    private View mStartCurtain;
    private BaseRecyclerView mRecycleView;
    private RelativeLayout mLayoutAddFromLocal;
    private OnDispatchListener onDispatchListener;
    private ScrollResourceAdapter mAdapter;

    private OnRecycleSelectListener mListener;
    private CustomGridLayoutManager layoutManager;
    /**
     * The list given to the adapter by setNewData; the adapter keeps this same reference as its
     * data, so clearing it empties the adapter's contents too.
     */
    List<SceneProtocol.SceneInfo> sourceList;
    private RelativeLayout layoutContainer;

    private int mHorizontalMargin;

    /**
     * Screen rect of the dragged item, refreshed on each active drag frame and passed to onDrag.
     */
    private Rect mDragRect = new Rect();
    /**
     * Set by stopDrag and reset whenever ItemTouchHelper queries isLongPressDragEnabled, so each
     * new long press can drag again.
     */
    private boolean mStopDrag = false;
    /**
     * Adapter position captured on the first active drag frame; onDragEnd reports the item at this
     * index.
     */
    private int mDragIndex;
    /**
     * True from the first active drag frame until an up or cancel event reports onDragEnd;
     * clearing it lets the next drag capture a fresh index.
     */
    private boolean mDragStart = false;

    public FrmSceneTitlePopupView(Activity activity, ViewGroup container) {
        super(activity, container);
        initView();
    }

    @Override
    public void onDestroy() {
        // Undoes the two registrations made in initView.
        mAdapter.unregisterPdfWorkaround();
        mAdapter.unregisterSourceThumbChanged();
    }

    @Override
    protected void setupViewGroup() {
        mView = (ViewGroup)mFlater.inflate(R.layout.scene_item_toolbar_title_popup, null);
    }

    @Override
    protected void setupStrings() {

    }

    @Override
    protected void setupUiHandlers() {
        mStartCurtain = mView.findViewById(R.id.startCurtain);
        mRecycleView = (BaseRecyclerView) mView.findViewById(R.id.hlPopupView);
        mLayoutAddFromLocal = (RelativeLayout)mView.findViewById(R.id.layoutAddFromLocal);
    }

    @Override
    protected void setupUiEvents() {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mLayoutAddFromLocal.getLayoutParams();
        // The add-from-local button and the curtain use the same top offset as the items
        // (calItemMarginTop plus the 6 dp inner preview margin), so they line up with the
        // thumbnails.
        lp.topMargin = calItemMarginTop(mActivity) + SizeUtils.dp2px(6);
        mLayoutAddFromLocal.setVisibility(View.VISIBLE);

        mStartCurtain.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.white));
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mStartCurtain.getLayoutParams();
        layoutParams.topMargin = calItemMarginTop(mActivity) + SizeUtils.dp2px(6);

        mStartCurtain.setVisibility(View.VISIBLE);
    }

    public void setHorizontalMargin(int horizontalMargin) {
        mHorizontalMargin = horizontalMargin;
    }

    protected void initView(){
        int spanCount = 4;
        List<SceneProtocol.SceneInfo> data = MainManager.getInstance().getSceneManager().getSourceSceneList();
        // The list starts with the scene manager's source scenes; setNewData later replaces it
        // with the padded list.
        mAdapter = new ScrollResourceAdapter(R.layout.item_edit_resource_preview, data,spanCount);
        mAdapter.registerPdfWorkaround();
        mAdapter.registerSourceThumbChanged();
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                Logger.d(TAG, "debug_recyclerview", "onItemChildClick position:" + position);
                //resource selected
                if (mListener != null){
                    mListener.onRecycleSelected(mAdapter.getData().get(position), position);
                }
            }
        });

        layoutManager = new CustomGridLayoutManager(mActivity,LinearLayoutManager.HORIZONTAL,false);
        layoutManager.TAG = "debug_viewHolder_crash FrmSceneTitlePopupView";
        layoutManager.setStackFromEnd(false);
        mRecycleView.setLayoutManager(layoutManager);
        mRecycleView.setOnDispatchListener(new OnDispatchListener() {
            @Override
            public boolean onDispatch(MotionEvent ev, boolean isConsume) {
                Rect rect = new Rect();
                if (rect.contains((int)ev.getRawX(), (int)ev.getRawY())){
                    return false;
                }

                LogUtils.d("mRecycleView onDispatch" + isConsume + "  onDragEnd index=" + mDragIndex + " scene=" + (mAdapter.getItem(mDragIndex)));
                // On up or cancel after a drag has started, the end is reported with raw screen
                // coordinates and the item captured at the drag start.
                if ((ev.getAction() == MotionEvent.ACTION_UP ||
                        ev.getAction() == MotionEvent.ACTION_CANCEL) &&
                        mDragStart ) {
                    if (mListener != null){
                        mListener.onDragEnd(mAdapter.getItem(mDragIndex), ev.getRawX(), ev.getRawY());
                    }

                    mDragStart = false;
                }

                // An outer listener, if one is set, decides the consume result; otherwise the
                // incoming isConsume passes through unchanged.
                if (onDispatchListener != null)
                    return onDispatchListener.onDispatch(ev, isConsume);
                else
                    return isConsume;
            }
        });
        mRecycleView.setAdapter(mAdapter);
        // Binding gives the adapter the RecyclerView that its getViewByPosition and
        // getRecyclerView lookups rely on, which getGlobalRect and the drag callbacks use.
        mAdapter.bindToRecyclerView(mRecycleView);
        mRecycleView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mRecycleView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                // Dragging is allowed in all four directions and the swipe flags are 0, so
                // ItemTouchHelper starts no swipe gestures.
                int dragFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT | ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                return makeMovementFlags(dragFlags, 0);
            }

            @Override
            public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                viewHolder.getAdapterPosition();
                target.getAdapterPosition();
                // items are dragged out of the list, never reordered
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                mAdapter.notifyItemRemoved(viewHolder.getAdapterPosition() - 1);
            }

            @Override
            public boolean isLongPressDragEnabled() {
                mStopDrag = false;
                return true;
            }

            @Override
            public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                // Runs when ItemTouchHelper finishes with the dragged holder, and reports the item
                // together with the last rect recorded in onChildDrawOver.
                if (mListener != null){
                    mListener.onDrag(mAdapter.getItem(viewHolder.getAdapterPosition() - 1), mDragRect);
                }
                LogUtils.d(" rect.left=" + mDragRect.left + " rect.right=" + mDragRect.right + " rect.top=" + mDragRect.top + " rect.bottom="
                        + mDragRect.bottom);
                super.clearView(recyclerView, viewHolder);

            }

            @Override
            public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

            }

            @Override
            public void onChildDrawOver(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // On the first active drag frame the start index is captured. Until stopDrag is
                // called, each active frame copies the item's visible screen rect into mDragRect.
                // Afterwards the item view's drawn offset is reset through the default UI util, so
                // the floating copy snaps back while the gesture goes on.
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG){
                    if (!mDragStart && isCurrentlyActive){
                        mDragStart = true;
                        mDragIndex = viewHolder.getAdapterPosition();
                    }

                    if (!mStopDrag) {
                        if (isCurrentlyActive)
                            mAdapter.getGlobalRect(viewHolder.getAdapterPosition() - 1, mDragRect);
                    }else {
                        View v = mAdapter.getViewByPosition(viewHolder.getAdapterPosition() - 1, R.id.layoutRoot);
                        if (v != null) {
                            ItemTouchHelper.Callback.getDefaultUIUtil().clearView(v);
                        }
                        ItemTouchHelper.Callback.getDefaultUIUtil().onSelected(null);
                    }

                }

                super.onChildDrawOver(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

            @Override
            public int interpolateOutOfBoundsScroll(RecyclerView recyclerView, int viewSize, int viewSizeOutOfBounds, int totalSize, long msSinceStartScroll) {
                // Returning 0 stops the list from auto-scrolling when the dragged item nears an
                // edge.
                return 0;
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(mRecycleView);

    }

    public void stopDrag(){
        mStopDrag = true;
    }

    public void setOnTouchListener(View.OnTouchListener onTouchListener){
        mRecycleView.setOnTouchListener(onTouchListener);
    }

    public void setOnDispatchListener(OnDispatchListener onDispatchListener){
        this.onDispatchListener = onDispatchListener;
    }

    /**
     * Reuses one list instance and rebuilds it each call. Resources of type 6 or 7 are skipped;
     * for example, resources of types 1, 6 and 2 give [placeholder, scene(1), scene(2),
     * placeholder], which is four entries.
     */
    public void setNewData(){
        if (sourceList == null){
            sourceList = new ArrayList<>();
        }

        sourceList.clear();

        SceneProtocol.SceneInfo sceneInfo = SceneInfoHelper.getDefaultScene();
        sceneInfo.setType(-1);
        sourceList.add(sceneInfo);

        List<ResourceProtocol.ResourceInfo> resourceInfos = MainManager.getInstance().getResourceManager().getResourceList();
        for (ResourceProtocol.ResourceInfo info: resourceInfos){
            if (info.getType() != 6 && info.getType() != 7) {
                sceneInfo = SceneInfoHelper.getSourceScene(info);
                sourceList.add(sceneInfo);
            }
        }

        sceneInfo = SceneInfoHelper.getDefaultScene();
        sceneInfo.setType(-1);
        sourceList.add(sceneInfo);

        for (SceneProtocol.SceneInfo info: sourceList){
            Logger.d(TAG, "debug_edit_bottom_scene", "sceneInfo info:" + info);
        }


        mAdapter.setNewData(sourceList);
    }

    public void reloadData(Receiver receiver) {
        Log.d("debug_device", "FrmSceneEditor reloadData");
        // Asks the command manager to refresh the server source list into the resource manager;
        // its callback rebuilds the strip through setNewData, and the caller's receiver is passed
        // along as a second receiver.
        MainManager.getInstance().getCommandManager().requestGetServerSourceList(MainManager.getInstance().getResourceManager(), new Receiver() {
            @Override
            public void handleReceive(int cmd, String msg, Command response) {
                Log.d("debug_device", "FrmSceneEditor setNewData");
                Log.d("debug_thumb_preview", "convertSceneEditor setNewData");
                setNewData();
            }
        }, receiver);
    }

    public void addData(ResourceProtocol.ResourceInfo resourceInfo){
        SceneProtocol.SceneInfo sceneInfo = SceneInfoHelper.getSourceScene(resourceInfo);
        // Inserts just before the last entry so the trailing spacer stays last; with four entries,
        // the new scene goes to index 3.
        mAdapter.addData(mAdapter.getData().size() - 1, sceneInfo);
    }

    public void clearData(){
        if (sourceList != null){
            sourceList.clear();
            sourceList = null;
        }
        // The adapter gets an empty list before being destroyed; setNewData turns null into a new
        // empty list.
        mAdapter.setNewData(null);

        mAdapter.destroy();
    }

    public void hidden(){
        // Collapses the adapter's items along with hiding the list, curtain and button; show
        // reverses both.
        mAdapter.hiddenItems();
        mRecycleView.setVisibility(View.GONE);
        mStartCurtain.setVisibility(View.GONE);
        mLayoutAddFromLocal.setVisibility(View.GONE);
    }

    public void show(){
        mAdapter.expandItems();
        mRecycleView.setVisibility(View.VISIBLE);
        mStartCurtain.setVisibility(View.VISIBLE);
        mLayoutAddFromLocal.setVisibility(View.VISIBLE);
    }

    public void onAddFromLocal(View.OnClickListener onClickListener){
        mLayoutAddFromLocal.setOnClickListener(onClickListener);
    }

    public void moveToLast(){
        // Count minus 2 is the last real scene when there are no headers or footers, and the 102
        // dp offset matches the width of the trailing spacer.
        layoutManager.scrollToPositionWithOffset(mAdapter.getItemCount() - 2, SizeUtils.dp2px(102));
    }

    private void setCurrentSelected(int index){
        mRecycleView.scrollToPosition(index);
    }

    public void setOnSelectListener(OnRecycleSelectListener listener) {
        mListener = listener;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    public interface OnRecycleSelectListener {
        void onRecycleSelected(SceneProtocol.SceneInfo data, int index);
        void onDrag(SceneProtocol.SceneInfo data, Rect rect);
        void onDragEnd(SceneProtocol.SceneInfo data, float x, float y);
    }

    /**
     * Screen height minus the header toolbar height minus 180 dp, plus 40 dp and 7 dp; for
     * example, a 2000 px screen, a 150 px toolbar and 2 px per dp give 2000 - 150 - 360 + 80 + 14
     * = 1584. The context is cast to Activity, so any other context throws ClassCastException.
     */
    private static int calItemMarginTop(Context context){
        return UIHelper.getScreenHeight((Activity) context) - MainViewHelper.getMainHeaderToolbarHeight() -  SizeUtils.dp2px(180) + SizeUtils.dp2px(40) + SizeUtils.dp2px(7);
    }

    public static class ScrollResourceAdapter extends ThumbRecycleAdapter {
        private static final String TAG =  "debug_ScrollAdapter";
        public ScrollResourceAdapter(int layoutResId, @Nullable List<SceneProtocol.SceneInfo> data, int spanCount) {
            super(layoutResId, data, spanCount);
        }

        /**
         * If the item view is not laid out, the rect is left unchanged, so mDragRect keeps its
         * last value.
         */
        public void getGlobalRect(int position, Rect rect){
            View view = getViewByPosition(position, R.id.layoutRoot);
            if (view != null){
                view.getGlobalVisibleRect(rect);
            }
        }

        @Override
        public int getItemCount() {
            return super.getItemCount() + mHeaderViewCount + mFooterViewCount;
        }

        @Override
        public void replaceData(@NonNull Collection<? extends SceneProtocol.SceneInfo> newData) {
            // 不是同一个引用才清空列表
            if (newData != mData) {
                // When newData is mData itself, clearing would empty the source before addAll
                // copied it, so that case only notifies.
                mData.clear();
                mData.addAll(newData);
            }
            notifyDataSetChanged();
        }

        @Override
        public void setNewData(@Nullable List<SceneProtocol.SceneInfo> data) {
            // A non-null list is kept by reference, so later changes to the caller's list show up
            // after the next notify.
            mData = data == null ? new ArrayList<SceneProtocol.SceneInfo>() : data;
            notifyDataSetChanged();
        }

        @Override
        public ScenePreviewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LogUtils.d("onCreateViewHolder " + viewType);
            return super.onCreateViewHolder(parent, viewType);
        }

        @Override
        protected void convert(ScenePreviewHolder holder, SceneProtocol.SceneInfo item) {
            int index = getData().indexOf(item);
            // The index comes from the data, not the holder; the leading spacer is 34 dp wide and
            // the trailing one 102 dp, with the background layout hidden.
            if (index == 0 || index == getData().size() - 1){
                // first and last items are empty spacers
                RelativeLayout relativeLayout = holder.getView(R.id.layoutRoot);
                relativeLayout.getLayoutParams().width = SizeUtils.dp2px(index == 0? 34:102);

                RelativeLayout layout = (RelativeLayout) holder.getView(R.id.layoutBg);
                layout.setVisibility(View.GONE);

            }else {
                super.convert(holder, item);
                RelativeLayout relativeLayout = holder.getView(R.id.layoutRoot);
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) relativeLayout.getLayoutParams();
                // Real items wrap their content width and sit calItemMarginTop below the list top,
                // with a 6 dp preview margin on each side and the time label pinned to the end
                // with a 5 dp margin.
                relativeLayout.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                int margin = calItemMarginTop(mContext);
                int marginLeft = SizeUtils.dp2px(0);
                LogUtils.d("ScrollAdapter marginTop=" + margin + " layoutPos=" + holder.getLayoutPosition() + " childCount=" + getRecyclerView().getChildCount() + " MainViewHelper.getMainHeaderToolbarHeight()=" + MainViewHelper.getMainHeaderToolbarHeight());
                lp.setMargins(marginLeft, margin, 0, 0);

                RelativeLayout.LayoutParams previewLp = (RelativeLayout.LayoutParams)holder.getView(R.id.layoutPreview).getLayoutParams();
                previewLp.leftMargin = SizeUtils.dp2px(6);
                previewLp.rightMargin = SizeUtils.dp2px(6);
                previewLp.topMargin = SizeUtils.dp2px(6);
                previewLp.bottomMargin = SizeUtils.dp2px(6);

                TextView textView = holder.getView(R.id.tvTime);
                RelativeLayout.LayoutParams timeLp = (RelativeLayout.LayoutParams)textView.getLayoutParams();
                timeLp.setMarginStart(0);
                timeLp.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
                timeLp.setMarginEnd(SizeUtils.dp2px(5));

                RelativeLayout layout = (RelativeLayout) holder.getView(R.id.layoutBg);
                layout.setBackgroundResource(R.drawable.selector_edit_scene_item_preview_bg);

                holder.getView(R.id.ivSelected).setBackgroundResource(R.drawable.selector_border_edit_scene_item_preview);

                View progressView = holder.getView(R.id.progress);
                // The progress indicator is hidden on every real item.
                progressView.setVisibility(View.GONE);
            }
        }

        @Override
        protected boolean isSelected(int position){
            // Adapter positions are never -10000, so no item is drawn as selected.
            return position == -10000;
        }

   }
}
