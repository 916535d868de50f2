/*
 * Binds stored favourites into the shared row layout with an empty details line.
 */
package me.targa.iptvbr.adapter;

import android.content.Context;

import java.util.List;

import me.targa.iptvbr.model.Favorite;

/**
 * The favourites grid: logo and name of each stored favourite.
 */
public class FavoriteAdapter extends RowListAdapter<Favorite> {

    public FavoriteAdapter(Context context, List<Favorite> favorites) {
        super(context, favorites);
    }

    /**
     * Indexes the caller's list, so the position must match the grid position.
     */
    public Favorite getFavorite(int position) {
        return items.get(position);
    }

    @Override
    void bind(RowHolder holder, Favorite favorite) {
        holder.bind(favorite.getName(), "", favorite.getLogo());
    }
}
