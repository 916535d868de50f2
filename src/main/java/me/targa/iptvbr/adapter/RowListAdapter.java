/*
 * Base for BaseAdapter lists and grids. Subclasses supply only bind; getView inflates the channel
 * row layout or reuses a recycled one, then binds the item at that position.
 */
package me.targa.iptvbr.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import me.targa.iptvbr.R;

/**
 * A list or grid adapter over the given items, each shown in a RowHolder row.
 */
abstract class RowListAdapter<T> extends BaseAdapter {
    protected final Context context;
    protected final List<T> items;

    RowListAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
    }

    abstract void bind(RowHolder holder, T item);

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not follow an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowHolder holder = convertView == null
                ? new RowHolder(LayoutInflater.from(context).inflate(R.layout.item_channel, parent, false))
                : (RowHolder) convertView.getTag();
        bind(holder, items.get(position));
        return holder.itemView;
    }
}
