/*
 * Reads the list id, category and optional subcategory from the launching intent, then fills a
 * ListView page by page from the channel table. The adapter wraps the shared channels list, so
 * loadPage only appends rows and notifies. The endless scroll listener calls loadPage until
 * allLoaded turns true. Taps and long presses look up the row through the adapter at the tapped
 * position.
 */
package me.targa.iptvbr.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.List;

import me.targa.iptvbr.R;
import me.targa.iptvbr.adapter.ChannelListAdapter;
import me.targa.iptvbr.model.Channel;
import me.targa.iptvbr.model.Favorite;
import me.targa.iptvbr.utils.EndlessScrollListener;
import me.targa.iptvbr.utils.PlayerUtil;

/**
 * The channels of one category of a list (of the whole list for the all-channels entry, of one
 * subcategory when given), 60 at a time as the list scrolls. Tap plays, long press adds to the
 * favourites.
 */
public class ChannelActivity extends AppCompatActivity {
    /**
     * Backing list shared with the adapter; the code here only ever appends to it.
     */
    private final List<Channel> channels = new ArrayList<>();
    private ChannelListAdapter adapter;
    private int listID;
    private String category;
    private String subcategory;
    /**
     * Set by each loadPage from the size of the page it fetched; once true, onLoadMore skips the
     * query.
     */
    private boolean allLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel);
        listID = getIntent().getIntExtra("id", 0);
        category = getIntent().getStringExtra("category");
        subcategory = getIntent().getStringExtra("subcategory");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The subcategory, when given, becomes the title; Html.fromHtml turns any tags or entities
        // in the name into plain text.
        getSupportActionBar().setTitle(Html.fromHtml(subcategory != null ? subcategory : category).toString());
        getSupportActionBar().setSubtitle(getIntent().getStringExtra("list"));
        // The status bar colour comes from a second extra and is set only on Lollipop and later,
        // where that window call exists.
        if (getIntent().hasExtra("color")) {
            toolbar.setBackgroundColor(getIntent().getIntExtra("color", 0));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                getWindow().setStatusBarColor(getIntent().getIntExtra("colorEscuro", 0));
        }

        adapter = new ChannelListAdapter(this, channels, false);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {
                // Returns false without querying once a short page has been seen.
                return !allLoaded && loadPage(page);
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PlayerUtil.playChannel(ChannelActivity.this, adapter.getChannel(position), false);
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Channel channel = adapter.getChannel(position);
                // Copies name, URL and logo into a new record, so long-pressing a channel already
                // in the favourites stores a second row.
                new Favorite(channel.getName(), channel.getUrl(), channel.getLogo()).save();
                Toast.makeText(ChannelActivity.this, R.string.added_favorite, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        // Loads the first page at offset 0 before any scroll event arrives.
        loadPage(0);
    }

    /** Appends one page of 60 channels in stored order; a shorter page ends the loading. */
    private boolean loadPage(int page) {
        List<Condition> conditions = new ArrayList<>();
        conditions.add(Condition.prop("list_iD").eq(listID));
        // The all-channels entry skips the category filter, so every channel of the list matches.
        if (!getString(R.string.all_channels).equals(category))
            conditions.add(Condition.prop("category").eq(category));
        if (subcategory != null)
            conditions.add(Condition.prop("subcategory").eq(subcategory));
        List<Channel> rows = Select.from(Channel.class).where(conditions.toArray(new Condition[0]))
                .orderBy("id ASC").limit(page * 60 + ",60").list();
        // A page of exactly 60 rows leaves allLoaded false, so one more query runs and may return
        // nothing.
        allLoaded = rows.size() < 60;
        channels.addAll(rows);
        adapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
