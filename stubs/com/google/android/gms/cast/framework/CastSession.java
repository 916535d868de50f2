// Stand-in for the cast framework's CastSession (not served here). With no cast device, none is
// ever created by the framework stand-in.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession {
    public boolean isConnected() {
        return false;
    }

    public boolean isConnecting() {
        return false;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return null;
    }

    public CastDevice getCastDevice() {
        return null;
    }
}
