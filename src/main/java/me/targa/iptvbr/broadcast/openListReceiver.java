/*
 * Rebroadcasts an incoming referrer extra as the url extra of an OPEN_PLAYLIST intent, returning
 * early when the referrer is missing or empty so no blank URL is forwarded.
 */
package me.targa.iptvbr.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class openListReceiver extends BroadcastReceiver {
    public openListReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(!intent.hasExtra("referrer") || intent.getStringExtra("referrer").isEmpty())
            return;
        Intent i = new Intent("OPEN_PLAYLIST", null);
        i.putExtra("url",intent.getStringExtra("referrer"));
        context.sendBroadcast(i);
    }
}
