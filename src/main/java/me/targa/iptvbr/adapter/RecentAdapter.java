/*
 * Binds each stored Recent record into the channel row layout, indexing the caller's list directly
 * for both rows and getRecent.
 */
package me.targa.iptvbr.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.List;

import me.targa.iptvbr.R;
import me.targa.iptvbr.model.Recent;

/**
 * Recently watched channels: name, logo, when, and how far it was watched of how long.
 */
public class RecentAdapter extends RecyclerView.Adapter<RowHolder> {
    private final Context context;
    private final List<Recent> recents;

    public RecentAdapter(Context context, List<Recent> recents) {
        this.context = context;
        this.recents = recents;
    }

    public Recent getRecent(int position) {
        return recents.get(position);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(R.layout.item_channel, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        Recent recent = recents.get(position);
        // Times are stored in milliseconds and divided down to seconds for formatElapsedTime:
        // 95000 and 3600000 give "01:35 / 1:00:00", after a relative time such as "5 minutes ago".
        // A record never given a duration shows 00:00 there.
        String info = DateUtils.getRelativeTimeSpanString(recent.getDatetime()) + " · "
                + DateUtils.formatElapsedTime(recent.getCurrentTime() / 1000) + " / "
                + DateUtils.formatElapsedTime(recent.getDuration() / 1000);
        holder.bind(recent.getName(), info, recent.getLogo());
    }

    @Override
    public int getItemCount() {
        return recents.size();
    }
}
