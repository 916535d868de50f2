// Stand-in for the cast framework's CastContext (not served here): one per app, keeping the
// listeners it is given, on a phone where no cast device is ever found.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class CastContext {
    private static CastContext instance;

    private final SessionManager sessionManager = new SessionManager();
    private final List<CastStateListener> castStateListeners = new ArrayList<>();
    private final List<AppVisibilityListener> appVisibilityListeners = new ArrayList<>();

    /**
     * This stub ignores the context and needs no options provider in the manifest, where the cast
     * framework reads one and fails without it.
     */
    public static synchronized CastContext getSharedInstance(Context context) {
        if (instance == null)
            instance = new CastContext();
        return instance;
    }

    public void registerLifecycleCallbacksBeforeIceCreamSandwich(FragmentActivity activity, Bundle savedInstanceState) {
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public void addCastStateListener(CastStateListener listener) {
        castStateListeners.add(listener);
        listener.onCastStateChanged(CastState.NO_DEVICES_AVAILABLE);
    }

    public void removeCastStateListener(CastStateListener listener) {
        castStateListeners.remove(listener);
    }

    public void addAppVisibilityListener(AppVisibilityListener listener) {
        appVisibilityListeners.add(listener);
    }

    public void removeAppVisibilityListener(AppVisibilityListener listener) {
        appVisibilityListeners.remove(listener);
    }
}
