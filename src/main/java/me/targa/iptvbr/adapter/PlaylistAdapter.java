package me.targa.iptvbr.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.List;

import me.targa.iptvbr.R;
import me.targa.iptvbr.model.Playlist;

/**
 * Rows of the lists tab: name (the URL while the name is empty), channel count and logo, with the
 * drag handle. The caller hands its screen as both context and activity.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RowHolder> {
    private final Context context;
    private final List<Playlist> playlists;

    public PlaylistAdapter(Context context, List<Playlist> playlists, Activity activity) {
        this.context = context;
        this.playlists = playlists;
    }

    public Playlist getPlaylist(int position) {
        return position >= 0 && position < playlists.size() ? playlists.get(position) : null;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(R.layout.item_playlist, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        Playlist playlist = playlists.get(position);
        String name = playlist.getName() == null || playlist.getName().isEmpty() ? playlist.getUrl() : playlist.getName();
        holder.bind(name, context.getString(R.string.channels, playlist.getChannelsCount()), playlist.getLogo());
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }
}
