// Stand-in for the cast framework's UIMediaController (not served here): it would tie the cast
// screen's views to a remote session; with no cast device there is none, so it only keeps the
// listener it is given.
package com.google.android.gms.cast.framework.media.uicontroller;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class UIMediaController {
    private RemoteMediaClient.Listener listener;

    public UIMediaController(Activity activity) {
    }

    public void setPostRemoteMediaClientListener(RemoteMediaClient.Listener listener) {
        this.listener = listener;
    }

    public void bindImageViewToImageOfCurrentItem(ImageView view, int imageType, int placeholderResId) {
        view.setImageResource(placeholderResId);
    }

    public void bindViewToLoadingIndicator(View view) {
    }

    public void bindTextViewToStreamPosition(TextView view, boolean showLiveText) {
    }

    public void bindTextViewToStreamDuration(TextView view) {
    }

    public void bindSeekBar(SeekBar seekBar) {
    }

    public void bindImageViewToPlayPauseToggle(ImageView view, Drawable play, Drawable pause, Drawable stop,
                                               View loadingIndicator, boolean hideWhileLoading) {
    }

    public void bindViewToSkipPrev(View view, int invisibleState) {
    }

    public void bindViewToSkipNext(View view, int invisibleState) {
    }

    public void bindViewToClosedCaption(View view) {
    }
}
