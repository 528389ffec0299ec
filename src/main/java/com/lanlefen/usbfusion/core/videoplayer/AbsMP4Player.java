/*
 * Base class for MP4 players that holds the file path, output surface, listener and playback
 * window shared by subclasses. Subclasses implement play, pause, seek and teardown, and fill in
 * the duration and audio fields. The play start and end setters clamp their values against
 * `mVideoDuration` and against each other, so they depend on the duration being set first.
 */
package com.lanlefen.usbfusion.core.videoplayer;

import android.util.Size;
import android.view.Surface;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.LogUtils;

public abstract class AbsMP4Player {

    protected Surface mOutputSurface;
    protected String mFilePath;
    protected Size mVideoSize;

    /**
     * Starts at -1. The setters below compare against it, so `setPlayStart(5)` while it is still
     * -1 takes the second branch and gives -1.
     */
    protected long mVideoDuration = -1;
    protected long mPlayStart = -1;
    protected long mPlayEnd = -1;
    protected int mAudioSamplerate;
    protected boolean mHasAudio;
    protected int mAudioChannels;
    protected boolean mLoopPlay;

    public interface PlayerEventListener {
        void onPlay();

        void onPlayToEnd();

        void onPlayInLoop();

        void onPaused();

        void onSeekDone(int position);

        void onSeekFailed();

        void onPlayProgress(int progress);
    }

    protected PlayerEventListener mPlayerEventListener;

    /**
     * All three fields are stored before the existence check, so they are kept even when this
     * returns false for a missing file.
     */
    public boolean initPlayer(PlayerEventListener playerEventListener, String filePath, Surface outputSurface) {
        this.mPlayerEventListener = playerEventListener;
        this.mFilePath = filePath;
        this.mOutputSurface = outputSurface;

        if (!FileUtils.isFileExists(filePath)) {
            return false;
        }
        return true;
    }

    public abstract void play();

    public abstract void pause();

    public abstract void destroyPlayer();

    public abstract void seek(long seekTimeUs);

    public long duration() {
        return mVideoDuration;
    }

    /**
     * The checks run in order and only the first that matches applies. Negative becomes 0; then
     * anything past the duration becomes the duration; only then, if an end has been set (greater
     * than 0), the start is held to the end. For example, with duration 10000 and end 4000,
     * `setPlayStart(6000)` gives 4000.
     */
    public void setPlayStart(long playStart) {
        mPlayStart = playStart;

        if (mPlayStart < 0) {
            mPlayStart = 0;
        } else if (mPlayStart > mVideoDuration) {
            mPlayStart = mVideoDuration;
        } else if (mPlayEnd > 0) {
            if (mPlayStart > mPlayEnd) {
                mPlayStart = mPlayEnd;
            }
        }
        LogUtils.d("setPlayStart mPlayStart " + mPlayStart);
    }

    public boolean hasAudio() {
        return mHasAudio;
    }

    public int audioSamplerate() {
        return mAudioSamplerate;
    }

    public int audioChannels() {
        return mAudioChannels;
    }

    /**
     * There is no lower bound at 0. Past the duration becomes the duration; otherwise, if a start
     * above 0 exists, the end is raised to meet it. For example, with start 3000,
     * `setPlayEnd(1000)` gives 3000.
     */
    public void setPlayEnd(long playEnd) {
        mPlayEnd = playEnd;
        if (mPlayEnd > mVideoDuration) {
            mPlayEnd = mVideoDuration;
        } else if (mPlayStart > 0) {
            if (mPlayEnd < mPlayStart) {
                mPlayEnd = mPlayStart;
            }
        }

        LogUtils.d("setPlayEnd mPlayEnd " + mPlayEnd);

    }

    public void setPlayLoop(boolean loop) {
        mLoopPlay = loop;
    }

    public boolean isPlayLoop() {
        return mLoopPlay;
    }
}
