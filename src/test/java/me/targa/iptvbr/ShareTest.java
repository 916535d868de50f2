package me.targa.iptvbr;

import static me.targa.iptvbr.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import me.targa.iptvbr.activity.CategoryActivity;
import me.targa.iptvbr.activity.MainActivity;
import me.targa.iptvbr.broadcast.InstallReferrerReceiver;
import me.targa.iptvbr.broadcast.openListReceiver;
import me.targa.iptvbr.model.Playlist;
import shareserver.ShareServer;

/** Export and import through the share stand-in, which tools/hosts puts on this machine's port 80. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private ShareServer server;

    @Before
    public void start() throws Exception {
        server = new ShareServer(80);
        server.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Sends a GET, or a POST of the given UTF-8 text when post is non-null (setDoOutput makes
     * HttpURLConnection switch to POST), and returns the whole reply as UTF-8 text; getInputStream
     * throws for an error status, so any failed fetch fails the test.
     */
    private static String fetch(String url, String post) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (post != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(post.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Starts the main screen as an outside app would when a link is tapped, with the link as the
     * ACTION_VIEW data.
     */
    private static MainActivity open(String link) {
        return launch(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    @Test
    public void exportThenImportOnAFreshDatabase() throws Exception {
        // Two http lists with a file-path list between them at position 1; the export checked
        // below holds only A and B, in that order, so the file-path list is left out.
        storeList("A", "http://a.example/a.m3u", 0, "News", 1);
        storeList("Local", "/sdcard/local.m3u", 1, "News", 1);
        storeList("B", "http://b.example/b.m3u", 2, "News", 1);
        MainActivity main = launch(MainActivity.class, new Intent());
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.nav_export, 0);
        // The export shows its dialog only after the link has been made, so the wait also covers
        // that work.
        waitUntil("share dialog", () -> latestDialog() instanceof android.support.v7.app.AlertDialog && latestDialog().isShowing());
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(link, link.matches("playlistv://\\d+"));
        // -1 is the positive button, which must start a chooser wrapping a share intent whose text
        // is the copied link.
        clickDialog(-1);
        Intent chooser = started(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(link, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        String stored = fetch(link.replace("playlistv://", "http://lists.example/playlistv/"), null);
        assertEquals("A|http://a.example/a.m3u;B|http://b.example/b.m3u;",
                new String(android.util.Base64.decode(stored, android.util.Base64.DEFAULT), StandardCharsets.UTF_8));

        // Only the Playlist table is emptied, so the import has no list to match, and the count
        // below can only come from the import.
        Playlist.deleteAll(Playlist.class);
        MainActivity fresh = open(link);
        // Opening the link asks for confirmation before anything is stored.
        waitUntil("confirm dialog", () -> latestDialog() != null && latestDialog().isShowing());
        clickDialog(-1);
        RecyclerView lists = fresh.findViewById(R.id.list);
        waitUntil("imported rows", () -> lists.getAdapter().getItemCount() == 2);
        assertEquals(2, Playlist.count(Playlist.class));
        assertEquals("2 lists imported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownOrEmptyLinksShowTheirMessages() throws Exception {
        // An id the server holds no list for, typed into the add dialog that the fab opens, ends
        // in an Error toast.
        MainActivity main = launch(MainActivity.class, new Intent());
        main.findViewById(R.id.fab).performClick();
        ((EditText) latestDialog().findViewById(R.id.url)).setText("playlistv://999");
        clickDialog(-1);
        waitUntil("error", () -> ShadowToast.showedToast("Error"));

        String none = fetch("http://playlists.example/playlistv/index.php", "list=" + android.util.Base64.encodeToString(
                "nothing".getBytes(), android.util.Base64.NO_WRAP));
        open(none.replace("http://playlists.example/playlistv/", "playlistv://"));
        waitUntil("no list", () -> ShadowToast.showedToast("No list found"));
        assertEquals(0, Playlist.count(Playlist.class));

        // A page that is not valid Base64, such as an error page, finds no list either.
        ShadowToast.reset();
        // The reset above clears the earlier toast, so this wait can only pass on a new "No list
        // found"; the posted field is the form-encoded text <h1>Not Found</h1>.
        String page = fetch("http://playlists.example/playlistv/index.php", "list=%3Ch1%3ENot+Found%3C%2Fh1%3E");
        open(page.replace("http://playlists.example/playlistv/", "playlistv://"));
        waitUntil("no list", () -> ShadowToast.showedToast("No list found"));
    }

    @Test
    public void httpLinkFromOutsideOpensTheFilledAddDialog() {
        // A plain http link opens the add dialog with the address already filled in.
        open("http://x.example/list.m3u");
        assertEquals("http://x.example/list.m3u", ((EditText) latestDialog().findViewById(R.id.url)).getText().toString());
    }

    @Test
    public void referrerBroadcastsAddAListToARunningMainScreen() {
        MainActivity main = launch(MainActivity.class, new Intent());
        Context app = RuntimeEnvironment.getApplication();
        // An empty referrer must broadcast nothing, which also makes the get(0) below the http
        // referrer's broadcast.
        new openListReceiver().onReceive(app, new Intent().putExtra("referrer", ""));
        idle();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        new openListReceiver().onReceive(app, new Intent().putExtra("referrer", "http://ref.example/open.m3u"));
        assertEquals("OPEN_PLAYLIST", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());

        // With the main screen running, the install referrer stores exactly one list with that URL
        // and opens its categories.
        new InstallReferrerReceiver().onReceive(app, new Intent().putExtra("referrer", "http://ref.example/list.m3u"));
        idle();
        assertEquals(1, Playlist.count(Playlist.class, "url = ?", new String[]{"http://ref.example/list.m3u"}));
        assertEquals(CategoryActivity.class.getName(), started(main).getComponent().getClassName());
    }
}
