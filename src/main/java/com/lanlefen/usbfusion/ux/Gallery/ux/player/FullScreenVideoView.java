package com.lanlefen.usbfusion.ux.Gallery.ux.player;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lanlefen.usbfusion.utils.Logger;

import java.io.IOException;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Video surface of the album player. setVideoURI opens the stream at once; the picture shows once
 * the surface exists. Seeks and starts asked for before the player is prepared are applied when
 * it is, after the listener's onPrepared. The view takes as much of its parent as the video's
 * aspect ratio allows.
 */
public class FullScreenVideoView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "FullScreenVideoView";
    private IMediaPlayer mPlayer;
    private Uri mUri;
    private VideoPlayerListener mListener;
    private boolean mPrepared = false;
    private boolean mTargetPlaying = false;
    private long mSeekWhenPrepared = -1;
    private boolean mNoNeedLoad = false;
    private int mVideoWidth;
    private int mVideoHeight;

    public FullScreenVideoView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public FullScreenVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public FullScreenVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getHolder().addCallback(this);
    }

    public void setListener(VideoPlayerListener listener) {
        mListener = listener;
    }

    public void setVideoURI(Uri uri) {
        mUri = uri;
        mSeekWhenPrepared = -1;
        mTargetPlaying = false;
        openVideo();
    }

    private void openVideo() {
        releasePlayer();
        if (mUri == null) {
            return;
        }
        final IMediaPlayer player = new AndroidMediaPlayer();
        player.setOnPreparedListener(mp -> {
            mPrepared = true;
            if (mListener != null) {
                mListener.onPrepared(mp);
            }
            if (mSeekWhenPrepared >= 0) {
                mp.seekTo(mSeekWhenPrepared);
                mSeekWhenPrepared = -1;
            }
            if (mTargetPlaying) {
                mp.start();
            }
        });
        player.setOnSeekCompleteListener(mp -> {
            if (mListener != null) {
                mListener.onSeekComplete(mp);
            }
        });
        player.setOnCompletionListener(mp -> {
            mTargetPlaying = false;
            if (mListener != null) {
                mListener.onCompletion(mp);
            }
        });
        // Not handled, so the player reports completion and the page leaves its playing state.
        player.setOnErrorListener((mp, what, extra) -> {
            Logger.d(TAG, "debug_video_player", "onError what=" + what + " extra=" + extra + " uri=" + mUri);
            return false;
        });
        try {
            player.setDataSource(getContext(), mUri);
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            Logger.d(TAG, "debug_video_player", "cannot open " + mUri + ": " + e.getMessage());
            player.release();
            return;
        }
        if (getHolder().getSurface() != null && getHolder().getSurface().isValid()) {
            player.setDisplay(getHolder());
        }
        mPlayer = player;
        player.prepareAsync();
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mPrepared = false;
    }

    public void start() {
        mTargetPlaying = true;
        if (mPrepared) {
            mPlayer.start();
        }
    }

    public void pause() {
        mTargetPlaying = false;
        if (mPrepared && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
    }

    public void seekTo(long msec) {
        if (mPrepared) {
            mPlayer.seekTo(msec);
        } else {
            mSeekWhenPrepared = msec;
        }
    }

    public boolean isPlaying() {
        return mPrepared && mPlayer.isPlaying();
    }

    /**
     * In ms; 0 before the player is prepared.
     */
    public long getCurrentPosition() {
        return mPrepared ? mPlayer.getCurrentPosition() : 0;
    }

    /**
     * In ms; -1 while unknown.
     */
    public long getDuration() {
        return mPrepared ? mPlayer.getDuration() : -1;
    }

    public void stop() {
        mTargetPlaying = false;
        if (mPrepared) {
            mPlayer.stop();
        }
        mPrepared = false;
    }

    /**
     * Releases the player; the view plays nothing until setVideoURI is called again.
     */
    public void release() {
        releasePlayer();
        mUri = null;
        mListener = null;
    }

    /**
     * With true, the player is kept while the surface is gone (the page is stopped) and goes on
     * from where it was when the surface returns. Otherwise losing the surface releases the player
     * and a new surface opens the video again.
     */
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

    public void dumpInfo() {
        Logger.d(TAG, "debug_video_player", "uri=" + mUri + " prepared=" + mPrepared + " position=" + getCurrentPosition()
                + " duration=" + getDuration() + " playing=" + isPlaying());
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mPlayer != null) {
            mPlayer.setDisplay(holder);
        } else if (mUri != null) {
            openVideo();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mPlayer == null) {
            return;
        }
        if (mNoNeedLoad) {
            mPlayer.setDisplay(null);
        } else {
            releasePlayer();
        }
    }

    /**
     * Fills the space given, narrowed on one side to the video's aspect ratio once its size is
     * known.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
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
