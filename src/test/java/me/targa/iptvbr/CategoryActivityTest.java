/*
 * Robolectric tests for the category screen, driven from a local web server created fresh for each
 * test. Each test opens the screen directly or through the main screen's add dialog. It then reads
 * the rows back from the adapter as "name=channel count" strings. The shared playlist has five
 * channels in three groups, with Sport split into two subgroups, and a header giving name, author,
 * description, logo and cover. The tests cover adding by URL or file, ordering, filtering, the
 * info dialog, refresh rules, shortcut launches, unnamed lists and offline behaviour.
 */
package me.targa.iptvbr;

import static me.targa.iptvbr.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import me.targa.iptvbr.activity.CategoryActivity;
import me.targa.iptvbr.activity.FilePicker;
import me.targa.iptvbr.activity.MainActivity;
import me.targa.iptvbr.adapter.CategoryAdapter;
import me.targa.iptvbr.model.Playlist;

@RunWith(RobolectricTestRunner.class)
public class CategoryActivityTest {
    /**
     * These image bytes are served as both the logo and the cover in serve.
     */
    private static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
    /**
     * This server is created in serve and closed in stop, so no routes or hit counts carry over
     * between tests.
     */
    private TestSupport.Web web;
    /**
     * The playlist text is kept as a field so the file-picker test can write the same text to
     * disk.
     */
    private String playlist;

    @Before
    public void serve() throws Exception {
        web = new TestSupport.Web();
        // The list has five channels: Sport 2 (one Football, one Tennis), Art 1 and News 2. That
        // gives the rows "All channels=5", "Sport=2", "Art=1" and "News=2". The #EXTVLCOPT line
        // between two entries must not add to the count of five.
        playlist = "#EXTM3U\n"
                + "#PLAYLISTV: pltv-name=\"My List\" pltv-logo=\"" + web.url("/logo.png") + "\" pltv-author=\"Ana\""
                + " pltv-description=\"Best channels\" pltv-cover=\"" + web.url("/cover.png") + "\"\n"
                + "#EXTINF:-1 group-title=\"Sport\" subgroup-title=\"Football\",Foot 1\nhttp://s/f1\n"
                + "#EXTVLCOPT:http-user-agent=test\n"
                + "#EXTINF:-1 group-title=\"Sport\" subgroup-title=\"Tennis\",Tennis 1\nhttp://s/t1\n"
                + "#EXTINF:-1 group-title=\"Art\",Art 1\nhttp://s/a1\n"
                + "#EXTINF:-1 group-title=\"News\",News 1\nhttp://s/n1\n"
                + "#EXTINF:-1 group-title=\"News\",News 2\nhttp://s/n2\n";
        // put returns the server, so routes chain. /gone.m3u is left unregistered, and the
        // failing-download test relies on that.
        web.put("/list.m3u", 200, playlist).put("/logo.png", 200, PNG).put("/cover.png", 200, PNG);
    }

    @After
    public void stop() {
        web.close();
    }

