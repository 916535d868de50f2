package me.targa.iptvbr.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import me.targa.iptvbr.R;
import me.targa.iptvbr.model.Channel;

/**
 * Channels as rows (logo, name). With showCategory, the second line tells the channel's category
 * and subcategory.
 */
public class ChannelListAdapter extends BaseAdapter {
    private final Context context;
    private final List<Channel> channels;
    private final boolean showCategory;

    public ChannelListAdapter(Context context, List<Channel> channels, boolean showCategory) {
        this.context = context;
        this.channels = channels;
        this.showCategory = showCategory;
    }

    public Channel getChannel(int position) {
        return channels.get(position);
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowHolder holder = convertView == null
                ? new RowHolder(LayoutInflater.from(context).inflate(R.layout.item_channel, parent, false))
                : (RowHolder) convertView.getTag();
        Channel channel = channels.get(position);
        String info = !showCategory ? "" : channel.getSubcategory() == null ? channel.getCategory()
                : channel.getCategory() + " / " + channel.getSubcategory();
        holder.bind(channel.getName(), info, channel.getLogo());
        return holder.itemView;
    }
}
