/*
 * Searches the locally stored Channel table and shows the matches page by page in a sticky-header
 * grid. handleIntent runs for the launching intent and for each new intent. A search action resets
 * the shared channels list and the searchComplete flag, then loads page 0. While scrolling,
 * EndlessScrollListener requests further pages through searchChannels until a short page sets
 * searchComplete. Tapping a cell plays the channel at that adapter position through PlayerUtil.
 */
package me.targa.iptvbr.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;

import com.orm.query.Condition;
import com.orm.query.Select;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.List;

import me.targa.iptvbr.R;
import me.targa.iptvbr.adapter.GlobalSearchAdapter;
import me.targa.iptvbr.model.Channel;
import me.targa.iptvbr.utils.EndlessScrollListener;
import me.targa.iptvbr.utils.PlayerUtil;

public class GlobalSearchActivity extends AppCompatActivity {

    /**
     * Set once a page returns fewer than 60 rows; it stops onLoadMore from querying again until
     * the next search resets it.
     */
    private Boolean searchComplete;
    /**
     * Kept so that scroll-triggered pages reuse the text of the current search.
     */
    private String query;
    /**
     * Same list the adapter displays; searchChannels appends to it and handleIntent clears it.
     */
    private List<Channel> channels;
    private GlobalSearchAdapter gridAdapter;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_search);
        channels = new ArrayList<>();
        searchComplete = false;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            assert getSupportActionBar() != null;
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        ViewStub stub = (ViewStub) findViewById(R.id.grid);
        stub.inflate();
        StickyGridHeadersGridView gview = (StickyGridHeadersGridView)findViewById(R.id.gridview);

        gview.setTextFilterEnabled(true);
        gridAdapter = new GlobalSearchAdapter(this, channels, false);
        gview.setAdapter(gridAdapter);
        gview.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {
                // Passes on the result of searchChannels, which is false once the last page has
                // been loaded.
                if (!searchComplete) {
                    return searchChannels(page, query);
                } else {
                    return false;
                }
            }
        });
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        gview.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                openChannel(position);
            }
        });
        handleIntent(getIntent());
    }

    private void openChannel(Integer position) {
        // The adapter resolves the clicked position to its Channel, so the position must refer to
        // the adapter's current data.
        PlayerUtil.playChannel(this, gridAdapter.getChannel(position), true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView =
                (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Binds the action-bar search view to the searchable configuration registered for this
        // activity's component.
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));


        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow closes the search screen.
            case android.R.id.home:
                this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        // A new search intent replaces the results shown in the same activity instance.
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {

        Log.d("###########", Intent.ACTION_SEARCH);
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // Cleared before loading page 0, so the new results are not appended to the old ones.
            channels.clear();
            searchComplete = false;
            query = intent.getStringExtra(SearchManager.QUERY);
            Log.d("###########", query);
            assert getSupportActionBar() != null;
            getSupportActionBar().setTitle(query);
            searchChannels(0, query);
        }
    }

    // Loads one page of 60 channels matching the text; returns whether more pages may follow
    private boolean searchChannels(int page, String searchText) {
        // Matches the text as a case-insensitive substring of name, category or subcategory, and
        // leaves out channels whose url is "-".
        Select<Channel> searchChannelsBuilder = Select.from(Channel.class);
        searchChannelsBuilder.whereOr(
                Condition.prop("LOWER(name)").like("%" + searchText.toLowerCase() + "%"),
                Condition.prop("LOWER(category)").like("%" + searchText.toLowerCase() + "%"),
                Condition.prop("LOWER(subcategory)").like("%" + searchText.toLowerCase() + "%")
        ).where(Condition.prop("url").notEq("-"));

        // The limit string is offset,count: page 2 gives "120,60", which is rows 121 to 180.
        // Ordering by id keeps consecutive pages from overlapping.
        List<Channel> channelsResult = searchChannelsBuilder.limit(String.valueOf(page * 60) + ",60").orderBy("id ASC").list();
        // A full page of exactly 60 leaves searchComplete false, so one more query runs before
        // paging stops. For example, 120 matches load pages 0 and 1 and then an empty page 2.
        if (channelsResult.size() < 60) {
            searchComplete = true;
        }
        channels.addAll(channelsResult);


        // The adapter is told about the change after every page, including an empty one, so the
        // grid reflects the cleared or extended list.
        gridAdapter.notifyDataSetChanged();
        return !searchComplete;
    }

}
