/*
 * Maps tab positions to fragments and titles: position 0 builds the playlist fragment, 1 the
 * favourites one and any other position the recents one. Each is created fresh, with its position
 * passed to newInstance. TITLES gives the page names in the same order, and its length sets the
 * tab count.
 */
package me.targa.iptvbr.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import me.targa.iptvbr.R;
import me.targa.iptvbr.fragment.FavoriteActions;
import me.targa.iptvbr.fragment.PlaylistActions;
import me.targa.iptvbr.fragment.RecentActions;

/**
 * The main screen's three tabs: lists, favourites and recents.
 */
public class MainPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * The order must match the switch in getItem; an added title adds a tab that the default case
     * serves.
     */
    private static final int[] TITLES = {R.string.lists, R.string.favorites, R.string.recents};
    private final Context context;

    public MainPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return PlaylistActions.newInstance(position, new PlaylistActions());
            case 1:
                return FavoriteActions.newInstance(position, new FavoriteActions());
            default:
                return RecentActions.newInstance(position, new RecentActions());
        }
    }

    /** Rebuilds the favourites and recents tabs on notifyDataSetChanged; the lists tab keeps its rows. */
    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager destroy and recreate those fragments.
        return object instanceof PlaylistActions ? POSITION_UNCHANGED : POSITION_NONE;
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(TITLES[position]);
    }
}
