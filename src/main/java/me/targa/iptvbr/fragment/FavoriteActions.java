/*
 * Shows the stored favorites in a grid. Tapping a cell plays that favorite through PlayerUtil, and
 * a long press opens FavoriteBottomSheet, which receives this fragment and the cell position.
 * removeFavorite and play take such a position. Both rely on the favorites list and adapter that
 * onCreateView sets up, so they need the view to have been created first.
 */
package me.targa.iptvbr.fragment;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.orm.query.Select;

import java.util.List;

import me.targa.iptvbr.R;
import me.targa.iptvbr.adapter.FavoriteAdapter;
import me.targa.iptvbr.model.Favorite;
import me.targa.iptvbr.utils.FavoriteBottomSheet;
import me.targa.iptvbr.utils.PlayerUtil;

public class FavoriteActions extends BaseFragment {
    private List<Favorite> favorites;
    private FavoriteAdapter favoriteAdapter;

    /**
     * Stores the position in the given fragment's arguments under the key "2" and returns that
     * same instance rather than a new one.
     */
    public static FavoriteActions newInstance(int position, FavoriteActions fragment) {
        Bundle args = new Bundle();
        args.putInt("2", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu below to be called, so the favorites menu is added to the
        // toolbar.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_favorites, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favorite, container, false);

        GridView gridView = (GridView) rootView.findViewById(R.id.gridview);
        gridView.setEmptyView(rootView.findViewById(R.id.list_empty));
        // Loads every stored Favorite row, with no filter or ordering, into the list that
        // removeFavorite later edits by index.
        favorites = Select.from(Favorite.class).list();
        favoriteAdapter = new FavoriteAdapter(getFragmentActivity(), favorites);

        // Nested scrolling exists only from API level 21, so older devices skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            gridView.setNestedScrollingEnabled(true);

        gridView.setAdapter(favoriteAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Favorite item = favoriteAdapter.getFavorite(position);
                PlayerUtil.playFavorite(getFragmentActivity(), item);
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                FavoriteBottomSheet.show(getContext(), FavoriteActions.this, position);
                // Returning true consumes the long press, so the plain click listener does not
                // also play the item.
                return true;
            }
        });

        return rootView;
    }

    public void removeFavorite(int position) {
        // Deletes the database row first, then drops the same index from the in-memory list, and
        // only then refreshes the grid. The position must be a valid index, or get throws before
        // anything changes.
        favorites.get(position).delete();
        favorites.remove(position);
        favoriteAdapter.notifyDataSetChanged();
    }

    public void play(int position) {
        PlayerUtil.playFavorite(getFragmentActivity(), favoriteAdapter.getFavorite(position));
    }
}
