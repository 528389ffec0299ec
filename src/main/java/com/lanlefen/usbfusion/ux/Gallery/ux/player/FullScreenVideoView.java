package com.lanlefen.usbfusion.ux.Gallery.ux.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

import com.lanlefen.usbfusion.utils.Logger;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Video surface of the album player: a VideoView that reports its player events to one
 * VideoPlayerListener and takes as much of its parent as the video's aspect ratio allows.
 */
public class FullScreenVideoView extends VideoView {
    private static final String TAG = "FullScreenVideoView";
    private VideoPlayerListener mListener;
    private int mVideoWidth;
    private int mVideoHeight;
    private boolean mPrepared = false;
    private boolean mNoNeedLoad = false;

    public FullScreenVideoView(Context context) {
        super(context);
        init();
    }

    public FullScreenVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FullScreenVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOnPreparedListener(mp -> {
            final IMediaPlayer player = wrap(mp);
            mp.setOnSeekCompleteListener(seekPlayer -> {
                if (mListener != null) {
                    mListener.onSeekComplete(player);
                }
            });
            // The view prepares again when its surface comes back after the page was stopped.
            // With setNoNeedLoad(true) that second prepare is not reported, so the page keeps the
            // state it restores itself.
            if (mPrepared && mNoNeedLoad) {
                mNoNeedLoad = false;
                return;
            }
            mPrepared = true;
            if (mListener != null) {
                mListener.onPrepared(player);
            }
        });
        setOnCompletionListener(mp -> {
            if (mListener != null) {
                mListener.onCompletion(wrap(mp));
            }
        });
    }

    private static IMediaPlayer wrap(final MediaPlayer mp) {
        return new IMediaPlayer() {
            @Override
            public int getVideoWidth() {
                return mp.getVideoWidth();
            }

            @Override
            public int getVideoHeight() {
                return mp.getVideoHeight();
            }
        };
    }

    public void setListener(VideoPlayerListener listener) {
        mListener = listener;
    }

    public void setNoNeedLoad(boolean noNeedLoad) {
        mNoNeedLoad = noNeedLoad;
    }

    public void setVideoWidth(int videoWidth) {
        mVideoWidth = videoWidth;
        requestLayout();
    }

    public void setVideoHeight(int videoHeight) {
        mVideoHeight = videoHeight;
        requestLayout();
    }

    public void seekTo(long msec) {
        seekTo((int) msec);
    }

    /**
     * Stops playback and releases the player.
     */
    public void stop() {
        stopPlayback();
        mPrepared = false;
    }

    /**
     * Drops the listener, so no event reaches a page that has gone.
     */
    public void release() {
        mListener = null;
    }

    public void dumpInfo() {
        Logger.d(TAG, "debug_video_player", "position=" + getCurrentPosition() + " duration=" + getDuration()
                + " buffer=" + getBufferPercentage() + "% playing=" + isPlaying());
    }

    /**
     * Fills the space given, narrowed on one side to the video's aspect ratio once its size is
     * known.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.getDefaultSize(0, widthMeasureSpec);
        int height = View.getDefaultSize(0, heightMeasureSpec);
        if (mVideoWidth > 0 && mVideoHeight > 0 && width > 0 && height > 0) {
            if ((long) mVideoWidth * height > (long) width * mVideoHeight) {
                height = (int) ((long) width * mVideoHeight / mVideoWidth);
            } else {
                width = (int) ((long) height * mVideoWidth / mVideoHeight);
            }
        }
        setMeasuredDimension(width, height);
    }
}
