/*
 * Binds note preview beans to grid cells, sizing each thumbnail from the column count and
 * highlighting the bean whose scene id matches the current scene. Thumbnails load lazily. When a
 * holder attaches, it either decodes an already known thumbnail or, if the list is idle, posts a
 * delayed single-note request. When scrolling stops, a delayed message requests thumbs for every
 * tracked holder not marked loaded. Attached holders are kept in mViewHolders, which the handler,
 * updateThumb and the attach/detach callbacks all read. A multi-select mode numbers selections in
 * click order through selectedIndex, with maxIndex counting them.
 */
package com.lanlefen.usbfusion.ux.Note.Adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.BitmapManager;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.Note.Model.NotePreviewBean;
import com.lanlefen.usbfusion.ux.Note.Model.NotePreviewHolder;
import com.lanlefen.usbfusion.ux.Utils.NotAutoCheckBox;
import com.lanlefen.usbfusion.ux.Utils.RcWidget.RCRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public class NotePreviewAdapter extends BaseQuickAdapter<NotePreviewBean, NotePreviewHolder> {

    /**
     * Message codes for mHandler. MSG_SCROLL_IDLE_LOAD loads every unloaded attached holder, and
     * MSG_ATTACH_LOAD loads the single note whose scene id is carried in arg1.
     */
    public static final int MSG_SCROLL_IDLE_LOAD = 1;
    public static final int MSG_ATTACH_LOAD = 2;
    /**
     * When true, convert shows check boxes, hides names and suppresses the current-scene
     * highlight.
     */
    private boolean mSelectMode = false;
    private int mBgResId = 0;
    private boolean mShowName = false;
    /**
     * Holders currently attached to the window, in attach order. They are added on attach, removed
     * on detach and cleared by destroy.
     */
    private LinkedList<NotePreviewHolder> mViewHolders = new LinkedList<>();
    /**
     * In select mode this is both the count of selected items and the highest selectedIndex handed
     * out, so the next setSelected uses maxIndex + 1.
     */
    public int maxIndex = 0;
    /**
     * Columns per row, clamped to 1..6 by setSpanSize; it decides the cell size and which items
     * count as the first row.
     */
    private int mSpanSize = 4;
    private int mRecyclerViewWidth;
    /**
     * Gap above every row except the first; mLeftMargin is the left margin of every cell and is
     * recomputed by setWidth.
     */
    private int mTopMargin = SizeUtils.dp2px(17);
    private int mLeftMargin = SizeUtils.dp2px(17);
    /**
     * Last state passed to handleScrollState; attach-time loads are scheduled only while it is
     * idle.
     */
    private int mState = RecyclerView.SCROLL_STATE_IDLE;

    /**
     * Returning false lets the Handler's own handleMessage run as well, which does nothing for a
     * plain Handler.
     */
    private Handler.Callback mMsgCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_SCROLL_IDLE_LOAD) {
                for (NotePreviewHolder holder : mViewHolders) {
                    if (!holder.isLoaded()) {
                        // The holder is passed as the receiver of the thumbnail reply.
                        MainManager.getInstance().requestNoteThumb(holder.getInfo().scene.getId(), false, holder);
                    }
                }
            } else if (msg.what == MSG_ATTACH_LOAD) {
                for (NotePreviewHolder holder : mViewHolders) {
                    // Only the first holder whose scene id matches arg1 is requested, then the
                    // loop stops.
                    if (holder.getInfo().scene.getId() == msg.arg1) {
                        MainManager.getInstance().requestNoteThumb(holder.getInfo().scene.getId(), false, holder);
                        break;
                    }
                }
            }
            return false;
        }
    };

    /**
     * Handler(Callback) binds to the looper of the constructing thread, so the adapter must be
     * created on a thread with a looper, normally the main thread.
     */
    private Handler mHandler = new Handler(mMsgCallback);

    public NotePreviewAdapter(int layoutResId, @Nullable List<NotePreviewBean> data) {
        super(layoutResId, data);
    }

    /**
     * Forgets tracked holders, so later handler messages and updateThumb find none to update.
     */
    public void destroy() {
        mViewHolders.clear();
    }

    /**
     * Enters select mode by editing visible cells in place. Any item whose views are not all found
     * is rebound with notifyItemChanged so that convert applies the mode instead.
     */
    public void convertSelectMode() {
        this.mSelectMode = true;
        for (NotePreviewBean item : getData()) {
            // indexOf returns the first equal element, so the position is right only while beans
            // are distinct under equals.
            int index = getData().indexOf(item);
            boolean invalidateDone = false;
            NotAutoCheckBox checkMark = (NotAutoCheckBox) getViewByPosition(index, R.id.check_view);
            if (checkMark != null) {
                checkMark.setVisibility(View.VISIBLE);
                invalidateDone = true;
            }

            TextView tvNum = (TextView) getViewByPosition(index, R.id.tvName);
            if (tvNum != null) {
                tvNum.setVisibility(View.GONE);
            } else {
                invalidateDone = false;
            }

            RCRelativeLayout layoutContent = (RCRelativeLayout) getViewByPosition(index, R.id.layoutContent);
            ImageView ivSelect = (ImageView) getViewByPosition(index, R.id.ivSelected);
            if (ivSelect != null && layoutContent != null) {
                ivSelect.setSelected(false);
                // Drops the current-scene border, since select mode shows no highlight.
                layoutContent.setStrokeColor(ContextCompat.getColor(mContext, R.color.note_preview_border));
            } else {
                invalidateDone = false;
            }

            if (!invalidateDone) {
                notifyItemChanged(index);
            }
        }
    }

    /**
     * Only sets the count and rebinds; the beans' selected flags are not touched here.
     */
    public void setSelectAll() {
        maxIndex = getData().size();
        notifyDataSetChanged();

    }

    public void setCancelSelectAll() {
        maxIndex = 0;
        notifyDataSetChanged();

    }

    /**
     * While selecting, maxIndex is decremented before removal, while the bean is still reachable
     * at index.
     */
    public void remove(int index) {
        if (mSelectMode && getItem(index).selected) {
            maxIndex--;
        }
        super.remove(index);
    }

    /**
     * Leaves select mode by clearing every bean's selection and resetting visible views. An item
     * whose views are missing is rebound.
     */
    public void cancelSelectMode() {
        this.mSelectMode = false;
        for (NotePreviewBean item : getData()) {
            int index = getData().indexOf(item);
            boolean invalidateDone = true;
            if (item.selected) {
                item.selected = false;
                item.selectedIndex = 0;
            }
            RelativeLayout layout = (RelativeLayout) getViewByPosition(index, R.id.layoutContent);
            if (layout != null) {
                layout.setSelected(false);
            } else {
                invalidateDone = false;
            }
            NotAutoCheckBox checkMark = (NotAutoCheckBox) getViewByPosition(index, R.id.check_view);
            if (checkMark != null) {
                checkMark.setText(null);
                checkMark.setChecked(false);
                checkMark.setVisibility(View.GONE);
            } else {
                invalidateDone = false;
            }
            TextView tvNum = (TextView) getViewByPosition(index, R.id.tvName);
            if (tvNum != null) {
                tvNum.setVisibility(View.VISIBLE);
            } else {
                invalidateDone = false;
            }
            // The current-scene highlight is applied only in convert, so this item is always
            // rebound to get it back.
            if (item.scene.getId() == MainManager.getInstance().getSceneManager().getCurrentSceneId()) {
                invalidateDone = false;
            }

            if (!invalidateDone) {
                notifyItemChanged(index);
            }
        }
        // Reset after every bean has been cleared.
        maxIndex = 0;
    }

    public boolean isSelectMode() {
        return mSelectMode;
    }

    /**
     * Single selection: any selected beans are cleared and rebound, then position becomes number
     * 1; maxIndex is not changed.
     */
    public void setSelectedForOne(int position) {
        for (NotePreviewBean item : getData()) {
            if (item.selected) {
                item.selected = false;
                item.selectedIndex = 0;
                notifyItemChanged(getData().indexOf(item));
            }
        }
        getItem(position).selected = true;
        getItem(position).selectedIndex = 1;
        notifyItemChanged(position);
    }

    /**
     * Appends position to the selection order. With two items already selected (maxIndex 2), this
     * one gets number 3 and maxIndex becomes 3. Precondition: the item is not already selected.
     * Only its check box view is updated.
     */
    public void setSelected(int position) {
        getItem(position).selected = true;
        getItem(position).selectedIndex = maxIndex + 1;
        NotAutoCheckBox checkMark = (NotAutoCheckBox) getViewByPosition(position, R.id.check_view);
        if (checkMark != null) {
            checkMark.setText(String.valueOf(getItem(position).selectedIndex));
            checkMark.setChecked(true);
        }
        maxIndex++;
    }

    /**
     * Removes position from the selection order and closes the gap. With items numbered 1, 2, 3,
     * deselecting number 2 leaves maxIndex 2 and renumbers the former 3 to 2. Precondition: the
     * item is currently selected.
     */
    public void setNotSelected(int position) {
        maxIndex--;
        int index = getItem(position).selectedIndex;
        for (NotePreviewBean item : getData()) {
            int indexPos = getData().indexOf(item);
            if (!item.selected)
                continue;
            // The deselected item itself holds exactly index, so it is not decremented here and is
            // cleared below.
            if (item.selectedIndex > index) {
                item.selectedIndex--;
                NotAutoCheckBox checkMark = (NotAutoCheckBox) getViewByPosition(indexPos, R.id.check_view);
                if (checkMark != null) {
                    checkMark.setText(String.valueOf(item.selectedIndex));
                    checkMark.setChecked(true);
                }
            }
        }
        getItem(position).selected = false;
        getItem(position).selectedIndex = 0;
        RelativeLayout layout = (RelativeLayout) getViewByPosition(position, R.id.layoutContent);
        if (layout != null) {
            layout.setSelected(false);
        }
        NotAutoCheckBox checkMark = (NotAutoCheckBox) getViewByPosition(position, R.id.check_view);
        if (checkMark != null) {
            checkMark.setText(null);
            checkMark.setChecked(false);
        }
    }

    public boolean isSelected(int position) {
        return getItem(position).selected;
    }

    public void setContentBgRes(int resId) {
        this.mBgResId = resId;
    }

    /**
     * Read only in convert, so it takes effect on the next bind. When false, convert leaves
     * tvName's visibility as it was.
     */
    public void showName(boolean showName) {
        this.mShowName = showName;
    }

    /**
     * 设置顶部与其前一行的间距
     *
     * @param margin 间距
     */
    public void setTopMargin(int margin) {
        mTopMargin = margin;
    }

    /**
     * The inequality is tested before clamping, so asking for 8 when the span is already 6 still
     * rebinds; 0 becomes 1. mLeftMargin is not recomputed here, so call setWidth afterwards.
     */
    public void setSpanSize(int spanSize) {
        if (mSpanSize != spanSize) {
            mSpanSize = Math.max(1, spanSize);
            mSpanSize = Math.min(6, mSpanSize);
            notifyDataSetChanged();
        }
    }

    /**
     * Returns {width, height} in px for a thumbnail at the given column count. Column 1 fills the
     * screen width minus 80dp at 16:9; for example, a 1080px screen at density 2 gives 920 wide
     * and 920/1.7778 = 517 high. Column 4 and unlisted counts use 247x139dp. Case 1 casts the
     * RecyclerView's context to Activity.
     */
    private int[] getSuitableSize(int column) {
        int[] size;
        switch (column) {
            case 1:
                int width = UIHelper.getScreenWidth((Activity) getRecyclerView().getContext()) - SizeUtils.dp2px(80);
                int height = (int) (width / 1.777777777f);
                size = new int[]{width, height};
                break;
            case 2:
                width = SizeUtils.dp2px(510);
                height = SizeUtils.dp2px(287);
                size = new int[]{width ,height};
                break;
            case 3:
                width = SizeUtils.dp2px(335);
                height = SizeUtils.dp2px(188);
                size = new int[]{width , height};
                break;
            case 5:
                width = SizeUtils.dp2px(198);
                height = SizeUtils.dp2px(111);
                size = new int[]{width , height};
                break;
            case 6:
                width = SizeUtils.dp2px(183);
                height = SizeUtils.dp2px(102);
                size = new int[]{width, height};
                break;
            default:
                size = new int[]{SizeUtils.dp2px(247),  SizeUtils.dp2px(139)};
        }
        return size;
    }

    /**
     * Binds through the base class, which calls convert, then hands the bean to the holder; the
     * attach and handler code read it back through getInfo.
     */
    @Override
    public void onBindViewHolder(NotePreviewHolder viewHolder, int position) {
        super.onBindViewHolder(viewHolder, position);
        viewHolder.bindInfo(getItem(position));
    }

    @Override
    protected void convert(NotePreviewHolder helper, NotePreviewBean item) {
        TimeUtils.getNowMills();
        ImageView ivPreview = helper.getView(R.id.ivPreview);
        int index = getData().indexOf(item);

        RelativeLayout layoutItem = helper.getView(R.id.layoutItem);
        RecyclerView.LayoutParams layoutLP = (RecyclerView.LayoutParams) layoutItem.getLayoutParams();

        LogUtils.d("(index % mSpanSize == 0 ? 0 : SizeUtils.dp2px(17))=" + (index % mSpanSize == 0 ? 0 : mLeftMargin));
        // Every cell gets the left margin; only the first row drops the top margin. With a span of
        // 4, indexes 0 to 3 get 0 and index 4 gets mTopMargin.
        layoutLP.setMargins(mLeftMargin,
                index / mSpanSize == 0 ? 0 : mTopMargin,
                0, 0);

        RCRelativeLayout layoutContent = helper.getView(R.id.layoutContent);
        ImageView selectedBg = helper.getView(R.id.ivSelected);
        selectedBg.setBackgroundResource(mBgResId);
        // The current scene gets the blue border and selected background only outside select mode.
        if (item.scene.getId() == MainManager.getInstance().getSceneManager().getCurrentSceneId() && !mSelectMode) {
            selectedBg.setSelected(true);
            layoutContent.setStrokeColor(ContextCompat.getColor(mContext, R.color.blue4));
        } else {
            selectedBg.setSelected(false);
            layoutContent.setStrokeColor(ContextCompat.getColor(mContext, R.color.note_preview_border));
        }

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layoutContent.getLayoutParams();
        int[] size = getSuitableSize(mSpanSize);
        int width = size[0];
        int height = size[1];
        // The content's LayoutParams object is edited in place to the size for the current span.
        lp.width = width;
        lp.height = height;

        NotAutoCheckBox checkMark = helper.getView(R.id.check_view);
        if (mSelectMode) {
            checkMark.setVisibility(View.VISIBLE);
        } else {
            checkMark.setVisibility(View.GONE);
        }
        // In select mode, a selected item shows its order number on the check box. Outside it, as
        // after setSelectedForOne, the content layout is marked selected instead.
        if (item.selected) {
            checkMark.setText(String.valueOf(item.selectedIndex));
            checkMark.setChecked(true);
            if (!mSelectMode) {
                layoutContent.setSelected(true);
            }
        } else {
            checkMark.setText(null);
            checkMark.setChecked(false);
            layoutContent.setSelected(false);
        }

        if (mShowName) {
            helper.getView(R.id.tvName).setVisibility(View.VISIBLE);
            // Names are 1-based positions.
            helper.setText(R.id.tvName, String.valueOf(index + 1));
            helper.setTextColor(R.id.tvName, ContextCompat.getColor(mContext, R.color.white));
        }
        // Select mode hides the name whatever mShowName says.
        if (mSelectMode) {
            helper.getView(R.id.tvName).setVisibility(View.GONE);
        }
        // Clicks on the content and the check box are reported through the base adapter's child
        // click listener.
        helper.addOnClickListener(R.id.layoutContent);
        helper.addOnClickListener(R.id.check_view);
    }


    /**
     * firstIndex and endIndex are only logged. Going idle schedules the batch load 200ms later;
     * any other state cancels pending loads of both kinds, so cells passing during a fling are not
     * requested.
     */
    public void handleScrollState(int newState, int firstIndex, int endIndex) {
        LogUtils.d("handleScrollState newState=" + newState + " firstIndex=" + firstIndex + " childCount=" + endIndex);
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            mHandler.sendEmptyMessageDelayed(MSG_SCROLL_IDLE_LOAD, 200);
        } else {
            mHandler.removeMessages(MSG_SCROLL_IDLE_LOAD);
            mHandler.removeMessages(MSG_ATTACH_LOAD);
        }
        mState = newState;
    }

    /**
     * Spreads the leftover width over mSpanSize + 1 gaps. For example, 1000px with span 4 at
     * density 1 leaves 1000 - 4*247 = 12, and 12/5 rounds to a 2px left margin. Only left margins
     * are applied, so the last gap stays on the right.
     */
    public void setWidth(int width) {
        mRecyclerViewWidth = width;
        int[] suitableSize = getSuitableSize(mSpanSize);
        int totalRemainSpace = width - suitableSize[0] * mSpanSize;
        mLeftMargin = Math.round(totalRemainSpace / ((float) (mSpanSize + 1)));
    }

    /**
     * For each attached holder showing noteId, re-requests the thumbnail and, when the reply
     * comes, decodes it into that holder's preview view.
     */
    public void updateThumb(final int noteId) {
        for (NotePreviewHolder holder : mViewHolders) {
            if (holder.bindInfo.scene.getId() == noteId) {
                ImageView ivPreview = holder.itemView.findViewById(R.id.ivPreview);
                if (ivPreview != null) {
                    // Held weakly because the reply and decode callbacks can run after the view is
                    // detached.
                    final WeakReference<ImageView> weakImage = new WeakReference<>(ivPreview);
                    MainManager.getInstance().requestNoteThumb(noteId, false, new Receiver() {
                        @Override
                        public void handleReceive(int commandId, String content, Command command) {
                            MainManager.getInstance().getBitmapManager().requestBitmap(noteId, false, new BitmapManager.OnDecodeListener() {
                                @Override
                                public void onDecode(Bitmap bitmap) {
                                    if (weakImage.get() != null) {
                                        weakImage.get().setImageBitmap(bitmap);
                                    }
                                }
                            });
                        }
                    });
                }
            }
        }
    }

    /**
     * Refreshes only the current-scene highlight on bound cells, without rebinding; unbound cells
     * get it from convert. It does nothing in select mode, where the highlight is hidden.
     */
    public void updateSelected() {
        if (mSelectMode) {
            return;
        }
        for (NotePreviewBean item : getData()) {
            int index = getData().indexOf(item);
            RCRelativeLayout layoutContent = (RCRelativeLayout) getViewByPosition(index, R.id.layoutContent);
            ImageView selectedBg = (ImageView) getViewByPosition(index, R.id.ivSelected);
            if (selectedBg != null && layoutContent != null) {
                if (item.scene.getId() == MainManager.getInstance().getSceneManager().getCurrentSceneId()) {
                    selectedBg.setSelected(true);
                    layoutContent.setStrokeColor(ContextCompat.getColor(mContext, R.color.blue4));
                } else {
                    selectedBg.setSelected(false);
                    layoutContent.setStrokeColor(ContextCompat.getColor(mContext, R.color.note_preview_border));
                }
            }
        }
    }

    @Override
    public void onViewAttachedToWindow(NotePreviewHolder holder) {
        super.onViewAttachedToWindow(holder);
        ImageView ivPreview = holder.getView(R.id.ivPreview);
        NotePreviewBean info = holder.getInfo();
        final WeakReference<ImageView> weakImage = new WeakReference<>(ivPreview);
        if (MainManager.getInstance().getBitmapManager().findThumbInfo(info.scene.getId()) != null) {
            boolean bCache = MainManager.getInstance().getBitmapManager().requestBitmap(info.scene.getId(), false, new BitmapManager.OnDecodeListener() {
                @Override
                public void onDecode(Bitmap bitmap) {
                    if (weakImage.get() != null) {
                        weakImage.get().setImageBitmap(bitmap);
                    }
                }
            });
            if (!bCache) {
                MainManager.getInstance().requestNoteThumb(info.scene.getId(), false, holder);
            }
            holder.setLoaded(true);
        } else {
            if (mState == RecyclerView.SCROLL_STATE_IDLE) {
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_ATTACH_LOAD, info.scene.getId(), 0), 100);
            }
        }
        // Tracked even when nothing was requested, so the delayed messages can find it.
        mViewHolders.add(holder);
    }

    @Override
    public void onViewDetachedFromWindow(NotePreviewHolder holder) {
        ImageView ivPreview = holder.getView(R.id.ivPreview);
        // Clears the preview before the view leaves the window; the holder is then destroyed and
        // untracked, so messages and updateThumb skip it.
        ivPreview.setImageBitmap(null);
        super.onViewDetachedFromWindow(holder);
        holder.destroy();
        mViewHolders.remove(holder);
    }
}
