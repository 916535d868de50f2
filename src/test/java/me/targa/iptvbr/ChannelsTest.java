/*
 * Robolectric tests for the channel list and for the favourites and recents tabs on the main
 * screen, using lists stored directly through storeList rather than parsed playlists. They cover
 * paging, category and subcategory filtering across lists, the player intent sent on a tap,
 * long-press favourites and their tab actions, and how recents are ordered, removed and cleared.
 */
package me.targa.iptvbr;

import static me.targa.iptvbr.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import me.targa.iptvbr.activity.ChannelActivity;
import me.targa.iptvbr.activity.MainActivity;
import me.targa.iptvbr.activity.PlayerActivity;
import me.targa.iptvbr.fragment.FavoriteActions;
import me.targa.iptvbr.fragment.RecentActions;
import me.targa.iptvbr.model.Channel;
import me.targa.iptvbr.model.Favorite;
import me.targa.iptvbr.model.Playlist;
import me.targa.iptvbr.model.Recent;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {

    private static Intent channels(Playlist list, String category, String subcategory) {
        // The channel screen takes the list id as an int, unlike the String id given to the
        // category screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelActivity.class)
                .putExtra("id", list.getId().intValue()).putExtra("category", category).putExtra("list", list.getName())
                .putExtra("color", 0xFF336699).putExtra("colorEscuro", 0xFF113355);
        // The subcategory extra is only added when one is given, yet the player intent in the tap
        // test carries it either way.
        return subcategory == null ? intent : intent.putExtra("subcategory", subcategory);
    }

    private static void scrollToEnd(ListView list) {
        // Selecting the last row, forcing a layout and idling lets the screen notice that the end
        // was reached and load the next page.
        list.setSelection(list.getCount() - 1);
        list.requestLayout();
        idle();
    }

    @Test
    public void channelListPagesBy60AndStopsOnAShortPage() {
        // 130 channels load in pages of 60: 60, then 120, then 130. The short last page of 10 ends
        // paging, which the two extra scrolls confirm by leaving the count at 130.
        Playlist list = storeList("My", "http://my", 0, "News", 130);
        ChannelActivity activity = launch(ChannelActivity.class, channels(list, "News", null));
        ListView view = activity.findViewById(R.id.list);
        assertEquals(60, view.getCount());
        assertEquals("News", activity.getSupportActionBar().getTitle().toString());
        assertEquals("My", activity.getSupportActionBar().getSubtitle().toString());
        scrollToEnd(view);
        waitUntil("second page", () -> view.getCount() == 120);
        scrollToEnd(view);
        waitUntil("last page", () -> view.getCount() == 130);
        scrollToEnd(view);
        scrollToEnd(view);
        assertEquals(130, view.getCount());
        // Names count from "Channel 0", so position 129 holds the last one.
        assertEquals("Channel 129", ((Channel) view.getItemAtPosition(129)).getName());
    }

    @Test
    public void allChannelsAndSubcategoryFilters() {
        // List Two has 2 channels in A and 3 in S (two in subgroup X, one in Y). "All channels"
        // must show 2 + 3 = 5 and leave out the 4 channels of list Other.
        Playlist list = storeList("Two", "http://two", 0, "A", 2);
        int id = list.getId().intValue();
        new Channel("x1", "http://two/x1", "S", "X", null, null, id, 1, false).save();
        new Channel("x2", "http://two/x2", "S", "X", null, null, id, 1, false).save();
        new Channel("y1", "http://two/y1", "S", "Y", null, null, id, 1, false).save();
        storeList("Other", "http://other", 1, "A", 4);
        assertEquals(5, ((ListView) launch(ChannelActivity.class, channels(list, "All channels", null)).findViewById(R.id.list)).getCount());
        ChannelActivity sub = launch(ChannelActivity.class, channels(list, "S", "X"));
        assertEquals(2, ((ListView) sub.findViewById(R.id.list)).getCount());
        // Inside a subcategory, the title shows the subcategory, not the category.
        assertEquals("X", sub.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void tapPlaysAndLongPressAddsAFavouriteThatTheTabPlaysAndRemoves() {
        Playlist list = storeList("My", "http://my", 0, "News", 3);
        ChannelActivity activity = launch(ChannelActivity.class, channels(list, "News", null));
        ListView view = activity.findViewById(R.id.list);
        // Tapping row 1 starts the player with that channel's stream URL, name, list id and
        // category.
        view.performItemClick(view.getChildAt(1), 1, 1);
        Intent play = started(activity);
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("http://my/ch1.m3u8", play.getStringExtra("url"));
        assertEquals("Channel 1", play.getStringExtra("title"));
        assertEquals(list.getId().intValue(), play.getIntExtra("listID", 0));
        assertEquals("News", play.getStringExtra("category"));
        assertTrue(play.hasExtra("subcategory"));

        // A long press adds the channel as a favourite, with no dialog in between.
        view.getOnItemLongClickListener().onItemLongClick(view, view.getChildAt(2), 2, 2);
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Favorite.count(Favorite.class));

        MainActivity main = launch(MainActivity.class, new Intent());
        ((android.support.design.widget.TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).select();
        idle();
        FavoriteActions tab = fragment(main, FavoriteActions.class);
        GridView grid = tab.getView().findViewById(R.id.gridview);
        assertEquals(1, grid.getCount());
        assertEquals("Channel 2", ((TextView) grid.getChildAt(0).findViewById(R.id.name)).getText().toString());
        // A long press on a favourite opens a dialog: home_button plays the channel and
        // home_button1 removes it.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        latestDialog().findViewById(R.id.home_button).performClick();
        assertEquals("http://my/ch2.m3u8", started(main).getStringExtra("url"));
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        latestDialog().findViewById(R.id.home_button1).performClick();
        idle();
        assertEquals(0, Favorite.count(Favorite.class));
        assertEquals(0, grid.getCount());
    }

    @Test
    public void recentsShowNewestFirstRemoveOneAndClear() {
        Recent old = new Recent("Old", "http://s/old", 1000, "News", null, 1);
        old.save();
        new Recent("Old", "http://s/old", 500, "News", null, 1).save();
        Recent fresh = new Recent("Fresh", "http://s/fresh", 2000, "News", null, 1);
        fresh.setDuration(60000);
        fresh.save();
        MainActivity main = launch(MainActivity.class, new Intent());
        ((android.support.design.widget.TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(2).select();
        idle();
        RecentActions tab = fragment(main, RecentActions.class);
        RecyclerView list = tab.getView().findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Fresh", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());

        list.getChildAt(0).performLongClick();
        latestDialog().findViewById(R.id.home_button).performClick();
        assertEquals("http://s/fresh", started(main).getStringExtra("url"));

        // Removing the merged Old entry, after confirming, deletes both stored Old rows: the count
        // goes from 3 to 1.
        list.getChildAt(1).performLongClick();
        latestDialog().findViewById(R.id.home_button1).performClick();
        clickDialog(-1);
        assertEquals(1, Recent.count(Recent.class));
        assertEquals(1, list.getAdapter().getItemCount());

        // Clear asks for confirmation and then empties both the table and the list.
        tab.onOptionsItemSelected(new RoboMenuItem(R.id.menu_clear));
        clickDialog(-1);
        assertEquals(0, Recent.count(Recent.class));
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
