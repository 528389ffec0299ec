/*
 * Stands in for IMediaPlayer of ijkplayer (tv.danmaku.ijk.media.player), which no registry reachable
 * here serves. Written from this app's call sites (VideoPlayFragment and the gallery's video view):
 * only the members they need.
 */
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * A media player; AndroidMediaPlayer plays through Android's MediaPlayer.
 */
public interface IMediaPlayer {

    void setDataSource(Context context, Uri uri) throws IOException;

    void setDisplay(SurfaceHolder holder);

    void setSurface(Surface surface);

    void prepareAsync();

    void start();

    void pause();

    void stop();

    void release();

    void seekTo(long msec);

    long getCurrentPosition();

    /**
     * In milliseconds; -1 when the media has no known duration.
     */
    long getDuration();

    boolean isPlaying();

    int getVideoWidth();

    int getVideoHeight();

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    void setOnErrorListener(OnErrorListener listener);

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(IMediaPlayer mp);
    }

    interface OnErrorListener {
        /**
         * Returns whether the error was handled; if not, completion is reported.
         */
        boolean onError(IMediaPlayer mp, int what, int extra);
    }
}
