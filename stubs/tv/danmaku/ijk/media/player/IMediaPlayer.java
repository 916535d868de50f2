// Stand-in for ijkplayer's IMediaPlayer (not served here): the view of a player that info
// listeners get, with the info codes of android.media.MediaPlayer.
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {
    int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    int MEDIA_INFO_NETWORK_BANDWIDTH = 703;

    int getVideoWidth();

    int getVideoHeight();
}
