// Stand-in for the cast framework's AppVisibilityListener (not served here).
package com.google.android.gms.cast.framework;

public interface AppVisibilityListener {
    void onAppEnteredForeground();

    void onAppEnteredBackground();
}
