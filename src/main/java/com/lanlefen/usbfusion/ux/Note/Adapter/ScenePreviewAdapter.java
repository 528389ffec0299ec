/*
 * Shows scene thumbnails in a RecyclerView and puts off loading them until scrolling stops.
 * Holders are kept in mViewHolders while their views are attached to the window. When a view
 * attaches, the thumbnail is decoded at once if BitmapManager already has thumb info for the
 * scene. Otherwise, if the list is idle, a delayed message is posted. handleScrollState posts a
 * delayed batch load when scrolling goes idle and cancels pending loads while the list is moving.
 * All loads are requested through MainManager.requestNoteThumb.
 */
package com.lanlefen.usbfusion.ux.Note.Adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.BitmapManager;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.Note.Model.NotePreviewBean;
import com.lanlefen.usbfusion.ux.Note.Model.NotePreviewHolder;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public class ScenePreviewAdapter extends BaseQuickAdapter<NotePreviewBean, NotePreviewHolder> {

    /**
     * What values for mHandler: the idle message loads every attached holder, and the attach
     * message carries one scene id in arg1.
     */
    public static final int MSG_SCROLL_IDLE_LOAD = 1;
    public static final int MSG_ATTACH_LOAD = 2;

    /**
     * Holders whose views are currently attached; added in onViewAttachedToWindow and removed in
     * onViewDetachedFromWindow, and walked by the handler callback and by updateThumb.
     */
    private LinkedList<NotePreviewHolder> mViewHolders = new LinkedList<>();

    private Handler.Callback mMsgCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The idle load requests a thumb for every tracked holder not yet marked loaded; the
            // attach load requests only the first holder whose scene id equals arg1 and then
            // stops.
            if (msg.what == MSG_SCROLL_IDLE_LOAD) {
                for (NotePreviewHolder holder : mViewHolders) {
                    if (!holder.isLoaded()) {
                        MainManager.getInstance().requestNoteThumb(holder.getInfo().scene.getId(), false, holder);
                    }
                }
            } else if (msg.what == MSG_ATTACH_LOAD) {
                for (NotePreviewHolder holder : mViewHolders) {
                    if (holder.getInfo().scene.getId() == msg.arg1) {
                        MainManager.getInstance().requestNoteThumb(holder.getInfo().scene.getId(), false, holder);
                        break;
                    }
                }
            }
            // Returning false passes the message on to Handler.handleMessage, which a plain
            // Handler leaves empty.
            return false;
        }
    };
    /**
     * Handler(Callback) binds to the Looper of the thread that builds the adapter, so the callback
     * runs on that thread and touches mViewHolders there.
     */
    private Handler mHandler = new Handler(mMsgCallback);
    /**
     * Last state passed to handleScrollState; onViewAttachedToWindow schedules its deferred load
     * only while this is idle.
     */
    private int mState = RecyclerView.SCROLL_STATE_IDLE;

    public ScenePreviewAdapter(int layoutResId, @Nullable List<NotePreviewBean> data) {
        super(layoutResId, data);
    }

    /**
     * Pending messages stay queued, but once the list is empty they find no holder and request
     * nothing.
     */
    public void destroy() {
        mViewHolders.clear();
    }

    @Override
    public void remove(int position) {
        super.remove(position);
    }

    // Thumbnail size in pixels for the given column count
    private int[] getSuitableSize(int column) {
        // Returns {width, height} in pixels. Unlisted column counts get 247x139 dp.
        int[] result = new int[2];
        switch (column) {
            case 3:
                result[0] = SizeUtils.dp2px(335);
                result[1] = SizeUtils.dp2px(188);
                break;
            case 1:
                RecyclerView recyclerView = getRecyclerView();
                int width = UIHelper.getScreenWidth((Activity) recyclerView.getContext()) -
                        SizeUtils.dp2px(80);
                float height = width / 1.7777778f;
                result[0] = width;
                result[1] = (int) height;
                break;
            case 6:
                result[0] = SizeUtils.dp2px(183);
                result[1] = SizeUtils.dp2px(102);
                break;
            case 5:
                result[0] = SizeUtils.dp2px(198);
                result[1] = SizeUtils.dp2px(111);
                break;
            case 2:
                result[0] = SizeUtils.dp2px(510);
                result[1] = SizeUtils.dp2px(287);
                break;
            default:
                result[0] = SizeUtils.dp2px(247);
                result[1] = SizeUtils.dp2px(139);
                break;
        }
        return result;
    }

    @Override
    public void onBindViewHolder(@NonNull NotePreviewHolder holder, int position) {
        // The super call binds first, then the bean is handed to the holder so that getInfo works
        // in the attach and message code.
        super.onBindViewHolder(holder, position);
        NotePreviewBean info = getItem(position);
        holder.bindInfo(info);
    }

    @Override
    protected void convert(NotePreviewHolder helper, NotePreviewBean item) {

    }

    /**
     * firstItem and itemCount are only logged.
     */
    public void handleScrollState(int state, int firstItem, int itemCount) {
        LogUtils.d("handleScrollState newState=" + state + " firstIndex=" + firstItem + " childCount=" + itemCount);
        if (state == RecyclerView.SCROLL_STATE_IDLE) { // 当滚动停止的时候加载图片
            // Waits 200 ms so that a new scroll arriving inside that window cancels the batch load
            // before it runs.
            mHandler.sendEmptyMessageDelayed(MSG_SCROLL_IDLE_LOAD, 200);
        } else { // 滚动中
            // Both message kinds are dropped, so no thumbnail requests are made while the list is
            // dragged or settling.
            mHandler.removeMessages(MSG_SCROLL_IDLE_LOAD);
            mHandler.removeMessages(MSG_ATTACH_LOAD);
        }
        this.mState = state;
    }

    public void requestThumb(int sceneId, NotePreviewHolder holder) {
        MainManager.getInstance().requestNoteThumb(sceneId, false, holder);
    }

    /**
     * Re-requests the thumb for every attached holder showing sceneId, but only if its item view
     * has an ivPreview.
     */
    public void updateThumb(int sceneId) {
        for (NotePreviewHolder viewHolder : mViewHolders) {
            if (viewHolder.bindInfo.scene.getId() == sceneId) {
                ImageView ivPreview = viewHolder.itemView.findViewById(R.id.ivPreview);
                if (ivPreview != null) {
                    WeakReference<ImageView> weakImage = new WeakReference<>(ivPreview);
                    MainManager.getInstance().requestNoteThumb(sceneId, false, viewHolder);
                }
            }
        }
    }

    @Override
    public void onViewAttachedToWindow(NotePreviewHolder holder) {
        super.onViewAttachedToWindow(holder);
        ImageView imageView = holder.getView(R.id.ivPreview);
        NotePreviewBean info = holder.getInfo();

        WeakReference<ImageView> weakImage = new WeakReference<>(imageView);

        // With cached thumb info, the bitmap is decoded and set through a weak reference, so a
        // view that has since been released is simply skipped. If requestBitmap returns false, the
        // request falls back to requestNoteThumb. The holder is marked loaded in both cases.
        if (MainManager.getInstance().getBitmapManager().findThumbInfo(info.scene.getId()) != null) {
            boolean success = MainManager.getInstance().getBitmapManager().requestBitmap(info.scene.getId(), false, new BitmapManager.OnDecodeListener() {
                @Override
                public void onDecode(Bitmap bitmap) {
                    if (weakImage.get() != null) {
                        weakImage.get().setImageBitmap(bitmap);
                    }
                }
            });
            if (!success) {
                MainManager.getInstance().requestNoteThumb(info.scene.getId(), false, holder);
            }
            holder.setLoaded(true);
        } else {
            // Outside idle nothing is posted here; the idle batch load picks the holder up later
            // if it still reports not loaded.
            if (mState == RecyclerView.SCROLL_STATE_IDLE) {
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_ATTACH_LOAD, info.scene.getId(), 0), 100);
            }
        }
        // The attach message waits 100 ms, so the holder is already in the list when the message
        // looks it up by scene id.
        mViewHolders.add(holder);
    }

    @Override
    public void onViewDetachedFromWindow(NotePreviewHolder holder) {
        ImageView imageView = holder.getView(R.id.ivPreview);
        // Clearing the image drops the bitmap before the view is reused. Removing the holder keeps
        // later messages from requesting thumbs for it.
        imageView.setImageBitmap(null);
        super.onViewDetachedFromWindow(holder);
        holder.destroy();
        mViewHolders.remove(holder);
    }

}
