/*
 * Shows music items with name, artist, duration and a thumbnail, plus a swipe menu for delete.
 * Binding stores the item on its holder. When a holder is attached, it is added to mViewHolders
 * and a thumbnail request is sent with this adapter as the receiver. handleReceive sets the
 * returned bitmap, or a default image, on the first tracked holder with that id. On detach, the
 * holder is dropped and its image cleared; destroy empties the list.
 */
package com.lanlefen.usbfusion.ux.MainView.Adapter;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.LogUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.ResourceProtocol;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.utils.ViewUtils;
import com.lanlefen.usbfusion.ux.MainView.Model.MusicPreviewHolder;
import com.lanlefen.usbfusion.ux.Utils.SwipeMenuLayout;

import java.util.ArrayList;
import java.util.List;

public class MusicInfoAdapter extends BaseQuickAdapter<ResourceProtocol.MusicInfo, MusicPreviewHolder> implements Receiver {
    private List<MusicPreviewHolder> mViewHolders = new ArrayList<MusicPreviewHolder>();

    public MusicInfoAdapter(int layoutResId, List<ResourceProtocol.MusicInfo> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(MusicPreviewHolder helper, ResourceProtocol.MusicInfo info) {
        int position = getData().indexOf(info);
        TextView tvName = helper.getView(R.id.tvName);
        helper.setText(R.id.tvName, info.name);
        // An empty or null artist falls back to the localized unknown-author string.
        helper.setText(R.id.tvAuthor, TextUtils.isEmpty(info.artist) ? mContext.getString(R.string.music_unkonwn_author) : info.artist);
        // Duration is in milliseconds and is rounded to whole seconds before formatting: 185600
        // becomes 185.6 and then 186.
        helper.setText(R.id.tvTime, UIHelper.formatTime(Math.round(info.duration / 1000f)));
        helper.setVisible(R.id.tvTime, true);
        ImageView imageView = helper.getView(R.id.ivPreview);
        // Items with id -1 hide both the time and the preview image.
        helper.getView(R.id.tvTime).setVisibility(info.id == -1 ? View.GONE : View.VISIBLE);
        imageView.setVisibility(info.id == -1 ? View.GONE : View.VISIBLE);

        // Root, delete button and preview taps all go to the adapter's child-click listener, which
        // tells them apart by view id.
        helper.addOnClickListener(R.id.layoutRoot);
        helper.addOnClickListener(R.id.swipeDelete);
        helper.addOnClickListener(R.id.layoutPreview);
        SwipeMenuLayout view = helper.getView(R.id.layoutSwipe);
        if (view != null) {
            // The container is visible only while the swipe menu is open.
            view.setSwipeMenuStateListener(new SwipeMenuLayout.SwipeMenuStateListener() {
                @Override
                public void menuStateChange(boolean open) {
                    ViewUtils.setVisibility(helper.getView(R.id.container), open ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(MusicPreviewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        int itemViewType = holder.getItemViewType();
        if (itemViewType == BaseQuickAdapter.HEADER_VIEW || itemViewType == BaseQuickAdapter.FOOTER_VIEW)
            return;
        // Stores the item so attach can read its id when requesting the thumbnail.
        holder.setMusicInfo(getItem(position));
    }

    @Override
    public void onViewAttachedToWindow(MusicPreviewHolder holder) {
        super.onViewAttachedToWindow(holder);
        mViewHolders.add(holder);
        // The reply comes back through handleReceive on this adapter, which looks the holder up in
        // mViewHolders by id.
        MainManager.getInstance().requestPicThumb(holder.getMusicInfo().id, 0, true, this);
    }

    @Override
    public void onViewDetachedFromWindow(MusicPreviewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        mViewHolders.remove(holder);
        ImageView imageView = holder.getView(R.id.ivPreview);
        // Clears the image so a reused view starts without the previous item's thumbnail.
        imageView.setImageBitmap(null);
    }

    public void destroy() {
        mViewHolders.clear();
    }

    @Override
    public void handleReceive(int cmd, String response, Command command) {
        // Only thumbnail replies are handled; other commands are ignored.
        if (cmd == SceneProtocol.SCENE_REQEUST_GET_THUBM_PIC) {
            int sourceId = command.getBundleValue();
            for (MusicPreviewHolder holder : mViewHolders) {
                if (holder.getMusicInfo().id == sourceId) {
                    ImageView imageView = holder.getView(R.id.ivPreview);
                    Bitmap bitmap = MainManager.getInstance().getResourceManager().findResourceThumb(sourceId);
                    LogUtils.d("MusicInfoAdapter sourceId=" + sourceId + " bitmap=" + bitmap);
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        imageView.setImageResource(R.drawable.music_default);
                    }
                    // Stops at the first matching holder, so only one row per id is updated.
                    break;
                }
            }
        }
    }
}
