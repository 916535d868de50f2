// Stand-in for the cast framework's RemoteMediaClient (not served here). It only exists within a
// connected cast session, which never happens here.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;

public class RemoteMediaClient {
    private MediaInfo mediaInfo;

    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public void load(MediaInfo mediaInfo, boolean autoplay, long position) {
        this.mediaInfo = mediaInfo;
    }

    public long getApproximateStreamPosition() {
        return 0;
    }

    public long getStreamDuration() {
        return 0;
    }
}
