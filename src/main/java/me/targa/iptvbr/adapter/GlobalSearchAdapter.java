package me.targa.iptvbr.adapter;

import android.content.Context;

import java.util.List;

import me.targa.iptvbr.model.Channel;

/**
 * The search results grid: channels shown as ChannelListAdapter shows them.
 */
public class GlobalSearchAdapter extends ChannelListAdapter {

    public GlobalSearchAdapter(Context context, List<Channel> channels, boolean showCategory) {
        super(context, channels, showCategory);
    }
}
