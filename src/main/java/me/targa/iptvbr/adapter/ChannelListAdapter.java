/*
 * Binds Channel items into the shared row layout, one type serving lists that show a category line
 * and lists that do not.
 */
package me.targa.iptvbr.adapter;

import android.content.Context;

import java.util.List;

import me.targa.iptvbr.model.Channel;

/**
 * Channels as rows (logo, name). With showCategory, the second line tells the channel's category
 * and subcategory.
 */
public class ChannelListAdapter extends RowListAdapter<Channel> {
    private final boolean showCategory;

    public ChannelListAdapter(Context context, List<Channel> channels, boolean showCategory) {
        super(context, channels);
        this.showCategory = showCategory;
    }

    public Channel getChannel(int position) {
        return items.get(position);
    }

    @Override
    void bind(RowHolder holder, Channel channel) {
        // Without showCategory the line is empty; category News with subcategory Local gives "News
        // / Local", and a null subcategory gives just "News".
        String info = !showCategory ? "" : channel.getSubcategory() == null ? channel.getCategory()
                : channel.getCategory() + " / " + channel.getSubcategory();
        holder.bind(channel.getName(), info, channel.getLogo());
    }
}
