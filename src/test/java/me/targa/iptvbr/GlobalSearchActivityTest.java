/*
 * Drives the global search screen under Robolectric with search intents and reads the shown names
 * back from the grid's adapter by reflection. One test checks that a query matches channel names
 * or categories across every stored list. It also checks that clicking a result starts the player
 * with that channel's URL, and that a new search intent replaces the results. The other test
 * checks that results page in steps of 60 as the grid scrolls, and that repeating a search
 * restarts paging without duplicate rows.
 */
package me.targa.iptvbr;

import static me.targa.iptvbr.TestSupport.*;
import static org.junit.Assert.*;

import android.app.SearchManager;
import android.content.Intent;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import me.targa.iptvbr.activity.GlobalSearchActivity;
import me.targa.iptvbr.activity.PlayerActivity;
import me.targa.iptvbr.adapter.GlobalSearchAdapter;
import me.targa.iptvbr.model.Channel;
import me.targa.iptvbr.model.Playlist;

@RunWith(RobolectricTestRunner.class)
public class GlobalSearchActivityTest {

    /**
     * Builds the ACTION_SEARCH intent the activity receives, with the query under
     * SearchManager.QUERY.
     */
    private static Intent search(String query) {
        return new Intent(RuntimeEnvironment.getApplication(), GlobalSearchActivity.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
    }

    private static List<String> results(GlobalSearchActivity activity) {
        // Reads the private gridAdapter field, so renaming that field breaks this helper; names
        // come back in adapter order, which is the order the assertions compare.
        GlobalSearchAdapter adapter = ReflectionHelpers.getField(activity, "gridAdapter");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            names.add(adapter.getChannel(i).getName());
        return names;
    }

    @Test
    public void findsNameOrCategoryAcrossListsAndReplacesResults() {
        Playlist one = storeList("One", "http://one", 0, "News", 2);
        // The query appears in this channel's name but not in its category "News", so it can only
        // match by name.
        new Channel("Sport Center", "http://one/sc", "News", null, null, null, one.getId().intValue(), 0, false).save();
        // This list's channels match only through the category "SPORTS", which differs in case
        // from the query, so matching has to ignore case and cover every list.
        storeList("Two", "http://two", 1, "SPORTS", 1);
        ActivityController<GlobalSearchActivity> controller = Robolectric.buildActivity(GlobalSearchActivity.class, search("sport")).setup();
        GlobalSearchActivity activity = controller.get();
        assertEquals(List.of("Sport Center", "Channel 0"), results(activity));
        assertEquals("sport", activity.getSupportActionBar().getTitle().toString());

        GridView grid = activity.findViewById(R.id.gridview);
        // Position 1 is the second result, Channel 0 of list Two, so the started intent must carry
        // that list's channel URL.
        grid.performItemClick(null, 1, 1);
        Intent play = started(activity);
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("http://two/ch0.m3u8", play.getStringExtra("url"));

        // newIntent delivers a second search to the same activity, and the results must be
        // replaced rather than appended, leaving only the name match.
        controller.newIntent(search("center"));
        assertEquals(List.of("Sport Center"), results(activity));
    }

    @Test
    public void pagesBy60AsTheGridScrollsAndAgainAfterANewSearch() {
        // 130 matches: two full pages of 60, then a last page of 10.
        storeList("Many", "http://many", 0, "Match", 130);
        ActivityController<GlobalSearchActivity> controller = Robolectric.buildActivity(GlobalSearchActivity.class, search("match")).setup();
        GlobalSearchActivity activity = controller.get();
        GridView grid = activity.findViewById(R.id.gridview);
        assertEquals(60, results(activity).size());
        // Selecting row 59, the last loaded one, is what loads the next page; the test waits for
        // it rather than asserting at once.
        grid.setSelection(59);
        waitUntil("second page", () -> results(activity).size() == 120);
        grid.setSelection(119);
        waitUntil("last page", () -> results(activity).size() == 130);
        // Scrolling to the end once all 130 rows are loaded must neither load more rows nor repeat
        // any.
        grid.setSelection(129);
        idle();
        assertEquals(130, results(activity).size());

        // The same query again resets paging to the first 60 rows; the set-size check shows the
        // second page did not repeat rows of the first.
        controller.newIntent(search("match"));
        grid.setSelection(59);
        waitUntil("second page again", () -> results(activity).size() == 120);
        assertEquals(120, new java.util.HashSet<>(results(activity)).size());
    }
}
