/*
 * Exercises the main screen under Robolectric: its tabs, drawer and add button, back-to-exit, the
 * startup version message, and the lists tab's reorder, edit, remove and shortcut actions. Lists
 * are stored in the database before launch. Outcomes are then read back from the database in
 * position order, and from toasts, dialogs and started intents. Rows of the lists tab are reached
 * through the PlaylistActions fragment's RecyclerView. Actions on a list go through its long-press
 * sheet, whose buttons are clicked by id. The settings and about screens are opened from the
 * drawer and checked through the intents it starts.
 */
package me.targa.iptvbr;

import static me.targa.iptvbr.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.orm.query.Select;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import me.targa.iptvbr.activity.AboutActivity;
import me.targa.iptvbr.activity.CategoryActivity;
import me.targa.iptvbr.activity.MainActivity;
import me.targa.iptvbr.activity.preferencesActivity;
import me.targa.iptvbr.fragment.PlaylistActions;
import me.targa.iptvbr.model.Category;
import me.targa.iptvbr.model.Channel;
import me.targa.iptvbr.model.Playlist;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Looks up the RecyclerView inside the PlaylistActions fragment's view, so it only works once
     * the fragment has a view, that is after launch.
     */
    private static RecyclerView listsView(MainActivity activity) {
        return (RecyclerView) fragment(activity, PlaylistActions.class).getView().findViewById(R.id.list);
    }

    /**
     * Renders each stored list as position:name in ascending position order, so a single
     * comparison checks both the order and that positions run from 0 with no gaps.
     */
    private static List<String> storedOrder() {
        List<String> names = new ArrayList<>();
        for (Playlist p : Select.from(Playlist.class).orderBy("position ASC").list())
            names.add(p.getPosition() + ":" + p.getName());
        return names;
    }

    /** Long-presses a row of the lists tab and clicks a button of its sheet. */
    private static void sheetAction(MainActivity activity, int row, int button) {
        // getChildAt takes the index among laid-out children, so the row has to be on screen; the
        // sheet opened by the long press is the latest dialog, and idle lets the clicked action
        // finish.
        listsView(activity).getChildAt(row).performLongClick();
        latestDialog().findViewById(button).performClick();
        idle();
    }

    @Test
    public void startShowsTabsDrawerAndAddButton() {
        MainActivity activity = launch(MainActivity.class, new Intent());
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Lists", tabs.getTabAt(0).getText().toString());
        assertEquals("Recents", tabs.getTabAt(2).getText().toString());
        NavigationView nav = activity.findViewById(R.id.navigation_view);
        assertEquals(7, nav.getMenu().size());
        assertTrue(((TextView) nav.getHeaderView(0).findViewById(R.id.version)).getText().toString().startsWith("Version 1.0"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
        assertEquals(View.VISIBLE, fragment(activity, PlaylistActions.class).getView().findViewById(R.id.list_empty).getVisibility());
        // A first launch counts one launch in the RateThisApp preferences.
        assertEquals(1, activity.getSharedPreferences("RateThisApp", 0).getInt("launch_times", 0));
        // The one-time message is the only toast of the first start, and a second start shows none.
        assertEquals(1, ShadowToast.shownToastCount());
        // Clears the recorded toasts so that the second launch's count starts from zero.
        ShadowToast.reset();
        launch(MainActivity.class, new Intent());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void addButtonHidesWhileTheListScrollsDown() {
        // Thirty lists give the tab enough rows to scroll.
        for (int i = 0; i < 30; i++)
            storeList("L" + i, "http://l" + i, i, "News", 1);
        MainActivity activity = launch(MainActivity.class, new Intent());
        RecyclerView rv = listsView(activity);
        long t = SystemClock.uptimeMillis();
        // A down event, five moves of 60 px each upwards, then an up event: the finger travels 300
        // px, from y 400 to y 100, which scrolls the content down.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        for (int i = 1; i <= 5; i++)
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 100, 400 - i * 60, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, 100, 0));
        // The hide is awaited rather than asserted at once, because it may complete after the
        // gesture.
        waitUntil("button hidden", () -> activity.findViewById(R.id.fab).getVisibility() != View.VISIBLE);
    }

    @Test
    public void tabsAndDrawerKeepInStepAndBackTwiceLeaves() {
        MainActivity activity = launch(MainActivity.class, new Intent());
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        NavigationView nav = activity.findViewById(R.id.navigation_view);
        // Selecting the favorites tab at index 1 must check the matching drawer item and hide the
        // add button, which the test expects to show only on the lists tab.
        tabs.getTabAt(1).select();
        idle();
        assertTrue(nav.getMenu().findItem(R.id.nav_favorites).isChecked());
        assertFalse(activity.findViewById(R.id.fab).isShown());
        // The reverse direction: a drawer item selects its tab, recents being index 2.
        nav.getMenu().performIdentifierAction(R.id.nav_recents, 0);
        idle();
        assertEquals(2, tabs.getSelectedTabPosition());
        nav.getMenu().performIdentifierAction(R.id.nav_home, 0);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());

        // The first back press only warns with a toast; the second one finishes the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startupCheckerShowsVersionOnlyAfterAnUpdate() {
        launch(MainActivity.class, new Intent());
        assertFalse(ShadowToast.showedToast("Version 1.0"));
        // Storing an older versionCode of 0 makes the next launch look like an update, so the
        // version toast is expected and versionCode is expected to be rewritten to 1.
        RuntimeEnvironment.getApplication().getSharedPreferences("startup", 0).edit().putInt("versionCode", 0).commit();
        launch(MainActivity.class, new Intent());
        assertTrue(ShadowToast.showedToast("Version 1.0"));
        assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("startup", 0).getInt("versionCode", 0));
    }

    @Test
    public void dragByHandleMovesFirstBelowThirdAndKeepsOrder() {
        storeList("A", "http://a", 0, "News", 1);
        storeList("B", "http://b", 1, "News", 1);
        storeList("C", "http://c", 2, "News", 1);
        MainActivity activity = launch(MainActivity.class, new Intent());
        RecyclerView rv = listsView(activity);
        assertEquals(3, rv.getChildCount());
        View first = rv.getChildAt(0);
        View handle = first.findViewById(R.id.teste);
        // Touch coordinates are relative to the RecyclerView, so the handle's centre adds the
        // row's offset to the handle's own offset within the row.
        float x = first.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = first.getTop() + handle.getTop() + handle.getHeight() / 2f;
        // Target y is the third row's top plus 60% of a row height, past that row's middle, offset
        // by the handle's top as the grab point was; dropping there places the first row below the
        // third.
        float below = rv.getChildAt(2).getTop() + first.getHeight() * 0.6f + handle.getTop();
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, below, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, below, 0));
        idle();
        // Positions are rewritten 0 to 2 with no gap: A moves from 0 to 2, and B and C each shift
        // up by one.
        assertEquals(List.of("0:B", "1:C", "2:A"), storedOrder());

        // Relaunching reloads from the database, which shows the new order was stored and not only
        // displayed.
        activity = launch(MainActivity.class, new Intent());
        rv = listsView(activity);
        assertEquals("A", ((TextView) rv.getChildAt(2).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void moveArithmeticUpwardsAndDropOnOwnSlot() {
        for (int i = 0; i < 4; i++)
            storeList("L" + i, "http://l" + i, i, "News", 1);
        MainActivity activity = launch(MainActivity.class, new Intent());
        RecyclerView rv = listsView(activity);
        // The reorder helper is taken as the first item decoration, and its listener is read by
        // reflection so the move arithmetic can be called without a gesture.
        me.targa.iptvbr.utils.ReorderTouchHelper helper = (me.targa.iptvbr.utils.ReorderTouchHelper) rv.getItemDecorationAt(0);
        // An upward move from 3 to 1: L3 lands at 1, L1 and L2 shift down one each, and L0 stays
        // where it is.
        org.robolectric.util.ReflectionHelpers.<me.targa.iptvbr.utils.ReorderTouchHelper.OnItemMoveListener>getField(helper, "listener")
                .onItemMove(3, 1);
        assertEquals(List.of("0:L0", "1:L3", "2:L1", "3:L2"), storedOrder());
        // A move onto its own slot, 2 to 2, must leave the stored order unchanged.
        org.robolectric.util.ReflectionHelpers.<me.targa.iptvbr.utils.ReorderTouchHelper.OnItemMoveListener>getField(helper, "listener")
                .onItemMove(2, 2);
        assertEquals(List.of("0:L0", "1:L3", "2:L1", "3:L2"), storedOrder());
    }

    @Test
    public void editRenamesAndRefusesAnotherListsUrl() {
        storeList("A", "http://a", 0, "News", 1);
        storeList("B", "http://b", 1, "News", 1);
        MainActivity activity = launch(MainActivity.class, new Intent());
        // home_button2 opens the edit dialog for the first row; clickDialog(-1) presses the button
        // whose id is -1, the value of DialogInterface.BUTTON_POSITIVE.
        sheetAction(activity, 0, R.id.home_button2);
        ((EditText) latestDialog().findViewById(R.id.listname)).setText("Renamed");
        clickDialog(-1);
        assertEquals(List.of("0:Renamed", "1:B"), storedOrder());
        // A successful edit then opens the list in CategoryActivity.
        assertEquals(CategoryActivity.class.getName(), started(activity).getComponent().getClassName());

        // Giving B the URL that list A already has must be refused with a toast.
        sheetAction(activity, 1, R.id.home_button2);
        ((EditText) latestDialog().findViewById(R.id.url)).setText("http://a");
        clickDialog(-1);
        assertEquals("This list already exists", ShadowToast.getTextOfLatestToast());
        // The refused URL stays off the row: removing the other list stores every row again.
        sheetAction(activity, 0, R.id.home_button1);
        clickDialog(-1);
        assertEquals(List.of("0:B"), storedOrder());
        assertEquals(1, Playlist.count(Playlist.class, "url = ?", new String[]{"http://b"}));
    }

    @Test
    public void addingBeforeTheListsViewExistsStillOpensTheList() {
        // With create() only, the activity is never started or resumed and the added fragment
        // never gets a view; addPlaylist must still start the list screen with the URL.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        PlaylistActions lists = new PlaylistActions();
        activity.getSupportFragmentManager().beginTransaction().add(lists, "early").commitNow();
        assertNull(lists.getView());
        lists.addPlaylist("http://early.example/list.m3u");
        Intent open = started(activity);
        assertEquals("http://early.example/list.m3u", open.getStringExtra("url"));
    }

    /** Holds a finger on the row past the long-press time, then lifts it. */
    private static void longPress(View row) {
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Advancing the main looper past the platform long-press timeout fires the long press
        // before the finger lifts.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(android.view.ViewConfiguration.getLongPressTimeout() + 100));
        // The up event that follows the long press must not also count as a click, which would
        // start an activity.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    @Test
    public void longPressOnAListOrARecentOnlyOpensItsSheet() {
        Playlist list = storeList("A", "http://a", 0, "News", 1);
        // A recent tied to the list, so that the recents tab has a row to long-press.
        new me.targa.iptvbr.model.Recent("Channel 0", "http://a/ch0.m3u8", 1000, "News", null, list.getId().intValue()).save();
        MainActivity activity = launch(MainActivity.class, new Intent());
        longPress(listsView(activity).getChildAt(0));
        assertTrue(latestDialog().isShowing());
        // No activity was started: the long press opened only the sheet, not the item itself.
        assertNull(shadowOf(activity).getNextStartedActivity());
        latestDialog().dismiss();
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(2).select();
        idle();
        longPress(((RecyclerView) fragment(activity, me.targa.iptvbr.fragment.RecentActions.class).getView().findViewById(R.id.list)).getChildAt(0));
        assertTrue(latestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void removeDeletesListWithItsRowsAndClosesTheGap() {
        storeList("A", "http://a", 0, "News", 2);
        Playlist b = storeList("B", "http://b", 1, "Sport", 3);
        storeList("C", "http://c", 2, "Film", 1);
        MainActivity activity = launch(MainActivity.class, new Intent());
        // Removes B, the middle list, through the sheet's home_button1 followed by the confirming
        // dialog button.
        sheetAction(activity, 1, R.id.home_button1);
        clickDialog(-1);
        // C's position drops from 2 to 1, closing the gap.
        assertEquals(List.of("0:A", "1:C"), storedOrder());
        // B's channels and categories are awaited rather than checked at once; A's 2 channels and
        // C's 1, 3 in all, must survive.
        waitUntil("rows deleted", () -> Channel.count(Channel.class, "list_iD = ?", new String[]{b.getId().toString()}) == 0
                && Category.count(Category.class, "list_iD = ?", new String[]{b.getId().toString()}) == 0);
        assertEquals(3, Channel.count(Channel.class));
        assertEquals(2, listsView(activity).getAdapter().getItemCount());
    }

    @Test
    public void shortcutOpensCategoriesAsRootWithDrawer() throws Exception {
        // A local web server is opened so that the logo URL set below points at an image it
        // serves.
        try (TestSupport.Web web = new TestSupport.Web()) {
            web.put("/logo.png", 200, java.util.Base64.getDecoder().decode(
                    "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="));
            Playlist list = storeList("A", "http://a", 0, "News", 2);
            list.setLogo(web.url("/logo.png"));
            list.setUpdated(System.currentTimeMillis());
            list.save();
            MainActivity activity = launch(MainActivity.class, new Intent());
            sheetAction(activity, 0, R.id.home_button3);
            // The shortcut arrives as an INSTALL_SHORTCUT broadcast, which the test waits for
            // before reading the first one.
            waitUntil("shortcut broadcast", () -> !shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
            Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
            assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", broadcast.getAction());
            assertEquals("A", broadcast.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

            // The broadcast's shortcut intent launches CategoryActivity directly as the root
            // screen, which must show the drawer with a refresh item and 2 category entries.
            CategoryActivity root = launch(CategoryActivity.class, broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));
            NavigationView nav = root.findViewById(R.id.navigation_view);
            assertNotNull(nav.getMenu().findItem(R.id.nav_refresh));
            RecyclerView categories = root.findViewById(R.id.list);
            assertEquals(2, categories.getAdapter().getItemCount());
            nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
            assertEquals(preferencesActivity.class.getName(), started(root).getComponent().getClassName());
            // As the root screen it uses back-twice-to-exit: the first back press leaves it open.
            root.onBackPressed();
            assertFalse(root.isFinishing());
            root.onBackPressed();
            assertTrue(root.isFinishing());
        }
    }

    @Test
    public void settingsAndAboutOpenFromTheDrawer() {
        MainActivity activity = launch(MainActivity.class, new Intent());
        NavigationView nav = activity.findViewById(R.id.navigation_view);
        nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        Intent settings = started(activity);
        preferencesActivity prefs = Robolectric.buildActivity(preferencesActivity.class, settings).setup().get();
        ((ListPreference) prefs.findPreference("prefRefresh")).setValue("0");
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(activity).getString("prefRefresh", "24"));

        nav.getMenu().performIdentifierAction(R.id.nav_about, 0);
        AboutActivity about = launch(AboutActivity.class, started(activity));
        // The about screen's text is the first child of the content view and is expected to hold
        // the app name and the version on two lines.
        TextView text = (TextView) ((android.view.ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("IPTV BR\nVersion 1.0", text.getText().toString());
    }
}
