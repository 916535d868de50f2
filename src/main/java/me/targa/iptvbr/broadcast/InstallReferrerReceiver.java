/*
 * Relays an install referrer by rebroadcasting an ADD_PLAYLIST intent whose url extra is the
 * incoming referrer extra, which is null when that extra is absent.
 */
package me.targa.iptvbr.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReferrerReceiver extends BroadcastReceiver {
    public InstallReferrerReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent("ADD_PLAYLIST", null);
        i.putExtra("url",intent.getStringExtra("referrer"));
        context.sendBroadcast(i);
    }
}
