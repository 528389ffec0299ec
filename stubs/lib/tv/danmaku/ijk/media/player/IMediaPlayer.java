/*
 * Stands in for IMediaPlayer of ijkplayer (tv.danmaku.ijk.media.player), which no registry reachable
 * here serves. Written from this app's call sites: only the members they call. The playing itself is
 * done by Android's MediaPlayer (through the gallery's FullScreenVideoView, a VideoView), which hands
 * its player to VideoPlayerListener as an IMediaPlayer.
 */
package tv.danmaku.ijk.media.player;

/**
 * A media player, as seen by the player listeners.
 */
public interface IMediaPlayer {

    int getVideoWidth();

    int getVideoHeight();
}
