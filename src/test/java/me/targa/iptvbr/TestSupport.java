/*
 * Static helpers for the Robolectric tests: a local HTTP server whose replies a test sets per
 * path, polling a condition while the main looper runs, access to the latest dialog, fragments and
 * started activities, and a routine that stores a list with one category and its channels. Most
 * helpers run the main looper before reading shadow state, so work the app posted has run first;
 * clickDialog also runs it after the click, so its effects are visible on return.
 */
package me.targa.iptvbr;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import me.targa.iptvbr.model.Category;
import me.targa.iptvbr.model.Channel;
import me.targa.iptvbr.model.Playlist;

/** Helpers shared by the tests: a local web server, waiting on the main looper, stored lists. */
public final class TestSupport {

    /** A web server on 127.0.0.1 that answers each path with the status, headers and body put for it. */
    public static final class Web implements AutoCloseable {
        /**
         * Path to {status, body bytes, then header name and value pairs}; concurrent because the
         * server thread reads it while the test writes.
         */
        public final Map<String, Object[]> answers = new ConcurrentHashMap<>();
        /**
         * Requests per path: two calls to /a leave {"/a": 2}, since merge stores 1 first and sums
         * after.
         */
        public final Map<String, Integer> hits = new ConcurrentHashMap<>();
        private final HttpServer server;

        public Web() throws IOException {
            // Port 0 lets the system pick a free port, which url() reads back; backlog 0 means the
            // system default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                hits.merge(path, 1, Integer::sum);
                // A path with no answer put gets 404 with the body "missing".
                Object[] answer = answers.getOrDefault(path, new Object[]{404, "missing".getBytes()});
                // Takes header pairs from index 2 on; a trailing name with no value is skipped,
                // e.g. length 5 adds elements 2 and 3, then stops at 4 since 5 < 5 fails.
                for (int i = 2; i + 1 < answer.length; i += 2)
                    exchange.getResponseHeaders().add((String) answer[i], (String) answer[i + 1]);
                byte[] body = (byte[]) answer[1];
                // -1 tells HttpServer no body follows; 0 would mean a chunked body, so an empty
                // body must not pass its length.
                exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
        }

        public String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        public Web put(String path, int status, String body, String... headers) {
            return put(path, status, body.getBytes(StandardCharsets.UTF_8), headers);
        }

        public Web put(String path, int status, byte[] body, String... headers) {
            Object[] answer = new Object[2 + headers.length];
            answer[0] = status;
            answer[1] = body;
            System.arraycopy(headers, 0, answer, 2, headers.length);
            answers.put(path, answer);
            return this;
        }

        @Override
        public void close() {
            // Stops at once, without waiting for open exchanges to finish.
            server.stop(0);
        }
    }

    /** Runs the main looper (moving its clock a little) until the condition holds, for at most 20 s. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // The deadline is wall-clock time, while each pass moves the looper's fake clock only 20
        // ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            // idleFor runs looper tasks due within the next 20 fake ms; the real sleep gives
            // background threads and the web server time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A last idle runs what the condition's change posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity's fragment of the given type (a tab of the main screen). */
    public static <T> T fragment(android.support.v4.app.FragmentActivity activity, Class<T> type) {
        // Returns the first fragment of the type, or throws AssertionError when none is attached.
        for (Object f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Dialog latestDialog() {
        // Idles first so a dialog shown by posted work counts as the latest.
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks the positive (-1) or negative (-2) button of the latest support AlertDialog. */
    public static void clickDialog(int which) {
        ((android.support.v7.app.AlertDialog) latestDialog()).getButton(which).performClick();
        idle();
    }

    /** The next activity the given one started, or fails. */
    public static Intent started(Activity activity) {
        idle();
        // getNextStartedActivity takes the intent off the shadow's queue, so a second call returns
        // the next start, or fails.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null)
            fail("no activity started");
        return intent;
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup runs create, start, resume and makes the activity visible before the looper is
        // run.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Stores a list with count channels "Channel i" of one category, and that category. */
    public static Playlist storeList(String name, String url, int position, String category, int count) {
        Playlist playlist = new Playlist(name, url, position);
        playlist.setChannels(count);
        // The id exists only after save, and the category and every channel use it as their list
        // id.
        playlist.save();
        int id = playlist.getId().intValue();
        Category cat = new Category();
        cat.setName(category);
        cat.setListID(id);
        cat.setChannelcount(count);
        cat.save();
        List<Channel> channels = new java.util.ArrayList<>();
        for (int i = 0; i < count; i++)
            channels.add(new Channel("Channel " + i, url + "/ch" + i + ".m3u8", category, null, null, null, id, 0, false));
        Channel.saveInTx(channels);
        return playlist;
    }
}
