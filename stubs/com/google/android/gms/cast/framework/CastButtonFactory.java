// Stand-in for the cast framework's CastButtonFactory (not served here): the button stays hidden
// while no cast device is found.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;
import android.view.View;

public final class CastButtonFactory {
    public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
        button.setVisibility(View.GONE);
    }
}
