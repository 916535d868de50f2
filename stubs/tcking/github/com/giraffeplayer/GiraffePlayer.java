// Stand-in for the GiraffePlayer video player (not served here), a plain stand-in for a video
// renderer: it plays through the platform's android.media.MediaPlayer on the player layout's
// SurfaceView (R.id.video_view), shows the title and logo, and has two buttons of its own: the
// channel list (R.id.app_video_list) and the offline report (R.id.app_video_report, shown only
// when turned on).
package tcking.github.com.giraffeplayer;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.Map;

import me.targa.iptvbr.R;
import tv.danmaku.ijk.media.player.IMediaPlayer;

public class GiraffePlayer {

    public interface OnInfoListener {
        void onInfo(IMediaPlayer mp, int what, int extra);
    }

    public interface OnChannelListListener {
        void onChannelList();
    }

    /** Told when the offline report button is shown. */
    public interface OnReportShownListener {
        default void onReportShown() {
        }
    }

    public interface OnReportListener {
        void onReport();
    }

    private final Activity activity;
    private final TextView title;
    private final ImageView logo;
    private final View reportButton;
    private final SurfaceView surface;
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private int pendingSeek = -1;
    private OnInfoListener infoListener;
    private OnChannelListListener channelListListener;
    private OnReportShownListener reportShownListener;
    private OnReportListener reportListener;

    public GiraffePlayer(Activity activity) {
        this.activity = activity;
        title = (TextView) activity.findViewById(R.id.app_video_title);
        logo = (ImageView) activity.findViewById(R.id.app_video_logo);
        reportButton = activity.findViewById(R.id.app_video_report);
        surface = (SurfaceView) activity.findViewById(R.id.video_view);
        activity.findViewById(R.id.app_video_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (channelListListener != null)
                    channelListListener.onChannelList();
            }
        });
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reportListener != null)
                    reportListener.onReport();
            }
        });
    }

    public void setTitle(CharSequence text) {
        title.setText(text);
    }

    public void setLogo(String url) {
        Picasso.with(activity).load(url).into(logo);
    }

    public void showLogo(boolean show) {
        logo.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showReportButton(boolean show) {
        reportButton.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show && reportShownListener != null)
            reportShownListener.onReportShown();
    }

    public void setOnInfoListener(OnInfoListener listener) { infoListener = listener; }
    public void setOnChannelListListener(OnChannelListListener listener) { channelListListener = listener; }
    public void setOnReportShownListener(OnReportShownListener listener) { reportShownListener = listener; }
    public void setOnReportListener(OnReportListener listener) { reportListener = listener; }

    public void play(String url) {
        play(Uri.parse(url), null);
    }

    /** Starts the URL from the beginning, sending the given request headers (may be null). */
    public void play(Uri uri, Map<String, String> headers) {
        release();
        pendingSeek = -1;
        final MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        try {
            player.setDataSource(activity, uri, headers);
        } catch (IOException | RuntimeException e) {
            Log.e("GiraffePlayer", "cannot play " + uri, e);
            return;
        }
        SurfaceHolder holder = surface.getHolder();
        if (holder.getSurface() != null && holder.getSurface().isValid())
            player.setDisplay(holder);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (pendingSeek >= 0)
                    mp.seekTo(pendingSeek);
                pendingSeek = -1;
                mp.start();
            }
        });
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(final MediaPlayer mp, int what, int extra) {
                if (infoListener != null)
                    infoListener.onInfo(new IMediaPlayer() {
                        public int getVideoWidth() { return mp.getVideoWidth(); }
                        public int getVideoHeight() { return mp.getVideoHeight(); }
                    }, what, extra);
                return true;
            }
        });
        player.prepareAsync();
    }

    /** Seeks now when the player is ready, else as soon as it is. */
    public void seekTo(int millis, boolean showControls) {
        // showControls is ignored in this stub, while GiraffePlayer also shows its control panel
        // when it is true.
        if (prepared)
            mediaPlayer.seekTo(millis);
        else
            pendingSeek = millis;
    }

    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public void stop() {
        if (prepared)
            mediaPlayer.stop();
        release();
    }

    public void onPause() {
        if (prepared && mediaPlayer.isPlaying())
            mediaPlayer.pause();
    }

    public void onResume() {
        if (prepared && !mediaPlayer.isPlaying())
            mediaPlayer.start();
    }

    public void onDestroy() {
        release();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Only re-lays out the surface here, whereas GiraffePlayer also switches between its
        // portrait and full-screen layouts on rotation.
        surface.requestLayout();
    }

    private void release() {
        if (mediaPlayer != null)
            mediaPlayer.release();
        mediaPlayer = null;
        prepared = false;
    }
}
