package me.targa.iptvbr.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import me.targa.iptvbr.R;
import me.targa.iptvbr.model.Favorite;

/**
 * The favourites grid: logo and name of each stored favourite.
 */
public class FavoriteAdapter extends BaseAdapter {
    private final Context context;
    private final List<Favorite> favorites;

    public FavoriteAdapter(Context context, List<Favorite> favorites) {
        this.context = context;
        this.favorites = favorites;
    }

    public Favorite getFavorite(int position) {
        return favorites.get(position);
    }

    @Override
    public int getCount() {
        return favorites.size();
    }

    @Override
    public Object getItem(int position) {
        return favorites.get(position);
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
        Favorite favorite = favorites.get(position);
        holder.bind(favorite.getName(), "", favorite.getLogo());
        return holder.itemView;
    }
}