    /**
     * Rows are read through the adapter, not the visible child views, so rows off screen still
     * count.
     */
    private static List<String> rows(CategoryActivity activity) {
        RecyclerView list = activity.findViewById(R.id.list);
        CategoryAdapter adapter = (CategoryAdapter) list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++)
            rows.add(adapter.getCategory(i).getName() + "=" + adapter.getCategory(i).getChannelcount());
        return rows;
    }

    private static CategoryActivity loaded(Intent intent) {
        CategoryActivity activity = launch(CategoryActivity.class, intent);
        // The wait ends at more than one row, or when the screen closes. A failed load therefore
        // returns at once instead of timing out, and the caller checks isFinishing for that case.
        waitUntil("categories", () -> rows(activity).size() > 1 || activity.isFinishing());
        return activity;
    }

    /**
     * Opens the main screen, taps the FAB to open the add dialog, types the URL and presses the
     * button with id -1, the value of DialogInterface.BUTTON_POSITIVE.
     */
    private static MainActivity addThroughDialog(String url) {
        MainActivity main = launch(MainActivity.class, new Intent());
        main.findViewById(R.id.fab).performClick();
        ((EditText) latestDialog().findViewById(R.id.url)).setText(url);
        clickDialog(-1);
        return main;
    }

    @Test
    public void addByUrlShowsCategoriesSubcategoriesOrderFilterAndInfo() {
        MainActivity main = addThroughDialog(web.url("/list.m3u"));
        // started(main) gives the intent the main screen fired for the new list. The screen is not
        // launched until loaded runs it by hand.
        Intent open = started(main);
        RecyclerView lists = main.findViewById(R.id.list);
        idle();
        // Before the list is parsed, its row on the main screen shows the URL as its name.
        assertEquals(web.url("/list.m3u"), ((TextView) lists.getChildAt(0).findViewById(R.id.name)).getText().toString());
        CategoryActivity activity = loaded(open);
        // The default order is the file's order, with the "All channels" row kept first.
        assertEquals(List.of("All channels=5", "Sport=2", "Art=1", "News=2"), rows(activity));

        shadowOf(activity).clickMenuItem(R.id.order_az);
        // Sorting reorders only the group rows, and "All channels" stays on top.
        assertEquals(List.of("All channels=5", "Art=1", "News=2", "Sport=2"), rows(activity));
        shadowOf(activity).clickMenuItem(R.id.order_za);
        // In z2a, Sport comes before News by name, whatever their equal counts.
        assertEquals(List.of("All channels=5", "Sport=2", "News=2", "Art=1"), rows(activity));
        assertEquals("z2a", PreferenceManager.getDefaultSharedPreferences(activity).getString("prefOrderByCategory", ""));

        // "spo" matches "Sport", so the filter ignores case. The "All channels" row drops out as
        // well, leaving exactly one row.
        activity.onQueryTextChange("spo");
        waitUntil("filter", () -> rows(activity).size() == 1);
        assertEquals("Sport=2", rows(activity).get(0));
        ((RecyclerView) activity.findViewById(R.id.list)).getChildAt(0).performClick();
        // Tapping a group that has subgroups opens a second category screen for them. Tennis comes
        // before Football, the reverse of the file's order, which fits the saved z2a order.
        CategoryActivity sub = loaded(started(activity));
        assertEquals(List.of("Tennis=1", "Football=1"), rows(sub));

        // The info dialog field is filled in asynchronously, so the menu click waits until it
        // exists.
        waitUntil("info dialog", () -> ReflectionHelpers.getField(activity, "infoDialog") != null);
        shadowOf(activity).clickMenuItem(R.id.action_info);
        MaterialDialog info = (MaterialDialog) latestDialog();
        // The dialog text is the pltv-author value on one line and the pltv-description value on
        // the next.
        assertEquals("Author: Ana\nBest channels", info.getContentView().getText().toString());

        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // What the framework hands back to the fragment that started the screen (request code 1).
        fragment(main, me.targa.iptvbr.fragment.PlaylistActions.class).onActivityResult(1, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        // After the result arrives, the main list row switches from the URL to the header's name
        // and the channel count.
        waitUntil("summary", () -> "My List".equals(((TextView) lists.getChildAt(0).findViewById(R.id.name)).getText().toString()));
        assertEquals("5 channels", ((TextView) lists.getChildAt(0).findViewById(R.id.info)).getText().toString());
    }

    @Test
    public void favouritesAddedInAChannelListShowOnTheTabWhenTheMainScreenIsBack() {
        MainActivity main = addThroughDialog(web.url("/list.m3u"));
        Intent open = started(main);
        CategoryActivity activity = loaded(open);
        ((RecyclerView) activity.findViewById(R.id.list)).getChildAt(3).performClick();
        // The child clicked above, index 3, is News (All channels, Sport, Art, News), so this
        // channel screen holds News 1 and News 2.
        me.targa.iptvbr.activity.ChannelActivity channels = launch(me.targa.iptvbr.activity.ChannelActivity.class, started(activity));
        ListView view = channels.findViewById(R.id.list);
        // Long-pressing both News channels adds both of them as favourites.
        for (int i = 0; i < 2; i++)
            view.getOnItemLongClickListener().onItemLongClick(view, view.getChildAt(i), i, i);
        channels.onBackPressed();
        activity.onBackPressed();
        // Hands the category screen's result to the main screen the way the framework would. That
        // both fills the favourites tab and updates the list row checked below.
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        idle();
        android.widget.GridView grid = fragment(main, me.targa.iptvbr.fragment.FavoriteActions.class).getView().findViewById(R.id.gridview);
        assertEquals(2, grid.getCount());
        assertEquals("News 2", ((TextView) grid.getChildAt(1).findViewById(R.id.name)).getText().toString());
        // The tile width equals the grid width, so each favourite spans the whole grid row.
        assertEquals(grid.getWidth(), grid.getChildAt(1).getWidth());
        RecyclerView lists = main.findViewById(R.id.list);
        assertEquals("My List", ((TextView) lists.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("5 channels", ((TextView) lists.getChildAt(0).findViewById(R.id.info)).getText().toString());
    }

    @Test
    public void filePickedThroughFilePickerLoadsTheSameWay() throws Exception {
        // A temp folder holds a file copy of the same playlist, so parsing a file must give the
        // same rows as the URL.
        File folder = Files.createTempDirectory("lists").toFile();
        Files.write(new File(folder, "mine.m3u").toPath(), playlist.getBytes());
        // Refused once: the reason shows and the permission is asked for again.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        MainActivity main = launch(MainActivity.class, new Intent());
        main.findViewById(R.id.fab).performClick();
        // On the first try, with the rationale flag set, only the toast and the permission request
        // happen. No picker is started.
        latestDialog().findViewById(R.id.fileList).performClick();
        assertTrue(ShadowToast.showedToast("Storage access is needed to load a list from a file"));
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Once the permission is granted, the same two taps start the file picker instead.
        main.findViewById(R.id.fab).performClick();
        latestDialog().findViewById(R.id.fileList).performClick();
        Intent pick = started(main);
        // The picker is pointed at the temp folder through file_path, so its only entry, child 0,
        // is mine.mu3 renamed here as mine.m3u.
        FilePicker picker = launch(FilePicker.class, new Intent(pick).putExtra("file_path", folder.getPath()));
        ListView files = picker.findViewById(R.id.list);
        files.performItemClick(files.getChildAt(0), 0, 0);
        assertTrue(picker.isFinishing());
        // The picker's result goes back to the main screen, which opens the category screen with
        // the file path as its url extra.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        Intent open = started(main);
        assertEquals(new File(folder, "mine.m3u").getPath(), open.getStringExtra("url"));
        assertEquals(List.of("All channels=5", "Sport=2", "Art=1", "News=2"), rows(loaded(open)));
    }

    @Test
    public void emptyUrlAndFailingDownloadShowTheirMessages() {
        // A blank URL is rejected with a toast, and no category screen is opened.
        addThroughDialog("  ");
        assertEquals("Invalid URL", ShadowToast.getTextOfLatestToast());
        MainActivity main = addThroughDialog(web.url("/gone.m3u"));
        // /gone.m3u is not served, so the download fails, the screen closes itself and shows the
        // error toast.
        CategoryActivity activity = loaded(started(main));
        assertTrue(activity.isFinishing());
        assertTrue(ShadowToast.showedToast("Error loading the list"));
    }

    private Playlist storedParsed() {
        // Stores a list named Mine with an "Old" category. The update time is set to now, so
        // opening it does not count as a first parse.
        Playlist list = storeList("Mine", web.url("/list.m3u"), 0, "Old", 3);
        list.setUpdated(System.currentTimeMillis());
        list.save();
        return list;
    }

    private static Intent open(Playlist list) {
        // The id goes in as a String here, whereas ChannelsTest passes the list id to the channel
        // screen as an int.
        return new Intent(RuntimeEnvironment.getApplication(), CategoryActivity.class)
                .putExtra("url", list.getUrl()).putExtra("id", list.getId().toString());
    }

    @Test
    public void refreshRulesPullToRefreshAndUnchangedChecksum() throws Exception {
        Playlist list = storedParsed();
        // With "0", a list that already has channels is not refreshed on open, which the empty hit
        // count for /list.m3u confirms.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("prefRefresh", "0").commit();
        CategoryActivity activity = loaded(open(list));
        assertNull(web.hits.get("/list.m3u"));
        SwipeRefreshLayout swipe = activity.findViewById(R.id.activity_main_swipe_refresh_layout);
        assertTrue(swipe.isEnabled());
        // Pull-to-refresh is fired by calling the SwipeRefreshLayout's private listener field
        // directly.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        waitUntil("parsed", () -> rows(activity).contains("Sport=2"));

        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        // Each case is prefRefresh, the channel count passed to isRefreshDue, and the hours since
        // the last update, with the expected answer in due. For example, "24" with 5 channels
        // after 30 hours is due, while after 24 hours it is not. Every case with 0 channels is
        // due, even under "0".
        String[][] cases = {{"all", "5", "0"}, {"0", "5", "0"}, {"0", "0", "0"}, {"-1", "5", "0"}, {"24", "5", "30"}, {"24", "5", "24"}, {"24", "0", "1"}};
        boolean[] due = {true, false, true, true, true, false, true};
        for (int i = 0; i < cases.length; i++) {
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("prefRefresh", cases[i][0]).commit();
            playlist.setUpdated(System.currentTimeMillis() - Long.parseLong(cases[i][2]) * 3600000L);
            assertEquals(String.join(",", cases[i]), due[i], (boolean) ReflectionHelpers.<Boolean>callInstanceMethod(activity,
                    "isRefreshDue", ClassParameter.from(int.class, Integer.parseInt(cases[i][1]))));
        }

        // The stored checksum matches the served file: no new parse, only the update time moves.
        Playlist stored = Playlist.findById(Playlist.class, list.getId());
        // The refresh above stored a checksum for the served file.
        assertNotNull(stored.getChecksum());
        // A category that exists only in the database works as a marker. Seeing "Kept=0"
        // afterwards shows the rows were reread, not rebuilt from a new parse.
        me.targa.iptvbr.model.Category marker = new me.targa.iptvbr.model.Category();
        marker.setName("Kept");
        marker.setListID(list.getId().intValue());
        marker.save();
        // An update time of 1000 ms makes the list due under "all", and the wait below spots the
        // newer timestamp.
        stored.setUpdated(1000);
        stored.save();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("prefRefresh", "all").commit();
        CategoryActivity again = loaded(open(stored));
        waitUntil("update time", () -> Playlist.findById(Playlist.class, list.getId()).getUpdated() > 1000);
        assertTrue(rows(again).contains("Kept=0"));
    }

    @Test
    public void shortcutRootWithAnUncolouredCoverRefreshesAfterOneBackPress() {
        Playlist list = storedParsed();
        list.setLogo(web.url("/logo.png"));
        list.setInfo_author("Ana");
        // A black cover gives no swatch, and the shortcut carries no colour.
        web.put("/black.png", 200, java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGNgYGAAAAAEAAH2FzhVAAAAAElFTkSuQmCC"));
        list.setCover(web.url("/black.png"));
        list.save();
        // With the shortcut extra, the first back press leaves the screen open, as the assertion
        // below checks.
        CategoryActivity root = loaded(open(list).putExtra("shortcut", true));
        waitUntil("info dialog", () -> ReflectionHelpers.getField(root, "infoDialog") != null);
        root.onBackPressed();
        assertFalse(root.isFinishing());
        ((android.support.design.widget.NavigationView) root.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.nav_refresh, 0);
        // A refresh from the drawer parses the list again, and the spinner must be stopped once
        // rows are back.
        waitUntil("parsed", () -> rows(root).contains("Sport=2"));
        assertFalse(((SwipeRefreshLayout) root.findViewById(R.id.activity_main_swipe_refresh_layout)).isRefreshing());
    }

    @Test
    public void listWithoutANameOpensAndTakesTheNameItsHeaderGives() {
        // With a null name, the list opens normally and takes "My List" from the pltv-name header.
        Playlist list = new Playlist(null, web.url("/list.m3u"), 0);
        list.save();
        CategoryActivity activity = loaded(open(list));
        assertEquals(List.of("All channels=5", "Sport=2", "Art=1", "News=2"), rows(activity));
        assertEquals("My List", Playlist.findById(Playlist.class, list.getId()).getName());
    }

    @Test
    public void offlineWithEmptyCacheClosesAndFirstLoadAsksBeforeAborting() {
        // This list has no categories stored, so with no active network there is nothing to show:
        // the screen toasts and closes.
        Playlist empty = new Playlist("", web.url("/list.m3u"), 0);
        empty.save();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // Setting the active network info to null is how the test goes offline. The saved value is
        // restored below.
        shadowOf(cm).setActiveNetworkInfo(null);
        CategoryActivity offline = launch(CategoryActivity.class, open(empty));
        assertTrue(ShadowToast.showedToast("No internet connection"));
        assertTrue(offline.isFinishing());

        shadowOf(cm).setActiveNetworkInfo(online);
        // With isFirstRun, back asks for confirmation first. The positive button then aborts with
        // RESULT_CANCELED.
        CategoryActivity first = launch(CategoryActivity.class, open(empty).putExtra("isFirstRun", true));
        first.onBackPressed();
        clickDialog(-1);
        assertTrue(first.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(first).getResultCode());
    }
}
