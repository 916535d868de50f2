/*
 * Tests PlaylistParseTask.parsePlaylist on M3U text, calling it directly rather than running the
 * task, and checks what it stores: category order and counts, each channel's category index,
 * subcategories, entry attributes, the #PLAYLISTV header, and the list's channel count, checksum
 * and name. parse saves a new Playlist for each call and keeps it in list so assertions can reload
 * that row. channels() reads stored channels in id order as name|category|subcategory|logo rows.
 */
package me.targa.iptvbr.utils;

import static org.junit.Assert.*;

import android.content.ContextWrapper;

import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.targa.iptvbr.model.Category;
import me.targa.iptvbr.model.Channel;
import me.targa.iptvbr.model.Playlist;

@RunWith(RobolectricTestRunner.class)
public class PlaylistParseTaskTest {

    /** A context for the task, which needs its callback there. */
    static class Host extends ContextWrapper implements CategoryCallback {
        Host() {
            super(RuntimeEnvironment.getApplication());
        }

        public void onCategoriesLoaded(List<Category> categories, Boolean edit) {
        }

        public void onLoadCancelled() {
        }
    }

    private Playlist list;

    /**
     * Builds the task with the checksum "sum" and parses for the new list, passing its id as a
     * string.
     */
    private List<Category> parse(String name, String text) {
        list = new Playlist(name, "http://example/list.m3u", 0);
        list.save();
        return new PlaylistParseTask(new Host(), new android.widget.TextView(RuntimeEnvironment.getApplication()), "sum")
                .parsePlaylist(text, list.getId().toString());
    }

    private static String entry(String attributes, String title, String url) {
        return "#EXTINF:-1 " + attributes + "," + title + "\n" + url + "\n";
    }

    private static List<String> channels() {
        List<String> rows = new ArrayList<>();
        for (Channel c : Select.from(Channel.class).orderBy("id ASC").list())
            rows.add(c.getName() + "|" + c.getCategory() + "|" + c.getSubcategory() + "|" + c.getLogo());
        return rows;
    }

    @Test
    public void returningCategoriesResumeTheirCountAndId() {
        // Categories come in first-seen order: A with 5 channels though B interrupts it, B with 1,
        // then "No category" for the entry with no group-title.
        List<Category> categories = parse("", "#EXTM3U\n" + entry("group-title=\"A\"", "a1", "http://s/1")
                + entry("group-title=\"A\"", "a2", "http://s/2") + entry("group-title=\"B\"", "b1", "http://s/3")
                + entry("group-title=\"A\"", "a3", "http://s/4") + entry("group-title=\"A\"", "a4", "http://s/5")
                + entry("group-title=\"A\"", "a5", "http://s/6") + entry("", "loose", "http://s/7"));
        assertEquals(3, categories.size());
        assertEquals(5, categories.get(0).getChannelcount());
        assertEquals(1, categories.get(1).getChannelcount());
        assertEquals("No category", categories.get(2).getName());
        List<String> ids = new ArrayList<>();
        // categoryID is read by reflection; it holds the category's index in the returned list, so
        // a3 to a5 go back to A's 0.
        for (Channel c : Select.from(Channel.class).orderBy("id ASC").list())
            ids.add(c.getName() + ":" + org.robolectric.util.ReflectionHelpers.getField(c, "categoryID"));
        assertEquals(List.of("a1:0", "a2:0", "b1:1", "a3:0", "a4:0", "a5:0", "loose:2"), ids);
        assertEquals(7, Playlist.findById(Playlist.class, list.getId()).getChannelsCount());
        assertEquals("sum", Playlist.findById(Playlist.class, list.getId()).getChecksum());
    }

    @Test
    public void subcategoriesAreCountedUnderTheirCategory() {
        // No #EXTM3U line here, and the entries are still parsed.
        parse("", entry("group-title=\"S\" subgroup-title=\"X\"", "x1", "http://s/1")
                + entry("group-title=\"S\" subgroup-title=\"X\"", "x2", "http://s/2")
                + entry("group-title=\"S\" subgroup-title=\"Y\"", "y1", "http://s/3")
                + entry("group-title=\"T\"", "t1", "http://s/4")
                + entry("group-title=\"S\" subgroup-title=\"X\"", "x3", "http://s/5"));
        // Top-level rows have no parent: S counts all 4 of its channels (x1, x2, y1, x3), and T
        // has no subcategory.
        List<Category> top = Select.from(Category.class).where(Condition.prop("parent_category").isNull()).orderBy("id ASC").list();
        assertEquals("S", top.get(0).getName());
        assertTrue(top.get(0).getHasSubcategory());
        assertEquals(4, top.get(0).getChannelcount());
        assertFalse(top.get(1).getHasSubcategory());
        // Subcategories point to their parent by name: X has 3 channels and Y 1.
        List<Category> subs = Select.from(Category.class).where(Condition.prop("parent_category").eq("S")).orderBy("id ASC").list();
        assertEquals(2, subs.size());
        assertEquals("X", subs.get(0).getName());
        assertEquals(3, subs.get(0).getChannelcount());
        assertEquals(1, subs.get(1).getChannelcount());
    }

    @Test
    public void attributesHeaderAdultAndCommentEntries() {
        // The first entry has no group-title, so it goes to "No category" with its subgroup; the
        // entry whose URL is an #EXTVLCOPT line and the comment line store no channel.
        parse("Mine", "#EXTM3U\n#PLAYLISTV: pltv-name=\"Header Name\" pltv-email=\"a@b.com\" pltv-site=\"ex.org\" pltv-phone=\"123\"\n"
                + entry("tvg-id=\"n.1\" tvg-logo=\"https://img/n.png\" subgroup-title=\"Only Sub\" adult=\"1\"", "[B]News[/B]", "http://s/1")
                + entry("group-title=\"G\"", "Commented", "#EXTVLCOPT:http-referrer=x")
                + "# a comment line between entries\n"
                + entry("group-title=\"G\" tvg-logo=\"ftp://no\"", "Plain", "rtmp://$OPT:rtmp-raw=rtmp://s/2 live=1"));
        // [B]...[/B] becomes <strong>; an https logo is kept, while the ftp logo of Plain is
        // stored as null.
        assertEquals(List.of("<strong>News</strong>|No category|Only Sub|https://img/n.png", "Plain|G|null|null"), channels());
        // The $OPT:rtmp-raw= prefix is removed from the URL, keeping the rest.
        assertEquals("rtmp://s/2 live=1", Select.from(Channel.class).orderBy("id DESC").first().getUrl());
        Channel first = Select.from(Channel.class).orderBy("id ASC").first();
        assertEquals("n.1", org.robolectric.util.ReflectionHelpers.getField(first, "tvgId"));
        assertTrue(org.robolectric.util.ReflectionHelpers.<Boolean>getField(first, "adult"));
        Playlist stored = Playlist.findById(Playlist.class, list.getId());
        // The name passed in wins over the header's pltv-name, while email, site and phone come
        // from the header.
        assertEquals("Mine", stored.getName());
        assertEquals("a@b.com", stored.getInfo_email());
        assertEquals("ex.org", stored.getInfo_site());
        assertEquals("123", stored.getInfo_phone());
        assertEquals(2, stored.getChannelsCount());

        // With an empty name, the header's pltv-name names the new list.
        parse("", "#PLAYLISTV: pltv-name=\"Header Name\"\n" + entry("group-title=\"G\"", "c", "http://s/3"));
        assertEquals("Header Name", Playlist.findById(Playlist.class, list.getId()).getName());
    }
}
