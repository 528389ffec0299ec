package com.lanlefen.usbfusion.ux.Gallery.ux.player;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Player events of a FullScreenVideoView. They arrive on the main thread.
 */
public interface VideoPlayerListener {
    void onPrepared(IMediaPlayer mp);

    void onSeekComplete(IMediaPlayer mp);

    void onCompletion(IMediaPlayer mp);
}
