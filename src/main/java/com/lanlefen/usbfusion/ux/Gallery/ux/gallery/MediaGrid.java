package com.lanlefen.usbfusion.ux.Gallery.ux.gallery;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.Controller.ConnectionHelper;
import com.lanlefen.usbfusion.ux.Gallery.model.MediaItem;
import com.lanlefen.usbfusion.ux.Gallery.util.GlideEngine;
import com.lanlefen.usbfusion.ux.Gallery.util.SquareFrameLayout;

/**
 * One album cell (gallery_media_grid_item): the item's thumbnail, fetched from the connected
 * device, a check box shown in select mode, and for videos the length as mm:ss. Clicks on the
 * thumbnail and on the check box go to the OnMediaGridClickListener with the item and its holder;
 * the check state itself is set by the owner through setChecked.
 */
public class MediaGrid extends SquareFrameLayout implements View.OnClickListener {

    private ImageView mThumbnail;
    private CheckBox mCheckView;
    private TextView mVideoDuration;

    private MediaItem mMedia;
    private PreBindInfo mPreBindInfo;
    private OnMediaGridClickListener mListener;

    public MediaGrid(Context context) {
        super(context);
    }

    public MediaGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mThumbnail = findViewById(R.id.media_thumbnail);
        mCheckView = findViewById(R.id.check_view);
        mVideoDuration = findViewById(R.id.video_duration);
        mThumbnail.setOnClickListener(this);
        mCheckView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (mListener == null || mMedia == null) {
            return;
        }
        RecyclerView.ViewHolder holder = mPreBindInfo != null ? mPreBindInfo.mViewHolder : null;
        if (v == mThumbnail) {
            mListener.onThumbnailClicked(mThumbnail, mMedia, holder);
        } else if (v == mCheckView) {
            mListener.onCheckViewClicked(mCheckView, mMedia, holder);
        }
    }

    /**
     * Must come before bindMedia: it gives the thumbnail size and placeholder.
     */
    public void preBindMedia(PreBindInfo info) {
        mPreBindInfo = info;
    }

    public void bindMedia(MediaItem item) {
        mMedia = item;
        if (item.isVideo()) {
            mVideoDuration.setVisibility(VISIBLE);
            mVideoDuration.setText(UIHelper.formatTime(Math.round(item.getDuration() / 1000f)));
        } else {
            mVideoDuration.setVisibility(GONE);
        }
        Uri uri = Uri.parse(String.format("http://%s/%s", ConnectionHelper.getInstance().getConnectionIp(),
                item.getThumbnailSmallPath()));
        GlideEngine.getInstance().loadThumbnail(getContext(), mPreBindInfo.mResize, mPreBindInfo.mPlaceholder,
                mThumbnail, uri);
    }

    public MediaItem getMedia() {
        return mMedia;
    }

    public void showCheckBox(boolean show) {
        mCheckView.setVisibility(show ? VISIBLE : GONE);
    }

    public void setChecked(boolean checked) {
        mCheckView.setChecked(checked);
    }

    public void setOnMediaGridClickListener(OnMediaGridClickListener listener) {
        mListener = listener;
    }

    public interface OnMediaGridClickListener {

        void onThumbnailClicked(ImageView thumbnail, MediaItem item, RecyclerView.ViewHolder holder);

        void onCheckViewClicked(CheckBox checkBox, MediaItem item, RecyclerView.ViewHolder holder);
    }

    /**
     * Thumbnail width in pixels, placeholder and the cell's holder. The check box is a plain
     * check mark, so checkViewCountable (numbered marks) changes nothing here.
     */
    public static class PreBindInfo {
        final int mResize;
        final Drawable mPlaceholder;
        final RecyclerView.ViewHolder mViewHolder;

        public PreBindInfo(int resize, Drawable placeholder, boolean checkViewCountable,
                           RecyclerView.ViewHolder viewHolder) {
            mResize = resize;
            mPlaceholder = placeholder;
            mViewHolder = viewHolder;
        }
    }
}
