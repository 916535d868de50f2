/*
 * Shows the playback history as Recent records read through Sugar ORM, and lets the user replay or
 * delete entries. onCreateView loads the rows once, hands that list to a RecentAdapter and wires
 * tap to play and long press to a bottom sheet. confirmDelete and confirmClear change the database
 * and the same recentList in place, then notify the adapter, so positions index both the adapter
 * and recentList.
 */
package me.targa.iptvbr.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.orm.SugarRecord;
import com.orm.query.Select;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.List;

import me.targa.iptvbr.R;
import me.targa.iptvbr.adapter.RecentAdapter;
import me.targa.iptvbr.model.Recent;
import me.targa.iptvbr.utils.EmptyRecyclerView;
import me.targa.iptvbr.utils.ItemClickSupport;
import me.targa.iptvbr.utils.PlayerUtil;
import me.targa.iptvbr.utils.RecentBottomSheet;

public class RecentActions extends BaseFragment {

    private RecentAdapter adapter;
    private List<Recent> recentList;

    /**
     * Stores the section number under the argument key "3" on the fragment passed in and returns
     * that same instance rather than creating one.
     */
    public static RecentActions newInstance(int sectionNumber, RecentActions fragment) {
        Bundle args = new Bundle();
        args.putInt("3", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu and onOptionsItemSelected are not called, so the
        // clear-history menu would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_history, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recent, container, false);

        EmptyRecyclerView recyclerView = (EmptyRecyclerView) view.findViewById(R.id.list);
        recyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(getFragmentActivity()).build());
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getFragmentActivity()));
        // When the adapter has no items the list_empty view is shown instead, for example right
        // after confirmClear empties the list.
        recyclerView.setEmptyView(view.findViewById(R.id.list_empty));
        // With no item animator, notifyDataSetChanged after a delete redraws at once without
        // change animations.
        recyclerView.setItemAnimator(null);



        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {

            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                Recent recent = adapter.getRecent(position);
                PlayerUtil.playRecent(getFragmentActivity(),recent);
            }

        });
        ItemClickSupport.addTo(recyclerView)
                .setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClicked(RecyclerView recyclerView, int position, View v) {
                        // Passes this fragment and the row position to the bottom sheet; returning
                        // true consumes the long press so no tap is fired as well.
                        RecentBottomSheet.show(getContext(), RecentActions.this, position);
                        return true;
                    }
                });

        // one entry per channel name, newest first
        recentList = Select.from(Recent.class).groupBy("name").orderBy("datetime DESC").list();
        adapter = new RecentAdapter(getFragmentActivity(), recentList);
        recyclerView.setAdapter(adapter);
        return view;
    }


    public void confirmDelete(final int position){
        new AlertDialog.Builder(getFragmentActivity(), R.style.MyAlertDialogStyle)
                .setTitle(getString(R.string.delete_channel_history))
                .setMessage(getString(R.string.are_you_sure_history_single))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Because the list is grouped by name, one row can stand for several
                        // stored visits; this removes every stored row sharing its name and url.
                        // It must run before remove(position), which shifts the later rows down.
                        SugarRecord.deleteAll(Recent.class, "name = ? AND  url = ?", adapter.getRecent(position).getName(), adapter.getRecent(position).getUrl());
                        // Also deletes the shown record itself, then drops it from the list the
                        // adapter was built with.
                        recentList.get(position).delete();
                        recentList.remove(position);
                        adapter.notifyDataSetChanged();
                    }
                }).setNegativeButton(R.string.no, null).show();
    }
    public void playItem(final int position){
        PlayerUtil.playRecent(getFragmentActivity(),adapter.getRecent(position));
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_clear:
                confirmClear();
                break;
        }
        // The super call runs for every item, including after menu_clear has opened its dialog.
        return super.onOptionsItemSelected(item);
    }

    private void confirmClear() {
        new AlertDialog.Builder(getFragmentActivity(), R.style.MyAlertDialogStyle)
                .setTitle(getString(R.string.clear_history))
                .setMessage(getString(R.string.are_you_sure_history))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Wipes every Recent row and empties recentList in place rather than
                        // replacing it, since the adapter was given that list instance.
                        SugarRecord.deleteAll(Recent.class);
                        recentList.clear();
                        adapter.notifyDataSetChanged();
                    }
                }).setNegativeButton(R.string.no, null).show();
    }

}
