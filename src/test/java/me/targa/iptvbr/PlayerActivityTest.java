/*
 * Tests the player screen and its routing helpers under Robolectric, with the platform media
 * player shadowed so that every data source it receives is recorded in played. A local web server
 * answers the pltv and live lookups and their redirects. Tests launch PlayerActivity with channel
 * intents, wait until an expected URL reaches the player, and advance the main looper to stand for
 * playing time. They then check titles, the channel drawer, saved Recent rows, resume positions,
 * report mails, cast listeners and system bar flags. setUp resets static state that outlives one
 * test's application.
 */
package me.targa.iptvbr;

import static me.targa.iptvbr.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.cast.framework.CastContext;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import me.targa.iptvbr.activity.PlayerActivity;
import me.targa.iptvbr.model.Channel;
import me.targa.iptvbr.model.Playlist;
import me.targa.iptvbr.model.Recent;
import me.targa.iptvbr.utils.LinkResolver;
import me.targa.iptvbr.utils.PlayerUtil;
import tcking.github.com.giraffeplayer.GiraffePlayer;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * URLs given to the shadowed media player, in order; tests also compare its size to count how
     * many plays began.
     */
    private final List<String> played = new CopyOnWriteArrayList<>();
    private TestSupport.Web web;

    @Before
    public void setUp() throws Exception {
        web = new TestSupport.Web();
        // The platform player plays any URL for a minute and reports video rendering 0.1 s in.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
            // The data source's private dataSource field holds the URL string, which is read by
            // reflection.
            played.add(ReflectionHelpers.<String>getField(source, "dataSource"));
            // A 60000 ms duration and a 10 ms preparation delay.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 10);
            info.scheduleInfoAtOffset(100, 3, 0);
            return info;
        });
        // Both keep what the previous test's app gave them.
        ReflectionHelpers.setStaticField(PlayerUtil.class, "preferences", null);
        ReflectionHelpers.setStaticField(CastContext.class, "instance", null);
    }

    @After
    public void tearDown() {
        web.close();
    }

    /**
     * Intent as the list screens would send it for a channel: url, title, listID and category
     * "News" extras.
     */
    private static Intent channel(Playlist list, String url, String title) {
        return new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("url", url).putExtra("title", title)
                .putExtra("listID", list.getId().intValue()).putExtra("category", "News");
    }

    private void waitPlayed(String url) {
        waitUntil("playing " + url, () -> played.contains(url));
    }

    /**
     * Advances the main looper's clock by millis, which moves the shadowed player's position along
     * with it.
     */
    private static void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Reads the activity's private player field to query its current position.
     */
    private static GiraffePlayer player(PlayerActivity activity) {
        return ReflectionHelpers.getField(activity, "player");
    }

    @Test
    public void playsWithTitleAndSwitchesFromTheChannelDrawer() {
        // 70 channels: the drawer shows 60 first, then loads the remaining 10 once row 59 is
        // selected.
        Playlist list = storeList("My", "http://my", 0, "News", 70);
        PlayerActivity activity = launch(PlayerActivity.class, channel(list, "http://my/ch0.m3u8", "Channel 0"));
        waitPlayed("http://my/ch0.m3u8");
        assertEquals("Channel 0", ((TextView) activity.findViewById(R.id.app_video_title)).getText().toString());
        ListView drawer = activity.findViewById(R.id.left_drawer);
        assertEquals(60, drawer.getCount());
        drawer.setSelection(59);
        waitUntil("second drawer page", () -> drawer.getCount() == 70);

        activity.findViewById(R.id.app_video_list).performClick();
        // Opening: the drawer's slide runs on draws, which this host does not make.
        assertNotEquals(0, (int) ReflectionHelpers.<Integer>getField(activity.findViewById(R.id.left_drawer).getLayoutParams(), "openState"));
        // Clicking row 0, the channel already playing, must not start it again, so played keeps
        // one entry.
        drawer.performItemClick(null, 0, 0);
        assertEquals(1, played.size());
        // Row 2 switches to Channel 2 and updates the title.
        drawer.performItemClick(null, 2, 2);
        waitPlayed("http://my/ch2.m3u8");
        assertEquals("Channel 2", ((TextView) activity.findViewById(R.id.app_video_title)).getText().toString());
        // A YouTube channel is appended to the in-memory list at index 70; clicking it must not
        // reach the built-in player, so played stays at two.
        new Channel("Tube", "https://youtu.be/abc", "News", null, null, null, list.getId().intValue(), 0, false).save();
        ReflectionHelpers.<List<Channel>>getField(activity, "mChannels").add(Channel.last(Channel.class));
        drawer.performItemClick(null, 70, 70);
        assertEquals(2, played.size());
    }

    @Test
    public void leavingAfterRenderingSavesARecentThatResumes() {
        Playlist list = storeList("My", "http://my", 0, "News", 2);
        PlayerActivity first = launch(PlayerActivity.class, channel(list, "http://my/ch1.m3u8", "Channel 1"));
        waitPlayed("http://my/ch1.m3u8");
        // Five seconds of playback before leaving; the accepted range of 4000 to 5100 ms allows
        // for the preparation delay and timing slack.
        play(5000);
        first.onBackPressed();
        Recent recent = Recent.first(Recent.class);
        assertEquals("Channel 1", recent.getName());
        assertEquals(60000, recent.getDuration());
        int saved = recent.getCurrentTime();
        assertTrue("saved at " + saved, saved >= 4000 && saved <= 5100);

        played.clear();
        // Relaunching the same channel first asks whether to resume, so nothing plays until the
        // positive button, -1, is clicked.
        PlayerActivity again = launch(PlayerActivity.class, channel(list, "http://my/ch1.m3u8", "Channel 1"));
        assertTrue(played.isEmpty());
        clickDialog(-1);
        waitPlayed("http://my/ch1.m3u8");
        play(100);
        int position = player(again).getCurrentPosition();
        // Resuming seeks to the saved time, so 100 ms later the position must lie within one
        // second after it.
        assertTrue("position " + position, position >= saved && position < saved + 1000);
        again.onBackPressed();
        // Leaving again updates the same Recent instead of adding a second one.
        assertEquals(1, Recent.count(Recent.class));
    }

    @Test
    public void resumingAPltvLinkSeeksOnceTheLinkIsResolved() {
        // The server answers /r with a redirect, and the pltv link is the server URL with http
        // replaced by pltv.
        web.put("/r", 302, "", "Location", "http://elsewhere/x/video.m3u8");
        Playlist list = storeList("My", web.url("/lists/list.m3u"), 0, "News", 1);
        String link = web.url("/r").replace("http", "pltv");
        Recent recent = new Recent("Pltv", link, 1000, "News", null, list.getId().intValue());
        recent.setCurrentTime(5000);
        recent.setDuration(60000);
        recent.save();
        // The Recent saved at 5000 ms out of 60000 makes this launch ask whether to resume.
        PlayerActivity activity = launch(PlayerActivity.class, channel(list, link, "Pltv"));
        clickDialog(-1);
        // The played URL is expected under the list's folder on the local server, not the redirect
        // target itself.
        waitPlayed(web.url("/lists/video.m3u8"));
        play(100);
        int position = player(activity).getCurrentPosition();
        // The seek has to wait until the link is resolved; the position must land between 5000 and
        // 6000 ms.
        assertTrue("position " + position, position >= 5000 && position < 6000);
    }

    @Test
    public void switchingInTheDrawerKeepsEachChannelsOwnRecent() {
        Playlist list = storeList("My", "http://my", 0, "News", 2);
        // Only Channel 0 has a Recent at the start, so switching must save Channel 1 as its own
        // row.
        new Recent("Channel 0", "http://my/ch0.m3u8", 1000, "News", null, list.getId().intValue()).save();
        PlayerActivity activity = launch(PlayerActivity.class, channel(list, "http://my/ch0.m3u8", "Channel 0"));
        waitPlayed("http://my/ch0.m3u8");
        play(5000);
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);
        waitPlayed("http://my/ch1.m3u8");
        play(1000);
        activity.onBackPressed();
        // Two rows: switching stored Channel 0's position, at least 4000 ms after 5 s of play, and
        // leaving stored Channel 1.
        assertEquals(2, Recent.count(Recent.class));
        List<Recent> first = Recent.find(Recent.class, "url = ?", "http://my/ch0.m3u8");
        assertEquals("Channel 0", first.get(0).getName());
        assertTrue("saved at " + first.get(0).getCurrentTime(), first.get(0).getCurrentTime() >= 4000);
        assertEquals("Channel 1", Recent.find(Recent.class, "url = ?", "http://my/ch1.m3u8").get(0).getName());
    }

    @Test
    public void specialLinksLiveJsonPltvRedirectAndDriveWithoutNetwork() {
        // A live link fetches this JSON; the first entry of Links is expected to play and
        // ChannelName to become the title.
        web.put("/live.json", 200, "{\"Result\":\"Success\",\"ChannelName\":\"Live One\",\"Links\":[\"http://s/live1.m3u8\",\"http://s/live2\"]}");
        Intent live = new Intent(Intent.ACTION_VIEW, Uri.parse(web.url("/live.json").replace("http", "live")));
        PlayerActivity liveScreen = launch(PlayerActivity.class, live);
        waitPlayed("http://s/live1.m3u8");
        assertEquals("Live One", ((TextView) liveScreen.findViewById(R.id.app_video_title)).getText().toString());

        web.put("/r", 302, "", "Location", "http://elsewhere/x/Sub%7Cvideo.m3u8");
        Playlist list = storeList("My", web.url("/Lists/list.m3u"), 0, "News", 1);
        launch(PlayerActivity.class, channel(list, web.url("/r").replace("http", "pltv"), "Pltv"));
        // The encoded | in the Location becomes a subfolder, giving Sub/video.m3u8 under the
        // list's folder.
        waitPlayed(web.url("/lists/Sub/video.m3u8"));

        // A Google Drive file URL is handed to the player unchanged, with no lookup.
        launch(PlayerActivity.class, channel(list, "https://drive.google.com/file/d/abc123/view", "Drive"));
        waitPlayed("https://drive.google.com/file/d/abc123/view");

        // An error answer without a Location ends the wait with a message.
        web.put("/gone", 500, "");
        PlayerActivity gone = launch(PlayerActivity.class, channel(list, web.url("/gone").replace("http", "pltv"), "Gone"));
        waitUntil("error", () -> ShadowToast.showedToast("Error"));
        // The loading dialog must be closed as well, not only the error toast shown.
        assertFalse(ReflectionHelpers.<android.app.ProgressDialog>getField(gone, "mLoading").isShowing());

        // A live link that moved is still followed after the pltv lookups.
        played.clear();
        web.put("/moved.json", 302, "", "Location", web.url("/live.json"));
        launch(PlayerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(web.url("/moved.json").replace("http", "live"))));
        waitPlayed("http://s/live1.m3u8");
    }

    @Test
    public void offlineReportMailsTheChannelsDetails() {
        Playlist list = storeList("My", "http://my", 0, "News", 1);
        // A list email that passes isValidEmail makes the report button visible; clicking it
        // starts a mailto intent carrying the channel URL.
        list.setInfo_email("owner@example.com");
        list.save();
        PlayerActivity activity = launch(PlayerActivity.class, channel(list, "http://my/ch0.m3u8", "Channel 0"));
        View report = activity.findViewById(R.id.app_video_report);
        assertEquals(View.VISIBLE, report.getVisibility());
        report.performClick();
        Intent mail = started(activity);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getData().toString().startsWith("mailto:owner@example.com?subject="));
        // The details are URI-encoded, so the URI is decoded before searching it for the channel
        // URL.
        assertTrue(Uri.decode(mail.getData().toString()).contains("URL: http://my/ch0.m3u8"));

        // An address failing isValidEmail hides the report button.
        list.setInfo_email("not-an-email");
        list.save();
        PlayerActivity plain = launch(PlayerActivity.class, channel(list, "http://my/ch0.m3u8", "Channel 0"));
        assertEquals(View.GONE, plain.findViewById(R.id.app_video_report).getVisibility());
    }

    @Test
    public void routingYoutubeMagnetExternalAndNoPlayers() {
        // A plain host Activity, since playChannel and playRecent route by URL from any activity.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        int id = storeList("My", "http://my", 0, "News", 1).getId().intValue();
        // A youtube.com watch URL is rewritten to the vnd.youtube scheme with the video id xyz_1.
        PlayerUtil.playChannel(host, new Channel("T", "https://www.youtube.com/watch?v=xyz_1", "News", null, null, null, id, 0, false), false);
        assertEquals("vnd.youtube:xyz_1", started(host).getDataString());
        // A magnet link opens a dialog titled to prompt for a torrent player.
        PlayerUtil.playChannel(host, new Channel("M", "magnet:?xt=1", "News", null, null, null, id, 0, false), false);
        assertEquals("Install torrent player", ((TextView) latestDialog().findViewById(R.id.alertTitle)).getText().toString());

        PreferenceManager.getDefaultSharedPreferences(host).edit().putBoolean("prefPlayer", false).commit();
        PlayerUtil.playChannel(host, new Channel("E", "http://s/e.ts", "News", null, null, null, id, 0, false), false);
        Intent external = started(host);
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("video/*", external.getType());
        // checkActivities(true) makes Robolectric fail to start intents that no activity resolves,
        // so playRecent must fall back to the "No players found" toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        PlayerUtil.playRecent(host, new Recent("R", "http://s/r.ts", 1, "News", null, id));
        assertEquals("No players found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void castStaysHiddenAndListenersFollowTheScreen() {
        Playlist list = storeList("My", "http://my", 0, "News", 1);
        org.robolectric.android.controller.ActivityController<PlayerActivity> controller =
                Robolectric.buildActivity(PlayerActivity.class, channel(list, "http://my/ch0.m3u8", "C")).setup();
        PlayerActivity activity = controller.get();
        // The cast context singleton, reset in setUp, is inspected by reflection to count the
        // listeners the activity registers.
        CastContext cast = CastContext.getSharedInstance(activity);
        // Both cast buttons must stay hidden while the player view is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.mediaRouteButton).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.chromecast).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player).getVisibility());
        assertEquals(1, ReflectionHelpers.<List<?>>getField(cast, "castStateListeners").size());
        assertEquals(1, ReflectionHelpers.<List<?>>getField(cast.getSessionManager(), "listeners").size());
        // Pausing removes the cast state and session listeners, and resuming adds the cast state
        // one back, so repeated pause and resume leaves one and not several.
        controller.pause();
        assertEquals(0, ReflectionHelpers.<List<?>>getField(cast, "castStateListeners").size());
        assertEquals(0, ReflectionHelpers.<List<?>>getField(cast.getSessionManager(), "listeners").size());
        controller.resume();
        assertEquals(1, ReflectionHelpers.<List<?>>getField(cast, "castStateListeners").size());

        // Focus coming back twice keeps the bars hidden.
        activity.onWindowFocusChanged(true);
        activity.onWindowFocusChanged(true);
        // Mask of the three immersive flags, so that other visibility bits do not affect the
        // comparison.
        int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(hidden, activity.getWindow().getDecorView().getSystemUiVisibility() & hidden);
        // One app visibility listener exists while the screen is alive, and it must be gone after
        // destroy.
        assertEquals(1, ReflectionHelpers.<List<?>>getField(cast, "appVisibilityListeners").size());
        controller.pause().stop().destroy();
        assertEquals(0, ReflectionHelpers.<List<?>>getField(cast, "appVisibilityListeners").size());
    }

    @Test
    public void rulesEmailHeadersCustomDataAndLinks() throws Exception {
        // The cases accepted and refused here are a dotted domain passing, while a domain without
        // a dot or a space in the name fails.
        assertTrue(PlayerActivity.isValidEmail("a.b-c@mail.example.com"));
        assertFalse(PlayerActivity.isValidEmail("a@b"));
        assertFalse(PlayerActivity.isValidEmail("a b@c.com"));

        PlayerActivity activity = launch(PlayerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://s/v.mp4")));
        // Name matching is exact: the lower-case location is skipped, and the first exact match,
        // b, wins over c.
        Header[] headers = {new BasicHeader("location", "a"), new BasicHeader("Location", "b"), new BasicHeader("Location", "c")};
        assertEquals("b", activity.getHeaderValue(headers, "Location"));
        assertNull(activity.getHeaderValue(headers, "Server"));

        // With no list channel behind it, the custom data carries only url and a title taken from
        // the URL's last segment.
        JSONObject data = ReflectionHelpers.callInstanceMethod(activity, "buildCustomData");
        assertEquals("http://s/v.mp4", data.getString("url"));
        assertEquals("v.mp4", data.getString("title"));
        assertFalse(data.has("logo") || data.has("listID") || data.has("category") || data.has("subcategory"));

        // Relative links resolve against the list URL's folder, .. goes up one level, absolute
        // URLs pass through unchanged, and a leading slash resolves from the host root.
        assertEquals("http://h/a/b/c.ts", LinkResolver.resolve("b/c.ts", "http://h/a/list.m3u"));
        assertEquals("http://h/c.ts", LinkResolver.resolve("../c.ts", "http://h/a/list.m3u"));
        assertEquals("http://other/x.ts", LinkResolver.resolve("http://other/x.ts", "http://h/a/list.m3u"));
        assertEquals("http://h/root.ts", LinkResolver.resolve("/root.ts", "http://h/a/list.m3u"));
    }
}
