/*
 * Shows a list of background music tracks and keeps one selected row (curIndex), which gets a
 * highlighted title, a visible play/pause icon and elapsed/total time in its duration text.
 * Playback progress arrives through setProgress and play state through updatePlayStatus; both
 * touch only the selected row's on-screen views. remove and notifyItemMoved shift curIndex so it
 * keeps pointing at the same track. Cover thumbnails are read from a cache in convert. For
 * attached rows they are also requested in onViewAttachedToWindow and applied in handleReceive
 * when the reply arrives.
 */
package com.lanlefen.usbfusion.ux.MainView.Adapter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lanlefen.usbfusion.CustomApplication;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.ResourceProtocol.MusicInfo;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.MainView.Model.MusicPreviewHolder;
import com.lanlefen.usbfusion.ux.Utils.CircleProgressBar;
import com.lanlefen.usbfusion.ux.Utils.DrawableHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BgmInfoAdapter extends BaseQuickAdapter<MusicInfo, MusicPreviewHolder> implements Receiver {

    /**
     * Adapter position of the selected track, or -1 when none. It drives highlighting in convert
     * and decides which row setProgress and updatePlayStatus update.
     */
    private int curIndex = -1;
    /**
     * Index of the row last pressed, written by the touch listener in convert on ACTION_DOWN.
     * isTouching stays true from ACTION_DOWN until ACTION_UP or ACTION_CANCEL.
     */
    private int curTouched = -1;
    private boolean isTouching = false;
    /**
     * Last progress passed to setProgress. The duration math in convert treats it as a percentage.
     */
    private float curPrgress = 0;

    public BgmInfoAdapter(int layoutResId, List<MusicInfo> data) {
        super(layoutResId, data);
    }

    public int getCurTouched() {
        return curTouched;
    }

    /**
     * Does nothing when no row is selected or when the selected item's id differs from curMusicId,
     * so updates for another track leave the row alone. The view lookups return null for rows not
     * on screen, but curPrgress is still stored so convert can redraw the row with it later. The
     * text uses curSecond directly: a 180000 ms track at curSecond 65 shows
     * formatTime(65)/formatTime(180).
     */
    public void setProgress(float progress, int curSecond, int curMusicId) {
        if (this.curIndex < 0) {
            return;
        }

        if (getItem(curIndex) != null && getItem(curIndex).id != curMusicId) {
            return;
        }

        curPrgress = progress;
        CircleProgressBar seekBar = (CircleProgressBar) getViewByPosition(curIndex, R.id.playProgress);
        if (seekBar != null) {
            seekBar.setProgress(progress);
        }

        TextView mTvDuration = (TextView) getViewByPosition(curIndex, R.id.tvDuration);
        if (mTvDuration != null) {
            if (getItem(curIndex) != null) {
                int duration = getItem(curIndex).duration / 1000;
                int curProgress = Math.round((float) duration / 100 * curPrgress);
                mTvDuration.setText(getStringBuilder(String.format(Locale.CHINA, "%s/%s"
                        , UIHelper.formatTime(curSecond)
                        , UIHelper.formatTime(duration))));
            }
        }
    }

    /**
     * Redraws every row so both the old and the new selection update their highlight.
     */
    public void setSelected(int position) {
        curIndex = position;
        notifyDataSetChanged();
    }

    /**
     * Keeps curIndex on the same track. Removing the selected row clears it to -1, and removing a
     * row above it shifts it down by one (curIndex 5, remove 2 gives 4). Rows below it leave it
     * unchanged.
     */
    @Override
    public void remove(int position) {
        if (position == curIndex) {
            curIndex = -1;
        } else if (position < curIndex) {
            curIndex--;
        }
        super.remove(position);
    }

    /**
     * Applies a single move to curIndex before notifying RecyclerView. The selected row follows
     * its own move; otherwise a row that crosses over it or lands on it shifts it by one. With
     * curIndex 3: moving 3 to 6 gives 6, moving 5 to 1 gives 4, moving 1 to 3 gives 2, and moving
     * 0 to 2 leaves 3.
     */
    public void notifyItemMoved(int fromPosition, int toPosition, int deleted) {
        int oldIndex = curIndex;
        if (fromPosition == oldIndex) {
            curIndex = toPosition;
        } else if (toPosition == oldIndex) {
            if (fromPosition > toPosition) {
                curIndex = oldIndex + 1;
            } else {
                curIndex = oldIndex - 1;
            }
        } else if (fromPosition > oldIndex && toPosition < oldIndex) {
            curIndex = oldIndex + 1;
        } else if (fromPosition < oldIndex && toPosition > oldIndex) {
            curIndex = oldIndex - 1;
        }
        LogUtils.d("notifyItemMoved oldIndex=" + oldIndex + " curIndex=" + curIndex);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Changes only the selected row's icon: the suspended drawable while playing, otherwise the
     * play drawable.
     */
    public void updatePlayStatus() {
        ImageView mIvStatus = (ImageView) getViewByPosition(curIndex, R.id.ivStatus);
        if (mIvStatus != null) {
            mIvStatus.setImageResource(MainManager.getInstance().getMusicStateManager().isPlay() ? R.drawable.music_status_suspended : R.drawable.music_status_play);
        }
    }

    /**
     * 自定义字符颜色
     * */
    private SpannableStringBuilder getStringBuilder(String s) {
        // Colors the text before the first "/" (the elapsed time) with black2 and leaves the total
        // time in the view's default color.
        SpannableStringBuilder builder = new SpannableStringBuilder(s);
        int separatorIndex = s.indexOf("/");
        ForegroundColorSpan span = new ForegroundColorSpan(ContextCompat.getColor(CustomApplication.getContext(), R.color.black2));
        builder.setSpan(span, 0, separatorIndex, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        return builder;
    }

    public int getCurIndex() {
        return curIndex;
    }

    public boolean isTouching() {
        return isTouching;
    }

    @Override
    protected void convert(MusicPreviewHolder holder, MusicInfo musicInfo) {
        TextView mTvTitle = (TextView) holder.getView(R.id.tvTitle);
        TextView mTvArtist = (TextView) holder.getView(R.id.tvArtist);
        TextView mTvDuration = (TextView) holder.getView(R.id.tvDuration);

        CircleProgressBar mPlayProgress = (CircleProgressBar) holder.getView(R.id.playProgress);

        ImageView mIvCover = (ImageView) holder.getView(R.id.ivCover);
        ImageView mIvStatus = (ImageView) holder.getView(R.id.ivStatus);

        mTvTitle.setText(musicInfo.title);
        mTvArtist.setText(TextUtils.isEmpty(musicInfo.artist) ? mContext.getString(R.string.music_unkonwn_author) : musicInfo.artist);

        int duration = musicInfo.duration / 1000;

        // The position comes from indexOf, which gives the first list entry equal to musicInfo.
        // Unselected rows show only the total time, or "--:--" when the duration in seconds is not
        // positive.
        if (curIndex != getData().indexOf(musicInfo)) {
            if (duration > 0) {
                mTvDuration.setText(UIHelper.formatTime(duration));
            } else {
                mTvDuration.setText("--:--");
            }
        } else {
            if (duration > 0) {
                // Elapsed seconds come from curPrgress here: a 240 s track at 50 shows
                // formatTime(120)/formatTime(240).
                int curProgress = Math.round((float) duration / 100 * curPrgress);
                mTvDuration.setText(getStringBuilder(String.format(Locale.CHINA, "%s/%s"
                        , UIHelper.formatTime(curProgress)
                        , UIHelper.formatTime(duration))));
            } else {
                mTvDuration.setText("--:--/--:--");
            }
        }

        // The progress bar is hidden in both branches; only its value differs. The selected row
        // gets the blue4 title and the play-state icon.
        if (curIndex != getData().indexOf(musicInfo)) {
            mPlayProgress.setProgress(0f);
            mPlayProgress.setVisibility(View.GONE);
            mIvStatus.setVisibility(View.GONE);
            mTvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.black2));
        } else {
            mTvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.blue4));
            mPlayProgress.setProgress(curPrgress);
            mPlayProgress.setVisibility(View.GONE);
            mIvStatus.setVisibility(View.VISIBLE);
            mIvStatus.setImageResource(MainManager.getInstance().getMusicStateManager().isPlay() ? R.drawable.music_status_suspended : R.drawable.music_status_play);
        }

        // Uses the cached thumbnail when present and the default cover otherwise. handleReceive
        // replaces it when a requested thumbnail arrives.
        Bitmap bitmap = MainManager.getInstance().getResourceManager().findResourceThumb(musicInfo.id);
        if (bitmap != null) {
            mIvCover.setImageBitmap(bitmap);
        } else {
            mIvCover.setImageResource(R.drawable.music_default);
        }

        holder.getView(R.id.layoutContent).setClickable(true);

        holder.getView(R.id.layoutContent).setBackground(DrawableHelper.getAllRadiusDrawable(SizeUtils.dp2px(4), Color.WHITE
                , ContextCompat.getColor(mContext, R.color.gray_press)
                , ContextCompat.getColor(mContext, R.color.gray_press)));
        holder.addOnClickListener(R.id.layoutContent);
        holder.addOnClickListener(R.id.layoutCover);
        holder.addOnClickListener(R.id.swipeDelete);

        // index is captured at bind time, so the listener keeps reporting this position until the
        // row is bound again.
        final int index = getData().indexOf(musicInfo);
        holder.getView(R.id.layoutContent).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    curTouched = index;
                    LogUtils.d("layoutContent MotionEvent.ACTION_DOWN " + curTouched);

                    isTouching = true;
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    LogUtils.d("layoutContent MotionEvent.ACTION_UP ");

                    isTouching = false;
                }
                // Returning false leaves the event unconsumed, so the click listeners registered
                // above still fire.
                return false;
            }
        });
    }

    @Override
    public void onBindViewHolder(MusicPreviewHolder holder, int index) {
        super.onBindViewHolder(holder, index);
        int type = holder.getItemViewType();
        // header (273) and footer (819) rows carry no music info
        if (type == 273
                || type == 819) {
            return;
        }
        // Stores the item on the holder; onViewAttachedToWindow and handleReceive read it back to
        // match thumbnails to rows.
        holder.setMusicInfo(getItem(index));
    }

    @Override
    public void onViewAttachedToWindow(MusicPreviewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Records the holder as on screen and asks for its cover thumbnail with this adapter as
        // receiver. The reply comes back through handleReceive.
        mViewHolders.add(holder);
        MainManager.getInstance().requestPicThumb(holder.getMusicInfo().id, 0, true, this);
    }

    @Override
    public void onViewDetachedFromWindow(MusicPreviewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        mViewHolders.remove(holder);
    }
    /**
     * Holders currently attached to the window; handleReceive can refresh covers only on these.
     */
    private List<MusicPreviewHolder> mViewHolders = new ArrayList<>();

    @Override
    public void handleReceive(int cmdId, String response, Command command) {
        // 1009: music cover thumbnail updated
        if (cmdId == SceneProtocol.SCENE_REQEUST_GET_THUBM_PIC) {
            // Updates the first attached holder whose track id equals sourceId and then stops.
            // Rows that are not attached call findResourceThumb again the next time convert binds
            // them.
            int sourceId = command.getBundleValue("sourceId");
            LogUtils.d("MusicInfoAdapter sourceId=" + sourceId);
            for (MusicPreviewHolder holder : mViewHolders) {
                if (holder.getMusicInfo().id == sourceId) {
                    ImageView mIvCover = (ImageView) holder.getView(R.id.ivCover);
                    Bitmap bitmap = MainManager.getInstance().getResourceManager().findResourceThumb(sourceId);
                    LogUtils.d("MusicInfoAdapter sourceId=" + sourceId + " bitmap=" + bitmap);
                    if (bitmap != null) {
                        mIvCover.setImageBitmap(bitmap);
                    } else {
                        mIvCover.setImageResource(R.drawable.music_default);
                    }
                    return;
                }
            }
        }
    }

    public void onItemDeleted() {
    }
}
