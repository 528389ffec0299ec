/*
 * Requests made before the player is prepared are held in mPrepared, mStartWhenPrepared and
 * mSeekWhenPrepared and replayed by the prepared callback. stopPlayback releases the player and
 * clears all three, and setVideoURI calls it first, so each new URI starts from a fresh player.
 */
package com.lanlefen.usbfusion.standin;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in (test host only): the phone's video player behind VideoView (Robolectric shadow, in
 * place of Robolectric's ShadowVideoView, which never prepares). setVideoURI reads the stream (an
 * MP4, see Mp4) for its duration and prepares a MediaPlayer on it, which Robolectric's
 * ShadowMediaPlayer plays against the main looper's clock; start, pause, seekTo, isPlaying,
 * getCurrentPosition and getDuration go to that player as VideoView's do (before it is prepared:
 * remembered, 0 and -1), and the view's prepared, completion and error listeners hear it.
 */
@Implements(VideoView.class)
public class ShadowPhoneVideoView extends ShadowVideoView {
    @RealObject
    private VideoView mView;
    private MediaPlayer mPlayer;
    private boolean mPrepared;
    private boolean mStartWhenPrepared;
    private int mSeekWhenPrepared;

    @Implementation
    @Override
    protected void setVideoURI(Uri uri) {
        super.setVideoURI(uri);
        stopPlayback();
        Context context = mView.getContext();
        DataSource source = DataSource.toDataSource(context, uri);
        long duration;
        try (InputStream in = "http".equals(uri.getScheme()) ? new URL(uri.toString()).openStream()
                : context.getContentResolver().openInputStream(uri)) {
            duration = Mp4.durationMs(in.readAllBytes());
        } catch (IOException | RuntimeException e) {
            duration = -1;
        }
        if (duration < 0) {
            ShadowMediaPlayer.addException(source, new IOException("no movie at " + uri));
        } else {
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo((int) duration, 0));
        }
        MediaPlayer player = new MediaPlayer();
        mPlayer = player;
        player.setOnPreparedListener(mp -> {
            mPrepared = true;
            if (getOnPreparedListener() != null) getOnPreparedListener().onPrepared(mp);
            if (mSeekWhenPrepared != 0) mp.seekTo(mSeekWhenPrepared);
            if (mStartWhenPrepared) mp.start();
        });
        player.setOnCompletionListener(mp -> {
            mStartWhenPrepared = false;
            if (getOnCompletionListener() != null) getOnCompletionListener().onCompletion(mp);
        });
        // When no error listener is set, the error is just reported unhandled; VideoView itself
        // would show an error dialog in that case if the view is attached to a window.
        player.setOnErrorListener((mp, what, extra) -> getOnErrorListener() != null && getOnErrorListener().onError(mp, what, extra));
        try {
            player.setDataSource(context, uri);
            player.prepareAsync();
        } catch (IOException e) {
            if (getOnErrorListener() != null) getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Implementation
    @Override
    protected void setVideoPath(String path) {
        setVideoURI(Uri.parse(path));
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        if (mPrepared) mPlayer.start();
        mStartWhenPrepared = true;
    }

    @Implementation
    @Override
    protected void pause() {
        super.pause();
        if (mPrepared && mPlayer.isPlaying()) mPlayer.pause();
        mStartWhenPrepared = false;
    }

    @Implementation
    @Override
    protected void seekTo(int msec) {
        super.seekTo(msec);
        if (mPrepared) {
            mPlayer.seekTo(msec);
            mSeekWhenPrepared = 0;
        } else {
            mSeekWhenPrepared = msec;
        }
    }

    @Implementation
    @Override
    protected boolean isPlaying() {
        return mPrepared && mPlayer.isPlaying();
    }

    @Implementation
    @Override
    protected int getCurrentPosition() {
        return mPrepared ? mPlayer.getCurrentPosition() : 0;
    }

    @Implementation
    @Override
    protected int getDuration() {
        return mPrepared ? mPlayer.getDuration() : -1;
    }

    @Implementation
    @Override
    protected void stopPlayback() {
        super.stopPlayback();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mPrepared = false;
        mStartWhenPrepared = false;
        mSeekWhenPrepared = 0;
    }
}
